/*
 * Shows activation error messages and marks invalid input fields on the activation activity.
 * displayMessage stores local (non-server) messages in RegPolicyManager, switches the message
 * banner between banner and popup mode, and opens the dialog through DisplayUtils. The highlight
 * methods save a field's original background and text colours once. They keep the highlighted view
 * ids in static fields so restoreErrorField can highlight the fields again after the views are
 * rebuilt. resetErrorField clears those ids and puts the saved look back. Like the state holders,
 * it keeps one instance until setInstanceToNull.
 */
package com.zenrivio.activation;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DisplayUtils;

public class MessageHandler {
    private static final String TAG = "MessageHandler";
    Context mContext = null;
    ConfigManager mConfigManager = null;
    RegPolicyManager mPolManager = null;
    final ActivationActivity mActivity;
    ActivationManager mActivationManager = null;

    private View mBanner = null;
    private TextView mTitle = null;
    private TextView mText = null;
    /**
     * Starts true. Once the close button hides the account bar, this stays false for the life of
     * the instance, so later calls to showAccountCreationSuccessBar keep the bar hidden.
     */
    boolean mIsPhoneVerifyBannerVisible = true;
    /**
     * Taken from the first field ever highlighted and reused for every later reset.
     */
    private Drawable mEditTextBackground = null;
    private ColorStateList mEditTextColors = null;
    /**
     * Ids of the last highlighted field and its error text, or -1 when there is none. Being
     * static, they survive setInstanceToNull.
     */
    private static int sHighlightEditViewId = -1;
    private static int sHighlightTextViewId = -1;
    private static MessageHandler mInstance;
    private String errorMsg = null;

    private MessageHandler(final Context context,
            final ActivationActivity activity) {
        mContext = context.getApplicationContext();
        mConfigManager = ConfigManager.getInstance(mContext);
        mPolManager = RegPolicyManager.getInstance(mContext);
        mActivity = activity;
        mActivationManager = ActivationManager.getInstance(mContext);
    }

    public static synchronized MessageHandler getInstance(final Context context,
            final ActivationActivity activity) {
        if (mInstance == null) {
            mInstance = new MessageHandler(context, activity);
        }
        return mInstance;
    }

    public static void setInstanceToNull() {
        mInstance = null;
    }

    /**
     * Uses popup mode by default.
     */
    void displayMessage(final Context context,
            final Constants.DialogID dialogId, final boolean isServerError) {
        displayMessage(context, dialogId, isServerError, true);

    }

    void displayMessage(final Context context,
            final Constants.DialogID dialogId, final boolean isServerError,
            final boolean isPopup) {
        // Only local errors are stored as the activation dialog message and popup flag. Server
        // errors are not stored.
        if (!isServerError) {
            mPolManager.setActivationDialogMsg(dialogId.toString());
            mPolManager.setActivationDialogPopup(isPopup);
        }
        mBanner = mActivity.findViewById(R.id.msgBanner);

        if (mBanner != null) {
            mTitle = (TextView) mBanner.findViewById(R.id.ws_title);
            mText = (TextView) mBanner.findViewById(R.id.ws_text);
            // Banner mode shows the banner and popup mode hides it. When the banner is not found,
            // mTitle and mText keep the views from an earlier call.
            if (!isPopup) {
                mBanner.setVisibility(View.VISIBLE);
            } else {
                mBanner.setVisibility(View.GONE);
            }
        }

        // The dialog is kept on the activity as showErrorDialog. Its click handler clears the
        // stored message. For a server error it also resets ActivationManager, reruns onResume and
        // restores the title.
        mActivity.showErrorDialog = DisplayUtils
                .showDialogWithViews(context, dialogId,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                    final int which) {
                                mPolManager.setActivationDialogMsg("");
                                if (isServerError) {
                                    mActivationManager.reset();
                                    mActivity.onResume();
                                    mActivity
                                            .setTitle(mPolManager.getAppName());
                                }
                            }
                        }, isPopup, mTitle, mText);
    }

    protected void showAccountCreationSuccessBar() {
        final View accountMsgBar = mActivity
                .findViewById(R.id.accountMsgBanner);
        final ImageView closeBtn;

        if (accountMsgBar != null) {
            if (mIsPhoneVerifyBannerVisible) {
                accountMsgBar.setVisibility(View.VISIBLE);
            } else {
                accountMsgBar.setVisibility(View.GONE);
            }
            closeBtn = (ImageView) accountMsgBar.findViewById(R.id.ws_close);
            if (closeBtn != null) {
                closeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        hideAccountCreationSuccessBar();
                    }
                });
            }
        }
    }

    protected void hideAccountCreationSuccessBar() {
        mIsPhoneVerifyBannerVisible = false;
        final View view = mActivity.findViewById(R.id.accountMsgBanner);

        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    void showMessageBanner() {
        mBanner = mActivity.findViewById(R.id.msgBanner);

        if (mBanner != null) {
            mBanner.setVisibility(View.VISIBLE);
        }
    }

    void hideMessageBanner() {
        mBanner = mActivity.findViewById(R.id.msgBanner);
        if (mBanner != null) {
            mBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Hide the banner line
     */
    void hideBannerLine() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            final View actionBarImpl = mActivity.findViewById(R.id.Banner);
            if (actionBarImpl != null) {
                actionBarImpl.setVisibility(View.GONE);
            }
        }
    }

    void highlightErrorField(final Activity activity, final EditText edit,
            final TextView errTxt) {
        if (edit != null) {
            // The original look is saved only when nothing is saved yet, so highlighting twice
            // never saves the red border as the original.
            if (mEditTextBackground == null) {
                mEditTextBackground = edit.getBackground();
            }
            edit.setBackgroundDrawable(activity.getResources().getDrawable(
                    R.drawable.ws_border_red));
            if (mEditTextColors == null) {
                mEditTextColors = edit.getTextColors();
            }
            edit.setTextColor(Color.BLACK);
            edit.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.error_exclamation, 0);
        }
        if (errTxt != null) {
            errTxt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the ids, using -1 for a null view, so restoreErrorField can repeat the same highlight
     * later.
     */
    void highlightErrorField(final EditText edit, final TextView errTxt) {
        sHighlightEditViewId = edit != null ? edit.getId() : -1;
        sHighlightTextViewId = errTxt != null ? errTxt.getId() : -1;
        highlightErrorField(mActivity, edit, errTxt);
    }

    void restoreErrorField() {
        // Does nothing when no field id is recorded. Any exception during lookup or casting is
        // swallowed.
        if (-1 != sHighlightEditViewId) {
            try {
                final EditText edit = (EditText) mActivity
                        .findViewById(sHighlightEditViewId);

                if (edit != null) {
                    final TextView errTxt = -1 != sHighlightEditViewId ? (TextView) mActivity
                            .findViewById(sHighlightTextViewId) : null;
                    highlightErrorField(mActivity, edit, errTxt);
                }
            } catch (final Exception e) {

            }
        }
    }

    void resetErrorField(final EditText edit, final TextView errTxt) {
        sHighlightEditViewId = -1;
        sHighlightTextViewId = -1;
        resetFieldToNormal(mActivity, edit, errTxt);
    }

    void resetFieldToNormal(final Activity activity, final EditText edit,
            final TextView errTxt) {

        // edit must not be null, because its compound drawables are cleared without a check. The
        // saved background and colours are applied only if a highlight captured them.
        edit.setCompoundDrawables(null, null, null, null);

        if (mEditTextBackground != null) {
            edit.setBackgroundDrawable(mEditTextBackground);
        }
        if (mEditTextColors != null) {
            edit.setTextColor(mEditTextColors);
        }
        if (errTxt != null) {
            errTxt.setVisibility(View.GONE);
        }

    }
}
