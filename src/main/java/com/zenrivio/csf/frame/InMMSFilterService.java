/*
 * Filters incoming MMS messages under the SMS/MMS rules setting and logs each blocked message to
 * the call-log service. The frame creates it reflectively and calls open on the frame's worker
 * thread. open hands the filter, a strategy from the same factory the SMS filter uses, and a
 * settings monitor to the base class, then installs that strategy only while the feature is
 * enabled. close shuts down the base before the filter itself.
 */
package com.zenrivio.csf.frame;

import android.content.Context;

import com.zenrivio.csf.core.IncomingMMSFilter;
import com.zenrivio.utils.message.MMSMessage;

class InMMSFilterService extends AbsFirewallFilter<IncomingMMSFilter, MessageFilterStrategy> {
	protected static final String URI = "com.zenrivio.csf.inmmsfilter";
	
	/**
	 * Same key as FirewallFrame.SETTING_INCOMING_SMS_FILTER_RULES, which the SMS filter also
	 * reads.
	 */
	protected static final String SETTINF_RULES = "CSF_SMS_MMS_RULES";
	protected static final String SETTING_PERMIT_CONTACTS = "CFW_INCOMING_SMS_FILTER_PERMIT_CONTACTS";
	protected static final String SETTING_PERMIT_NON_CONTACTS = "CFW_INCOMING_SMS_FILTER_PERMIT_NON_CONTACTS";
	protected static final String SETTING_PERMIT_WLIST = "CFW_INCOMING_SMS_FILTER_PERMIT_WLIST";
	protected static final String SETTING_DENY_BLIST = "CFW_INCOMING_SMS_FILTER_DENY_BLIST";
	
    public InMMSFilterService() {
    	super(URI);
    }
    
    @Override
    public void close() {
        super.close();
        mFilter.close();
    }
    
    /**
     * {@inheritDoc}
     * @see com.zenrivio.csf.frame.FirewallService#open(FirewallFrame)
     */
    @Override
    public void open(FirewallFrame frame) {
    	Context context = frame.getApplicationContext();
        // acquireService runs inline because open already runs on the worker thread, and it
        // creates the call-log service when none exists. The null passed to the monitor leaves it
        // without an anonymous-caller key.
        super.open(new IncomingMMSFilter(context, new FilterObserver((CallLogService)frame.acquireService(FirewallFrame.Service.CallLog))), 
        		   MessageFilterStrategy.getInSmsFilterStrategy(frame), 
        		   new FilterSettingsMonitor(this, 
        				  				     context,
        				  				     context.getSharedPreferences("csf.settings", 0),
        				  				     SETTINF_RULES, 
        				  				     null, 
        				  				     FirewallFrame.SETTING_WHITELIST_INCLUDE_CONTACTS));
        // A disabled feature gets a null strategy instead of mStrategy.
        mFilter.setFilterStrategy(isFeatureEnabled() ? mStrategy : null);
        
    }
    
    /**
     * {@inheritDoc}
     * @param enabled
     * @see com.zenrivio.csf.frame.AbsFirewallFilter#setFeatureEnable(boolean)
     */
    @Override
    public void setFeatureEnable(boolean enabled) {
    	super.setFeatureEnable(enabled);
        // This is re-evaluated after the base updates its flag, so turning the feature off clears
        // the strategy and turning it on restores it.
        mFilter.setFilterStrategy(isFeatureEnabled() ? mStrategy : null);
    }

    /**
     * Inherits {@link IncomingMMSFilter.Observer}, 
     * logging blocked MMS messages in {@link #onBlocked}.
     * <p>
     * 
     * @see IncomingMMSFilter, IncomingMMSFilter.Observer
     */
    private static class FilterObserver implements IncomingMMSFilter.Observer {
    	private final CallLogService mLog;
    	
    	FilterObserver(CallLogService mLog) {
    		this.mLog = mLog;
    	}
    	
		/**
		 * {@inheritDoc}
		 * @param message
		 * @see com.zenrivio.csf.core.IncomingMMSFilter.Observer#onBlocked(com.zenrivio.utils.message.MMSMessage)
		 */
		@Override
		public void onBlocked(MMSMessage message) {
    		// The whole blocked MMS message is handed to the call-log service.
    		mLog.add(message);
		}
    }
}
