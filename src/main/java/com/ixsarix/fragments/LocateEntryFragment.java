/*
 * Sets up the "locate device" feature entry and shows a dialog of locating instructions.
 * onInitializeAttributes sets the feature name, icons and title, and records once whether general
 * SMS is allowed. takeAction opens dialog 1 when the feature is enabled; otherwise it starts the
 * disabled action. onCreateDialog builds the instruction layout and hides sections depending on
 * the SMS flag and a feature config. onPrepareDialog sends a screen report for dialog 1, and
 * getPermissions asks only for fine location.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.intel.android.debug.Tracer;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.ClickableSpanHelper;
import com.ixsarix.utils.StringUtils2;

import java.util.LinkedList;
import java.util.List;

public class LocateEntryFragment extends FeatureFragment {

	/**
	 * Starts false and is set true only in onInitializeAttributes; onCreateDialog reads it to
	 * decide whether the tracking section stays visible.
	 */
	private boolean smsNotAllowed = false;

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrFeature = context.getString(R.string.feature_track);
        mAttrIcon = R.drawable.ws_locate_device;
        mAttrDisabledIcon = R.drawable.ws_locate_device_disabled;
        mAttrTitle = context.getText(R.string.ws_locate_entry_title);
        
        this.mConfigFeaturePermission = true;
        
        ConfigManager configManager = ConfigManager.getInstance(context.getApplicationContext());
        // The SMS setting is read once here, at initialization, and stored, so onCreateDialog does
        // not ask ConfigManager again.
        if (!configManager.isGeneralSmsAllowed())
        {
        	smsNotAllowed = true;
        }
    }

    /**
     * Builds a "screen" event with three fixed fields and sends it only when the report manager is
     * available; when it is not, nothing is sent and nothing is logged.
     */
    private void reportFindDeviceLocateScreen(final Context context) {
        ReportManager reportManager = new ReportManagerDelegate(context);
        if (reportManager.isAvailable()) {
            Report event = ReportBuilder.build("screen");
            event.putField("screen", "Find Device - Locate");
            event.putField("feature", "Security");
            event.putField("userInitiated", "true");
            reportManager.report(event);

            Tracer.debug("REPORT", "reportScreenFindDeviceLocate");
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Id 1 is the only dialog this fragment builds itself, the one takeAction shows; any other
        // id falls through to the base class.
        if (1 == id) {
            // "How to locate instructions"
        	final Activity act = getActivity();
            // The app name fills the placeholders of the step-one text and of its link text, so
            // both strings match.
            String appName = PolicyManager.sharedInstance(act).getAppName();
            LayoutInflater inflater = (LayoutInflater) (act.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            View layout = inflater.inflate(R.layout.ws_locate_device, null);

            layout.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

            TextView locate_step_header1 = ((TextView) layout.findViewById(R.id.ws_locate_header_id1));
            String s = getString(R.string.ws_locate_header_1);
            StringUtils2.setBoldMarkup(locate_step_header1, s);

            TextView locate_step_1 = ((TextView) layout.findViewById(R.id.ws_locate_step_1_id));
            String s1 = StringUtils2.formatPlaceholders(getString(R.string.ws_locate_info_step_1),
                    new String[]{appName});
            // Default link, kept when getConfig throws UseConfigSpecificMethod; in that case the
            // exception is logged as a warning and the dialog is still built.
            String linkUrl = "https://login.example";
            ConfigManager configMgr = null;
            try {
                configMgr = ConfigManager.getInstance(act.getApplicationContext());
                linkUrl = configMgr.getConfig(ConfigManager.Configuration.SERVER_LOGIN_URL).getValue();
            } catch (UseConfigSpecificMethod e) {
                Tracer.warn("LocateEntryFragment", "onCreateDialog:", e);
            }
            // The link text, the full step text, the URL and a builder seeded with s1 all go to
            // ClickableSpanHelper; the builder, not s1, is what the TextView shows afterwards.
            String linkTokens = StringUtils2.formatPlaceholders(getString(R.string.ws_locate_info_step_1_link), new String[]{appName});               
            ClickableSpanHelper spannable = new ClickableSpanHelper(getActivity());
            SpannableStringBuilder ssb = new SpannableStringBuilder(s1);
            spannable.applySpans(locate_step_1, linkTokens, s1, linkUrl, ssb);
            locate_step_1.setText(ssb);
            String s2 = getString(R.string.ws_locate_info_step_2);
            TextView locate_step_2 = ((TextView) layout.findViewById(R.id.ws_locate_step_2_id));
            StringUtils2.setBoldMarkup(locate_step_2, s2);

            String s3 = getString(R.string.ws_locate_info_step_3);
            TextView locate_step_3 = ((TextView) layout.findViewById(R.id.ws_locate_step_3_id));
            StringUtils2.setBoldMarkup(locate_step_3, s3);

            String s4 = getString(R.string.ws_locate_info_step_4);
            TextView locate_step_4 = ((TextView) layout.findViewById(R.id.ws_locate_step_4_id));
            StringUtils2.setBoldMarkup(locate_step_4, s4);

            String s5 = getString(R.string.ws_locate_info_step_5);
            TextView locate_step_5 = ((TextView) layout.findViewById(R.id.ws_locate_step_5_id));
            StringUtils2.setBoldMarkup(locate_step_5, s5);

            TextView locate_header_text_tm = (TextView)layout.findViewById(R.id.ws_locate_tm_header_1_id);
            String s6 = getString(R.string.ws_locate_header_2);
            StringUtils2.setBoldMarkup(locate_header_text_tm, s6);

            TextView locate_step_text_tm_0 = (TextView)layout.findViewById(R.id.ws_locate_tm_step_1_id);
            String s7 = getString(R.string.ws_locate_info_step_2_1);
            StringUtils2.setBoldMarkup(locate_step_text_tm_0, s7);

            TextView locate_step_text_tm_1 = (TextView)layout.findViewById(R.id.ws_locate_tm_step_2_id);
            // With plain-text commands enabled, the header and two steps get their text (the
            // second step gets text only here); otherwise all three views are hidden.
            if (WSFeatureConfig.ESystem_PlainTextCommands.isEnabled(act)) {
                StringUtils2.setBoldMarkup(locate_header_text_tm, s6);
                StringUtils2.setBoldMarkup(locate_step_text_tm_0, s7);

                String s8 = getString(R.string.ws_locate_info_step_2_2);
                StringUtils2.setBoldMarkup(locate_step_text_tm_1, s8);
            }
            else {
                locate_header_text_tm.setVisibility(View.GONE);
                locate_step_text_tm_0.setVisibility(View.GONE);
                locate_step_text_tm_1.setVisibility(View.GONE);
            }
            
            // The tracking section is hidden when general SMS is not allowed
            if (smsNotAllowed == true)
            {
            	// Hiding the whole LinearLayout removes every tracking step at once, rather than
            	// hiding each view one by one.
            	int trackSectionId = R.id.ws_locate_track_section_id;
            	LinearLayout trackSection = (LinearLayout)layout.findViewById(trackSectionId);
            	trackSection.setVisibility(View.GONE);
            }
            

            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setView(layout);
            builder.setTitle(R.string.ws_locate_popup_title);
            // The Close button only dismisses dialog 1; it changes no feature state.
            builder.setPositiveButton(R.string.btn_close, 1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    dismissDialog(1);
                }
            });
            dialog = builder.create();
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The screen report is sent from dialog preparation for id 1, not from onCreateDialog, so
        // it is tied to showing the dialog rather than to building it.
        super.onPrepareDialog(id, dialog);

        if (1 == id) {
            reportFindDeviceLocateScreen(getActivity());
        }
    }

    @Override
    public boolean takeAction() {
        // Returns true in both branches, whether the dialog opens or the disabled action starts.
        if (isFeatureEnable()) {
            showDialog(1);
        } else {
            this.startActivity(mAttrDisabledAction);
        }
        return true;
    }

    @Override
    public String getTrigger() {
        return "Locate";
    }
    
    @Override
    public String[] getPermissions() {
        // Holds exactly one entry, so the returned array has length 1.
        final List<String> permissions = new LinkedList<String>();
        permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        return permissions.toArray(new String[0]);
    }
}
