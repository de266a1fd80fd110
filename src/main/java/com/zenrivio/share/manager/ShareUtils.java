package com.zenrivio.share.manager;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.log.Logger;
import com.intel.android.storage.StorageManager;
import com.zenrivio.share.popup.SharePopup;

/**
 * Share tool
 *
 */
public class ShareUtils
{

  private static final String TAG = "ShareUtils";

  // trigger not reach threshold
  public static final long TRIGGER_RESULT_CODE_UNREACH = 0;

  // trigger reach threshold
  public static final long TRIGGER_RESULT_CODE_REACH = 1;

  /**
   * Returns TRIGGER_RESULT_CODE_REACH only when this call reaches the threshold. Pass the result
   * to shouldTriggerShare.
   */
  public static long increaseTriggerCount(Context context, String type, long delta)
  {
    long ret = TRIGGER_RESULT_CODE_UNREACH;

    // An empty type or a zero delta returns TRIGGER_RESULT_CODE_UNREACH without calling
    // ShareManager.
    if (!TextUtils.isEmpty(type) && delta != 0)
    {
      Logger.debug(TAG, "increaseTriggerCount with " + type);

      if (ShareManager.getInstance(context).increaseTriggerCount(type, delta) > 0)
      {
        // return value equale to 1 means reach threshold
        ret = TRIGGER_RESULT_CODE_REACH;
      }
    }

    return ret;
  }


  /**
   * Check whether type has been triggered and not show popup
   * @return true means the type has been triggered and not handle by user
   */
  public static boolean isTriggered(Context context, String type)
  {
    return ShareManager.getInstance(context).isTriggered(type);
  }


  /**
   * Check whether the result code means the trigger reached its threshold
   */
  public static boolean shouldTriggerShare(long code)
  {
    Logger.debug(TAG, "shouldTriggerShare: " + code);
    return TRIGGER_RESULT_CODE_REACH == code;
  }


  /**
   *
   * @param shareContent   Share dialog default content
   * @param subject        EMail subject
   * @param body           EMail body
   * @param campaign       campaign name
   */
  public static void showPopup(
    Context context,
    String  title,
    String  summary,
    String  tip,
    String  shareContent,
    String  subject,
    String  body,
    String  campaign
  )
  {
    ShareStorage s = (ShareStorage) new StorageManager(context).getStorage(ShareStorage.SHARE_STORAGE_NAME);
    int autoCloseSeconds = s.getInt(ShareStorage.AUTO_CLOSE_INTERVAL, ShareStorage.DEFAULT_AUTO_CLOSE_INTERVAL);
    // 1000L keeps the multiplication in long. The default of 30 seconds gives 30000 ms.
    long autoCloseMs = autoCloseSeconds * 1000L;

    // The default actions map positive to a share and negative to a decline, disable to
    // userDisable, and show to clearing counts and starting a cool down.
    showPopup(context, title, summary, tip, shareContent, subject, body, campaign, autoCloseMs,
        new DefaultAction(DefaultAction.ACTION_TYPE_POSITIVE, context),
        new DefaultAction(DefaultAction.ACTION_TYPE_NEGATIVE, context),
        new DefaultAction(DefaultAction.ACTION_TYPE_DISABLE, context),
        new DefaultAction(DefaultAction.ACTION_TYPE_SHOW, context));
  }


  /**
   *
   * @param shareContent   Share dialog default content
   * @param subject        EMail subject
   * @param body           EMail body
   * @param campaign       campaign name
   * @param autoCloseMs    Specify an interval after which popup would auto close.
   */
  public static void showPopup(
    Context context,
    String  title,
    String  summary,
    String  tip,
    String  shareContent,
    String  subject,
    String  body,
    String  campaign,
    long    autoCloseMs
  )
  {
    showPopup(context, title, summary, tip, shareContent, subject, body, campaign, autoCloseMs,
        new DefaultAction(DefaultAction.ACTION_TYPE_POSITIVE, context),
        new DefaultAction(DefaultAction.ACTION_TYPE_NEGATIVE, context),
        new DefaultAction(DefaultAction.ACTION_TYPE_DISABLE, context),
        new DefaultAction(DefaultAction.ACTION_TYPE_SHOW, context));
  }


  /**
   *
   * @param shareContent   Share dialog default content
   * @param subject        EMail subject
   * @param body           EMail body
   * @param campaign       campaign name
   * @param autoCloseMs    Specify an interval after which popup would auto close.
   * @param showAction     Run before the popup is shown
   */
  public static void showPopup(
    Context   context,
    String    title,
    String    summary,
    String    tip,
    String    shareContent,
    String    subject,
    String    body,
    String    campaign,
    long      autoCloseMs,
    Runnable  positiveAction,
    Runnable  negativeAction,
    Runnable  disableAction,
    Runnable  showAction
  )
  {
    // This runs before the popup is built, so the default show action clears counts and starts the
    // cool down as soon as the popup is shown, whatever the user later picks.
    if (showAction != null)
    {
      showAction.run();
    }

    SharePopup popup = new SharePopup(context);

    // An empty or null text leaves the popup's own default in place.
    if (!TextUtils.isEmpty(title))
    {
      popup.setTitle(title);
    }

    if (!TextUtils.isEmpty(summary))
    {
      popup.setSummary(summary);
    }

    if (!TextUtils.isEmpty(tip))
    {
      popup.setTip(tip);
    }

    if (!TextUtils.isEmpty(shareContent))
    {
      popup.setShareContent(shareContent);
    }

    if (!TextUtils.isEmpty(campaign))
    {
      popup.setShareCompaign(campaign);
    }

    if (!TextUtils.isEmpty(subject))
    {
      popup.setSubject(subject);
    }

    if (!TextUtils.isEmpty(body))
    {
      popup.setBody(body);
    }

    popup.setDismissDuration(autoCloseMs);

    // set actions
    popup.setPositiveAction(positiveAction);
    popup.setNegativeAction(negativeAction);
    popup.setDisableAction(disableAction);

    popup.show();
  }


  /**
   *
   * @param shareContent   Share dialog default content
   * @param subject        EMail subject
   * @param body           EMail body
   * @param campaign       campaign name
   * @param showAction     Run before the popup is shown
   */
  public static void showPopup(
    Context   context,
    String    title,
    String    summary,
    String    tip,
    String    shareContent,
    String    subject,
    String    body,
    String    campaign,
    Runnable  positiveAction,
    Runnable  negativeAction,
    Runnable  disableAction,
    Runnable  showAction
  )
  {
    ShareStorage s = (ShareStorage) new StorageManager(context).getStorage(ShareStorage.SHARE_STORAGE_NAME);
    int autoCloseSeconds = s.getInt(ShareStorage.AUTO_CLOSE_INTERVAL, ShareStorage.DEFAULT_AUTO_CLOSE_INTERVAL);
    long autoCloseMs = autoCloseSeconds * 1000L;

    showPopup(context, title, summary, tip, shareContent, subject, body, campaign, autoCloseMs,
        positiveAction, negativeAction, disableAction, showAction);
  }


  /**
   * Turns a popup event into one ShareManager call. The type values only need to be distinct.
   */
  private static class DefaultAction implements Runnable
  {
    public static final int ACTION_TYPE_POSITIVE = 0;

    public static final int ACTION_TYPE_NEGATIVE = 1;

    public static final int ACTION_TYPE_DISABLE  = 3;

    public static final int ACTION_TYPE_SHOW     = 2;

    private DefaultAction(int actionType, Context aContext)
    {
      this.mActionType = actionType;
      this.mContext = aContext;
    }

    private int     mActionType;
    private Context mContext;

    @Override
    public void run()
    {
      if (mActionType == ACTION_TYPE_POSITIVE)
      {
        // A share postpones the cool down further, replacing the period started when the popup was
        // shown.
        ShareManager.getInstance(mContext).setShared(true);
      }
      else if (ACTION_TYPE_NEGATIVE == mActionType)
      {
        ShareManager.getInstance(mContext).setShared(false);
      }
      else if (ACTION_TYPE_SHOW == mActionType)
      {
        // Counts are cleared first so the threshold starts again from zero once the cool down
        // ends.
        ShareManager.getInstance(mContext).clearTriggerCount();
        ShareManager.getInstance(mContext).coolDown();
      }
      else if (ACTION_TYPE_DISABLE == mActionType)
      {
        ShareManager.getInstance(mContext).userDisable();
      }
    }
  }
}
