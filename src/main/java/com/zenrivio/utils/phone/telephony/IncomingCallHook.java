/*
 * Watches the call state on each active SIM and passes ringing, answered and ended events down a
 * priority-ordered chain of Intercepter objects. getInstance hands out one shared instance, and
 * release tears it down when the reference count returns to zero. Call-state listening and the
 * UnblockedCallMonitor run only while the chain is non-empty: the first registered intercepter
 * starts them and removing the last one stops them. While a call rings, the hook can lower the
 * ring volume and turn off vibration, restoring both when no intercepter takes the call or when
 * the call ends.
 */
package com.zenrivio.utils.phone.telephony;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.intel.android.log.Logger;
import com.zenrivio.reminder.reject.UnblockedCallMonitor;
import com.zenrivio.utils.ReflectUtils;
import com.zenrivio.utils.ref.Referencable;
import com.zenrivio.utils.ref.Reference;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.ListIterator;

class IncomingCallHook implements Referencable {
	/**
	 * Each callback returns true to let the event go on to the next intercepter and false to stop
	 * it there. For onRinging, false also marks the call as intercepted, so the ringer stays
	 * lowered until the call ends.
	 */
	public static interface Intercepter {
		int NORMAL_PRIORITY = 0;

		int getPriority();
		boolean onRinging(String origin);
		boolean onAnswered(String origin);
		boolean onEnded(String origin);
	}

	private static final String TAG = "IncomingCallHook";

	private static IncomingCallHook sInstance = null;

	private final LinkedList<Intercepter> mIntercepterChain = new LinkedList<Intercepter>();
	/**
	 * When true, slientRing lowers the ringer on every ringing call; it is set through
	 * setInterceptingRingerMode.
	 */
	private boolean mSlientDuringIntercepting = false;
	
	protected final TelephonyManager mTelephonyManager;
	protected final AudioManager mAudioManager;
	
	private int mVibrate;
	private Context mAppContext;
	/**
	 * Starts at zero. addRef raises it, and release closes the hook when it drops back to zero.
	 */
	private int mReference = 0;
	/**
	 * mVibrate and mRingVolume hold the settings saved by slientRing. mSilented marks a pending
	 * restore, so resumeRing acts only once per silencing.
	 */
	private boolean mSilented = false;
	private int mRingVolume = -1;
	private final UnblockedCallMonitor mUnblockedCallMonitor;
	
	/**
	 * Holds one slot per SIM. A slot stays null when that SIM had no subscriber ID or its setup
	 * failed, and every loop over the array skips null slots.
	 */
	private PhoneStateListener[] mPhoneStateListener;

	private static class StateListener extends PhoneStateListener {
		/**
		 * The reference is weak so that the listener, once handed to TelephonyManager, does not
		 * keep the hook alive; events that arrive after the hook is collected are dropped.
		 */
		private final WeakReference<IncomingCallHook> mHook;

		public StateListener(IncomingCallHook hook) {
			mHook = new WeakReference<IncomingCallHook>(hook);
		}
		
		public StateListener(IncomingCallHook hook, int subId) {
			// From KitKat on, the hidden subscription field is set by reflection so that this
			// listener follows one SIM. If neither field name exists, getSubIdField returns null,
			// the set throws, and only a warning is logged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				try {
					Field fld = getSubIdField();
					fld.set(this, subId);
				} catch (Exception e) {
					Logger.warn(TAG, "Doesn't support phone state listener for multi-SIM yet");
				}
			}
			
			mHook = new WeakReference<IncomingCallHook>(hook);
		}
		
		private Field getSubIdField() {
			Field field = null;
			try {
				field = PhoneStateListener.class.getDeclaredField("mSubId");
				field.setAccessible(true);
			} catch (NoSuchFieldException e) {
			}
			if (field == null) {
				try {
					field = PhoneStateListener.class.getDeclaredField("mSubscription");
					field.setAccessible(true);
				} catch (NoSuchFieldException e) {
				}
			}
			return field;
		}

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			IncomingCallHook hook = mHook.get();
			if (hook != null) {
				// IDLE maps to ended, OFFHOOK to answered and RINGING to ringing; any other state
				// is ignored.
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					hook.onCallEnded(incomingNumber);
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					hook.onCallAnswered(incomingNumber);
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					hook.onCallRinging(incomingNumber);
					break;
				} // switch
			} // if
		}
	}

	public static Reference<IncomingCallHook> getInstance(Context appContext) {
		// The instance is created on first use under the class lock, which release also takes
		// before it clears sInstance.
		synchronized (IncomingCallHook.class) {
			if (sInstance == null) {
				sInstance = new IncomingCallHook(appContext);
			}

			return new Reference<IncomingCallHook>(sInstance);
		}
	}
	
	private static int getSimCount(Context context) {
		int simCount = 1; // Assume at least one SIM in phone
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// The hidden getSimCount method is called by reflection, and any failure keeps the
			// default of one SIM.
			simCount = (Integer) ReflectUtils.invokeMethod(tm, "getSimCount", null);
		} catch (Exception e) {
		}
		return simCount;
	}
	
	private static final int getSubId(final int slotId) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		int subid;
		// After Lollipop the hidden getSubId returns int[], and earlier it returns long[]. Only
		// the first ID for the slot is used; an empty array throws, which initStateListener
		// catches for that slot.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			int[] subIdArray =  (int[]) ReflectUtils.invokeMethod("android.telephony.SubscriptionManager",
					"getSubId",
					new Class[]{ int.class },
					new Object[] { slotId });
			subid = subIdArray[0];
		} else {
			long[] subIdArray =  (long[]) ReflectUtils.invokeMethod("android.telephony.SubscriptionManager",
					"getSubId",
					new Class[]{ int.class },
					new Object[] { slotId });
			subid = (int) subIdArray[0];
		}
		
		return subid;
	}
	
	private void initStateListener(Context context) {
		// One SIM gets a plain listener, while more than one gets a listener bound to each slot's
		// subscription. A count of zero leaves an empty array, so nothing is listened to.
		int simCount = getSimCount(context);
		
		mPhoneStateListener = new PhoneStateListener[simCount];
		if (simCount == 1) {
			mPhoneStateListener[0] = new StateListener(this);
		} else if (simCount > 1) {
			for (int i=0; i < mPhoneStateListener.length; i++) {
				try {
					int subId = getSubId(i);
				    Object obj = context.getSystemService(Context.TELEPHONY_SERVICE);
					String subscriberId = null;
					// getSubscriberId takes an int subscription ID after Lollipop and a long one
					// before, which matches the split in getSubId.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
						subscriberId = (String) ReflectUtils.invokeMethod(obj, "getSubscriberId", new Class[] { int.class }, new Object[] { subId });
					else
						subscriberId = (String) ReflectUtils.invokeMethod(obj, "getSubscriberId", new Class[] { long.class }, new Object[] { subId });
					if (!TextUtils.isEmpty(subscriberId)) {
						mPhoneStateListener[i] = new StateListener(this, getSubId(i));
					}
				} catch (Exception e){
					Logger.debug(TAG, e.getMessage(), e);
				}
			}
		}
	}

	protected IncomingCallHook(Context appContext) {
		mAppContext = appContext.getApplicationContext();
		mTelephonyManager = (TelephonyManager) mAppContext.getSystemService(Context.TELEPHONY_SERVICE);
		mAudioManager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
		mUnblockedCallMonitor = new UnblockedCallMonitor(mAppContext);
		// The listeners are created here but are not registered until the first intercepter
		// arrives.
		initStateListener(mAppContext);
	}

	private void registerIntercepterSub() {
		for (PhoneStateListener listener : mPhoneStateListener) {
			if (listener != null)
				mTelephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}
	
	
	@Override
	public void addRef() {
		synchronized (this) {
			mReference++;
		}
	}

	/**
	 * Acts only while intercepters exist, because listening and the monitor are active only then.
	 */
	protected void close() {
		if (!mIntercepterChain.isEmpty()) {
			for (PhoneStateListener listener : mPhoneStateListener) {
				if (listener != null)
					mTelephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
			}
			mIntercepterChain.clear();
			mUnblockedCallMonitor.stop();
		}
	}

	public boolean endCall() {
		// Returns false when both ways of ending the call fail; their exceptions are swallowed,
		// not logged.
		boolean result = false;

		try {
			// endCall and silenceRinger are gone from ITelephony on later Android, so they are looked
			// up by name; where endCall is missing, the telecom service ends the call (API 28 on).
			result = (Boolean) ITelephony.class.getMethod("endCall").invoke(getITelephony());
		} catch (Exception e) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					result = ((TelecomManager) mAppContext.getSystemService(Context.TELECOM_SERVICE)).endCall();
				}
			} catch (Exception e2) {
			}
		}

		return result;
	}

	@Override
	public void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * Returns a snapshot, so callbacks run outside the lock and can register or unregister without
	 * disturbing the loop. It returns null when the chain is empty.
	 */
	protected Intercepter[] getAllIntercepter() {
		Intercepter[] intercepters = null;

		synchronized (this) {
			if (!mIntercepterChain.isEmpty()) {
				intercepters = mIntercepterChain.toArray(new Intercepter[mIntercepterChain.size()]);
			}
		}

		return intercepters;
	}

	protected ITelephony getITelephony() throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException {
		// getITelephony is a hidden TelephonyManager method reached by reflection on the runtime
		// class, and reflection failures propagate to the caller.
		Method method = mTelephonyManager.getClass().getDeclaredMethod("getITelephony");
		method.setAccessible(true);
		return ITelephony.class.cast(method.invoke(mTelephonyManager));
	}

	protected void onCallAnswered(String origin) {
		Intercepter[] intercepters = getAllIntercepter();
		if (intercepters != null) {
			for (Intercepter i : intercepters) {
				if (!i.onAnswered(origin)) break;
			}
		}
	}

	protected void onCallEnded(String origin) {
		Intercepter[] intercepters = getAllIntercepter();

		// The ringer is restored before intercepters hear about the end, so a call that was
		// intercepted while ringing gets its volume back here.
		resumeRing();

		if (intercepters != null) {
			for (Intercepter i : intercepters) {
				if (!i.onEnded(origin)) break;
			}
		}
	}

	protected void onCallRinging(String origin) {
		// The ringer is lowered before the intercepters are asked, so it stays quiet while they
		// decide.
		slientRing();
		Intercepter[] intercepters = getAllIntercepter();

		boolean intercepted = false;
		if (intercepters != null) {
			for (Intercepter i : intercepters) {
				if (!i.onRinging(origin)) {
					intercepted = true;
					break;
				}
			}
		}
		// No intercepter stopped the call, so the ringer comes back and the call is passed to
		// mUnblockedCallMonitor.
		if (!intercepted) {
			resumeRing();
			mUnblockedCallMonitor.onCallIncoming(origin);
		}
	}

	/**
	 * Stops every current listener, rebuilds the listeners for the current SIM layout, and listens
	 * again only if intercepters are registered.
	 */
	void redoRegisterIntercepter() {
		for (PhoneStateListener listener : mPhoneStateListener) {
			if (listener != null)
				mTelephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		}
		
		initStateListener(mAppContext);
		if (!mIntercepterChain.isEmpty()) {
			registerIntercepterSub();
		}
	}
	
	public void registerIntercepter(Intercepter intercepter) {
		synchronized (this) {
			// Duplicates are ignored, and the chain is kept in descending priority. The new
			// intercepter goes before the first one whose priority is not higher than its own, so
			// among equals the newest runs first. For example, with priorities [10, 0], adding 5
			// gives [10, 5, 0], and adding another 0 puts it ahead of the old 0.
			if (!mIntercepterChain.contains(intercepter)) {
				ListIterator<Intercepter> iter = mIntercepterChain.listIterator();

				while (iter.hasNext()) {
					Intercepter i = iter.next();
					if (intercepter.getPriority() >= i.getPriority()) {
						// Steps back so that add inserts before the element just visited; if the
						// loop ends without a break, add appends at the tail.
						iter.previous();
						break;
					}
				}

				iter.add(intercepter);

				// A size of one means the chain was empty, so this is the first intercepter and
				// listening starts.
				if (1 == mIntercepterChain.size()) {
					registerIntercepterSub();
					mUnblockedCallMonitor.start();
				}
			}
		}
	}

	@Override
	public void release() {
		// The class lock is taken first, as getInstance does, so a getInstance waiting on that
		// lock sees sInstance cleared and builds a fresh instance.
		synchronized (IncomingCallHook.class) {
			synchronized (this) {
				if (--mReference == 0) {
					close();
					if (this == sInstance) {
						sInstance = null;
					}
				}
			}
		}
	}

	void resumeRing() {
		synchronized (this) {
			if(mSilented) {
				try{
					// The volume is restored only if it had been lowered, which means the saved
					// level was above 1. For example a saved 7 goes back to 7, while a saved 1 is
					// left alone.
					if (mRingVolume > 1)
						mAudioManager.setStreamVolume(AudioManager.STREAM_RING, mRingVolume, 0);
					mSilented = false;
					mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, mVibrate);
					if(Logger.isLoggable(TAG, Log.DEBUG))
						Logger.debug(TAG, "slient ring: mVibrate = " + mVibrate + " mRingVolume = " + mRingVolume);
				}catch(Exception e){
					Logger.debug(TAG, "resumeRing()", e);
				}
			}
		}
	}
	
	public void setInterceptingRingerMode(boolean mode) {
		synchronized(this) {
			mSlientDuringIntercepting = mode;
		}
	}

	public void silenceCall() {
		// silenceRinger is looked up by name on the hidden interface, and any failure is ignored
		// without being reported.
		try {
			ITelephony.class.getMethod("silenceRinger").invoke(getITelephony());
		} catch (Exception e) {
		}
	}

	void slientRing() {
		synchronized (this) {
			if(mSlientDuringIntercepting) {
				try{
					// The current vibration setting and ring volume are saved for resumeRing
					// before they are changed.
					mVibrate = mAudioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
					mAudioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
					mRingVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
					// The volume drops to 1 rather than 0, and only when it is higher; a volume of
					// 7 becomes 1.
					if (mRingVolume > 1)
						mAudioManager.setStreamVolume(AudioManager.STREAM_RING, 1, 0);
					mSilented = true;
					if(Logger.isLoggable(TAG, Log.DEBUG))
						Logger.debug(TAG, "slient ring: mVibrate = " + mVibrate + " mRingVolume = " + mRingVolume);
				}catch(Exception e){
					Logger.debug(TAG, "slientRing()", e);
				}
			}
		}
	}

	public void unregisterIntercepter(Intercepter intercepter) {
		synchronized (this) {
			mIntercepterChain.remove(intercepter);

			// Removing the last intercepter stops listening on every SIM and stops the monitor.
			if (mIntercepterChain.isEmpty()) {
				for (PhoneStateListener listener : mPhoneStateListener)
					if (listener != null)
						mTelephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
				mUnblockedCallMonitor.stop();
			}
		}
	}
}
