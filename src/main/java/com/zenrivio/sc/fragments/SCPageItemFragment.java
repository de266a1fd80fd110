/*
 * Base fragment for a storage-clean page that lists scanned items in an expandable list. The page
 * also has a sort/title top panel, a full scanning overlay, an inner loading view, an empty panel
 * and a bottom button panel. onViewCreated binds every view and installs the adapter that
 * subclasses return from onCreateAdapter, so it must run before setData, the loading setters or
 * the text helpers. The flags mIsLoading, mIsInnerLoading and mDataIsEmpty are shared state: each
 * setter re-evaluates setIsEmpty and updatePanelButtons from all three. SimpleExpandableAdapter
 * renders the Group list handed over by setData, and writes expand/collapse state back into each
 * Group so later setData calls keep it.
 */
package com.zenrivio.sc.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrivio.fragment.toolkit.NestedFragment;
import com.zenrivio.resources.R;
import com.zenrivio.sc.StorageCleanManager;
import com.zenrivio.sc.utils.SizeUtil;
import com.zenrivio.sc.widget.CircleProgressBar;
import com.zenrivio.utils.CompatibilityUtils;
import com.zenrivio.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Both CircleProgressBar move callbacks are empty here. Subclasses supply the real adapter via
 * onCreateAdapter and the selected size via getTotalSize.
 */
public class SCPageItemFragment extends NestedFragment implements CircleProgressBar.ProgressChangeListener {
    /**
     * Code values handed to ButtonClickListener.onButtonClick; the primary button click in
     * setPositiveButton sends BUTTON_TYPE_POSITIVE.
     */
    public static final int BUTTON_TYPE_NEGATIVE = 1;

    public static final int BUTTON_TYPE_POSITIVE = 0;

    /**
     * Percentage at or above which getTextWithThresholdPercentage picks the format string that
     * shows a percentage.
     */
    protected static final int SHOW_PERCENTAGE_THRESHOLD = 5;

    private ButtonClickListener mButtonClickListener;

    protected ExpandableListView mExpandableListView;

    protected String mFileServiceName;

    protected CircleProgressBar mFreeSpaceRoundProgressBar;

    protected TextView mFreeUpSpaceSelectToDelete;

    protected TextView mFreeUpSpaceSummary;

    protected TextView mFreeUpSpaceSummaryTitle;

    protected View mFreeUpSummaryContainer;

    protected TextView mInnnerLoadingTextView;

    protected View mInnnerLoadingView;

    private boolean mIsInnerLoading;

    protected boolean mIsLoading;

    protected View mListContainer;

    private View mListEmptyPanel;

    protected TextView mLoadingTextView;

    protected View mLoadingView;

    private View mPanelButton;

    private View mPanelButtonContainer;

    private Button mPrimaryButton;

    protected TextView mProgressSummary;

    protected View mScanningContainer;

    protected CircleProgressBar mScanningProgressBar;

    protected ImageView mScanningView;

    private boolean mShowEmpty;

    private SimpleExpandableAdapter mSimpleExpandableAdapter;

    private View mSortByContainer;

    protected View mSpaceIndicatorContainer;

    private Spinner mSpinner;

    private View mSpinnerContainer;

    private TextView mTitle;

    /**
     * Starts true, so until setData finds a visible group the page counts as empty once both
     * loading flags are off.
     */
    private boolean mDataIsEmpty = true;

    /**
     * Converts the storage-low threshold into the progress bars' big threshold, e.g. a returned
     * value of 10 gives 90.
     */
    private int getProgressThreshold(final Context context) {
        final int threshold = 100 - StorageCleanManager.getStorageLowThreshold(context);
        return threshold;
    }

    private void onHideInnerLoading() {
        mInnnerLoadingView.setVisibility(View.GONE);
    }

    private void onShowInnerLoading() {
        mInnnerLoadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only when the value changes, so a first call with false does nothing because mShowEmpty
     * starts false. Showing the empty panel hides the sort container; the hook methods let
     * subclasses react to either change.
     */
    private void setIsEmpty(final boolean isEmpty) {
        if (mShowEmpty != isEmpty) {
            mShowEmpty = isEmpty;
            if (mShowEmpty) {
                setTopPanelVisiblitiy(View.GONE);
                mListEmptyPanel.setVisibility(View.VISIBLE);
                onShowEmptyPanel(mListEmptyPanel);

            } else {
                mListEmptyPanel.setVisibility(View.GONE);
                setTopPanelVisiblitiy(View.VISIBLE);
                onHideEmptyPanel(mListEmptyPanel);

            }
            updatePanelButtons();
        }
    }

    /**
     * When idle and empty the container becomes INVISIBLE rather than GONE, so it keeps its layout
     * space. During either kind of loading it is forced visible whatever mShowEmpty says.
     */
    private void updatePanelButtons() {
        if (!mIsLoading && !mIsInnerLoading) { // Not loading
            if (mShowEmpty) {
                mPanelButtonContainer.setVisibility(View.INVISIBLE);
            } else {
                mPanelButtonContainer.setVisibility(View.VISIBLE);
            }
        } else {
            // Keep the button panel visible while loading
            mPanelButtonContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every size string built here (threshold text, empty message, selected summary) goes through
     * this method, so overriding it changes all of them.
     */
    protected String getFormatSizeString(final Context context, final long fileSize) {
        return SizeUtil.getSpaceString(context, fileSize, 1);
    }

    protected ExpandableListAdapter getListAdapter() {
        return mSimpleExpandableAdapter;
    }

    protected ListView getListView() {
        return mExpandableListView;
    }

    /**
     * Picks nameID1 with (percentage, sizeStr, args...) when the percentage is at least 5, else
     * nameID2 with (sizeStr, args...). The two format strings must expect their placeholders in
     * exactly those positions. For example, a computed percentage of 3 formats nameID2 with the
     * size string first.
     */
    protected String getTextWithThresholdPercentage(final Context context, final long size,
            final long total, final int nameID1, final int nameID2, final Object... args) {
        int percentage = SizeUtil.calucatePercentage(size, total);
        final String sizeStr = getFormatSizeString(context, size);
        String text;
        if (percentage >= SHOW_PERCENTAGE_THRESHOLD) {
            text = context.getString(nameID1, prependArgs(args, percentage, sizeStr));
        } else {
            text = context.getString(nameID2, prependArgs(args, sizeStr));
        }
        return text;
    }

    /**
     * Builds a new array of leading values followed by args, e.g. leading {12, "2 MB"} and args
     * {"Music"} give {12, "2 MB", "Music"}. A null args is treated as empty.
     */
    private static Object[] prependArgs(final Object[] args, final Object... leading) {
        final int extra = (args == null) ? 0 : args.length;
        final Object[] all = new Object[leading.length + extra];
        System.arraycopy(leading, 0, all, 0, leading.length);
        if (extra > 0) {
            System.arraycopy(args, 0, all, leading.length, extra);
        }
        return all;
    }

    /**
     * Default of 0 makes updateSelectToDeleteView hide its label; subclasses return the real byte
     * total.
     */
    protected long getTotalSize(final boolean isSelectedOnly) {
        return 0;
    }

    /**
     * Whatever is returned becomes the list adapter and its click listeners, and setData calls
     * setGroupData on it, so a subclass that calls setData must return a non-null adapter.
     */
    protected SimpleExpandableAdapter onCreateAdapter() {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The hook runs on destroy even if the empty panel was never shown, so overrides should
        // tolerate that.
        onHideEmptyPanel(mListEmptyPanel);

        if (mExpandableListView != null) {
            // Detaches the adapter so the list no longer refers to it after destroy.
            mExpandableListView.setAdapter((ExpandableListAdapter) null);
        }
    }

    protected void onHideEmptyPanel(final View emptyPanel) {

    }

    /**
     * The "loading" view is the scanning container; onShowLoading makes it visible again.
     */
    protected void onHideLoading() {
        mLoadingView.setVisibility(View.GONE);
    }

    @Override
    protected void onInitializeAttributes(final Context context) {
        super.onInitializeAttributes(context);
        // mAttrLayout is inherited from NestedFragment; the scan layout set here must contain
        // every id that onViewCreated looks up.
        mAttrLayout = R.layout.sc_file_scan;
    }

    @Override
    public void onMovingToTargetFinish(final int srcStorage, final int targetStorage,
            final long movedFile,
            final long usedSpace) {
    }

    @Override
    public void onMovingToTargetProgress(final int srcStorage, final int targetStorage,
            final int progress,
            final long movedFile,
            final long usedSpace) {

    }

    protected void onShowEmptyPanel(final View emptyPanel) {
    }

    protected void onShowLoading() {
        mLoadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListContainer = view.findViewById(R.id.file_list_container);
        mFreeUpSummaryContainer = view.findViewById(R.id.free_up_space_summary_container);
        mExpandableListView = (ExpandableListView) view.findViewById(android.R.id.list);
        mListEmptyPanel = view.findViewById(R.id.list_empty_panel);
        // The adapter is created after super.onViewCreated and before any listener is attached, so
        // subclasses may build it from views or state already set up by then.
        mSimpleExpandableAdapter = onCreateAdapter();
        mExpandableListView.setAdapter(mSimpleExpandableAdapter);

        mPrimaryButton = (Button) view.findViewById(R.id.primary2);
        mPanelButton = view.findViewById(R.id.panel_button);
        mSpinnerContainer = view.findViewById(R.id.spinner_sort_app_container);
        mSortByContainer = view.findViewById(R.id.sort_by_container);
        mSpinner = (Spinner) view.findViewById(R.id.spinner_sort_app);
        mTitle = (TextView) view.findViewById(R.id.title);
        mInnnerLoadingView = view.findViewById(R.id.loading_container);
        mInnnerLoadingTextView = (TextView) view.findViewById(R.id.loading_tip);
        mLoadingView = view.findViewById(R.id.scanning_container);
        mLoadingTextView = (TextView) view.findViewById(R.id.scanning_progress_text);
        mScanningContainer = view.findViewById(R.id.scanning_progress_bar_container);
        mScanningProgressBar = (CircleProgressBar) view.findViewById(R.id.scanning_progress_bar);
        mScanningView = (ImageView) view.findViewById(R.id.scanning_animation_view);
        mPanelButtonContainer = view.findViewById(R.id.panel_button_container);
        // The adapter doubles as group and child click listener; its default handlers return
        // false, so the list still expands and collapses groups itself.
        mExpandableListView.setOnGroupClickListener(mSimpleExpandableAdapter);
        mExpandableListView.setOnChildClickListener(mSimpleExpandableAdapter);
        mSpaceIndicatorContainer = view.findViewById(R.id.space_indicator_container);
        mFreeSpaceRoundProgressBar = (CircleProgressBar) view.findViewById(R.id.space_free_rpb);
        mFreeUpSpaceSummary = (TextView) view.findViewById(R.id.free_up_space_summary);
        mFreeUpSpaceSummaryTitle = (TextView) view.findViewById(R.id.free_up_space_summary_title);
        mFreeUpSpaceSelectToDelete = (TextView) view
                .findViewById(R.id.free_up_space_select_to_delete);
        mProgressSummary = (TextView) view.findViewById(R.id.progress_summary);

        // Needs an attached activity. The same threshold is applied to both the free-space and
        // scanning progress bars.
        int threshold = getProgressThreshold(getActivity().getApplicationContext());
        mFreeSpaceRoundProgressBar.setProgressBigThreshold(threshold);
        mScanningProgressBar.setProgressBigThreshold(threshold);
    }

    /**
     * For example, groups [header hidden with no children, group with 2 children] make
     * mDataIsEmpty false because of the second group. A null list leaves the adapter untouched and
     * counts as empty.
     */
    public void setData(final List<Group> groups) {
        mDataIsEmpty = true;
        if (groups != null) {
            // The adapter is given the new list first so that the group indices used for expanding
            // and collapsing below refer to the new groups.
            mSimpleExpandableAdapter.setGroupData(groups);
            final int len = groups.size();
            for (int nIndex = 0; nIndex < len; ++nIndex) {
                final Group group = groups.get(nIndex);

                if (mDataIsEmpty && group != null && group.isGroupVisible()) {
                    mDataIsEmpty = false;
                }
                if (group != null) {
                    // Each group's mIsExpanded flag drives the list; the adapter's onGroupExpanded
                    // and onGroupCollapsed keep that flag in step with user actions.
                    if (group.mIsExpanded) {
                        if (!mExpandableListView.isGroupExpanded(nIndex)) {
                            mExpandableListView.expandGroup(nIndex);
                        }
                    } else {
                        if (mExpandableListView.isGroupExpanded(nIndex)) {
                            mExpandableListView.collapseGroup(nIndex);
                        }
                    }
                }
            }
        }
        // The empty panel appears only when no group is visible and neither loading flag is set;
        // the loading setters repeat this check when they finish.
        setIsEmpty(mDataIsEmpty && !mIsLoading && !mIsInnerLoading);
    }

    /**
     * A non-positive getSpace hides both views. Otherwise view1 gets resID1 formatted with the
     * percentage of getSpace in internalSize and its size string, and view2 gets resID2 formatted
     * with name. The fragment's getString is used, so it must be attached.
     */
    protected void setEmptyMessage(final Context context, final long internalSize,
            final TextView summaryView1, final long getSpace, final int resID1,
            final TextView summaryView2,
            final String name, final int resID2) {
        if (getSpace <= 0) {
            summaryView1.setVisibility(View.GONE);
            summaryView2.setVisibility(View.GONE);
        } else {
            summaryView1.setVisibility(View.VISIBLE);
            summaryView2.setVisibility(View.VISIBLE);
            summaryView1.setText(getString(resID1,
                    SizeUtil.calucatePercentage(getSpace,
                            internalSize), getFormatSizeString(context,
                            getSpace)));
            summaryView2.setText(getString(resID2, name));
        }
    }

    /**
     * The given empty view must contain a TextView with id R.id.label; the message is formatted
     * from the id and args.
     */
    protected void setEmptyView(Context context, View emptyView,int id,Object... args){
    	TextView messgeView = (TextView)emptyView.findViewById(R.id.label);
    	messgeView.setText(context.getResources().getString(id, args));
    }

    protected void setInnerLoadingText(final String text) {
        mInnnerLoadingTextView.setText(text);
    }

    /**
     * On a change it toggles the inner loading view and then re-evaluates empty state and buttons.
     * Turning it off can reveal the empty panel if the data is empty and the full loading view is
     * also off.
     */
    protected void setIsInnerLoading(final boolean loading) {
        if (mIsInnerLoading != loading) {
            mIsInnerLoading = loading;
            if (mIsInnerLoading) {
                onShowInnerLoading();
            } else {
                onHideInnerLoading();
            }
            setIsEmpty(mDataIsEmpty && !mIsLoading && !mIsInnerLoading);
            updatePanelButtons();
        }
    }

    /**
     * Mirrors setIsInnerLoading for the full scanning overlay; both flags must be off before the
     * empty panel can show.
     */
    protected void setIsLoading(final boolean loading) {
        if (mIsLoading != loading) {
            mIsLoading = loading;
            if (mIsLoading) {
                onShowLoading();
            } else {
                onHideLoading();
            }
            setIsEmpty(mDataIsEmpty && !mIsLoading && !mIsInnerLoading);
            updatePanelButtons();
        }
    }

    protected void setLoadingText(final String text) {
        mLoadingTextView.setText(text);
    }

    /**
     * The listener is stored even before the views exist, but the button is configured only when
     * mPrimaryButton is bound. Empty text hides the whole panel, and a null listener shows the
     * button disabled.
     */
    public void setPositiveButton(final CharSequence text, final ButtonClickListener clickListener) {
        mButtonClickListener = clickListener;
        if (mPrimaryButton != null) {
            if (!TextUtils.isEmpty(text)) {
                mPrimaryButton.setText(text);
                mPanelButton.setVisibility(View.VISIBLE);
                if (mButtonClickListener == null) {
                    mPrimaryButton.setOnClickListener(null);
                    mPrimaryButton.setEnabled(false);
                } else {
                    mPrimaryButton.setEnabled(true);
                    mPrimaryButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                            // Reads the field at click time, so it uses whichever listener the
                            // last setPositiveButton call stored.
                            if (mButtonClickListener != null) {
                                mButtonClickListener.onButtonClick(BUTTON_TYPE_POSITIVE);
                            }
                        }
                    });
                }
            } else {
                mPanelButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns without change when detached or before onViewCreated. A null id array hides the
     * spinner and its container; otherwise each id becomes an item. Without a listener the spinner
     * is shown but disabled, e.g. ids of length 3 with nDefault 1 select the second item.
     */
    public void setSpinner(final int[] strIDs, final int nDefault,
            final AdapterView.OnItemSelectedListener listener) {
        if (getActivity() == null || mSpinner == null) {
            return;
        }
        if (strIDs == null) {
            mSpinner.setVisibility(View.GONE);
            mSpinnerContainer.setVisibility(View.GONE);
        } else {
            mSpinner.setVisibility(View.VISIBLE);
            mSpinnerContainer.setVisibility(View.VISIBLE);
            final CharSequence items[] = new CharSequence[strIDs.length];
            for (int nIndex = 0; nIndex < strIDs.length; ++nIndex) {
                items[nIndex] = getString(strIDs[nIndex]);
            }
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(),
                    R.layout.spinner_light_item, items);
            adapter.setDropDownViewResource(R.layout.spinner_light_dropdown_item);

            mSpinner.setAdapter(adapter);
            if (listener != null) {
                mSpinner.setOnItemSelectedListener(listener);
                mSpinner.setEnabled(true);
            } else {
                mSpinner.setOnItemSelectedListener(null);
                mSpinner.setEnabled(false);
            }
            // For incorrect input, the spinner keeps its default selection.
            if ((nDefault < strIDs.length) && (nDefault >= 0)) {
                mSpinner.setSelection(nDefault);
            }
        }
    }

    /**
     * Only mSpinner is checked for null; both views are bound together in onViewCreated.
     */
    public void setSpinnerVisibility(int visibility) {
        if (mSpinner != null) {
            mSpinner.setVisibility(visibility);
            mSpinnerContainer.setVisibility(visibility);
        }
    }

    public void setTopPanelTitle(final CharSequence title) {
        mTitle.setText(title);
    }

    /**
     * The top panel is the sort-by container; setIsEmpty hides it while the empty panel is shown.
     */
    public void setTopPanelVisiblitiy(final int visiblity) {
        mSortByContainer.setVisibility(visiblity);
    }

    /**
     * When show is true on API 12 or later, the list and summary are shifted out by their own
     * widths, right in left-to-right layouts or left in right-to-left ones, then animated back to
     * 0 over 500 ms. Widths are 0 before layout, which gives no visible slide; show false does
     * nothing.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    protected void showListAndSummaryContainer(final boolean show) {
        if (show && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)) {
            final int tranlate = mExpandableListView.getWidth();
            final int tranlateSummary = mFreeUpSummaryContainer.getWidth();
            final int directory = ViewCompat.getLayoutDirection(mExpandableListView);
            if (directory == View.LAYOUT_DIRECTION_RTL) {
                mExpandableListView.setTranslationX(-tranlate);
                mFreeUpSummaryContainer.setTranslationX(-tranlateSummary);
            } else {
                mExpandableListView.setTranslationX(tranlate);
                mFreeUpSummaryContainer.setTranslationX(tranlateSummary);
            }
            final int duration = 500;
            mExpandableListView.animate().translationX(0).setDuration(duration);
            mFreeUpSummaryContainer.animate().translationX(0).setDuration(duration);
        }
    }

    /**
     * Uses only the selected total, getTotalSize(true); a non-positive total hides the label even
     * when isVisible is true.
     */
    protected void updateSelectToDeleteView(final Context context, final boolean isVisible) {
        if (isVisible) {
            final long totalSize = getTotalSize(true);
            if (totalSize <= 0) {
                mFreeUpSpaceSelectToDelete.setVisibility(View.GONE);
            } else {
                mFreeUpSpaceSelectToDelete.setVisibility(View.VISIBLE);
                mFreeUpSpaceSelectToDelete
                        .setText(context.getString(R.string.sc_space_indicator_selected_summary,
                                getFormatSizeString(context, totalSize)));
            }
        } else {
            mFreeUpSpaceSelectToDelete.setVisibility(View.GONE);
        }
    }

    /**
     * Abstract adapter: subclasses fill rows through bindGroupView and bindChildView, while this
     * class inflates rows, caches holders in view tags, picks backgrounds and mirrors expansion
     * into each Group.
     */
    abstract static class SimpleExpandableAdapter extends BaseExpandableListAdapter implements
            android.widget.ExpandableListView.OnChildClickListener,
            android.widget.ExpandableListView.OnGroupClickListener {
        /**
         * Caches a child row's views; each setter hides its view on null or empty input and shows
         * it otherwise.
         */
        class ChildViewHolder {
            private CheckBox mCheckBox;
            private ImageView mIcon;
            private TextView mSummary1;
            private TextView mSummary2;
            private TextView mText;

            /**
             * Parameter:
             * checked, there is no CheckBox for item if null.
             * clickListener(could be null): CheckBox clickable status for
             * control if not null.
             * Only CheckBox status update(checked) for view UI control if
             * clickListener null.
             **/
            void setCheck(final Boolean checked,
                    final CompoundButton.OnCheckedChangeListener clickListener) {
                if (checked == null) {
                    mCheckBox.setVisibility(View.GONE);
                } else {
                    mCheckBox.setVisibility(View.VISIBLE);
                    // The old listener is removed before setChecked so a recycled row does not
                    // fire the previous row's listener with the new state.
                    mCheckBox.setOnCheckedChangeListener(null);
                    mCheckBox.setChecked(checked);
                }
                if (clickListener != null) {
                    mCheckBox.setClickable(true);
                    mCheckBox.setOnCheckedChangeListener(clickListener);
                } else {
                    mCheckBox.setClickable(false);
                }
            }

            void setIcon(final Drawable icon) {
                if (icon == null) {
                    mIcon.setVisibility(View.GONE);
                } else {
                    mIcon.setVisibility(View.VISIBLE);
                    mIcon.setImageDrawable(icon);
                }
            }

            void setSummary1(final String summary) {
                if (TextUtils.isEmpty(summary)) {
                    mSummary1.setVisibility(View.GONE);
                } else {
                    mSummary1.setVisibility(View.VISIBLE);
                    mSummary1.setText(summary);
                }
            }

            void setSummary2(final String summary) {
                if (TextUtils.isEmpty(summary)) {
                    mSummary2.setVisibility(View.GONE);
                } else {
                    mSummary2.setVisibility(View.VISIBLE);
                    mSummary2.setText(summary);
                }
            }

            void setText(final String text) {
                if (TextUtils.isEmpty(text)) {
                    mText.setVisibility(View.GONE);
                } else {
                    mText.setVisibility(View.VISIBLE);
                    mText.setText(text);
                }
            }
        }

        /**
         * Caches a group row's views. setVisibility hides only the content container, while the
         * row view itself stays in the list.
         */
        public static class GroupViewHolder {
            public CheckBox mCheckBox;

            public View mContainer;

            public ImageView mExpandIcon;

            public ImageView mIcon;

            public ProgressBar mProgressBar;

            public ImageView mProgressDoneIcon;

            public TextView mSummary1;

            public TextView mSummary2;

            public TextView mText;

            void setVisibility(final int visibility) {
                mContainer.setVisibility(visibility);
            }
        }

        /**
         * Context used for inflating rows; set in the constructor before onInitlizeAttribute runs.
         */
        protected Context mContext;

        protected int mGroupLayout;
        protected int mChildLayout;

        private List<Group> mGroups;

        /**
         * onInitlizeAttribute is overridable and is called from this constructor, so a subclass
         * override runs before that subclass's own field initializers.
         */
        public SimpleExpandableAdapter(final Context context) {
            mContext = context;
            onInitlizeAttribute();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        protected abstract void bindChildView(Group group, int nGroupPosition,
                ChildViewHolder holder);

        protected abstract void bindGroupView(Group group,
                GroupViewHolder holder, boolean isExpanded);

        /**
         * Inflated without a parent, so the root's layout_* attributes from the child XML are not
         * applied, unlike createGroupView.
         */
        protected View createChildView(final Group group, final int position,
                final ViewGroup parent) {
            final LayoutInflater inflator = LayoutInflater.from(mContext);
            final View convertView = inflator.inflate(mChildLayout, null);
            final ChildViewHolder viewHolder = onCreateChildViewHolder(convertView);
            convertView.setTag(viewHolder);
            return convertView;
        }

        protected View createGroupView(final Group group,
                final ViewGroup parent) {
            final LayoutInflater inflator = LayoutInflater.from(mContext);
            final View convertView = inflator.inflate(mGroupLayout, parent,
                    false);
            final GroupViewHolder viewHolder = onCreateGroupViewHolder(convertView);
            convertView.setTag(viewHolder);
            return convertView;
        }

        @Override
        public Object getChild(final int groupPosition, final int childPosition) {
            final Group group = mGroups.get(groupPosition);
            return group != null ? group.get(childPosition) : null;
        }

        @Override
        public long getChildId(final int groupPosition, final int childPosition) {
            // Ids are plain positions and hasStableIds returns false, so ids change whenever the
            // lists change.
            return childPosition;
        }

        /**
         * Reuses convertView when given, otherwise inflates a row whose holder is in its tag. When
         * no data is set the incoming view is returned unchanged. The child position is passed as
         * bindChildView's second argument.
         */
        @Override
        public View getChildView(final int groupPosition,
                final int childPosition, final boolean isLastChild,
                final View convertView, final ViewGroup parent) {
            View nextConvertView = convertView;

            if (mGroups != null) {
                final Group group = mGroups.get(groupPosition);

                if (nextConvertView == null) {
                    nextConvertView = createChildView(group, childPosition,
                            parent);
                }
                setupChildBackground(nextConvertView, groupPosition,
                        childPosition);
                bindChildView(group, childPosition,
                        (ChildViewHolder) nextConvertView.getTag());
            }

            return nextConvertView;
        }

        @Override
        public int getChildrenCount(final int groupPosition) {
            int count = 0;

            if (mGroups != null) {
                final Group group = mGroups.get(groupPosition);
                if (group != null) {
                    count = group.size();
                }
            }

            return count;
        }

        @Override
        public Object getGroup(final int groupPosition) {
            return mGroups != null ? mGroups.get(groupPosition) : null;
        }

        @Override
        public int getGroupCount() {
            return mGroups == null ? 0 : mGroups.size();
        }

        @Override
        public long getGroupId(final int groupPosition) {
            return groupPosition;
        }

        /**
         * The header is hidden when the group is null, has no mGoupInfo, or has mIsHeaderVisible
         * false. bindGroupView still runs for hidden headers and may receive a null Group. The
         * background is set first and reads the holder from the tag set at inflation.
         */
        @Override
        public View getGroupView(final int groupPosition,
                final boolean isExpanded, final View convertView,
                final ViewGroup parent) {
            View nextConvertView = convertView;

            if (mGroups != null) {
                if (nextConvertView == null) {
                    nextConvertView = createGroupView(mGroups.get(groupPosition),
                            parent);
                }
                setupGroupBackground(nextConvertView, groupPosition, isExpanded);

                final GroupViewHolder viewHolder = (GroupViewHolder) nextConvertView.getTag();
                final Group group = (Group) getGroup(groupPosition);
                if (group != null && group.mGoupInfo != null && group.mIsHeaderVisible) {
                    viewHolder.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.setVisibility(View.GONE);
                }
                bindGroupView(mGroups.get(groupPosition),
                        viewHolder, isExpanded);
            }

            return nextConvertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(final int groupPosition,
                final int childPosition) {
            return true;
        }

        @Override
        public boolean onChildClick(final android.widget.ExpandableListView parent,
                final View v, final int groupPosition, final int childPosition,
                final long id) {
            return false;
        }

        protected ChildViewHolder onCreateChildViewHolder(final View convertView) {
            final ChildViewHolder viewHolder = new ChildViewHolder();
            viewHolder.mCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            viewHolder.mText = (TextView) convertView.findViewById(R.id.name);
            viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.mSummary1 = (TextView) convertView.findViewById(R.id.summary1);
            viewHolder.mSummary2 = (TextView) convertView.findViewById(R.id.summary2);

            return viewHolder;
        }

        protected GroupViewHolder onCreateGroupViewHolder(final View convertView) {
            final GroupViewHolder viewHolder = new GroupViewHolder();
            viewHolder.mExpandIcon = (ImageView) convertView.findViewById(R.id.expand_icon);
            viewHolder.mText = (TextView) convertView.findViewById(R.id.name);
            viewHolder.mContainer = convertView.findViewById(R.id.content);
            viewHolder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
            viewHolder.mSummary1 = (TextView) convertView.findViewById(R.id.summary1);
            viewHolder.mCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            viewHolder.mProgressBar = (ProgressBar) convertView
                    .findViewById(R.id.progress);
            viewHolder.mProgressDoneIcon = (ImageView) convertView
                    .findViewById(R.id.progress_done);
            viewHolder.mSummary2 = (TextView) convertView.findViewById(R.id.summary2);
            return viewHolder;
        }

        @Override
        public boolean onGroupClick(final android.widget.ExpandableListView parent,
                final View v, final int groupPosition, final long id) {
            return false;
        }

        @Override
        public void onGroupCollapsed(final int groupPosition) {
            // Writes collapse state back into the shared Group, so a later setData with the same
            // list keeps it collapsed; out-of-range positions are ignored.
            if (mGroups != null && groupPosition < mGroups.size()) {
                final Group group = mGroups.get(groupPosition);
                if (group != null) {
                    group.mIsExpanded = false;
                }
            }
        }

        @Override
        public void onGroupExpanded(final int groupPosition) {
            // Same as onGroupCollapsed, recording that the group is expanded.
            if (mGroups != null && groupPosition < mGroups.size()) {
                final Group group = mGroups.get(groupPosition);
                if (group != null) {
                    group.mIsExpanded = true;
                }
            }
        }

        /**
         * Default row layouts; subclasses may override to use other layouts with the same ids.
         */
        protected void onInitlizeAttribute() {
            mGroupLayout = R.layout.sc_list_group_item;
            mChildLayout = R.layout.sc_list_child_item;
        }

        public void setGroupData(final List<Group> groups) {
            // A new list reference invalidates the adapter, while passing the same list again
            // (e.g. after mutating its groups) only notifies a change.
            if (mGroups != groups) {
                mGroups = groups;
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }
        }

        protected void setupChildBackground(final View convertView, final int groupPosition,
                final int childPosition) {
            // Every child row gets the same background regardless of position.
            final View container = convertView.findViewById(R.id.content);
            CompatibilityUtils.setBackgroundResource(container,
                    R.drawable.sc_bg_child_list_item);
        }

        /**
         * With 3 groups, position 0 gets the first drawable and position 1 the middle one.
         * Position 2 gets the last drawable only if it is collapsed or childless and
         * mShouldShowChildren is false. A lone group gets the single drawable only when
         * mShouldShowChildren is false.
         */
        public void setupGroupBackground(final View convertView, final int groupPosition,
                final boolean isExpanded) {
            final GroupViewHolder viewHolder = (GroupViewHolder) convertView.getTag();
            if ((viewHolder == null) || (viewHolder.mContainer == null)) {
                return;
            }

            final Group group = (Group) getGroup(groupPosition);
            if (group == null) {
                return;
            }
            final int groupSize = getGroupCount();
            int nBGID;
            if (groupPosition == 0) {
                if ((groupSize == 1) && (!group.mShouldShowChildren)) {
                    nBGID = R.drawable.tab_bg_entry_single;
                } else {
                    nBGID = R.drawable.tab_bg_entry_first;
                }
            } else if ((groupPosition == (groupSize - 1))
                    && (!isExpanded || (getChildrenCount(groupPosition) == 0))
                    && (!group.mShouldShowChildren)) {
                nBGID = R.drawable.bg_entry_last;
            } else {
                nBGID = R.drawable.bg_entry_mid;
            }
            CompatibilityUtils.setBackgroundResource(viewHolder.mContainer, nBGID);
        }
    }

    /**
     * Receives BUTTON_TYPE_POSITIVE or BUTTON_TYPE_NEGATIVE as nWhich.
     */
    interface ButtonClickListener {

        public void onButtonClick(int nWhich);
    }

    /**
     * One list section: mGoupInfo feeds the header, mIsExpanded is synced with the list, and
     * mChildren holds the row objects. Headers are visible by default, so a new empty Group still
     * counts as visible.
     */
    static class Group {
        public Object mGoupInfo;
        public boolean mIsExpanded;
        public boolean mIsHeaderVisible = true;
        public boolean mShouldShowChildren;
        public List<Object> mChildren;

        public Group() {
            mChildren = new ArrayList<Object>();
        }

        public void add(final Object child) {
            // mChildren is a public field; these methods skip the call when it has been set to
            // null.
            if(mChildren != null) {
                mChildren.add(child);
            }
        }

        public void addAll(final List<Object> children) {
            if(mChildren != null) {
                mChildren.addAll(children);
            }
        }

        public void clear() {
            mChildren.clear();
        }

        public Object get(final int index) {
            return (mChildren == null) ? null : mChildren.get(index);
        }

        /**
         * For example, a group with a hidden header and 0 children is invisible, while the same
         * group with 1 child is visible.
         */
        public boolean isGroupVisible() {
            return (mIsHeaderVisible || (size() > 0));
        }

        public void remove(final Object child) {
            if (mChildren != null) {
                mChildren.remove(child);
            }
        }

        public void removeAll(final List<Object> children) {
            if (mChildren != null) {
                mChildren.removeAll(children);
            }
        }

        public int size() {
            return (mChildren == null) ? 0 : mChildren.size();
        }

        /**
         * Sorts the children in place; Collections.sort keeps the order of equal elements, and
         * callers should notify the adapter afterwards.
         */
        public void sort(final Comparator<Object> comparator) {
            if (mChildren != null) {
                Collections.sort(mChildren, comparator);
            }
        }
    }

}
