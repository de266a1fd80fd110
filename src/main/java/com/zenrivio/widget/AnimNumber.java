/*
 * Shows one hexadecimal digit, 0 to F, and rolls it to a new digit when the value changes. The
 * widget holds two child TextViews: a base view for the lower digit of the current step and a next
 * view for the higher one. setValue starts the inner Animator, which turns elapsed time into a
 * fractional digit position (mNext) and sets the children's text and visibility to match.
 * dispatchDraw reads that same position, draws both children shifted into an off-screen bitmap,
 * and then asks for the next step. The animation therefore moves forward once per draw and stops
 * when the duration has passed.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zenrivio.resources.R;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AnimNumber extends android.widget.FrameLayout
{
	private static final long ANIM_DURATION = 1200L;
	
	/**
	 * The value is an index into this table, so valid values are 0 to 15.
	 */
	private static final char[] SUPPORT_NUMBERS = {'0', '1', '2', '3', '4', '5', '6', '7', 
												  '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	
	public static final int MODE_HORIZONTAL = 1;
	public static final int MODE_VERTICAL = 2;
	
	private TextView mBaseView = null;
	private TextView mNextView = null;
	private Bitmap mBitmap = null;
	private Canvas mCanvas = null;
	private Animator mAnimator = new Animator();
	private int mValue = 0;
	private long mDuration = ANIM_DURATION;
	private int mMode = MODE_VERTICAL;
	
	/**
	 * The step runnable never posts itself again; dispatchDraw calls animToNext after each frame,
	 * so steps continue only while the view keeps being drawn.
	 */
	class Animator
	{
        private int mStart = 0;
        private int mEnd = 0;
        private long mDuration = 0L;
        private long mStartTime = 0L;
        private float mNext = 0F;
        private AtomicBoolean mIsInAnimation = new AtomicBoolean(false);
        private Runnable mAnimation = new Runnable(){
            @Override
            public void run()
            {
                if (mIsInAnimation.get())
                {                
                    long stopTime = System.currentTimeMillis();
                    long spare = (stopTime - mStartTime);
                    // When the time is up, the next view shows the outer mValue, which setValue
                    // has already set to the target by the time this posted step runs.
                    if (spare > mDuration)
                    {
                        mBaseView.setVisibility(View.INVISIBLE);
                        mNextView.setText(String.valueOf(SUPPORT_NUMBERS[mValue]));
                        mNextView.setVisibility(View.VISIBLE);
                        mNext = mEnd;
                        mIsInAnimation.set(false);
                    } else {
                        // This is a linear interpolation cut to one decimal place. For start 2,
                        // end 5 and duration 1200, 400 ms elapsed gives 3.0 and 600 ms gives 3.5.
                        mNext = (float)(spare * (mEnd - mStart)) / mDuration + mStart;
                        mNext = (((int)(mNext * 10)) / 10F);
                        // i ends as the first index greater than mNext; for 3.5 it is 4, so the
                        // base view shows '3' and the next view shows '4'.
                        int i = 0;
                        for (; i < SUPPORT_NUMBERS.length; i++){
                            if (mNext-i < 0F) {
                                break;
                            }
                        }
                        
                        if (i <= 0)
                        {
                            mBaseView.setVisibility(View.INVISIBLE);
                            mNextView.setText(String.valueOf(SUPPORT_NUMBERS[0]));
                            mNextView.setVisibility(View.VISIBLE);
                        } else {
                            // On a whole position such as 3.0, only the next view is visible and
                            // it shows that digit alone.
                            if (0 == Float.compare((i-1), mNext))
                            {
                                mBaseView.setVisibility(View.INVISIBLE);
                                mNextView.setText(String.valueOf(SUPPORT_NUMBERS[i-1]));
                                mNextView.setVisibility(View.VISIBLE);
                            } else {
                                mBaseView.setText(String.valueOf(SUPPORT_NUMBERS[i-1]));
                                mNextView.setText(String.valueOf(SUPPORT_NUMBERS[i]));
                                mBaseView.setVisibility(View.VISIBLE);
                                mNextView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    invalidate();
                }
            }
        };

		private void stop()
		{
			mIsInAnimation.set(false);
			removeCallbacks(mAnimation);
			mStart = 0;
			mEnd = 0;
			mDuration = 0L;
		}
		
		public void animToNext()
		{
			post(mAnimation);
		}
		
		public float getNextValue()
		{
			return mNext;
		}
		
		public boolean isInAnimation()
		{			
			return mIsInAnimation.get();
		}
		
		public void start(int start, int end, long duration)
		{            
			// A running animation is cancelled and its fields cleared before the new range is
			// stored.
			if (mIsInAnimation.get()){
				stop();
			}
			
			mIsInAnimation.set(true);
			mStart = start;
			mEnd = end;
			mDuration = duration;
			mStartTime = System.currentTimeMillis();
			animToNext();
		}
	}

	public AnimNumber(Context context) 
	{
		super(context);
	}
	
	public AnimNumber(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	private boolean startAnim(int start, int end, long duration)
	{		
		// The animation starts only if both ends are valid indices, they differ and the duration
		// is positive; otherwise nothing changes and false is returned.
		boolean iRet = (start >= 0 && start < SUPPORT_NUMBERS.length)
				&& (end >= 0 && end < SUPPORT_NUMBERS.length)
				&& (start != end)
				&& (duration > 0);
		
		if (iRet){
			mAnimator.start(start, end, duration);
		}
		
		return iRet;
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		if (mAnimator.isInAnimation())
		{
			float nextValue = mAnimator.getNextValue();
			int i = 0;
			for (; i < SUPPORT_NUMBERS.length; i++)
			{
				if (nextValue-i < 0F){
					break;
				}
			}
			
			// The bitmap path is used only when the position lies strictly between two digits;
			// whole positions draw the visible child normally.
			if (i > 0 && 0 != Float.compare((i-1), nextValue))
			{
				// The bitmap takes its size from the view at first use and is kept until the view
				// is detached.
				if (mBitmap == null){
					 mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
				}
				
				if (mCanvas == null){
					mCanvas = new Canvas(mBitmap);
				}
				
				// The reused bitmap is cleared and the background painted first so that the
				// previous frame does not remain.
				mBitmap.eraseColor(Color.TRANSPARENT);
				Drawable d = getBackground();
				if (d != null){
					d.draw(mCanvas);
				}
				
				i--;
				// temp is the fraction of the step. For 3.5 with a vertical base height of 40,
				// offset is 20, so the base view moves down 20 and the next view is drawn at 20-40
				// = -20, above it. Horizontal mode moves the base left 20 and the next view right
				// 20.
				float temp = (nextValue - i);
				int offset = (2 == mMode ? mBaseView.getHeight() : mBaseView.getWidth());
				offset = (int)(offset * temp);
				
				mCanvas.save();
				if (2 == mMode){
					mCanvas.translate(0.0f, offset); 
				} else {
					mCanvas.translate(-offset, 0.0f);
				}
				drawChild(mCanvas, mBaseView, getDrawingTime());
				mCanvas.restore();
				
				offset -= (2 == mMode ? mNextView.getHeight() : mNextView.getWidth());
				mCanvas.save();
				if (2 == mMode){
					mCanvas.translate(0.0f, offset);
				} else {
					mCanvas.translate(-offset, 0.0f);
				}
				drawChild(mCanvas, mNextView, getDrawingTime());
				mCanvas.restore();
				canvas.drawBitmap(mBitmap, 0, 0, null);
			} else {
				super.dispatchDraw(canvas);
			}
			
			// Asking for the next step after every draw is what keeps the animation running.
			mAnimator.animToNext();
		} else {
			super.dispatchDraw(canvas);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() 
	{
		try{
			// Both are released on detach; the next in-between draw creates them again.
			if (mCanvas != null){
				mCanvas.setBitmap(null);
				mCanvas = null;
			}
			
			if (mBitmap != null){
				mBitmap.recycle();
				mBitmap = null;
			}
		} catch (Exception e){}
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		if (!isInEditMode())
		{
			// The inflated layout must contain TextViews with ids base and next, because later
			// steps use them without null checks.
			mBaseView = (TextView)findViewById(R.id.base);
			mNextView = (TextView)findViewById(R.id.next);
			mBaseView.setText(String.valueOf(SUPPORT_NUMBERS[mValue]));
			mNextView.setText(String.valueOf(SUPPORT_NUMBERS[mValue]));
		}
	}
	
	/**
	 * The new duration applies from the next setValue call; a running animation keeps its own
	 * duration.
	 */
	public boolean setDuration(int duration)
	{
		boolean iRet = false;
		if (duration > 0){
			mDuration = duration;
			iRet = true;
		}
		
		return iRet;
	}
	
	public boolean setMode(int mode)
	{
		boolean iRet = false;
		if (MODE_VERTICAL == mode || MODE_HORIZONTAL == mode){
			mMode = mode;
			iRet = true;
		}
		return iRet;
	}
	
	public boolean setValue(int newValue)
	{
		boolean iRet = newValue >= 0 && newValue < SUPPORT_NUMBERS.length;
		if (iRet && newValue != mValue)
		{
			// The animation is started from the old value before mValue is changed, so the start
			// point is still the previous digit.
			startAnim(mValue, newValue, mDuration);
			mValue = newValue;
		}
		
		return iRet;
	}
}
