/*
 * Looks up a fixed set of layer containers in the activity's view hierarchy once, at construction,
 * and keeps each one that is a ViewGroup in an array indexed by layer position. Every layer
 * operation maps its index into that array. It does nothing, or returns null, when the index is
 * past the end or the container was not found. The helper therefore has to be built after the
 * activity's content view exists, or every slot stays null.
 */
package com.zenrivio.activitydecor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.resources.R;

/**
 * An helper class for implementing ActivityDecor
 */
public class ActivityDecorHelper implements ActivityDecor {
    /**
     * The position in this array is the layer index used by every method: 0 is the content layer,
     * 2 the bottom banner layer and 6 the topmost layer.
     */
    private final static int[] LAYER_VIEW_IDS = new int[] {
        R.id.contentLayer,
        R.id.topBannerLayer,
        R.id.bottomBannerLayer,
        R.id.leftBannerLayer,
        R.id.rightBannerLayer,
        R.id.overlayLayer,
        R.id.topmostLayer,
    };

    /**
     * A slot stays null when its id is absent from the layout or names a view that is not a
     * ViewGroup.
     */
    private final ViewGroup mLayers[] = new ViewGroup[LAYER_VIEW_IDS.length];
    private final LayoutInflater mLayoutInflater;

    public ActivityDecorHelper (Activity activity) {
        for (int k = 0 ; k < LAYER_VIEW_IDS.length ; k++) {
            final View v = activity.findViewById(LAYER_VIEW_IDS[k]);
            if ((null != v) && (v instanceof ViewGroup)) {
                mLayers[k] = (ViewGroup)v;
            }
        }

        mLayoutInflater = activity.getLayoutInflater();
    }

    @Override
    public void addLayerView(int layerIndex, View view, ViewGroup.LayoutParams params) {
        if (layerIndex < mLayers.length) {
            final ViewGroup vg = mLayers[layerIndex];
            if (null != vg) {
                vg.addView(view, params);
            }
        }
    }

    @Override
    public View inflateLayerView(int layerIndex, int layoutResId) {
        if (layerIndex < mLayers.length) {
            final ViewGroup vg = mLayers[layerIndex];
            if (null != vg) {
                // The layer is passed as parent only so that its layout params apply; with
                // attachToRoot false the view is not added, so the caller must add it, for example
                // through addLayerView.
                return mLayoutInflater.inflate(layoutResId, vg, false);
            }
        }

        return null;
    }

    @Override
    public void removeLayerAllViews(int layerIndex) {
        if (layerIndex < mLayers.length) {
            final ViewGroup vg = mLayers[layerIndex];
            if (null != vg) {
                vg.removeAllViews();
            }
        }
    }

    @Override
    public void removeLayerView(int layerIndex, View view) {
        if (layerIndex < mLayers.length) {
            final ViewGroup vg = mLayers[layerIndex];
            if (null != vg) {
                vg.removeView(view);
            }
        }
    }

    @Override
    public View setLayerView(int layerIndex, int layoutResId) {
        if (layerIndex < mLayers.length) {
            final ViewGroup vg = mLayers[layerIndex];
            if (null != vg) {
                // Emptying the layer first is what lets getChildAt(0) below return the root of the
                // newly inflated layout.
                vg.removeAllViews();
                mLayoutInflater.inflate(layoutResId, vg);
                return vg.getChildAt(0);
            }
        }

        return null;
    }

    @Override
    public void setLayerView(int layerIndex, View view) {
        if (layerIndex < mLayers.length) {
            final ViewGroup vg = mLayers[layerIndex];
            if (null != vg) {
                // Any previous content of the layer is dropped, so the layer holds only this view
                // afterwards.
                vg.removeAllViews();
                vg.addView(view);
            }
        }
    }

    @Override
    public void setLayerView(int layerIndex, View view, ViewGroup.LayoutParams params) {
        if (layerIndex < mLayers.length) {
            final ViewGroup vg = mLayers[layerIndex];
            if (null != vg) {
                vg.removeAllViews();
                vg.addView(view, params);
            }
        }
    }

}
