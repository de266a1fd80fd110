/*
 * Hosts a TabHost whose tabs come from a TabAttr array that subclasses fill in onCreateTabsArray.
 * onCreateView finds and sets up the TabHost. onActivityCreated then restores the last tab tag and
 * calls initTabHost, which needs the view to exist because indicators are inflated against its tab
 * strip. The current tab's tag is tracked through onTabChanged and saved in the instance state, so
 * recreation returns to the same tab. When nothing was saved, onInitCurrentTab may choose a tab.
 */
package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.zenrivio.resources.R;

public class TabFragment extends NestedFragment implements TabHost.OnTabChangeListener {
    private static final String SAVED_CUR_TAB = "mfe:TabFragment:currentTab";
    
    /**
     * Tag of the tab being shown; null until restored, chosen by onInitCurrentTab, or reported by
     * onTabChanged.
     */
    protected String mCurrentTab;
    protected int mTabIndicatorResId = R.layout.tab_indicator;
    protected TabHost mTabHost;
    
    /**
     * Must be non-empty by the time initTabHost checks it, or an IllegalStateException is thrown.
     */
    protected TabAttr[] mTabs;
    
    private void addTab(TabAttr tab) {
        // The content id is the id of a view inside the TabHost layout, passed as the tab's
        // content.
        TabHost.TabSpec spec = mTabHost.newTabSpec(tab.mTag).setIndicator(tab.mIndicator).setContent(tab.mContentId);
        mTabHost.addTab(spec);
    }
    
    protected void createTabIndicators(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // An indicator is inflated only for a TabAttr that has none, so existing indicators are
        // reused. The tab strip gives layout parameters without attaching, and the indicator
        // layout must contain a title view for the text to be set.
        for (TabAttr tab : mTabs) {
            if (null == tab.mIndicator) {
                tab.mIndicator = inflater.inflate(mTabIndicatorResId, (ViewGroup) getView().findViewById(
                    android.R.id.tabs), false);
                tab.mTitle = (TextView) tab.mIndicator.findViewById(R.id.title);
                tab.mTitle.setText(tab.mTitleId);
            }
        }
    }
    
    public int getTabIndicator() {
        return mTabIndicatorResId;
    }
    
    protected void initTabHost() {
        Context context = getActivity();
        
        onCreateTabsArray();
        if ((null == mTabs) || (0 == mTabs.length)) {
            throw new IllegalStateException("The attributes of tabs aren't initialized. mTabs = " + mTabs);
        }
        
        createTabIndicators(context);
        
        // Called again before adding tabs, so this does not rely on the setup in onCreateView.
        mTabHost.setup();
        for (TabAttr tab : mTabs) {
            addTab(tab);
        }
        // The listener is attached after the tabs are added, so the default selection made while
        // adding them does not overwrite the restored tag.
        mTabHost.setOnTabChangedListener(this);
        
        // A restored tag takes priority and the hook runs only without one; if the hook also
        // leaves null, the TabHost stays on its default tab.
        if (null == mCurrentTab) {
            onInitCurrentTab(context);
        }
        if (null != mCurrentTab) {
            mTabHost.setCurrentTabByTag(mCurrentTab);
        }
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        if (null != savedInstanceState) {
            // May be null if no tag was saved, which lets onInitCurrentTab choose.
            mCurrentTab = savedInstanceState.getString(SAVED_CUR_TAB);
        }
        initTabHost();
    }
    
    protected void onCreateTabsArray() {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        
        mTabHost = (TabHost) v.findViewById(android.R.id.tabhost);
        if (null != mTabHost) {
            mTabHost.setup();
        }
        
        // The divider is replaced only on Honeycomb and later, where TabWidget accepts a divider
        // resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            TabWidget tabWidget = mTabHost.getTabWidget();
            if (null != tabWidget) {
                tabWidget.setDividerDrawable(R.drawable.tab_empty_divider);
            }
        }
            
        return v;
    }
    
    protected void onInitCurrentTab(Context context) {
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != outState) {
            outState.putString(SAVED_CUR_TAB, mCurrentTab);
        }
    }
    
    @Override
    public void onTabChanged(String tabId) {
        mCurrentTab = tabId;
    }
    
    public void setTabIndicator(int resId) {
        mTabIndicatorResId = resId;
    }
    
    /**
     * Describes one tab; mIndicator and mTitle start null and are filled in by
     * createTabIndicators.
     */
    public static class TabAttr {
        public int mId;
        public String mTag;
        public int mTitleId;
        public int mContentId;
        
        public View mIndicator;
        public TextView mTitle;
        
        public TabAttr(int id, String tag, int titleId, int contentId) {
            mId = id;
            mTag = tag;
            mTitleId = titleId;
            mContentId = contentId;
        }
    }
}
