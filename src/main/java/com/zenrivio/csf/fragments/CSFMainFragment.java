/*
 * Main call-blocking pane. On view creation, it attaches a touch guard to every nested view with
 * id entry, sets the title and summary by platform level and files a screen report. If the feature
 * is enabled, it also shows a progress view while the firewall frame is fetched on a background
 * handler. The fetched frame is stored in mFrame, and the progress view is hidden again on the UI
 * thread whether or not loading threw. The touch guard consumes the touch and closes the pane when
 * the component's permissions are not all granted, and lets the touch through otherwise.
 */
package com.zenrivio.csf.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.csf.CSFComponent;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.utils.ref.Reference;

public final class CSFMainFragment extends SubPaneFragment {
    /**
     * Written from the loading handler by reLoadFrameWork; stays null if the activity is gone when
     * the work runs or if getInstance throws.
     */
    private Reference<FirewallFrame> mFrame = null;

    /**
     * Handler that runs the frame-loading work posted by reLoadFrameWork.
     */
    private Handler mLoadingHandler = AsyncExecutor.getHandler();

    /**
     * Does nothing when the feature is disabled; otherwise it shows the progress view and posts
     * the load, so the view is visible until the posted work completes.
     */
    private void reLoadFrameWork() {
        // Load the firewall framework in the background
        if (this.isFeatureEnable()) {

            // Show the progress bar
            getView().findViewById(R.id.csf_progress_view).setVisibility(View.VISIBLE);

            mLoadingHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The fragment may be detached by the time the posted work runs, so the
                        // activity is checked again here.
                        if (getActivity() != null) {
                            mFrame = FirewallFrame.getInstance(getActivity());
                            if (mFrame != null) {
                                mFrame.hashCode();
                            }
                        }
                    } catch (Exception e) {
                        Logger.log("CSFMainFragment", "", e);
                    } finally {
                        // The finally block hides the progress view even when loading throws;
                        // getView is read again because the fragment's view may be gone by then.
                        UiThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                View view = getView();
                                if (view != null) {
                                    view.findViewById(R.id.csf_progress_view).setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Sends a "screen" report for the call-blocking main page; nothing is sent or logged when the
     * report manager is unavailable.
     */
    private void reportScreenPrivacyCallBlockReport(final Context context) {
        final ReportManager rm = new ReportManagerDelegate(getActivity()
                .getApplicationContext());
        if (!rm.isAvailable()) {
            return;
        }
        final Report report = ReportBuilder.build("screen");
        report.putField("screen",
                "Privacy - Call Blocking");
        report.putField("feature", "Privacy");
        report.putField("userInitiated", "true");
        rm.report(report);
        Logger.log("REPORT", "reportScreenPrivacyCallBlockReport");
    }

    /**
     * Walks the view tree depth first and gives a touch guard to every descendant whose id is
     * entry, at any depth; the root view itself is not checked.
     */
    private void setChildOnTouchListener(ViewGroup vg) {

        int childCount = vg.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = vg.getChildAt(i);

            if (child != null && child.getId() == R.id.entry) {
                child.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    @SuppressLint("ClickableViewAccessibility")
                    public boolean onTouch(View v, MotionEvent event) {
                        String[] permissions = getPermissions();
                        // With no permissions to check, the touch passes through.
                        if (null == permissions || permissions.length == 0) {
                            return false;
                        }

                        // When all permissions are granted, returning false leaves normal touch
                        // handling to the view.
                        if (PermissionUtil.hasSelfPermission(getActivity(),
                                permissions)) {
                            return false;
                        }

                        // Missing permissions end this pane and consume the touch, so the entry's
                        // own handling does not receive it.
                        finish();

                        return true;
                    }
                });
            }

            if (child instanceof ViewGroup) {
                setChildOnTouchListener((ViewGroup) child);
            }
        }
    }

    @Override
    public String[] getPermissions() {
        return CSFComponent.getPermissions(getActivity());
    }

    
    @Override
	public String getTrigger() {
		 
			return "Block Calls";
	}

    @Override
    protected void onInitializeAttributes(Context aContext) {
        super.onInitializeAttributes(aContext);
        // Attributes read by the base pane: its name, its feature label and the layout it
        // inflates.
        mAttrName = "csf";
        mAttrFeature = aContext.getString(R.string.feature_csf_mainpage);
        mAttrLayout = R.layout.csf_main;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // The cast assumes the root view is a ViewGroup.
        setChildOnTouchListener((ViewGroup)getView());
        TextView title = (TextView) view.findViewById(R.id.pageTitle);
        if (title != null) {
            // Below API level 19 the plain strings are used; from 19 on, the with_no_sms strings
            // are used, for both the title and the summary below.
            if (Build.VERSION.SDK_INT < 19) {
                title.setText(R.string.csf_module_name);
            } else {
                title.setText(R.string.csf_module_name_with_no_sms);
            }
        }
        
        TextView pageSummary=(TextView) view.findViewById(R.id.pageSummary);
        if (pageSummary != null) {
            if (Build.VERSION.SDK_INT < 19) {
                pageSummary.setText(R.string.csf_module_desc);
            } else {
                pageSummary.setText(R.string.csf_module_desc_with_no_sms);
            }
        }
        // Report Start
        Context context = null;
        if (getActivity() != null)
            context = getActivity().getApplicationContext();
        if (context != null) {
            reportScreenPrivacyCallBlockReport(context);
        }
        // Report End
        // Show the progress bar
        if (this.isFeatureEnable()) {
            getView().findViewById(R.id.csf_progress_view).setVisibility(View.VISIBLE);
        }

        reLoadFrameWork();
    }
}
