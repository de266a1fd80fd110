package com.zenrivio.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.debug.Tracer;
import com.zenrivio.resources.R;
import com.zenrivio.utils.CompatibilityUtils;
import com.ixsarix.utils.StringUtils2;

import java.lang.ref.WeakReference;

public class AlertDialog extends Dialog implements DialogInterface {
    public static class Builder {
        private Context mContext;
        private DialogAttrs mAttrs;

        public Builder(Context context) {
            mContext = context;
            mAttrs = new DialogAttrs();
        }

        public AlertDialog create() {
            // The dialog keeps this same attrs object and reads it in onCreate, on the first show.
            // Builder calls made after create() but before that show still change title, message,
            // buttons and custom view. Cancelable, cancel and key listeners are applied below, so
            // later changes to those are ignored.
            AlertDialog dialog = new AlertDialog(mContext, mAttrs);
            dialog.setCancelable(mAttrs.mCancelable);

            // Outside-touch cancel is turned on only for cancelable dialogs and is never turned
            // off here.
            if (mAttrs.mCancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }

            // Set even when null, which leaves the dialog with no cancel listener.
            dialog.setOnCancelListener(mAttrs.mOnCancelListener);

            if (mAttrs.mOnKeyListener != null) {
                // Only set when non-null, so a dialog without one keeps the default key handling.
                dialog.setOnKeyListener(mAttrs.mOnKeyListener);
            }

            return dialog;
        }

        /**
         * Set the orientation of the button pane. The button pane contains
         * positive, negative and neutral button.
         *
         * @param orientation
         *          One of the {@link AlertDialog#BTN_PANE_VERTICAL BTN_PANEL_VERTICAL},
         *          {@link AlertDialog#BTN_PANE_HORIZONTAL BTN_PANEL_HORIZONTAL}
         *          constants. Defaults to {@link AlertDialog#BTN_PANE_HORIZONTAL
         *          BTN_PANEL_HORIZONTAL}.
         * @return This {@code AlertDialog.Builder} object to allow for chaining
         *          of calls when set attributes.
         */
        public Builder setBtnPaneOrientation(int orientation) {
            mAttrs.mBtnPaneOrientation = orientation;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mAttrs.mCancelable = cancelable;
            return this;
        }

        public Builder setMessage(int resId) {
            // Resource text is resolved now, with the builder's context, not when the dialog is
            // shown.
            mAttrs.mMsg = mContext.getText(resId);
            return this;
        }

        /**
         * Overloads without the flag leave mTextHaveBold as it was last set.
         */
        public Builder setMessage(int resId, boolean textHaveBold) {
            mAttrs.mMsg = mContext.getText(resId);
            mAttrs.mTextHaveBold = textHaveBold;
            return this;
        }

        public Builder setMessage(CharSequence msg) {
            mAttrs.mMsg = msg;
            return this;
        }

        public Builder setMessage(String msg, boolean textHaveBold) {
            mAttrs.mMsg = msg;
            mAttrs.mTextHaveBold = textHaveBold;
            return this;
        }

        /**
         * Set a listener to be called when the negative button of the dialog
         * is pressed.
         *
         * @param textId
         *          The resource id of the text of the button.
         * @param listener
         *          The {@link DialogInterface.OnClickListener} to use.
         * @return This {@code AlertDialog.Builder} object to allow for chaining
         *          of calls when set attributes.
         */
        public Builder setNegativeButton(int textId, int style,
                        OnClickListener listener) {
            mAttrs.mNegativeBtnListener = listener;
            mAttrs.mNegativeBtnStyle = style;
            mAttrs.mNegativeBtnText = mContext.getText(textId);
            return this;
        }

        /**
         * Set a listener to be called when the negative button of the dialog
         * is pressed.
         *
         * @param text
         *          The text of the button.
         * @param style
         *          The style of the button
         * @param listener
         *          The {@link DialogInterface.OnClickListener} to use.
         * @return This {@code AlertDialog.Builder} object to allow for chaining
         *          of calls when set attributes.
         */
        public Builder setNegativeButton(CharSequence text, int style,
                        OnClickListener listener) {
            mAttrs.mNegativeBtnListener = listener;
            mAttrs.mNegativeBtnStyle = style;
            mAttrs.mNegativeBtnText = text;
            return this;
        }

        /**
         * Set a listener to be called when the neutral button of the dialog
         * is pressed.
         *
         * @param textId
         *          The resource id of the text of the button.
         * @param listener
         *          The {@link DialogInterface.OnClickListener} to use.
         * @return This {@code AlertDialog.Builder} object to allow for chaining
         *          of calls when set attributes.
         */
        public Builder setNeutralButton(int textId, int style,
                        OnClickListener listener) {
            mAttrs.mNeutralBtnListener = listener;
            mAttrs.mNeutralBtnStyle = style;
            mAttrs.mNeutralBtnText = mContext.getText(textId);
            return this;
        }

        /**
         * Set a listener to be called when the neutral button of the dialog
         * is pressed.
         *
         * @param text
         *          The text of the button.
         * @param listener
         *          The {@link DialogInterface.OnClickListener} to use.
         * @return This {@code AlertDialog.Builder} object to allow for chaining
         *          of calls when set attributes.
         */
        public Builder setNeutralButton(CharSequence text, int style,
                        OnClickListener listener) {
            mAttrs.mNeutralBtnListener = listener;
            mAttrs.mNeutralBtnStyle = style;
            mAttrs.mNeutralBtnText = text;
            return this;
        }

        /**
         * Set the callback to be called when the dialog is canceled.
         *
         * @param listener
         *          The {@link OnCancelListener} to use.
         *
         * @return This {@code AlertDialog.Builder} object to allow for chaining
         *          of calls when set attributes.
         */
        public Builder setOnCancelListener(OnCancelListener listener) {
            mAttrs.mOnCancelListener = listener;
            return this;
        }

        /**
         * Set the callback to be called when the dialog has be created.
         *
         * @see OnCreateListener
         */
        public Builder setOnCreateListener(OnCreateListener listener) {
            mAttrs.mOnCreateListener = listener;
            return this;
        }

        /**
         * Set the callback to be called when key dispatch occurs.
         */
        public Builder setOnKeyListener(OnKeyListener listener) {
            mAttrs.mOnKeyListener = listener;
            return this;
        }

        /**
         * Set a listener to be called when the positive button of the dialog
         * is pressed.
         *
         * @param textId
         *          The resource id of the text of the button.
         * @param listener
         *          The {@link DialogInterface.OnClickListener} to use.
         * @return This {@code AlertDialog.Builder} object to allow for chaining
         *          of calls when set attributes.
         */
        public Builder setPositiveButton(int textId, int style,
                        OnClickListener listener) {
            mAttrs.mPositiveBtnListener = listener;
            mAttrs.mPositiveBtnStyle = style;
            mAttrs.mPositiveBtnText = mContext.getText(textId);
            return this;
        }

        /**
         * Set a listener to be called when the positive button of the dialog
         * is pressed.
         *
         * @param text
         *          The text of the button.
         * @param listener
         *          The {@link DialogInterface.OnClickListener} to use.
         * @return This {@code AlertDialog.Builder} object to allow for chaining
         *          of calls when set attributes.
         */
        public Builder setPositiveButton(CharSequence text, int style,
                        OnClickListener listener) {
            mAttrs.mPositiveBtnListener = listener;
            mAttrs.mPositiveBtnStyle = style;
            mAttrs.mPositiveBtnText = text;
            return this;
        }

        public Builder setTitle(int textId) {
            mAttrs.mTitle = mContext.getText(textId);
            return this;
        }

        public Builder setTitle(CharSequence title) {
            mAttrs.mTitle = title;
            return this;
        }

        /**
         * Set a custom view shown in the dialog's custom panel.
         *
         * @param customView
         *          User defined layout.
         * @return This {@code AlertDialog.Builder} object to allow for chaining
         *          of calls to set attributes.
         */
        public Builder setView(View customView) {
            mAttrs.mCustomView = customView;
            return this;
        }

        /**
         * Create the dialog and show.
         *
         * @return The AlertDialog created.
         */
        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }

    public static final int BTN_STYLE_PRIMARY = 0;
    public static final int BTN_STYLE_SECONDARY = 1;

    public static final int BTN_PANE_VERTICAL = 0;
    public static final int BTN_PANE_HORIZONTAL = 1;

    public static final DialogInterface.OnKeyListener DISABLE_SEARCH_KEY = new OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Consumes only the search key, so the dialog ignores it; every other key falls
			// through to normal handling.
			return KeyEvent.KEYCODE_SEARCH == keyCode;
		}
	};

    public static final DialogInterface.OnClickListener DISMISS_ON_CLICK = new OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    private static final String TAG = "AlertDialog";

    private Context mContext;
    private Handler mHandler;

    private Window mWindow;
    private DialogAttrs mAttrs;

    private View mTitlePanel;
    private View mContentPanel;
    private View mButtonPanel;

    private ImageView mIconView;
    private TextView mTitleView;
    private TextView mMsgView;
    private Button mPositiveBtnView;
    private Button mNegativeBtnView;
    private Button mNeutralBtnView;
    private View mPadding23;
    private View mPadding12;

    private Message mPositiveBtnMsg;
    private Message mNegativeBtnMsg;
    private Message mNeutralBtnMsg;
    private boolean mAutoDismiss = true;

    /**
     * Simple interface for a dialog box that can perform some action on creation.
     */
    public static interface OnCreateListener {
         void onCreateDialog(AlertDialog dialog);
    }

    /**
     * The default event handler for all the buttons defined in the dialog.
     */
    View.OnClickListener mBtnHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Message message = null;

            if (v == mPositiveBtnView && mPositiveBtnMsg != null) {
                // Message.obtain sends a copy of the stored message, because sendToTarget returns
                // the sent message to the pool after dispatch. Sending the stored one itself would
                // leave nothing valid for the next click.
                message = Message.obtain(mPositiveBtnMsg);
            } else if (v == mNegativeBtnView && mNegativeBtnMsg != null) {
                message = Message.obtain(mNegativeBtnMsg);
            } else if (v == mNeutralBtnView && mNeutralBtnMsg != null) {
                message = Message.obtain(mNeutralBtnMsg);
            }

            if (message != null) {
                message.sendToTarget();
            }

            // Dismiss the dialog
            if (mAutoDismiss) {
                // Both messages go to the same main-looper handler, so the click listener queued
                // above runs before this dismiss, while the dialog is still showing. The dismiss
                // is posted even when the clicked button has no listener.
                mHandler.obtainMessage(BtnHandler.MSG_DISMISS_DIALOG, AlertDialog.this)
                        .sendToTarget();
            }
        }
    };

	/**
	 * Creates an empty dialog. Only for internal use. {@link Builder} should be
	 * used to create dialog objects.
	 */
    public AlertDialog(Context context, DialogAttrs attrs) {
        super(context);

        mContext = context;
        mAttrs = attrs;
        mHandler = new BtnHandler(this);

        Tracer.track(this, TAG);
    }

    private void initBtnPanel() {
        mButtonPanel = findViewById(R.id.button_panel);
        mPositiveBtnView = (Button)findViewById(R.id.button1);
        mNeutralBtnView = (Button)findViewById(R.id.button2);
        mNegativeBtnView = (Button)findViewById(R.id.button3);
        mPadding12 = findViewById(R.id.padding12);
        mPadding23 = findViewById(R.id.padding23);

        // The button panel is hidden only when all three texts are null; an empty string still
        // counts as a button.
        if (mAttrs.mPositiveBtnText == null
                && mAttrs.mNegativeBtnText == null
                && mAttrs.mNeutralBtnText == null) {
            if (mButtonPanel != null) {
                // No button in the dialog, hide the button panel
                mButtonPanel.setVisibility(View.GONE);
            }

        } else {
            int valid_btns = 0;

            if (mAttrs.mPositiveBtnText != null) {
                if (mPositiveBtnView != null) {
                    mPositiveBtnView.setOnClickListener(mBtnHandler);
                    setBtnStyle(mPositiveBtnView, mAttrs.mPositiveBtnStyle);
                    mPositiveBtnView.setText(mAttrs.mPositiveBtnText);

                    if (mAttrs.mPositiveBtnListener != null) {
                        setBtnListener(DialogInterface.BUTTON_POSITIVE,
                                mAttrs.mPositiveBtnListener);
                    }
                }
                ++valid_btns;

            } else {
                mPositiveBtnView.setVisibility(View.GONE);
            }

            if (mAttrs.mNeutralBtnText != null) {
                if (mNeutralBtnView != null) {
                    mNeutralBtnView.setOnClickListener(mBtnHandler);
                    setBtnStyle(mNeutralBtnView, mAttrs.mNeutralBtnStyle);
                    mNeutralBtnView.setText(mAttrs.mNeutralBtnText);

                    if (mAttrs.mNeutralBtnListener != null) {
                        setBtnListener(DialogInterface.BUTTON_NEUTRAL,
                                mAttrs.mNeutralBtnListener);
                    }
                }
                ++valid_btns;

            } else {
                mNeutralBtnView.setVisibility(View.GONE);
            }

            if (mAttrs.mNegativeBtnText != null) {
                if (mNegativeBtnView != null) {
                    mNegativeBtnView.setOnClickListener(mBtnHandler);
                    mNegativeBtnView.setText(mAttrs.mNegativeBtnText);
                    setBtnStyle(mNegativeBtnView, mAttrs.mNegativeBtnStyle);

                    if (mAttrs.mNegativeBtnListener != null) {
                        setBtnListener(DialogInterface.BUTTON_NEGATIVE,
                                mAttrs.mNegativeBtnListener);
                    }
                }
                ++valid_btns;

            } else {
                mNegativeBtnView.setVisibility(View.GONE);
            }

            // valid_btns counts buttons that have text, even when the layout lacks that view.
            // Three buttons make both gap views visible, two make one visible, one makes none
            // visible. For example, positive plus negative shows only padding12, and neutral plus
            // negative shows only padding23.
            if (valid_btns == 3) {
                // Has three buttons, show both padding view.
                if (mPadding23 != null) {
                    mPadding23.setVisibility(View.VISIBLE);
                }

                if (mPadding12 != null) {
                    mPadding12.setVisibility(View.VISIBLE);
                }

            } else if (valid_btns == 2) {
                if (mAttrs.mPositiveBtnText != null) {
                    if (mPadding12 != null) {
                        mPadding12.setVisibility(View.VISIBLE);
                    }

                } else if ((mAttrs.mNegativeBtnText != null) && (mPadding23 != null)) {
                    mPadding23.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void initContentPanel() {
        mContentPanel = findViewById(R.id.content_panel);
        mMsgView = (TextView)findViewById(R.id.message);

        // Only a null message hides the content panel; an empty message keeps it visible.
        if (mAttrs.mMsg == null) {
            if (mContentPanel != null) {
                // Hides the content panel
                mContentPanel.setVisibility(View.GONE);
            }
        } else {
            if (mMsgView != null) {
                if (mAttrs.mTextHaveBold) {
                    // toString() drops any spans already in mMsg, so a bold message carries only
                    // the markup StringUtils2 applies.
                    StringUtils2.setBoldMarkup(mMsgView, mAttrs.mMsg.toString());
                } else {
                    mMsgView.setText(mAttrs.mMsg);
                }
            }
        }
    }

    private void initCustomView() {
        if (mAttrs.mCustomView != null) {
            FrameLayout custom = (FrameLayout)mWindow.findViewById(R.id.custom);
            // The custom view fills the frame. It must not already have a parent, since
            // ViewGroup.addView throws in that case, so one view cannot serve two created dialogs.
            custom.addView(mAttrs.mCustomView, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        } else {
            // Hides the custom view panel if user has not set custom view.
            View view_layout = mWindow.findViewById(R.id.customPanel);
            view_layout.setVisibility(View.GONE);
        }
    }

    private void initTitlePanel() {
        mTitlePanel = findViewById(R.id.title_panel);
        mTitleView = (TextView)findViewById(R.id.alert_title);
        mIconView = (ImageView)findViewById(R.id.icon);

        if (mAttrs.mTitle == null) {
            if (mTitlePanel != null) {
                // Hides the title panel if there's no title
                mTitlePanel.setVisibility(View.GONE);
            }
        } else if (mTitleView != null) {
            mTitleView.setText(mAttrs.mTitle);
            // The title colour is always forced to white, whatever the layout sets.
            mTitleView.setTextColor(mContext.getResources().getColor(R.color.white));
        }
    }

    private void setBtnListener(int whichButton, DialogInterface.OnClickListener listener) {
        // what carries the button id and obj the listener; BtnHandler casts obj back to
        // OnClickListener when it dispatches.
        final Message msg = mHandler.obtainMessage(whichButton, listener);

        switch (whichButton) {
        case DialogInterface.BUTTON_POSITIVE:
            mPositiveBtnMsg = msg;
            break;

        case DialogInterface.BUTTON_NEUTRAL:
            mNeutralBtnMsg = msg;
            break;

        case DialogInterface.BUTTON_NEGATIVE:
            mNegativeBtnMsg = msg;
            break;

        default:
            // Only the three platform button ids are accepted.
            throw new IllegalArgumentException("Button does not exist");
        }
    }

    private void setBtnStyle(Button button, int style) {
        switch (style) {
        case BTN_STYLE_PRIMARY:
            CompatibilityUtils.setBackgroundResource(button, R.drawable.bg_button_primary);
            button.setTextColor(mContext.getResources().getColor(R.color.emphatic_text_on_dark_btn));
            break;

        case BTN_STYLE_SECONDARY:
            CompatibilityUtils.setBackgroundResource(button, R.drawable.bg_button_secondary);
            button.setTextColor(mContext.getResources().getColor(R.color.emphatic_text_on_light));
            break;

        default:
            // Styles are checked only here, when the dialog is first shown, so a bad style passed
            // to a Builder setter fails at show time, not at the setter.
            throw new IllegalArgumentException("Unsupported button style"
                            + style);
        }
    }

    /**
     * Get the negative button which has been added to this dialog.
     * Note: This method only return the Button view after the dialog was
     *          shown. If needed, please call this method in the
     *          {@link OnCreateListener}
     */
    public Button getNegativeButton() {
        return mNegativeBtnView;
    }

    /**
     * Get the neutral button which has been added to this dialog.
     * Note: This method only return the Button view after the dialog was
     *          shown. If needed, please call this method in the
     *          {@link OnCreateListener}
     */
    public Button getNeutralButton() {
        return mNeutralBtnView;
    }

    /**
     * Get the positive button which has been added to this dialog.
     * Note: This method only return the Button view after the dialog was
     *          shown. If needed, please call this method in the
     *          {@link OnCreateListener}
     */
    public Button getPositiveButton() {
        return mPositiveBtnView;
    }

    protected void init() {
        // requestWindowFeature must come before setContentView; the platform throws if a feature
        // is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Any value other than BTN_PANE_HORIZONTAL, not only BTN_PANE_VERTICAL, selects the
        // vertical layout.
        if (mAttrs.mBtnPaneOrientation == BTN_PANE_HORIZONTAL) {
            setContentView(R.layout.alert_dialog_horizontal);
        } else {
            setContentView(R.layout.alert_dialog_vertical);
        }

        // The title, content and button panels tolerate missing views, but initCustomView needs
        // the custom and customPanel ids to be present in both layouts.
        initTitlePanel();
        initContentPanel();
        initBtnPanel();
        initCustomView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initCustomView reads mWindow, so it must be set before init().
        mWindow = getWindow();
        init();

        // Runs after init(), so the button getters return views here rather than null.
        if (mAttrs.mOnCreateListener != null) {
            mAttrs.mOnCreateListener.onCreateDialog(this);
        }
    }

    /**
     * Specify whether dialog should be auto dismissed after user clicks the
     * buttons. By default, the dialog will be dismissed automatically.
     */
    public void setAutoDismiss(boolean auto) {
        // Read on every click, so it can be changed while the dialog is showing.
        mAutoDismiss = auto;
    }

    /**
     * The default handler of the BUTTONS.
     */
    private static final class BtnHandler extends Handler {
        private static final int MSG_DISMISS_DIALOG = 1;

        /**
         * Held weakly so a queued message does not keep the dialog alive. get() returns null once
         * the dialog is collected, and a button listener then receives that null.
         */
        private WeakReference<DialogInterface> mDialog;

        public BtnHandler(DialogInterface dialog) {
            // Bound to the main looper, so listeners and dismiss always run on the UI thread,
            // whichever thread built the dialog.
            super(Looper.getMainLooper());
            mDialog = new WeakReference<DialogInterface>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case DialogInterface.BUTTON_POSITIVE:
            case DialogInterface.BUTTON_NEUTRAL:
            // The platform button ids are negative (-1, -2, -3), so they cannot clash with
            // MSG_DISMISS_DIALOG.
            case DialogInterface.BUTTON_NEGATIVE:
                ((DialogInterface.OnClickListener)msg.obj).onClick(mDialog.get(), msg.what);
                break;

            case MSG_DISMISS_DIALOG:
                ((DialogInterface)msg.obj).dismiss();
                break;
            }
        }
    }

    /**
     * The class used to save the contents of {@link AlertDialog}.
     */
    public static class DialogAttrs {
        private CharSequence mTitle;
        private CharSequence mMsg;
        private View mCustomView;

        private CharSequence mPositiveBtnText;
        private CharSequence mNegativeBtnText;
        private CharSequence mNeutralBtnText;

        private OnClickListener mPositiveBtnListener;
        private OnClickListener mNegativeBtnListener;
        private OnClickListener mNeutralBtnListener;
        private OnCancelListener mOnCancelListener;
        private OnKeyListener mOnKeyListener;
        protected OnCreateListener mOnCreateListener;

        /**
         * Defaults: horizontal pane, primary positive button, secondary negative and neutral
         * buttons, cancelable, message not bold.
         */
        private int mBtnPaneOrientation = BTN_PANE_HORIZONTAL;
        private int mPositiveBtnStyle = BTN_STYLE_PRIMARY;
        private int mNegativeBtnStyle = BTN_STYLE_SECONDARY;
        private int mNeutralBtnStyle = BTN_STYLE_SECONDARY;
        private boolean mCancelable = true;
        private boolean mTextHaveBold = false;

        public DialogAttrs() {

        }
    }
}
