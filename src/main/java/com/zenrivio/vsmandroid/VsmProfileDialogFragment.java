/*
 * Lets the user pick one of three scan profiles from a dialog and applies the choice. onResume
 * shows the selection dialog. A tap on a row that differs from the stored profile shows a progress
 * dialog and starts mProfileSetter on a new thread. That runnable stores the profile through
 * VsmProfileMgr, then, back on the UI thread, dismisses the progress dialog and pops the back
 * stack. Cancelling, or tapping the profile already stored, pops the back stack directly. Both
 * dialogs are built by id in onCreateDialog.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrivio.app.AlertDialog;
import com.zenrivio.fragment.toolkit.DialogicFragment;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.config.VsmProfileMgr;
import com.zenrivio.widget.RadioButton;

public class VsmProfileDialogFragment extends DialogicFragment
{
    /**
     * Dialog ids passed to showDialog and dismissDialog, and matched in onCreateDialog.
     */
    private static final int SELECT_DIALOG_ID = 0;
    private static final int PROGRESS_DIALOG_ID = 1;

    // Profiles: 0 = performance, 1 = security, 2 = custom
    private int mScanProfile = 0;

    /**
     * setProfile runs on a worker thread so the UI thread is not blocked, and the dismissal and
     * finish hop back with runOnUiThread; if no activity is attached, the runnable does nothing.
     */
    private Runnable mProfileSetter = new Runnable() {
        @Override
        public void run()
        {
            Activity act = getActivity();
            if (act != null)
            {
                VsmProfileMgr.setProfile(act.getApplicationContext(), mScanProfile);
                act.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dismissDialog(PROGRESS_DIALOG_ID);
                        finish();
                    }
                });
            }
        }};

    /**
     * Returns null when no activity is attached; otherwise it returns a dialog with one row per
     * profile and a Cancel button.
     */
    private Dialog showSelectDialog()
    {
        AlertDialog ad = null;

        Activity act = getActivity();
        if (act != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(act);

            LayoutInflater inflater = LayoutInflater.from(act);
            View dlgBody = inflater.inflate(R.layout.vsm_scan_profile_dialog, null);
            builder.setView(dlgBody);
            builder.setBtnPaneOrientation(0);
            // Not cancelable, so only the Cancel button or a row tap closes the dialog.
            builder.setCancelable(false);

            builder.setTitle(R.string.vsm_scan_profile_selection_title);

            builder.setNegativeButton(R.string.vsm_str_menu_item_cancel, 0, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    finish();
                }
            });

            // Seeds mScanProfile with the stored profile, so the matching radio starts checked and
            // a later tap can be compared with it.
            mScanProfile = VsmProfileMgr.getProfile(act.getApplicationContext());

            // All three rows use the same child ids radioBtn, title and summary, so each lookup is
            // scoped to its row rather than to dlgBody.
            final RelativeLayout perfProfile = (RelativeLayout)dlgBody.findViewById(R.id.vsm_scan_profile_quick);
            final RadioButton perfProfileRadio = (RadioButton)perfProfile.findViewById(R.id.radioBtn);
            ((TextView)perfProfile.findViewById(R.id.title)).setText(R.string.vsm_scan_profile_performance);
            ((TextView)perfProfile.findViewById(R.id.summary)).setText(R.string.vsm_scan_profile_performance_tip);

            final RelativeLayout secureProfile = (RelativeLayout)dlgBody.findViewById(R.id.vsm_scan_profile_full);
            final RadioButton secureProfileRadio = (RadioButton)secureProfile.findViewById(R.id.radioBtn);
            ((TextView)secureProfile.findViewById(R.id.title)).setText(R.string.vsm_scan_profile_security);
            ((TextView)secureProfile.findViewById(R.id.summary)).setText(R.string.vsm_scan_profile_security_tip);

            final RelativeLayout customProfile = (RelativeLayout)dlgBody.findViewById(R.id.vsm_scan_profile_custom);
            final RadioButton customProfileRadio = (RadioButton)customProfile.findViewById(R.id.radioBtn);
            ((TextView)customProfile.findViewById(R.id.title)).setText(R.string.vsm_scan_profile_custom);
            ((TextView)customProfile.findViewById(R.id.summary)).setText(R.string.vsm_scan_profile_custom_tip);

            // Exactly one radio is checked for stored values 0 to 2, and none is checked for any
            // other value.
            perfProfileRadio.setChecked(mScanProfile == 0);
            secureProfileRadio.setChecked(mScanProfile == 1);
            customProfileRadio.setChecked(mScanProfile == 2);

            View.OnClickListener clk = new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Keeps the value from before the tap so the code can tell whether the choice
                    // changed.
                    int prevProfile = mScanProfile;
                    if (v == perfProfile)
                    {
                        customProfileRadio.setChecked(false);
                        secureProfileRadio.setChecked(false);
                        perfProfileRadio.setChecked(true);
                        mScanProfile = 0;
                    }
                    else if (v == secureProfile)
                    {
                        perfProfileRadio.setChecked(false);
                        customProfileRadio.setChecked(false);
                        secureProfileRadio.setChecked(true);
                        mScanProfile = 1;
                    }
                    else
                    {
                        perfProfileRadio.setChecked(false);
                        secureProfileRadio.setChecked(false);
                        customProfileRadio.setChecked(true);
                        mScanProfile = 2;
                    }
                    // The selection dialog is dismissed before the progress dialog is shown or the
                    // fragment is popped.
                    dismissDialog(SELECT_DIALOG_ID);

                    // Example: with 1 stored, tapping performance sets 0, and because 0 differs
                    // from 1 the profile is written in the background; tapping security instead
                    // just finishes without writing.
                    if (mScanProfile != prevProfile)
                    {
                        showDialog(PROGRESS_DIALOG_ID);
                        new Thread(mProfileSetter).start();
                    }
                    else
                    {
                        finish();
                    }
                }
            };

            perfProfile.setOnClickListener(clk);
            secureProfile.setOnClickListener(clk);
            customProfile.setOnClickListener(clk);
            ad = builder.create();
        }

        return ad;
    }

    /**
     * Leaving means popping the back stack, and nothing happens when there is no fragment manager.
     */
    protected void finish()
    {
        if (getFragmentManagerEx() != null)
        {
            getFragmentManagerEx().popBackStack();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == SELECT_DIALOG_ID)
        {
            return showSelectDialog();
        }
        else if (id == PROGRESS_DIALOG_ID)
        {
            return showProgressDialog();
        }

        // Ids other than the two defined here fall through to the base class.
        return super.onCreateDialog(id);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The selection dialog is shown again every time the fragment resumes.
        showDialog(SELECT_DIALOG_ID);
    }

    protected Dialog showProgressDialog()
    {
        // The progress dialog carries only a message; it is closed by
        // dismissDialog(PROGRESS_DIALOG_ID) from mProfileSetter.
        ProgressDialog pd = new ProgressDialog(getActivity());
        pd.setMessage(getActivity().getString(R.string.vsm_scan_profile_applying));
        return pd;
    }
}
