/*
 * Drives the floating assistant window: onCreate reads the docking edge from the intent, inflates
 * the left or right layout into a PopupWindow, hooks the assistant views inside it to this object
 * and shows it in that side's top corner. The window observes DetailsWindowManager, and on each
 * notification it re-reads the view name. For the default name it clears the slide-content area
 * and expands the main panel; for any other name it builds that view class by reflection and
 * collapses the panel behind a toggle. Child views resize, record actions or dismiss the window
 * through IRelayoutHandler, and dismissal runs onDestroy to tear the views down.
 */
package com.zenrivio.floatingwindow;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.assistant.ui.BOSensorsManager;
import com.zenrivio.assistant.ui.DetailsWindowManagerImpl;
import com.zenrivio.floatingwindow.IBaseAssistantView.ActionState;
import com.zenrivio.floatingwindow.IBaseAssistantView.IRelayoutHandler;
import com.zenrivio.floatingwindow.PopupWindow.OnDismissListener;
import com.zenrivio.provider.Product;
import com.zenrivio.remaintimelib.BatteryRemainTime;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class AssistantPopupWindow implements OnClickListener, IRelayoutHandler,
        OnDismissListener, Observer {
    public static final String FLAG_ON_RIGHT_EDGE = "IS_ON_RIGHT_EDGE";

    public static final String TAG = "AssistantPopupWindow";
    private View mLayout;
    private int mMeasuredWidth;

    private WindowManager mWindowManager;
    private PopupWindow mWindow;
    private View mContainer;
    private int mAnimationStyle;

    /**
     * Starts collapsed; onClick flips it, and switchToView forces it true for the default view and
     * false for any other.
     */
    private boolean mIsExpanded = false;
    /**
     * Set only after initPopupWindow returns, so every updateViewLayout call made during setup is
     * skipped and the sizes set there apply.
     */
    private boolean mCreated = false;

    /**
     * Lets callers of isCloseRequested tell close from finish; both dismiss the window.
     */
    private boolean mIsCloseRequested = false;

    /**
     * Chooses the left or right layout, the direction given to child views (0 left, 1 right) and
     * the window's anchor corner.
     */
    private boolean isOnRightEdge = true;

    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    private String mViewName;

    private Context mContext = null;

    /**
     * ACTION_NONE until a child view reports another state; onDestroy reads it to decide on the
     * close-without-action report, then resets it.
     */
    private ActionState mActionState = ActionState.ACTION_NONE;
    private LifecycleListener mLifecycleListener;

    public AssistantPopupWindow(Context context, View container,
            int animationStyle) {
        super();
        mContainer = container;
        // Only the application context is kept, and views built by reflection receive it too.
        mContext = context.getApplicationContext();
        mAnimationStyle = animationStyle;

        mAm = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
    }

    private void collapse() {
        if (mLayout != null) {
            mLayout.findViewById(R.id.normal_main_panel).setVisibility(View.GONE);

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "collapse");
            }
            updateViewLayout();
        }
    }

    private void dispatchOnCreate(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);

            // IOverlappedView children are not hooked, but the recursion below still walks into
            // them, so assistant views nested inside one are hooked.
            if (child instanceof IBaseAssistantView && !(child instanceof IOverlappedView)) {
                ((IBaseAssistantView) child).setUpdateViewRelayoutCallback(this);
                ((IBaseAssistantView) child).onCreate();
            }

            if (child instanceof ViewGroup) {
                dispatchOnCreate((ViewGroup) child);
            }
        }
    }

    private void dispatchOnDestroy(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);

            // Clears the handler before onDestroy, so a torn-down view's finish, close and
            // relayout calls do nothing.
            if (child instanceof IBaseAssistantView && !(child instanceof IOverlappedView)) {
                ((IBaseAssistantView) child).setUpdateViewRelayoutCallback(null);
                ((IBaseAssistantView) child).onDestroy();
            }

            if (child instanceof ViewGroup) {
                dispatchOnDestroy((ViewGroup) child);
            }
        }
    }

    private void doUpdateViewLayout() {
        if (mCreated && mLayout != null && mWindow != null) {
            // Always re-applies the width measured once during setup with a wrap-content height;
            // the width is never measured again.
            mWindow.update(0, 0, mMeasuredWidth, WindowManager.LayoutParams.WRAP_CONTENT, true);
        }
    }

    private void expand() {
        if (mLayout != null) {
            mLayout.findViewById(R.id.normal_main_panel).setVisibility(View.VISIBLE);

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "expand");
            }
            updateViewLayout();
        }
    }

    private ActivityManager mAm;
    private final int TRY_TIMES = 10;

    private void finishIfMMSLaunched(int time) {
        if (mAm != null) {
            List<ActivityManager.RunningTaskInfo> rs = mAm.getRunningTasks(1);
            ActivityManager.RunningTaskInfo info = rs.get(0);
            String topPackageName = info.topActivity.getPackageName();
            if (mContext.getPackageName().equals(topPackageName)) {
                finish();
            } else {
                if (time < TRY_TIMES) {
                    try2close(time+1);
                }
            }
        }

    }

    private void initPopupWindow() throws ClassNotFoundException, NoSuchMethodException {
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating into a fresh FrameLayout attaches the layout to it and returns that
        // FrameLayout, which is why mLayout can be cast to ViewGroup below.
        if (!isOnRightEdge) {
            mLayout = layoutInflater.inflate(R.layout.assistant_floating_window_left,
                    new FrameLayout(mContext));
        } else {
            mLayout = layoutInflater.inflate(R.layout.assistant_floating_window_right,
                    new FrameLayout(mContext));
        }

        mWindow = new PopupWindow(mLayout);

        ViewGroup viewGroup = (ViewGroup) mLayout;
        setViewDirection(viewGroup);
        // Hooks each assistant view to this window and runs its onCreate, which registers its
        // license observer; onDestroy undoes both.
        dispatchOnCreate(viewGroup);

        if (mLifecycleListener != null) {
            mLifecycleListener.onCreate();
        }

        // Registering makes later notifications arrive in update; the current name is read right
        // after so the first view is built now.
        DetailsWindowManager.getInstance(mContext).addObserver(this);
        mViewName = DetailsWindowManager.getInstance(mContext).getViewName();

        if (!TextUtils.equals(mViewName, DetailsWindowManager.VIEW_NAME_DEFAULT)) {
            setActionState(ActionState.ACTION_IGNORED);
        }

        initView(mViewName);
        // With UNSPECIFIED specs the layout takes its natural width, which becomes the fixed
        // window width; screen size must come from onCreate first.
        mLayout.measure(MeasureSpec.makeMeasureSpec(mScreenWidth, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(mScreenHeight, MeasureSpec.UNSPECIFIED));
        mMeasuredWidth =  mLayout.getMeasuredWidth();

        mWindow.setWidth(mMeasuredWidth);
        /*
         * we provide wrap-content behavior.
         */
        mWindow.setHeight(LayoutParams.WRAP_CONTENT);
        mWindow.setAnimationStyle(mAnimationStyle);

        mWindow.setOutsideTouchable(true);
        mWindow.setFocusable(true);
        mWindow.setBackgroundDrawable(new ColorDrawable(0));
        // Dismissal from finish or close reaches onDestroy through onDismiss.
        mWindow.setOnDismissListener(this);

        // The toggle flips between the expanded main panel and the collapsed state.
        mLayout.findViewById(R.id.toggle).setOnClickListener(this);
        TextView productName = (TextView)mLayout.findViewById(R.id.product_name);
        productName.setText(Product.getString(mContext, "product_name"));
        show();
    }

    private void initView(String viewName) throws ClassNotFoundException, NoSuchMethodException {
        // Applies the starting collapsed state before the content is chosen; switchToView then
        // sets the final expansion.
        refreshExpandState();
        switchToView(viewName);
        updateViewLayout();
    }

    private void refreshExpandState() {
        if (mIsExpanded) {
            expand();
        } else {
            collapse();
        }
    }

    private void reportEventWidgetAction() {
        ReportManager rm = new ReportManagerDelegate(mContext);
        if (rm.isAvailable()) {
            Report report = ReportBuilder.build("event");
            report.putField("event", "widget_acted_upon");
            report.putField("category", "Widget");
            report.putField("action", "Widget Action");
            report.putField("feature", "Convenience");
            report.putField("label", "CloseWithoutAction");
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");
            report.putField("desired", "true");

            //Get status
            StatusManager.Status status = StatusManager.getInstance(mContext).getStatus();
            if (status == StatusManager.Status.Safe) {
                report.putField("&cd11", "Green");
            } else if (status == StatusManager.Status.Risk) {
                report.putField("&cd11", "Red");
            } else if (status == StatusManager.Status.Reminding) {
                report.putField("&cd11", "Orange");
            }
            rm.report(report);
        }
    }

    private void reportScreenWidget(String viewName) {
        ReportManager rm = new ReportManagerDelegate(mContext);
        if (rm.isAvailable()) {
            if (!TextUtils.isEmpty(viewName)) {
                Report report = ReportBuilder.build("screen");
                report.putField("feature", "Convenience");
                String screen = "Widget - Green State";
                // The default label Widget - Green State is kept for any name not matched here,
                // including the default view.
                if (viewName.equals(DetailsWindowManagerImpl.VIEW_NAME_AP)) {
                    screen = "Widget - Notable Privacy Issue";
                } else if (viewName.equals(DetailsWindowManagerImpl.VIEW_NAME_MEM)) {
                    screen = "Widget - Low Memory";
                } else if (viewName.equals(DetailsWindowManagerImpl.VIEW_NAME_BO)) {
                    screen = "Widget - Battery";
                    // A battery status of 2, or a Reminding battery_optimize status with nothing
                    // left to optimize, both report the Charge screen.
                    if (BatteryRemainTime.getInstance(mContext).getBatteryStatus() == 2) {
                        screen = "Widget - Battery - Charge";
                    } else if (BOSensorsManager.getInstance(mContext).hasOptimizables() == false) {
                        StatusManager.Status status = StatusManager.getInstance(mContext).getStatus("battery_optimize");
                        if (status == StatusManager.Status.Reminding)
                            screen = "Widget - Battery - Charge";
                    }
                } else if (viewName.equals(DetailsWindowManagerImpl.VIEW_NAME_VSM)) {
                    screen = "Widget - Threat Detected";
                }
                report.putField("screen", screen);
                report.putField("userInitiated", "true");
                rm.report(report);
            }
        }
    }

    private void setExpanded(boolean expanded) {
        // Only a real change refreshes the panel, so repeated calls with the same value do
        // nothing.
        if (mIsExpanded != expanded) {
            mIsExpanded = expanded;
            refreshExpandState();
        }
    }

    private void setViewDirection(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);

            if (child instanceof IBaseAssistantView && !(child instanceof IOverlappedView)) {
                // Nested ViewGroups are walked the same way as in dispatchOnCreate, skipping
                // IOverlappedView children but not their descendants.
                if (!isOnRightEdge) {
                    ((IBaseAssistantView) child).setViewDirection(0);
                } else {
                    ((IBaseAssistantView) child).setViewDirection(1);
                }
            }

            if (child instanceof ViewGroup) {
                setViewDirection((ViewGroup) child);
            }
        }
    }

    private void show() {
        if (mWindow != null) {
            if (isOnRightEdge) {
                // Anchored at the container's top corner on the docked side with no offset.
                mWindow.showAtLocation(mContainer, Gravity.TOP | Gravity.RIGHT, 0, 0);
            } else {
                mWindow.showAtLocation(mContainer, Gravity.TOP | Gravity.LEFT, 0, 0);
            }
        }
    }

    private void switchToView(String viewName) throws ClassNotFoundException, NoSuchMethodException {

        // Reports the screen before switching, so a reflective load that fails below is still
        // reported.
        reportScreenWidget(viewName);

        // Default view: old content is torn down and removed, the toggle hidden and the main panel
        // forced open.
        if (TextUtils.equals(viewName, DetailsWindowManager.VIEW_NAME_DEFAULT)) {
            ViewGroup slideContent = (ViewGroup) mLayout.findViewById(R.id.slide_content);
            // Tearing down before removeAllViews lets the old views unregister their license
            // observers and drop their handler.
            dispatchOnDestroy(slideContent);
            slideContent.removeAllViews();
            ((ImageView) mLayout.findViewById(R.id.toggle)).setVisibility(View.GONE);
            setExpanded(true);
            updateViewLayout();
        } else {
            Constructor<?> constructor = null;
            try {
                // viewName must be a fully qualified class name with a public single-Context
                // constructor; failing to find either is logged and rethrown to the caller.
                constructor = Class.forName(viewName).getConstructor(Context.class);
            } catch (Exception e) {
                Logger.d(TAG, "The constructor may be proguarded!");
                throw e;
            }

            if (constructor != null) {
                try {
                    // The new view is built and cast before the old content is removed, so a
                    // failed construction or cast is only logged and leaves the current content in
                    // place.
                    AbstractBaseAssistantView view = (AbstractBaseAssistantView) constructor.newInstance(mContext);

                    ViewGroup slideContent = (ViewGroup) mLayout.findViewById(R.id.slide_content);
                    dispatchOnDestroy(slideContent);
                    slideContent.removeAllViews();
                    LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT);
                    view.setLayoutParams(layoutParams);

                    slideContent.addView(view);
                    // Runs over the whole slide content, which now holds only the new view and its
                    // children.
                    dispatchOnCreate(slideContent);
                    ((ImageView) mLayout.findViewById(R.id.toggle)).setVisibility(View.VISIBLE);
                    setExpanded(false);
                    updateViewLayout();

                    // Only a successful non-default switch stops the DetailsWindowManager monitor
                    // here.
                    DetailsWindowManager.getInstance(mContext).stopMonitor();
                } catch (Exception e) {
                    Logger.d(TAG, "Exception happen when switch details windows!", e);
                }
            }
        }
    }

    private void try2close(int time) {
        RunableCheckCanFinish run = new RunableCheckCanFinish();
        run.time = time;
        UiThreadUtils.postDelayed(run, 500);
    }

    @Override
    public void close() {
        // Set before the dismissal is posted, so isCloseRequested is true as soon as close
        // returns.
        mIsCloseRequested = true;

        UiThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWindow != null) {
                    mWindow.dismiss();
                }
            }
        });
    }

    @Override
    public void finish() {
    	// Unlike close, leaves mIsCloseRequested unchanged.
    	UiThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mWindow != null) {
                	mWindow.dismiss();
                }
            }
        });
    }

    public boolean isCloseRequested() {
        return mIsCloseRequested;
    }

    @Override
    public void onClick(View view) {
        setExpanded(!mIsExpanded);
    }

    @SuppressLint("InlinedApi")
    public void onCreate(Intent intent) {
        Logger.d(TAG, "onCreate");

        // A missing extra keeps the current value, which is true on a new instance.
        isOnRightEdge = intent.getBooleanExtra(FLAG_ON_RIGHT_EDGE, isOnRightEdge);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "the isOnRightEdge is  " + isOnRightEdge);
        }

        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();
        // Screen size is needed before initPopupWindow, which measures the layout against it.
        mWindowManager.getDefaultDisplay().getMetrics(dm);
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

        try {
        	// Any setup failure, including an unknown or unconstructible view class, is logged and
        	// the window dismissed if it was already built; mCreated then stays false and relayout
        	// calls do nothing.
        	initPopupWindow();
            mCreated = true;
        } catch (Exception e) {
            Logger.d(TAG, "exception happened!", e);
            finish();
        }
    }

    protected void onDestroy() {
        // Stops monitoring and observing before the views are torn down, so this window is no
        // longer registered as an observer during teardown.
        DetailsWindowManager.getInstance(mContext).stopMonitor();
        DetailsWindowManager.getInstance(mContext).deleteObserver(this);
        dispatchOnDestroy((ViewGroup) mLayout);

        if (mLifecycleListener != null) {
            mLifecycleListener.onDestroy();
        }

        // The close-without-action event is sent only when the default view is current and no
        // child reported an action; the state is then reset for the next open.
        if (TextUtils.equals(DetailsWindowManager.getInstance(mContext).getViewName(),
                DetailsWindowManager.VIEW_NAME_DEFAULT)) {
            if (mActionState == ActionState.ACTION_NONE) {
                reportEventWidgetAction();
            }
        }
        mActionState = ActionState.ACTION_NONE;
    }
    @Override
    public void onDismiss() {
        onDestroy();
    }

    public void perfomOnCreate(Intent intent) {
        onCreate(intent);
    }

    @Override
    public void setActionState(ActionState actionState) {
        // ACTION_IGNORED is dropped; any other state, including ACTION_NONE, replaces the stored
        // one.
        if (actionState != ActionState.ACTION_IGNORED) {
            mActionState = actionState;
        }
    }

    public void setLifecycleListener(LifecycleListener mLifecycleListener) {
        this.mLifecycleListener = mLifecycleListener;
    }

	@Override
	public void switchView() {
		// Leaves the choice of the next view name to DetailsWindowManager.
		DetailsWindowManager.getInstance(mContext).updateViewName();
	}

	@Override
	public void switchView(final String viewName) {
		// Posted to the UI thread; the name is handed to DetailsWindowManager rather than switched
		// here directly.
		UiThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	DetailsWindowManager.getInstance(mContext).updateViewName(viewName);
            }
        });
	}

	@Override
	public void update(Observable observable, Object data) {
		// The data argument is ignored; the current name is re-read from the manager on the UI
		// thread, and switch failures are only logged.
		UiThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {

            	mViewName = DetailsWindowManager.getInstance(mContext).getViewName();
                try {
					switchToView(mViewName);
				} catch (Exception e) {
					Logger.w(TAG, "error",e);
				}
            }
        });
	}

	@Override
    public void updateViewLayout() {
        // Child views reach doUpdateViewLayout through this handler method, which does nothing
        // until setup has finished.
        doUpdateViewLayout();
    }

	private class RunableCheckCanFinish implements Runnable {
		int time;
		@Override
		public void run() {
			finishIfMMSLaunched(time);
		}

	}
}
