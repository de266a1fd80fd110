/*
 * Lays out adapter items in a horizontally scrolling row. Gestures and a Scroller change the
 * requested position mNextPosX and ask for a new layout. onLayout limits that position to 0..mMaxX
 * and computes how far to scroll. It then moves off-screen children to a recycle queue, adds new
 * adapter views at both edges, and places the children. While the scroller is still running,
 * onLayout posts another layout pass, which drives flings and scrollTo.
 */
package com.zenrivio.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

public class HorizontalListView extends AdapterView<ListAdapter>
{
	public interface OnItemClickListener 
	{
		void onItemClick(AdapterView<?> parent, View v, int position, long id, MotionEvent e);
	}
	
	/**
	 * mCurrentPosX is the position at the last layout; the difference from mNextPosX is the
	 * distance scrolled in the next layout pass.
	 */
	protected int mCurrentPosX;
	protected int mNextPosX;
	protected ListAdapter mListAdapter;
	protected Scroller mListScroller;
	private GestureDetector mGestureDetector;
	/**
	 * The x position of the first child, which is 0 or negative once items have scrolled past the
	 * left edge.
	 */
	private int mDisplayOffset;
	/**
	 * These are the adapter positions just before the first child and just after the last one; the
	 * first child is therefore at mLeftChildViewIndex+1.
	 */
	private int mLeftChildViewIndex;
	private int mRightChildViewIndex;
	/**
	 * mMaxX is the largest scroll position. It stays at Integer.MAX_VALUE, meaning no limit, until
	 * the last adapter item has been added.
	 */
	private int mMaxX;
	
	private OnItemClickListener mItemClickedListener;
	private OnItemLongClickListener mItemLongClickedListener;
	/**
	 * Views removed off-screen wait here and are passed to the adapter as convertView.
	 */
	private Queue<View> mInvisibleViewQueue = new LinkedList<View>();
	
	// this flag will be set when the adapter data changed,
	// by doing so, we can re-layout the list in the UI thread when the
	// method onLayout get called.
	private boolean mDataSetChanged = false;

	// re-layout again while the scroller is still running
	private Runnable mReLayoutRunnable = new Runnable() {
		@Override
		public void run() 
		{ 
			requestLayout();
		}			
	};
	
	private DataSetObserver mDataSetObserver = new DataSetObserver() 
	{
		
		@Override
		public void onChanged() 
		{
			synchronized( HorizontalListView.this )
			{
				mDataSetChanged = true;
			}
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() 
		{
			reset();
			invalidate();
			requestLayout();
		}
	};
	
	private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener(){

		@Override
		public boolean onDown(MotionEvent e) {
			return HorizontalListView.this.onDown( e );
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			synchronized( HorizontalListView.this )
			{
				// distanceX is positive when the finger moves left, which raises the position and
				// moves the content left.
				mNextPosX += (int)distanceX;
			}
			requestLayout();
			return true;
		}
		
		// The raw event point and the child's on-screen location are both in screen coordinates,
		// so they can be compared directly.
		private boolean isContainInView(MotionEvent event, View itemView)
		{
			boolean isContain = false;
			Rect mRect = new Rect();		
			int[] location = new int[2];
			
			itemView.getLocationOnScreen(location);	
			int left = location[0];
			int right = left + itemView.getWidth();
			int top = location[1];				
			int bottom = top + itemView.getHeight();		
			mRect.set(left, top, right, bottom);
			isContain = mRect.contains((int)event.getRawX(), (int)event.getRawY());
			return isContain;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) 
		{
			
			for ( int i=0 ; i < getChildCount() ; i++ )
			{
				View itemView = getChildAt( i );
				if(!isContainInView(e, itemView))
				{
					continue;
				}

				if ( mItemClickedListener != null )
				{
					// The adapter position is mLeftChildViewIndex+1+i; with a left index of 4, the
					// third child (i=2) is position 7.
					mItemClickedListener.onItemClick(HorizontalListView.this, itemView,
							mLeftChildViewIndex+1+i, mListAdapter.getItemId(mLeftChildViewIndex+1+i), e  );
					
				}
				break;
			}
			
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return HorizontalListView.this.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public void onLongPress(MotionEvent e) 
		{
			
			for ( int i=0 ; i < getChildCount() ; i++ )
			{
				View itemView = getChildAt( i );
				if(!isContainInView(e, itemView))
				{
					continue;
				}
				if ( mItemLongClickedListener != null )
				{
					mItemLongClickedListener.onItemLongClick( HorizontalListView.this, itemView,
							mLeftChildViewIndex+1+i, mListAdapter.getItemId(mLeftChildViewIndex+1+i) );
				}
				break;
			}
		}
		
	};
	
	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initListView();
	}
	
	private void addChild(View child, int index)
	{
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if ( params == null )
		{
			// Children without their own params wrap their width and fill the list's height.
			params = new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT );
		}
		
		addViewInLayout(child, index, params, true);
		// Each child may be at most as wide as the list and is exactly as tall as it.
		child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
	}
	
	private void fillListView( int scrollDistance )
	{
		// fill the right side first.
		View rightMost = getChildAt(getChildCount()-1);
		// The edge includes the last child's right padding, because children are spaced by that
		// gap.
		int edge = rightMost != null ? rightMost.getRight() + rightMost.getPaddingRight() : 0;
		fillListViewRight( edge, scrollDistance );
		
		View leftMost = getChildAt(0);
		edge = leftMost != null ? leftMost.getLeft() : 0; 
		fillListViewLeft( edge, scrollDistance );
	}

	private void fillListViewLeft( int leftEdge, int scrollDistance )
	{
		// Views are added at index 0 until the left edge passes 0 after the scroll or no earlier
		// item remains. Lowering mDisplayOffset each time makes layoutChildItems start further
		// left.
		while ( leftEdge + scrollDistance > 0 && mLeftChildViewIndex >= 0 )
		{
			View child = mListAdapter.getView( mLeftChildViewIndex, mInvisibleViewQueue.poll(), this );
			addChild(child, 0);
			leftEdge -= child.getMeasuredWidth() + child.getPaddingRight();
			mLeftChildViewIndex--;
			mDisplayOffset -= child.getMeasuredWidth() + child.getPaddingRight();
		}
	}
	
	private void fillListViewRight( int rightEdge, int scrollDistance )
	{
		// Views are added at the end until the right edge passes the width after the scroll or the
		// adapter has no more items.
		while ( rightEdge + scrollDistance < getWidth() && mRightChildViewIndex < mListAdapter.getCount() )
		{
			View child = mListAdapter.getView( mRightChildViewIndex, mInvisibleViewQueue.poll(), this);
			addChild(child, -1);
			rightEdge += child.getMeasuredWidth();

			if ( mRightChildViewIndex == mListAdapter.getCount()-1 )
			{
				// mMaxX is the position at which the last item's right edge lines up with the
				// view's right edge. For mCurrentPosX 0, rightEdge 1500 and width 1000, it is 500;
				// content narrower than the view gives 0.
				mMaxX = mCurrentPosX + rightEdge - getWidth();
			}
			
			if ( mMaxX < 0 )
			{
				mMaxX = 0;
			}
			// The next child starts after this one's padding gap, as in layoutChildItems.
			rightEdge += child.getPaddingRight();
			mRightChildViewIndex++;
		}
	}
	
	/**
	 * This resets the position and index state only; the caller must remove the children if the
	 * row is to be rebuilt.
	 */
	private synchronized void initListView()
	{
		mCurrentPosX = 0;
		mNextPosX = 0;
		mMaxX = Integer.MAX_VALUE;
		mListScroller = new Scroller( getContext() );
		mDisplayOffset = 0;
		mLeftChildViewIndex = -1;
		mRightChildViewIndex = 0;
		mGestureDetector = new GestureDetector( getContext(), mGestureListener );
	}
	
	private void layoutChildItems(int scrollDistance)
	{
		int childCount = getChildCount();
		if ( childCount > 0 )
		{
			// Children are placed one after another from the shifted offset, each followed by its
			// right-padding gap.
			mDisplayOffset += scrollDistance;
			int childLeft = mDisplayOffset;
			
			for ( int i=0 ; i < getChildCount() ; i++ )
			{
				View child = getChildAt(i);
				int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
				childLeft += childWidth + child.getPaddingRight();
			}
		}
	}
	
	private void removeInvisibleItems( int scrollDistance )
	{
		View leftMost = getChildAt( 0 );
		while ( leftMost != null ) 
		{
			// A left child whose right edge will be at 0 or less is recycled, and the offset grows
			// by its width so the remaining children keep their places.
			if ( leftMost.getRight() + scrollDistance <= 0 )
			{
				mDisplayOffset += leftMost.getMeasuredWidth() + leftMost.getPaddingRight();
				// recycle the off screen views.
				mInvisibleViewQueue.offer( leftMost );
				removeViewInLayout( leftMost );
				mLeftChildViewIndex++;
			} else {
				break;
			}
			leftMost = getChildAt( 0 );
		}
		
		View rightMost = getChildAt( getChildCount() -1 );
		while ( rightMost != null )
		{
			// A right child whose left edge will be at or past the width is recycled; the offset
			// does not change because it only tracks the left side.
			if ( rightMost.getLeft() + scrollDistance >= getWidth() )
			{
				// recycle the off screen views.
				mInvisibleViewQueue.offer( rightMost );
				removeViewInLayout( rightMost );
				mRightChildViewIndex--;
			} else {
				break;
			}
			rightMost = getChildAt( getChildCount() -1 );
		}
	}
	
	private synchronized void reset() 
	{
		initListView();
		removeAllViewsInLayout();
		requestLayout();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		// The non-short-circuit | makes the gesture detector see every event, even ones a child
		// has already handled.
		return super.dispatchTouchEvent(ev) | mGestureDetector.onTouchEvent(ev);
	}
	
	public ListAdapter getAdapter() 
	{
		return mListAdapter;
	}
	
	/**
	 * This returns the scroller's x, which matches the laid-out position only while or just after
	 * the scroller runs.
	 */
	public synchronized int getScrollOffset()
	{
		return mListScroller.getCurrX();
	}
	
	public View getSelectedView() {
		return null;
	}
	
	protected boolean onDown(MotionEvent e) {
		// Touching down stops any fling in progress.
		mListScroller.forceFinished(true);
		return true;
	}
	
	protected boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		synchronized(HorizontalListView.this){
			// The fling starts at the requested position and is limited to 0..mMaxX. The velocity
			// is negated because the position increases as the content moves left.
			mListScroller.fling(mNextPosX, 0, (int)-velocityX, 0, 0, mMaxX, 0, 0);
		}
		requestLayout();

		return true;
	}
	
	@Override
	protected synchronized void onLayout(boolean changed, int left, int top,
			int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		if ( mListAdapter != null )
		{
			// consider whether there is a data set changed action.
			if ( mDataSetChanged )
			{
				// When the data changes, the current position is kept and every child is rebuilt
				// from the adapter on this pass.
				int nextPosX = mCurrentPosX;
				initListView();
				removeAllViewsInLayout();
				mNextPosX = nextPosX;  
				mDataSetChanged = false;
			}
			
			if ( mListScroller.computeScrollOffset() )
			{
				// resume the scrolling position
				mNextPosX = mListScroller.getCurrX();
			}
			
			// The position is limited to 0..mMaxX, and the scroller is stopped at either end.
			if ( mNextPosX <= 0 )
			{
				mNextPosX = 0;
				mListScroller.forceFinished(true);
			}
			
			if ( mNextPosX >= mMaxX )
			{
				mNextPosX = mMaxX;
				mListScroller.forceFinished(true);
			}
			
			// A positive distance moves the content right, back toward the first item.
			int scrollDistance = mCurrentPosX - mNextPosX;

			// The order matters: removing and filling adjust mDisplayOffset and the indices, and
			// layoutChildItems then uses them.
			removeInvisibleItems( scrollDistance );
			
			fillListView( scrollDistance );

			layoutChildItems( scrollDistance );
						
			mCurrentPosX = mNextPosX;
			
			// Another layout is posted for each frame of a fling or scrollTo until the scroller
			// finishes.
			if( !mListScroller.isFinished() ){
				post( mReLayoutRunnable );
			}
		}
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {     
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
	
	public synchronized void scrollTo(int x)
	{
		// scrollTo animates from the requested position to x; onLayout applies the 0..mMaxX limit.
		mListScroller.startScroll(mNextPosX, 0, x - mNextPosX, 0);
		requestLayout();
	}
	
	public void setAdapter(ListAdapter adapter) 
	{
		// The observer is moved to the new adapter, and reset clears the children so the row is
		// rebuilt from it.
		if ( mListAdapter != null )
		{
			mListAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		
		mListAdapter = adapter;
		
		if ( mListAdapter != null )
		{
			mListAdapter.registerDataSetObserver(mDataSetObserver);
		}
		
		reset();
	}
	
	public void setItemClickListener( OnItemClickListener listener )
	{
		mItemClickedListener = listener;
	}
	
	public void setOnItemLongClickListener( OnItemLongClickListener listener )
	{
		mItemLongClickedListener = listener;
	}

	public void setSelection(int position) {
	}
}
