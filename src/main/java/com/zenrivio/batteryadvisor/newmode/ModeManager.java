/*
 * Keeps the named power modes, applies them to devices, and records what each application returned
 * so it can be set back later. init must run first. It loads predefined modes and customized
 * overrides from two stores and merges them, keeping only predefined names with customized values
 * winning. It also loads the persisted restore stack, and the merge is rerun whenever the
 * predefined store changes. optimizeTo calls each device's optimize and builds a mode from the
 * returned states; automatic switches push it onto the restore stack, while manual ones fold it
 * into one saved manual mode. restoreTo pops the stack back to a named entry, restoreManualMode
 * writes the saved manual states back, and listeners hear about switch starts and completed
 * changes.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.batteryadvisor.newdevice.Device;
import com.zenrivio.batteryadvisor.newdevice.DeviceManager;
import com.zenrivio.batteryadvisor.storage.BaStorageAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModeManager implements Storage.Listener {
	public static final String MANUAL_MODE_NAME = "manual_mode";
	public static final String MODE_STORAGE_NAME = "com.zenrivio.batteryadvisor.mode";
	public static final String CUSTOMIZED_MODE_STORAGE_NAME = "com.zenrivio.batteryadvisor.mode.customized";
	public static final String RESTORE_MODE_STORAGE_NAME = "com.zenrivio.batteryadvisor.mode.restore";

	/**
	 * Action codes passed to listeners: the begin codes go to OnModeChangeStart before devices
	 * change, the others to OnModeChange after a switch or restore completes.
	 */
	public static final int ACTION_AUTO_SWITCH = 1;
	public static final int ACTION_AUTO_RESTORE = 2;
	public static final int ACTION_AUTO_SWITCH_BEGIN = 3;
	public static final int ACTION_MANUAL_RESTORE = 4;
	public static final int ACTION_MANUAL_SWITCH_BEGIN = 5;
	
	
	
	private static final String TAG = "ModeManager";
	private Context mContext;
	/**
	 * Accumulated states captured by manual switches; null until one happens or init loads a saved
	 * one, and set back to null by restoreManualMode.
	 */
	private Mode mManualMode;
	private ModeStorage mModeStorage;
	private ModeStorage mModePredefinedStorage;
	private ModeStorageSorted mModeRestoreStorage;
	/**
	 * Merged view of predefined names with customized overrides, replaced wholesale by
	 * mergePredefinedModes and guarded by mSync.
	 */
	private Map<String, Mode> mModeInused;
	private Map<String, Mode> mModePredefined;
	/**
	 * Stack of modes captured by automatic switches, oldest first, whose last entry names the
	 * current mode. The list itself is the lock for every stack operation, so init must set it
	 * before clear, getCurrentModeName or any switch runs.
	 */
	private List<Mode> mRestoreMode;
	private Object mSync = new Object();
	private List<OnModeChange> listeners = new ArrayList<OnModeChange>();
	private List<OnModeChangeStart> mStartListeners = new ArrayList<OnModeChangeStart>();

	public ModeManager(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Linear scan of the restore stack by name; callers hold the mRestoreMode lock.
	 */
	private boolean isRestorable(String modename) {
		for (Mode mode : mRestoreMode) {
			if (mode.getName().equals(modename)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts from a copy of the predefined map and overwrites only keys already present there, so
	 * customized modes with non-predefined names are dropped. Example: predefined {A, B} and
	 * customized {B', C} give {A, B'}.
	 */
	private void mergePredefinedModes() {
		synchronized (mSync) {
			Map<String, Mode> modes = new HashMap<String, Mode>(mModePredefined);
			Set<Map.Entry<String, Mode>> entries = mModeInused.entrySet();
			if (!entries.isEmpty()) {
				for (Map.Entry<String, Mode> entry : entries) {
					if (modes.containsKey(entry.getKey())) {
						modes.put(entry.getKey(), entry.getValue());
					}
				}
			}
			mModeInused = modes;
		}
	}

	/**
	 * Copies the listener list under its lock and calls the listeners outside it, so a callback
	 * may register or unregister without a ConcurrentModificationException.
	 */
	private void notifyChange(int action, Mode oldMode, Mode newMode) {
		new ArrayList<OnModeChange>();
		List<OnModeChange> temp;
		synchronized (listeners) {
			temp = new ArrayList<OnModeChange>(listeners);
		}
		if (!temp.isEmpty()) {
			for (OnModeChange onc : temp) {
				onc.onModeApply(action, oldMode, newMode);
			}
		}
	}
	
	private void notifyModeChangeStart(int action) {
		new ArrayList<OnModeChangeStart>();
		List<OnModeChangeStart> temp;
		synchronized (mStartListeners) {
			temp = new ArrayList<OnModeChangeStart>(mStartListeners);
		}
		if (!temp.isEmpty()) {
			for (OnModeChangeStart onc : temp) {
				onc.onModeApplyStart(action);
			}
		}		
	}

	/**
	 * Returns null only for a null target. Otherwise it returns a mode with the target's name
	 * holding, for each valid item, whatever the device's optimize returns. Null results and items
	 * whose lookup or optimize throws are skipped, and an empty config gives an empty mode that
	 * callers still push or save.
	 */
	private Mode optimizeTo(Mode to) {
		Mode from = null;
		if (to != null) {
			from = new Mode(to.getName());

			List<ModeItem> config = to.getConfig();
			if (!config.isEmpty()) {
				DeviceManager dm = DeviceManager.getInstance(mContext);
				for (ModeItem mi : config) {
					if (mi.valid) {
						ModeItem omi = new ModeItem();
						omi.name = mi.name;
						omi.valid = true;
						try {
							omi.state = dm.getDevice(mi.name).optimize(mi.state);
							if (omi.state != null) {
								from.addConfig(omi);
							}
						} catch (Exception e) {
							Logger.d(TAG, "", e);
						}
					}
				}
			}
		}
		return from;
	}

	/**
	 * Fetches fresh storage instances on every call, and the merge must run only after both maps
	 * are loaded.
	 */
	private void reloadModes() {
		synchronized (mSync) {
			mModePredefinedStorage = (ModeStorage) new StorageManager(mContext).getStorage(MODE_STORAGE_NAME);
			mModePredefined = mModePredefinedStorage.getAllModes();
			mModeStorage = (ModeStorage) new StorageManager(mContext).getStorage(CUSTOMIZED_MODE_STORAGE_NAME);
			mModeInused = mModeStorage.getAllModes();
			mergePredefinedModes();
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				String info = "";
				for (Mode mode : mModeInused.values()) {
					info += "[";
					info += mode.getName();
					info += ":";
					List<ModeItem> config = mode.getConfig();
					for (ModeItem item : config) {
						info += "(";
						info += item.name;
						info += ",";
						info += item.state;
						info += ")";
					}
					info += "]";
				}
				Logger.d(TAG, "modeiused is " + info);
			}
		}
	}

	private void saveToManualMode(Mode from) {
		// merge the applied items into the manual mode and persist it
		if (mManualMode == null) {
			mManualMode = new Mode(MANUAL_MODE_NAME);
		}

		List<ModeItem> config = from.getConfig();
		if (!config.isEmpty()) {
			for (ModeItem item : config) {
				ModeItem ic = new ModeItem(item);
				mManualMode.addConfig(ic);
			}
		}
		// The whole accumulated manual mode is rewritten as JSON under the ba.cfg key that init
		// reads back.
		BaStorageAgent.setString(mContext, "ba.cfg",
				"manual_mode_action", mManualMode
						.toConfigJson());
	}

	/**
	 * Empties the restore stack and persists the empty list, so a later restoreTo finds nothing to
	 * undo.
	 */
	public void clear() {
		synchronized (mRestoreMode) {
			mRestoreMode.clear();
			mModeRestoreStorage.updateAllModes(mRestoreMode);
		}
	}

	/**
	 * Returns null when no automatic switch is recorded.
	 */
	public String getCurrentModeName() {
		synchronized (mRestoreMode) {
			if (!mRestoreMode.isEmpty()) {
				return mRestoreMode.get(mRestoreMode.size() - 1).getName();
			}
		}
		return null;
	}

	/**
	 * Returns a mode rebuilt from the stored one's JSON rather than the map's own instance; a null
	 * or unknown name gives null.
	 */
	public Mode getMode(String modeName) {
		Mode mode = null;
		if (modeName != null) {
			synchronized (mSync) {
				if (!mModeInused.isEmpty() && mModeInused.get(modeName) != null) {
					Mode tmode = mModeInused.get(modeName);
					mode = Mode.fromJson(tmode.getName(), tmode.toConfigJson());
				}
			}
		}
		return mode;
	}
	
	/**
	 * Same JSON rebuild as getMode, but reads the predefined map, so customized overrides are
	 * ignored.
	 */
	public Mode getPredefinedMode(String modeName) {
		synchronized (mSync) {
			if (!mModePredefined.isEmpty()) {
				Mode tmode = mModePredefined.get(modeName);
				if (tmode != null) {
					return Mode.fromJson(tmode.getName(), tmode.toConfigJson());
				}
			}
		}
		return null;
	}

	/**
	 * Only the predefined store gets the change listener, so edits made directly to the customized
	 * store reach mModeInused only through setMode or the next reload.
	 */
	public void init() {
		Logger.d(TAG, "init");
		reloadModes();
		mModePredefinedStorage.registerOnStorageChangeListener(this);
		mModeRestoreStorage = (ModeStorageSorted) new StorageManager(mContext).getStorage(RESTORE_MODE_STORAGE_NAME);
		mRestoreMode = (ArrayList<Mode>) mModeRestoreStorage.getAllModes();

		String origin = BaStorageAgent.getString(mContext, "ba.cfg", "manual_mode_action", "");
		if (!TextUtils.isEmpty(origin)) {
			mManualMode = Mode.fromJson(MANUAL_MODE_NAME, origin);
		}
		
		if(Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG,"mModePredefined.size()=" + mModePredefined.size());
			Logger.d(TAG, "mRestoreMode.size()=" + mRestoreMode.size());
			Logger.d(TAG, "mModeInused.size()=" + mModeInused.size());
		}
	}

	@Override
	public void onStorageChanged(Storage storage, String name) {
		Logger.d(TAG, "onStorageChanged");
		reloadModes();
	}

	/**
	 * The begin notification fires before any device changes. Capture and persistence happen under
	 * the stack lock, so a concurrent restoreTo cannot interleave. Only automatic switches report
	 * completion, passing the captured mode as old and the target as new; a null target records
	 * nothing and returns null.
	 */
	public Mode optimizeTo(Mode mode, boolean autoMode) {
		if (autoMode) {
			notifyModeChangeStart(ACTION_AUTO_SWITCH_BEGIN);
		} else {
			notifyModeChangeStart(ACTION_MANUAL_SWITCH_BEGIN);
		}
		Mode currentMode = null;
		synchronized (mRestoreMode) {
			currentMode = optimizeTo(mode);
			if (autoMode && currentMode != null) {
				mRestoreMode.add(currentMode);
				mModeRestoreStorage.updateAllModes(mRestoreMode);
			} else if (!autoMode && currentMode != null) {
				saveToManualMode(currentMode);
			}
		}
		if (autoMode && currentMode != null) {
			notifyChange(ACTION_AUTO_SWITCH, currentMode, mode);
			if(Logger.isLoggable(TAG, Log.DEBUG)) {
				String info = "";
				List<Mode> stack;
				synchronized (mRestoreMode) {
					stack = new ArrayList<Mode>(mRestoreMode);
				}
				for (Mode tempMode : stack) {
					info += "[";
					info += tempMode.getName();
					info += ":";
					List<ModeItem> config = tempMode.getConfig();
					for (ModeItem item : config) {
						info += "(";
						info += item.name;
						info += ",";
						info += item.state;
						info += ")";
					}
					info += "]";
				}
				Logger.d(TAG, "optimize: the stack is " + info);
			}
		}
		return currentMode;
	}

	/**
	 * An unknown name passes null, which still sends the begin notification but changes no device.
	 */
	public void optimizeTo(String mode, boolean autoMode) {
		Mode modeTo = getMode(mode);
		optimizeTo(modeTo, autoMode);
	}

	/**
	 * A listener that is already registered is not added again.
	 */
	public void registerChangeStartListener(OnModeChangeStart listener) {
		synchronized (mStartListeners) {
			if (!mStartListeners.contains(listener)) {
				mStartListeners.add(listener);
			}
		}
	}
	
	public void registerListener(OnModeChange listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	/**
	 * Writes each valid saved item back to its device and collects the values setState returns
	 * into oldMode. The saved manual mode is erased even when some devices are missing or throw.
	 * Listeners hear ACTION_MANUAL_RESTORE only if at least one device was set.
	 */
	public void restoreManualMode() {
		boolean changed= false;
		Mode oldMode = new Mode("old");
		Mode manualMode;
		synchronized (mRestoreMode) {
			manualMode = mManualMode;
			if (manualMode != null) {
				DeviceManager dm = DeviceManager.getInstance(mContext);
				List<ModeItem> config = manualMode.getConfig();
				Iterator<ModeItem> iterator = config.iterator();
				while (iterator.hasNext()) {
					ModeItem ic = iterator.next();
					if (ic.valid) {
						try {
							Device device = dm.getDevice(ic.name);
							if (device != null) {
								ModeItem old = new ModeItem();
								old.name = ic.name;
								old.state = device.setState(ic.state);
								old.valid = true;
								oldMode.addConfig(old);
								changed = true;
							}
						} catch (Exception e) {
							Logger.d(TAG, "", e);
						}
					}
				}
				BaStorageAgent.setString(mContext, "ba.cfg",
						"manual_mode_action", "");
				mManualMode = null;
			}
		}

		if (changed) {
			notifyChange(ACTION_MANUAL_RESTORE, manualMode, oldMode);
		}
	}

	/**
	 * Undoes automatic switches newest first, setting every valid item of each popped mode until
	 * it pops the entry named modeto; the name must also exist in the merged modes. Example: with
	 * stack [A, B, C], restoreTo("B") applies C and then B, leaving [A], and reports A as the new
	 * mode. A name that is not on the stack changes nothing.
	 */
	public void restoreTo(String modeto) {
		Mode mo = getMode(modeto);
		if (mo != null) {
			boolean changed = false;
			synchronized (mRestoreMode) {
				if (isRestorable(modeto)) {
					while (!mRestoreMode.isEmpty()) {
						DeviceManager dm = DeviceManager.getInstance(mContext);
						mo = mRestoreMode.remove(mRestoreMode.size() - 1);
						for (ModeItem mi : mo.getConfig()) {
							if (mi.valid) {
								try {
									Device d = dm.getDevice(mi.name);
									if (d != null) {
										d.setState(mi.state);
									}
								} catch (Exception e) {
									Logger.d(TAG, "", e);
								}
							}
						}

						if (mo.getName().equals(modeto)) {
							changed = true;
							break;
						}
					}
					// Persists the shortened stack in its current order.
					mModeRestoreStorage.updateAllModes(mRestoreMode);
				}
			}

			if(Logger.isLoggable(TAG, Log.DEBUG)) {
				String info = "";
				List<Mode> stack;
				synchronized (mRestoreMode) {
					stack = new ArrayList<Mode>(mRestoreMode);
				}
				for (Mode tempMode : stack) {
					info += "[";
					info += tempMode.getName();
					info += ":";
					List<ModeItem> config = tempMode.getConfig();
					for (ModeItem item : config) {
						info += "(";
						info += item.name;
						info += ",";
						info += item.state;
						info += ")";
					}
					info += "]";
				}
				Logger.d(TAG, "restore: the stack is " + info);
			}
			
			if(changed){
				// mo now holds the last popped entry; the new mode is the merged mode named by the
				// new top, or null when the stack is empty.
				notifyChange(ACTION_AUTO_RESTORE, mo, getMode(getCurrentModeName()));
			}
		}
	}

	/**
	 * Updates the merged map and the customized store. A name absent from the predefined map
	 * disappears again on the next reload through mergePredefinedModes.
	 */
	public void setMode(Mode mode) {
		synchronized (mSync) {
			mModeInused.put(mode.getName(), mode);
			mModeStorage.updateMode(mode);
		}
	}

	public void unregisterChangeStartListener(OnModeChangeStart listener) {
		synchronized (mStartListeners) {
			mStartListeners.remove(listener);
		}
	}
	
	public void unregisterListener(OnModeChange listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public interface OnModeChange {
		public void onModeApply(int action, Mode oldMode, Mode newMode);
	}
	
	public interface OnModeChangeStart {
		public void onModeApplyStart(int action);
	}
}
