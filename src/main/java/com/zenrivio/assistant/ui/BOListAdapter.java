/*
 * Backs the sensor row with DeviceItem wrappers around the BOSensorItem list from
 * BOSensorsManager. init builds one DeviceItem per sensor whose name has both a label and a
 * drawable entry. Each DeviceItem owns one inflated view whose ViewSwitcher flips between level
 * drawables, and it observes its sensor. On a notification the item switches to the UI thread,
 * refreshes its extend time and, if the current index changed, animates the flip and may show a
 * toast found in m_ToastMessage by device name and state. getView moves each item's persistent
 * view into the recycled row, and deInit unregisters the observers so that init can rebuild the
 * list.
 */
package com.zenrivio.assistant.ui;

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
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.batteryadvisor.adapter.BOSensorItem;
import com.zenrivio.floatingwindow.Flip3dAnimation;
import com.zenrivio.resources.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class BOListAdapter extends BaseAdapter {

	private static final String TAG = "BOListAdapter";
	private static final long TIME_OUT_TOAST = 5000; //Show toast if switch toggles less than 5 seconds.
	/**
	 * Maps device names to level drawables. "smartdata" has a drawable but no entry in
	 * OPTIMIZABLES_LABEL, so the label lookup throws and init leaves that sensor out.
	 */
	private static final HashMap<String, Integer> OPTIMIZABLES = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> OPTIMIZABLES_LABEL = new HashMap<String, Integer>();
	/**
	 * Toast text keyed by ToastKey.toHashString. All DeviceItems of this adapter share it, and the
	 * device-name prefix keeps their keys apart.
	 */
	private HashMap<String, String> m_ToastMessage = new HashMap<String, String>();
	private boolean mIsInited = false;
	private static final int TIME_MINUTE = 60 * 1000;
	private static final int TIME_SECOND =  1000;

	static {
		OPTIMIZABLES.put("bt", R.drawable.sensor_ba_bt);
		OPTIMIZABLES.put("data", R.drawable.sensor_ba_data);
		OPTIMIZABLES.put("sync", R.drawable.sensor_ba_sync);
		OPTIMIZABLES.put("wifi", R.drawable.sensor_ba_wifi);
		OPTIMIZABLES.put("vibrate", R.drawable.sensor_ba_vibrate);
		OPTIMIZABLES.put("timeout", R.drawable.sensor_ba_screen_timeout);
		OPTIMIZABLES.put("brightness", R.drawable.sensor_ba_screen_brightness);
		OPTIMIZABLES.put("smartdata", R.drawable.so_brightness);

		OPTIMIZABLES_LABEL.put("bt", R.string.device_control_bluetooth);
		OPTIMIZABLES_LABEL.put("data", R.string.device_control_data);
		OPTIMIZABLES_LABEL.put("sync", R.string.device_control_sync);
		OPTIMIZABLES_LABEL.put("wifi", R.string.device_control_wifi);
		OPTIMIZABLES_LABEL.put("vibrate", R.string.device_control_vibrate);
		OPTIMIZABLES_LABEL.put("timeout", R.string.device_control_timeout);
		OPTIMIZABLES_LABEL.put("brightness", R.string.device_control_brightness);
	}

	/**
	 * A name with no entry throws IOException so that init's catch skips that sensor.
	 */
	private int getDrawableResourceForDevice(String name) throws IOException {
		Integer resource = OPTIMIZABLES.get(name);
		if (resource == null) {
			throw new IOException("no resource found for " + name);
		} else {
			return resource;
		}
	}

	private int getLabelResourceForDevice(String name) throws IOException {
		Integer resource = OPTIMIZABLES_LABEL.get(name);
		if (resource == null) {
			throw new IOException("no resource found!");
		} else {
			return resource;
		}

	}

	private static class ToastKey {
		private String mName;
		private Object mState;

		private ToastKey(String name, Object state) {
			mName = name;
			mState = state;
		}

		/**
		 * Plain concatenation of name and state, so "wifi" with state 0 gives "wifi0". The keys
		 * built in init and onLevelChange must match this form.
		 */
		private String toHashString() {
			return mName + mState;
		}
	}

	class DeviceItem implements Observer {

		static final String TAG = "DeviceItem";

		/**
		 * getLevelDrawable sets the level on this drawable and returns getCurrent() for that
		 * level.
		 */
		Drawable drawable;
		BOSensorItem item;
		View mContainer;
		ViewSwitcher mViewSwitcher;
		TextView mExtendTime;
		/**
		 * -1 means no level has been shown yet; onLevelChange treats it as the first display.
		 */
		int currentLevel = -1;
		boolean mExtendTimeInited = false;
		long mExtendTimeInLong;
		Flip3dAnimation outAnimation;
		Flip3dAnimation inAnimation;
		int label;
		private Context mContext;
		TextView mLabel;
		public static final long ANIMATION_TIME = 1200;

		Drawable getLevelDrawable(int level) {
			drawable.setLevel(level);
			return drawable.getCurrent();
		}

		DeviceItem(Context context, BOSensorItem item, int label, int resId) {
			super();
			this.item = item;
			this.label = label;
			this.drawable = context.getResources().getDrawable(resId);
			mContext = context;
			checkInitViewSwticher();
		}

		void deInit() {
			item.deleteObserver(this);
		}

		long getExtendTime() {
			return item.getExtendTime();
		}

		/**
		 * For example, 7200000 gives "+2h" and 5400000 gives "+1h", because the division
		 * truncates. 150000 gives "+2m", and anything up to 60000, including 0, gives "+1m".
		 */
		String getExtendTimeInString() {
			String extendTimeInString = null;
			if (getExtendTime() >= 3600000) {
				extendTimeInString = "+"
						+ Long.toString(getExtendTime() / (60 * 60 * 1000))
						+ "h";
			} else if (getExtendTime() <= 60000) {
				extendTimeInString = "+1m";
			} else {
				extendTimeInString = "+"
						+ Long.toString(getExtendTime() / (60 * 1000)) + "m";
			}
			return extendTimeInString;
		}

		@SuppressLint("InflateParams")
		void init() {
			String key = null;
			String str = null;
			String level = null;
			// Brightness and timeout get one toast text per state in the optimize stack. Every
			// other device gets a single "off" text keyed on state 0.
			if(TextUtils.equals(item.getDeviceName(), "brightness") || TextUtils.equals(item.getDeviceName(), "timeout")) {
				if (TextUtils.equals(item.getDeviceName(), "brightness")) {
					// The fixed texts for state values 1000 and 255 are added first, so the
					// generic "changed" text in the loop only fills the other states.
					key = new ToastKey(item.getDeviceName(), 1000).toHashString();
					level = mContext.getResources().getString(R.string.assistant_ba_screen_brightness_auto);
					m_ToastMessage.put(key, level);
					key = new ToastKey(item.getDeviceName(), 255).toHashString();
					level = mContext.getResources().getString(R.string.assistant_ba_screen_brightness_full);
					m_ToastMessage.put(key, level);
					for (Object object : item.getOptimizeStack()) {
						key = new ToastKey(item.getDeviceName(), object).toHashString();
						if (!m_ToastMessage.containsKey(key)) {
							m_ToastMessage.put(key, 
									mContext.getResources().getString(R.string.assistant_ba_screen_brightness_changed));
						}
					}
				} else if (TextUtils.equals(item.getDeviceName(), "timeout")) {
					String minutesvalue = null;
					String secondsvalue = null;
					for (Object state : item.getOptimizeStack()) {
						key = new ToastKey(item.getDeviceName(), state).toHashString();
						// Timeout states are treated as Integer milliseconds: 120000 gives 2 and
						// uses the minutes string, while 30000 gives 0 minutes and uses the
						// seconds string with 30. A non-Integer state throws ClassCastException,
						// and adapter init then leaves the item out.
						int value = (Integer) state; 
						if(value/TIME_MINUTE > 0)
						{
							secondsvalue =mContext.getResources().getString(R.string.assistant_ba_screen_timeout_minutes, (value/TIME_MINUTE));
							level = mContext.getResources().getString(R.string.assistant_ba_screen_timeout, secondsvalue);
						}
						else
						{
							minutesvalue = mContext.getResources().getString(R.string.assistant_ba_screen_timeout_seconds, (value/TIME_SECOND));
							level = mContext.getResources().getString(R.string.assistant_ba_screen_timeout, minutesvalue);
						}
						m_ToastMessage.put(key, level);
					}
				}

			} else {
				// The constructor's label lookup already succeeded for this name, so the unboxing
				// here finds a value.
				int l = OPTIMIZABLES_LABEL.get(item.getDeviceName());
				key = new ToastKey(item.getDeviceName(), 0).toHashString();
				str = mContext.getResources().getString(R.string.assistant_ba_off, mContext.getResources().getString(l));
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "the key is " + key);
					Logger.debug(TAG, "the value is " + str);
				}
				m_ToastMessage.put(key, str);
			}
			// If registration fails, the error is only logged; the item still shows its current
			// level but gets no further updates.
			try {
				item.addObserver(this);
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "error when init " + item.getDeviceName(), e);
				}
			}
			// currentLevel is still -1 here, so unless the index is also -1, this posts the first
			// onLevelChange, which sets both faces without animation or toast.
			this.setLevel(item.getCurrentIndex());
			UiThreadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateExtendTime();
				}
			});
		}

		boolean isSupported() {
			return item.isSupported();
		}

		/*
		 * Set timeout text invisible when state changed or text changed
		 */
		private void setExtendTime(long time) {
			// Acts only on the first call or when the time changes; the text is refreshed only for
			// a positive time.
			if (mExtendTimeInLong != time || !mExtendTimeInited) {
				mExtendTimeInited = true;
				mExtendTimeInLong = time;
				if (mExtendTimeInLong > 0) {
					mExtendTime.setVisibility(View.GONE);
					String text = getExtendTimeInString();
					mExtendTime.setText(text);
				} else {
					mExtendTime.setVisibility(View.GONE);
				}
			}
		}

		/*
		 * Update level and start animation
		 */
		private void setLevel(int level) {
			// Synchronized because setLevel is called both from init and from the UI-thread
			// update. The posted runnable reads currentLevel when it runs, not when it is posted.
			synchronized (this) {
				if (this.currentLevel != level) {
					final int old = this.currentLevel;
					this.currentLevel = level;
					UiThreadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onLevelChange(old, currentLevel);
						}
					});
				}
			}
		}

		private void onLevelChange(int oldLevel, int level) {
			if(oldLevel != -1) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "the old level is " + oldLevel);
				Logger.debug(TAG, "the new level is " + level);
				Logger.debug(TAG, "the thread is " + Thread.currentThread().getName());
			}
			// getNextView is the hidden face; it gets the new drawable, then showNext plays the in
			// and out flip animations.
			ImageView iv = (ImageView) mViewSwitcher.getNextView();
			iv.setImageDrawable(getLevelDrawable(level));
			mViewSwitcher.showNext();
			String key = null;
			Object state = item.getOptimizeStack().get(level);
			// Drop the 0x10000 flag bit before building the toast key
			Integer stateValue = state instanceof Integer ? Integer.valueOf((Integer) state & ~0x10000) : null;
			// Toasts only if the sensor was toggled within TIME_OUT_TOAST. A flagged state of
			// 0x10000 with value 0 masks to 0, giving a key such as "wifi0".
			if (System.currentTimeMillis() - item.getLastToggleTime() < TIME_OUT_TOAST) {
				key = new ToastKey(item.getDeviceName(), stateValue).toHashString();
				String str_toast = m_ToastMessage.get(key);
				if (str_toast != null) {
					ToastUtils.makeText(mContext, str_toast, Toast.LENGTH_SHORT).show();
				}
			}
			// Reset after every animated change, whether or not a toast was shown.
			item.resetLastToggleTime();
			
			} else {
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "the old level is " + oldLevel);
					Logger.debug(TAG, "the new level is " + level);
				}
				// First display: both faces get the same drawable, so no flip or toast happens.
				ImageView iv = (ImageView)mViewSwitcher.findViewById(R.id.front);
				ImageView iv1 = (ImageView)mViewSwitcher.findViewById(R.id.back);
				iv.setImageDrawable(getLevelDrawable(level));
				iv1.setImageDrawable(getLevelDrawable(level));
			}
		}

		@Override
		public void update(Observable observable, Object data) {
			// The Observable may notify from any thread, so all view work moves to the UI thread.
			UiThreadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateExtendTime();
					setLevel(item.getCurrentIndex());
				}
			});
		}

		private void updateExtendTime() {
			setExtendTime(getExtendTime());
		}

		/**
		 * Builds the view once per DeviceItem. The out animation turns 0→180° and the in animation
		 * -180→0°, each over ANIMATION_TIME ms. The temporary FrameLayout only supplies layout
		 * params, and attach is false so that getView can attach the view later.
		 */
		void checkInitViewSwticher() {
			if (mContainer == null) {
				outAnimation = new Flip3dAnimation(0f, 180f, 0f, 0.5f);
				outAnimation.setDuration(ANIMATION_TIME);
				outAnimation.setFillAfter(false);

				inAnimation = new Flip3dAnimation(-180f, 0f, 0.5f, 1.0f);
				inAnimation.setDuration(ANIMATION_TIME);
				inAnimation.setFillAfter(false);
				mContainer = LayoutInflater.from(mContext).inflate(
						R.layout.assistant_sensor_item_view,
						new FrameLayout(mContext), false);
				mViewSwitcher = (ViewSwitcher) mContainer
						.findViewById(R.id.switcher);
				mViewSwitcher.setInAnimation(inAnimation);
				mViewSwitcher.setOutAnimation(outAnimation);
				mViewSwitcher.setAnimateFirstView(true);
				mExtendTime = (TextView) mContainer
						.findViewById(R.id.extend_time);
				mLabel = (TextView) mContainer.findViewById(R.id.name);
				mLabel.setText(mContext.getResources().getString(label));
			}
		}

	}

	private List<DeviceItem> mDeviceStatus = new ArrayList<DeviceItem>();
	private LayoutInflater mInflater;
	private Context mContext = null;

	static class ViewHolder {
		TextView name;
		FrameLayout mSensorContainer;
	}

	/**
	 * getCount stays 0 until init is called.
	 */
	BOListAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Unregisters every item's observer and clears mIsInited so that the next init rebuilds the
	 * list.
	 */
	public void deInit() {
		if (mIsInited) {
			for (DeviceItem item : mDeviceStatus) {
				item.deInit();
			}
			mIsInited = false;
		}

	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "finalize the " + this);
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
		// The id is simply the position, which addSensorsView passes on to onListChildClick.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.assistant_sensors_list_item, parent, false);
			holder = new ViewHolder();
			holder.mSensorContainer = (FrameLayout) convertView
					.findViewById(R.id.container);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DeviceItem item = (DeviceItem) getItem(position);
		// A view can have only one parent, and addView throws if the child is still attached
		// elsewhere, so the persistent container is first removed from its previous row.
		ViewGroup parentView = (ViewGroup) (item.mContainer.getParent());
		if (parentView != null) {
			parentView.removeView(item.mContainer);
		}
		holder.mSensorContainer.removeAllViews();
		holder.mSensorContainer.addView(item.mContainer,
				item.mContainer.getLayoutParams());
		return convertView;
	}

	/**
	 * Runs only once until deInit. Sensors that lack a label or drawable, or whose DeviceItem init
	 * throws, are logged and left out, so getCount can be smaller than the sensor list.
	 */
	public void init() {
		if (!mIsInited) {
			mDeviceStatus.clear();
			List<BOSensorItem> items = BOSensorsManager.getInstance(mContext)
					.getSensorList();
			for (BOSensorItem BOSensorItem : items) {
				try {
					DeviceItem item = new DeviceItem(mContext,
							BOSensorItem, getLabelResourceForDevice(BOSensorItem
									.getDeviceName()),
							getDrawableResourceForDevice(BOSensorItem
									.getDeviceName()));
					item.init();
					mDeviceStatus.add(item);
				} catch (Exception e) {
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.debug(TAG, "exception happen ", e);
					}
				}
			}
			mIsInited = true;
		}

	}

}
