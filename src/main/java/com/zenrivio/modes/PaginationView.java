/*
 * Draws one dot per page in a row, with the current page larger and green and the rest white; both
 * setters invalidate so the view redraws. Its size is fixed from pageCount and ignores the
 * parent's measure specs.
 */
package com.zenrivio.modes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.intel.android.debug.Tracer;

public class PaginationView extends View{

	private Paint paint, currentPaint;
	private int pageCount = 0, currentPage = 0;
	private static final String TAG = "PaginationView";
	private static final int PADDING = 10;
	
	private static final int RADIUS = 8;
	public PaginationView(Context context) {
		this(context, null);
		
		
	}
	
	

	public PaginationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2);
		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);
		currentPaint = new Paint();
		currentPaint.setColor(Color.GREEN);
		currentPaint.setStrokeWidth(4);
		currentPaint.setStyle(Style.FILL_AND_STROKE);
		currentPaint.setAntiAlias(true);
	}



	/**
	 * Function Name: getCurrentPage
	 * 	Returns : int 
	 * 	description : current page number
	 */
	public int getCurrentPage() {
		return currentPage;
	}


	/**
	 * Function Name: getPageCount
	 * 	Returns : int 
	 * 	description : total page count
	 */
	public int getPageCount() {
		return pageCount;
	}



	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		
		// Dots are counted from 1 along x while currentPage counts from 0, so page i is centred at
		// x = 36 * (i + 1), y = 18, and page 0 sits at 36.
		for(int x=1;x<=pageCount;x++)
		{
			if(x == currentPage+1)
			{
				canvas.drawCircle(36*x, 18, RADIUS+1, currentPaint);
			}
			else
			{
				canvas.drawCircle(36*x, 18, RADIUS, paint);
			}
		}
		
		
		
	}

	

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width is 36 per page plus 10 on each side, and height is 36; for example, 3 pages
		// measure 128 by 36, and the last dot at x 108 with radius 9 fits.
		setMeasuredDimension(36*pageCount + PADDING*2, 36);
	}



	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			Tracer.d(TAG, " onTouchEvent " +event.getX() + ":" + event.getY() );
		}
		// Touches are only logged and are left to View's default handling.
		return super.onTouchEvent(event);
	}



	/**
	 * Sets the page count
	 * @param pageCount
	 */
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
		this.invalidate();
	}		
	
	/**
	 * Sets the current page number
	 * @param currentPage
	 */
	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
		this.invalidate();
	}


}
