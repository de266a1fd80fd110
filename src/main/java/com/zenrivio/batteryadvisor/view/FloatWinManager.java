/*
 * Keeps a single floating overlay window in static fields and creates or removes it.
 * createFloatWindow builds the view and its window parameters only when none is showing, and
 * removeFloatWindow clears the view so that the next create builds a fresh one. The parameters
 * object outlives each window and is the same object the view moves while being dragged, so a new
 * window reappears where the last one was left.
 */
package com.zenrivio.batteryadvisor.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

/**
 * 用于控制悬浮窗口的创建和移除。
 * 
 */
public class FloatWinManager {

    private static Context mContext;

    /**
     * 用于控制在屏幕上添加或移除悬浮窗口。
     */
    private static WindowManager sWindowManager;

    /**
     * 悬浮窗口的参数。
     */
    private static LayoutParams sFloatWindowParams;

    /**
     * 悬浮窗口的实例。
     */
    private static FloatWindowView sFloatWindowView;

    /**
     * Set to true by every removal and changed back only through setRemovedStatus.
     */
    private static boolean isRemoved = false;

    /**
     * While a window is showing this call does nothing, so the new values are not applied.
     */
    public static void createFloatWindow(Context context, String percent,
            int minutes, String cpuConsum ,String batteryConsum, double level, String batteryPercent) {
        mContext = context.getApplicationContext();
        WindowManager windowManager = getWindowManager(context);
        int screenWidth = windowManager.getDefaultDisplay().getWidth();
        int screenHeight = windowManager.getDefaultDisplay().getHeight();
        // FloatWindowView's constructor sets the static size fields, so it must run before those
        // sizes are copied into the parameters below.
        if (sFloatWindowView == null) {
            sFloatWindowView = new FloatWindowView(context);
            if (sFloatWindowParams == null) {
                sFloatWindowParams = new LayoutParams();
                sFloatWindowParams.type = LayoutParams.TYPE_PHONE;
                sFloatWindowParams.format = PixelFormat.RGBA_8888;
                sFloatWindowParams.flags = LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | LayoutParams.FLAG_NOT_FOCUSABLE
                        | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                sFloatWindowParams.gravity = Gravity.LEFT | Gravity.TOP;
                sFloatWindowParams.width = FloatWindowView.sViewWidth;
                sFloatWindowParams.height = FloatWindowView.sViewHeight;
                // The window's top-left corner starts at the center of the screen.
                sFloatWindowParams.x = screenWidth / 2;
                sFloatWindowParams.y = screenHeight / 2;
            }
            sFloatWindowView.setParams(sFloatWindowParams);
            sFloatWindowView.setValues(percent, minutes, cpuConsum, batteryConsum, level,
                     batteryPercent);
            // A touch outside the window, reported because of FLAG_WATCH_OUTSIDE_TOUCH, removes
            // it. Returning false leaves the event to the view.
            sFloatWindowView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        removeFloatWindow(mContext);
                    }
                    return false;
                }
            });
            windowManager.addView(sFloatWindowView, sFloatWindowParams);
        }
    }

    /**
     * The first context passed in decides which WindowManager is cached.
     */
    private static WindowManager getWindowManager(Context context) {
        if (sWindowManager == null) {
            sWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        }
        return sWindowManager;
    }
    
    public static boolean isRemoved() {
        return isRemoved;
    }

    /**
     * 判断窗口是否已经在显示
     */
    public static boolean isWinShowing() {
        return sFloatWindowView != null;
    }
    
    public static void setRemovedStatus(boolean isRemoved) {
        FloatWinManager.isRemoved = isRemoved;
    }

    /**
     * 将小悬浮窗（FloatWindowView）从屏幕上移除
     */
    public static void removeFloatWindow(Context context) {
		if (sFloatWindowView != null) {
            isRemoved = true;
			WindowManager windowManager = getWindowManager(context);
			windowManager.removeView(sFloatWindowView);
			sFloatWindowView = null;
		}
    }
}
