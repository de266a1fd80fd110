package com.zenrivio.utils.phone.telephony;

import android.content.Context;

import com.zenrivio.utils.ref.Reference;

/**
 * <p>Easy intercepter for incoming calls.</p>
 * <p>An application should extend this class and override the callbacks it wants to handle,
 *    like {@link #onRinging(String)}. It can then act on the current call through methods
 *    like {@link #endCall()} or {@link #silenceCall()}.</p>
 */
public class IncomingCallIntercepter implements IncomingCallHook.Intercepter{
  private final int mPriority;
  private final Reference<IncomingCallHook> mHook;
  
  /**
   * <p>Constructor for intercepter with the normal priority. You should close this intercepter
   *    after you have done using it.</p>
   * @param context the enclosing application context.
   * @see #IncomingCallIntercepter(Context, int)
   */
  public IncomingCallIntercepter(Context context){
      // Zero is used as the normal priority.
      this(context, 0);
  }
  
  /**
   * <p>Constructor for intercepter. You should close this intercepter after you have done
   *    using it.</p>
   * @param context the enclosing application context.
   * @param priority the priority of the incoming call intercepter.
   */
  public IncomingCallIntercepter(Context context, int priority){
      mPriority = priority;
      // Each intercepter takes its own reference on the shared hook and registers itself at once,
      // so callbacks can arrive from this point on.
      mHook = IncomingCallHook.getInstance(context);
      mHook.get().registerIntercepter(this);
  }
  
  /**
   * <p>Close the intercepter and stop handling incoming calls.</p>
   */
  public void close(){
      // Unregister before releasing. The release gives up this intercepter's hold on the shared
      // hook, so mHook must not be used after close().
      mHook.get().unregisterIntercepter(this);
      mHook.release();
  }
  
  /**
   * <p>End the current incoming call.</p>
   * @return true to stand for success.
   */
  public boolean endCall(){
      // Acts on whatever call the shared hook currently tracks, and passes the hook's result
      // through.
      return mHook.get().endCall();
  }
  
  /**
   *<p> Get the Intercepter's priority.</p>
   * @return int the intercepter's priority.
   */
  @Override
  public int getPriority() {
      return mPriority;
  }
  
  /*
   * (non-Javadoc)
   * @see com.zenrivio.utils.phone.telephony.IncomingCallHook.Intercepter#onAnswered(java.lang.String)
   */
  @Override
  public boolean onAnswered(String phoneNumber) {
      // The default callbacks take no action and return true. Subclasses override only the events
      // they handle.
      return true;
  }
  
  /*
   * (non-Javadoc)
   * @see com.zenrivio.utils.phone.telephony.IncomingCallHook.Intercepter#onEnded(java.lang.String)
   */
  @Override
  public boolean onEnded(String phoneNumber) {
      return true;
  }
  
  /*
   * (non-Javadoc)
   * @see com.zenrivio.utils.phone.telephony.IncomingCallHook.Intercepter#onRinging(java.lang.String)
   */
  @Override
  public boolean onRinging(String phoneNumber) {
      return true;
  }

  /**
   * <p>Set whether the hook is intercepting the ringer mode.</p>
   * @param isUnder whether the intercepting ringer mode is active or non-active.
   */
  public void setInterceptingRingerMode(boolean isUnder){
      mHook.get().setInterceptingRingerMode(isUnder);
  }
  
  /**
   * <p>Silence the current phone call.</p>
   */
  public void silenceCall(){
      mHook.get().silenceCall();
  }
}
