/*
 * Group fragment that forwards back presses to its most recently attached child that handles them,
 * applies an optional animation flow named in its XML attributes, and shows or hides child
 * fragments in response to a broadcast. Between onResume and onPause it registers an
 * AdsVisibilityReceiver for the RemoveViewAds action, either with LocalBroadcastManager or with
 * the context, and the same availability test selects the unregister path. onInflate creates the
 * AnimationFlow by reflection, and onActivityCreated applies it once the view and fragment manager
 * exist.
 */
package com.zenrivio.fragment.toolkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.intel.android.log.Logger;
import com.zenrivio.app.navigation.BackPressHandler;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.resources.R;
import com.zenrivio.widget.FrameLayout;

public class MainFragment extends GroupFragment implements BackPressHandler{

    /**
     * Implementations need a public no-argument constructor because onInflate creates them by
     * reflection.
     */
    public interface AnimationFlow {
        public void applyTo(Context context, FragmentManagerEx fragment, View rootView);
        public void setAnimationEnabled(boolean enabled);
    }

    /**
     * Last attached child that implements BackPressHandler; cleared in onDetach.
     */
    private BackPressHandler backPressHandler;
    private AnimationFlow animationFlow;
    private AdsVisibilityReceiver adsReceiver;
    private final String logTag = "MainFragment";
    /**
     * Default true unless the enable_animation_flow attribute says otherwise.
     */
    private boolean animationEnabled = true;

    class AdsVisibilityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras fall back to false for visibility and -1 for ids, so a broadcast
            // without "ads visible" takes the hide path.
            boolean showAds = intent.getBooleanExtra("ads visible", false);
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag, "showThisFragment " + showAds);
            }
            int frameLayoutId = intent.getIntExtra("frame_layout_id", -1);
            int fragmentId = intent.getIntExtra("fragment_id", -1);
            int drawableBgId = intent.getIntExtra("framelayout_drawable_id", -1);
            // Margins, when present, need at least four entries, read as left, top, right, bottom.
            int[] layoutMargins = intent.getIntArrayExtra("framelayout_margins");
            setFragmentVisible(showAds, fragmentId, frameLayoutId, drawableBgId, layoutMargins);
        }
    }

    private void setFragmentVisible(boolean showFragment, int fragmentId, int frameLayoutId, int drawableBgId, int[] layoutMargins) {
        // Hiding collapses the container to 0 by 0 with no margins and a transparent background,
        // so it takes no space in its LinearLayout.
        if (!showFragment) {

            Fragment f = getChildFragmentManager().findFragmentById(fragmentId);
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag, "fragment not null " + Boolean.toString(f != null));
            }
            // Only an added fragment is hidden; an unknown fragment id leaves the layout
            // unchanged.
            if (f != null && f.isAdded()) {
                getChildFragmentManager().beginTransaction().hide(f).commit();
                FrameLayout frameLayout = (FrameLayout) getView().findViewById(frameLayoutId);
                if (Logger.isLoggable(logTag, Log.DEBUG)) {
                    Logger.debug(logTag, "frameLayout not null " + Boolean.toString(frameLayout != null));
                }
                if (frameLayout != null) {
                    frameLayout.setBackgroundColor(Color.TRANSPARENT);
                    LinearLayout.LayoutParams params =
                            new LinearLayout.LayoutParams(0, 0);
                    params.setMargins(0, 0, 0, 0);
                    frameLayout.setLayoutParams(params);
                }
            }
        } else {
            // Showing restores full width and content height; the background resource is set only
            // when an id other than -1 was sent, otherwise the current background, possibly the
            // transparent one from hiding, stays.
            try {
                Fragment f = getChildFragmentManager().findFragmentById(fragmentId);
                if (f != null) {
                    FrameLayout frameLayout = (FrameLayout) getView().findViewById(frameLayoutId);
                    if (frameLayout != null) {
                        LinearLayout.LayoutParams params =
                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                        if (drawableBgId != -1) {
                            frameLayout.setBackgroundResource(drawableBgId);
                        }
                        if (layoutMargins != null) {
                            params.setMargins(layoutMargins[0], layoutMargins[1],
                                    layoutMargins[2], layoutMargins[3]);
                        }
                        frameLayout.setLayoutParams(params);
                    }
                    getChildFragmentManager().beginTransaction().show(f).commit();
                }
            } catch (Exception e) {
                // Any failure while showing, such as a margins array shorter than four or a
                // missing view, is printed and not rethrown.
                e.printStackTrace();
            }
        }
    }

    private boolean isLocalBroadcastAvailable() {
        boolean localBroadcastFound = false;
        // LocalBroadcastManager is tried only on API level LOLLIPOP_MR1 and above; older versions
        // register with the context instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                LocalBroadcastManager.getInstance(getContext());
                localBroadcastFound = true;
            } catch (Exception notFound) {
            }
        }
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "localBroadcastFound " + localBroadcastFound);
        }
        return localBroadcastFound;
    }

    /**
     * Needs the view and the fragment manager, so it runs from onActivityCreated rather than from
     * onInflate.
     */
    private void applyAnimationFlow() {
        if (animationFlow != null) {
            animationFlow.applyTo(getActivity(), getFragmentManagerEx(), getView());
            animationFlow.setAnimationEnabled(animationEnabled);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is created on each resume; onPause unregisters this same instance.
        adsReceiver = new AdsVisibilityReceiver();
        IntentFilter filter = new IntentFilter("com.zenrivio.action.RemoveViewAds");
        if (isLocalBroadcastAvailable()) {
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(adsReceiver, filter);
        } else {
            getContext().registerReceiver(adsReceiver, filter);
        }

    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Each newly attached child that handles back presses replaces the previous one.
        if (childFragment instanceof BackPressHandler) {
            backPressHandler = (BackPressHandler) childFragment;
        }
    }

    @Override
    public void onInflate(Context context, AttributeSet attrs,
            Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        TypedArray a = android.content.wrapper.TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs,
                R.styleable.MainFragment));
        String animationFlowClass = a.getString(R.styleable.MainFragment_animation_flow);
        // An absent attribute keeps the current value, true by default.
        animationEnabled = a.getBoolean(R.styleable.MainFragment_enable_animation_flow, animationEnabled);

        // A missing or unknown class name, a missing constructor or a class that is not an
        // AnimationFlow is only logged, leaving animationFlow null so applyAnimationFlow does
        // nothing.
        try {
            Class<?> clsName = Class.forName(animationFlowClass);
            animationFlow = (AnimationFlow) clsName.getConstructor().newInstance();
        } catch (Exception e) {
            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag, "exception when get the animation flow", e);
            }
        }
        // Recycled only after both attributes have been read.
        a.recycle();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        applyAnimationFlow();
    }

    @Override
    public void onDetach() {
        backPressHandler = null;
        super.onDetach();
    }

    @Override
    public void handleBack() {
        if (backPressHandler != null)
            backPressHandler.handleBack();
    }

    @Override
    public boolean canHandleBack() {
        // False when no handler child is attached.
        return (backPressHandler != null) && backPressHandler.canHandleBack();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Same test as in onResume selects the path, so the receiver is unregistered from where it
        // was registered.
        if (isLocalBroadcastAvailable()) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(adsReceiver);
        } else {
            getContext().unregisterReceiver(adsReceiver);
        }
    }
}
