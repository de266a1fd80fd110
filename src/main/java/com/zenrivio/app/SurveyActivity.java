/*
 * Shows a survey invitation panel that slides in when the activity is created. Accepting opens the
 * survey page in a browser, and declining only closes the panel. Both buttons play the hide
 * animation, whose end callback hides the panel and finishes the activity, and each choice is sent
 * as an event report. Opening the screen also reports a request event and a screen view. Back
 * presses are consumed, so the buttons are the only way out.
 */
package com.zenrivio.app;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.intel.android.log.Logger;
import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.provider.Device;
import com.zenrivio.provider.User;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

import java.util.UUID;

public class SurveyActivity extends BaseActivity implements ActionBarPluginExclusion {

    private static final String TAG = "SurveyActivity";
    private static final String SURVEY_URI = "https://s2.userzoom.com/m/SURVEY_ID";

    private static final String DEVICE_MODEL = "device_model";
    private static final String OS_VERSION = "os_version";
    private static final String MMS_VERSION = "mms_version";
    private static final String REGISTERED = "registered";
    private  static  final String MACHINE_ID = "uuid";

    /**
     * Views and animations are looked up in onCreate; the view fields stay null if the layout
     * lacks them.
     */
    private Button mAcceptBtn = null;
    private Button mRejectBtn = null;

    private Animation mAnimaShow = null;
    private Animation mAnimaHide = null;

    private View mGuideView = null;
    private View mContentView = null;

    private String getDeviceModel(){
        return Build.MODEL;
    }

    private String getDeviceOSVersion(){
        return Build.VERSION.RELEASE;
    }

    private String getMMSVersion() {
        // Falls back to an empty string when package info cannot be found; String.valueOf turns a
        // null versionName into "null".
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG,"Package name not found", e);
        }
        return String.valueOf(version);
    }

    private boolean isUserRegistered(){
       return User.getBoolean(getApplicationContext(), "user_registered");
    }

    private String createEncryptedUrl(){
        String model = getDeviceModel();
        // Whitespace in the model becomes hyphens, e.g. "Pixel 7 Pro" becomes "Pixel-7-Pro"; the
        // other values are appended unencoded.
        if(model.contains(" ")){
            model = model.replaceAll("\\s","-");
        }
        String osVersion = getDeviceOSVersion();
        String mmsVersion = getMMSVersion();
        String isReg = String.valueOf(isUserRegistered());
        String deviceID = Device.getString(getApplicationContext(), "device_id");
        StringBuilder url = new StringBuilder(SURVEY_URI);
        // Produces
        // SURVEY_URI?device_model=...&os_version=...&mms_version=...&registered=true|false&uuid=...,
        // with parameter names from the constants above.
        url.append("?").append(DEVICE_MODEL).append("=").append(model)
                .append("&").append(OS_VERSION).append("=").append(osVersion)
                .append("&").append(MMS_VERSION).append("=").append(mmsVersion)
                .append("&").append(REGISTERED).append("=").append(isReg)
                .append("&").append(MACHINE_ID).append("=")
                .append(UUID.nameUUIDFromBytes(deviceID.getBytes()).toString());
        if(Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "invitation url: " + url.toString());
        }
        return  url.toString();
    }

    private void turnToBrowser(){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // ACTION_VIEW on an https URI lets the system choose an app that can show web pages.
        intent.setData(Uri.parse(createEncryptedUrl()));
        startActivity(intent);
    }

    private void animaShowGuide(){
        mGuideView.startAnimation(mAnimaShow);
    }

    private void animaHideGuide(){
        // The slide-out starts here, and the end callback below finishes the activity, so the
        // screen stays until the animation completes.
        mGuideView.startAnimation(mAnimaHide);
        mAnimaHide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The guide is hidden before finishing so it does not flash back into view while
                // the activity closes.
                mGuideView.setVisibility(View.INVISIBLE);
                SurveyActivity.this.finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void sendScreenReport() {
        ReportManager report = new ReportManagerDelegate(this.getApplicationContext());
        if (report.isAvailable()) {
            Report report_event = ReportBuilder.build("screen");
            report_event.putField("screen", "NPS Survey - Main Screen");
            report_event.putField("feature", "Feedback");
            report_event.putField("userInitiated", "true");
            report.report(report_event);
            Logger.debug("REPORT", "Screen: NPS Survey - Main Screen");
        }
    }

    private void sendEventReport(String event, String action, boolean desired) {
        ReportManager report = new ReportManagerDelegate(this.getApplicationContext());
        if (report.isAvailable()) {
            Report report_event = ReportBuilder.build("event");
            report_event.putField("event", event);
            report_event.putField("category", "Application");
            report_event.putField("action", action);
            report_event.putField("feature", "Feedback");
            report_event.putField("trigger", "NPS Survey");
            report_event.putField("interactive", String.valueOf(true));
            report_event.putField("userInitiated", String.valueOf(true));
            report_event.putField("desired", String.valueOf(desired));
            report.report(report_event);

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "survey event: " + event);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey_layout);
        mAcceptBtn = (Button) findViewById(R.id.accept_survey_centerBtn);
        mRejectBtn = (Button) findViewById(R.id.reject_survey_centerBtn);
        mAnimaShow = AnimationUtils.loadAnimation(this,R.anim.popup_bottom_in);
        mAnimaHide = AnimationUtils.loadAnimation(this,R.anim.popup_bottom_out);
        mContentView = findViewById(R.id.survey_content_view);
        mGuideView = findViewById(R.id.survey_guide);

        // An empty click listener makes the view clickable, so taps on the panel are absorbed
        // instead of reaching views underneath.
        if(mContentView != null){
            mContentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        if(mGuideView != null){
            mGuideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        // Each button is wired only if the layout contains it.
        if(mAcceptBtn != null){
            mAcceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The browser is launched before the panel animates out; the report marks
                    // acceptance as desired=true.
                    turnToBrowser();
                    animaHideGuide();
                    sendEventReport("feedback_accepted", "Feedback - Accepted", true);
                }
            });
        }

        if(mRejectBtn != null){
            mRejectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    animaHideGuide();
                    sendEventReport("feedback_declined", "Feedback - Declined", false);
                }
            });
        }
        animaShowGuide();
        // The request event and screen report are sent on every onCreate, recreation included.
        sendEventReport("feedback_request", "Feedback - Requested", false);
        sendScreenReport();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key-down events return true so they are consumed; every other key goes through the
        // default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && event != null
                && event.getAction() == KeyEvent.ACTION_DOWN){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
