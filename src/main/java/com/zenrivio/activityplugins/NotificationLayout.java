/*
 * Frame container for a balloon. It draws an up-arrow bitmap on its top edge, placed horizontally
 * under the centre of the view passed to setAnchorView. That method stores the anchor's screen
 * centre and adds top padding so the children sit just below the arrow. dispatchDraw then converts
 * the stored centre into this view's own coordinates on every draw.
 */
package com.zenrivio.activityplugins;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zenrivio.resources.R;

public class NotificationLayout  extends FrameLayout{

    Bitmap icon = null;
    int bitmapXPos = 0;
    /**
     * This field initializer runs after the superclass constructor, so getContext is already
     * available here.
     */
    WindowManager mWindowManager = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);

    public NotificationLayout(Context context) {
        this(context, null);
    }

    public NotificationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        icon = BitmapFactory.decodeResource(context.getResources(),R.drawable.notification_arrow_up);
    }


    public static float convertDpToPixels(float dp, Context context){
        // The result is rounded to the nearest pixel: 10 dp at density 2.0 gives 20 px.
        return (int)((dp * context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    public static float convertPixelsToDp(float px,Context context){
        // Divides by densityDpi / 160; at 320 dpi the factor is 2, so 40 px becomes 20 dp.
        return px / ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Paint p = new Paint();
        int[] onScreenPos = {0,0};
        getLocationOnScreen(onScreenPos);

        // The two display widths cancel, leaving anchorCentreX - ownScreenX - iconWidth/2. For
        // example, an anchor centre at 600, this view at screen x 400 and an icon 40 wide draw the
        // arrow at x 180.
        canvas.drawBitmap(icon,
                mWindowManager.getDefaultDisplay().getWidth()-onScreenPos[0]-(mWindowManager.getDefaultDisplay().getWidth())+bitmapXPos-icon.getWidth()/2, 0, p);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setAnchorView(View anchorView) {
        int[] onScreenPos = {0,0};
        anchorView.getLocationOnScreen(onScreenPos);

        int vWidth = View.MeasureSpec.getSize(anchorView.getMeasuredWidth());
        int vHeight = View.MeasureSpec.getSize(anchorView.getMeasuredHeight());
        Rect viewRect = new Rect( onScreenPos[0],
                onScreenPos[1],
                vWidth + onScreenPos[0],
                onScreenPos[1] + vHeight);

        // This is an absolute screen x coordinate; dispatchDraw turns it into a local one.
        bitmapXPos = viewRect.centerX();
        int offset = (int)(convertDpToPixels(10.0f, this.getContext()));
        // The top padding is the arrow height minus 10 dp, so the content overlaps the arrow's
        // lower 10 dp.
        this.setPadding(0, icon.getHeight()-offset, 0, 0);
        this.invalidate(new Rect(0,0,icon.getWidth(),icon.getHeight()));
    }
}
