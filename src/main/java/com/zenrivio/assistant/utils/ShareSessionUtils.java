/*
 * Decides whether a share prompt should follow a safe result, and which string resources that
 * prompt uses. Five share kinds are kept as parallel arrays: the trigger key in
 * SHARE_KEYS_SHOW_IN_WIDGET and the URI in SHARE_URI_SHOW_IN_WIDGET at the same index, with the
 * matching row of RES_ID holding the strings. getShareKeyIndex turns a stored URI into that index
 * and getShareResource turns the index into a resource row. handleLastShareUri checks the overall
 * status, the stored last safe URI and the ShareManager triggers before posting the dialog task.
 */
package com.zenrivio.assistant.utils;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.log.Logger;
import com.intel.android.concurrent.UiThreadUtils;
import com.zenrivio.assistant.storage.AssistantSettings;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareManager;

public class ShareSessionUtils {

    private static final String TAG = "ShareSessionUtils";

    /**
     * Entry i pairs with entry i of SHARE_URI_SHOW_IN_WIDGET and row i of RES_ID; reordering one
     * array without the others mismatches keys, URIs and strings.
     */
    public static final String[] SHARE_KEYS_SHOW_IN_WIDGET = {
            "vsm_share", "ap_share", "widget_memory_share", "widget_bo_extend_share", "widget_scan_share"
    };
    public static final String[] SHARE_URI_SHOW_IN_WIDGET = {
            "threat", "notable_app", "memory_usage", "battery_optimize", "widget_scan"
    };
    /**
     * Number of share kinds in the parallel arrays; it is also the fallback index that
     * getShareKeyIndex returns when nothing matches.
     */
    private static final int SHARE_TYPE_COUNT = 5;

    public static final int INDEX_VSM = 0;
    public static final int INDEX_AP = 1;
    public static final int INDEX_MEMORY = 2;
    public static final int INDEX_BATTERY = 3;
    public static final int INDEX_SCAN = 4;
    /**
     * Column positions inside each RES_ID row returned by getShareResource; INDEX_RES_TITLE
     * through INDEX_RES_BODY cover all seven columns.
     */
    public static final int INDEX_RES_TITLE = 0;
    public static final int INDEX_RES_SUMMARY = 1;
    public static final int INDEX_RES_TIPS = 2;
    public static final int INDEX_RES_CONTENT = 3;
    public static final int INDEX_RES_TIPS_IN_POP = 4;
    public static final int INDEX_RES_SUBJECT = 5;
    public static final int INDEX_RES_BODY = 6;

    /**
     * Six rows for five share kinds: rows 0 to 4 follow the INDEX_VSM to INDEX_SCAN constants, and
     * row 5, identical to row 4, is the general set reached through the fallback index 5.
     */
    private static final int[][] RES_ID = {
            {
                    R.string.assistant_share_title_vsm,
                    R.string.assistant_share_summary_vsm,
                    R.string.assistant_share_tips,
                    R.string.assistant_share_content_vsm,
                    R.string.assistant_share_tip_for_popup,
                    R.string.assistant_share_vsm_sl,
                    R.string.assistant_share_vsm_body,
            },
            {
                    R.string.assistant_share_title_notable_apps,
                    R.string.assistant_share_summary_notable_apps,
                    R.string.assistant_share_tips,
                    R.string.assistant_share_content_notable_apps,
                    R.string.assistant_share_tip_for_popup,
                    R.string.assistant_share_notable_apps_sl,
                    R.string.assistant_share_notable_apps_body,
            },
            {
                    R.string.assistant_share_title_optimize,
                    R.string.assistant_share_summary_optimize,
                    R.string.assistant_share_tips,
                    R.string.assistant_share_content_optimize,
                    R.string.assistant_share_tip_for_popup,
                    R.string.assistant_share_optimize_sl,
                    R.string.assistant_share_optimize_body,
            },
            {
                    R.string.assistant_share_title_battery,
                    R.string.assistant_share_summary_battery,
                    R.string.assistant_share_tips,
                    R.string.assistant_share_content_battery,
                    R.string.assistant_share_tip_for_popup,
                    R.string.assistant_share_battery_sl,
                    R.string.assistant_share_battery_body,
            },
            {
                    R.string.share_dialog_title,
                    R.string.share_dialog_summary,
                    R.string.assistant_share_tips,
                    R.string.share_dialog_content,
                    R.string.assistant_share_tip_for_popup,
                    R.string.general_share_sl,
                    R.string.general_share_body,
            },
            {
                    R.string.share_dialog_title,
                    R.string.share_dialog_summary,
                    R.string.assistant_share_tips,
                    R.string.share_dialog_content,
                    R.string.assistant_share_tip_for_popup,
                    R.string.general_share_sl,
                    R.string.general_share_body,
            }
    };

    /**
     * Returns the first index whose URI equals lastUri and whose key ShareManager reports as
     * triggered; for example "memory_usage" with "widget_memory_share" triggered gives 2, while a
     * null ShareManager, a null or unknown URI, or an untriggered matching key gives 5.
     */
    public static int getShareKeyIndex(Context context, String lastUri) {
        int retValue = SHARE_TYPE_COUNT;
        ShareManager shareCenter = ShareManager.getInstance(context);
        if (shareCenter == null) {
            return retValue;
        }

        for (int i = 0; i < SHARE_TYPE_COUNT; i++) {
            if (SHARE_URI_SHOW_IN_WIDGET[i].equals(lastUri) && shareCenter.isTriggered(SHARE_KEYS_SHOW_IN_WIDGET[i])) {
                retValue = i;
                break;
            }
        }

        return retValue;
    }

    /**
     * Indexes RES_ID directly, so only 0 to 5 are valid and anything else throws
     * ArrayIndexOutOfBoundsException; the returned row is read with the INDEX_RES constants.
     */
    public static int[] getShareResource(int index) {
        return RES_ID[index];
    }

    public static void handleLastShareUri(Context context, Runnable showShareDialogTask) {
        Logger.debug(TAG, "handleLastShareUri()");

        // Nothing is posted unless the overall status is Safe.
        StatusManager.Status status = StatusManager.getInstance(context).getStatus();
        if (StatusManager.Status.Safe == status) {
            String lastSafeUri = AssistantSettings.getString(context,
                    "last_safe_uri", AssistantSettings.DEFAULT_LAST_SAFE_URI);
            // The two checks are separate: the stored URI only has to be one of the five, and the
            // triggered key may belong to any of the five kinds.
            if (isShareUri(lastSafeUri) && hasTrigger(context)) {
                // The status update is posted before the dialog task.
                UiThreadUtils.post(new UpdateShareStatusTask(context));
                UiThreadUtils.post(showShareDialogTask);
            }
        }
    }

    /**
     * Marks the "share" status item as Safe, writing only when its current value differs.
     */
    private static class UpdateShareStatusTask implements Runnable {
        private Context mContext;

        private UpdateShareStatusTask(Context context) {
            this.mContext = context;
        }

        @Override
        public void run() {
            StatusManager.Status status = StatusManager.getInstance(mContext).getStatus("share");
            if (StatusManager.Status.Safe != status)
                StatusManager.getInstance(mContext).setStatus("share", StatusManager.Status.Safe);
        }
    }

    /**
     * Returns true at the first triggered key; returns false when ShareManager is null or no key
     * is triggered.
     */
    public static boolean hasTrigger(Context context) {
        boolean bRet = false;
        ShareManager shareCenter = ShareManager.getInstance(context);
        if (shareCenter == null) {
            Logger.debug(TAG, "hasTrigger() return false because shareManager isEnable() is false");
            return bRet;
        }


        for (String key : SHARE_KEYS_SHOW_IN_WIDGET) {
            if (shareCenter.isTriggered(key)) {
                Logger.debug(TAG, "hasTrigger() found " + key + " is trigger");
                return true;
            }
        }
        Logger.debug(TAG, "hasTrigger() found noting is trigger");

        return bRet;
    }

    public static boolean isShareUri(String uri) {
        // Null or empty URIs skip the loop and fall through to the false result.
        if (!TextUtils.isEmpty(uri)) {
            for (String shareUri : SHARE_URI_SHOW_IN_WIDGET) {
                if (shareUri.equals(uri)) {
                    Logger.debug(TAG, "isShareUri() return true and uri is " + uri);
                    return true;
                }
            }
        }

        Logger.debug(TAG, "isShareUri() return false and uri is " + uri);

        return false;
    }
}
