/*
 * Supplies dialogs through the Activity managed-dialog callback: a numeric id is mapped by ordinal
 * to a Constants.DialogID, and a fixed set of error and disclaimer ids get a dialog built by
 * MessageUtils.
 */
package com.ixsarix.activities;

import android.app.Dialog;

import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.activityplugins.NotificationsMenuPluginExclusion;
import com.zenrivio.app.BaseActivity;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.MessageUtils;

public class DialogActivity extends BaseActivity implements ActionBarPluginExclusion,
        NotificationsMenuPluginExclusion
{
    /**
     * Holds the most recently built dialog; it is left unchanged when an unlisted id is requested.
     */
    Dialog mDialog = null;

    public DialogActivity()
    {
    }

    @Override
    public Dialog onCreateDialog(int id)
    {
        super.onCreateDialog(id);
        Dialog pDialog = null;
        // id must be a valid ordinal of DialogID, otherwise values()[id] throws
        // ArrayIndexOutOfBoundsException.
        final Constants.DialogID dialogid = Constants.DialogID.values()[id];
        switch(dialogid)
        {
            case MSISDN_ERROR:
            case DISCLAIMER_MAA:
            case BUDDY_CONTACT_NUMBER_EMPTY:
            case BUDDY_CONTACT_NUMBER_EXIST:
            case INVALID_EMAIL:
            case INVALID_PASSWORD:
            case PASSWORD_MISMATCH:
            case PIN_CHANGE_MISMATCH:
            case PIN_FORMAT_ERROR:
            case INVALID_COUNTRY_CODE:
                mDialog = MessageUtils.createDialog(this, dialogid, null);
                pDialog = mDialog;
                break;
            default:
                // Any other id yields null, so no dialog is created for it.
                pDialog = null;
        }
        return pDialog;
    }


}
