/*
 * Launches GuideDialog for a threat and decodes, for the dialog, the two extras it needs.
 * showGuideDialog routes by content type: app and file threats open the dialog directly. SMS and
 * MMS threats do so only for NO_PERMISSION; otherwise the default messaging app is brought up
 * first and the dialog opens two seconds later from a background thread. The threat travels as a
 * ThreatHolder converted to a RuntimeRepository.Stub parcelable, and the content set as a
 * serializable enum, under two private keys that launchGuideDialog writes and getContentSet and
 * getThreatHolder read.
 */
package com.zenrivio.vsmandroid;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.provider.Settings;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.utils.RuntimeRepository;

public class HandleReadOnlyThreatUtils
{
    /**
     * Chooses GuideDialog's texts and what its buttons do. FAQ matches no case label in
     * GuideDialog's switches.
     */
    public enum GuideDialogContentSet
    {
        NO_PERMISSION,
        MSG_MANUAL_REMOVE,
        FILE_TRUSTED,
        FILE_RESTORE_FROM_TRUSTED_ITEMS,
        APP_RESTORE_FROM_QUARANTINED_ITEMS,
        FAQ
    }

    private static final String TAG_APP_UTILS = "HandleReadOnlyThreatUtils";
    /**
     * These keys must match between launchGuideDialog, which writes the extras, and the two
     * getters, which read them.
     */
    private static final String KEY_GUIDE_HOLDER_READONLY_THREAT = "guide_holder_readonly_threat";
    private static final String KEY_GUIDE_DIALOG_CONTENT_SET = "guide_dialog_content_set";

    public static GuideDialogContentSet getContentSet(Intent intent)
    {
        // Returns null when the extra is absent, as getSerializableExtra does for a missing key.
        return (GuideDialogContentSet) intent.getSerializableExtra(KEY_GUIDE_DIALOG_CONTENT_SET);
    }

    public static ThreatHolder getThreatHolder(Intent intent)
    {
        // A missing holder extra gives null, and GuideDialog then finishes without showing
        // anything.
        RuntimeRepository.Stub holder = (RuntimeRepository.Stub) intent.getParcelableExtra(KEY_GUIDE_HOLDER_READONLY_THREAT);

        return (holder != null) ? ThreatHolder.fromStub(holder) : null;
    }

    public static void showGuideDialog(
        final Context context,
        final Threat threat,
        final GuideDialogContentSet guideDialogContentSet)
    {
        // Silently ignores a missing context, a missing threat or a threat with no content type.
        if ((context == null) || (threat == null) || (threat.getContentType() == null))
        {
            return;
        }

        if (ContentType.APP.getTypeString().equals(threat.getContentType()))
        {
            launchGuideDialog(context, threat, guideDialogContentSet);
        }
        else if (ContentType.SMS.getTypeString().equals(threat.getContentType())
            || ContentType.MMS.getTypeString().equals(threat.getContentType()))
        {
            // NO_PERMISSION shows the guide straight away, and its OK button later calls
            // openSmsAppThenShowGuide. The other sets open the messaging app first.
            if (guideDialogContentSet == GuideDialogContentSet.NO_PERMISSION)
            {
                launchGuideDialog(context, threat, guideDialogContentSet);
            }
            else
            {
                openSmsAppThenShowGuide(context, threat, guideDialogContentSet);
            }
        }
        else if (ContentType.FILE.getTypeString().equals(threat.getContentType()))
        {
            launchGuideDialog(context, threat, guideDialogContentSet);
        }
    }

    private static void launchGuideDialog(
        Context context,
        Threat threat,
        GuideDialogContentSet guideDialogContentSet)
    {
        try
        {
            // The threat is wrapped in a ThreatHolder and passed as its Stub parcelable;
            // GuideDialog rebuilds it with ThreatHolder.fromStub.
            ThreatHolder holder = new ThreatHolder(threat);
            RuntimeRepository.Stub putHolder = holder.toStub();

            Intent popupIntent = InternalIntent.get(context, "mcafee.intent.action.handle_threat_read_only_guide");
            popupIntent.setClass(context, GuideDialog.class);

            popupIntent.putExtra(KEY_GUIDE_DIALOG_CONTENT_SET, guideDialogContentSet);
            popupIntent.putExtra(KEY_GUIDE_HOLDER_READONLY_THREAT, (Parcelable) putHolder);
            // NEW_TASK lets this start from a non-activity context, such as the background thread
            // used by openSmsAppThenShowGuide.
            popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(popupIntent);
        }
        catch (ActivityNotFoundException e)
        {
            Logger.debug(TAG_APP_UTILS, "Activity Not Found!");
        }
    }

    public static void openSmsAppThenShowGuide(
        final Context context,
        final Threat threat,
        final GuideDialogContentSet guideDialogContentSet)
    {
        try
        {
            // The default messaging app's package is read from secure settings; if it has no
            // launch intent, nothing is started, but the guide is still scheduled below.
            String defaultApp = Settings.Secure.getString(
                context.getContentResolver(),
                "sms_default_application");
            PackageManager pm = context.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(defaultApp);
            if (launchIntent != null)
            {
                context.startActivity(launchIntent);
            }
        }
        catch (ActivityNotFoundException e)
        {
            Logger.debug(TAG_APP_UTILS, "activity not found!", e);
        }

        // The guide is started 2000 ms after the messaging app launch, on a background thread, so
        // it opens after that app has had time to come up. An interrupt during the sleep logs the
        // error and the guide is never shown.
        AsyncExecutor.runInBackground(
            new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Thread.sleep(2000);
                        launchGuideDialog(context, threat, guideDialogContentSet);
                    }
                    catch (InterruptedException e)
                    {
                        Logger.debug(TAG_APP_UTILS, "pop up guide dialog failed!", e);
                    }
                }
            });
    }
}
