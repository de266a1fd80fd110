/*
 * Opens BWEditFragment in the subPane container, either to edit an existing black or white list
 * entry or to create a new one. The edit and new helpers pack the service and item fields into a
 * Bundle and pass it, with a back-stack name, to startFragment. startFragment instantiates the
 * fragment by class name and attaches the arguments. It then hides whatever fragment currently
 * fills the target and adds the new one in a transaction that is committed and executed at once.
 * The Context passed in must be a FragmentExActivity; otherwise the cast throws, the exception is
 * caught, and startFragment returns false.
 */
package com.zenrivio.csf.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.csf.frame.BWItem;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentExActivity;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.fragment.toolkit.CapabilityInflatable;
import com.zenrivio.resources.R;

public final class BWListEditor {

    private static final String TAG = "BWListEditor";

    /**
     * Passes the full entry (id, number, mask and note) plus the readOnly flag under the Bundle
     * keys shown. The back-stack entry is named csf_menu_edititem.
     */
    public static final void editBWList(Context context, FirewallFrame.Service service, BWItem bwItem, boolean readOnly) {
        final int subPane = R.id.subPane;
        final Bundle args = new Bundle();
        args.putSerializable("provider", service);
        args.putLong("itemId", bwItem.mId);
        args.putString("itemNumber", bwItem.mNumber);
        args.putInt("itemMask", bwItem.mMask);
        args.putString("itemNote", bwItem.mNote);
        args.putBoolean("readOnly", readOnly);
        startFragment(context, BWEditFragment.class.getName(), subPane, null, "csf_menu_edititem", args);
    }

    public static final void editBlackList(Context context, BWItem bwItem, boolean readOnly) {
        editBWList(context, FirewallFrame.Service.BlackList, bwItem, readOnly);
    }

    public static final void editWhiteList(Context context, BWItem bwItem, boolean readOnly) {
        editBWList(context, FirewallFrame.Service.WhiteList, bwItem, readOnly);
    }

    /**
     * A new entry carries only the provider, number and note; no itemId, itemMask or readOnly key
     * is set.
     */
    public static final void newBWList(Context context, FirewallFrame.Service service, String number, String note) {
        final int subPane = R.id.subPane;
        final Bundle args = new Bundle();
        args.putSerializable("provider", service);
        args.putString("itemNumber", number);
        args.putString("itemNote", note);
        startFragment(context, BWEditFragment.class.getName(), subPane, null, "csf_menu_newitem", args);
    }

    public static final void newBlackList(Context context, String number, String note) {
        newBWList(context, FirewallFrame.Service.BlackList, number, note);
    }

    public static final void newWhiteList(Context context, String number, String note) {
        newBWList(context, FirewallFrame.Service.WhiteList, number, note);
    }

    // Start & replace fragment, if the target container already has a fragment, this method will be hide old one.
    public static boolean startFragment(Context context, String fName, int containerId, String tag, String backStack, Bundle args){
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "startFragment : " + fName + " :" + containerId + " :" + tag);
        }
        try {
            if (fName != null) {
                // A fragment that does not implement CapabilityInflatable is still added, with
                // only a warning logged. Others get onInflate2 with the context cast to Activity.
                FragmentEx fragObject = ((FragmentEx) FragmentEx.instantiate(context, fName));
                if (!(fragObject instanceof CapabilityInflatable)) {
                    if (Logger.isLoggable(TAG, Log.WARN)) {
                        Logger.w(TAG, "Instantiating an non-CapabilityInflatable fragment - " + fName);
                    }
                } else {
                    ((CapabilityInflatable)fragObject).onInflate2((Activity)context, null, null);
                }
                
                if(args != null){
                    fragObject.setArguments(args);
                }
                
                FragmentManagerEx fragmentManager = ((FragmentExActivity)context).getFragmentManagerEx();
                FragmentHolder oldFragment = null;
                // The existing fragment is found by tag when one is given, otherwise by container
                // id. The editor helpers pass a null tag, so whatever currently sits in subPane is
                // the one hidden.
                if(tag != null){
                    oldFragment = fragmentManager.findFragmentByTag(tag);
                }else{
                    oldFragment = fragmentManager.findFragmentById(containerId);
                }
                FragmentTransactionEx transaction = fragmentManager.beginTransaction();
                // The old fragment is hidden rather than removed, so it stays in the container
                // under the new one.
                if (oldFragment != null) {
                    FragmentEx from = (FragmentEx) oldFragment.get();
                    transaction.hide(from);
                }
                
                transaction.add(containerId, fragObject, tag);
                if (backStack != null) {
                    transaction.addToBackStack(backStack);
                }
                transaction.commit();
                // Runs the committed transaction right away, so the new fragment is in place by
                // the time true is returned.
                fragmentManager.executePendingTransactions();
                
                return true;
            }
        } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "startFragment(" + fName + ")", e);
                }
        }
        // Reached when fName is null or when any step above threw.
        return false;
    }
}
