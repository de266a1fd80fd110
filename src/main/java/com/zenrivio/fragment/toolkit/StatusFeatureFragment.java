/*
 * Shows a feature entry with a risk level and reports that level to the shared RiskRatingManager
 * under a key unique to each instance. The current RiskLevel ordinal sets the level of the
 * background, of the notch view's background drawable and of the indicator image. When the feature
 * is disabled, a fixed level is used instead, chosen by the user_registered flag. doRating applies
 * the same choice to the manager, and removes the key while the feature is not visible. The key is
 * added in onCreate and removed in onDestroy when rating is on; layout attributes can set the
 * indicator image and turn rating off.
 */
package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.content.wrapper.TypedArrayWrapper;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.riskrating.RiskRatingManager;

public class StatusFeatureFragment extends FeatureFragment {
    /**
     * Drawable resource for the indicator, read from the statusIndicator attribute; 0 keeps the
     * image from the layout.
     */
    protected int mAttrIndicator = 0;
    /**
     * When false, doRating and onDestroy leave the rating manager untouched.
     */
    protected boolean mAttrRating = true;
    
    private String mRatingUri;
    private RiskLevel mStatus = RiskLevel.Safe;
    
    protected ImageView mIndicator;
    
    private Drawable mNotch;
    private View mSummaryPane;
    
    /**
     * Sends one level value to all three visuals; the notch and indicator are skipped while the
     * layout lacks them, for example before onCreateView.
     */
    private void setLevel(int lvl) {
        setBackgroundLevel(lvl);
        if (null != mNotch) {
            mNotch.setLevel(lvl);
        }
        if (null != mIndicator) {
            mIndicator.setImageLevel(lvl);
        }
    }
    
    protected void doRating() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        
        // The order of these checks sets the result: a hidden feature removes its key, an enabled
        // one reports mStatus, and a disabled one reports Info for a registered user and Reminding
        // otherwise.
        if (mAttrRating) {
            RiskRatingManager mgr = RiskRatingManager.getInstance(getActivity());
            if (!isFeatureVisible()) {
                mgr.remove(mRatingUri);
            }
            else if (isEnabled()) {
                mgr.rate(mRatingUri, mStatus);
            }
            else if (User.getBoolean(activity, "user_registered")) {
                mgr.rate(mRatingUri, RiskLevel.Info);
            }
            else {
                mgr.rate(mRatingUri, RiskLevel.Reminding);
            }
        }
    }
    
    @Override
    protected boolean getEntryViewSelectedState() {
        // True when the selected flag is set, whether or not the entry is activated.
        return isSelected();
    }
    
    public RiskLevel getStatus() {
        return mStatus;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Adding the hash code gives two instances of one feature separate keys whenever their
        // hash codes differ.
        mRatingUri = mAttrFeature + ".sf." + String.valueOf(hashCode());
        FragmentActivity activity = getActivity();
        if (activity != null) {
            RiskRatingManager.getInstance(activity).add(mRatingUri);
        }
        // Rates at once so the manager holds a level from creation onward; doRating returns early
        // if there is no activity.
        doRating();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        
        mIndicator = (ImageView) v.findViewById(R.id.indicator);
        if ((null != mIndicator) && (0 != mAttrIndicator)) {
            mIndicator.setImageResource(mAttrIndicator);
        }
        
        View notch = v.findViewById(R.id.notch);
        if (null != notch) {
            mNotch = notch.getBackground();
        }
        
        mSummaryPane = v.findViewById(R.id.summaryPane);
        
        // New views start at the current status ordinal.
        setLevel(mStatus.ordinal());
        
        return v;
    }
    
    @Override
    public void onDestroy() {
        if (mAttrRating) {
            RiskRatingManager.getInstance(getActivity()).remove(mRatingUri);
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onEnabledChanged(boolean enabled) {
        // Enabling or disabling changes which level is shown and rated, so the status is applied
        // again before the superclass handles the change.
        onStatusChanged(mStatus);
        super.onEnabledChanged(enabled);
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Visibility decides between rating and removing the key, so the rating is redone on every
        // change.
        doRating();
    }
    
    @Override
    public void onInflate2(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate2(context, attrs, savedInstanceState);
        
        // Only attributes actually given are visited, so missing ones keep the field defaults; the
        // array is recycled afterwards.
        TypedArray array = TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs, R.styleable.StatusFeatureFragment));
        int count = array.getIndexCount();
        for (int i = 0; i < count; ++i) {
            int attr = array.getIndex(i);
            if (attr == R.styleable.StatusFeatureFragment_statusIndicator) {
                mAttrIndicator = array.getResourceId(attr, 0);
            }
            else if (attr == R.styleable.StatusFeatureFragment_statusRating) {
                mAttrRating = array.getBoolean(attr, true);
            }
        }
        array.recycle();
    }
    
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        
        // Set after the superclass has initialized attributes, so this layout replaces any layout
        // that call chose.
        mAttrLayout = R.layout.feature_fragment;
    }
    
    protected void onStatusChanged(RiskLevel status) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Nothing is redrawn or rated while there is no activity.
            if (isEnabled()) {
                setLevel(status.ordinal());
            }
            else if (User.getBoolean(activity, "user_registered")) {
                // Uses a level one past the highest ordinal, so this state never matches the level
                // of any status; for example, with five RiskLevel values the level is 5.
                setLevel(RiskLevel.values().length);
            }
            else {
                setLevel(RiskLevel.Reminding.ordinal());
            }
            
            doRating();
        }
    }
    
    public void setStatus(RiskLevel status) {
        // Setting the same status again neither redraws nor rates.
        if (mStatus != status) {
            mStatus = status;
            onStatusChanged(status);
        }
    }
    
    @Override
    public void setSummary(CharSequence summary) {
        if (null != mSummaryPane) {
            // A null summary hides the summary pane, and the indicator copies the pane's
            // visibility so the two appear and disappear together; nothing happens while the
            // layout has no pane.
            mSummaryPane.setVisibility((null != summary) ? View.VISIBLE : View.GONE);
            if (null != mIndicator) {
                mIndicator.setVisibility(mSummaryPane.getVisibility());
            }
        }
        
        super.setSummary(summary);
    }
}
