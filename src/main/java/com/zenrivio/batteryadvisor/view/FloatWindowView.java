/*
 * Provides the content and behavior of the floating popup that FloatWinManager adds to the screen.
 * The constructor inflates the layout, records its declared size in static fields the manager
 * reads, and wires the close icon to the manager's removal. Dragging rewrites the x and y of the
 * window parameters passed in through setParams and pushes them to the WindowManager, so setParams
 * must be called before the first drag. setValues switches the popup between a CPU-only view and a
 * remaining-time view with a colored usage level.
 */
package com.zenrivio.batteryadvisor.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.batteryadvisor.utils.UIUtils;
import com.zenrivio.resources.R;

import java.lang.reflect.Field;

public class FloatWindowView extends LinearLayout {

    /**
     * 小悬浮窗的宽度
     */
    public static int sViewWidth;

    /**
     * 小悬浮窗的高度
     */
    public static int sViewHeight;

    /**
     * 用于更新小悬浮窗的位置
     */
    private WindowManager windowManager;

    /**
     * 小悬浮窗的参数
     */
    private WindowManager.LayoutParams mParams;

    /**
     * 记录当前手指位置在屏幕上的横坐标值
     */
    private float xInScreen;

    /**
     * 记录当前手指位置在屏幕上的纵坐标值
     */
    private float yInScreen;

    /**
     * 记录手指按下时在小悬浮窗上的横坐标的值
     */
    private float xInView;

    /**
     * 记录手指按下时在小悬浮窗上的纵坐标的值
     */
    private float yInView;

    private TextView mManualTips;

    private TextView mConsumLevel;

    private TextView mBatteryConsum;

    private RelativeLayout mLlLevel;

    private RelativeLayout mLlBatteryConsum;

    private RelativeLayout mLlCpuConsum;

    private TextView mTvCpuConsum;

    private View mViewDividLine;

    /**
     * 手机状态栏的高度
     */
    private static int statusBarHeight;
    
    private ImageView mClose;
	private Context mContext;
    
    private static final String TAG = "FloatWindowView";

    @SuppressLint("ResourceAsColor")
	public FloatWindowView(Context context) {
        super(context);
        mContext = context;
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.popup_float_window, this);
        View view = findViewById(R.id.ll_float_window);
        // These are the width and height declared in the layout for the root container, read
        // before any measuring.
        sViewWidth = view.getLayoutParams().width;
        sViewHeight = view.getLayoutParams().height;
        mManualTips = (TextView)findViewById(R.id.tv_popup_extend_time);
        mConsumLevel = (TextView)findViewById(R.id.tv_battery_consum_level);
        mBatteryConsum = (TextView)findViewById(R.id.tv_battery_consum_value);
        mLlLevel = (RelativeLayout)findViewById(R.id.ll_power_consum_level);
        mLlBatteryConsum = (RelativeLayout)findViewById(R.id.ll_battery_consum);
        mLlCpuConsum = (RelativeLayout)findViewById(R.id.ll_cpu_consum);
        mTvCpuConsum = (TextView)findViewById(R.id.tv_cpu_consum_value);
        mViewDividLine = findViewById(R.id.divid_line);
        mClose = (ImageView) findViewById(R.id.iv_popup_close);
        // Removal goes through the manager so that its static reference is cleared as well.
        mClose.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FloatWinManager.removeFloatWindow(mContext);

			}
		});
    }

    /**
     * 用于获取状态栏的高度。
     * 
     * @return 返回状态栏高度的像素值。
     */
    private int getStatusBarHeight() {
        // The height is cached in a static field shared by all instances. A failed lookup logs the
        // error and leaves the value at 0, so later calls try again.
        if (statusBarHeight == 0) {
            try {
                // Reads the platform's internal status_bar_height resource id by reflection, then
                // converts that dimension to pixels.
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = (Integer)field.get(o);
                statusBarHeight = getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
				Logger.error(TAG, "", e);
            }
        }
        return statusBarHeight;
    }

    /**
     * 用于更新小悬浮窗在屏幕中的位置。
     */
    private void updateViewPosition() {
        // Moves the window so the point first touched stays under the finger. Touched at (20, 10)
        // inside the view and moved to screen (300, 524) with a 24 px status bar, the window goes
        // to x 280 and y 524 − 24 − 10 = 490.
        mParams.x = (int)(xInScreen - xInView);
        mParams.y = (int)(yInScreen - yInView);
        windowManager.updateViewLayout(this, mParams);
    }

    /**
     * Treats each image source as an integer resource id and scales the drawable to a third of its
     * intrinsic size. A non-numeric source throws NumberFormatException.
     */
    public Html.ImageGetter getImageGetterInstance() {
        Html.ImageGetter imgGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                Drawable drawable = null;
                int id = Integer.parseInt(source);
                drawable = getResources().getDrawable(id);
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth() / 3,
                        drawable.getIntrinsicHeight() / 3);
                return drawable;
            }
        };
        return imgGetter;
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 手指按下时，记录必要数据,纵坐标的值都需要减去状态栏高度
                xInView = event.getX();
                yInView = event.getY();
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                break;
            case MotionEvent.ACTION_MOVE:
                xInScreen = event.getRawX();
                yInScreen = event.getRawY() - getStatusBarHeight();
                // 手指移动的时候更新小悬浮窗的位置
                updateViewPosition();
                break;
            default:
                break;
        }
        // Consuming ACTION_DOWN is what makes the following MOVE events reach this view.
        return super.onTouchEvent(event) || event.getAction() == MotionEvent.ACTION_DOWN;
    }

    /**
     * 将小悬浮窗的参数传入，用于更新小悬浮窗的位置。
     * 
     * @param params 小悬浮窗的参数
     */
    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    /**
     * A minutes value of 0 shows only the CPU row with a fixed message. Any other value shows the
     * level badge and the battery row, with the time formatted by min2String, so 125 minutes
     * appears as "2h5m".
     */
    @SuppressWarnings("deprecation")
	public void setValues(String percent, int minutes, String cpuConsum, String batteryConsum, 
            double level, String batteryPercent) {
        String string = "";
        if (minutes == 0) {
            string = mContext.getApplicationContext().getResources()
                    .getString(R.string.popup_float_window_text);
            mLlLevel.setVisibility(View.GONE);
            mLlBatteryConsum.setVisibility(View.GONE);
            mViewDividLine.setVisibility(View.GONE);
            mLlCpuConsum.setVisibility(View.VISIBLE);
            mTvCpuConsum.setText(cpuConsum);
        } else {
            string = String.format(mContext.getApplicationContext().getResources()
            		.getString(R.string.popup_float_window_text1), UIUtils.min2String(minutes));
            mLlLevel.setVisibility(View.VISIBLE);
            // A level of 3.0 or less means high usage in red, below 5.0 means middle in orange,
            // and anything else means low in green, so 4.2 gets the orange badge. Each branch then
            // sets the same horizontal padding.
            if (level <= 3.0) {
                mConsumLevel.setBackgroundResource(R.drawable.bg_level_red);
                mConsumLevel.setText(R.string.popup_consum_level_high);
                mConsumLevel.setPadding((int)mContext.getApplicationContext()
                        .getResources().getDimension(R.dimen.distance_8), 0, (int)mContext
                        .getApplicationContext().getResources()
                        .getDimension(R.dimen.distance_8), 0);
            } else if (level < 5.0) {
                mConsumLevel.setBackgroundResource(R.drawable.bg_level_orange);
                mConsumLevel.setText(R.string.popup_consum_level_middle);
                mConsumLevel.setPadding((int)mContext.getApplicationContext()
                        .getResources().getDimension(R.dimen.distance_8), 0, (int)mContext
                        .getApplicationContext().getResources()
                        .getDimension(R.dimen.distance_8), 0);
            } else {
                mConsumLevel.setBackgroundResource(R.drawable.bg_level_green);
                mConsumLevel.setText(R.string.popup_consum_level_low);
                mConsumLevel.setPadding((int)mContext.getApplicationContext()
                        .getResources().getDimension(R.dimen.distance_8), 0, (int)mContext
                        .getApplicationContext().getResources()
                        .getDimension(R.dimen.distance_8), 0);
            }
            mLlBatteryConsum.setVisibility(View.VISIBLE);
            mBatteryConsum.setText(batteryConsum);
            mLlCpuConsum.setVisibility(View.GONE);
        }
        // The message is parsed as HTML, so any markup in the string resources is rendered.
        mManualTips.setText(Html.fromHtml(string));

    }
}
