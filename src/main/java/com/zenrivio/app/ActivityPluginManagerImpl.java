/*
 * Service that gathers activity plugin factories handed to it through addItem as an inflater
 * container, and turns them into one plugin group per activity. Items that are not factories are
 * skipped with a warning. createPlugin returns null when no factory was added. Otherwise it
 * returns a group holding whatever plugins the factories produced, which is an empty group if
 * every factory returned null.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.inflater.Inflater;
import com.intel.android.service.GenericDelegable;

import java.util.LinkedList;

/**
 * {@link ActivityPluginManager} discovers and instances
 * {@link ActivityPluginFactory} and {@link ActivityPlugin}
 */
public class ActivityPluginManagerImpl extends GenericDelegable implements
		Inflater.ItemContainer<Object>, ActivityPluginManager {
	private final static String TAG = "ActivityPluginManagerImpl";

	private final LinkedList<ActivityPluginFactory> mPluginFactory = new LinkedList<ActivityPluginFactory>();

	/**
	 * @param context
	 *            Application context
	 */
	public ActivityPluginManagerImpl(Context context) {
		this(context, null);
	}

	/**
	 * @param context
	 *            Application context
	 * @param attrs
	 *            Attribute set
	 */
	public ActivityPluginManagerImpl(final Context context,
			final AttributeSet attrs) {
		super(context);
	}

	/* inherited javadoc */
	@Override
	public void addItem(Object childItem) {
		// Factories are kept in arrival order, which becomes the order in which their plugins
		// receive callbacks.
		if (childItem instanceof ActivityPluginFactory) {
			mPluginFactory.add((ActivityPluginFactory) childItem);
			return;
		}
		if (Logger.isLoggable(TAG, Log.WARN)) {
			Logger.warn(TAG, "addItem() doens't support "
					+ childItem.getClass());
		}
	}

	/* inherited javadoc */
	@Override
	public ActivityPlugin createPlugin(Activity activity) {
		// Null, rather than an empty group, signals that no factories are registered. Each factory
		// is called once per createPlugin call.
		ActivityPluginGroup pluginGroup = null;
		if (!mPluginFactory.isEmpty()) {
			pluginGroup = new ActivityPluginGroup();
			for (final ActivityPluginFactory factory : mPluginFactory) {
				pluginGroup.addItem(factory.createPlugin(activity));
			}
		}
		return pluginGroup;
	}

	/* inherited javadoc */
	@Override
	public String getName() {
		// Must match the name ActivityPluginManagerDelegate uses for its ServiceManager lookup.
		return "mfe.activity_plugin";
	}

	/* inherited javadoc */
	@Override
	public void onFinishInflate() {
		
	}
}
