package com.zenrivio.subscription.messages;

import android.content.Context;
import android.content.DialogInterface;

import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.subscription.SubscriptionManagerImpl;
import com.zenrivio.wsstorage.StateManager;

/**
 * SubscriptionQueryResultHandlerDialogBuilder is used to build dialogs based on subscription
 * status changes.
 */
public class SubscriptionQueryResultHandlerDialogBuilder {

    private static final String TAG                  = SubscriptionManagerImpl
            .getTag(SubscriptionQueryResultHandlerDialogBuilder.class);

    private Context                     mContext;
    private int                         mDialogId;
    private String                      mDialogTitle;
    private int                         mDialogMessageResourceId;
    private DialogType                  mDialogType;
    private int                         mPositiveButtonTextResourceId;
    private int                         mNegativeButtonTextResourceId;
    private int                         mNeutralButtonTextResourceId;
    private DialogButtonStyle           mButtonStyle;
    private DialogInterface.OnClickListener     mPositiveButtonClickListener;
    private DialogInterface.OnClickListener     mNegativeButtonClickListener;
    private DialogInterface.OnClickListener     mNeutralButtonClickListener;
    /**
     * initialize() does not touch these two flags, so a reused builder keeps whatever was last
     * set. A new builder starts with both false.
     */
    private boolean                     mIsCancelOnTouchOutside;
    private boolean                     mIsCancelable;
    private DialogInterface.OnKeyListener       mDialogKeyListener;
    private DialogInterface.OnDismissListener   mDialogDismissListener;
    private DialogInterface.OnCancelListener    mDialogCancelListener;

    /**
     * getId() is the ordinal and is passed to AlertDialog.Builder as the button style, so
     * reordering these constants changes the style each value selects.
     */
    public static enum DialogButtonStyle {
        BTN_STYLE_PRIMARY,
        BTN_STYLE_SECONDARY;

        public int getId() {
            return ordinal();
        }

        /**
         * An id outside 0..1 throws ArrayIndexOutOfBoundsException rather than returning null.
         */
        public static DialogButtonStyle fromId(int ordinal) {
            return DialogButtonStyle.values()[ordinal];
        }
    }

    /**
     * Ids are ordinals: TYPE_UNKNOWN 0, TYPE_OK_CANCEL 1, TYPE_OK 2, TYPE_OK_CANCEL_EDIT 3.
     * Reordering the constants changes them.
     */
    public static enum DialogType {
        TYPE_UNKNOWN,
        TYPE_OK_CANCEL,
        TYPE_OK,
        TYPE_OK_CANCEL_EDIT;

        public int getId() {
            return ordinal();
        }

        /**
         * Unlike DialogButtonStyle.fromId, an unknown id returns null here, and validate() then
         * rejects the null type.
         */
        public static DialogType fromId(int ordinal) {
            for (DialogType type : DialogType.values()) {
                if (type.getId() == ordinal) { return type; }
            }
            return null;
        }
    }

    /**
     * Default constructor for SubscriptionQueryResultHandlerDialogBuilder
     *
     * @param context the context of the application for which the subscription service is created.
     */
    public SubscriptionQueryResultHandlerDialogBuilder(Context context) {
        // initialize() reads the app name through StateManager, so the context must be usable
        // before any setter runs.
        mContext = context;
        initialize();
    }

    /**
     * Checks run in a fixed order and the first failure throws, so the message names only the
     * first missing piece. Title, message, style and type are always required. Button text ids and
     * listeners are required only for the buttons the chosen type shows.
     */
    private void validate() {
        if (mDialogTitle == null || mDialogTitle.isEmpty()) {
            throw new IllegalArgumentException("Title is null or empty");
        }

        // Resource ids are positive, and initialize() stores -1, so a message must be set
        // explicitly.
        if (mDialogMessageResourceId <= 0) {
            throw new IllegalArgumentException("Message is not set");
        }

        if (mButtonStyle == null) {
            throw new IllegalArgumentException("Missing button style");
        }

        if (mDialogType == null) {
            throw new IllegalArgumentException("Missing dialog type");
        }

        // TYPE_OK_CANCEL needs both positive and negative buttons, and TYPE_OK needs only the
        // neutral one. Settings for buttons the type does not show are ignored.
        switch (mDialogType) {
        case TYPE_OK_CANCEL:

            if (mPositiveButtonClickListener == null) {
                throw new IllegalArgumentException("Missing postive button listener");
            }

            if (mNegativeButtonClickListener == null) {
                throw new IllegalArgumentException("Missing negative button listener");
            }

            if (mPositiveButtonTextResourceId <= 0) {
                throw new IllegalArgumentException("Positive button text is not set");
            }

            if (mNegativeButtonTextResourceId <= 0) {
                throw new IllegalArgumentException("Negative button text is not set");
            }

            break;
        case TYPE_OK:
            if (mNeutralButtonClickListener == null) {
                throw new IllegalArgumentException("Missing neutral button listener");
            }

            if (mNeutralButtonTextResourceId <= 0) {
                throw new IllegalArgumentException("Neutral button text is not set");
            }

            break;
        // Declared but not buildable, so selecting it always fails here.
        case TYPE_OK_CANCEL_EDIT:
            throw new IllegalArgumentException(
                    "Un-implemented dialog type: " + mDialogType.name());
        // initialize() leaves the type at TYPE_UNKNOWN, so a caller that never calls setDialogType
        // ends here.
        case TYPE_UNKNOWN:
            throw new IllegalArgumentException("Dialog type is not set: " + mDialogType.name());
        default:
            throw new IllegalArgumentException(
                    "Un-supported DialogType: " + mDialogType.name());
        }
    }

    /**
     * Method to return an AlertDialog back to the caller based on the Builder
     * specification.
     *
     * @return - AlertDialog object for this Builder.
     *
     *         The builder is validated first; an IllegalArgumentException is
     *         thrown if required parameters or listeners are missing.
     */
    public AlertDialog create() {
        // validate() must run first. The switch below relies on mDialogType being non-null and on
        // the chosen type's buttons being complete.
        validate();

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mDialogTitle);
        builder.setMessage(mDialogMessageResourceId);

        // Every button gets the same style id. With the default style, all buttons are
        // BTN_STYLE_SECONDARY.
        switch (mDialogType) {
        case TYPE_OK_CANCEL:
            builder.setPositiveButton(mPositiveButtonTextResourceId
                    , mButtonStyle.getId(), mPositiveButtonClickListener);
            builder.setNegativeButton(mNegativeButtonTextResourceId
                    , mButtonStyle.getId(), mNegativeButtonClickListener);
            break;
        case TYPE_OK:
            builder.setNeutralButton(mNeutralButtonTextResourceId
                    , mButtonStyle.getId(), mNeutralButtonClickListener);
            break;
        case TYPE_OK_CANCEL_EDIT:
            if (Logger.isLoggable(TAG, 5))
                Logger.warn(TAG, "Un-implemented dialog type: " + mDialogType.name());
        default:
            if (Logger.isLoggable(TAG, 6))
                Logger.error(TAG, "Unsupported dialog type: " + mDialogType.name());
            throw new IllegalArgumentException(
                    TAG + "Illegal DialogType: " + mDialogType.name());
        }

        builder.setCancelable(mIsCancelable);
        builder.setOnKeyListener(mDialogKeyListener);
        builder.setOnCancelListener(mDialogCancelListener);

        AlertDialog dialog = builder.create();
        // Cancel-on-outside-touch and the dismiss listener are applied to the built dialog rather
        // than to the builder. A null result is returned unchanged.
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(mIsCancelOnTouchOutside);
            dialog.setOnDismissListener(mDialogDismissListener);
        }

        return dialog;
    }

    /**
     * Method to initialize all the members of the builder.
     *
     * @return - The SubscriptionQueryResultHandlerDialogBuilder instance so that other parameters
     * can be set.
     */
    public SubscriptionQueryResultHandlerDialogBuilder initialize() {
        // Resets the builder for reuse. The title falls back to the app name and every id to -1,
        // so validate() fails until the message, the type and the matching buttons are set again.
        mDialogTitle = StateManager.getInstance(mContext).getAppName();
        mDialogMessageResourceId = -1;
        mDialogType = DialogType.TYPE_UNKNOWN;
        mPositiveButtonTextResourceId = -1;
        mNegativeButtonTextResourceId = -1;
        mNeutralButtonTextResourceId = -1;
        mButtonStyle = DialogButtonStyle.fromId(1); // default as secondary
        mPositiveButtonClickListener = null;
        mNegativeButtonClickListener = null;
        mNeutralButtonClickListener = null;
        mDialogKeyListener = null;
        mDialogDismissListener = null;
        mDialogCancelListener = null;
        return this;
    }

    /**
     * Method to set the primary button style property.
     *
     * @param buttonStyle - Button style to be set.
     * @return - A SubscriptionQueryResultHandlerDialogBuilder object so that other parameters can be set.
     */
    public SubscriptionQueryResultHandlerDialogBuilder setButtonStyle(DialogButtonStyle buttonStyle) {
        // Null is accepted here but makes validate() throw.
        mButtonStyle = buttonStyle;
        return this;
    }

    /**
     * Method to set whether this dialog is canceled when touched outside the
     * window's bounds.
     *
     * @param cancelOnTouchOutside - Whether to cancel the dialog on touch outside.
     * @return - A SubscriptionQueryResultHandlerDialogBuilder object so that other parameters
     *         can be set.
     */
    public SubscriptionQueryResultHandlerDialogBuilder setCancelOnTouchOutside(boolean cancelOnTouchOutside) {
        mIsCancelOnTouchOutside = cancelOnTouchOutside;
        return this;
    }

    /**
     * Method to set if the dialog is cancellable or not.
     *
     * @param cancelable - Whether the dialog can be cancelled.
     * @return - A SubscriptionQueryResultHandlerDialogBuilder object so that other parameters
     *         can be set.
     */
    public SubscriptionQueryResultHandlerDialogBuilder setCancelable(boolean cancelable) {
        mIsCancelable = cancelable;
        return this;
    }

    /**
     * Method to set a listener to be invoked when the dialog is canceled.
     * This will only be invoked when the dialog is canceled, if the creator
     * needs to know when it is dismissed in general, use
     * setDialogDismissListener(DialogInterface.OnDismissListener).
     *
     * @param listener - cancel listener object
     * @return - A SubscriptionQueryResultHandlerDialogBuilder object so that other parameters
     *         can be set.
     */
    public SubscriptionQueryResultHandlerDialogBuilder setDialogCancelListener(
            DialogInterface.OnCancelListener listener) {
        mDialogCancelListener = listener;
        return this;
    }

    /**
     * Method to set a listener to be invoked when the dialog is dismissed.
     *
     * @param listener - dismiss listener object
     * @return - A SubscriptionQueryResultHandlerDialogBuilder object so that other parameters
     *         can be set.
     */
    public SubscriptionQueryResultHandlerDialogBuilder setDialogDismissListener(
            DialogInterface.OnDismissListener listener) {
        mDialogDismissListener = listener;
        return this;
    }

    /**
     * Method to attach a key listener.
     *
     * @param listener OnKeyListener object
     * @return - A SubscriptionQueryResultHandlerDialogBuilder object so that other parameters
     *         can be set.
     */
    public SubscriptionQueryResultHandlerDialogBuilder setDialogKeyListener(DialogInterface.OnKeyListener listener) {
        mDialogKeyListener = listener;
        return this;
    }

    /**
     * Method to set the message text resource of the dialog.
     * @param messageResourceId The resource id of the string to show the message dialog
     * @return A SubscriptionQueryResultHandlerDialogBuilder object so that other parameters
     *         can be set.
     */
    public SubscriptionQueryResultHandlerDialogBuilder setDialogMessage(int messageResourceId) {
        mDialogMessageResourceId = messageResourceId;
        return this;
    }

    /**
     * Method to set the title of the message dialog.
     *
     * @param title The title of the message displayed in the dialog
     * @return A SubscriptionQueryResultHandlerDialogBuilder object so that other parameters
     *         can be set.
     */
    public SubscriptionQueryResultHandlerDialogBuilder setDialogTitle(String title) {
        // Null or empty makes create() throw. Passing either does not restore the app-name
        // default.
        mDialogTitle = title;
        return this;
    }

    /**
     * Method used to set the dialog type.
     *
     * @param dialogType The type of the dialog.
     * @return A SubscriptionQueryResultHandlerDialogBuilder object so that other parameters
     *         can be set.
     */
     public SubscriptionQueryResultHandlerDialogBuilder setDialogType(DialogType dialogType) {
        // Null is accepted here but makes validate() throw.
        mDialogType = dialogType;
        return this;
    }

    /**
     * Method to set the negative click listener object.
     *
     * @param listener - negative button click listener
     * @return - A SubscriptionQueryResultHandlerDialogBuilder object so that
     *         other parameters can be set.
     */
    public SubscriptionQueryResultHandlerDialogBuilder setNegativeButtonClickListener(DialogInterface.OnClickListener listener) {
        mNegativeButtonClickListener = listener;
        return this;
    }

    /**
     * Method to set the text in the negative button if set.
     *
     * @param resourceId - Text for the negative button.
     * @return - A SubscriptionQueryResultHandlerDialogBuilder object so that
     *         other parameters can be set.
     */
    public SubscriptionQueryResultHandlerDialogBuilder setNegativeButtonText(int resourceId) {
        mNegativeButtonTextResourceId = resourceId;
        return this;
    }

    /**
     * Method used to add neutral a dialog button listener
     *
     * @param listener - neutral button click listener
     * @return - A SubscriptionQueryResultHandlerDialogBuilder object so that
     *         other parameters can be set.
     */
    public SubscriptionQueryResultHandlerDialogBuilder setNeutralButtonClickListener(DialogInterface.OnClickListener listener) {
        mNeutralButtonClickListener = listener;
        return this;
    }

    /**
     * Method to set the text in the neutral button if set.
     *
     * @param resourceId - Text for the neutral button.
     * @return - A SubscriptionQueryResultHandlerDialogBuilder object so that
     *         other parameters can be set.
     */
    public SubscriptionQueryResultHandlerDialogBuilder setNeutralButtonText(int resourceId) {
        mNeutralButtonTextResourceId = resourceId;
        return this;
    }

    /**
     * Method to set a listener to be invoked when the positive button of the
     * dialog is pressed.
     *
     * @param listener - positive button click listener.
     * @return - A SubscriptionQueryResultHandlerDialogBuilder object so that
     *         other parameters can be set.
     */
    public SubscriptionQueryResultHandlerDialogBuilder setPositiveButtonClickListener(DialogInterface.OnClickListener listener) {
        mPositiveButtonClickListener = listener;
        return this;
    }

    /**
     * @param resourceId - Text for the positive button.
     * @return - A SubscriptionQueryResultHandlerDialogBuilder object so that
     *         other parameters can be set.
     */
    public SubscriptionQueryResultHandlerDialogBuilder setPositiveButtonText(int resourceId) {
        mPositiveButtonTextResourceId = resourceId;
        return this;
    }

}
