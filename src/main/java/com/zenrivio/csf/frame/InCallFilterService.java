/*
 * Filters incoming calls, choosing between the local and roaming rule settings by the phone's
 * current network state. The frame creates it through its public no-argument constructor and calls
 * open on the frame's worker thread. open builds one IncomingCallFilter, whose observer logs
 * blocked numbers to the call-log service, one number strategy, and two settings monitors that
 * differ only in their rules key. A service-state listener then calls setCurrentStrategy, which
 * reopens the base filter with the matching monitor whenever roaming status changes.
 */
package com.zenrivio.csf.frame;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.zenrivio.csf.core.IncomingCallFilter;

public class InCallFilterService extends AbsFirewallFilter<IncomingCallFilter, NumberFilterStrategy> {
	protected static final String URI = "com.zenrivio.csf.incallfilter";
	
	/**
	 * These keys hold the same strings as FirewallFrame's incoming-call, anonymous and roaming
	 * setting names, so both read the same preference entries.
	 */
	protected static final String SETTING_RULES = "CSF_INCOMING_CALLS_RULES";
	protected static final String SETTING_ANONYMOUS = "CFW_INCOMING_CALL_ANONYMOUS";
	
	protected static final String SETTING_ROAMING_RULES = "CSF_ROAMING_CALLS_RULES";
	

    private static final int NETWORK_STATUS_NOTSET = 0;
    private static final int NETWORK_STATUS_LOCAL = 1;
    private static final int NETWORK_STATUS_ROAMING = 2;
	
    /**
     * Stays NOTSET only until the first setCurrentStrategy call, because getCurrentNetworkService
     * never returns NOTSET.
     */
    private int mNetworkStatus = NETWORK_STATUS_NOTSET;

    private IncomingCallFilter mInComingCallsFilter;
	private NumberFilterStrategy mInComingCallsStrategy;
	
	private FilterSettingsMonitor mLocalSettingsMonitor;
	private FilterSettingsMonitor mRoamingSettingsMonitor;
    
    public InCallFilterService() {
    	super(URI);
    }
    
    @Override
    public void close() {
        // Stop listening first so that a service-state callback cannot reopen the base filter
        // during teardown. The null check covers an open that failed before the listener was
        // created.
        if (mNetworkServicesListener != null) {
            mTelephonyManager.listen(mNetworkServicesListener, PhoneStateListener.LISTEN_NONE);
        }
        super.close();
        mFilter.close();
    }

    private TelephonyManager mTelephonyManager;
    private NetworkServicesListener mNetworkServicesListener;
    
    /**
     * Only a change of status does anything. For example, the first call moves NOTSET (0) to LOCAL
     * (1) and opens with the local monitor; a later roaming state moves 1 to 2, so the base is
     * closed and reopened with the roaming monitor; repeated callbacks in the same state are
     * ignored.
     */
    void setCurrentStrategy() {
    	int status = getCurrentNetworkService();
    	
    	if (mNetworkStatus != status) {
    		// Nothing is open yet on the first call, so the base is closed only when switching
    		// away from an earlier state.
    		if (mNetworkStatus != NETWORK_STATUS_NOTSET) {
    			super.close();
    		}
    		
    		mNetworkStatus = status;
    		
    		switch (mNetworkStatus) {
    		case NETWORK_STATUS_LOCAL:
    	    	// Both cases reuse the same filter and strategy; only the settings monitor
    	    	// differs, and the enabled flag is reapplied after reopening.
    	    	super.open(mInComingCallsFilter, mInComingCallsStrategy, mLocalSettingsMonitor);
    	        mFilter.setFilterStrategy(isFeatureEnabled() ? mStrategy : null);
    		break;
    		case NETWORK_STATUS_ROAMING:
    	    	super.open(mInComingCallsFilter, mInComingCallsStrategy, mRoamingSettingsMonitor);
    	        mFilter.setFilterStrategy(isFeatureEnabled() ? mStrategy : null);
    		break;
    		}
    	}
    }
    
    int getCurrentNetworkService() {
    	return mTelephonyManager.isNetworkRoaming() ? NETWORK_STATUS_ROAMING : NETWORK_STATUS_LOCAL;
    }
    private class NetworkServicesListener extends PhoneStateListener {
    	
    	@Override
        public void onServiceStateChanged(ServiceState serviceState) {
    		InCallFilterService.this.setCurrentStrategy();
    	}
    }
    
    /**
     * {@inheritDoc}
     * @see com.zenrivio.csf.frame.FirewallService#open(FirewallFrame)
     */
    @Override
    public void open(FirewallFrame frame) {
    	Context context = frame.getApplicationContext();
    	
    	// acquireService runs inline here because open already executes on the frame's worker
    	// thread; it creates the call-log service if it does not exist yet.
    	mInComingCallsFilter = new IncomingCallFilter(context, new FilterObserver((CallLogService)frame.acquireService(FirewallFrame.Service.CallLog)));
    	mInComingCallsStrategy = NumberFilterStrategy.getInCallFilterStrategy(frame);
    	
    	mLocalSettingsMonitor = new FilterSettingsMonitor(this, 
    			  context,
    			  context.getSharedPreferences("csf.settings", 0),
    			  SETTING_RULES, 
    			  SETTING_ANONYMOUS, 
    			  FirewallFrame.SETTING_WHITELIST_INCLUDE_CONTACTS);

    	mRoamingSettingsMonitor = new FilterSettingsMonitor(this, 
    			  context,
    			  context.getSharedPreferences("csf.settings", 0),
    			  SETTING_ROAMING_RULES, 
    			  SETTING_ANONYMOUS, 
    			  FirewallFrame.SETTING_WHITELIST_INCLUDE_CONTACTS);
    	
    	mTelephonyManager = (TelephonyManager) frame.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
    	
    	mNetworkServicesListener = new NetworkServicesListener();
    	mTelephonyManager.listen(mNetworkServicesListener, PhoneStateListener.LISTEN_SERVICE_STATE);
    	
    	// Selects the local or roaming settings once now; later switches come from the listener.
    	setCurrentStrategy();
        
    }
    
    /**
     * {@inheritDoc}
     * @param enabled
     * @see com.zenrivio.csf.frame.AbsFirewallFilter#setFeatureEnable(boolean)
     */
    @Override
    public void setFeatureEnable(boolean enabled) {
    	super.setFeatureEnable(enabled);
    	mFilter.setFilterStrategy(isFeatureEnabled() ? mStrategy : null);
    }
    /**
     * Inherits {@link IncomingCallFilter.Observer}, 
     * providing incall-log specific {@link #onBlocked} method.
     * <p>
     * 
     * @see IncomingCallFilter, IncomingCallFilter.Observer
     */
    private static class FilterObserver implements IncomingCallFilter.Observer {
    	private final CallLogService mLog;
    	
    	FilterObserver(CallLogService mLog) {
    		this.mLog = mLog;
    	}
    	
    	/**
    	 * {@inheritDoc}
    	 * @see com.zenrivio.csf.core.IncomingCallFilter.Observer#onBlocked(java.lang.String)
    	 */
    	@Override
    	public void onBlocked(String number) {
    		// Each blocked caller number is written to the shared call-log service.
    		mLog.add(number, 0);
    	}
    }
}
