/*
 * Feature icon that starts a CheckUpManager check-up when tapped and shows a progress bar while
 * one is running. The state is read from the CheckUpManager singleton. Idle, ScanFail and
 * ScanFinished count as not running, and every other state shows progress and blocks a new
 * check-up. The view registers for state changes in onCreate and unregisters in onDestroy, and
 * updateUI also runs in the constructor, so the initial display matches the current state.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.assistant.monitor.CheckUpManager;
import com.zenrivio.floatingwindow.AbsFeatureIconView;
import com.zenrivio.floatingwindow.IBaseAssistantView;
import com.zenrivio.resources.R;

public class ScanAssistantView extends AbsFeatureIconView implements CheckUpManager.CheckUpStateListener {
    private static final String TAG = "ScanAssistantView";
    
    public ScanAssistantView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        LayoutInflater.from(context).inflate(R.layout.assistant_scan_view, this);
        
        this.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // checkUp does nothing while a check-up is already running, yet the relayout
                // handler below is still told ACTION_DONE.
                checkUp();
                
             // relayout the view to adapt the UI
                if (mRelayoutHandler != null) {
                    mRelayoutHandler.setActionState(IBaseAssistantView.ActionState.ACTION_DONE);
                }
            }
        });
        
        updateUI();
    }
    
    @Override
    protected String getFeatureURI() {
        return "vsm|aa";
    }
    
    @Override
    public void onStateChange(CheckUpManager.CheckUpState state) {
        Logger.d(TAG, "onStateChange : " + state);
        updateUI();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CheckUpManager.getInstance(getContext()).regStateListener(this);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        CheckUpManager.getInstance(getContext()).unregStateListener(this);
    }
    /**
     * Any state outside the three idle-like states, including ones added to CheckUpState later,
     * shows the progress bar.
     */
    private void updateUI() {
        CheckUpManager.CheckUpState state = CheckUpManager.getInstance(getContext()).getState();
        if( CheckUpManager.CheckUpState.Idle == state ||
                CheckUpManager.CheckUpState.ScanFail == state ||
                CheckUpManager.CheckUpState.ScanFinished == state ) {
            showProgress(false);
        } else {
            showProgress(true);
        }
    }
    
    /**
     * Posts the work to the UI thread, so this can be called from any thread. It returns early
     * when visibility already matches: with show true and the bar already VISIBLE, neither the bar
     * nor the label is touched.
     */
    private void showProgress(final boolean show) {
        UiThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                View progressBar = findViewById(R.id.scan_progress);
                if( show == (progressBar.getVisibility() == View.VISIBLE) ) {
                    return;
                }
                
                progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
                TextView lableTextView = (TextView)findViewById(R.id.lable);
                lableTextView.setText( show ? R.string.assistant_checkup_running : R.string.assistant_checkup_label);
            }
            
        });
    }
    
    private void checkUp() {
        CheckUpManager.CheckUpState state = CheckUpManager.getInstance(getContext()).getState();
        // Uses the same three states as updateUI, so a tap starts a check-up exactly when no
        // progress is shown.
        if( CheckUpManager.CheckUpState.Idle == state || CheckUpManager.CheckUpState.ScanFail == state || CheckUpManager.CheckUpState.ScanFinished == state ) {
            CheckUpManager.getInstance(getContext()).checkUp();
        }
    }

}
