/*
 * Filters outgoing calls. open builds an OutgoingCallFilter whose observer writes each blocked
 * number to the call log service. It hands that filter, the outgoing-call number strategy and a
 * settings monitor to the base class. The monitor reads the "csf.settings" preferences, including
 * the rules key and the white-list-include-contacts key. The strategy is attached to the filter
 * only while the feature is enabled.
 */
package com.zenrivio.csf.frame;

import android.content.Context;

import com.zenrivio.csf.core.OutgoingCallFilter;

public class OutCallFilterService extends
		AbsFirewallFilter<OutgoingCallFilter, NumberFilterStrategy> {

  private static class FilterObserver implements OutgoingCallFilter.Observer {
    private final CallLogService mLog;
    
    FilterObserver(CallLogService log) {
      mLog = log;
    }
    
    @Override
    public void onBlocked(String number) {
      // Each blocked number is logged with the value 1 as the second argument.
      mLog.add(number, 1);
    }
    
  }
  
  protected static final String URI = "com.zenrivio.csf.outcallfilter";

  protected static final String SETTING_PERMIT_RLIST =
      "CFW_OUTGOING_CALL_FILTER_PERMIT_RLIST";
  
  protected static final String SETTING_PERMIT_WLIST =
      "CFW_OUTGOING_CALL_FILTER_PERMIT_WLIST"; 
  
  protected static final String SETTING_DENY_BLIST =
      "CFW_OUTGOING_CALL_FILTER_DENY_BLIST";
  
  protected static final String SETTING_PERMIT_CONTACTS =
      "CFW_OUTGOING_CALL_FILTER_PERMIT_CONTACTS";
  
  protected static final String SETTING_PERMIT_NON_CONTACTS =
      "CFW_OUTGOING_CALL_FILTER_PERMIT_NON_CONTACTS";
  
  protected static final String SETTINF_RULES = 
	  "CSF_OUTGOING_CALLS_RULES";
  
	public OutCallFilterService() {
		super(URI);
	}
	
	@Override
	public void close() {
		super.close();
		// The base close runs first, then the filter this service opened is closed.
		mFilter.close();
	}

	@Override
	public void open(FirewallFrame container) {
		Context context = container.getApplicationContext();
		CallLogService callLog = (CallLogService)container.acquireService(FirewallFrame.Service.CallLog);
		
		OutgoingCallFilter observer = new OutgoingCallFilter(context,
		    new FilterObserver(callLog));
		    
		super.open(observer,
		    NumberFilterStrategy.getOutCallFilterStrategy(container),
		    new FilterSettingsMonitor(
		        OutCallFilterService.this,
		        context,
		        context.getSharedPreferences("csf.settings", Context.MODE_PRIVATE),
		        SETTINF_RULES,
		        null,
		        WhiteListService.SETTING_WHITELIST_INCLUDE_CONTACTS));

		// A disabled feature attaches a null strategy; setFeatureEnable repeats this so that
		// toggling takes effect on the open filter.
		mFilter.setFilterStrategy(isFeatureEnabled() ? mStrategy : null);
	}
	
	@Override
	public void setFeatureEnable(boolean enable) {
		super.setFeatureEnable(enable);
		mFilter.setFilterStrategy(isFeatureEnabled() ? mStrategy : null);
	}

}
