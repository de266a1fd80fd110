/*
 * Shows a dialog listing the device settings that the "manual" optimizable mode would change, lets
 * the user tick or untick each one, and shows the estimated extra battery time for the ticked set.
 * mDevicesState holds every setting with its target state, mCacheDevices holds the ticked subset,
 * and mTrackDevices holds each row's checkbox state; a row click updates all three and recomputes
 * the title time. Pressing extend applies the ticked settings through the mode manager, returns an
 * Intent result, notifies observers and shows a toast, while cancel just closes. The list rows and
 * their click listeners both find a row's key by its index in mDevicesState's key order.
 */
package com.zenrivio.batteryadvisor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.activityplugins.NotificationsMenuPluginExclusion;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.batteryadvisor.newmode.Mode;
import com.zenrivio.batteryadvisor.newmode.ModeItem;
import com.zenrivio.batteryadvisor.newmode.ModeManager;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.observer.ManualExtendTeller;
import com.zenrivio.batteryadvisor.toast.ToastFactory;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.remaintimelib.BatteryRemainTime;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class OptimizationDialogActivity extends BaseActivity implements OnClickListener, ActionBarPluginExclusion, NotificationsMenuPluginExclusion{
    /**
     * Result extra: true when fewer settings were ticked than were offered.
     */
    public static final String INTENT_EXTRA_KEY_PARTIAL_EXTEND = "partial_extend";
    /**
     * Result extra: the extended time in milliseconds from the last getExtendTime call.
     */
    public static final String INTENT_EXTRA_KEY_EXTENDED_TIME = "extended_time";
    /**
     * Result extra: the report labels of the applied settings, joined by spaces.
     */
    public static final String INTENT_EXTRA_KEY_EXTENDED_OPTIONS = "options";
    /**
     * Read in onCreate; when true the settings view is hidden.
     */
    public static final String INTENT_EXTRA_KEY_NO_SETTINGS = "no_settings";
    private static final String TAG = "OptimizationDialogActivity";
    public static final String START_ACTION = "com.zenrivio.intent.action.CONTENT_ACTION";
    private Button mExtendButton;
    /**
     * Set when the ticked subset becomes empty, so the extend button is re-enabled only once, on
     * the next tick.
     */
    private boolean mNoItemSelected = false; 
    private TextView mTitleTimeView;
    private View mAutoExtend;
    /**
     * Last formatted time text; onClick reuses it for the toast, so the toast shows the value from
     * the latest title refresh.
     */
    private String extendTime;
    private TimeFormatter mTimeFormatter;
    private Map<String, Object> mDevicesState;
    private Map<String, Boolean> mTrackDevices;
    private Map<String, Object> mCacheDevices;
    private OptimizationDevicesAdapter mAdapter;
    private long mExtendedTime;
    private boolean noSettings = false;

    static class ViewHolder {
        public ImageView imageView;
        public TextView textView;
        public CheckBox checkBox;
    }
    
    /**
     * Matching ignores case, and each label ends with a space that separates it from the next one;
     * onClick strips the final space. Keys not listed here, such as "data", give "" and add
     * nothing to the report.
     */
    private String changeNameForReport(String deviceName){
        String result = "";
        if ("bt".equalsIgnoreCase(deviceName)) {
            result = "Bluetooth ";
        }else if ("wifi".equalsIgnoreCase(deviceName)) {
            result = "Wi-Fi ";
        }else if ("vibrate".equalsIgnoreCase(deviceName)) {
            result = "Vibrate ";
        }else if ("sync".equalsIgnoreCase(deviceName)) {
            result = "Sync ";
        }else if ("timeout".equalsIgnoreCase(deviceName)) {
            result = "Timeout ";
        }else if ("brightness".equalsIgnoreCase(deviceName)) {
            result = "Brightness ";
        }
        return result;
    }
    
    /**
     * Row click handler bound to a fixed list position.
     */
    class ItemViewClickListener implements OnClickListener {
        private int mPosition;

        public ItemViewClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            CheckBox deviceCheckBox = (CheckBox) v.findViewById(R.id.device_selected);
            boolean checked = deviceCheckBox.isChecked();
            // The key is taken by index from mDevicesState's key order, the same order the adapter
            // uses, so the map must not change after onCreate.
            String key = (String) mDevicesState.keySet().toArray()[mPosition];
            // checked is the state before this click, so the new tracked state is its negation.
            mTrackDevices.put(key, !checked);
            if (checked) {
                if (mCacheDevices.containsKey(key)){
                    mCacheDevices.remove(key);
                }
                // Unticking the last setting disables and greys the extend button.
                if (mCacheDevices.isEmpty()) {
                    mNoItemSelected = true;
                    mExtendButton.setEnabled(false);
                    mExtendButton.setTextColor(getResources().getColor(R.color.gray_background));
                }
            } else {
                // Ticking again copies the setting's target state back from the full map.
                mCacheDevices.put(key, mDevicesState.get(key));
                if (mNoItemSelected) {
                    mNoItemSelected = false;
                    mExtendButton.setEnabled(true);
                    mExtendButton.setTextColor(getResources().getColor(R.color.text_color_btn_enabled));
                }
            }
            // Refreshes the time before the checkbox flips; the time depends only on
            // mCacheDevices, which is already updated.
            setTitle();
            deviceCheckBox.setChecked(!checked);
        }
    }

    /**
     * Asks BatteryRemainTime for the gain of the ticked settings and raises it to at least one
     * minute, so 20000 ms becomes 60000 ms before formatting. With nothing ticked it returns the
     * zero-minutes text and leaves mExtendedTime as it was.
     */
    private String getExtendTime() {
        if (!mCacheDevices.isEmpty()) {
            mExtendedTime = BatteryRemainTime.getInstance(this)
                    .getExtendTime(mCacheDevices);
            // show at least one minute
            if (mExtendedTime < 60 * 1000) {
                mExtendedTime = 60 * 1000;
            }
            // The formatter is created once and then reused through setTime.
            if (mTimeFormatter == null) {
                mTimeFormatter = new TimeFormatter(mExtendedTime);
            }
            mTimeFormatter.setTime(mExtendedTime);
            extendTime = mTimeFormatter.getDetailedTime(getApplicationContext());
            return extendTime;
        } else {
            extendTime = TimeFormatter.getZeroMinutes(getApplicationContext());
            return extendTime;
        }
    }

    private void setTitle() {
        mTitleTimeView.setText(getExtendTime());
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.extend) {
            StringBuilder builder = new StringBuilder();
            // When there is no manager, nothing is applied, but the result Intent and
            // notifications below still go out.
            ModeManager manager = OptimizationManager.getInstance(this).getModemanager();
            if (manager != null) {
                // Builds an unnamed mode that holds only the ticked settings and their target
                // states.
                Mode optimizable = new Mode("");
                for (Entry<String, Object> listItem: mCacheDevices.entrySet()) {
                    ModeItem modeItem = new ModeItem();
                    modeItem.name = listItem.getKey();
                    modeItem.state = listItem.getValue();
                    optimizable.addConfig(modeItem);
                    builder.append(changeNameForReport(modeItem.name));
                }
                manager.optimizeTo(optimizable, false);
            }
            // Drops the trailing space, so "Wi-Fi Bluetooth " becomes "Wi-Fi Bluetooth"; label
            // order follows HashMap iteration.
            if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            Intent data = new Intent();
            // For example, 2 of 3 settings ticked gives true, and 3 of 3 gives false.
            data.putExtra(INTENT_EXTRA_KEY_PARTIAL_EXTEND, mCacheDevices.size() < mDevicesState.size());
            data.putExtra(INTENT_EXTRA_KEY_EXTENDED_TIME, mExtendedTime);
            data.putExtra(INTENT_EXTRA_KEY_EXTENDED_OPTIONS, builder.toString());
            setResult(Activity.RESULT_OK, data);
            // The extend time is stored before observers are notified, so they can read it.
            ManualExtendTeller.getInstance(getApplicationContext()).setExtendTime(System.currentTimeMillis());
            ManualExtendTeller.getInstance(this.getApplicationContext()).notifyObservers();
            // extendTime was set by the last setTitle call, not recomputed here.
            if (!mCacheDevices.isEmpty()) {
                ToastFactory.showResultToast(getApplicationContext(), mCacheDevices, 1, extendTime);
            }
            finish();
        } else if (i == R.id.cancel) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        noSettings = intent.getBooleanExtra(INTENT_EXTRA_KEY_NO_SETTINGS, false);
        mDevicesState = new HashMap<String, Object>();
        mCacheDevices = new HashMap<String, Object>();
        mTrackDevices = new HashMap<String, Boolean>();
        // If the manual mode holds duplicate names, the later item's state wins.
        Mode mode = OptimizationManager.getInstance(this).getOptimizables("manual");
        if (mode != null && mode.getConfig() != null) {
            for (ModeItem item : mode.getConfig()) {
                mDevicesState.put(item.name, item.state);
            }
        }
        // finish() does not return, so the layout below is still built and the activity closes
        // afterwards.
        if (mDevicesState.isEmpty()) {
            finish();
        }
        final View view = getLayoutInflater().inflate(
                R.layout.optimization_dialog, null);
        mTitleTimeView = (TextView) view.findViewById(R.id.title_time);
        mAutoExtend = view.findViewById(R.id.settings);
        if(noSettings ){
            mAutoExtend.setVisibility(View.GONE);
        }
        ListView mItemListView = (ListView) view.findViewById(R.id.devices);
        mExtendButton = (Button) view.findViewById(R.id.extend);
        // The button starts enabled because every setting starts ticked.
        mExtendButton.setTextColor(getResources().getColor(R.color.text_color_btn_enabled));
        Button cancelButton = (Button) view.findViewById(R.id.cancel);
        mExtendButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        setContentView(view);
        String key;
        // Starts with every setting ticked and its target state cached.
        for (Iterator<String> iterator = mDevicesState.keySet().iterator(); iterator.hasNext();) {
            key = iterator.next();
            mCacheDevices.put(key, mDevicesState.get(key));
            mTrackDevices.put(key, true);
        }
        // The title must be computed after the caches are filled, or it would show zero minutes.
        setTitle();
        // The adapter shares the same mDevicesState map, so its positions match the click
        // listener's key lookup.
        mAdapter = new OptimizationDevicesAdapter(this, mDevicesState);
        mItemListView.setAdapter(mAdapter);
        ReportBuilder.reportScreen(getApplicationContext(), "Performance - Battery - Extend Options", "Performance", null, true, null);
    }

    /**
     * One row per setting, keyed by the map's key order.
     */
    class OptimizationDevicesAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Map<String, Object> mDevices;
        private Context mContext;

        public OptimizationDevicesAdapter(Context context,
                Map<String, Object> devices) {
            mContext = context;
            mDevices = devices;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return mDevices.size();
        }

        @Override
        public Object getItem(int position) {
            // Builds a fresh key array on each call; position must be below getCount().
            return mDevices.keySet().toArray()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row gets a new holder; a recycled row reuses the holder that setupView stored
            // as its tag.
            if (convertView == null) {
                convertView = mInflater
                        .inflate(R.layout.optimization_itemview, null);
                viewHolder = new ViewHolder();
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // setupView looks up the views again and attaches a new listener, so a recycled row
            // gets its new position.
            setupView(viewHolder, convertView, position);
            // The tick is restored from mTrackDevices so recycled rows do not carry another row's
            // checkbox state.
            viewHolder.checkBox.setChecked(mTrackDevices.get((String) getItem(position)));
            return convertView;
        }

        /**
         * Binds a new or recycled row to its key and attaches a click listener that remembers this
         * position.
         */
        private void setupView(ViewHolder viewHolder, View view, int position) {
            viewHolder.imageView = (ImageView) view.findViewById(R.id.icon);
            viewHolder.textView = (TextView) view.findViewById(R.id.device_name);
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.device_selected);
            view.setOnClickListener(new ItemViewClickListener(position));
            // A key not matched below keeps whatever icon and text the recycled row already had.
            String key = (String) mDevices.keySet().toArray()[position];
            if (key.equals("wifi")) {
                viewHolder.imageView.setBackgroundResource(R.drawable.icon_device_wifi_off);
                viewHolder.textView.setText(mContext.getString(R.string.turn_off_wifi));
            } else if (key.equals("data")) {
            	viewHolder.imageView.setBackgroundResource(R.drawable.icon_device_data_off);
                viewHolder.textView.setText(mContext.getString(R.string.turn_off_data));
            }  else if (key.equals("bt")) {
                viewHolder.imageView.setBackgroundResource(R.drawable.icon_device_bluetooth_off);
                viewHolder.textView.setText(mContext.getString(R.string.turn_off_bluetooth));
            } else if (key.equals("brightness")) {
                viewHolder.imageView.setBackgroundResource(R.drawable.icon_device_brightness_low);
                viewHolder.textView.setText(mContext.getString(R.string.turn_off_brightness));
            } else if (key.equals("timeout")) {
                viewHolder.imageView.setBackgroundResource(R.drawable.icon_device_lock_15);
                viewHolder.textView.setText(mContext.getString(R.string.turn_off_screen_timeout));
            } else if (key.equals("sync")) {
                viewHolder.imageView.setBackgroundResource(R.drawable.icon_device_sync_off);
                viewHolder.textView.setText(mContext.getString(R.string.turn_off_auto_sync));
            } else if (key.equals("vibrate")) {
                viewHolder.imageView.setBackgroundResource(R.drawable.icon_device_vibrate_off);
                viewHolder.textView.setText(mContext.getString(R.string.turn_off_vibrate));
            }
            // The holder is stored as the tag for the row's next reuse in getView.
            view.setTag(viewHolder);
        }
    }
}
