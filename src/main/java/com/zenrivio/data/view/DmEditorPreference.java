/*
 * A preference that, when clicked, opens a dialog for entering a monthly bandwidth limit as a
 * number plus an MB or GB unit, and stores the limit in bytes. onShowEditorDlg builds the dialog
 * and fills the edit box and unit spinner from the stored byte value. Its right button converts
 * the typed number back to bytes, writes it to both shared preferences and DMConfigSettings,
 * notifies the change listener and refreshes the summary. getSummary applies the same
 * bytes-to-MB/GB rule to build its text. While the dialog is open, onSaveInstanceState packs its
 * state into SavedState, and onRestoreInstanceState reopens the dialog from it.
 */
package com.zenrivio.data.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.data.storage.DMConfigSettings;
import com.zenrivio.preference.ListPreference;
import com.zenrivio.resources.R;
import com.zenrivio.widget.Button;
import com.zenrivio.widget.EditText;

public class DmEditorPreference extends ListPreference {
    private static final String TAG = "DmEditorPreference";
    private Context mContext = null;
    private Dialog mDialog = null;
    private EditText mEditText = null;
    private Spinner mSpinner = null;
    /**
     * Spinner position of the chosen unit (0 MB, 1 GB), read by the right button to pick the
     * multiplier; only the spinner listener changes it, and it starts at 0.
     */
    private int mSpinnerIndex = 0;
    /**
     * Static, so every constructor call replaces the labels seen by all instances; index 0 is MB
     * and index 1 is GB, matching the spinner positions used below.
     */
    private static String[] mUnitArray = null;
    /**
     * Carries whether the editor dialog was open and the dialog's own saved bundle across
     * recreation; writeToParcel and the Parcel constructor must keep the same field order.
     */
    private static class SavedState extends BaseSavedState {
        boolean isDialogShowing;
        Bundle dialogBundle;

        public SavedState(Parcel source) {
            super(source);
            // Reads in the order writeToParcel wrote: the int flag (1 means showing), then the
            // bundle.
            isDialogShowing = (source.readInt() == 1);
            dialogBundle = source.readBundle();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(isDialogShowing ? 1 : 0);
            dest.writeBundle(dialogBundle);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * The framework uses this creator to rebuild SavedState from a parcel during restore.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    public DmEditorPreference(Context context) {
        super(context);
        mContext = context;
        mUnitArray = new String[] { mContext.getString(R.string.dm_unit_MB),
                mContext.getString(R.string.dm_unit_GB) };
    }

    public DmEditorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mUnitArray = new String[] { mContext.getString(R.string.dm_unit_MB),
                mContext.getString(R.string.dm_unit_GB) };
    }

    /**
     * Returns the stored byte limit only for the "monthly_bandwidth" key, with -1 meaning not set;
     * any other key gives 0, which callers show as 0 MB.
     */
    private long getStorageValue() {
        long value = 0;
        if ("monthly_bandwidth".equals(getKey())) {
            value = DMConfigSettings.getLong(mContext, getKey(), -1);
        }
        return value;
    }

    /**
     * Builds and shows the editor dialog; state is null on a fresh click and holds the dialog
     * bundle when reopening after recreation. It assigns mEditText, mSpinner and mDialog, which
     * the listeners below read later.
     */
    @SuppressLint("InflateParams")
    private void onShowEditorDlg(Bundle state) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.dm_preference_editor, null);

        builder.setView(view);

        mEditText = (EditText) view.findViewById(R.id.editor);
        if (mEditText.getText() != null) {
            mEditText.setSelection(mEditText.getText().length()); // cursor to last one
        }

        mSpinner = (Spinner) view.findViewById(R.id.unit);

        Button lBtn = (Button) view.findViewById(R.id.leftBtn);
        Button rBtn = (Button) view.findViewById(R.id.rightBtn);

        lBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The left button closes the dialog without storing anything.
                mDialog.cancel();
            }
        });

        rBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final DmEditorPreference dmEditorPref = DmEditorPreference.this;
                try {
                    // Empty or non-numeric text makes Long.valueOf throw, which the catch below
                    // only logs, so nothing is stored. For example, 2 with GB selected becomes 2 *
                    // 1024^3 = 2147483648 bytes.
                    long value = Long.valueOf(mEditText.getText().toString());
                    if (mSpinnerIndex == 1) { // GB
                        value = value * 1024 * 1024 * 1024;
                    } else { // MB
                        value = value * 1024 * 1024;
                    }
                    // Only a positive byte count is saved, so 0 leaves the old limit in place.
                    if (value > 0) {
                        Preference preference = dmEditorPref;
                        // The value is written to two stores. getStorageValue and getSummary read
                        // only the DMConfigSettings copy.
                        dmEditorPref.getSharedPreferences().edit()
                                .putLong(preference.getKey(), value).commit();
                        DMConfigSettings.setLong(mContext, dmEditorPref.getKey(), value);
                        Preference.OnPreferenceChangeListener listener = dmEditorPref
                                .getOnPreferenceChangeListener();
                        if (listener != null) {
                            // The listener receives the byte value as a Long. Its return value is
                            // ignored, so the limit is already stored whatever it returns.
                            listener.onPreferenceChange(dmEditorPref, value);
                        }
                        // Recomputes the summary from the newly stored value, so the preference
                        // row shows the new limit.
                        DmEditorPreference.this.setSummary(DmEditorPreference.this.getSummary());
                    }
                } catch (Exception e) {
                    Logger.d(TAG, "", e);
                }
                // Runs after both a successful save and a parse failure, so the dialog always
                // closes on the right button.
                DmEditorPreference.this.mDialog.cancel();
            }
        });

        ArrayAdapter<String> arrayadapter = new DmArrayAdapter<String>(mContext, mUnitArray);
        arrayadapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinner.setAdapter(arrayadapter);

        // get limit MB value or GB value ?
        long limit = getStorageValue();
        // -1 means no limit is stored, so the box starts empty with MB selected.
        if (limit == -1) { // Not Set
            mEditText.setText("");
            mSpinner.setSelection(0);
        } else {
            // Bytes become whole MB by integer division, and whole GB above 1024 MB are shown in
            // GB. So 3221225472 bytes shows as 3 GB, exactly 1024 MB stays 1024 MB, and 1536 MB
            // stays 1536 MB.
            limit = limit / (1024 * 1024);
            if (limit > 1024 && limit % 1024 == 0) { // GB
                limit = limit / 1024;
                mEditText.setText(String.valueOf(limit));
                mEditText.setSelection(mEditText.getText().length()); // cursor to last one
                mSpinner.setSelection(1);
            } else { // MB
                mEditText.setText(String.valueOf(limit));
                mEditText.setSelection(mEditText.getText().length());
                mSpinner.setSelection(0);
            }
        }

        // Keeps mSpinnerIndex in step with the spinner, because the right button reads the field
        // rather than the spinner.
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                mSpinnerIndex = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mSpinnerIndex = mSpinner.getSelectedItemPosition();
            }

        });

        // With cancelling turned off, this key listener is what closes the dialog on Back; it
        // returns false, so the key event is not marked consumed.
        builder.setTitle(getTitle())
                .setCancelable(false)
                .setOnKeyListener(
                        new DialogInterface.OnKeyListener() {

                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                    KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    dialog.cancel();
                                }
                                return false;
                            }
                        });

        mDialog = builder.create();

        // A non-null state restores the dialog's saved view state, such as the typed text, before
        // it is shown.
        if (state != null) {
            mDialog.onRestoreInstanceState(state);
        }

        mDialog.show();
    }

    /**
     * Builds the summary from the stored byte limit, using the same whole-MB and whole-GB rule as
     * the editor, and falls back to the not-set text for -1.
     */
    @Override
    public CharSequence getSummary() {
        long limit = getStorageValue();
        String summary = null;
        if (limit == -1) { // Not Set
            summary = mContext.getString(R.string.dm_settings_limit_summary_not_set);
        } else {
            boolean isGB = false;
            limit = limit / (1024 * 1024);
            // For example, 10737418240 bytes gives 10240 MB, which is exactly 10 GB, so the
            // summary shows "10" plus the GB label.
            if (limit > 1024 && limit % 1024 == 0) { // GB
                limit = limit / 1024;
                isGB = true;
            }
            if (isGB) {
                summary = String.valueOf(limit) + " " + mUnitArray[1];
            } else {
                summary = String.valueOf(limit) + " " + mUnitArray[0];
            }
            summary = String.format(
                    mContext.getString(R.string.dm_settings_limit_summary, summary));
        }
        return summary;
    }

    /**
     * Dismisses a dialog that is still showing and drops the reference, so a later
     * onSaveInstanceState writes no dialog state.
     */
    @Override
    public void onActivityDestroy() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
    }

    @Override
    public void onClick() {
        onShowEditorDlg(null);
    }

    /**
     * State of any other class goes to the superclass unchanged. A SavedState gives the superclass
     * its wrapped state, then reopens the dialog if it was showing.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        if (myState.isDialogShowing) {
            onShowEditorDlg(myState.dialogBundle);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        Parcelable rst = superState;
        if (mDialog != null && mDialog.isShowing()) {
            final SavedState myState = new SavedState(superState);
            myState.isDialogShowing = true;
            myState.dialogBundle = mDialog.onSaveInstanceState();
            rst = myState;
        }
        return rst;
    }

}
