/*
 * Shows one list row per controllable device, each row holding a flip-animated view owned by a
 * DeviceItem. init reads each device's state stack from the sensors_mode string array through
 * loadStateStack. It keeps the entries whose names also appear in the "manual" mode's config and
 * whose device reports support, then initialises each one; deInit detaches them again. Each
 * DeviceItem observes its BOSensorItem and moves to the UI thread when the matched state index
 * changes. There it updates the icon, the extend-time text and the label colour, sends an event
 * report and asks the list to redraw. getView only moves an item's prebuilt container into a
 * recycled row frame.
 */
package com.zenrivio.batteryadvisor.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.batteryadvisor.newmode.Mode;
import com.zenrivio.batteryadvisor.newmode.ModeItem;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.remaintimelib.BatteryRemainTime;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class BOListAdapter extends BaseAdapter {

    /**
     * Maps each device name used in the configuration to its state drawable; a name missing here
     * makes getDrawableResourceForDevice throw, and init then skips that device.
     */
    private static final HashMap<String, Integer> OPTIMIZABLES = new HashMap<String, Integer>();

    static {
        OPTIMIZABLES.put("bt", R.drawable.sensor_ba_bt);
        OPTIMIZABLES.put("data", R.drawable.sensor_ba_data);
        OPTIMIZABLES.put("sync", R.drawable.sensor_ba_sync);
        OPTIMIZABLES.put("wifi", R.drawable.sensor_ba_wifi);
        OPTIMIZABLES.put("vibrate", R.drawable.sensor_ba_vibrate);
        OPTIMIZABLES.put("timeout", R.drawable.sensor_ba_screen_timeout);
        OPTIMIZABLES.put("brightness", R.drawable.sensor_ba_screen_brightness);
    }

    /**
     * Keyed like OPTIMIZABLES but giving the label string; init creates an item only when a name
     * is found in both maps.
     */
    private static final HashMap<String, Integer> OPTIMIZABLES_LABEL = new HashMap<String, Integer>();

    static {
        OPTIMIZABLES_LABEL.put("bt", R.string.device_control_bluetooth);
        OPTIMIZABLES_LABEL.put("data", R.string.device_control_data);
        OPTIMIZABLES_LABEL.put("sync", R.string.device_control_sync);
        OPTIMIZABLES_LABEL.put("wifi", R.string.device_control_wifi);
        OPTIMIZABLES_LABEL.put("vibrate", R.string.device_control_vibrate);
        OPTIMIZABLES_LABEL.put("timeout", R.string.device_control_timeout);
        OPTIMIZABLES_LABEL.put("brightness", R.string.device_control_brightness);
    }

    private final static String TAG = "BOListAdapter";

    /**
     * Caches the row's frame so a recycled row does not search its layout again.
     */
    static class ViewHolder{
        FrameLayout mSensorContainer;
        TextView name;
    }

    private LayoutInflater mInflater;
    /**
     * Filled only by init, in the order of the sensors_mode entries; getCount, getItem and deInit
     * all read it.
     */
    private List<DeviceItem> mDeviceStatus = new ArrayList<DeviceItem> ();
    private Context mContext = null;

    public BOListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Items stay in the list after this; only their observer links are removed, so the adapter
     * should be dropped afterwards.
     */
    public void deInit() {
        for (DeviceItem item : mDeviceStatus) {
            item.deInit();
        }
    }

    @Override
    public int getCount() {
        return mDeviceStatus.size();
    }

    @Override
    public Object getItem(int position) {
        return mDeviceStatus.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id because the list keeps no other stable key.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inflated row is only a holder frame; the device view itself is
        // DeviceItem.mContainer, which checkInitViewSwticher builds on the UI thread and getView
        // moves between rows.
        ViewHolder tempViewHolder;
        if (convertView == null){
            convertView = mInflater.inflate(R.layout.bo_sensors_list_item,
                    parent, false);
            tempViewHolder = new ViewHolder();
            tempViewHolder.mSensorContainer = (FrameLayout) convertView.findViewById(R.id.container);
            convertView.setTag(tempViewHolder);
        }else{
            tempViewHolder = (ViewHolder) convertView.getTag();
        }

        DeviceItem item = (DeviceItem) getItem(position);

        // A View can have only one parent, and addView throws IllegalStateException otherwise, so
        // the container is first detached from whichever row showed it before.
        ViewGroup parentView = (ViewGroup) item.mContainer.getParent();
        if (parentView != null)
            parentView.removeView(item.mContainer);

        // The recycled frame may still hold another device's container, so it is emptied before
        // the current one is added.
        tempViewHolder.mSensorContainer.removeAllViews();
        tempViewHolder.mSensorContainer.addView(item.mContainer);
        return convertView;
    }

    /**
     * Throws instead of returning a default, so init's catch block drops devices that have no
     * icon.
     */
    private int getDrawableResourceForDevice(String device) throws IOException {
        Integer res = OPTIMIZABLES.get(device);
        if (res == null) {
            throw new IOException("no resource found for " + device);
        }
        return res;
    }

    private int getLabelResourceForDevice(String device) throws IOException {
        Integer res = OPTIMIZABLES_LABEL.get(device);
        if (res == null) {
            throw new IOException("no resource found!");
        }
        return res;
    }

    /**
     * For each configured stack, scans the "manual" mode's items for the same name. Each match
     * builds a DeviceItem with its label and drawable, and only supported devices are initialised
     * and added. A failed lookup or init is logged at debug level and skips only that device. The
     * list is not cleared first, so a second call appends a second set of items.
     */
    public void init() {
    	Mode optimizeMode = OptimizationManager.getInstance(
                mContext).getAvailables("manual");


		// The order of the sensors_mode entries decides the row order.
		List<BOSensorItem.DeviceStackConfig> configs = loadStateStack();

    	for (BOSensorItem.DeviceStackConfig config : configs) {

		    for (ModeItem mode :  optimizeMode.getConfig()){
                try {
                    if (TextUtils.equals(config.name, mode.name)) {
                        DeviceItem device = new DeviceItem(
                                mContext, new DeviceStateMatcherFactory(),
                                mode.name,
                                getLabelResourceForDevice(mode.name),
                                getDrawableResourceForDevice(mode.name));
                        if (device.isSupported()) {
                            // DeviceItem.init rethrows any failure as RuntimeException, so a
                            // device that cannot start is caught below and never added.
                            device.init(config.stateStack, config.stackDirection);
                            mDeviceStatus.add(device);
                        }
                    }
                }catch (Exception e){
                    if ( Logger.isLoggable(TAG , Log.DEBUG)){
                        Logger.debug( TAG , "set the device of " + mode.name , e);
                    }
                }


		    }
    	}
    }

	public List<BOSensorItem.DeviceStackConfig> loadStateStack() {
		List<BOSensorItem.DeviceStackConfig> configs = new ArrayList<BOSensorItem.DeviceStackConfig>();

		String[] optimizeKey = mContext.getResources().getStringArray(
		    R.array.sensors_mode);
		for (String key : optimizeKey) {
			 String[] nameAndValues = key.split("\\:");

			 String[] nameAndType = nameAndValues[0].split("\\@");
			 String values = nameAndValues[1];

	         String name = nameAndType[0];
	         String type = nameAndType[1];
             // Standard priority by default
             int direction = 0;
             // The optional third '@' field becomes the stack direction; a non-numeric value
             // throws NumberFormatException.
             if ( nameAndType.length > 2 )
                 direction = Integer.valueOf(nameAndType[2]);
	         List<Object> stateStack =  new ArrayList<Object>();
	         if ("I".equals(type)) {
	        	 if (Logger.isLoggable(TAG, Log.DEBUG)) {
			         Logger.debug(TAG, "init the name of " + name);
			         Logger.debug(TAG, "init the values of " + values);
	                 Logger.debug(TAG, "init the direction of " + direction);
	        	 }
		         // Values are trimmed before parsing, so both "0,1" and "0, 1" are accepted.
		         String []readValues = values.split("\\,");
		         for (String value : readValues)
		        	 stateStack.add(Integer.valueOf(value.trim()));
	         }
	         configs.add(new BOSensorItem.DeviceStackConfig(name,direction,stateStack));
		}
		return configs;
	}

   /**
    * Couples one BOSensorItem with its row view. The sensor item notifies it from worker threads,
    * and it funnels each change through setLevel so that view work runs on the UI thread.
    */
   public class DeviceItem implements Observer {
		private Context mContext;

		DeviceItem(Context context, DeviceStateMatcherFactory factory, String name, int label, int resource) {
			this.mItem = new BOSensorItem(context, name, factory.create(name));
			this.label = label;
			// One drawable per item; getLevelDrawable sets its level to the state index and hands
			// out getCurrent().
			this.drawable = context.getResources().getDrawable(resource);
			mContext = context;
		}

        /**
         * -1 means nothing has been shown yet; onLevelChange uses it to fill both faces without a
         * flip.
         */
        int currentLevel = -1;

        public final BOSensorItem mItem;
		final Drawable drawable;
		final int label;

        private void onLevelChange(int oldLevel, int newLevel) {
        	// Views are created on first use, so the first level change also builds the container.
        	checkInitViewSwticher();

            // After the first display, the new image goes on the hidden child and showNext flips
            // to it with the in and out animations.
            if (oldLevel != -1) {
            	if ( Logger.isLoggable(TAG, Log.DEBUG)) {
            		Logger.debug(TAG, "the old level is " + oldLevel);
            		Logger.debug(TAG, "the new level is " + newLevel);
            		Logger.debug(TAG, "the thread is " + Thread.currentThread().getName());
            	}

            	((ImageView)(mViewSwitcher.getNextView())).setImageDrawable(getLevelDrawable(newLevel));
            	mViewSwitcher.showNext();
            } else {
            	if ( Logger.isLoggable(TAG, Log.DEBUG)) {
            		Logger.debug(TAG, "the old level is " + oldLevel);
            		Logger.debug(TAG, "the new level is " + newLevel);
            	}

            	// On first display both faces get the same image, so whichever face is visible is
            	// already correct.
            	ImageView frontView = (ImageView) mViewSwitcher
						.findViewById(R.id.front);
            	ImageView backView = (ImageView) mViewSwitcher.findViewById(R.id.back);

            	frontView.setImageDrawable(getLevelDrawable(newLevel));
            	backView.setImageDrawable(getLevelDrawable(newLevel));
            }


            // A zero or negative extend time hides the text with INVISIBLE, so the row keeps its
            // space.
            if (getExtendTime() > 0) {
            	mExtendTime.setVisibility(View.VISIBLE);
                mExtendTime.setText(getExtendTimeInString());
            } else {
                mExtendTime.setVisibility(View.INVISIBLE);
            }

            // The max state colours the label blue and is reported as enabled; every level change,
            // including the first, sends one report.
            if (mItem.isMaxState()){
            	mLabel.setTextColor(mContext.getResources().getColor(R.color.blue_normal));
                sendEventReport(mContext, mItem.getDeviceName(), true);
            }else{
            	mLabel.setTextColor(mContext.getResources().getColor(R.color.gray_text));
                sendEventReport(mContext, mItem.getDeviceName(), false);
            }

            // Triggers getView, which reattaches the container to a row.
            notifyDataSetChanged();
        }

        /**
         * The compare and update happen under the item's lock, so repeated calls with the same
         * level post nothing. The posted runnable reads currentLevel when it runs rather than the
         * captured level, so it shows the newest value.
         */
        private void setLevel(final int level) {
            synchronized (this) {
                if (currentLevel != level) {
                    final int old = currentLevel;
                    currentLevel = level;
                    UiThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        	onLevelChange(old, currentLevel);
                        }
                    });
                }
            }
        }

        /**
         * Builds the container and both animations once; later calls do nothing because mContainer
         * is set.
         */
        void checkInitViewSwticher() {
        	if ( mContainer == null ){
    	        outAnimation = new Flip3dAnimation(0, 180, 0.0f, 0.5f);
    	        outAnimation.setDuration(ANIMATION_TIME);
    	        outAnimation.setFillAfter(false);

    	        inAnimation = new Flip3dAnimation(-180, 0, 0.5f, 1.0f);
    	        inAnimation.setDuration(ANIMATION_TIME);
    	        inAnimation.setFillAfter(false);

                // Inflated without a parent because getView later attaches it to whichever row
                // displays it.
                mContainer = LayoutInflater.from(mContext).inflate(R.layout.bo_sensor_item_view, null);

                mViewSwitcher = (ViewSwitcher) mContainer.findViewById(R.id.switcher);
                mViewSwitcher.setInAnimation(inAnimation);
                mViewSwitcher.setOutAnimation(outAnimation);
                mViewSwitcher.setAnimateFirstView(true);

                mExtendTime = (TextView) mContainer.findViewById(R.id.extend_time);
                mLabel = (TextView)mContainer.findViewById(R.id.name);
                mLabel.setText(mContext.getResources().getString(label));
    		}
        }

        static final String TAG = "DeviceItem";
        Flip3dAnimation inAnimation;
        Flip3dAnimation outAnimation;
        TextView mExtendTime;
        TextView mLabel;
        /**
         * Main container for the Battery Optimizer items
         */
        View mContainer;

        /**
         * The view switcher to add flip animation when there is a state change
         * in Battery Optimizer controlled items
         */
        ViewSwitcher mViewSwitcher;

        /**
         * Duration in milliseconds set on both the in and out animation.
         */
        private static final long ANIMATION_TIME = 1200;

        /**
         * Unhooks the sensor item from its device, then this item from the sensor item; the view
         * is left in place.
         */
        void deInit() {
            mItem.deInit();
            mItem.deleteObserver(this);
        }

        long getExtendTime() {
            return mItem.getExtendTime();
        }

        /**
         * Above one hour, whole hours are shown, rounded down; at or below one minute, "+1m" is
         * shown; otherwise whole minutes. For example, 5400000 ms gives "+1h", 150000 ms gives
         * "+2m" and 30000 ms gives "+1m".
         */
        String getExtendTimeInString() {
            String extendTime = null;
            if (getExtendTime() >= 3600000) {
                extendTime = "+" + Long.toString(getExtendTime() / 3600000) + "h";
            } else if (getExtendTime() <= 60000) {
                extendTime = "+1m";
            }else {
                extendTime = "+" + Long.toString(getExtendTime() / 60000) + "m";
            }
            return extendTime;
        }

        /**
         * The single drawable is changed in place, so the returned drawable reflects this level
         * only until the next call.
         */
        Drawable getLevelDrawable(int level) {
            drawable.setLevel(level);
            return drawable.getCurrent();
        }

        /**
         * The sensor item loads its stack and starts watching the device before this item
         * subscribes. Any failure is rethrown so BOListAdapter.init skips the device. The closing
         * setLevel posts the first display, which does not animate.
         */
        @SuppressLint("InflateParams")
        void init(List<Object> stateStack ,int stackDirection) {
            try {
            	mItem.init(stateStack ,stackDirection);
                mItem.addObserver(this);
            } catch (Exception e) {
            	if ( Logger.isLoggable(TAG, Log.DEBUG)) {
            		Logger.debug(TAG, "error when init " + mItem.getDeviceName(), e);
            	}
            	throw new RuntimeException(e);
            }
            setLevel(mItem.getCurrentIndex());

        }

        boolean isSupported() {
            return mItem.isSupported();
        }

        @Override
        public void update(Observable observable, Object data) {
        	UiThreadUtils.postToUiThread(new Runnable() {
                @Override
                public void run() {
        			setLevel(mItem.getCurrentIndex());
                }
        	});
        }
    }

    /**
     * Returns without reporting when there is no context, the reporter is unavailable or the
     * sensor name is empty. The "desired" field is always the opposite of enabled.
     */
    private static void sendEventReport(Context context, String sensor, boolean enabled) {
        if (context == null) {
            return;
        }
        ReportManager reporter = new ReportManagerDelegate(context);
        if (!reporter.isAvailable()) {
            return;
        }

        if(TextUtils.isEmpty(sensor)){
            return;
        }

        // Rounds the battery level down to tens; for example, 47 becomes 40.
        int level = (BatteryRemainTime.getInstance(context).getBatteryLevel() / 10) * 10;
        TimeFormatter timeFormat = new TimeFormatter(0L);
        timeFormat.setTime(BatteryRemainTime.getInstance(context).getBatteryRemainingTime());
        // Whole hours remaining, with minutes dropped; for example, 1 day and 3 hours gives 27.
        int time = (int) (24L * timeFormat.getTimeDays() + timeFormat.getTimeHours());
        Report report;
        if (enabled) {
            report = ReportBuilder.build("event");
            report.putField("event", "performance_battery_sensor_enabled");
            report.putField("category", "Battery");
            report.putField("action", "Enable Sensor");
            report.putField("label", sensor);
            report.putField("feature", "Performance");
            report.putField("screen", "Performance - Battery - Main Screen");
            report.putField("interactive", String.valueOf(true));
            report.putField("desired", String.valueOf(false));
            report.putField("userInitiated", String.valueOf(true));
            report.putField("&cd16", String.valueOf(level));
            report.putField("&cd17", String.valueOf(time));
            reporter.report(report);
        } else {
            report = ReportBuilder.build("event");
            report.putField("event", "performance_battery_sensor_disabled");
            report.putField("category", "Battery");
            report.putField("action", "Disable Sensor");
            report.putField("label", sensor);
            report.putField("feature", "Performance");
            report.putField("screen", "Performance - Battery - Main Screen");
            report.putField("interactive", String.valueOf(true));
            report.putField("desired", String.valueOf(true));
            report.putField("userInitiated", String.valueOf(true));
            report.putField("&cd16", String.valueOf(level));
            report.putField("&cd17", String.valueOf(time));
            reporter.report(report);
        }

        if ( Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Sensor: " + sensor + ", enabled: " + enabled);
        }
    }
}
