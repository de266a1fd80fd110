/*
 * Turns a preference row into a launcher for a second-level settings fragment. Styled attributes
 * supply the fragment class, container, tag and back-stack name, and setters can override the
 * class and other options. On click, the row records its key in VSMSettingsFragment.sChangedKey
 * and then runs startFragment. startFragment instantiates the fragment, optionally hides the one
 * currently in the container, adds the new one and executes the transaction at once.
 * setContextActivity must supply a FragmentExActivity before any click.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.wrapper.TypedArrayWrapper;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentExActivity;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.fragment.toolkit.CapabilityInflatable;
import com.zenrivio.preference.Preference;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.VSMSettingsFragment;

/**
 * An EntryPreference allows the entry into a second level preference panel.
 * 
 */
public class EntryPreference extends Preference {
    private static final String TAG = "EntryPreference";
    private Activity mActivity;
    protected int mMaxSummaryLines;
    protected String mAttrFragmentClass = null;
    /**
     * Defaults used when the XML leaves an attribute out: the subPane container, the named back
     * stack and a null tag.
     */
    protected int mAttrFragmentContainerView = R.id.subPane;
    protected String mAttrFragmentStack = "vsm_setting_stack";
    protected boolean mAttrFragmentClearStack = false;
    protected String mAttrFragmentTag;
    /**
     * When true, the fragment already in the target container, or the one with the target tag, is
     * hidden before the new one is added.
     */
    protected boolean mHidePrevious = true;
    
    public EntryPreference(Context context, AttributeSet attr) {
        this(context, attr, R.attr.EntryPreferenceStyle);
    }
    
    public EntryPreference(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        TypedArray array = context
                .obtainStyledAttributes(attr, R.styleable.EntryPreference,
                        defStyle, 0);
        array = TypedArrayWrapper.wrap(array);
        // Only attributes actually present in the XML or style are visited, so absent ones keep
        // their field defaults.
        int count = array.getIndexCount();
        for (int i = 0; i < count; i++) {
            int index = array.getIndex(i);
            if (index == R.styleable.EntryPreference_ActionFragment) {
                mAttrFragmentClass = array.getString(index);
            } else if (index == R.styleable.EntryPreference_ActionFragmentId) {
                mAttrFragmentContainerView = array.getResourceId(index, 0);
            } else if (index == R.styleable.EntryPreference_ActionFragmentTag) {
                mAttrFragmentTag = array.getString(index);
            } else if (index == R.styleable.EntryPreference_ActionFragmentStack) {
                mAttrFragmentStack = array.getString(index);
            } else if (index == R.styleable.EntryPreference_ActionFragmentClearStack) {
                mAttrFragmentClearStack =
                        array.getBoolean(index, mAttrFragmentClearStack);
            }
        }
        array.recycle();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
        if (summaryView != null) {
            // Zero or a negative value leaves the line count unlimited.
            if (mMaxSummaryLines > 0) {
                summaryView.setMaxLines(mMaxSummaryLines);
            }
            summaryView.setText(Html.fromHtml(summaryView.getText().toString()));
        }
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        if (titleView != null) {
            // Titles may wrap to at most five lines, and both title and summary are rendered as
            // HTML.
            titleView.setSingleLine(false);
            titleView.setMaxLines(5);
            titleView.setText(Html.fromHtml(titleView.getText().toString()));
        }
    }
    
    @Override
    protected void onClick() {
        // The key is stored before the fragment starts, so the new screen can tell which entry
        // opened it.
        VSMSettingsFragment.sChangedKey = getKey();
        startFragment(mAttrFragmentClass, mAttrFragmentContainerView, mAttrFragmentTag);
    }    
    
    public void setContextActivity(Activity act) {
        mActivity = act;
    }
    
    public void setHidePrevious(boolean b) {
        mHidePrevious = b;
    }
    
    public void setMaxSummaryLines(int line) {
        mMaxSummaryLines = line;
    }
    
    public void setStartFragment(String cls) {
        mAttrFragmentClass = cls;
    }
    
    public void setStartIntent(Intent intent) {
    }	
    
    protected boolean startFragment(String cls, int id, String tag) {
        boolean ret = false;
        try {
            // A null class does nothing and returns false.
            if (cls != null) {
                FragmentEx object = (FragmentEx) FragmentEx
                        .instantiate(mActivity, cls);
                // The fragment is still added when it is not CapabilityInflatable; the only effect
                // is a warning.
                if (!(object instanceof CapabilityInflatable)) {
                    if (Logger.isLoggable(TAG, Log.WARN)) {
                        Logger.warn(TAG,
                                "Instantiating an non-CapabilityInflatable fragment - " + cls);
                    }
                }
                
                FragmentManagerEx fm =
                        ((FragmentExActivity) mActivity)
                                .getFragmentManagerEx();

                FragmentHolder holder = null;
                // With no tag, the existing fragment is looked up by container id; otherwise it is
                // looked up by tag.
                if (tag == null) {
                    holder = fm.findFragmentById(id);
                } else {
                    holder = fm.findFragmentByTag(tag);
                }

                FragmentTransactionEx ft = fm.beginTransaction();
                if ((holder != null) && mHidePrevious) {
                    ft.hide(holder.get());
                }
                ft.add(id, object, tag);
                if (mAttrFragmentStack != null) {
                    ft.addToBackStack(mAttrFragmentStack);
                }
                // Committing while state may already be saved avoids an exception. Executing
                // pending transactions then makes the fragment present before this method returns.
                ft.commitAllowingStateLoss();
                fm.executePendingTransactions();
                ret = true;
            }

        } catch (Exception e) {
            // Any failure, such as a missing activity, a non-FragmentExActivity or a bad class
            // name, is logged, and the method returns false.
            Logger.error(TAG, "EntryPreference startFragment exception: ", e);
        }
        return ret;
    }
}
