/*
 * Hosts a floating assistant icon that inflates a nested layout of overlapped panels and hides
 * itself when none of its direct children are showing. onCreate inflates mOverlappedLayout into
 * this view and then walks the whole view tree. Each child that is both an IBaseAssistantView and
 * an IOverlappedView gets this view as its relayout callback before its own onCreate runs, and
 * onDestroy clears that callback before calling the child's onDestroy. Children call back through
 * updateViewLayout, which recomputes this view's visibility before refreshing the table row
 * divider and running the superclass relayout. Action-state and view-switch requests are passed on
 * to mRelayoutHandler when it is set.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.intel.android.log.Logger;
import com.zenrivio.floatingwindow.AssistantIconView;
import com.zenrivio.floatingwindow.IBaseAssistantView;
import com.zenrivio.floatingwindow.IOverlappedView;
import com.zenrivio.resources.R;

public class OverlappedAssistantIconView extends AssistantIconView implements IBaseAssistantView.IRelayoutHandler {
    private static final String TAG = "OverlappedAssistantIconView";

    private boolean mShouldHide = false;

    public OverlappedAssistantIconView(Context context) {
        this(context, null);
    }

    public OverlappedAssistantIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverlappedAssistantIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        onInitializeAttribute();
    }

    /**
     * Checks whether all the direct children views are gone.
     * A hog apps view that is not initialized yet counts as gone.
     */
    private boolean allDirectChilrenIsGone(ViewGroup root) {
        // An uninitialized HogAppsView among the direct children makes the result true before any
        // visibility is checked. Otherwise a single child that is not GONE gives false, so two
        // children where one is GONE and one is INVISIBLE give false. Only direct children are
        // checked, not deeper descendants.
        int childNum = root.getChildCount();
        for (int i = 0; i < childNum; ++i) {
            View child = root.getChildAt(i);
            if (child instanceof HogAppsView && !((HogAppsView) child).isInited()) {
                return true;
            }
        }
        
        for (int i = 0; i < childNum; ++i) {
            View child = root.getChildAt(i);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "the child's visibility is" + child.getVisibility());
                Logger.d(TAG, "the child is" + child);
            }
            if (child.getVisibility() != View.GONE) {
                return false;
            }
        }
        
        // With no children at all the result is false, so an empty view stays visible.
        return childNum > 0;
    }
    
    private void dispatchOnCreate(ViewGroup panel) {
        int children = panel.getChildCount();
        for (int index = 0; index < children; index++) {
            View child = panel.getChildAt(index);
            // Only views implementing both interfaces are wired up and created. The recursion
            // below still descends into every ViewGroup, including one that was just created.
            if (child instanceof IBaseAssistantView && child instanceof IOverlappedView) {
                IBaseAssistantView panelView = (IBaseAssistantView)child;
                panelView.setUpdateViewRelayoutCallback(this);
                panelView.onCreate();
            } 
            
            if (child instanceof ViewGroup) {
                dispatchOnCreate((ViewGroup) child);
            }
        }
    }
    
    private void dispatchOnDestroy(ViewGroup panel) {
        int children = panel.getChildCount();
        for (int index = 0; index < children; index++) {
            View child = panel.getChildAt(index);
            if (child instanceof IBaseAssistantView && child instanceof IOverlappedView) {
                IBaseAssistantView panelView = (IBaseAssistantView)child;
                // The callback is cleared before onDestroy so a destroyed panel can no longer
                // trigger updateViewLayout on this view.
                panelView.setUpdateViewRelayoutCallback(null);
                panelView.onDestroy();
            } 
            
            if (child instanceof ViewGroup) {
                dispatchOnDestroy((ViewGroup) child);
            }            
        }
    }
    
    protected int mOverlappedLayout;
    /**
     * Runs from the constructor, before onCreate reads mOverlappedLayout, so an override can
     * select a different layout to inflate.
     */
    protected void onInitializeAttribute() {
        mOverlappedLayout = R.layout.assistant_hog_apps_or_in_app_notification;
    }

    @Override
    public void onCreate() {
        super.onCreate();
               
        // dynamic inflate the view here
        LayoutInflater.from(getContext()).inflate(
                mOverlappedLayout, this);

        // This must follow the inflation, because before it there are no children to visit.
        dispatchOnCreate(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        dispatchOnDestroy(this);
    }

    @Override
    public void setActionState(IBaseAssistantView.ActionState state) {
        if (mRelayoutHandler != null) {
            mRelayoutHandler.setActionState(state);
        }
    }
    
    public void setShouldHide(boolean should) {
        // Only a real change is applied, so repeated calls with the same value leave visibility
        // untouched.
        if (mShouldHide != should) {
            mShouldHide = should;
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "mShouldHide = " + mShouldHide);
            }
            setVisibility(mShouldHide ? View.GONE : View.VISIBLE);
        }
    }
    
    /**
     * Unlike the create and destroy walks, this reaches every IBaseAssistantView descendant, not
     * only the overlapped ones.
     */
    private void setViewDirection(ViewGroup panel, int direction) {
        int children = panel.getChildCount();
        for (int index = 0; index < children; index++) {
            View child = panel.getChildAt(index);
            if (child instanceof IBaseAssistantView) {
                IBaseAssistantView panelView = (IBaseAssistantView)child;
                panelView.setViewDirection(direction);
            }
            if (child instanceof ViewGroup) {
                setViewDirection((ViewGroup) child, direction);
            }
        }
    }
    
    @Override
    public void setViewDirection(int direction) {
        super.setViewDirection(direction);
        setViewDirection(this, direction);
    }
    
    @Override
    public void switchView() {
        if (mRelayoutHandler != null) {
            mRelayoutHandler.switchView();
        }
    }
    
    @Override
    public void switchView(String viewName) {
        if (mRelayoutHandler != null) {
            mRelayoutHandler.switchView(viewName);
        }
    }
    
    @Override
    public void updateViewLayout() {
        // Hides this view when its direct children are all gone and shows it again otherwise,
        // every time a child asks for a relayout.
        if (allDirectChilrenIsGone(this)) {
            setShouldHide(true);
        } else {
            setShouldHide(false);
        }
        refreshTableRowDivider();
        super.updateViewLayout();
    }
}
