/*
 * Lets the user pick a time of day in a preference, using a TimePickerDialog instead of a list
 * dialog, and stores the time as seconds since midnight. A click opens the dialog seeded from
 * m_time. Picking a time updates m_time and the summary, writes the int to shared preferences
 * under the key, then calls the change listener. If the dialog is showing when state is saved, its
 * state goes into SavedState and the dialog reopens on restore.
 */
package com.zenrivio.vsmandroid;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.TimePicker;

import com.zenrivio.preference.ListPreference;
import com.zenrivio.resources.R;

import java.util.Calendar;

public class TimePickerPreference extends ListPreference {
    
    /**
     * Seconds since midnight, set by setTime and by the dialog's time-set callback.
     */
    private int m_time;
    Context mContext = null;
    TimePickerDialog m_timePickerDlg  = null;
    /**
     * Set when the back key is pressed in the dialog, so onTimeSet ignores the callback; it is
     * reset each time the dialog opens.
     */
    private boolean timePickerDlgCanceled = false;

    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mContext = context;
    }
    
    public TimePickerPreference(Context context) {
        super(context);
        
        mContext = context;
    }
    
    public void setTime(int time) {
        m_time = time;
    }
    
    public int getTime() {
    	return m_time;
    }
    
    @Override
    public void onClick() {
		// Opens the time picker instead of the inherited list dialog.
		onShowTimerPickerDlg(null);
    }
    
    /**
     * writeToParcel and the Parcel constructor must keep the same order: the showing flag as an
     * int, then the dialog bundle.
     */
    private static class SavedState extends Preference.BaseSavedState {
        boolean isDialogShowing;
        Bundle dialogBundle;

        public SavedState(Parcel source) {
            super(source);
            isDialogShowing = source.readInt() == 1;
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

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // Wraps the state only while the dialog is showing; otherwise the plain super state is
        // returned and passed straight through on restore.
        if (m_timePickerDlg != null && m_timePickerDlg.isShowing()) {
            final SavedState myState = new SavedState(superState);
            myState.isDialogShowing = true;
            myState.dialogBundle = m_timePickerDlg.onSaveInstanceState();
            return myState;
        }
        return superState;
    }
    
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state != null && state.getClass().equals(SavedState.class)) {
            final SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            if (myState.isDialogShowing) {
                onShowTimerPickerDlg(myState.dialogBundle);
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }
    
    private void onShowTimerPickerDlg(final Bundle dialogBundle) {

        timePickerDlgCanceled = false;
        
        // For example, m_time 45000 seeds the picker with hour 12 and minute 30.
        int hh = m_time / 3600;
        int mm = (m_time % 3600) / 60;
        
        OnTimeSetListener m_timeSetListener = new OnTimeSetListener();
        
        m_timePickerDlg = new TimePickerDialog(getContext(), 
        		m_timeSetListener, hh, mm, DateFormat.is24HourFormat(getContext()));
        
        m_timePickerDlg.setTitle(R.string.vsm_str_settings_schedule_trigger_time);
        
        m_timePickerDlg.setCanceledOnTouchOutside(false);

        m_timePickerDlg.setOnKeyListener(new DialogInterface.OnKeyListener(){

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){
						timePickerDlgCanceled = true;
				}
				// Returning false leaves the key to the dialog's default handling, so back still
				// closes it.
				return false;
			}
        });
        // Restoring after construction but before show lets the saved picker values replace the hh
        // and mm seeds.
        if (null != dialogBundle)
            m_timePickerDlg.onRestoreInstanceState(dialogBundle);

        m_timePickerDlg.show();
    }
    
    @Override
    public void onActivityDestroy(){
        // Dismisses the dialog and drops the reference so it is not left attached to a destroyed
        // activity.
        if(m_timePickerDlg != null && m_timePickerDlg.isShowing()){
        	m_timePickerDlg.dismiss();
        }
        m_timePickerDlg = null;
    }

    private class OnTimeSetListener implements TimePickerDialog.OnTimeSetListener {

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
			if (!timePickerDlgCanceled) {
				view.clearFocus();
				// Reads the values from the view after clearing its focus, rather than using the
				// hour and minute arguments.
				int hh = view.getCurrentHour();
				int mm = view.getCurrentMinute();
				// For example, 14:05 gives 14 * 3600 + 5 * 60 = 50700.
				m_time = (hh * 3600) + (mm * 60);
				
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, hh);
				cal.set(Calendar.MINUTE, mm);
				java.text.DateFormat format = DateFormat.getTimeFormat(TimePickerPreference.this.getContext());
				String dateString = format.format(cal.getTime());
				setSummary(dateString);
				// The value is committed before the listener runs, and the listener's return value
				// is ignored. A listener must have been set, as the init helpers do.
				getSharedPreferences().edit().putInt(getKey(), m_time).commit();
				getOnPreferenceChangeListener().onPreferenceChange(TimePickerPreference.this, m_time);
			}
        }
    };
}
