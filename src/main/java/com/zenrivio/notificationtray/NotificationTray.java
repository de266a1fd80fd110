package com.zenrivio.notificationtray;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.notificationtray.toolkit.NotificationUpdateListener;
import com.zenrivio.provider.Product;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Observable;

/**
 * NotificationTray manages the notification tray area.
 *
 */
public class NotificationTray extends Observable {
    /**
     * Milliseconds between tray refreshes. scheduleNextRefresh waits this long minus the ms
     * elapsed since mTrayRefreshTime. For example, a refresh 1200 ms ago gives a delay of 1800.
     * Anything over 3000 ms ago gives a negative delay, and the Handler runs that refresh at once.
     */
    private static final long	TRAY_NOTIFICATION_UPDATE_INTERVAL	= 3000;
    
    private static final int    TRAY_NOTIFICATION_ID                = 0x1111;

    private static final String PREFS_NOTIFICATION_TRAY				= "nt_prefs";
    private static final String KEY_CANCEL_MAP						= "user_cancel_map";
    
    private static final String 		TAG             = "NotificationTray";

    /**
     * Starts at Integer.MIN_VALUE, so every notification passes the visibility checks until
     * setVisibliePriorityThreshold is called.
     */
    private int mVisibliePriorityThreshold  = Integer.MIN_VALUE;

    private static NotificationTray sInstance       = null;
    
    private final Context               mContext;
    private final Handler      			mWorkerHandler;
    
    private static PendingIntent		sOnClearIntent		= null;
    private static PendingIntent		sDoNothingIntent	= null;

    /** Maps notification monitor -- stores all the notifications we manages */
    private final HashMap<Integer, Notification> mManagedNotifications        = new HashMap<Integer, Notification>();
    /** contains all the ids of the of the notifications user has cancelled */
    private final HashMap<Integer, Integer>  mCanceledNotifications  = new HashMap<Integer, Integer>();
    /**holds the call back ifno for the consumers*/
    private final HashMap<Integer, WeakReference<NotificationUpdateListener>>  mNotificationUpdateCallbacks  = new HashMap<Integer, WeakReference<NotificationUpdateListener>>();

    /** Stores all notifications that has priority equals or above gate level */
    private final LinkedList<Notification>      mVisibleNotifications       = new LinkedList<Notification>();
    /** Stores all notification that are not visible */
    private final LinkedList<Notification>      mRecommendedNotifications   = new LinkedList<Notification>();

    /** the min priority for a notification to render on notif bar*/
    private int         	mMinHighPriorityLevel = 0;
    /** min prority level for showing ticker*/
    private int         	mMinTickerPriorityLevel = 0;
    
    /** Stores all the notification that may potentially show a ticker */
    private final LinkedList<PendingTicker> mPendingTickers = new LinkedList<PendingTicker>();
    /** If currently has a scheduled refresh work waiting on the work handler */
    private boolean			mIsRefreshingInSchedule = false;
    /** The status of tray icon. */
    private final TrayStatus 		mTrayStatus = new TrayStatus();
    
    /**
     * System.nanoTime() of the last refresh that changed the tray, not wall-clock time. It stays 0
     * until the first such refresh, so until then the elapsed term is the whole System.nanoTime()
     * value in ms.
     */
    private long			mTrayRefreshTime        = 0;
    
    private final Runnable mRefreshingRunnable = new Runnable() {
    	public void run() {
        	refreshTray();
    	}
    };

    private final Runnable mObserverRunnable = new Runnable() {
    	public void run() {
        	notifyObservers();
    	}
    };

    /** State of the Tray Icon. */
    static class TrayStatus {
        /**
         * The content last applied by updateTrayContent. It is compared against new content so
         * unchanged refreshes do nothing.
         */
        boolean         mIsShowing          = false;
        CharSequence    mTickerText         = null;
        CharSequence    mDrawerText         = null;
        int             mNumber             = 0;
        Notification  mNotification       = null;
    }
    
    /** A ticker waiting to be shown on the Tray icon. */
    static class PendingTicker {
        /**
         * mOwner is null for tickers queued by notify(int, CharSequence). Otherwise it is the
         * stored notification, matched by identity in performNotificationRemove.
         */
        CharSequence    mTickerText;
        CharSequence    mDrawerText;
        int             mPriority;
        Notification  mOwner;
    }

    /**
     * The cosntructor
     * @param context the context
     */
    private NotificationTray(Context context) {
        // Only the application context is held, because the singleton outlives any caller.
        mContext = context.getApplicationContext();

        // Handler of the worker thread
        mWorkerHandler = AsyncExecutor.getWorkerHandler();
        
        // mTrayStatus starts as not showing, so any tray notification still posted under
        // TRAY_NOTIFICATION_ID is cancelled to keep the two in step.
        final NotificationManager nman = (NotificationManager)
				mContext.getSystemService(Context.NOTIFICATION_SERVICE);  
		nman.cancel(TRAY_NOTIFICATION_ID);
		
		 new NotificationHelperService.PendingIntentBuilder(
		    		mContext, 1).getPendingIntent().cancel();

		mMinHighPriorityLevel =  ConfigManager.getInstance(context)
				.getIntegerConfig(ConfigManager.Configuration.MIN_HIGH_PRIORITY_NOTIFICATION_LEVEL);
		
		mMinTickerPriorityLevel =  ConfigManager.getInstance(context)
				.getIntegerConfig(ConfigManager.Configuration.MIN_TICKER_PRIORITY_NOTIFICATION_LEVEL);
		
		SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NOTIFICATION_TRAY, Context.MODE_PRIVATE);
		// The value is written by HashSet.toString() on the cancelled ids, e.g. "[3, 17]".
		// Brackets and spaces are stripped, leaving "3,17", which is split on commas. An empty set
		// is stored as "[]" and becomes a single "" entry. Its NumberFormatException is swallowed,
		// as are any other unparsable entries.
		String cancelledMapStr = prefs.getString(KEY_CANCEL_MAP, null);
		if (cancelledMapStr != null) {
			//Remove spaces or brackets
			cancelledMapStr = cancelledMapStr.replaceAll("[\\[\\] ]", "");
			if(Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "Cancelled Entries = "  + cancelledMapStr);
			}
			String []ids = cancelledMapStr.split(",");
			for (int i = 0; i<ids.length; i++) {
				try {
					// Only key presence matters (see hasUserCancelled). The -1 value is never
					// read.
					mCanceledNotifications.put(Integer.parseInt(ids[i]), -1);
				}catch(NumberFormatException e) {}	
			}
		}
		
		Logger.d(TAG, "New instance for NotificationTray :: Constructor");
    }

    /**
     * Adds a notification to the list of active notifications.
     * @param d the notification to be added
     */
    private void addNotification(Notification d) {
        // Notifications at or above mMinHighPriorityLevel go to the visible list with flag 1 set.
        // Lower ones go to the recommended list with flag 1 cleared and flag 4 set. Each XOR only
        // runs when the bit is in the opposite state, so it always ends in the stated state.
        // Because flag 4 is set here before performNotificationAdd checks it, low-priority
        // notifications added to the lists never queue a ticker.
        if (d != null) {
            if (d.mPriority >= mMinHighPriorityLevel) {
                // High priority event, should show an tray icon. So it's one
                // of the visible events.
                mVisibleNotifications.add(d);
                
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "Added to visible list: " + d.toString());
                }
                if (!d.checkFlags(1)) {
                	d.mFlags |= 1;
                }
            } else {
                // This is a low priority event that does not show a tray icon.
                // So it'll be added to the library, but not appeared to the UI.
                mRecommendedNotifications.add(d);
                
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "Added to recommended list: " + d.toString());
                }
                if (d.checkFlags(1)) {
                	d.mFlags ^= 1;
                }

                if (!d.checkFlags(4)) {
                	d.mFlags ^= 4;
                }

            }
        }
    }

    /**
     * NotifyObservers() should only be run in the worker thread.
     */
    private void asyncNotifyObservers() {
        // Observable.notifyObservers clears the changed flag. While a post is still pending,
        // hasChanged() stays true, so repeated calls coalesce into one worker-thread notification.
        if (!hasChanged()) {
            setChanged();
            mWorkerHandler.post(mObserverRunnable);
        }
    }

    /**
     * Refresh tray actions should only be run in the worker handler thread.
     * If a refresh action has been scheduled, do not need schedule pending.
     */
    private void asyncRefreshTray() {
        // At most one refresh is pending on the worker handler. refreshTray clears this flag only
        // when it decides not to schedule another.
        if (!mIsRefreshingInSchedule) {
            mIsRefreshingInSchedule = true;

            scheduleNextRefresh();
        }
    }

    /**
     * Ensures the pending intent that does nothing.
     */
    private static synchronized void ensureDoNothingIntent(Context context) {
    	// Built once per process and shared. The methods are static synchronized because the
    	// fields are static.
    	if (sDoNothingIntent == null) {
    		sDoNothingIntent = new NotificationHelperService
				.PendingIntentBuilder(context, 0).getPendingIntent();
    	}
    }

    /**
     * Ensures the pending intent when notification cleared.
     */
    private static synchronized void ensureOnClearIntent(Context context) {
    	if (sOnClearIntent == null) {
    		sOnClearIntent = new NotificationHelperService
				.PendingIntentBuilder(context, 2).getPendingIntent();
    	}
    }
    
    /**
     * Gets the instance of notification tray.
     * @param context the context
     * @return the instance.
     */
    public synchronized static NotificationTray getInstance(Context context) {
        // Lazily created singleton. Only the first caller's context is used.
        if (sInstance == null) {
            sInstance = new NotificationTray(context);
        }

        return sInstance;
    }
    
    /**
     * Gets the visible notification with the highest priority.
     */
    private Notification getMaxPriorityNotification() {
    	// Returns null when no notification is visible. On equal priorities the earliest in the
    	// list wins, since the comparison is strict.
    	Notification maxEvent = null;
    	if(mVisibleNotifications != null && mVisibleNotifications.size() > 0) {
    		maxEvent = mVisibleNotifications.peekFirst();
    		for (Notification ndata : mVisibleNotifications) {
                if (ndata.mPriority > maxEvent.mPriority) {
                	maxEvent = ndata;
                }
            }
    	}
    	return maxEvent;
    }
    
    /**
     * Gets the intent carried by notifcation tray. 
     * 
     * @param context	the context
     * @param owner		the owner
     * @param number	the number of notifications shown
     * @return	the pending intent
     */
    private static synchronized PendingIntent getNotificationIntent(Context context,
    		Notification owner, int number) {
    	// If the Tray icon should render as events.
    	if (number == 1) {
    		// A specified notification on tray drawer 
    		final PendingIntent paintentIntent;
        	// With exactly one visible notification, the intent redirects to that notification's
        	// own content intent.
        	paintentIntent = new NotificationHelperService.PendingIntentBuilder(context,
        			3, owner.mId)
    						.setRedirectIntent(owner.mContentIntent).getPendingIntent();

    		return paintentIntent;
    	}
    	else if (number > 1) {
            PendingIntent paintentIntent;
            
            // For Rtp Buy event it should always clear after click
            if(owner.mId == context.getResources().getInteger(R.integer.ws_ntf_buy_id))
            	paintentIntent =  new NotificationHelperService.PendingIntentBuilder(context,
            			1,	owner.mId).setAutoCancel().getPendingIntent();
            else
            // A specified notification on tray drawer 
           paintentIntent =  new NotificationHelperService.PendingIntentBuilder(context,
        			1,
        			owner.mId).getPendingIntent();
	
    		return paintentIntent;
    	}

    	// If the Tray icon should only render Ticker line.
		return null;
    }
    
    /**
     * Any id other than 202 re-evaluates the memory resident icon. It is shown only when no
     * visible notification remains, and cancelled otherwise.
     */
    private void handleMemoryResidentStates(int id) {
    	if (Logger.isLoggable(TAG, Log.DEBUG)) {
    		Logger.d(TAG, "handleMemeoryresidentstated = "+id);
    	}
    	if (202 != id) {
    		if (getCriticalNotificationCount() == 0) {
    			if (Logger.isLoggable(TAG, Log.DEBUG)) {
    				Logger.d(TAG, "showMemoryResidentIcon");
    			}
    			MemoryResidentUtils.showMemoryResidentIcon(mContext);
    		} else {
    			if (Logger.isLoggable(TAG, Log.DEBUG)) {
    				Logger.d(TAG, "cancelMemoryResidentIcon");
    			}
    			MemoryResidentUtils.cancelMemoryResidentIcon(mContext);
    		}
    	}
    }
    
    /**
     * Adds the event to lists. Named as "perform*", to emphasizes that this
     * operation may reorder elements of lists, may update, may potentially
     * show Ticker later.
     * This method should be always called within a synchronized block.
     * @param event the event
     */
    private void performNotificationAdd(Notification event) {
        // The notification enters the lists only when it meets the visibility threshold and
        // notifications are not disabled by config. Its ticker may still be queued regardless;
        // refreshTray drops tickers below the threshold later.
        if (event.mPriority >= mVisibliePriorityThreshold && 
        		!ConfigManager.getInstance(mContext)
        			.getBooleanConfig(ConfigManager.Configuration.DISABLE_ALL_NOTIFICATION)) {
            addNotification(event);

        }

        // Queues the notification's ticker if flag 4 is not set.
        if (!event.checkFlags(4)) {
            PendingTicker ticker = new PendingTicker();
            ticker.mTickerText = event.mTickerText;
            ticker.mDrawerText = event.mDrawerText;
            ticker.mPriority = event.mPriority;
            ticker.mOwner = event;

            mPendingTickers.add(ticker);
            
            Logger.d(TAG, "Added to pending ticker list");
        }
    }

    /**
     * Removes an event from lists. Named as "perform*", to emphasizes that this
     * operation may reorder elements of lists, may update, may potentially
     * show Ticker later.
     * This method should be always called within a synchronized block.
     * @param event the event
     */
    private void performNotificationRemove(Notification event) {
        if (event.mPriority >= mVisibliePriorityThreshold) {
            removeNotification(event);
            
        }
        // Only one ticker is ever queued per added notification, so the first match is the only
        // one.
        if (!event.checkFlags(4)) {
            final Iterator<PendingTicker> iter = mPendingTickers.iterator();
            while (iter.hasNext()) {
                if (iter.next().mOwner == event) {
                    iter.remove();
                    Logger.d(TAG, "Removed from pending ticker list.");
                    break;
                }
            }
        }

    }

    /**
     * Makes possible tray changes. Should be only called in one thread.
     */
    private void refreshTray() {
        // Tries to pick out a ticker.
        PendingTicker ticker = null;
        // WARNING: Locking notification monitor while updating tray status,
        // should work as long as no reentry for notificaiton tray from the services
        synchronized (NotificationTray.this) {
            // At most one ticker is taken per refresh, so queued tickers are shown one per
            // TRAY_NOTIFICATION_UPDATE_INTERVAL. Tickers below the visibility threshold are
            // discarded until one passes.
            while (!mPendingTickers.isEmpty()) {
                ticker = mPendingTickers.removeFirst();
                
                // filter out tickers with lower priority than our visibility.
                // There is no point showing it anyway
                if (ticker.mPriority >= mVisibliePriorityThreshold) {
                    break;
                }
                ticker = null;
            }

            CharSequence tickerText = null;
            CharSequence drawerText = null;
            if (ticker != null) {
                tickerText = ticker.mTickerText;
                drawerText = ticker.mDrawerText;
            }
            // The count and the max-priority notification both come from mVisibleNotifications. So
            // a count of 1 or more always comes with a non-null notification.
            int nCritical = mVisibleNotifications.size();
            
            Notification maxPriorityNotification = getMaxPriorityNotification();
            
            // The timestamp moves only when the tray actually changed, which paces the next ticker
            // from the last visible change.
            if (updateTrayContent(tickerText, drawerText, nCritical, maxPriorityNotification)) {
                // Updates refresh action time stamp if has updated the tray
                mTrayRefreshTime = System.nanoTime();
                Logger.d(TAG, "Updated refresh time stamp.");
            }

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "Number of pending tickers = " + Integer.toString(mPendingTickers.size())
                        + ", number of visible ntofications = " + Integer.toString(mVisibleNotifications.size()));
            }

            // Decides whether should schedule the next refresh
            if (!mPendingTickers.isEmpty() || (mVisibleNotifications.isEmpty() && ticker != null)) {
                // There are still events need to be shown on Tray, or Previous
                // Ticker has not updated yet.
                scheduleNextRefresh();
            } else {
                // A ticker shown with no visible notifications needs one more refresh. That next
                // pass runs with no ticker and a count of 0 while the tray is showing, and so
                // cancels the ticker-only icon.
                mIsRefreshingInSchedule = false;
            }
            
            if(maxPriorityNotification != null) {
            	handleMemoryResidentStates(maxPriorityNotification.mId);
            }
        }
    }

    /**
     * Removes a notification from the list of active notifications.
     * @param d the notification to be removed
     */
    private void removeNotification(Notification d) {
		this.mNotificationUpdateCallbacks.remove(d.mId);

        if (d != null) {
            if (d.mPriority >= mMinHighPriorityLevel) {
                // High priority event, kept in the visible list.

                mVisibleNotifications.remove(d);
                
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "Removed from visible list: " + d.mTickerText);
                }
            } else {
                // Low priority event, kept in the recommended list.

            	mRecommendedNotifications.remove(d);
                
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "Removed from recommended list: " + d.mTickerText);
                }
            }
        }
    }

    /**
     * Schedules the next refresh tray action by timing.
     */
    private void scheduleNextRefresh() {
        // Computes the time need to schedule, so that refreshes could be
        // performed regularly.
        final long delay = (TRAY_NOTIFICATION_UPDATE_INTERVAL -
            ((System.nanoTime() - mTrayRefreshTime) / 1000000L));

        // Finally, schedule this action.
        mWorkerHandler.postDelayed(mRefreshingRunnable, delay);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "Scheduled next refresh action, delay = " + Long.toString(delay));
        }
    }


    /**
     * Updates tray notification monitor.
     * @param id	the notification id
     * @param event	an event on that notification
     */
    private void updateNotificationMonitor(int id, int event) {
    	// Only event 0 (user cancel) is handled. The cancelled-id set is persisted as its
    	// toString() form, which the constructor parses back.
    	boolean hasUpdated = false;
    	
        switch (event) {
        	case 0:
        		// User cancelled the notification
        		hasUpdated = true;
        		mCanceledNotifications.put(id, -1);
        		SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NOTIFICATION_TRAY, Context.MODE_PRIVATE);
        		preferences.edit().putString(KEY_CANCEL_MAP, mCanceledNotifications.keySet().toString()).commit();
        	break;
        }
		// The listener is held weakly and is skipped if it has been collected.
		if (hasUpdated && this.mNotificationUpdateCallbacks.get(id) != null) {
			NotificationUpdateListener callback = this.mNotificationUpdateCallbacks.get(id).get();
			if (callback != null) {
				callback.onUserAction(event, id);
			}
		}
    }

    /**
     * Tries to update tray content. Tray will only be update only if current
     * content is different from given data.
     * @param ticker ticker
     * @param number the number of notifications current being shown
     * @param notifiction Event represented by tray icon.
     * @return true if the tray has updated as a result of the change, false otherwise.
     */
    private boolean updateTrayContent(CharSequence ticker, CharSequence drawerText, int number,
    		Notification notifiction) {
    	StateManager sm = StateManager.getInstance(mContext);

    	if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "updateTrayContent: ticker = " + (ticker != null ? ticker : "null")
                + ", number = " + Integer.toString(number)
                + ", event = " + (notifiction != null ? notifiction.toString() : "null"));
            Logger.d(TAG, "old status: showing = " + Boolean.toString(mTrayStatus.mIsShowing)
                + ", ticker = " + (mTrayStatus.mTickerText != null ? mTrayStatus.mTickerText : "null")
                + ", number = " + Integer.toString(mTrayStatus.mNumber)
                + ", event = " + (mTrayStatus.mNotification != null ? mTrayStatus.mNotification.toString() : "null"));
        }

        // A non-null ticker always forces an update. Otherwise the tray changes only when the
        // count or represented notification changes, or when it is showing with nothing left to
        // show.
        if (ticker != null || number != mTrayStatus.mNumber || notifiction != mTrayStatus.mNotification
            || (mTrayStatus.mIsShowing && number == 0)) {
            mTrayStatus.mTickerText = ticker;
            mTrayStatus.mDrawerText = drawerText;
            mTrayStatus.mNumber = number;
            mTrayStatus.mNotification = notifiction;
    
            final NotificationManager nman = (NotificationManager)
    				mContext.getSystemService(Context.NOTIFICATION_SERVICE);            
            int icon = R.drawable.shell;
            
            // A count of 0 with a ticker gives a ticker-only icon titled with the product name. A
            // count of 0 with no ticker cancels the tray.
            if (ticker != null || number != 0) {
    	        ensureOnClearIntent(mContext);
    	        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);

                // A represented notification at or above mMinHighPriorityLevel switches to the
                // ishell icon and removes the memory resident icon.
                if (mTrayStatus.mNotification != null && 
                		mTrayStatus.mNotification.mPriority >= mMinHighPriorityLevel) {
                	
                	icon = R.drawable.ishell;
                	builder.setAutoCancel(true);
                	//canel the memory resident icon.
                	MemoryResidentUtils.cancelMemoryResidentIcon(mContext);
                }

            	builder.setSmallIcon(icon);
            	builder.setTicker(mTrayStatus.mTickerText);
            	builder.setDeleteIntent(sOnClearIntent);
            	switch (number) {
                	case 0:
                		// Shows the product name
                		ensureDoNothingIntent(mContext);
								
                		builder.setContentTitle(Product.getString(mContext, "product_name"));
                		builder.setContentText(mTrayStatus.mTickerText);
						builder.setContentIntent(sDoNothingIntent);
						
						Logger.d(TAG, "To show ticker tray icon.");
				
				break;
                	case 1:
                		builder.setContentIntent(getNotificationIntent(mContext, notifiction, number));
                		builder.setContentTitle(mContext.getString(R.string.notification_one));
						builder.setContentText(notifiction.mDrawerText);
						
						Logger.d(TAG, "To show single event tray icon.");
					break;
                    	default:
                    		builder.setContentTitle(mContext.getString(R.string.notification_multiple, number));
    						builder.setContentText(notifiction.mDrawerText);
    						builder.setContentIntent(getNotificationIntent(mContext, notifiction, number));
    						Logger.d(TAG, "To show multi event tray icon.");
    					break;
            		}

                // mIsShowing becomes true even when the post below is skipped, and the method
                // still returns true.
                mTrayStatus.mIsShowing = true;

                // The tray is posted only when notification management is on and the device is not
                // being hidden as lost.
                if (sm.isManageNotificationsON() && !sm.shouldHideAsDeviceLost()) {

                    if (StateManager.getInstance(mContext).isWearMainSettingsEnabled()) { 
                        // With wear settings enabled, a 10x10 single-colour bitmap is passed to
                        // the builder. Otherwise builder.setLocalOnly(true) is set.
                        Bitmap    bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.rgb(240, 52, 47));
                        builder.extend(new NotificationCompat.WearableExtender().setBackground(bitmap));
                    }
                    else {
                        builder.setLocalOnly(true);
                    }
                    nman.notify(TRAY_NOTIFICATION_ID, builder.build());
                    
                }
            } else {
                mTrayStatus.mIsShowing = false;
                nman.cancel(TRAY_NOTIFICATION_ID);
            	Logger.d(TAG, "Cancled tray icon.");
            }
            
            return true;
        }

        return false;
    }
    
    /**
     * Cancels the notification
     */
    public void cancel(int id){
    	cancel(id, false);
    }

    /**
     * Cancels the notification
     */
    public void cancel(int id, boolean isUserCancel) {
        synchronized(NotificationTray.this) {
        	// The user cancel is recorded and its listener told before the removal below.
        	// removeNotification drops the listener for this id, so the reverse order would lose
        	// the callback.
        	if (isUserCancel) {
        		updateNotificationMonitor(id, 0);
        	}
            // Gets the managed notification object for state checking
            final Notification d = mManagedNotifications.remove(id);
            if (d != null) {
                performNotificationRemove(d);
                
                // Observers and the tray are only touched for notifications that were visible
                // under the current threshold.
                if (d.mPriority >= mVisibliePriorityThreshold) {
                    // Notification has been cancelled, so notify observers
                    // asynchronously.
                    asyncNotifyObservers();
                    
                    // If monitor is showing tray, try to update it.
                    if (mTrayStatus.mIsShowing) {
                        asyncRefreshTray();
                    }
                }
                
                handleMemoryResidentStates(id);

            }
        }
    }

    /**
     * Cancels all notifications.
     */
    public void cancelAll() {
        synchronized(NotificationTray.this) {
            // Listeners and the persisted cancel map are left as they are.
            mManagedNotifications.clear();
            
            mVisibleNotifications.clear();
            mRecommendedNotifications.clear();

            mPendingTickers.clear();
       
            // All notifications has been cancelled, so notify observers
            // asynchronously.
            asyncNotifyObservers();

            // Forces the tray to be refreshed.
            mTrayStatus.mIsShowing = true;
            // mIsShowing was forced true just above, so a refresh with a count of 0 and no ticker
            // passes updateTrayContent's check and cancels the tray icon.
            asyncRefreshTray();
        }
    }
    
    /**
     * Cancels all critical notifications.
     */
    public void cancelAllCriticalNotification() {
        final NotificationManager nman = (NotificationManager)
    							mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // This cancels every notification this app has posted, not only the tray one. Internal
        // lists and mTrayStatus are not changed.
        nman.cancelAll();
    }
    
    /**
     * called to clear the cancel logs
     */
    public synchronized void clearCancelMap() {
    	Logger.d(TAG, "Cleaning all preferences....");
    	// The in-memory set and the stored key are both cleared, so hasUserCancelled returns false
    	// for every id afterwards.
    	this.mCanceledNotifications.clear();
		SharedPreferences preferences =  mContext.getSharedPreferences(PREFS_NOTIFICATION_TRAY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(KEY_CANCEL_MAP);
		editor.commit();
    }

    /**
     * Gets the number of critical notifications.
     * @return number of critical notifications
     */
    public int getCriticalNotificationCount() {
    	synchronized(NotificationTray.this) {
            return mVisibleNotifications.size();
    	}
    }
    
    /**
     * Gets min critical notification priority.
     */
    public int getMinNotificationPriority() {
    	return mMinHighPriorityLevel;
    }

    /**
     * Gets the number of notifications.
     * @return number of notifications
     */
    public int getNotificationCount() {
        synchronized(NotificationTray.this) {
            return mVisibleNotifications.size() + mRecommendedNotifications.size();
        }
    }
    
    /**
     * Gets all notifications.
     * @return all notifications
     */
    public Notification[] getNotifications() {
        synchronized(NotificationTray.this) {
            // Sets up the list for presenting all list content.
            LinkedList<Notification> wholeList = new LinkedList<Notification>();
            wholeList.addAll(mVisibleNotifications);
            wholeList.addAll(mRecommendedNotifications);

            return wholeList.toArray(new Notification[wholeList.size()]);
        }
    }

    /**
     * Check if user has cancelled the notification
     */
    public boolean hasUserCancelled(int id) {
    	Integer cancelledId  = mCanceledNotifications.get(id);
    	
    	return (cancelledId != null);
    }
    
    /**
     * Issues a temporary notification.
     * @param priority priority value of this notification
     * @param tickerText the ticker of the notification.
     */
    public void notify(int priority, CharSequence tickerText) {
    	
        // Tickers below mMinTickerPriorityLevel are dropped without touching the tray.
        if (priority >= mMinTickerPriorityLevel ) {
	        synchronized(NotificationTray.this) {
	            // Adds ticker to list, cause following refresh action
	        	// will consider a potential new pending ticker.
	            PendingTicker ticker = new PendingTicker();
	            ticker.mTickerText = tickerText;
	            ticker.mDrawerText = tickerText;
	            ticker.mPriority = priority;
	            ticker.mOwner = null;
	            
	            mPendingTickers.add(ticker);
	            if (Logger.isLoggable(TAG, Log.DEBUG)) {
	                Logger.d(TAG, "Added to pending ticker list: p = " + Integer.toString(priority)
	                    + ", text = " + tickerText);
	            }
	            
	            asyncRefreshTray();
	        }	      
        }
    }
    
    /**
     * Posts an event.
     * @param event the event
     */
    public void notify(Notification event) {
    	notify(event, null);
    }


    /**
     * Notification notify API.
     * 
     * @param event the notification estabilished by application.
     * @param callback the listener for user actions on the notification.
     */
    public void notify(Notification event, WeakReference<NotificationUpdateListener> callback) {
    	
    	// The clone, not the caller's object, is what gets stored, listed and matched by identity
    	// in the ticker queue.
    	Notification eventClone = event.clone();
        // Tries to update content of list.
        synchronized(NotificationTray.this) {
            // A notification with the same id replaces the earlier one, and the earlier one is
            // removed from the lists and ticker queue first.
            final Notification previous = mManagedNotifications.put(eventClone.mId, eventClone);

            // Removes the previous notification with the same id.
            if (previous != null) {
            	performNotificationRemove(previous);
            }

        	// Effectively adds events to internal list.
        	performNotificationAdd(eventClone);
        	
        	// The callback is stored only after the previous notification is removed, because
        	// removeNotification drops the callback for this id. A callback whose referent is
        	// already collected is not stored.
        	if (null != callback && null != callback.get()) {
        		this.mNotificationUpdateCallbacks.put(eventClone.mId, callback);
        	}
            
            // If notification update is high priority, then need to notify observers
            if (eventClone.mPriority >= mVisibliePriorityThreshold || (previous != null
                	&& previous.mPriority >= mVisibliePriorityThreshold)) {
                // Notification has been added, so notify observers
                // asynchronously.
                asyncNotifyObservers();
            }

            // We always attempt to refresh the tray
            asyncRefreshTray();
        }
    }

    /**
     * Called when tray icon disappeared, mark state of tray as hidden. 
     */
    void onTrayCleared() {
        synchronized(NotificationTray.this) {
            // Once the tray is marked hidden, cancel and setVisibliePriorityThreshold skip
            // refreshing it. A later refresh with a count of 0 does not cancel it again.
            mTrayStatus.mIsShowing = false;
        }
    }
    
    /**
     * Resets user cancelled action
     * @param id the ID if the notification user cancelled
     */
    public synchronized void resetUserCancel(int id) {
    	// The remaining ids are persisted in the same "[a, b]" form that the constructor parses.
    	mCanceledNotifications.remove(id);
		SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NOTIFICATION_TRAY, Context.MODE_PRIVATE);
		preferences.edit().putString(KEY_CANCEL_MAP, mCanceledNotifications.keySet().toString()).commit();
    }
    
    /**
     * Sets the threshold of visible priority. Only events with priorities
     * greater than or equals to {@code priority} should be visible in
     * notification drawer.
     * @param priority
     */
    public void setVisibliePriorityThreshold(int priority) {
        // Attempt to get content again.
        synchronized(NotificationTray.this) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "setVisibliePriorityThreshold() old = "
                    + Integer.toString(mVisibliePriorityThreshold)
                    + ", new = " + Integer.toString(priority));
            }

            // Setting the same threshold again does nothing. A change rebuilds both lists from
            // mManagedNotifications.
            if (priority != mVisibliePriorityThreshold) {
                mVisibliePriorityThreshold = priority;
                
                final int oldVisbleCount = mVisibleNotifications.size();
                final int oldRecommendedCount = mRecommendedNotifications.size();
                mVisibleNotifications.clear();
                mRecommendedNotifications.clear();

                // Re-adds the managed notifications that pass the new threshold,
                // ordered by timestamp.
                for (Map.Entry<Integer, Notification> element : mManagedNotifications.entrySet()) {
                    // Notifications below the new threshold stay managed but leave both lists.
                    // They return when the threshold is lowered again.
                    Notification evt = element.getValue();
                    if (evt.mPriority >= mVisibliePriorityThreshold) {
                        // Effectively adds event to list.
                        boolean isFound = false;
                        for (ListIterator<Notification>
                            iter = mVisibleNotifications.listIterator();
                            evt.mPriority >= mMinHighPriorityLevel && iter.hasNext();) {
                            if (iter.next().mTimeStamp > evt.mTimeStamp) {
                                iter.add(evt);
                                isFound = true;
                                evt = null;
                                break;
                            }
                        }
                        if (!isFound) {
                            for (ListIterator<Notification>
                            iter = mRecommendedNotifications.listIterator();
                            evt.mPriority < mMinHighPriorityLevel && iter.hasNext();) {
                                if (iter.next().mTimeStamp > evt.mTimeStamp) {
                                    iter.add(evt);
                                    isFound = true;
                                    evt = null;
                                    break;
                                }
                            }
                        }
                        // A notification not placed by either timestamp scan goes through
                        // addNotification, which picks its list by mMinHighPriorityLevel.
                        if (evt != null) {
                            // Effectively adds events to internal list.
                            addNotification(evt);
                        }
                    }
                }
                
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "setVisibliePriorityThreshold() oldVisbleCount = "
                        + Integer.toString(oldVisbleCount)
                        + ", newVisbleCount = " 
                        + Integer.toString(mVisibleNotifications.size()));
                }

                // If visible priority threshold has changed, something is ready
                // to show to user, notify observers asynchronously.
                if (oldVisbleCount != mVisibleNotifications.size()
                    || oldRecommendedCount != mRecommendedNotifications.size()) {
                    // Notifies UI if visible elements has changed.
                    asyncNotifyObservers();

                    // If monitor is showing tray, refresh it.
                    if (mTrayStatus.mIsShowing) {
                        asyncRefreshTray();
                    }
                }
            }
        }
    }
}
