/*
 * Draws a bar whose length is progress over max of the width left after reserving room for a text
 * label, and draws the label just past the bar's end. Settings come from styled attributes at
 * construction. setProgress redraws at once, while setBarColor and setText take effect on the next
 * draw. In right-to-left layouts on API 17 and later, the bar grows from the right edge.
 */
package com.zenrivio.batteryadvisor.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.zenrivio.resources.R;

public class CustomProgressBar extends View {    

    private String text;

    private float mTextSize;

    private int mTextColor;

    private float mTextWidth;

    private float mTextMarginLeft;

    private int mMax;

    private int mProgress;

    private Paint mPaint;

    private Paint mBarPaint;

    private int mBarColor;

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initText(attrs);
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initText(attrs);
    }

    /**
     * Defaults when an attribute is absent are max and progress 100, text size 14, red text, 48
     * reserved for text and a margin of 5, all in pixels. The bar color stays 0, which is
     * transparent, until setBarColor is called.
     */
    private void initText(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                R.styleable.CustomProgressBar);
        mMax = typedArray.getInt(R.styleable.CustomProgressBar_barMax, 100);
        mProgress = typedArray.getInt(R.styleable.CustomProgressBar_barProgress, 100);
        mTextSize = typedArray.getDimension(R.styleable.CustomProgressBar_textSize, 14);
        mTextColor = typedArray.getColor(R.styleable.CustomProgressBar_textColor, Color.RED);
        mTextWidth = typedArray.getDimension(R.styleable.CustomProgressBar_textWidth, 48);
        mTextMarginLeft = typedArray.getDimension(R.styleable.CustomProgressBar_textMariginLeft, 5);
        typedArray.recycle();

        mPaint = new Paint();
        mPaint.setTextSize(mTextSize);
        mPaint.setTextAlign(Align.LEFT);
        mPaint.setAntiAlias(true);
        mPaint.setColor(mTextColor);
        mBarPaint =new Paint();
    }

    @TargetApi(17)
	@Override
	protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mBarPaint.setColor(mBarColor);
        mBarPaint.setStrokeWidth(getHeight());

        float left;
        float right=getWidth();
        Paint.FontMetricsInt fontMetricsInt = mPaint.getFontMetricsInt();
        // Width 300 with the defaults and progress 50 gives (300 − 48 − 5) × 50 / 100 = 123.5, so
        // the bar ends at 123.5 and the text starts at 128.5.
        float length = (getWidth()-mTextWidth-mTextMarginLeft)*mProgress/mMax;
        float bar2Right = getHeight();
        float textX = mTextMarginLeft+length;
        // Centers the text box vertically using integer math: height 40, top −15 and bottom 4 give
        // (40 − 4 − 15) / 2 = 10, plus 15, for a baseline of 25.
        float textY = (getHeight() - fontMetricsInt.bottom + fontMetricsInt.top) / 2 - fontMetricsInt.top;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1&&
        		 getLayoutDirection() == View.LAYOUT_DIRECTION_RTL){
        	// Mirrors the bar: with the numbers above it spans 176.5 to 300, and the right-aligned
        	// text ends at 171.5.
        	left=right-length;
            textX=left-mTextMarginLeft;
            mPaint.setTextAlign(Align.RIGHT);
            
        }else{
        	left=0;
            right=length;
        }

        canvas.drawRect(left, 0, right, bar2Right, mBarPaint);
        canvas.drawText(text, textX, textY, mPaint);

    }

    public synchronized void setBarColor(int color){
        mBarColor=color;
    }

    /**
     * Uses postInvalidate, so this can be called off the UI thread.
     */
    public synchronized void setProgress(int progress){
        mProgress=progress;
        this.postInvalidate();
    }

    public void setText(String text) {
        this.text = text;
    }

}
