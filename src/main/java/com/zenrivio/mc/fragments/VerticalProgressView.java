/*
 * Draws a vertical bar for a value from 0 to mMax (100 by default) by splitting the bar's current
 * height between a used view and a free view, with a percentage label. setProgress jumps straight
 * to a value and cancels any running animation. animateToProgress starts the inner
 * ProgressAnimator, which reposts itself on the UI thread and interpolates linearly from the last
 * drawn value until the duration passes. Subclasses can override initAttrs to supply a different
 * layout, which is looked up by the same four view ids.
 */
package com.zenrivio.mc.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.intel.android.concurrent.UiThreadUtils;
import com.zenrivio.resources.R;
import com.zenrivio.widget.RelativeLayout;

import java.util.concurrent.atomic.AtomicBoolean;

public class VerticalProgressView extends RelativeLayout
{
	private Context mContext;		
	private View mUsedView;
	private View mFreeView;
	private View mProgressBarView;
	/**
	 * Last value drawn, and the starting point of the next animation.
	 */
	private int mProgress;
	private TextView mMemPercent;
	protected int mMax = 100;
	protected int mAttrLayout = 0;
	private ProgressAnimator mAnimator = new ProgressAnimator();
	
	public VerticalProgressView(Context context) 
	{
		super(context);
		initView(context);
	}

	public VerticalProgressView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView(context);
	}
	
	public VerticalProgressView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) 
	{
		// initAttrs runs first because mAttrLayout stays 0 until it sets the layout to inflate.
		initAttrs();
		mContext = context.getApplicationContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(mAttrLayout, this);
		mMemPercent = (TextView) findViewById(R.id.mem_percent);
		mUsedView = findViewById(R.id.progress_used);
		mFreeView = findViewById(R.id.progress_free);
		mProgressBarView = findViewById(R.id.progress_bar);
	}

	protected void initAttrs()
	{
		mAttrLayout = R.layout.progress_vertical;
	}
	/**
	 * Heights follow the bar's measured height: progress 40 of 100 on a 300 px bar gives 120 px
	 * used and 180 px free. Before layout the height is 0, so both views get 0.
	 */
	private void setToProgress(int progress)
	{
		int barHeight = mProgressBarView.getHeight();
		
		float p = (float)progress / (float)this.mMax;
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)mUsedView.getLayoutParams();
		
		int usedSize = (int)(p * barHeight);
		param.height = usedSize;
		
		mUsedView.setLayoutParams(param);
		
		LinearLayout.LayoutParams p1 = (LinearLayout.LayoutParams)mFreeView.getLayoutParams();
		p1.height = barHeight - usedSize;
		mFreeView.setLayoutParams(p1);
		
		mMemPercent.setText(mContext.getString(R.string.mc_memory_percent, progress));
		mProgress = progress;
	}
	
	/**
	 * Starts from the last drawn value, and a duration of 0 or less does nothing.
	 */
	public void animateToProgress(int progress, int duration)
	{
		mAnimator.start(mProgress, progress, duration);
	}
	
	public void setProgress(int progress)
	{
		// Values outside 0 to mMax are ignored. A value in range first stops any animation so its
		// next frame cannot overwrite the value.
		if ((progress >= 0) && (progress <= mMax))
		{
			if (mAnimator.isInAnimation())
			{
				mAnimator.stop();
			}
			
			setToProgress(progress);
		}
	}
	
	private class ProgressAnimator {
		private AtomicBoolean mIsInAnimation = new AtomicBoolean(false);
		private int mDestProgress = 0;
		private int mStartProgress = 0;
		private long mStartTime = 0;
		private int mDuration = 0;
		private Runnable mAnimRunnable = new Runnable() { 
			@Override
			public void run() {
				// A frame still queued after stop finds the flag cleared and does nothing.
				if (mIsInAnimation.get())
				{
					long elapsedT = System.currentTimeMillis() - mStartTime;
					if (elapsedT >= mDuration) 
					{
						setToProgress(mDestProgress);
						mIsInAnimation.set(false);
					}
					else {
						int p0 = mStartProgress;
						// Long arithmetic avoids overflow: going from 20 to 80 over 1200 ms, at
						// 300 ms this adds 300 * 60 / 1200 = 15 and draws 35.
						int increase =  (int)(elapsedT * (mDestProgress - mStartProgress) / mDuration);
						int curP = p0 + increase;
						setToProgress(curP);
						UiThreadUtils.post(this);
					}
				}	
			}
		};
		private void reset() 
		{
			mIsInAnimation.set(false);
			mStartProgress = 0;
			mDestProgress = 0;
			mStartTime = 0;
			mDuration = 0;
		}
		
		public boolean isInAnimation()
		{
			return mIsInAnimation.get();
		}
		
		/**
		 * A running animation is stopped before the new one replaces its fields.
		 */
		public void start(int startProgress, int destProgress, int duration)
		{
			if (duration > 0)
			{
				if (mIsInAnimation.get())
				{
					stop();
				}
				
				mStartProgress = startProgress;
				mDestProgress = destProgress;
				mStartTime = System.currentTimeMillis();
				mDuration = duration;
				mIsInAnimation.set(true);
				UiThreadUtils.post(mAnimRunnable);
			}
		}
		
		public void stop()
		{
			// Removes the queued frame and zeroes every field, including the running flag.
			UiThreadUtils.removeCallbacks(mAnimRunnable);
			reset();
		}
	}
}
