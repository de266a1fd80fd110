/*
 * Shows a settings dialog for a data limit, a billing start day and a notification threshold, all
 * read from and written to DMConfigSettings. showDMSettings inflates the layout, each init*Part
 * method fills one section from the stored values, and the center button writes all three sections
 * back. Usage reports go through ReportManagerDelegate. A screen report is sent when the dialog
 * appears, a set-limit event on each confirm, and a change-limit event only when the threshold
 * changed. The limit is stored in bytes and shown in MB or GB. The threshold is stored as a
 * percent, where 0 means never.
 */
package com.zenrivio.data.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.data.storage.DMConfigSettings;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.widget.Button;
import com.zenrivio.widget.EditText;

public class DmSettingsAlertDetails {
    private static final String TAG = "DmSettingsAlertDetails";
    private Context mContext = null;
    private EditText mEditorLimitation = null;
    private Spinner mSpinnerUnit = null;
    private Spinner mSpinnerDay = null;
    private Spinner mSpinnerThresHold = null;
    private Dialog mDialog = null;
    /**
     * Selector codes that sendReport uses to choose which report to build.
     */
    private final int SCREEN_SET_LIMIT = 1;
    private final int EVENT_SET_LIMIT = 2;
    private final int EVENT_CHANGE_LIMIT = 3;
    /**
     * Static, so each constructor call replaces the labels for every instance; position 0 is MB
     * and position 1 is GB.
     */
    private static String[] mUnitArray = null;
    /**
     * Spinner position p stands for billing day p + 1, which both initBillingDatePart and
     * updateBillingDateSettings rely on.
     */
    private static final String[] mBillingDateArray = new String[] {
            "1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
            "11", "12", "13", "14", "15", "16", "17", "18", "19", "20",
            "21", "22", "23", "24", "25", "26", "27", "28", "29", "30",
            "31"
    };
    /**
     * Positions 0 to 3 map to stored values 70, 80, 90 and 0 in initThresHoldPart and
     * updateThresHoldSettings, so the two mappings must keep this order.
     */
    private static String[] mThresHoldLevelArray = null;

    public DmSettingsAlertDetails(Context context) {
        mContext = context;
        mUnitArray = new String[] { mContext.getString(R.string.dm_unit_MB),
                mContext.getString(R.string.dm_unit_GB) };
        mThresHoldLevelArray = new String[] {
                "70%", "80%", "90%", mContext.getString(R.string.dm_settings_never)
        };
    }

    /**
     * Selects the stored start day, defaulting to 1, by subtracting one from it; for example, day
     * 15 selects position 14.
     */
    private void initBillingDatePart(View view) {
        mSpinnerDay = (Spinner) view.findViewById(R.id.settings_day);

        int startDay = DMConfigSettings.getInt(mContext, "start_day", 1);

        ArrayAdapter<String> arrayadapter = new DmArrayAdapter<String>(mContext,
                mBillingDateArray);
        arrayadapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinnerDay.setAdapter(arrayadapter);
        mSpinnerDay.setSelection(startDay - 1);
    }

    /**
     * Without a center button in the layout, no confirm action is wired. The limit, day and
     * threshold are saved before any report is sent.
     */
    private void initButtonsPart(View view) {
        Button cBtn = (Button) view.findViewById(R.id.centerBtn);
        if (cBtn != null) {
            cBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateLimitationSettings();
                    updateBillingDateSettings();

                    boolean isStatusChange = updateThresHoldSettings();

                    // sendReport reads notify_threshold itself, so calling it after
                    // updateThresHoldSettings puts the newly chosen level in the report label.
                    sendReport(EVENT_SET_LIMIT);
                    if (isStatusChange) {
                        sendReport(EVENT_CHANGE_LIMIT);
                    }
                    mDialog.cancel();
                }
            });
        }
    }

    /**
     * Fills the limit box and unit spinner from the stored byte value, with -1 meaning not set.
     */
    private void initLimitationPart(View view) {
        mEditorLimitation = (EditText) view.findViewById(R.id.editorLimitation);
        mSpinnerUnit = (Spinner) view.findViewById(R.id.settings_unit);

        ArrayAdapter<String> arrayAdapter = new DmArrayAdapter<String>(mContext,
                mUnitArray);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerUnit.setAdapter(arrayAdapter);

        // get limit MB value or GB value ?
        long limit = DMConfigSettings.getLong(mContext, "monthly_bandwidth", -1);
        // Display rule: -1 means not set. Otherwise the limit shows in whole MB, switching to GB
        // above 1024 MB when it is a whole number of GB.
        if (limit == -1) { // Not Set
            mEditorLimitation.setText("");
            mSpinnerUnit.setSelection(0);
        } else {
            // For example, 5368709120 bytes gives 5120 MB, which is 5 GB and shown as 5 GB, while
            // exactly 1024 MB stays as 1024 MB.
            limit = limit / (1024 * 1024);
            if (limit > 1024 && limit % 1024 == 0) { // GB
                limit = limit / 1024;
                mEditorLimitation.setText(String.valueOf(limit));
                mEditorLimitation.setSelection(mEditorLimitation.getText().length()); // cursor to
                                                                                      // last one
                mSpinnerUnit.setSelection(1);
            } else { // MB
                mEditorLimitation.setText(String.valueOf(limit));
                mEditorLimitation.setSelection(mEditorLimitation.getText().length());
                mSpinnerUnit.setSelection(0);
            }
        }
    }

    /**
     * Any stored value other than 70, 80, 90 or 0 leaves selectLevel at 0, so the spinner shows
     * 70%.
     */
    private void initThresHoldPart(View view) {
        mSpinnerThresHold = (Spinner) view.findViewById(R.id.settings_thresHold);
        ArrayAdapter<String> adapter = new DmArrayAdapter<String>(mContext, mThresHoldLevelArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        int notifyLevel = DMConfigSettings.getInt(mContext, "notify_threshold", 0);
        mSpinnerThresHold.setAdapter(adapter);

        int selectLevel = 0;
        if (notifyLevel == 70) {
            selectLevel = 0;
        } else if (notifyLevel == 80) {
            selectLevel = 1;
        } else if (notifyLevel == 90) {
            selectLevel = 2;
        } else if (notifyLevel == 0) {
            selectLevel = 3;
        }
        mSpinnerThresHold.setSelection(selectLevel);
    }

    /**
     * Creates a new ReportManagerDelegate on the application context for each call. Nothing is
     * sent when it reports unavailable or when target matches no code. The set-limit event adds a
     * "desired" field that the change-limit event omits.
     */
    private void sendReport(int target) {
        ReportManager reportManager = new ReportManagerDelegate(
                mContext.getApplicationContext());
        if (reportManager.isAvailable()) {
            if (target == SCREEN_SET_LIMIT) {
                Report report = ReportBuilder.build("screen");
                report.putField("screen", "Performance - Data - Set Limit");
                report.putField("feature", "Performance");
                report.putField("userInitiated", "true");
                reportManager.report(report);
                Logger.d("REPORT", "reportScreenSetLimit");
            } else if (target == EVENT_SET_LIMIT) {
                int activeLevel = DMConfigSettings.getInt(mContext, "notify_threshold", 0);
                Report report = ReportBuilder.build("event");
                report.putField("event", "performance_data_set_limit");
                report.putField("category", "Data");
                report.putField("action", "Data Limit Set");
                report.putField("feature", "Performance");
                report.putField("screen", "Performance - Data - Set Limit");
                report.putField("interactive", String.valueOf(true));
                report.putField("userInitiated", String.valueOf(true));
                report.putField("desired", String.valueOf(true));
                report.putField("label", String.valueOf(activeLevel));
                reportManager.report(report);
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "[Set] Level: " + activeLevel);
                }
            } else if (target == EVENT_CHANGE_LIMIT) {
                int activeLevel = DMConfigSettings.getInt(mContext, "notify_threshold", 0);
                Report report = ReportBuilder.build("event");
                report.putField("event", "performance_data_change_limit");
                report.putField("category", "Data");
                report.putField("action", "Data Limit Changed");
                report.putField("feature", "Performance");
                report.putField("screen", "Performance - Data - Set Limit");
                report.putField("interactive", String.valueOf(true));
                report.putField("userInitiated", String.valueOf(true));
                report.putField("label", String.valueOf(activeLevel));
                reportManager.report(report);
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "[Changed] Level: " + activeLevel);
                }
            }
        }
    }

    private void updateBillingDateSettings() {
        int oldValue = DMConfigSettings.getInt(mContext, "start_day", 1);

        // With no selection, getSelectedItemPosition returns -1, which gives 0 here; that fails
        // the 1 to 31 check below, so nothing is written.
        int startDay = mSpinnerDay.getSelectedItemPosition() + 1;
        if (oldValue != startDay) {
            if (startDay >= 1 && startDay <= 31) {
                DMConfigSettings.setInt(mContext, "start_day", startDay);
            }
        }
    }

    /**
     * Parses the typed number, scales it by the selected unit and stores the byte count only when
     * it is positive and differs from the stored value.
     */
    private void updateLimitationSettings() {
        long oldValue = DMConfigSettings.getLong(mContext, "monthly_bandwidth", -1);

        long newValue = -1;
        try {
            String editText = mEditorLimitation.getText().toString();
            newValue = Long.valueOf(editText);
        } catch (NumberFormatException ex) {
        }

        if (mSpinnerUnit.getSelectedItemPosition() == 1) {
            // For example, 3 in GB becomes 3 * 1024^3 = 3221225472 bytes.
            newValue = newValue * 1024 * 1024 * 1024;
        } else {
            newValue = newValue * 1024 * 1024;
        }

        if (oldValue != newValue && newValue > 0) {
            DMConfigSettings.setLong(mContext, "monthly_bandwidth", newValue);
        }
    }

    /**
     * Maps the spinner position to 70, 80, 90 or 0 (never), and returns true only when this
     * differs from the stored value and has been written. A position of -1 also maps to 0.
     */
    private boolean updateThresHoldSettings() {
        boolean storeFlag = false;
        int oldValue = DMConfigSettings.getInt(mContext, "notify_threshold", 0);

        int newValue = 0;
        int selectedLevel = mSpinnerThresHold.getSelectedItemPosition();
        if (selectedLevel == 0) {
            newValue = 70;
        } else if (selectedLevel == 1) {
            newValue = 80;
        } else if (selectedLevel == 2) {
            newValue = 90;
        } else if (selectedLevel == 3) {
            newValue = 0;
        }
        if (oldValue != newValue) {
            DMConfigSettings.setInt(mContext, "notify_threshold", newValue);
            storeFlag = true;
        }
        return storeFlag;
    }

    /**
     * Builds the dialog on the given activity, while settings and reports use the constructor's
     * context. All sections are filled before the dialog is created, and the show listener sends
     * the screen report each time the dialog appears.
     */
    public void showDMSettings(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dm_settings_alert_details, null);
        builder.setView(view);

        // initial page view
        initLimitationPart(view);
        initBillingDatePart(view);
        initThresHoldPart(view);
        initButtonsPart(view);

        mDialog = builder.create();
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                sendReport(SCREEN_SET_LIMIT);
            }
        });
        mDialog.show();
    }
}
