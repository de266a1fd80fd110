/*
 * Shows a popup balloon holding a text line and an arrow that points at an anchor view. The
 * constructor builds the PopupWindow, inflates the balloon layout and adds the text into its
 * NotificationLayout holder; that order is needed because the holder must exist first. show
 * positions the window below the anchor, aims the arrow and schedules an automatic dismissal. A
 * touch outside the balloon or the timeout dismisses it, and a tap on the text also opens the
 * notifications screen.
 */
package com.zenrivio.activityplugins;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenrivio.app.InternalIntent;
import com.zenrivio.resources.R;

public class ToolTipText implements View.OnClickListener, PopupWindow.OnDismissListener {

    /**
     * Milliseconds before a shown balloon dismisses itself.
     */
    private static final long POPUP_DELAY = 5000;
    private PopupWindow mWindow;
    private Activity mContext;
    /**
     * Created without a looper argument, so it uses the looper of the thread that constructs this
     * object.
     */
    Handler mHandler = new Handler();
    private View mBaloonView;
    private OnDismissListener mDismissListener;
    private WindowManager mWindowManager;
    private NotificationLayout mTextHolder;
    private LayoutInflater mInflater;
    private Runnable mNotificationFade = new Runnable() {

        public void run()
        {
            dismissBalloonNotification();
        }
    };
    String mTitle ="";

    /**
     * Constructor.
     * 
     * @param context
     */
    public ToolTipText(Activity context, String title)
    {
        mContext = context;
        mTitle = title;
        mWindow = new PopupWindow(context);
        // Touches outside the popup dismiss it and are consumed.
        mWindow.setTouchInterceptor(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
                {
                    dismissBalloonNotification();
                    return true;
                }
                return false;
            }
        });

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setBaloonView();

        addText();
    }

    private void addText(){
        View text = mInflater.inflate(R.layout.tool_tip_text, null);
        // A null or empty title leaves the text that the layout already defines.
        if(mTitle != null && mTitle.length() > 0){
            TextView textView = (TextView)text.findViewById(R.id.tv_title);
            textView.setText(mTitle);
        }
        text.setVisibility(View.VISIBLE);
        text.setFocusable(true);
        text.setClickable(true);
        text.setOnClickListener(this);

        mTextHolder.addView(text);
    }

    public void dismissBalloonNotification (){
        try {
            // The runnable is also the token passed to postAtTime in show, so this cancels a
            // pending automatic dismissal.
            mHandler.removeCallbacksAndMessages(mNotificationFade);
            // Any exception from cancelling or dismissing is ignored, so this can be called
            // whether or not the popup is showing.
            mWindow.dismiss();
        } catch (Exception e){
        }
    }

    public void onClick(View anchor) {
        // Reacts only to views with the title or holder id; the listener is attached to the
        // inflated text view in addText.
        if(anchor.getId() == R.id.tv_title || anchor.getId() == R.id.holder){
            dismissBalloonNotification();
            mContext.startActivity(InternalIntent.get(mContext, "mcafee.intent.action.notifications"));
        }
    }

    public void onDismiss() {
        if (mDismissListener != null) {
            mDismissListener.onDismiss();
        }
    }

    public void setBaloonView () {
        mBaloonView = (ViewGroup) mInflater.inflate(R.layout.baloon_view, null);
        mTextHolder = (NotificationLayout) mBaloonView.findViewById(R.id.holder);
        mBaloonView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mWindow.setContentView(mBaloonView);
    }


    public void setOnDismissListener(PopupWindow.OnDismissListener listener)
    {
        mWindow.setOnDismissListener(listener);

    }

    public void setOnDismissListener(OnDismissListener listener)
    {
        // Routes the popup's dismiss event through onDismiss to this listener, which replaces any
        // PopupWindow listener set through the other overload.
        setOnDismissListener(this);
        mDismissListener = listener;
    }

    public interface OnDismissListener
    {
        public abstract void onDismiss();
    }

    protected void setupWindow()
    {
        if (mBaloonView == null)
            throw new IllegalStateException("setContentView was not called with a view to display.");

        mWindow.setBackgroundDrawable(new BitmapDrawable());
        mWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        mWindow.setTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);

        mWindow.setContentView(mBaloonView);
    }

    public void show(View anchor)
    {
        if (null != anchor){
            dismissBalloonNotification();
            setupWindow();

            // The initial values are overwritten by getLocationOnScreen.
            int[] onScreenPos = {5,5};
            anchor.getLocationOnScreen(onScreenPos);

            int vWidth = View.MeasureSpec.getSize(anchor.getMeasuredWidth());
            int vHeight = View.MeasureSpec.getSize(anchor.getMeasuredHeight());
            Rect anchorRect = new Rect( onScreenPos[0],
                    onScreenPos[1],
                    vWidth + onScreenPos[0],
                    onScreenPos[1] + vHeight);

            // Measuring with 0 specs means UNSPECIFIED in both directions, so the balloon reports
            // its natural size.
            mBaloonView.measure(0, 0);
            int rootWidth = View.MeasureSpec.getSize(mBaloonView.getMeasuredWidth());
            int rootHeight = View.MeasureSpec.getSize(mBaloonView.getMeasuredHeight());

            // The balloon is right-aligned to the screen, but it moves to 20 px left of the anchor
            // when that would otherwise start right of the anchor's left edge. For example, a 1080
            // px screen and a 400 px balloon give 680; that is kept for an anchor at 900 and
            // becomes 280 for an anchor at 300.
            int xPos = mWindowManager.getDefaultDisplay().getWidth()-rootWidth;
            if(xPos > anchorRect.left){
                xPos = anchorRect.left-20;
            }
            // Raising the balloon 12 dp above the anchor's bottom lets the arrow overlap the
            // anchor.
            int yPos = anchorRect.bottom-(int)NotificationLayout.convertDpToPixels(12, mContext);

            mTextHolder.setAnchorView(anchor);
            mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos );
            // Posted with the runnable as its token, so dismissBalloonNotification can remove it.
            mHandler.postAtTime(mNotificationFade, mNotificationFade, SystemClock.uptimeMillis() + POPUP_DELAY);
        }
    }
}
