/*
 * Drives the import screen for a black/white list. The Done button hands the checked positions to
 * the model's background import. Once that finishes, the fragment walks the numbers the model
 * reported as conflicts, one yes/no dialog at a time. A yes adds the number to the provider named
 * by the "provider" argument through a ConflictHandle, and either answer moves on to the next
 * number. mImporting, mIndex and mConflictCount carry this walk across callbacks, and the screen
 * finishes when no conflicts were found or the last one has been answered.
 */
package com.zenrivio.csf.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.app.AlertDialog;
import com.zenrivio.csf.ext.invoker.PhoneNumberStandardizerInvoker;
import com.zenrivio.csf.frame.BWItem;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.resources.R;

public abstract class AbsBWImportFragment<DataType> extends AbsDoneListFragment<DataType> {

    public static final String INTENT_EXTRA_PROVIDER = "provider";

    private int mConflictCount = 0;
    /**
     * Position of the conflict being asked about; -1 before the first, so the first
     * askNextConflictNumber call moves it to 0.
     */
    private int mIndex = -1;
    private boolean mImporting = false;

    private ConflictHandle mConflictHandler = null;

    @Override
    public void onClick(View v) {
        if (R.id.csf_done == v.getId()) {
            onDone();
        } else {
            onDiscard();
        }
    }

    @Override
    protected void onDone() {
        // Marks that an import was started, so onPostAsyncAction acts on completed async work only
        // after Done.
        mImporting = true;
        ((AbsBWImportModel) mModel).asyncImport(getListView().getCheckedItemPositions());
    }

    @Override
    public void onPostAsyncAction() {
        super.onPostAsyncAction();
        if (mImporting) {
            mConflictCount = ((AbsBWImportModel) mModel).getConflictCount();
            if (mConflictCount > 0) {
                mIndex = -1;
                askNextConflictNumber();
            } else {
                finish();
            }
        }
    }

    void askNextConflictNumber() {
        mIndex++;
        // Example: with 2 conflicts the index goes 0, then 1, then 2, and 2 ends the screen.
        if (mIndex >= mConflictCount) {
            finish();
        } else {
            // The conflict index doubles as the dialog id; onCreateDialog reads mIndex rather than
            // the id it is given.
            showDialog(mIndex);
        }
    }

    void doConflicthandle() {
        if (null == mConflictHandler) {
            // Created on the first yes and reused for later conflicts of this screen.
            mConflictHandler = new ConflictHandle(getProviderService());
        }
        if (null != mConflictHandler) {
            String number = ((AbsBWImportModel) mModel).getConflictNumer(mIndex);
            BWItem entry = new BWItem();
            entry.mNumber = number;
            entry.mNote = "";
            entry.mMask = 255;
            mConflictHandler.asyncAddData(entry);
        }
    }

    protected FirewallFrame.Service getProviderService() {
        Bundle args = getArguments();
        return (FirewallFrame.Service) args.getSerializable(INTENT_EXTRA_PROVIDER);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        String message = String.format(
                ConflictHandle.getConflictMessage(getActivity(), getProviderService()),
                PhoneNumberStandardizerInvoker.getNDPhoneNumber(
                        ((AbsBWImportModel) mModel).getConflictNumer(mIndex)));
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setBtnPaneOrientation(0).setTitle(message)
                .setPositiveButton(R.string.csf_yes, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int btnId) {
                        // The add must run before advancing, because doConflicthandle reads the
                        // number at the current mIndex.
                        doConflicthandle();
                        askNextConflictNumber();
                    }
                }).setNegativeButton(R.string.csf_no, 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int btnId) {
                        askNextConflictNumber();
                    }
                }).create();
        return dialog;
    }
}
