/*
 * Builds and shows a long, centred custom toast that reports a battery optimisation or restore.
 * The title text depends on the result code, and one icon is appended to a device row for each key
 * of the supplied settings map. For toggle settings the icon shows the on state after a restore
 * and the off state after an optimisation. Brightness and screen timeout icons are chosen from the
 * map's integer values. When an optimisation comes with no time string, the extended time is
 * fetched and formatted through getExtendTime.
 */
package com.zenrivio.batteryadvisor.toast;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.remaintimelib.BatteryRemainTime;
import com.zenrivio.resources.R;

import java.util.Map;
import java.util.Set;

public class ToastFactory
{

    private static final String TAG = "ToastFactory";

    // result: 1 = optimized, 2 and 4 = restored
    public static void showResultToast( Context context, Map<String, Object> extend, int result, String timeStr )
    {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.result_toast, null);
        TextView title = (TextView) layout.findViewById(R.id.title);
        // Any result code not listed leaves the title with whatever text the layout defines.
        switch (result)
        {
            case 1:
                // A null or empty timeStr makes the toast compute the extension from the map;
                // otherwise the caller's preformatted string is used as is. Either way it is
                // substituted into the localized title format.
                String time = TextUtils.isEmpty(timeStr)?getExtendTime(context, extend):timeStr;
                title.setText(String.format(context.getResources().getString(R.string.optimize_toast_title), time));
                break;
            case 2:
            case 4:
                title.setText(R.string.restore_toast_title);
                break;
        }

        final LinearLayout device = (LinearLayout)layout.findViewById(R.id.devices);
        // One LayoutParams object is shared by every icon added below: wrap-content sizing with
        // left gravity inside the device row.
        LinearLayout.LayoutParams deviceLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        deviceLayoutParams.gravity = Gravity.LEFT;

        Toast toast = new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);

        // Icons are appended in the order the map's key set yields them, so the row order follows
        // the map implementation. A key not matched below still adds an ImageView, just with no
        // image.
        Set<String> keys = extend.keySet();
        for (String item : keys)
        {
            ImageView imageView = new ImageView(context);
            imageView.setPadding(8, 0, 8, 0);
            if (item.equals("wifi"))
            {
                // Restore results (2 or 4) show the on icon and optimisation (1) shows the off
                // icon, while any other result leaves this ImageView blank. Data, Bluetooth, sync
                // and vibrate follow the same pattern.
                if( result == 2 || result == 4 )
                {
                    imageView.setImageResource(R.drawable.icon_device_wifi_on);
                }
                else
                {
                    if (result == 1)
                    {
                        imageView.setImageResource(R.drawable.icon_device_wifi_off);
                    }
                }
            }
            else if (item.equals("data"))
            {
                if( result == 2 || result == 4 )
                {
                    imageView.setImageResource(R.drawable.icon_device_data_on);
                }
                else
                {
                    if (result == 1)
                    {
                        imageView.setImageResource(R.drawable.icon_device_data_off);
                    }
                }
            }
            else if (item.equals("bt"))
            {
                if( result == 2 || result == 4 )
                {
                    imageView.setImageResource(R.drawable.icon_device_bluetooth_on);
                }
                else
                {
                    if (result == 1)
                    {
                        imageView.setImageResource(R.drawable.icon_device_bluetooth_off);
                    }
                }
            }
            else if (item.equals("brightness"))
            {
                // 1000 marks automatic brightness
                if ((Integer) extend.get(item) == 1000)
                    imageView.setImageResource(R.drawable.icon_device_brightness_auto);
                else if ((Integer) extend.get(item) > 128)
                    imageView.setImageResource(R.drawable.icon_device_brightness_high);
                else if ((Integer) extend.get(item) > 77)
                    imageView.setImageResource(R.drawable.icon_device_brightness_middle);
                else
                    imageView.setImageResource(R.drawable.icon_device_brightness_low);
            }
            else if (item.equals("timeout"))
            {
                // Timeout values are milliseconds. 60000 or more picks the 60 icon, 30000 to 59999
                // the 30 icon, and anything lower the 15 icon, so 45000 shows lock_30. The value
                // must be an Integer in the map.
                if ((Integer) extend.get(item) >= 60 * 1000)
                    imageView.setImageResource(R.drawable.icon_device_lock_60);
                else if ((Integer) extend.get(item) >= 30 * 1000)
                    imageView.setImageResource(R.drawable.icon_device_lock_30);
                else
                    imageView.setImageResource(R.drawable.icon_device_lock_15);
            }
            else if (item.equals("sync"))
            {
                if( result == 2 || result == 4 )
                {
                    imageView.setImageResource(R.drawable.icon_device_sync_on);
                }
                else
                {
                    if (result == 1)
                    {
                        imageView.setImageResource(R.drawable.icon_device_sync_off);
                    }
                }
            }
            else if (item.equals("vibrate"))
            {
                if( result == 2 || result == 4 )
                {
                    imageView.setImageResource(R.drawable.icon_device_vibrate_on);
                }
                else
                {
                    if (result == 1)
                    {
                        imageView.setImageResource(R.drawable.icon_device_vibrate_off);
                    }
                }
            }
            device.addView(imageView, deviceLayoutParams);
        }
        // The device row is a child of the layout already set on the toast, so icons added after
        // setView still appear.
        toast.show();
    }

    /**
     * Asks BatteryRemainTime for the extension of the given settings map and formats it. Exactly
     * zero becomes the localized zero-minutes text, because TimeFormatter's detailed output for
     * zero is an empty string.
     */
    private static String getExtendTime(Context context,
            Map<String, Object> mode)
    {

        String time = "0";
        long extend = BatteryRemainTime.getInstance(context.getApplicationContext())
                .getExtendTime(mode);
        if (extend == 0L)
            time = TimeFormatter.getZeroMinutes(context);
        else
        {
            TimeFormatter tf = new TimeFormatter(extend);
            time = tf.getDetailedTime(context.getApplicationContext());
        }
        return time;
    }

}
