/*
 * Feature icon that shows how many apps are hogging the battery and opens HogAppsActivity when
 * tapped. onCreate() hides the view at once with a zero count, then counts the apps on a new
 * thread and delivers the result back on the UI thread. The view becomes visible with a singular
 * or plural label only if the feature is enabled and the count is positive. isInited() reports
 * whether a real count has arrived.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.batteryadvisor.rank.HogApplicationImp;
import com.zenrivio.floatingwindow.AbsFeatureIconView;
import com.zenrivio.floatingwindow.IBaseAssistantView;
import com.zenrivio.floatingwindow.IOverlappedView;
import com.zenrivio.resources.R;

public class HogAppsView extends AbsFeatureIconView implements GetCountCallback, IOverlappedView {
    private static final String TAG = "HogAppsView";
    /**
     * Set on the UI thread when the background count is delivered; stays false until then.
     */
    private boolean mInited = false;

    public HogAppsView(Context context) {
        super(context);
    }

    public HogAppsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HogAppsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Each call starts a new thread, which counts off the UI thread and posts the result back.
     * With a null callback the thread does nothing and mInited stays false.
     */
    private void asynGetCount(final Context context, final GetCountCallback callback) {
        new Thread() {
            @Override
            public void run() {
                if (callback != null) {
                    final int hogAppsCount = new HogApplicationImp().getHogAppsCount(context);
                    UiThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mInited = true;
                            callback.onCountGetted(hogAppsCount);
                        }
                    });
                }
            }
        }.start();
    }

    @Override
    protected String getFeatureURI() {
        return "bo";
    }

    public boolean isInited() {
        return mInited;
    }

    @Override
    public void onCountGetted(int hogAppsCount) {
        Context context = getContext();
        View icon = findViewById(R.id.icon);
        ImageView notifycount = (ImageView) findViewById(R.id.notifycount);
        TextView lable = (TextView) findViewById(R.id.lable);
        // For example, a count of 1 uses label_1, and a count of 3 formats label_n with 3. A count
        // of 0 or a disabled feature hides the whole view; the numeric badge stays hidden in both
        // cases.
        if (isFeatureEnabled() && hogAppsCount > 0) {
            setVisibility(View.VISIBLE);
            setEnabled(true);
            setClickable(true);
            icon.setEnabled(true);
            if (hogAppsCount == 1) {
                lable.setText(context.getString(R.string.assistant_hogapps_label_1));
            } else {
                lable.setText(context.getString(R.string.assistant_hogapps_label_n, hogAppsCount));
            }
            notifycount.setVisibility(View.GONE);
        } else {
            setVisibility(View.GONE);
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "onCountGetted count = " + hogAppsCount);
            Logger.debug(TAG, "this view is  " + this);
            Logger.debug(TAG, "this view visibility is  " + this.getVisibility());
        }

        // Relayout is requested after every count, since the visibility may have changed.
        updateViewLayout();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        asynGetCount(getContext(), this);
        // A zero count fails the > 0 test, so this hides the view until the real count arrives.
        onCountGetted(0);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                Intent launchIntent = new Intent();
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                launchIntent.setAction("com.zenrivio.assistant.ui.HogAppsActivity");
                // Marks the action as done before launching, when a relayout handler is set.
                if (mRelayoutHandler != null) {
                    mRelayoutHandler.setActionState(IBaseAssistantView.ActionState.ACTION_DONE);
                }
                startActivityAndFinish(context, launchIntent);
                reportEventWidgetAction("Battery Hog Apps");
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setUpdateViewRelayoutCallback(IBaseAssistantView.IRelayoutHandler handler) {
        super.setUpdateViewRelayoutCallback(handler);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            // The new Exception is logged only for its stack trace, to show who set the handler.
            Logger.debug(TAG, "setUpdateViewRelayoutCallback as " + handler, new Exception());
        }
    }
}
