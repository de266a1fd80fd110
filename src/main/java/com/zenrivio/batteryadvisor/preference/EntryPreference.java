/*
 * A preference row that, when clicked, creates a fragment from a class name and adds it to a
 * container in the hosting activity through a fragment transaction. The fragment class, container
 * id, tag and back-stack name come from styled XML attributes read in the constructor, and some
 * can be overridden by setters before the click. setContextActivity must first be given a
 * FragmentExActivity. Without it, startFragment catches the failure, logs it and returns false.
 */
package com.zenrivio.batteryadvisor.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.wrapper.TypedArrayWrapper;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentExActivity;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.preference.Preference;
import com.zenrivio.resources.R;

public class EntryPreference extends Preference{

    private static final String TAG = "EntryPreference";

    protected String mAttrFragmentClass = null;
    /**
     * Default container used when the ActionFragmentId attribute is absent.
     */
    protected int mAttrFragmentContainerView = R.id.subPane;
    protected String mAttrFragmentTag;
    /**
     * Back-stack name used for each added fragment. If the attribute sets it to null, the
     * transaction is not added to the back stack.
     */
    protected String mAttrFragmentStack = "mode_settings_stack";
    protected boolean mAttrFragmentClearStack = false;
    protected boolean mHidePrevious = true;

    private String mTitleFormat = "<font>%s</font><font color=\"#%X\"> %s</font>";

    private Activity mActivity;
    protected int mMaxSummaryLines;

    public EntryPreference(Context context, AttributeSet attrs) {
        // Passes EntryPreferenceStyle as the default style attribute, so themed defaults apply
        // when XML omits values.
        this(context, attrs, R.attr.EntryPreferenceStyle);
    }

    public EntryPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.EntryPreference, defStyle, 0);
        ta = TypedArrayWrapper.wrap(ta);

        // Only attributes actually present are visited, so fields keep their defaults for any
        // attribute that is absent.
        final int n = ta.getIndexCount();
        for(int k = 0; k < n; k++) {
            final int attr = ta.getIndex(k);
            if(attr == R.styleable.EntryPreference_ActionFragment) {
                mAttrFragmentClass = ta.getString(attr);
            }
            else if(attr == R.styleable.EntryPreference_ActionFragmentId) {
                // Falls back to 0 if the attribute is not a resource reference.
                mAttrFragmentContainerView = ta.getResourceId(attr, 0);
            }
            else if(attr == R.styleable.EntryPreference_ActionFragmentTag) {
                mAttrFragmentTag = ta.getString(attr);
            }
            else if(attr == R.styleable.EntryPreference_ActionFragmentStack) {
                mAttrFragmentStack = ta.getString(attr);
            }
            else if(attr == R.styleable.EntryPreference_ActionFragmentClearStack) {
                mAttrFragmentClearStack = ta.getBoolean(attr, mAttrFragmentClearStack);
            }
        }
        // The TypedArray must not be read after recycle, so every attribute is copied into a field
        // first.
        ta.recycle();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    @Override
    protected void onClick() {
        // Reads the fields at click time, so setter calls made before the click take effect.
        startFragment(mAttrFragmentClass, mAttrFragmentContainerView, mAttrFragmentTag);
    }

    public void setContextActivity(Activity context) {
        mActivity = context;
    }

    public void setHidePrevious(boolean hide) {
        mHidePrevious = hide;
    }

    public void setMaxSummaryLines(int count) {
        mMaxSummaryLines = count;
    }

    public void setStartFragment(String fragment) {
        mAttrFragmentClass = fragment;
    }

    public void setStartIntent(Intent intent) {
    }

    /**
     * Returns true only after the transaction is committed and executed. A null fragment name
     * returns false with nothing logged; any exception is logged and returns false.
     */
    protected boolean startFragment(final String fragment, int viewId, String tag) {

        try {
            if(null != fragment) {
                // Start fragment
                FragmentEx startFragment = (FragmentEx) FragmentEx.instantiate(mActivity, fragment);

                FragmentExActivity activity = (FragmentExActivity) mActivity;
                FragmentManagerEx fmanager = activity.getFragmentManagerEx();

                FragmentHolder oldFragment = null;
                // With a tag, the previous fragment is looked up by that tag. Otherwise it is
                // whatever currently occupies the container.
                if(null != tag) {
                    oldFragment = fmanager.findFragmentByTag(tag);
                }
                else {
                    oldFragment = fmanager.findFragmentById(viewId);
                }

                FragmentTransactionEx ft = fmanager.beginTransaction();
                // The old fragment is hidden, not removed, and only when mHidePrevious is true.
                // Otherwise the new one is added over it.
                if(null != oldFragment && mHidePrevious) {
                    ft.hide(oldFragment.get());
                }
                ft.add(viewId, startFragment, tag);

                if(null != mAttrFragmentStack) {
                    ft.addToBackStack(mAttrFragmentStack);
                }

                // commitAllowingStateLoss lets the commit go through after the activity's state
                // has been saved. executePendingTransactions applies it at once, so the fragment
                // is attached before true is returned.
                ft.commitAllowingStateLoss();
                fmanager.executePendingTransactions();

                return true;
            }

        } catch (Exception e) {
            Logger.e(TAG, "Failed to start fragment " + fragment, e);
        }

        return false;
    }
}
