/*
 * Registers five monitors with the details-window manager at construction. Each pairs a numeric id
 * and key with the class name of a details window, a priority and the statuses that trigger it.
 * The share window accepts all five statuses, while the memory, battery, app and threat windows
 * share one list of Risk and Reminding.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;

import com.zenrivio.floatingwindow.DetailsWindowManager;
import com.zenrivio.floatingwindow.StatusManager;

import java.util.ArrayList;
import java.util.List;

public class DetailsWindowManagerImpl extends DetailsWindowManager {

	public DetailsWindowManagerImpl(Context context) {
		super(context);

		List<StatusManager.Status> status = new ArrayList<StatusManager.Status>();
		status.add(StatusManager.Status.Risk);
		status.add(StatusManager.Status.Reminding);
		status.add(StatusManager.Status.Info);
		status.add(StatusManager.Status.Unknown);
		status.add(StatusManager.Status.Safe);
		addMonitor(16, "share",
				VIEW_NAME_SHARE, PRIOR_SHARE, status);

		// This single list object is handed to all four remaining monitors.
		status = new ArrayList<StatusManager.Status>();
		status.add(StatusManager.Status.Risk);
		status.add(StatusManager.Status.Reminding);
		addMonitor(1, "memory_usage",
				VIEW_NAME_MEM, PRIOR_MEM, status);

		addMonitor(8,
				"battery_optimize", VIEW_NAME_BO, PRIOR_BO, status);
		addMonitor(4,
				"notable_app",
				VIEW_NAME_AP, PRIOR_AP, status);
		addMonitor(2,
				"threat",
				VIEW_NAME_VSM, PRIOR_VSM, status);

	}

	/**
	 * Priorities run from 0 for share to 4 for threat; how they rank windows is left to
	 * DetailsWindowManager.
	 */
	private static final int PRIOR_SHARE = 0;
	private static final int PRIOR_MEM = 1;
	private static final int PRIOR_BO = 2;
	private static final int PRIOR_AP = 3;
	private static final int PRIOR_VSM = 4;
	/**
	 * View names are fully qualified class names; CleanMemoryView compares getViewName with
	 * VIEW_NAME_MEM to close the memory window after a clean.
	 */
	public static String VIEW_NAME_AP =
			"com.zenrivio.assistant.ui.NotableAppWindow";
	public static String VIEW_NAME_VSM =
			"com.zenrivio.assistant.ui.ThreatDetailsWindow";
	public static String VIEW_NAME_MEM = "com.zenrivio.assistant.ui.MemoryDetailsWindow";
	public static String VIEW_NAME_BO = "com.zenrivio.assistant.ui.BODetailsWindow";
	public static String VIEW_NAME_SHARE = "com.zenrivio.assistant.ui.ShareDetailsWindow";
	public static String VIEW_NAME_STORAGE_PERMISSION = "com.zenrivio.assistant.ui.StoragePermissionWindow";
	public static String VIEW_NAME_SYSTEM_SETTING_PERMISSION = "com.zenrivio.assistant.ui.SystemSettingsWindow";

}
