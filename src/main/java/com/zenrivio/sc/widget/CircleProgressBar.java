/*
 * Draws a ring gauge: an outer ring, a filled inner disc, an optional centre image or frame
 * sequence, a progress arc or pie wedge, and an optional size caption in a strip below the circle.
 * Callers set a target through setProgress or setProgressInSize. One Handler message code drives
 * every animation: each tick redraws the view, then rotates the scan arc, steps the shown progress
 * one unit toward the target, or, when nothing runs, reports completion to the listener and stops.
 * onDraw reads the state the ticks leave behind (currentProgress, startScanAngle, imageId), so
 * drawing and animation share those fields. Bitmaps are recycled on detach and decoded again on
 * attach.
 */
package com.zenrivio.sc.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.intel.android.log.Logger;
import com.zenrivio.resources.R;
import com.zenrivio.sc.utils.SizeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Widget class. Used for showing circle progress bar
 */
public class CircleProgressBar extends View{
	private static final String TAG = "CircleProgressBar";
	/**
	 * Progress value, in units of max, at and above which the arc uses roundProgressColorBig
	 * instead of roundProgressColor; with the default 70, currentProgress 69 draws in the normal
	 * colour and 70 in the big one.
	 */
	private int mProgressBigThreshold = 70;
	private float mScaleOfSmallCircle = 0.66f;
    //the common constant field
	public static final int STROKE = 0;
	public static final int FILL = 1;
    /**
     * message code for one animation step
     */
    private static final int HANDLE_PROGRESS_ANIMATION = 1;
    
	//the default field
    private int currentProgress = 0;	
    private long currentSize=0;
    private int imageId=0;
    /**
     * Set by setProgress when the target differs from the shown value, and cleared by the handler
     * one tick after currentProgress reaches targetProgress.
     */
    private boolean isStartAnimation = false;
    private boolean isStartImageAnimation = false;
    private boolean isStartScan = false;
    /**
     * Start angle in degrees of the 90-degree scan arc, advanced by 5 per tick and kept in 0..359.
     */
    private int startScanAngle = 0;
    /**
     * Reused for every arc so onDraw allocates no rectangle per frame.
     */
    private RectF arcOval = new RectF();

    
    /**
     * animation handler for show the animation
     */
    private Handler mHandler = new Handler(){
	    // The no-argument Handler binds to the looper of the thread that builds the view, so ticks
	    // run there. Each tick redraws first and then takes one branch: scanning wins and keeps
	    // currentProgress still; otherwise a progress or image animation steps currentProgress one
	    // unit toward targetProgress; otherwise the chain ends.
	    public void handleMessage(Message msg) {
	        switch (msg.what) {			
	        case HANDLE_PROGRESS_ANIMATION :
	            postInvalidate();
	            // Reports the value before this tick's step, so a move from 10 to 12 reports 10,
	            // 11 and then 12 on the tick that clears the flag.
	            if(isStartAnimation && mProgressChangeListener != null) {
	                mProgressChangeListener.onMovingToTargetProgress(currentProgress, max, targetProgress, totalSize, usedSize);
	            }
	            if(isStartScan) {
	                if(Logger.isLoggable("CircleProgressBar", Log.DEBUG)) {
	                    Logger.d("CircleProgressBar", "Scan animation is running," + CircleProgressBar.this.toString());
	                }
                    // At 5 degrees every 10 ms, a full turn takes 72 ticks, a little over 0.7 s
                    // plus message latency.
                    startScanAngle += 5;
                    startScanAngle %= 360;
		            sendEmptyMessageDelayed(HANDLE_PROGRESS_ANIMATION,10);
	            }else if(isStartAnimation || isStartImageAnimation) {
	                if(Logger.isLoggable("CircleProgressBar", Log.DEBUG)) {
	                    Logger.d("CircleProgressBar", "Progress changing animation is running," + CircleProgressBar.this.toString());
	                }
	            	// One unit per 60 ms: moving from 0 to 70 takes 70 ticks, about 4.2 s, and one
	            	// more tick clears isStartAnimation. While the image animation runs, the loop
	            	// keeps ticking after that so onDraw keeps advancing frames.
	            	if(targetProgress > currentProgress) {
	            		currentProgress++;
	            	}else if (targetProgress < currentProgress) {
	            		currentProgress --;
	            	}else {
	            		isStartAnimation = false;
	            	}
		            sendEmptyMessageDelayed(HANDLE_PROGRESS_ANIMATION,60);
	            } else {
	                // Reached when no scan, progress or image animation is active, including the
	                // first tick after stopImageAnimation, so the finish callback also fires when
	                // only the image animation ends.
	                if(mProgressChangeListener != null) {
	                    mProgressChangeListener.onMovingToTargetFinish(max, targetProgress, totalSize, usedSize);
	                }
                    if(Logger.isLoggable("CircleProgressBar", Log.DEBUG)) {
                        Logger.d("CircleProgressBar", "Animation is stopped," + CircleProgressBar.this.toString());
                    }
	            	// With pending ticks cleared no chain is running; a later setProgress or start
	            	// call sends a new first tick.
	            	removeMessages(HANDLE_PROGRESS_ANIMATION);
	            }
	            break;
	        default:
	        	break;
	        }
	    }
    };
    /**
     * Optional; null means no callbacks.
     */
    private ProgressChangeListener mProgressChangeListener = null;
    
    private int circleColor;
    private int circleSmallColor;
    private int ringColor;
    private int ringMovingColor;
    private int roundProgressColor;
    private int roundProgressColorBig;
    private int barColorMoving;
	private int summaryTextColor;
	private float summaryTextSize;
	private float summaryTextMargin;
	/**
	 * Stroke width of the outer ring; it also shrinks the inner disc and the arc radius in onDraw.
	 */
	private float ringWidth;
	private float movingArcWidth;
	private float progressArcWidth;
	private int max;
	private boolean textIsDisplayable;
	private int style;
	/**
	 * Resource of the single centre image decoded into bitmap, kept so onAttachedToWindow can
	 * decode it again.
	 */
	private int imageRes;
	private boolean isImageShow;
	/**
	 * Frames of the image animation, decoded by setImages from images, so bitmaps.get(i) comes
	 * from images[i].
	 */
	private List<Bitmap> bitmaps;
	private String summaryTextInPercentage;
	/**
	 * Format string with one placeholder filled with the size text from SizeUtil; when null no
	 * caption is drawn.
	 */
	private String summaryTextInSize;
	private Bitmap bitmap;
	private Paint paint = new Paint();
	private Paint mTextPaint;
	/**
	 * Value the animation moves toward; getProgress returns this, not the value currently drawn.
	 */
	private int targetProgress;
	/**
	 * Sizes from setProgressInSize; the caption interpolates toward usedSize while animating.
	 */
	private long totalSize;
	private long usedSize;

	private int[] images;

	public CircleProgressBar(Context context) {
	    this(context, null);
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}

	/**
	 * Reads each attribute once with its fallback (red circle colours, green progress and text
	 * colours, widths of 5, max 100, STROKE style), decodes the centre image and sets up the
	 * caption paint. The TypedArray is recycled only after all reads, since it cannot be read
	 * afterwards.
	 */
	public CircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleProgressBar);
	                     
	    circleColor = mTypedArray.getColor(R.styleable.CircleProgressBar_circleColor, Color.RED);
	    circleSmallColor = mTypedArray.getColor(R.styleable.CircleProgressBar_circleSmallColor, Color.RED);
	    ringColor = mTypedArray.getColor(R.styleable.CircleProgressBar_ringColor, Color.RED);
	    ringMovingColor = mTypedArray.getColor(R.styleable.CircleProgressBar_ringMovingColor, Color.RED);
	    roundProgressColor = mTypedArray.getColor(R.styleable.CircleProgressBar_circleUsedColor, Color.GREEN);
        roundProgressColorBig = mTypedArray.getColor(R.styleable.CircleProgressBar_circleUsedColorBig, Color.GREEN);
	    barColorMoving = mTypedArray.getColor(R.styleable.CircleProgressBar_circleProgressColorMoving, Color.GREEN);
	    summaryTextColor = mTypedArray.getColor(R.styleable.CircleProgressBar_summaryTextColor, Color.GREEN);
	    summaryTextSize = mTypedArray.getDimension(R.styleable.CircleProgressBar_summaryTextSize, 15);
	    summaryTextMargin = mTypedArray.getDimension(R.styleable.CircleProgressBar_summaryTextMargin, 0);
	    ringWidth = mTypedArray.getDimension(R.styleable.CircleProgressBar_cpcRingWidth, 5);
	    movingArcWidth = mTypedArray.getDimension(R.styleable.CircleProgressBar_movingArcWidth, 5);
	    progressArcWidth = mTypedArray.getDimension(R.styleable.CircleProgressBar_progressArcWidth, 5);
	    max = mTypedArray.getInteger(R.styleable.CircleProgressBar_max, 100);
	    textIsDisplayable = mTypedArray.getBoolean(R.styleable.CircleProgressBar_isTextDisplay, true);
	    style = mTypedArray.getInt(R.styleable.CircleProgressBar_style, 0);
	    imageRes = mTypedArray.getResourceId(R.styleable.CircleProgressBar_image, 0);
	    isImageShow = mTypedArray.getBoolean(R.styleable.CircleProgressBar_isImageDisplay, true);
	    summaryTextInPercentage = mTypedArray.getString(R.styleable.CircleProgressBar_summaryTextInPercentage);
	    summaryTextInSize = mTypedArray.getString(R.styleable.CircleProgressBar_summaryTextInSize);
	    
	    bitmap = BitmapFactory.decodeResource(getResources(), imageRes);
	    mTypedArray.recycle();
	
	    // Left alignment is why onDraw subtracts half the measured width to centre the caption.
	    mTextPaint = new Paint();
	    mTextPaint.setColor(summaryTextColor);
	    mTextPaint.setTextSize(summaryTextSize);
	    mTextPaint.setTextAlign(Align.LEFT);
	    mTextPaint.setAntiAlias(true);
	    
	    
	}
	
	/**
	 * set current progress
	 * 
	 * @param progress
	 */
	private synchronized void setProgress(int progress) {
	    // Negative input throws; values above max are clamped, so with max 100 a call with 130
	    // animates to 100.
	    if (progress < 0) {
	        throw new IllegalArgumentException("progress not less than 0");
	    }
	    if (progress > max) {
	        progress = max;
	    }
	    if (progress <= max) {
	    	targetProgress = progress;
	    	Logger.d(TAG, "progress=" +progress);
	    	
	    	if(targetProgress - currentProgress != 0) {
	    		isStartAnimation = true;
	    		// Dropping pending ticks before sending one keeps a single tick chain when the
	    		// target changes mid-animation.
	    		mHandler.removeMessages(HANDLE_PROGRESS_ANIMATION);
	    		mHandler.sendEmptyMessage(HANDLE_PROGRESS_ANIMATION);
	    	}else {
	    		// With nothing to animate only a redraw is needed; postInvalidate works from any
	    		// thread.
	    		postInvalidate();
	    	}
	       
	    }
	}
	
	public int getCricleColor() {
	    return circleColor;
	}
	
	public int getCricleProgressColor() {
	    return roundProgressColor;
	}
	
	public int getImageRes() {
	    return imageRes;
	}
	
	public int[] getImages() {
	    return images;
	}
	
	/**
	 * get the total progress
	 * 
	 * @return
	 */
	public synchronized int getMax() {
	    return max;
	}
	
	/**
	 * get current progress
	 * 
	 * @return
	 */
	public synchronized int getProgress() {
	    // Returns the target, which may be ahead of the value still being animated on screen.
	    return targetProgress;
	}
	
	public int getRoundColor() {
	    return circleColor;
	}
	
	public int getRoundProgressColor() {
	    return roundProgressColor;
	}
	
	public float getRoundWidth() {
	    return ringWidth;
	}
	
	public int getTextColor() {
	    return summaryTextColor;
	}
	
	public float getTextSize() {
	    return summaryTextSize;
	}
	public boolean isImageShow() {
	    return isImageShow;
	}
	
	public boolean isTextIsDisplayable() {
	    return textIsDisplayable;
	}
	@Override
	protected void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    // onDetachedFromWindow recycles the bitmaps, and a recycled bitmap cannot be drawn, so a
	    // view attached again decodes them anew from imageRes and images[i]. Animations stopped on
	    // detach are not restarted here.
	    if(bitmap!=null&&bitmap.isRecycled()){
	    	bitmap = BitmapFactory.decodeResource(getResources(), imageRes);
	    }
	    if(bitmaps!=null){
	    	for(int i=0;i<bitmaps.size();i++){
	    		Bitmap item = bitmaps.get(i);
	    		if(item!=null&&item.isRecycled()){
	    			bitmaps.set(i, BitmapFactory.decodeResource(getResources(), images[i]));
	    		}
	    	}
	    }
	}

	@Override
	protected void onDetachedFromWindow() {
	    if(bitmap!=null){
	    	bitmap.recycle();
	    }
	    if(bitmaps!=null&&bitmaps.size()>=0){
	    	for(Bitmap item:bitmaps){
	    		item.recycle();
	    	}
	    }
	    
	    // The scan stops before the image animation, so stopScanAnimation may still send a tick
	    // for it; that tick finds the image flag cleared and, unless progress is still moving,
	    // ends the chain with the finish callback.
	    this.stopScanAnimation();
	    this.stopImageAnimation();
	    
	    super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    
	    int center = getWidth() / 2; // get the central point
	    if(!textIsDisplayable) {
	        // Zeroing the fields removes the bottom strip from the height math; they stay zero
	        // afterwards, and setTextSize restores only the size.
	        summaryTextSize = summaryTextMargin = 0;
	    }
	    
	    
	    // With a 200 by 230 view, text size 20 and margin 10, centerHeight is (230 - 20 - 10) / 2
	    // = 100; with ringWidth 5 the ring radius is 97 (97.5 truncated), the disc radius 95 and
	    // the arc radius 92.
	    int centerHeight = (int) ((getHeight() - summaryTextSize-summaryTextMargin) / 2); // get the central point
	    int distanceBig = (int) (centerHeight - ringWidth / 2);//draw larger circle's radius
	    paint.setColor(isStartScan ? ringMovingColor : ringColor); // set circle color
	    paint.setStyle(Paint.Style.STROKE); // set the circle as ring
	    paint.setStrokeWidth(ringWidth); // set the ring width
	    paint.setAntiAlias(true); // set anti-aliasing
	    canvas.drawCircle(center, centerHeight, distanceBig, paint); // draw the ring
 
	    int distanceSmall = (int) (centerHeight - ringWidth); //inner circle's radius
	    paint.setColor(circleColor); // set the circle color
	    paint.setStyle(Paint.Style.FILL); // draw center circle solid circle
	    paint.setAntiAlias(true); // set anti-aliasing
	    canvas.drawCircle(center, centerHeight, distanceSmall, paint); // draw the circle
	    
	    // Fraction of max currently shown, used to interpolate the caption size.
	    float progressWidth = (float)currentProgress  / max;
	    if(textIsDisplayable && summaryTextInSize != null){
	        
	        long currentSize;
	        // Once settled the exact usedSize is shown; mid-animation the size is scaled, so at 35
	        // of 100 with totalSize 64000 the caption shows 0.35 * 64000 = 22400.
	        if(targetProgress == currentProgress ) {
	            currentSize = usedSize;
	        } else {
	            currentSize =(long)(progressWidth*totalSize);
	        }
	    	
	    	String sizeStr = String.format(summaryTextInSize, SizeUtil.getSpaceString(getContext(), currentSize, 1));
	    	float textSizeInSize = mTextPaint.measureText(sizeStr);
	    	
		    // The caption is drawn only with STROKE style and a positive size; its baseline is the
		    // view's bottom edge, inside the reserved strip.
		    if(currentSize >0 && style == STROKE ){ 
		    	//paint size in string
		    	canvas.drawText(sizeStr, center- textSizeInSize/2, getHeight(), mTextPaint); 
		    }
	    }
	    
	  //draw center image
	    if(isImageShow){
	    	if(isStartImageAnimation){
	    		Logger.d(TAG, "imageid=" +imageId);
	    		// Wraps the frame index so frames cycle from 0; the index advances on every draw
	    		// rather than on a timer of its own, so any extra redraw also moves the animation.
	    		if(imageId>=images.length) {
	                imageId = 0;
                }
	    		
	    		Bitmap frame = bitmaps.get(imageId);
	    		canvas.drawBitmap(frame, center-frame.getWidth()/2, centerHeight-frame.getHeight()/2, paint);
	    		imageId++;
	    	}else if(bitmap != null){
	    		canvas.drawBitmap(bitmap, center-bitmap.getWidth()/2, centerHeight-bitmap.getHeight()/2, paint);
	    	}	    	
	    }
		    
	    /**round bar**/
	    int r = (int) (distanceBig-ringWidth);
	    
	    // The arc radius lies one ringWidth inside the ring radius.
	    arcOval.left = center - r;
	    arcOval.top = centerHeight - r;
	    arcOval.right = center + r;
	    arcOval.bottom = centerHeight + r;
	    switch (style) {
	    case STROKE: {
	        paint.setStyle(Paint.Style.STROKE);            	
	        if(isStartScan) {
	            paint.setStrokeWidth(movingArcWidth);
	            paint.setColor(barColorMoving);
                // Android measures angles clockwise from 3 o'clock, so the scan arc spans 90
                // degrees clockwise from startScanAngle.
                canvas.drawArc(arcOval, startScanAngle, 90, false, paint);
	        }else {
	            paint.setStrokeWidth(progressArcWidth);
	            paint.setColor(currentProgress < mProgressBigThreshold ? roundProgressColor : roundProgressColorBig);
	            // Starts at 270, the top, and sweeps clockwise as an open arc; the sweep uses
	            // integer division, so 35 of 100 gives 12600 / 100 = 126 degrees.
	            canvas.drawArc(arcOval, 270, 360 * currentProgress / max, false, paint); //根据进度画圆弧      
	        }

	        break;
	    }
	    case FILL: {
	        paint.setStyle(Paint.Style.FILL_AND_STROKE);
	        // With FILL nothing is drawn over the disc while the target is 0, not even the scan
	        // arc.
	        if(targetProgress != 0) {
                if(isStartScan) {
                    paint.setStrokeWidth(movingArcWidth);
                    paint.setColor(barColorMoving);
                    canvas.drawArc(arcOval, startScanAngle, 90, false, paint);
                    
                }else {
                    paint.setStrokeWidth(progressArcWidth);
                    paint.setColor(currentProgress < mProgressBigThreshold ? roundProgressColor : roundProgressColorBig);
                    // useCenter true closes the sweep to the centre, giving a pie wedge instead of
                    // an open arc.
                    canvas.drawArc(arcOval, 270, 360 * currentProgress / max, true, paint);
                }
	        }
	        break;
	    }
	    default:
	        break;
	    }
	}
	
	public void setCricleColor(int cricleColor) {
	    this.circleColor = cricleColor;
	}
	
	public void setCricleProgressColor(int cricleProgressColor) {
		this.roundProgressColor = cricleProgressColor;
	}

	public void setImageRes(int imageRes) {
	    this.imageRes = imageRes;
	    
	    // The old bitmap is recycled before the new decode; invalidate, unlike postInvalidate,
	    // must run on the UI thread.
	    if(this.bitmap!=null)this.bitmap.recycle();
	    this.bitmap = BitmapFactory.decodeResource(getResources(), imageRes);
	    invalidate();
	}
	
	public void setImageShow(boolean isImageShow) {
	    this.isImageShow = isImageShow;
	}
	
	/**
	 * Every frame is decoded up front and held until detach; images is kept so onAttachedToWindow
	 * can decode recycled frames by index.
	 */
	public void setImages(int[] images) {
	    if(bitmaps==null) {
            bitmaps = new ArrayList<Bitmap>();
        }
	    bitmaps.clear();
	    this.images = images;
	    // Decoded frames replace the existing list, in the order given.
	    for(int i=0;i<images.length;i++){
            bitmaps.add(BitmapFactory.decodeResource(getResources(), images[i]));
        }
	}
	
	/**
	 * Changes only the scale; currentProgress and targetProgress are not re-clamped and no redraw
	 * is requested.
	 */
	public synchronized void setMax(int max) {
	    if (max < 0) {
	        throw new IllegalArgumentException("max not less than 0");
	    }
	    this.max = max;
	}
	
	public void setProgressBigThreshold(int progress) {
	    // The accepted range is 1 to 99 whatever max is; onDraw compares the threshold with
	    // currentProgress.
	    if(progress <=0 || progress >=100) {
	        throw new IllegalArgumentException("Progress threshold must be between 1 to 99");
	    }
	    this.mProgressBigThreshold = progress;
	}
	
	public void setProgressChangeListener(ProgressChangeListener listener) {
	    // Passing null removes the listener.
	    if(mProgressChangeListener !=listener) {
	        this.mProgressChangeListener = listener;
	    }
	}
	

	
	public synchronized void setProgressInSize(long totalSize, long usedSize) {
	    if(usedSize > totalSize) {
	        throw new IllegalArgumentException("Used size should not be bigger than totalSize");
	    }
	    this.totalSize = totalSize;
        this.usedSize = usedSize;
	    // SizeUtil.calucatePercentage turns the pair into the target, which setProgress clamps to
	    // max; the sizes are stored first so the caption and listener see them from the first
	    // tick.
	    setProgress(SizeUtil.calucatePercentage(usedSize, totalSize));
	}
	public void setRoundColor(int roundColor) {
	    this.circleColor = roundColor;
	}
	public void setRoundProgressColor(int roundProgressColor) {
	    this.roundProgressColor = roundProgressColor;
	}
	public void setRoundWidth(float roundWidth) {
	    this.ringWidth = roundWidth;
	}
	
	public void setTextColor(int textColor) {
	    this.summaryTextColor = textColor;
	    mTextPaint.setColor(textColor);
	}
	public void setTextIsDisplayable(boolean isProgressTextVisible) {
	    this.textIsDisplayable = isProgressTextVisible;
	}
	
	public void setTextSize(float textSize) {
	    this.summaryTextSize = textSize;
	    mTextPaint.setTextSize(textSize);
	}

	/**
	 * start image animation
	 */
	public synchronized void startImageAnimation(){
		// A repeated start is ignored; the first start rewinds to frame 0 and sends a tick so the
		// loop keeps redrawing.
		if(!isStartImageAnimation) {
		    isStartImageAnimation = true;
		    imageId = 0;
		    mHandler.sendEmptyMessage(HANDLE_PROGRESS_ANIMATION);

		}
		
	}
	 
	
	public synchronized void startScanAnimation() {
	    // While scanning, the handler holds the progress step until stopScanAnimation.
	    if(!isStartScan) {
	    	isStartScan = true;
	    	mHandler.sendEmptyMessage(HANDLE_PROGRESS_ANIMATION);
	    }
	}
	public synchronized void stopImageAnimation(){
		// Pending ticks are left in place; the next one, with no other animation active, ends the
		// chain and fires onMovingToTargetFinish.
		if(isStartImageAnimation){
		    isStartImageAnimation = false;
		    imageId = 0;
		}
	}
	public synchronized void stopScanAnimation() {
	    if(isStartScan) {
	        isStartScan = false;
	        // This drops every pending tick, including a progress or image animation's. Those are
	        // started again right away.
	        mHandler.removeMessages(HANDLE_PROGRESS_ANIMATION);
	        if(isStartAnimation || isStartImageAnimation) {
	            mHandler.sendEmptyMessage(HANDLE_PROGRESS_ANIMATION);
	        }
	    }
	}
	
    /**
     * Callbacks from the animation handler on its thread: onMovingToTargetProgress on each tick
     * while the progress moves, onMovingToTargetFinish when the tick chain ends.
     */
    public interface ProgressChangeListener {
       public void onMovingToTargetProgress(int currentProgress, int max, int targetProgress, long totalSize, long usedSize);
       public void onMovingToTargetFinish(int max, int targetProgress, long totalSize, long usedSize);
    }
	
}
