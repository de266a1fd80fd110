/*
 * Base list screen for choosing apps to lock or unlock. Subclasses supply the rows through
 * loadAllData() and the button's effect through doAction(). The inner adapter holds one
 * AppLockListItemInfo per row with its check state, keeps linked apps checked together, and
 * reports alphabetical sections to an AlphaIndexerScrollBar. Each change to the selection, from a
 * row click, a checkbox, select-all or clear-all, ends in checkButtonStatus(), which enables the
 * buttons, switches the select/clear label and shows or hides the empty text. The fragment
 * observes the locked-app set between onActivityCreated() and onDestroy() and refreshes through
 * updateUI() when that set changes.
 */
package com.zenrivio.applock.app;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.applock.AppLockDataSet;
import com.zenrivio.applock.core.LockedAppSet;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.utils.ChangeObserver;
import com.zenrivio.utils.CompatibilityUtils;
import com.zenrivio.widget.AlphaIndexerScrollBar;

import java.text.Collator;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public abstract class AppLockBaseListFragment extends ModalAppListFragment
        implements View.OnClickListener, ChangeObserver {

    /**
     * Values of mButtonType, which records which label the select/clear-all button shows and so
     * what a click on it does.
     */
    private static final int BUTTON_CLEARALL = 1;

    private static final int BUTTON_SELECTALL = 0;

    protected LockedAppSet mLockedAppSet;

    protected AppsListAdapter mAppsAdapter = null;

    protected Button mButtonSelectClearAll = null;

    protected Button mButtonAction = null;

    protected View mBtnPanel = null;

    /**
     * Starts as select-all to match a list with nothing checked.
     */
    private int mButtonType = BUTTON_SELECTALL;

    /**
     * Requires mAppsAdapter, which is first set in onLoadEnd(). With no rows both buttons are
     * disabled. Otherwise the action button is enabled only when something is checked, and the
     * shared button becomes clear-all once any item is checked and select-all when none is. The
     * label is reset only when the type changes.
     */
    protected void checkButtonStatus() {
        int select_count = mAppsAdapter.getSelectCount();

        // no items
        if (mAdapter.getCount() == 0) {
            if (mButtonAction != null)
              mButtonAction.setEnabled(false);
            if (mButtonSelectClearAll != null)
              mButtonSelectClearAll.setEnabled(false);
        } else {
            if (mButtonSelectClearAll != null)
               mButtonSelectClearAll.setEnabled(true);
            // No item is selected, disable lock
            if (select_count == 0) {
                if (mButtonAction != null)
                   mButtonAction.setEnabled(false);
                if (mButtonType != BUTTON_SELECTALL) {
                    mButtonType = BUTTON_SELECTALL;
                    if (mButtonSelectClearAll != null)
                       mButtonSelectClearAll.setText(R.string.applock_btn_select_all);
                }
            } else {
                // Someone is selected, enable lock
                if (mButtonAction != null)
                    mButtonAction.setEnabled(true);
                if (mButtonType != BUTTON_CLEARALL) {
                    mButtonType = BUTTON_CLEARALL;
                    if (mButtonSelectClearAll != null)
                      mButtonSelectClearAll.setText(R.string.applock_btn_clear_all);
                }
            }
        }

        // set empty view
        if (mAdapter.getCount() > 0) {
            // mListEmptyText is used here without a null check, unlike mListPanel.
            mListEmptyText.setVisibility(View.GONE);
            if (mListPanel != null)
               mListPanel.setBackgroundDrawable(null);
        } else {
            mListEmptyText.setVisibility(View.VISIBLE);
            if (mListPanel != null)
               mListPanel.setBackgroundResource(R.drawable.tab_bg_entry_single);
        }

    }

    @Override
    protected BaseAdapter createAppAdapter() {
        // Returns null while the fragment is detached. Otherwise the rows are loaded synchronously
        // on the calling thread.
        AppsListAdapter adapter = null;
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }
        adapter = new AppsListAdapter(activity);
        adapter.setData(loadAllData());
        return adapter;
    }

    public abstract void doAction();

    protected abstract List<AppLockListItemInfo> loadAllData();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The shared locked-app set is fetched before the views are wired, because onChanged() and
        // the adapter's reporting read it.
        mLockedAppSet = AppLockDataSet.getInstance(getActivity());
        mBtnPanel = getView().findViewById(R.id.button_panel);
        if (mBtnPanel != null) {
            // The button panel stays hidden until onLoadEnd() shows it, so it cannot be pressed
            // before the adapter exists.
            mBtnPanel.setVisibility(View.GONE);
        }

        // hide the index scroll bar until loading ends
        AlphaIndexerScrollBar indexerScrollBar = (AlphaIndexerScrollBar) getView()
                .findViewById(R.id.indexerScrollBar);
        if (indexerScrollBar != null)
            indexerScrollBar.setVisibility(View.GONE);
        mButtonSelectClearAll = (Button) getView().findViewById(R.id.btn_selected_clear_all);
        if (mButtonSelectClearAll != null)
        {
            mButtonSelectClearAll.setOnClickListener(this);
        }
        mButtonAction = (Button) getView().findViewById(R.id.btn_action);
        if (mButtonAction != null)
        {
            mButtonAction.setOnClickListener(this);
        }
        super.onActivityCreated(savedInstanceState);

        // Registered after super, and unregistered in onDestroy(), so locked-set changes trigger
        // updateUI() only while the fragment is alive.
        mLockedAppSet.addObserver(this);
    }

    @Override
    public void onChanged() {
        updateUI();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The shared button either checks every row or clears every row, depending on the label
        // currently shown.
        if (id == R.id.btn_selected_clear_all) {
            if (mButtonType == BUTTON_SELECTALL) {
                // select all case
                mAppsAdapter.selectAll();
            } else {
                // clear all case
                mAppsAdapter.clearAllSelected();
            }
            checkButtonStatus();
        } else if (id == R.id.btn_action) {
            // After the subclass acts, the button state is recomputed because the action may
            // change the rows or their checks.
            doAction();
            checkButtonStatus();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mLockedAppSet.removeObserver(this);
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        // Replaces the layout chosen by the parent's defaults with the lock-list layout.
        mAttrLayout = R.layout.applock_locked_list;

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        mAppsAdapter.handleItemClick(v, position);
    }

    @Override
    protected void onLoadEnd() {
        // Ensures that mAppsAdapter is set before super.onLoadEnd() is called,
        // because checkButtonStatus() needs it
        mAppsAdapter = (AppsListAdapter) mAdapter;
        super.onLoadEnd();
        checkButtonStatus();

        // reset scroll bar
        ListView lv = getListView();

        AlphaIndexerScrollBar indexerScrollBar = (AlphaIndexerScrollBar) getView()
                .findViewById(R.id.indexerScrollBar);

        if (indexerScrollBar != null) {
            // The adapter is cast to SectionIndexer, so any adapter used here must implement it,
            // as AppsListAdapter does.
            indexerScrollBar.setListView(lv, (SectionIndexer) lv.getAdapter());
            indexerScrollBar.setVisibility(View.VISIBLE);
        }
        if (mBtnPanel != null) {
            mBtnPanel.setVisibility(View.VISIBLE);
        }
    }

    protected void resetScrollBar() {
        // Posted to the UI thread so it can be called from any thread. It does nothing if the
        // fragment is detached, has no view yet, or has no adapter.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = getView();
                if (view == null) {
                    return;
                }
                if (mAdapter == null) {
                    return;
                }
                AlphaIndexerScrollBar indexerScrollBar = (AlphaIndexerScrollBar) view
                        .findViewById(R.id.indexerScrollBar);
                // The index bar is hidden when the list is empty and shown otherwise. Unlike
                // onActivityCreated(), this assumes the bar exists in the layout.
                if (mAdapter.getCount() == 0) {
                    indexerScrollBar.setVisibility(View.GONE);
                } else {
                    indexerScrollBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public void setActionButtonText(int resourceId) {
        // mButtonAction is not null-checked, so this needs a layout that has the action button.
        mButtonAction.setText(resourceId);
    }

    public void setEmptyText(int resourceId) {
        // Sets the text and the single-entry background together, so the empty state looks the
        // same as in checkButtonStatus().
        if (mListEmptyText != null)
          mListEmptyText.setText(resourceId);
        if (mListPanel != null)
          mListPanel.setBackgroundResource(R.drawable.tab_bg_entry_single);
    }
    protected void showResultToast(Activity activity, final String msg) {
        // Null or empty messages show nothing. The toast is built from the application context and
        // posted to the UI thread.
        if (null == activity || null == msg || msg.length() == 0) {
            return;
        }
        final Context appContext = activity.getApplicationContext();
        if (msg != null && msg.length() > 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Holds one row per app with its check state and maps names to alphabetical sections. Every
     * method that changes the list or the checks calls notifyDataSetChanged() so the ListView
     * redraws.
     */
    protected class AppsListAdapter extends BaseAdapter implements SectionIndexer {
        // all data
        public static final int DATATYPE_ALL = 0;

        // selected data
        public static final int DATATYPE_SELECTED = 1;

        protected List<AppLockListItemInfo> mAppsList = new LinkedList<AppLockListItemInfo>();

        private final LayoutInflater mInflater;

        public AppsListAdapter(Context context) {
            super();
                mInflater =
                    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private void reportEventLockApp(Activity activity, AppLockListItemInfo itemInfo) {
            String pversion = null;
            // Returns early, sending nothing, when reporting is unavailable. If the package cannot
            // be found, the exception is logged before the report is built, so no event is sent.
            Context appContext = getActivity() == null ? null : getActivity().getApplicationContext();
            ReportManager reportManager = new ReportManagerDelegate(appContext);
            if (reportManager.isAvailable() == false) {
                return;
            }
            try {
                pversion = activity.getPackageManager().getPackageInfo(itemInfo.getPackageName(),0).versionName;
                Report report = ReportBuilder.build("event");
                report.putField("event", "privacy_lock_apps_lock");
                report.putField("category", "Lock Apps");
                report.putField("action", "Lock Application");
                report.putField("label", itemInfo.getPackageName());
                report.putField("feature","Privacy");
                report.putField("screen","Privacy - Lock Apps - Unlocked");
                report.putField("interactive", "true");
                report.putField("userInitiated", "true");
                report.putField("desired", "true");
                report.putField("&cd13",itemInfo.getAppName());
                report.putField("&cd14",pversion);
                report.putField("&cd15",itemInfo.getPackageName());
                reportManager.report(report);
                Logger.debug("REPORT", "reportEventLockApp");
            } catch (PackageManager.NameNotFoundException e) {
                Logger.debug("REPORT", "reportEventLockApp()",e);
            }
        }

        /**
         * Same flow as reportEventLockApp(), but the event, action and screen fields describe
         * unlocking an app that is already locked.
         */
        private void reportEventUnLockApp(Activity activity, AppLockListItemInfo itemInfo) {
            String pversion = null;
            Context appContext = getActivity() == null ? null : getActivity().getApplicationContext();
            ReportManager reportManager = new ReportManagerDelegate(appContext);
            if (reportManager.isAvailable() == false) {
                return;
            }
            try {
                pversion = activity.getPackageManager().getPackageInfo(itemInfo.getPackageName(),0).versionName;
                Report report = ReportBuilder.build("event");
                report.putField("event", "privacy_lock_apps_unlock");
                report.putField("category", "Lock Apps");
                report.putField("action", "Unlock Application");
                report.putField("label", itemInfo.getPackageName());
                report.putField("feature","Privacy");
                report.putField("screen","Privacy - Lock Apps - Locked");
                report.putField("interactive", "true");
                report.putField("userInitiated", "true");
                report.putField("desired", "true");
                report.putField("&cd13",itemInfo.getAppName());
                report.putField("&cd14",pversion);
                report.putField("&cd15",itemInfo.getPackageName());
                reportManager.report(report);
                Logger.debug("REPORT", "reportEventUnLockApp");
            } catch (PackageManager.NameNotFoundException e) {
                Logger.debug("REPORT", "reportEventUnLockApp()",e);
            }
        }

        void addApp() {
            notifyDataSetChanged();
            resetScrollBar();
        }

        // bind view item
        protected void bindView(int position, View view) {
            ImageView iconView = (ImageView) view.findViewById(R.id.id_app_icon);
            TextView textView = (TextView) view.findViewById(R.id.id_app_name);
            final CheckBox Checkbox = (CheckBox) view.findViewById(R.id.id_app_selected);
            final AppLockListItemInfo appInfo = mAppsList.get(position);
            if (appInfo != null) {
                textView.setText(appInfo.getAppName());
                iconView.setImageDrawable(appInfo.getAppIcon());
            }
            if (Checkbox != null) {
                // The old listener was removed in getView(), so setting the state of a reused view
                // cannot fire a listener left over from another row.
                Checkbox.setChecked(appInfo.isChecked());
                Checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (appInfo.isChecked() != isChecked) {
                            appInfo.setCheck(isChecked);
                            markLinkedApplications(appInfo, isChecked);
                            checkButtonStatus();
                            // report event
                            FragmentActivity activity = getActivity();
                            if (null == activity){
                                return;
                            }
                            if (isChecked) {
                                if (mLockedAppSet.contains(appInfo.getPackageName())) {
                                    reportEventUnLockApp(activity, appInfo);
                                }else {
                                    reportEventLockApp(activity, appInfo);
                                    }
                            }
                        }
                    }
                });

            }
            // add onclick listener for checkbox
            View checkboxBorder = view.findViewById(R.id.checkbox_border);
            // Toggling the box fires its change listener, so a tap on the border is handled like a
            // tap on the box.
            checkboxBorder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Checkbox.toggle();
                }
            });
        }

        public void clear() {
            mAppsList.clear();
            notifyDataSetChanged();
            resetScrollBar();
        }

        public void clearAllSelected() {
            // This does not call markLinkedApplications(), because every row is cleared anyway;
            // callers update the buttons afterwards.
            int cnt = mAppsList.size();
            for (int i = 0; i < cnt; ++i) {
                AppLockListItemInfo item = mAppsList.get(i);
                item.setCheck(false);
            }
            notifyDataSetChanged();
        }

        public String[] getApps(int datatype) {
            // The array is sized to the checked count for DATATYPE_SELECTED (1) and to the full
            // count for any other value. Only rows that pass the same filter are written, in list
            // order.
            String[] app_names = new String[1 == datatype ? getSelectCount() : getCount()];
            int i = 0;
            if (null != mAppsList) {
                int Count = mAppsList.size();
                for (int j = 0; j < Count; ++j) {
                    AppLockListItemInfo item = mAppsList.get(j);
                    if (item != null && (1 != datatype || item.isChecked())) {
                        app_names[i++] = item.getPackageName();
                    }
                }
            }
            return app_names;
        }

        @Override
        public int getCount() {
            return mAppsList.size();
        }

        @Override
        public Object getItem(int position) {
            return mAppsList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            int count = getCount();
            int section = sectionIndex;
            if (sectionIndex == '#') {
                section = 0;
            }
            if (sectionIndex == '\u2026') {
                section = '[';
            }
            for (int i = 0; i < count; ++i) {
                // An empty name counts as '\0'.
                String name = (mAppsList.get(i)).getAppName();
                char temp = TextUtils.isEmpty(name) ? 0 : name.toUpperCase().charAt(0);
                // set extend char to '\0'
                if (temp < 256 && temp >= 128) {
                    temp = 0;
                }
                if (temp == section) {
                    return i;
                }

                // no such section, return previous.
                if (temp > section) {
                    return i > 0 ? i - 1 : 0;
                }
            }
            return -1;
        }

        @Override
        public int getSectionForPosition(int position) {
            if (position >= mAppsList.size()) {
                return -1;
            }
            AppLockListItemInfo item = mAppsList.get(position);
            if (item == null) {
                return 0;
            }
            String name = item.getAppName();
            if (TextUtils.isEmpty(name)) {
                return 0;
            }

            char sectionChar = name.toUpperCase().charAt(0);
            // set extend char to '#'
            if ((sectionChar < 256 && sectionChar >= 128) || sectionChar < 'A') {
                sectionChar = '#';
            }
            if (sectionChar > 'Z') {
                sectionChar = '\u2026';
            }
            return sectionChar;
        }

        @Override
        public Object[] getSections() {
            // No section objects are provided; only the character codes from the two methods above
            // are used.
            return null;
        }

        /**
         * Counts checked rows on each call, in a linear pass.
         */
        public int getSelectCount() {
            int select_count = 0;
            if (null != mAppsList) {
                int Count = mAppsList.size();
                for (int j = 0; j < Count; ++j) {
                    if ((mAppsList.get(j)).isChecked()) {
                        ++select_count;
                    }
                }
            }
            return select_count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = mInflater
                        .inflate(R.layout.applock_locked_apps_list_item, parent, false);
            } else {
                CheckBox Checkbox = (CheckBox) view.findViewById(R.id.id_app_selected);
                // Detaching the listener here keeps bindView()'s setChecked() from running the
                // previous row's listener on a reused view.
                Checkbox.setOnCheckedChangeListener(null);
            }
            // change item bg
            int cnt = getCount();

            // A list with one row gets the single background; otherwise the first, last and middle
            // rows each get their own drawable so the list reads as one grouped block.
            if (position == 0) {
                if (cnt <= 1) {
                    CompatibilityUtils.setBackgroundResource(view,
                            R.drawable.tab_bg_entry_single);
                } else {
                    CompatibilityUtils.setBackgroundResource(view,
                            R.drawable.tab_bg_entry_first);
                }
            } else if (position == cnt - 1) {
                CompatibilityUtils.setBackgroundResource(view, R.drawable.bg_entry_last);
            } else {
                CompatibilityUtils.setBackgroundResource(view, R.drawable.bg_entry_mid);
            }

            bindView(position, view);
            return view;
        }

        /**
         * Flips the stored state before updating the box, so the box listener sees no difference
         * and does nothing. Linked apps and the buttons are then updated here directly.
         */
        public void handleItemClick(View view, int position) {
            CheckBox Checkbox = (CheckBox) view.findViewById(R.id.id_app_selected);

            AppLockListItemInfo itemInfo = mAppsList.get(position);
            if (itemInfo != null) {
                if (itemInfo.isChecked() != false) {
                    itemInfo.setCheck(false);
                } else {
                    itemInfo.setCheck(true);
                }
                Checkbox.setChecked(itemInfo.isChecked());
                markLinkedApplications(itemInfo, itemInfo.isChecked());
                checkButtonStatus();

            }
         }

        /**
         * A group id of 0 means the app has no linked apps. Every other row with the same id is
         * set to the new state, and the list redraws only if at least one row changed.
         */
        void markLinkedApplications(AppLockListItemInfo item, boolean check) {
            int group_id = item.getLinkedAppsId();
            if (group_id == 0) {
                return;
            }
            boolean updated = false;
            int Count = mAppsList.size();
            for (int j = 0; j < Count; ++j) {
                AppLockListItemInfo linked_item = mAppsList.get(j);
                if (linked_item.getLinkedAppsId() == group_id && check != linked_item.isChecked()) {
                    if (linked_item.isChecked() == false) {
                        linked_item.setCheck(true);
                    } else {
                        linked_item.setCheck(false);
                    }
                    updated = true;
                }
            }
            if (updated) {
                notifyDataSetChanged();
            }
        }

        void removeSelected() {
            // Walking backwards means each removal shifts only rows that have already been
            // visited, so no row is skipped.
            for (int index = getCount() - 1; index >= 0; --index) {
                AppLockListItemInfo item = mAppsList.get(index);
                if (item != null && item.isChecked()) {
                    mAppsList.remove(index);
                }
            }
            notifyDataSetChanged();
            resetScrollBar();
        }

        public void selectAll() {
            int cnt = mAppsList.size();
            for (int i = 0; i < cnt; ++i) {
                AppLockListItemInfo item = mAppsList.get(i);
                item.setCheck(true);
            }
            notifyDataSetChanged();
         }

        public void setData(List<AppLockListItemInfo> list) {
            // The adapter keeps the caller's list itself, so later changes to that list show up in
            // the adapter.
            mAppsList = list;
            notifyDataSetChanged();
            resetScrollBar();
        }

    }

    /**
     * Sorts rows by name. Empty names come first, two empty names are equal, and all other names
     * use the default locale's Collator rules.
     */
    protected static class AppComparator implements Comparator<AppLockListItemInfo> {
        private int compareByNameAscend(AppLockListItemInfo itemInfo1, AppLockListItemInfo itemInfo2) {
            boolean empty1 = TextUtils.isEmpty(itemInfo1.getAppName());
            boolean empty2 = TextUtils.isEmpty(itemInfo2.getAppName());
            if (empty1 || empty2) {
                return empty1 == empty2 ? 0 : (empty1 ? -1 : 1);
            }

            Collator localCollator = Collator.getInstance(Locale.getDefault());
            return localCollator.compare(itemInfo1.getAppName(), itemInfo2.getAppName());
        }

        @Override
        public int compare(AppLockListItemInfo itemInfo1, AppLockListItemInfo itemInfo2) {
            return compareByNameAscend(itemInfo1, itemInfo2);
        }

    }
}
