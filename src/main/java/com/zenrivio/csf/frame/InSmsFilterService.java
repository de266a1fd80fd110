/*
 * Filters incoming SMS messages under the shared SMS/MMS rules setting and logs each blocked batch
 * of message parts to the call-log service. The frame creates it reflectively and calls open on
 * the frame's worker thread. open gives the filter, a message strategy and a settings monitor to
 * the base class, then installs the strategy only while the feature is enabled. close shuts down
 * the base before the filter.
 */
package com.zenrivio.csf.frame;

import android.content.Context;
import android.telephony.SmsMessage;

import com.zenrivio.csf.core.IncomingSmsFilter;

class InSmsFilterService extends AbsFirewallFilter<IncomingSmsFilter, MessageFilterStrategy> {
	protected static final String URI = "com.zenrivio.csf.insmsfilter";
	
	/**
	 * Same key as FirewallFrame.SETTING_INCOMING_SMS_FILTER_RULES, which the MMS filter also
	 * reads.
	 */
	protected static final String SETTINF_RULES = "CSF_SMS_MMS_RULES";
	protected static final String SETTING_PERMIT_CONTACTS = "CFW_INCOMING_SMS_FILTER_PERMIT_CONTACTS";
	protected static final String SETTING_PERMIT_NON_CONTACTS = "CFW_INCOMING_SMS_FILTER_PERMIT_NON_CONTACTS";
	protected static final String SETTING_PERMIT_WLIST = "CFW_INCOMING_SMS_FILTER_PERMIT_WLIST";
	protected static final String SETTING_DENY_BLIST = "CFW_INCOMING_SMS_FILTER_DENY_BLIST";
	
    public InSmsFilterService() {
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
        // acquireService runs inline because open already runs on the worker thread, creating the
        // call-log service if absent. The null passed to the monitor means there is no
        // anonymous-sender key for messages.
        super.open(new IncomingSmsFilter(context, new FilterObserver((CallLogService)frame.acquireService(FirewallFrame.Service.CallLog))), 
        		   MessageFilterStrategy.getInSmsFilterStrategy(frame), 
        		   new FilterSettingsMonitor(this, 
        				  				     context,
        				  				     context.getSharedPreferences("csf.settings", 0),
        				  				     SETTINF_RULES, 
        				  				     null, 
        				  				     FirewallFrame.SETTING_WHITELIST_INCLUDE_CONTACTS));
        // A disabled feature gets a null strategy.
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
        // This is re-evaluated after the base stores the new flag, so toggling the feature
        // switches between mStrategy and null.
        mFilter.setFilterStrategy(isFeatureEnabled() ? mStrategy : null);
    }

    /**
     * Inherits {@link IncomingSmsFilter.Observer}, 
     * logging blocked SMS messages in {@link #onBlocked}.
     * <p>
     * 
     * @see IncomingSmsFilter, IncomingSmsFilter.Observer
     */
    private static class FilterObserver implements IncomingSmsFilter.Observer {
    	private final CallLogService mLog;
    	
    	FilterObserver(CallLogService mLog) {
    		this.mLog = mLog;
    	}
    	
		/**
		 * {@inheritDoc}
		 * @see com.zenrivio.csf.core.IncomingSmsFilter.Observer#onBlocked(android.telephony.SmsMessage[])
		 */
		@Override
		public void onBlocked(SmsMessage[] messages) {
    		// The whole array of message parts is logged as one blocked entry.
    		mLog.add(messages);
		}
    }
}
