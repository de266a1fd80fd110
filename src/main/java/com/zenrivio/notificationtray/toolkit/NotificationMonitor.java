package com.zenrivio.notificationtray.toolkit;

import android.content.Context;
import android.content.res.Resources;

import com.intel.android.concurrent.AsyncExecutor;
import com.zenrivio.notificationtray.MemoryResidentUtils;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.utils.LocaleChangedManager;
import com.zenrivio.utils.LocaleChangedObserver;

import java.lang.ref.WeakReference;

/**
 * Base for one tray notification. Subclasses decide visibility and do the show and cancel.
 * mIsShowing only becomes true when showNotification reports success, and only becomes false when
 * cancelNotification succeeds or the user dismisses it.
 */
public abstract class NotificationMonitor implements NotificationUpdateListener, LocaleChangedObserver {

	protected final Context mContext;
	protected WeakReference<NotificationUpdateListener> mUpdateListener;
	protected boolean mIsShowing = false;
	protected int mId = -1;
	protected boolean mIsUserCancelled = false;
	private boolean mIsClosed = false;

	public NotificationMonitor(Context context, int id) {
		super();
		mContext = context.getApplicationContext();
		mUpdateListener = new WeakReference<NotificationUpdateListener>(this);
		try {
			// id may be the resource id of an integer resource holding the real notification id.
			// If no such resource exists, the raw value is used as the id, so 7 stays 7.
			mId = mContext.getResources()
					.getInteger(id);
		} catch (Resources.NotFoundException e) {
			mId = id;
		}
		
		mIsUserCancelled = NotificationTray.getInstance(context).hasUserCancelled(mId);
	}

	/**
	 * Reads and writes mIsShowing, so it runs under this object's lock (see onChanged). With
	 * hiddenFirst, a shown notification is cancelled and then shown again if still visible, which
	 * rebuilds it.
	 */
	private void refreshNotification(boolean hiddenFirst, boolean silentAlert) {
		if (mIsClosed) {
			return;
		}
		// hide notification first if necessary
		if (hiddenFirst == true && mIsShowing == true) {
			// hide notification and get result from the given method
			mIsShowing = !cancelNotification();
		}

		// should we show the notification here?
		if (updateVisibility()) {
			if (mIsShowing == false) {
				mIsShowing = showNotification(silentAlert);
			}
		} else /* should not show */{
			if (mIsShowing == true) {
				// try hide notification here
				mIsShowing = !cancelNotification();
			}
		}
		//make sure the memory residential icon is showing
		MemoryResidentUtils.showMemoryResidentIcon(mContext);
	}

	
	/**
	 * Cancel notification, it could be implemented in derived class, and will
	 * be called by onChanged method.
	 * 
	 * @return if the notification is hide successfully, it will return true,
	 *         otherwise, return false.
	 */
	protected abstract boolean cancelNotification();

	/**
	 * Should be called by the derived class to close the notification
	 */
	public void close() {
		// Unregister before cancelling so no new locale refresh is queued for a closed monitor.
		unregisterObserver();
		synchronized (this) {
			mIsClosed = true;
			if (mIsShowing) {
				mIsShowing = !cancelNotification();
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * Method is called to notify the derived class that some config changes had
	 * been made.
	 */
	protected void onChanged(final boolean hiddenFisrt, final boolean silentAlert) {
		
		// Show and cancel run on the executor, not the caller's thread. The lock keeps overlapping
		// refreshes from interleaving.
		AsyncExecutor.execute( new Runnable(){
			
			@Override
			public void run(){
				synchronized (NotificationMonitor.this) {
					refreshNotification(hiddenFisrt, silentAlert);
				}
				
			}
			
			
		});
	}

	@Override
	public void onLocaleChanged() {
		// A notification the user dismissed is not re-shown on a locale change.
		if (!mIsUserCancelled)
			onChanged(true, true);// should always hide and rebuild window, and
									// silent alert
	}

	@Override
	public void onUserAction(int type, int id) {
		// user action is to cancel notification
		if (type == 0 && mId == id) {
			mIsShowing = false;
			mIsUserCancelled = true;
		}
	}

	protected void registerObserver() {
		LocaleChangedManager.getInstance(mContext).addObserver(this);
	}

	/**
	 * Show notification, it could be implemented in derived class, and will be
	 * called by onChanged method.
	 * 
	 * @return if the notification is shown successfully, it will return true,
	 *         otherwise, return false.
	 */
	protected abstract boolean showNotification(boolean silentAlert);

	/**
	 * Registers the locale observer and refreshes the notification unless the
	 * user has cancelled it.
	 */
	public void start() {
		registerObserver();
		synchronized (this) {
			mIsClosed = false;
		}
		// A notification the user dismissed is not re-shown on start.
		if(!mIsUserCancelled)
		{
		onChanged(false, true);// should call onChagned first
		}
	}

	protected void unregisterObserver() {
		LocaleChangedManager.getInstance(mContext).removeObserver(this);
	}

	/**
	 * Implemented in derived classes to indicate if the notification should be
	 * shown
	 * 
	 * @return if the notification should be shown, return true, otherwise,
	 *         return false
	 */
	protected abstract boolean updateVisibility();
}
