/*
 * Wraps the system screen-off timeout setting as a device whose state is an Integer of
 * milliseconds, read and written through Settings.System with the stored resolver. Observers
 * register through addObserver, which starts a single ContentObserver on the setting's URI.
 * removeObserver tears that observer down once the observer list is empty. The observer keeps the
 * last value it saw and calls notifyObservers only when a fresh read differs. isSupported gates
 * use on write permission and on the setting being readable.
 */
package com.zenrivio.batteryadvisor.newdevice;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;

import java.lang.reflect.Method;

public class ScreenTimeout extends BaseDevice {
	
	private static final String TAG = "ScreenTimeout";
	private ContentObserver mScreenTimeoutObserver = null;
	private ContentResolver mResolver;
	private Context mContext;
	
	public ScreenTimeout(Context context, String name) {
		super(name);
		mResolver = context.getContentResolver();
		mContext = context.getApplicationContext();
	}
	
	/**
	 * A negative stored value is mapped to Integer.MAX_VALUE so that comparisons treat it as the
	 * longest timeout. For example, -1 becomes 2147483647, and isOptimizable(15000) then returns
	 * true.
	 */
	private int getScreenTimeout() throws SettingNotFoundException {
		int timeOut = Settings.System.getInt(mResolver,
				"screen_off_timeout");
		if(timeOut < 0){
			timeOut = Integer.MAX_VALUE;
		}
		return timeOut;
	}

	private boolean hasSettingsPermission(){
		return mContext.checkPermission("android.permission.WRITE_SETTINGS", Process.myPid(), Process.myUid()) == PERMISSION_GRANTED;
	}
	
	private void setTimeOut(int state) {
		Settings.System.putInt(mResolver, "screen_off_timeout", state);
	}
	
	/**
	 * Only the first call after a stop creates an observer. The initial value is captured so the
	 * first change can be compared against it. If that value cannot be read, no observer is kept,
	 * and a later addObserver tries again.
	 */
	private void startMonitor() {
		if (isSupported() && mScreenTimeoutObserver == null) {
			int state = 0;
			try {
				state = (Integer)getState();
			} catch (Exception e) {
				Logger.d(TAG, "Screen Timeout is not supported!");
				return;
			}
			// The observer is bound to the UI thread handler, and its onChange moves the re-read
			// onto a background executor.
			mScreenTimeoutObserver = new ScreenTimeoutObserver(UiThreadUtils.getHandler(), state);
			try {
				mResolver.registerContentObserver(Settings.System.getUriFor("screen_off_timeout"),
						true, mScreenTimeoutObserver);
			} catch (Exception e) {
			}
		}
	}
	
	private void stopMonitor() {
		if (mScreenTimeoutObserver != null) {
			try {
				mResolver.unregisterContentObserver(mScreenTimeoutObserver);
			} catch (Exception e) {
			}
			mScreenTimeoutObserver = null;
		}
	}
	
	@Override
	public void addObserver(DeviceObserver observer) {
		synchronized (this) {
			super.addObserver(observer);
			startMonitor();
		}
	}
	
	/**
	 * Settings.System.canWrite is looked up by reflection, so where that method does not exist the
	 * exception is logged and the result is false.
	 */
	boolean canWriteSettings() {
		boolean canWrite = false;
		try {			
			Method canWriteMethod = Settings.System.class.getMethod("canWrite", Context.class);
			canWrite = ((Boolean)canWriteMethod.invoke(null, mContext)).booleanValue();
		} catch (Exception e) {
			Logger.d("canWriteSettings","exception:",e);
		}
		
		return canWrite;
	}

	@Override
	public Object getState() throws SettingNotFoundException {
		return Integer.valueOf(getScreenTimeout());
	}
	
	@Override
	public boolean isOptimizable(Object state) throws Exception {
		if (!(state instanceof Integer)) {
			throw new Exception("You should transfer an Integer param.");
		}
		// True when the current timeout is longer than the target, for example a current 60000
		// against a target of 15000.
		return getScreenTimeout() > (Integer)state;
	}
	
	@Override
	public boolean isSupported() {
		try {
			if (hasSettingsPermission()||canWriteSettings()) {
				getScreenTimeout();
				return true;
			}
		} catch (SettingNotFoundException e) {
			Logger.d(TAG, "ScreenTimeout settings is not supported");
		}
		return false;
	}

	@Override
	public void removeObserver(DeviceObserver observer) {
		synchronized (this) {
			super.removeObserver(observer);
			if (mObservers.size() == 0) {
				stopMonitor();
			}
		}
	}
	
	@Override
	public Object setState(Object state) throws Exception {
		// The previous value is read before the type check, so a missing setting surfaces as
		// SettingNotFoundException even when the argument is also wrong.
		int previous = getScreenTimeout();
		if (!(state instanceof Integer)) {
			throw new Exception("You should transfer an Integer param.");
		}
		setTimeOut((Integer)state);
		return previous;
	}
	
	private class ScreenTimeoutObserver extends ContentObserver {
		private int mState;
		
		public ScreenTimeoutObserver(Handler handler, int state) {
			super(handler);
			mState = state;
		}
		
		@Override
	    public void onChange(boolean selfChange) {
	        AsyncExecutor.execute(new Runnable() {

				@Override
				public void run() {
					try {
						int prev = mState;
						int state = (Integer)getState();
						if (prev != state) {
							notifyObservers();
						}
						mState = state;
					} catch (Exception e) {
					}
				}
			});
	    }
	}
}
