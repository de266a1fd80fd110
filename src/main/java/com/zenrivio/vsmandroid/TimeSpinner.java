/*
 * A Spinner that displays one formatted time of day and, when tapped, opens a TimePickerDialog
 * instead of its drop-down list. The chosen hour and minute live in m_hour and m_minute. The
 * private update rebuilds a one-entry adapter from them. The dialog callback calls update and then
 * the registered OnTimeChangedListener. Callers can also set the value from seconds since midnight
 * through update(int), which does not notify the listener.
 */
package com.zenrivio.vsmandroid;

import android.app.TimePickerDialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeSpinner extends Spinner
{
    /**
     * Hour (0–23 as the picker reports it) and minute of the shown time; both start at 0, so the
     * dialog opens at midnight until a value is set.
     */
    private int m_hour = 0;
    private int m_minute = 0;

    private OnTimeChangedListener m_timeChangedListener = null;
    
    public interface OnTimeChangedListener
    {
        void onTimeChanged(int hour, int minute);
    }
    
    private class OnTimeSetListener implements TimePickerDialog.OnTimeSetListener
    {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute)
        {
            // The display is refreshed before the listener runs, so the listener sees the spinner
            // already showing the new time.
            update(hour, minute);
            if (null != m_timeChangedListener)
                m_timeChangedListener.onTimeChanged(hour, minute);
        }
    }
    
    public TimeSpinner(Context context)
    {
        super(context);
    }
    
    public TimeSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TimeSpinner(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    /**
     * Only the hour and minute come from the fields; the rest of the Date is the current moment,
     * and the patterns print no other fields.
     */
    private String getTimeStr()
    {
        Date dt = new Date();

        dt.setHours(m_hour);
        dt.setMinutes(m_minute);

        SimpleDateFormat df;
        // The 24-hour choice follows the device setting; 13:05 gives "13:05", and in 12-hour mode
        // gives "01:05 PM" under an English locale.
        boolean is24Flag = DateFormat.is24HourFormat(getContext());
        if (is24Flag)
        {
            df = new SimpleDateFormat("HH:mm");
        }
        else
        {
            // For Korean locales the AM/PM marker is placed before the time instead of after it.
            if (Locale.getDefault().equals(Locale.KOREA) || Locale.getDefault().equals(Locale.KOREAN))
            {
                df = new SimpleDateFormat("a hh:mm");
            }
            else
            {
                df = new SimpleDateFormat("hh:mm a"); 
            }
        }
        return df.format(dt);
    }
    
    private void update(int hour, int minute)
    {
        m_hour = hour;
        m_minute = minute;

        // The adapter holds a single entry, so the spinner always shows exactly the current time
        // string.
        String[] str = new String[1];
        str[0] = getTimeStr();

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, str);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
    }
    
    @Override
    public void finalize()
    {
        try
        {
            super.finalize();
        }
        catch (Throwable tr)
        {                             
        }
    }
    
    @Override
    public boolean performClick()
    {
        // A new listener and dialog are built on each click, seeded with the current value.
        // super.performClick is not called, so the spinner's own list never opens, and true
        // reports the click as handled.
        OnTimeSetListener listener = new OnTimeSetListener();
        TimePickerDialog dlg = new TimePickerDialog(getContext(), listener,
                m_hour, m_minute, DateFormat.is24HourFormat(getContext()));

        dlg.show();
        return true;
    }
    
    public void setOnTimeChangedListener(OnTimeChangedListener listener)
    {
        m_timeChangedListener = listener;
    }
    
    @Override
    public void setPrompt(CharSequence prompt)
    {
        super.setPrompt(prompt);
    }
    
    @Override
    public void setPromptId(int promptId)
    {
        super.setPromptId(promptId);
    }
    
    public void update(int va)
    {
        // Splits seconds since midnight: 45000 gives 45000/3600 = 12 hours and (45000%3600)/60 =
        // 1800/60 = 30 minutes, i.e. 12:30.
        update(va / 3600, (va % 3600) / 60);
    }
}
