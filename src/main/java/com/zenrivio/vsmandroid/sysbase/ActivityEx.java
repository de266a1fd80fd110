package com.zenrivio.vsmandroid.sysbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.dsf.threat.ActivityResultBroker;
import com.zenrivio.vsm.config.VsmGlobal;

import java.util.HashSet;
import java.util.Set;

/**
 * 旋转屏幕时，activity组件会自动销毁，重建。在这个重建的过程中，可以控制哪些资源需要继续使用，
 * 哪些需要重新释放并创建。
 */
public class ActivityEx extends BaseActivity {

	final public static String TUTORIAL_CONTEXT = "VSM";
	final public static String HELP_CONTEXT = "VSM";
	final public static String TAG = "ActivityEx";
	/**
	 * Request codes started off the main thread that have not yet reported a result. onDestroy
	 * completes and finishes each one still in this set.
	 */
	private final Set<Integer> mPendingActivityRequests = new HashSet<Integer>();

	/**
	 * 配置信息是否发生变化 用来辅助 canBeReinit
	 */
	private boolean m_cfgChanged = false;
	/**
	 * 是否因为中途重建activity引起的销毁
	 */
	private boolean m_willRestart = false;

	/**
	 * remember the configuration changes.
	 *
	 */
	public class SavedInstance {
		public boolean m_cfgChanged = false;
	}

	protected SavedInstance createSavedInstance() {
		return new SavedInstance();
	}

	/**
	 * 是否需要重建
	 * 
	 * We should not do runtime state recreation if this activity is killed
	 * before. Only a recreation caused by a configuration change is allowed.
	 * 
	 * @param args:
	 *            保存的参数，正常的话这个参数为null
	 */
	protected boolean canBeReinit(Bundle args) {
		// A non-null bundle means the system is recreating this activity. State may be restored
		// only when that recreation came from a configuration change.
		if (args != null) {
			if (VsmGlobal.isKilledBefore(this)) {
				return false;
			}
			//不是配置的改变，则表示非正常流程
            if (!m_cfgChanged) {
                return false;
            }
		}
		return true;
	}

	/**
	 * 是否能够创建页面
	 */
	protected boolean canCreate(Bundle savedInstanceState) {

		// canBeReinit is evaluated only when the app is not forbidden.
		boolean res = !VsmGlobal.isAppForbidden(this)
				&& canBeReinit(savedInstanceState);

		if (!res) {
			// A false result also finishes the activity, so callers should stop the rest of their
			// onCreate work.
			finish();
		}
		return res;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, ".onCreate()");
		// canBeReinit reads m_cfgChanged, so the flag must be restored here before it runs.
		loadConfigurationChangegState();

		// Only a fresh start with no saved state updates the pid preference.
		if (savedInstanceState == null) {
			VsmGlobal.updatePidPref(this);
		}

	}
    @Override
    protected void onCustomActivityResult(int requestCode, int resultCode, Intent data) {
        super.onCustomActivityResult(requestCode, resultCode, data);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, ".onActivityResult " + requestCode + " " + resultCode);
        }
        synchronized (mPendingActivityRequests) {
            mPendingActivityRequests.remove(requestCode);
        }
        ActivityResultBroker.getInstance().onActivityResult(requestCode, resultCode, data);

    }

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Logger.debug(TAG, ".onDestroy()");

        // iterate over a copy: onCustomActivityResult removes from the set
        Set<Integer> pending;
        synchronized (mPendingActivityRequests) {
            pending = new HashSet<Integer>(mPendingActivityRequests);
        }
        for (Integer requested : pending) {
            if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG, "aborting pending activity: req=" + requested);
            }
            // Each pending request is reported as RESULT_CANCELED with null data, which also removes it
            // from the set. Handlers must accept a null Intent.
            onCustomActivityResult(requested, Activity.RESULT_CANCELED, null);
            finishActivity(requested);
        }
		super.onDestroy();
	}

	/**
	 * 记录配置变化，重建后的Activity通过loadConfigurationChangegState取回。
	 * 子类可以通过createSavedInstance添加自定义的保存信息。
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		super.onRetainCustomNonConfigurationInstance();

		// This is set only when an instance is retained across a configuration change, so
		// willRestart can tell that a recreation follows this destruction.
		m_willRestart = true;

		SavedInstance savedInst = createSavedInstance();
		// The recreated activity reads this flag in loadConfigurationChangegState to allow
		// canBeReinit.
		savedInst.m_cfgChanged = true;

		return savedInst;
	}

	/**
	 * 取出配置信息
	 */
	protected SavedInstance loadConfigurationChangegState() {
		// Null on a fresh start and after the process was killed, so m_cfgChanged stays false in
		// those cases.
		SavedInstance result = (SavedInstance) getLastCustomNonConfigurationInstance();
		if (result != null) {
			if (result.m_cfgChanged) {
				m_cfgChanged = true;
			}
		}
		return result;
	}

	protected boolean isConfigurationChanged() {
		// Read-once: the flag is cleared, so a second call returns false.
		boolean result = m_cfgChanged;
		m_cfgChanged = false;
		return result;
	}

	/**
	 * 检测是否在销毁时需要重建 when configuration changes, set by
	 * onRetainCustomNonConfigurationInstance
	 * 
	 */
	protected boolean willRestart() {
		return m_willRestart;
	}

	/**
	 * Called if APP will be closed.
	 */
	public void onAppWillClose() {

		finish();
	}

	@Override
	public void onLowMemory() {
		onAppWillClose();
		super.onLowMemory();
	}

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        //If the activity is already finishing, we don't want to start a new activity
        if (isFinishing()) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.warn(TAG, ".startActivityForResult ignored because I'm already dead! " + requestCode);
            }
            throw new IllegalStateException();
        }
        super.startActivityForResult(intent, requestCode);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, ".startActivityForResult " + requestCode);
        }
        // Only requests started off the main thread are tracked for aborting in onDestroy.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            synchronized (mPendingActivityRequests) {
                mPendingActivityRequests.add(requestCode);
            }
        }
    }
}
