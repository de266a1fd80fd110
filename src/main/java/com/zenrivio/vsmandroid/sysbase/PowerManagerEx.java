/*
 * Holds a single partial CPU wake lock, which acquire takes and release drops, both synchronized
 * on one lock object. The object is released again when it is finalized.
 */
package com.zenrivio.vsmandroid.sysbase;

import android.content.Context;
import android.os.PowerManager;

import com.intel.android.log.Logger;

/**
 * 电源状态管理
 */
public class PowerManagerEx {

	/**
	 * Null whenever no lock is held; acquire takes a lock only in that state.
	 */
	private PowerManager.WakeLock m_wl;
	private Object OBJ_SYNC_PM = new Object();

	/**
	 * Log Tag
	 */
	private static final String TAG = "PowerManagerEx";

	/**
	 * 远程升级的超时时间
	 */
	public static final int TIMEOUT_UPDATE = 300 * 1000;

	/**
	 * 扫描的超时时间
	 */
	public static final int TIMEOUT_SCAN = 30 * 60 * 1000;

	public PowerManagerEx() {
		m_wl = null;
	}

	/**
	 * Get the wake lock
	 * 
	 * @param context
	 *            上下文
	 * @param timeoutmillis
	 *            未使用
	 */
	public void acquire(Context context, long timeoutmillis) {
		synchronized (OBJ_SYNC_PM) {
			try {
				// A second acquire while a lock is held does nothing, so one release always
				// balances it.
				if (context == null || m_wl != null)
					return;
				PowerManager pm = (PowerManager) context
						.getSystemService(Context.POWER_SERVICE);
				m_wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
						"VirusScanMobile");
				if (m_wl != null) {
					m_wl.acquire();
					Logger.debug(TAG, "PowerManager.WakeLock.acquire()");
				}
			} catch (Exception ex) {
				// Any failure leaves the object with no lock, so a later acquire can retry.
				m_wl = null;
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

	/** release the wake lock */
	public void release() {
		synchronized (OBJ_SYNC_PM) {
			try {
				// Released only if still held, so calling release twice is harmless.
				if (m_wl != null && m_wl.isHeld()) {
					m_wl.release();
					Logger.debug(TAG, "PowerManager.WakeLock.release()");
				} else {
					Logger.debug(TAG, "PowerManager.WakeLock.release() already");
				}
			} catch (Exception ex) {
			}
			// Cleared in every case, including when release threw.
			m_wl = null;
		}
	}
}
