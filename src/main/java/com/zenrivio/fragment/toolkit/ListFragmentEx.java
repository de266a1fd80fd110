/*
 * Shows a ListView inside a fragment. The layout may be a bare ListView, or a container that holds
 * the list, a progress container and an empty view. ensureList binds these views lazily from the
 * root view and caches them; onViewCreated and most public accessors call it. setListAdapter and
 * setListShown switch between the progress container and the list container, fading between them
 * when asked. onDestroyView drops every view reference, so the next view is bound afresh.
 */
package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrivio.resources.R;

/**
 * Provide list content in a view-able fragment. The android.R.id.list needs to
 * be defined if the root content view is not a list view.
 */
public class ListFragmentEx extends BaseFragment {

    /**
     * Registered only on mListView, so the parent cast to ListView holds.
     */
    private final AdapterView.OnItemClickListener mClickObserver = new AdapterView.OnItemClickListener() {
        /**
         * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
         *      android.view.View, int, long)
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            onListItemClick((ListView) parent, view, position, id);
        }
    };

    /**
     * Posted after binding, so focus is offered on a later pass of the message loop and not during
     * view setup.
     */
    private final Runnable mFocusRequestor = new Runnable() {
        public void run() {
            mListView.focusableViewAvailable(mListView);
        }
    };

    /**
     * A Handler built with no arguments uses the Looper of the thread that constructs this
     * fragment.
     */
    private final Handler mWorkHandler;
    TextView mDefaultEmptyTextView;
    View mEmptyCntr;
    CharSequence mEmptyDesc;
    /**
     * True while the list container, not the progress container, is the visible one.
     */
    boolean mIsListShown;
    View mListCntr;

    /**
     * May be set before a view exists; ensureList applies it once the list is bound.
     */
    ListAdapter mListAdapter;
    ListView mListView;
    View mProgressCntr;

    /**
     * Constructor
     */
    public ListFragmentEx() {
        mWorkHandler = new Handler();
        mIsListShown = false;
    }

    /**
     * Returns at once when already bound. It throws when there is no root view, as happens before
     * the view is created or after it is destroyed.
     */
    private void ensureList() {
        if (mListView != null) {
            return;
        }
        View root = getView();
        if (root == null) {
            throw new IllegalStateException("root view is null");
        }
        if (root instanceof ListView) {
            mListView = (ListView) root;
        } else {
            // Prefers the internal empty text view and hides it at first; the android.R.id.empty
            // view is looked up only when that one is absent.
            mDefaultEmptyTextView = (TextView) root.findViewById(R.id.internalEmpty);
            if (mDefaultEmptyTextView == null) {
                mEmptyCntr = root.findViewById(android.R.id.empty);
            } else {
                mDefaultEmptyTextView.setVisibility(View.GONE);
            }
            mProgressCntr = root.findViewById(R.id.progressContainer);
            mListCntr = root.findViewById(R.id.listContainer);

            View rawListView = root.findViewById(android.R.id.list);
            // The instanceof test also rejects a missing view, because null is not an instance.
            if (!(rawListView instanceof ListView)) {
                throw new RuntimeException("android.R.id.list is not a ListView.");
            }
            mListView = (ListView) rawListView;
            if (mListView == null) {
                throw new RuntimeException("View for android.R.id.list is null");
            }
            // An explicit empty container wins; otherwise text stored earlier by setEmptyText is
            // reapplied to the default empty view.
            if (mEmptyCntr != null) {
                mListView.setEmptyView(mEmptyCntr);
            } else if (mEmptyDesc != null) {
                mDefaultEmptyTextView.setText(mEmptyDesc);
                mListView.setEmptyView(mDefaultEmptyTextView);
            }
        }
        // Assumes the list is shown, so the setListShown(false, false) below really flips the
        // state.
        mIsListShown = true;
        mListView.setOnItemClickListener(mClickObserver);
        // A pending adapter is attached to the newly bound list through setListAdapter. The list
        // stays visible because mIsListShown is already true. Without an adapter, the progress
        // container is shown instead, without animation: the flag goes from true to false,
        // progress becomes VISIBLE and the list becomes GONE.
        if (mListAdapter != null) {
            ListAdapter adapter = mListAdapter;
            mListAdapter = null;
            setListAdapter(adapter);
        } else if (mProgressCntr != null) {
            setListShown(false, false);
        }
        // run() dereferences mListView, which is why it is removed in onDestroyView.
        mWorkHandler.post(mFocusRequestor);
    }

    /**
     * Does nothing when already in the requested state. It needs a progress container, so a layout
     * whose root is a bare ListView makes it throw.
     */
    private void setListShown(boolean shown, boolean animate) {
        ensureList();
        if (mProgressCntr == null) {
            throw new IllegalStateException("mProgressCntr is null");
        }
        if (mIsListShown != shown) {
            mIsListShown = shown;
            if (shown) {
                if (animate) {
                    mProgressCntr.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            android.R.anim.fade_out));
                    mListCntr.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            android.R.anim.fade_in));
                } else {
                    mProgressCntr.clearAnimation();
                    mListCntr.clearAnimation();
                }
                mProgressCntr.setVisibility(View.GONE);
                mListCntr.setVisibility(View.VISIBLE);
            } else {
                if (animate) {
                    mProgressCntr.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            android.R.anim.fade_in));
                    mListCntr.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                            android.R.anim.fade_out));
                } else {
                    mProgressCntr.clearAnimation();
                    mListCntr.clearAnimation();
                }
                mProgressCntr.setVisibility(View.VISIBLE);
                mListCntr.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the stored adapter even before the view is bound.
     */
    public ListAdapter getListAdapter() {
        return mListAdapter;
    }

    public ListView getListView() {
        ensureList();
        return mListView;
    }

    public long getSelectedItemId() {
        ensureList();
        return mListView.getSelectedItemId();
    }

    public int getSelectedItemPosition() {
        ensureList();
        return mListView.getSelectedItemPosition();
    }

    /**
     * @see com.zenrivio.fragment.toolkit.BaseFragment#onCreateView(android.view.LayoutInflater,
     *      android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * @see com.zenrivio.fragment.toolkit.BaseFragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        // The pending focus request is cancelled before mListView is cleared, since run() would
        // use the cleared field.
        mWorkHandler.removeCallbacks(mFocusRequestor);
        mListView = null;
        mIsListShown = false;
        mListCntr = null;
        mProgressCntr = null;
        mEmptyCntr = null;
        mEmptyCntr = null;
        mDefaultEmptyTextView = null;
        super.onDestroyView();
    }

    /**
     * @see com.zenrivio.fragment.toolkit.BaseFragment#onInitializeAttributes(android.content.Context)
     */
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        // Set after the superclass call, so this layout replaces any value the superclass
        // assigned.
        mAttrLayout = R.layout.list_content;
    }

    /**
     * Default implementation does nothing.
     */
    public void onListItemClick(ListView view, View item, int pos, long itemId) {
        // default implementation do nothing
    }

    /**
     * @see com.zenrivio.fragment.toolkit.BaseFragment#onViewCreated(android.view.View,
     *      android.os.Bundle)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds as soon as the view exists, so later accessors find the cached views.
        ensureList();
    }

    /**
     * Needs the internal empty text view and throws without it, which includes the case where the
     * root is a bare ListView. The first call makes that view the list's empty view. The text is
     * kept in mEmptyDesc, so ensureList reapplies it after the view is recreated.
     */
    public void setEmptyText(CharSequence text) {
        ensureList();
        if (mDefaultEmptyTextView == null) {
            throw new IllegalStateException("mDefaultEmptyTextView is null.");
        }
        mDefaultEmptyTextView.setText(text);
        if (mEmptyDesc == null) {
            mListView.setEmptyView(mDefaultEmptyTextView);
        }
        mEmptyDesc = text;
    }

    /**
     * Before the list is bound, the adapter is only stored. After that it is attached at once. The
     * first adapter, while progress is showing, switches to the list; replacing an existing
     * adapter leaves visibility unchanged.
     */
    public void setListAdapter(ListAdapter adapter) {
        boolean closeActive = false;
        if (mListAdapter != null) {
            closeActive = true;
        }
        mListAdapter = adapter;
        if (mListView != null) {
            mListView.setAdapter(adapter);
            if (!mIsListShown && !closeActive) {
                // Animates only when the view is attached to a window, meaning its window token is
                // non-null.
                setListShown(true, getView().getWindowToken() != null);
            }
        }
    }

    public void setListShown(boolean shown) {
        setListShown(shown, true);
    }

    public void setListShownNoAnimation(boolean shown) {
        setListShown(shown, false);
    }

    public void setSelection(int position) {
        ensureList();
        mListView.setSelection(position);
    }
}
