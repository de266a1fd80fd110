/*
 * Black list service: the parent supplies the list behaviour, and this class gives the database
 * name and the service it conflicts with.
 */
package com.zenrivio.csf.frame;

import com.zenrivio.utils.ref.Reference;

public class BlackListService extends AbsFirewallBWList
{
    public static final String URI = "com.zenrivio.csf.blacklist";

    protected static final String DB = "black_list";

    public BlackListService()
    {
        super(URI);
    }

    /**
     * Returns the frame's WhiteList service, or null when no frame instance exists. The reference
     * is released right after the lookup.
     */
    @Override
    public FirewallBWList getConflictProvider()
    {
        FirewallBWList provider = null;
        Reference<FirewallFrame> reference = FirewallFrame.getExistInstance();
        if (reference != null)
        {
            provider = (FirewallBWList) reference.get().getService(FirewallFrame.Service.WhiteList);
            reference.release();
        }
        return provider;
    }

    @Override
    protected String getStorageDBName()
    {
        return DB;
    }
}
