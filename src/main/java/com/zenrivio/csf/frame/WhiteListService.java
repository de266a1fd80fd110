/*
 * Keeps the white list in the "white_list" database. The list that conflicts with it is the black
 * list, looked up from the running FirewallFrame instance; null is returned when no instance
 * exists.
 */
package com.zenrivio.csf.frame;

import com.zenrivio.utils.ref.Reference;

public class WhiteListService extends AbsFirewallBWList {
	public static final String URI = "com.zenrivio.csf.whitelist";
	public static final String SETTING_WHITELIST_INCLUDE_CONTACTS =
			"CSF_WHITELIST_INCLUDE_CONTACTS";
	
	protected static final String DB = "white_list";
	
	public WhiteListService() {
		super(URI);
	}
	
	@Override
	protected String getStorageDBName() {
		return DB;
	}
	
	@Override
	public FirewallBWList getConflictProvider() {
	  Reference existInstance = FirewallFrame.getExistInstance();
	  FirewallBWList blackList = null;
      if(null != existInstance) {
        FirewallFrame container = (FirewallFrame)existInstance.get();
        blackList = (FirewallBWList)container.getService(
            FirewallFrame.Service.BlackList);
        // The instance reference is released right after the black list is fetched.
        existInstance.release();
      }
      
      return blackList;
	}

}
