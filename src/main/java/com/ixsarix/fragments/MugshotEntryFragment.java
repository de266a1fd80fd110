/*
 * A feature entry for the camera capture feature that asks for the camera permission. Tapping it
 * shows an info dialog when the feature is enabled, or starts the disabled action otherwise. The
 * dialog goes through the managed-dialog id: `onCreateDialog` builds it with
 * `createMugshotDialog`, and `onPrepareDialog` sends a screen report each time it is prepared. The
 * close button removes the dialog for that id.
 */
package com.ixsarix.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.managers.DeviceManager2;
import com.ixsarix.utils.ClickableSpanHelper;
import com.ixsarix.utils.StringUtils2;

public class MugshotEntryFragment extends FeatureFragment {

    protected static final String TAG = MugshotEntryFragment.class.getSimpleName();
    private final int mugshotDialogId = 2;
    /**
     * Returns null when the fragment is detached. The message gets its placeholder text and link
     * only when both the info and account strings are non-empty. Otherwise the layout's own text
     * is kept.
     */
    private Dialog createMugshotDialog() {
        Dialog dialog = null;
        final FragmentActivity fragAct = getActivity();
        if (fragAct != null) {
            final Context context = fragAct;
            DeviceManager2.getInstance(context);
            AlertDialog.Builder builder = new AlertDialog.Builder(fragAct);
            builder.setBtnPaneOrientation(0);
            builder.setCancelable(false);
            LayoutInflater factory = LayoutInflater.from(fragAct);
            final View view = factory.inflate(R.layout.mugshot_deviceadmin_popup_warn, null);
            TextView msgView = (TextView)view.findViewById(R.id.mugshot_details);
            String details = getString(R.string.ws_mugshot_info);
            String account = getString(R.string.ws_mugshot_web_account);
            String appendString = "";
            if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(details)) {
                details = StringUtils2.formatPlaceholders(details, new String[]{account});

                appendString = getString(R.string.ws_mugshot_link);
                appendString = StringUtils2.formatPlaceholders(appendString, new String[]{account});
                // The same link text is passed twice to `applyLinks`, which receives it as an
                // array.
                final String[] strings = {appendString, appendString};
                String serverUrl = "https://portal.example";
                // The link target comes from the server login URL in the config. If reading it
                // throws, the default URL assigned just above is used instead.
                try {
                    serverUrl = ConfigManager.getInstance(getActivity().getApplicationContext()).getConfig(ConfigManager.Configuration.SERVER_LOGIN_URL).getValue();
                } catch (UseConfigSpecificMethod e) {
                    Logger.debug(TAG, "Exception while retrieving server url. So setting default home as https://portal.example");
                }
                StringUtils2.setBoldMarkup(msgView, details);

                ClickableSpanHelper land = new ClickableSpanHelper(getActivity());
                // The bold markup is applied first, and the links are then added onto a spannable
                // copy of the text so both survive in the final `setText`.
                SpannableStringBuilder input = new SpannableStringBuilder(msgView.getText());

                land.applyLinks(msgView, strings, msgView.getText().toString(), serverUrl, input);
                msgView.setText(input, TextView.BufferType.SPANNABLE);
            }

            builder.setTitle(R.string.ws_mugshot_entry_title);
            builder.setCancelable(true);
            builder.setView(view);
            builder.setPositiveButton(R.string.btn_close, 1,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Removing the dialog for this id, rather than only dismissing it, lets the
                    // dialog be created afresh the next time it is requested.
                    removeDialog(mugshotDialogId);
                }
            });
            dialog = builder.create();
        }
        return dialog;
    }

    /**
     * No report is sent when the report manager is unavailable.
     */
    private void reportCaptureCam(Context context) {
        ReportManager repoManager = new ReportManagerDelegate(context);
        if (!repoManager.isAvailable()) {
            return;
        }

        Report report = ReportBuilder.build("screen");
        report.putField("screen", "Find Device - Capture Cam");
        report.putField("feature", "Security");
        report.putField("userInitiated", "true");
        repoManager.report(report);
        Logger.debug("REPORT", "reportScreenFindCaptureCam");
    }
    @Override
    public String[] getPermissions() {
        String[] ids = new String[1];
        ids[0] = android.Manifest.permission.CAMERA;
        return ids;
    }

    @Override
    public String getTrigger() {
        return "CaptureCam";
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only `mugshotDialogId` builds a dialog. Any other id returns null.
        return (mugshotDialogId == id) ? createMugshotDialog() : null;
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrFeature = context.getString(R.string.feature_mugshot);
        mAttrIcon = R.drawable.ws_capturecam;
        mAttrDisabledIcon = R.drawable.ws_capturecam_disabled;
        mAttrTitle = context.getText(R.string.ws_mugshot_entry_title);
        mConfigFeaturePermission = true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The report is sent each time this dialog is prepared for showing, not once when it is
        // created.
        if (mugshotDialogId == id) {
        reportCaptureCam(getActivity());
        }
    }

    @Override
    public boolean takeAction() {
        if (isFeatureEnable()) {
            showDialog(mugshotDialogId);
        }
        else {
            startActivity(mAttrDisabledAction);
        }
        return true;
    }
}
