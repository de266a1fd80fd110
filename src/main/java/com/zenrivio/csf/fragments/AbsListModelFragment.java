/*
 * Keeps an asynchronous list model across the fragment's view lifecycle and mirrors its data into
 * an array-backed adapter. On view creation the model is either reattached from a deposit id saved
 * in the instance state or created, loaded and deposited anew. The fragment observes the model
 * only between onResume and onPause/onDestroyView, and refreshes the adapter and progress view on
 * resume to catch changes made meanwhile. onDestroy closes the model unless the view was destroyed
 * for a configuration change, in which case the recreated fragment is expected to reattach it.
 */
package com.zenrivio.csf.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;

import com.intel.android.log.Logger;
import com.zenrivio.csf.app.AbsListModel;
import com.zenrivio.csf.app.AbsModel;
import com.zenrivio.resources.R;
import com.zenrivio.utils.deposit.DepositedObject;

import java.util.List;

public abstract class AbsListModelFragment<DataType> extends ProgressListFragment implements AbsModel.DataChangedObserver {

    private static final String TAG = "AbsListModelFragment";

    protected AbsListModel<DataType> mModel;

    /**
     * Set by onDestroyView while the activity is changing configurations. Once it is set, onDestroy leaves the model open.
     */
    private boolean mModelDetached = false;

    protected static final String MODEL_DEPOSITEDID_KEY = "model.depositedId";

    protected abstract int getModelId();

    protected abstract AbsListModel<DataType> createModel();

    protected abstract ArrayListAdapter<DataType> createAdapter();

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrFeature = context.getString(R.string.feature_csf);
    }

    @Override
    public void onDataChanged() {
        // The adapter is notified even when there is no model, so the list redraws with its
        // current contents.
        ArrayListAdapter adapter = (ArrayListAdapter)getListAdapter();
        if (mModel != null) {
            adapter.setLoading(mModel.isLoading());
            adapter.setData(mModel.getData());
        }
        adapter.notifyDataSetChanged();

        Logger.debug(TAG, "onDataChanged()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy()");

        // When the view was torn down for a configuration change, the model is left open;
        // otherwise it is released with retrieve() followed by close().
        if (false == mModelDetached) {
            if (mModel != null) {
                mModel.retrieve();
                mModel.close();
            } else {
                Logger.warn(TAG, "onDestroy() mModel == null");
            }
        }
    }

    @Override
    public void onDestroyView() {
        Logger.debug(TAG, "onDestroyView()");

        // Computed before the observer is removed, since the activity may not be available later
        // in onDestroy.
        mModelDetached = getActivity() != null && getActivity().isChangingConfigurations();
        if (mModel != null) {
            mModel.removeObserver(this);
        } else {
            Logger.warn(TAG, "onDestroyView()   mModel == null");

        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause()");

        if (mModel != null) {
            mModel.removeObserver(this);
        } else {
            Logger.warn(TAG, "onPause() mModel == null");
        }
    }

    @Override
    public void onPostAsyncAction() {
        hideProgressView();
        enableMainView();
    }

    @Override
    public void onPreAsyncAction() {
        disableMainView();
        showProgressView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume()");

        if (mModel != null) {
            mModel.addObserver(this);
        } else {
            Logger.warn(TAG, "onResume() mModel == null");
        }

        // Called right after registering so that changes made while the fragment was paused, when
        // no observer was attached, reach the adapter.
        onDataChanged();

        // if mModel is queuing or working
        if (mModel != null) {
            if (!mModel.isIdle()) {
                onPreAsyncAction();
            } else {
                onPostAsyncAction();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mModel != null) {
            // Only the model's deposit id is saved; restoreFromSaveInstanceState uses it to find
            // the same model object after recreation.
            outState.putInt(MODEL_DEPOSITEDID_KEY, mModel.getDepositedId());
            Logger.debug(TAG, "onSaveInstanceState()  save mModel");
        } else {
            Logger.warn(TAG, "onSaveInstanceState()   mModel == null");

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setListAdapter(createAdapter());
        // A new model is created, loaded and deposited whenever there is no saved state or the
        // saved one cannot be reattached.
        if (savedInstanceState == null || !restoreFromSaveInstanceState(savedInstanceState)) {
            Logger.debug(TAG, "onCreate create new mMode");

            mModel = createModel();
            mModel.asyncLoadData();
            mModel.deposit();
        }

    }

    /**
     * Returns false when the key is absent, when attach finds no object, when the object is not an
     * AbsListModel, or when its model id differs from this fragment's getModelId(); only a full
     * match sets mModel.
     */
    protected boolean restoreFromSaveInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey(MODEL_DEPOSITEDID_KEY)) {
            DepositedObject depositedObject = DepositedObject.attach(savedInstanceState
                    .getInt(MODEL_DEPOSITEDID_KEY));
            if (depositedObject != null && depositedObject instanceof AbsListModel<?>) {
                @SuppressWarnings("unchecked")
                AbsListModel<DataType> model = (AbsListModel<DataType>)depositedObject;

                if (model.getModelId() == getModelId()) {
                    Logger.debug(TAG, "restoreFromSaveInstanceState()   return true");

                    mModel = model;
                    return true;
                }
            }
        }
        Logger.debug(TAG, "restoreFromSaveInstanceState()   return false");
        return false;
    }

    public static abstract class ArrayListAdapter<DataType> extends BaseAdapter {

        protected Object[] mDataArray;
        /**
         * Starts true so the list counts as non-empty until the model reports its first loading
         * state through onDataChanged.
         */
        protected boolean mLoading = true;

        protected ArrayListAdapter() {
        }

        @Override
        public boolean isEmpty() {
            // While loading, the adapter claims to be non-empty so the list's empty view is not
            // shown before any data has arrived.
            return mLoading ? false : super.isEmpty();
        }

        @Override
        public int getCount() {
            return mDataArray != null ? mDataArray.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return mDataArray[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public boolean isLoading() {
            return mLoading;
        }

        public void setLoading(boolean loading) {
            mLoading = loading;
        }

        /**
         * A null or empty list stores a null array, which getCount reports as 0; otherwise the
         * list is copied into a new array.
         */
        public void setData(List<DataType> dataList) {
            if (dataList == null || dataList.isEmpty()) {
                mDataArray = null;
            } else {
                mDataArray = dataList.toArray();
            }
        }

    }
}
