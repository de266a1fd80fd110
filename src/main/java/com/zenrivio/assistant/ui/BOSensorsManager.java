/*
 * Builds and holds one process-wide list of BOSensorItem objects for the "manual" optimization
 * mode. It tells its own observers whenever the answer to "is anything optimizable" may have
 * changed. init, deInit and item changes only queue work on one low-priority background thread, so
 * those tasks run one at a time in posting order. A change from any added item queues a recheck
 * against OptimizationManager, and this object's observers are then notified. Callers that need
 * the list filled can block in waitInited until the first doInit completes.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.batteryadvisor.adapter.BOSensorItem;
import com.zenrivio.batteryadvisor.adapter.DeviceStateMatcherFactory;
import com.zenrivio.batteryadvisor.newmode.Mode;
import com.zenrivio.batteryadvisor.newmode.ModeItem;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.resources.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BOSensorsManager extends Observable {
	private static final String TAG = "BOSensorsManager";
	private Context mContext;
	private static BOSensorsManager mInstance;

	private volatile boolean mHasOptimzables = true;// 默认是有的
	private volatile boolean mIsInited = false;

	private ThreadFactory mThreadFactory = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			Thread t = new Thread(runnable);
			t.setPriority(Thread.MIN_PRIORITY);
			return t;
		}
	};
	/**
	 * A single-thread executor, so the queued init, deInit and recheck tasks never overlap.
	 */
	private Executor mWorkerHandler = Executors
			.newSingleThreadExecutor(mThreadFactory);

	public BOSensorsManager(Context context) {
		// Keeps only the application context, so an Activity passed by a caller is not held by the
		// singleton.
		mContext = context.getApplicationContext();
	}

	private DeviceStateMatcherFactory mDeviceStateMatcherFactory = new DeviceStateMatcherFactory();

	/**
	 * Guarded by its own monitor in add, clearAll and getSensorList, since readers may run on
	 * threads other than the worker.
	 */
	private List<BOSensorItem> mSensorItems = new ArrayList<BOSensorItem>();

	private void add(BOSensorItem sensorItem) {
		synchronized (mSensorItems) {
			mSensorItems.add(sensorItem);
		}
		sensorItem.addObserver(mSensorItemObserver);
	}

	/**
	 * Each item is deInit-ed before the clear, still under the lock, so getSensorList cannot
	 * snapshot the list partway through teardown.
	 */
	private void clearAll() {
		synchronized (mSensorItems) {
			for (BOSensorItem sensor : mSensorItems) {
				sensor.deInit();
			}
			mSensorItems.clear();
		}
	}

	private Observer mSensorItemObserver = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			// Item callbacks are re-posted to the worker, so the OptimizationManager query runs
			// off the notifying thread and in sequence with init and deInit.
			mWorkerHandler.execute(new Runnable() {

				@Override
				public void run() {
					doUdpate();
				}
			});
		}
	};

	private void doUdpate() {
		// 只有在初始化之后才能去检查
		if (isInited()) {
			mHasOptimzables = OptimizationManager.getInstance(mContext)
					.hasOptimizables("manual");
		} else {
			mHasOptimzables = true;
		}
		// Observable delivers notifications only after setChanged, so observers hear of every
		// recheck even when the value did not change.
		setChanged();
		notifyObservers();
	}

	/**
	 * Lazy singleton; the context matters only on the first call, and later calls ignore it.
	 */
	public static synchronized BOSensorsManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new BOSensorsManager(context);
		}
		return mInstance;
	}

	public void deInit() {
		mWorkerHandler.execute(new Runnable() {

			@Override
			public void run() {
				Logger.debug(TAG, "do deInit in");
				doDeInit();
				Logger.debug(TAG, "do deInit out");
			}

		});

	}

	public void doDeInit() {
		if (mIsInited) {
			clearAll();
			mIsInited = false;
		}
	}

	public void doInit() {
		if (!mIsInited) {
			// 获取可用的模式
			Mode availables = OptimizationManager.getInstance(mContext)
					.getAvailables("manual");
			// With no available mode the list stays empty, but the manager is still marked inited
			// below, so waitInited callers are released.
			if (availables != null) {
				List<BOSensorItem.DeviceStackConfig> configs = loadStateStack();
				// A config becomes an item only when a ModeItem has the same name and the built
				// item reports isSupported; items follow the resource array's order.
				for (BOSensorItem.DeviceStackConfig config : configs) {
					List<ModeItem> configItems = availables.getConfig();
					for (ModeItem item : configItems) {
						// An exception for one pairing is logged and only that pairing is skipped,
						// so the other items still load.
						try {
							if (TextUtils.equals(config.name, item.name)) {
								BOSensorItem sensorItem = new BOSensorItem(
										mContext, item.name,
										mDeviceStateMatcherFactory
												.create(item.name));
								if (sensorItem.isSupported()) {
									sensorItem.init(config.stateStack,
											config.stackDirection);
									add(sensorItem);
								}
							}
						} catch (Exception e) {
							if (Logger.isLoggable("BODetailsWindow", Log.DEBUG)) {
								Logger.debug("BODetailsWindow",
										"set the device of " + item.name, e);
							}
						}
					}
				}
			}
			// Setting the flag and calling notifyAll under this monitor pairs with the wait loop
			// in waitInited, which would otherwise never wake.
			synchronized (this) {
				mIsInited = true;
				this.notifyAll();
			}
			doUdpate();
		}
	}

	public List<BOSensorItem> getSensorList() {
		synchronized (mSensorItems) {
			// Returns a copy taken under the lock, so callers can iterate while items are added or
			// cleared.
			return new ArrayList<BOSensorItem>(mSensorItems);
		}
	}

	public boolean hasOptimizables() {
		return mHasOptimzables;
	}

	public void init() {
		mWorkerHandler.execute(new Runnable() {

			@Override
			public void run() {
				Logger.debug(TAG, "do init in");
				doInit();
				Logger.debug(TAG, "do init out");
			}

		});

	}

	public boolean isInited() {
		return mIsInited;
	}

	public List<BOSensorItem.DeviceStackConfig> loadStateStack() {
		List<BOSensorItem.DeviceStackConfig> configs = new ArrayList<BOSensorItem.DeviceStackConfig>();
		String[] stringArray = mContext.getResources().getStringArray(
				R.array.sensors_mode);
		for (String string : stringArray) {
			String[] strArraySplit = string.split("\\:");
			String[] strArraySplit2 = strArraySplit[0].split("\\@");
			String valueStack = strArraySplit[1];
			String name = strArraySplit2[0];
			String type = strArraySplit2[1];
			int direction = 0;
			if (strArraySplit2.length > 2) {
				direction = Integer.valueOf(strArraySplit2[2]);
			}
			ArrayList<Object> stack = new ArrayList<Object>();
			if ("I".equals(type)) {
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "init the name of " + name);
					Logger.debug(TAG, "init the values of " + valueStack);
					Logger.debug(TAG, "init the direction of " + direction);
				}
				String[] values = valueStack.split("\\,");
				for (String value : values) {
					stack.add(Integer.valueOf(value.trim()));
				}
			}

			configs.add(new BOSensorItem.DeviceStackConfig(name, direction, stack));
		}
		return configs;
	}

	public void resetLastToogleTime() {
		BOSensorsManager mgr = BOSensorsManager.getInstance(mContext);
		List<BOSensorItem> sensorList = mgr.getSensorList();
		for (BOSensorItem sensorItem : sensorList) {
			sensorItem.resetLastToggleTime();
		}

	}
	/**
	 * Blocks until doInit has finished once; interrupts are swallowed and the wait resumes. Called
	 * on the worker thread before the queued init has run, it would never return.
	 */
	public void waitInited() {
		Logger.debug(TAG, "waitInited in");
		synchronized (this) {
			while (!mIsInited) {
				try {
					this.wait();
				} catch (InterruptedException e) {
				}
			}
		}
		Logger.debug(TAG, "waitInited out");
	}
}
