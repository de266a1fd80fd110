/*
 * Shows a trash drop area while the floating icon is being dragged and reports drops onto it.
 * onStartDragging shows the drop layer with a slide-in animation and registers this target with
 * the DropLayerManager. onStopDraging slides the container out, hides the layer once that
 * animation ends, and unregisters the target. contains hit-tests screen coordinates against the
 * removal container, onEnter and onLeave swap the trash image, and onDrop passes the slide-out
 * duration to the DropListener as a delay. mView and mRemoveView are set only between showing and
 * removing the layer.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.intel.android.log.Logger;
import com.zenrivio.floatingwindow.BaseFloatingIcon;
import com.zenrivio.floatingwindow.DropLayerManager;
import com.zenrivio.resources.R;

public class RemoveDropTarget implements BaseFloatingIcon.DragListener, BaseFloatingIcon.DropTarget {
    private Context mContext;
    private Animation mSlideInTop;
    private Animation mSlideOutTop;
    
    private View mRemoveView; // removal container
    private View mView;   //the root view of mRemoveView
    private DropListener mDropListener;
    private DropLayerManager mDropLayer;
    
    /**
     * Receives this target and a delay equal to the slide-out animation's duration; its boolean
     * result is what onDrop returns.
     */
    public interface DropListener {
        public boolean onDrop(BaseFloatingIcon.DropTarget dropTarget, long delay);
    }
    
    public RemoveDropTarget(Context context, DropLayerManager dropLayer, DropListener dropListener) {
        mContext = context.getApplicationContext();
        mSlideInTop = AnimationUtils.loadAnimation(mContext, R.anim.assistant_popup_top_in);
        mSlideOutTop = AnimationUtils.loadAnimation(mContext, R.anim.assistant_popup_top_out);
             
        mDropLayer = dropLayer;
        mDropListener = dropListener;
        mDropLayer.setDropLayer(R.layout.assistant_floating_remove);
    }

    private boolean isOnEditView(int x, int y) {
        // Returns false while the layer is not shown or has been detached from its parent.
        if (mView != null && mView.getParent() != null && mRemoveView != null) {
            int[] remLocation = new int[2];
            mRemoveView.getLocationOnScreen(remLocation);
            // The bounds are strict, so a point on an edge counts as outside. For a container at
            // (100, 50) sized 80 by 40, x must be 101 to 179 and y must be 51 to 89.
            if (y < remLocation[1] + mRemoveView.getHeight()
                    && y > remLocation[1]
                    && x > remLocation[0]
                    && x < remLocation[0] + mRemoveView.getWidth()) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(int x, int y) {
        return isOnEditView(x, y);
    }

    public boolean onDrop() {
        Logger.d("FloatingIcon2", "onDrop..");
        return mDropListener.onDrop(this, mSlideOutTop.getDuration());
    }

    public void onEnter() {
        Logger.d("FloatingIcon2", "onEnter..");
        // mRemoveView and mView are set together, so a non-null mRemoveView means the lookup
        // through mView can run.
        if (mRemoveView != null) {
            ((ImageView) mView.findViewById(R.id.remove)).setBackgroundResource(R.drawable.assistant_trash_active);
        }
    }

    public void onLeave() {
        Logger.d("FloatingIcon2", "onLeave..");
        if (mRemoveView != null) {
            ((ImageView) mView.findViewById(R.id.remove)).setBackgroundResource(R.drawable.assistant_trash_normal);
        }
    }

    public void onOver() {
    }

    public void onStartDragging() {
        Logger.d("FloatingIcon2", "onStartDragging..");
        showRemoveIcon();
        mDropLayer.addDropTarget(this);
    }

    public void onStopDraging() {
        Logger.d("FloatingIcon2", "onStopDraging..");
        removeRemoveIcon();
        mDropLayer.removeDropTarget(this);
    }
    
    public void removeRemoveIcon() {
        Logger.d("FloatingIcon2", "removeEditLayer");
        if (mRemoveView != null) {
            // The listener is attached after the animation has started and hides the whole drop
            // layer when it ends.
            mRemoveView.startAnimation(mSlideOutTop);
            mSlideOutTop.setAnimationListener(new Animation.AnimationListener() { 
                @Override 
                public void onAnimationStart(Animation animation) { 
                } 

                @Override 
                public void onAnimationRepeat(Animation animation) { 
                } 

                @Override 
                public void onAnimationEnd(Animation animation) { 
                    Logger.d("FloatingIcon2", "removeEditLayer onAnimationEnd");
                    mDropLayer.hideDropLayer();
                } 
            });
            // The references are cleared at once, so contains returns false and onEnter and
            // onLeave do nothing while the slide-out animation plays, and the next showRemoveIcon
            // asks the drop layer again.
            mRemoveView = null; 
            mView = null;
        }
    }
    
    public void showRemoveIcon() {
        Logger.d("FloatingIcon2", "showEditLayer");
        // Skips showing when the layer is already up, so a second drag start does not replay the
        // slide-in.
        if (mRemoveView == null) {
            mView = mDropLayer.showDropLayer();
            // When showDropLayer returns null nothing is shown, and the next call tries again
            // because mRemoveView stays null.
            if (mView != null) {
                mRemoveView = mView.findViewById(R.id.remove_container);
                if (mRemoveView != null) {
                    mRemoveView.startAnimation(mSlideInTop);
                }
            }
        }
    }
}
