/*
 * Context menu fragment entry whose action opens PartnerPurchaseActivity for a result with request
 * code 0. takeAction returns false when mAttrContext is null or the start throws, and true once
 * the activity has been started.
 */
package com.jalmelio.update;

import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.ContextMenuFragment;
import com.zenrivio.purchase.google.PartnerPurchaseActivity;

/**
 * @class UpdateMenu
 * @brief menu action that opens the partner purchase screen
 */
public class UpdateMenu extends ContextMenuFragment {
    private final String tag = "UpdateMenu";
    private final String checkUpdateAction = "com.zenrivio.CHECK_FOR_UPDATE";
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean takeAction(){
        boolean retVal = false;
        Logger.debug(tag, "takeAction clicked for updatemenu="+mAttrContext);
        // Nothing is started without mAttrContext.
        if (mAttrContext == null) return retVal;
        try {
            Logger.debug("jdoe", "Start Buy command");
            startActivityForResult(new Intent(this.getActivity(), PartnerPurchaseActivity.class), 0);
            retVal = true;
        } catch (Exception ex) {
            if (Logger.isLoggable(tag, Log.DEBUG))
                Logger.debug(tag, "onMenuItemSelected", ex);
        }
        return retVal;
    }
}
