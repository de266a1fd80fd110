/*
 * A custom View draws a ring gauge: a background circle, an arc sweeping mIncrementalProgress out
 * of mRingMaxValue, an optional centered bitmap, and an optional "label N%" text. The constructor
 * seeds the fields from the BaseRing styleable attributes. onDraw recomputes the center on every
 * pass, then calls the circle, image and text drawers in that order. setRingAnimation with the
 * consecutive type posts ten delayed steps that raise mIncrementalProgress toward mProgress and
 * invalidate, so the arc grows and switches from the dynamic to the static color once it reaches
 * the target. The setters only store values and do not invalidate.
 */
package com.zenrivio.data.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.intel.android.log.Logger;
import com.zenrivio.resources.R;

/**
 * This class is used to encapsulate the ring view
 */

public class BaseCircle extends View{
    
    public static final String TAG = "BaseCircle";
    
    private Paint mCirclePaint;
    private Paint mImagePaint;
    private Paint mTextPaint;
    
    private Bitmap mImage;

    private float mRingWidth;
    /**
     * This value is the denominator for both the arc sweep and the percent text. For example, a
     * max of 100 with a drawn value of 70 gives a 252 degree arc and "70%".
     */
    private long mRingMaxValue;

    private int mRingBgColor;
    private int mRingStaticPercentColor;
    private int mRingDynamicPercentColor;
    /**
     * Start angle in degrees, passed straight to drawArc, where 0 is the three o'clock position
     * and the sweep runs clockwise.
     */
    private float mRingStartAngle = 0;

    private int mRingTextColor;
    private float mRingTextSize;
    /**
     * A value of 0 puts the text at the ring's center and 1 puts it below the ring. Any other
     * value leaves the text baseline at y = 0.
     */
    private int mRingTextAlign = 0;
    private boolean mRingTextDisplay;
    private int mRingText;
    private int mRingImageRes;
    private boolean mRingImageDisplay;
    private int mRingStyle;
    /** current progress */
    private long mProgress = 70;
    /** the incremental progress */
    private long mIncrementalProgress = 0;

    /**
     * The ring geometry is recomputed on every draw. drawRingText reads mRadius, so it must run
     * after drawRingCircle in the same pass.
     */
    private int mRadius;
    private int mCenterX;
    private int mCenterY;
    private RectF mRingRect;
    
    public static final int ANIMATION_TYPE_STATIC = 0;
    public static final int ANIMATION_TYPE_CONSECUTIVE = 1;
    public static final int ANIMATION_TYPE_DISCRETE = 2;
    
    /**
     * Number of animation steps. They are posted 100 ms apart, so the animation lasts about one
     * second.
     */
    private final int TIMES = 10;
    /**
     * Starts as ANIMATION_TYPE_CONSECUTIVE and only setRingAnimation changes it. Drawing does not
     * read it.
     */
    private int mAnimationType = 1;

    public BaseCircle(Context context) {
        this(context, null);
    }

    public BaseCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Load attributes
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BaseRing);
        // getDimension returns pixels and hands back its fallback unchanged, so the defaults of 10
        // and 13 are raw pixels, not dp.
        mRingWidth = typedArray.getDimension(R.styleable.BaseRing_ringWidth, 10.0f);
        mRingMaxValue = typedArray.getInt(R.styleable.BaseRing_ringMaxValue, 100);
        mRingBgColor = typedArray.getColor(R.styleable.BaseRing_ringBackgroundColor, Color.WHITE);
        mRingDynamicPercentColor = typedArray.getColor(R.styleable.BaseRing_ringDynamicPercentColor, Color.BLUE);
        mRingStaticPercentColor = typedArray.getColor(R.styleable.BaseRing_ringStaticPercentColor, Color.BLUE);
        mRingStartAngle = typedArray.getFloat(R.styleable.BaseRing_ringStartAngle, 0);
        mRingTextColor = typedArray.getColor(R.styleable.BaseRing_ringTextColor, Color.BLACK);
        mRingTextSize = typedArray.getDimension(R.styleable.BaseRing_ringTextSize, 13);
        mRingTextAlign = typedArray.getInt(R.styleable.BaseRing_ringTextAlign, 0);
        mRingTextDisplay = typedArray.getBoolean(R.styleable.BaseRing_ringTextDisplay, true);
        mRingText = typedArray.getResourceId(R.styleable.BaseRing_ringText, R.string.app_name);
        mRingImageRes = typedArray.getResourceId(R.styleable.BaseRing_ringImage, R.drawable.dm_entry_icon);
        mRingImageDisplay = typedArray.getBoolean(R.styleable.BaseRing_ringImageDisplay, true);
        mRingStyle = typedArray.getInt(R.styleable.BaseRing_ringStyle, 0);

        // All attribute reads come before the recycle call, because the TypedArray must not be
        // touched after it is recycled.
        typedArray.recycle();

        mCirclePaint = new Paint();
        mImagePaint = new Paint();
        mTextPaint = new Paint();
        // The bitmap is decoded here from mRingImageRes and reused by every draw.
        mImage = BitmapFactory.decodeResource(getResources(), mRingImageRes);
    }

    /**
     * @param animationType
     * 0: no animtion, NONE
     * 1. use for displaying
     * @param animate
     */
    protected void animateProgress(int animationType, boolean animate) {
        // Only ANIMATION_TYPE_CONSECUTIVE posts anything; the discrete type and any other value
        // fall to default and do nothing. When animate is false, the loop breaks on its first
        // pass, so no step is posted.
        switch (animationType) {
            case ANIMATION_TYPE_CONSECUTIVE: {
                for (int i = 0; i < TIMES; i++) {
                    if (!animate) {
                        break;
                    }
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.d(TAG, "i = " + i + ", animate = " + animate);
                    }
                    // Step i runs i * 100 ms later on the view's thread, so the steps fire at 0,
                    // 100, up to 900 ms. mIncrementalProgress is not reset here, so a repeat call
                    // starts from the value already drawn.
                    postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // The step is rounded up, so the TIMES runs reach mProgress. For
                            // example, mProgress 70 gives steps of 7 and reaches 70 after ten runs.
                            mIncrementalProgress += (mProgress + TIMES - 1) / TIMES;
                            // The rounded-up step can overshoot the target. For example, with
                            // mProgress 75 the step is 8: nine runs reach 72, and the tenth gives
                            // 80, which is clamped to 75.
                            if (mIncrementalProgress > mProgress) {
                                mIncrementalProgress = mProgress;
                            }
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.d(TAG, "mIncrementalProgress = " + mIncrementalProgress
                                    + ", mProgress = " + mProgress);
                            }
                            // Schedules onDraw, which draws the new arc length and picks the arc
                            // color from mIncrementalProgress versus mProgress.
                            invalidate();
                        }
                    }, i * 100);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    protected void drawRingCircle(Canvas canvas) {
        mCirclePaint.setStrokeWidth(mRingWidth);
        mCirclePaint.setColor(mRingBgColor);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setAntiAlias(true);

        // Pulling the radius in by half the stroke keeps the whole stroke inside the view. For
        // example, in a 200 by 200 view with width 10 the radius is 95, and the stroke spans radii
        // 90 to 100.
        mRadius = (int) (Math.min(mCenterX, mCenterY) - mRingWidth / 2);
        mRingRect = new RectF(mCenterX - mRadius, mCenterY - mRadius, mCenterX + mRadius, mCenterY + mRadius);

        canvas.drawCircle(mCenterX, mCenterY, mRadius, mCirclePaint);
        // While the drawn value is still below the target, the arc uses the dynamic color. At or
        // above the target it uses the static color.
        if (mIncrementalProgress < mProgress) {
            mCirclePaint.setColor(mRingDynamicPercentColor);
        } else {
            mCirclePaint.setColor(mRingStaticPercentColor);
        }
        // The 360.0f factor makes the sweep float arithmetic, so long values such as 1 out of 3
        // still give 120 degrees rather than truncating.
        canvas.drawArc(mRingRect, mRingStartAngle, 360.0f * mIncrementalProgress / mRingMaxValue, false, mCirclePaint);
    }

    protected void drawRingImage(Canvas canvas) {
        mImagePaint.setAntiAlias(true);
        // Integer halves of the bitmap size center it on the ring's center, which onDraw may have
        // raised when the text sits below the ring.
        canvas.drawBitmap(mImage, mCenterX - mImage.getWidth() / 2, mCenterY - mImage.getHeight() / 2, mImagePaint);
    }

    protected void drawRingText(Canvas canvas) {
        mTextPaint.setStrokeWidth(0);
        mTextPaint.setColor(mRingTextColor);
        mTextPaint.setTextSize(mRingTextSize);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        // The percent is truncated toward zero. For example, 33 out of 200 gives 16.5, which shows
        // as "16%".
        String text = getResources().getString(mRingText) + " " + (int) (100.0f * mIncrementalProgress / mRingMaxValue) + "%";

        float textWidth = mTextPaint.measureText(text);
        // Subtracting half the measured width centers the text horizontally on the ring.
        float textX = mCenterX - textWidth / 2;
        float textY = 0;

        if (mRingTextAlign == 0) {
            // The baseline is placed half a font height below the center, so the text sits roughly
            // centered inside the ring.
            textY = mCenterY + getFontHeight() / 2;
        } else if (mRingTextAlign == 1) {
            // The baseline is placed below the ring's outer edge (radius plus half the stroke),
            // plus half a font height.
            textY = mCenterY + getFontHeight() / 2 + mRadius + mRingWidth / 2;
        }

        canvas.drawText(text, textX, textY, mTextPaint);
    }

    /**
     * Returns the getFontHeight
     *
     * @return the getFontHeight
     */
    private float getFontHeight() {
        Paint textPaint = mTextPaint;
        textPaint.setTextSize(mRingTextSize);
        FontMetrics fm = textPaint.getFontMetrics();
        // top is negative, so descent - top is the full line height. For example, top -14.2 and
        // descent 3.5 give 17.7, rounded up to 18.
        return (float) Math.ceil(fm.descent - fm.top);
    }

    public int getAnimationType() {
        return mAnimationType;
    }

    public float getRingBgColor() {
        return mRingBgColor;
    }

    public float getRingDynamicPercentColor() {
        return mRingDynamicPercentColor;
    }

    public long getRingDynamicProgress() {
        return mIncrementalProgress;
    }

    public boolean getRingImageDisplay() {
        return mRingImageDisplay;
    }

    public int getRingImageRes() {
        return mRingImageRes;
    }

    public long getRingMaxValue() {
        return mRingMaxValue;
    }

    public float getRingProgress() {
        return mProgress;
    }

    public boolean getRingShowText() {
        return mRingTextDisplay;
    }

    public float getRingStartAngle() {
        return mRingStartAngle;
    }

    public float getRingStaticPercentColor() {
        return mRingStaticPercentColor;
    }

    public int getRingStyle() {
        return mRingStyle;
    }

    public int getRingText() {
        return mRingText;
    }

    public int getRingTextAlign() {
        return mRingTextAlign;
    }

    public int getRingTextColor() {
        return mRingTextColor;
    }

    public float getRingTextSize() {
        return mRingTextSize;
    }

    public float getRingWidth() {
        return mRingWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mCenterX = getWidth() / 2;
        mCenterY = getHeight() / 2;
        // With the text below the ring, the center is raised so the ring and one line of text
        // share the height. For example, a height of 240 with a text height of 18 gives a center y
        // of 111.
        if (mRingTextDisplay && mRingTextAlign == 1) {
            float textHeight = getFontHeight();
            mCenterY = (int) ((getHeight() - textHeight) / 2);
        }
        // drawRingCircle sets mRadius and must run before drawRingText, which uses it when the
        // alignment is 1.
        drawRingCircle(canvas);
        if (mRingImageDisplay) {
            drawRingImage(canvas);
        }
        if (mRingTextDisplay) {
            drawRingText(canvas);
        }
    }

    public void setRingAnimation(int animationType, boolean animate) {
        mAnimationType = animationType;
        // The static type only records the choice. Other types go to animateProgress, which acts
        // only on the consecutive type.
        if (animationType != ANIMATION_TYPE_STATIC) {
            animateProgress(animationType, animate);
        } 
    }

    public void setRingBgColor(int ringBgColor) {
        mRingBgColor = ringBgColor;
    }

    public void setRingDynamicPercentColor(int dynamicPercentColor) {
        mRingDynamicPercentColor = dynamicPercentColor;
    }

    public void setRingDynamicProgress(int dynamicProgress) {
        mIncrementalProgress = dynamicProgress;
    }

    public void setRingImageDisplay(boolean ringImageDisplay) {
        mRingImageDisplay = ringImageDisplay;
    }

    public void setRingImageRes(int ringImageRes) {
        mRingImageRes = ringImageRes;
        // The bitmap is decoded again right away, so the next draw uses the new image without
        // reading resources.
        mImage = BitmapFactory.decodeResource(getResources(), ringImageRes);
    }

    public void setRingMaxValue(long ringMaxValue) {
        mRingMaxValue = ringMaxValue;
    }

    public void setRingProgress(long progress) {
        mProgress = progress;
    }

    public void setRingShowText(boolean ringTextDisplay) {
        mRingTextDisplay = ringTextDisplay;
    }

    public void setRingStartAngle(float ringStartAngle) {
        mRingStartAngle = ringStartAngle;
    }

    public void setRingStaticPercentColor(int staticPercentColor) {
        mRingStaticPercentColor = staticPercentColor;
    }

    public void setRingStyle(int ringStyle) {
        mRingStyle = ringStyle;
    }

    public void setRingText(int text) {
        mRingText = text;
    }

    public void setRingTextAlign(int ringTextAlign) {
        mRingTextAlign = ringTextAlign;
    }

    public void setRingTextColor(int ringTextColor) {
        mRingTextColor = ringTextColor;
    }

    public void setRingTextSize(int ringTextSize) {
        // The int is stored as a pixel size, the same unit the constructor gets from getDimension.
        mRingTextSize = ringTextSize;
    }

    public void setRingWidth(float ringWidth) {
        mRingWidth = ringWidth;
    }

}
