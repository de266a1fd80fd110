/*
 * Holds a list of items and runs add, clear, delete, load and update off the calling thread
 * through AsyncAction. Each operation calls a do* hook that is empty here and that subclasses
 * override. Only asyncLoadData tracks state: it sets mIsLoading before starting, clears it after
 * doLoadData, then publishes a data-changed event. The other operations publish nothing in this
 * class.
 */
package com.zenrivio.csf.app;

import java.util.List;

public abstract class AbsListModel<DataType> extends AbsModel {

    protected final Object SYNC_DATA = new Object();

    protected List<DataType> mData;

    protected boolean mIsLoading = false;
    protected int idModel = 0;

    public AbsListModel(int idModel) {
        super();
        this.idModel = idModel;
    }

    protected void doAddData(DataType data) {
    }

    protected void doClearData() {
    }

    protected void doDeleteData(DataType data) {
    }

    protected void doLoadData() {
    }

    protected void doUpdateData(DataType oldData, DataType newData) {
    }

    public void asyncAddData(DataType data) {
        (new AsyncAction<DataType>() {
            @Override
            protected void doAction(DataType... data) {
                doAddData(data[0]);
            }
        }).execute(data);
    }

    /**
     * execute((Object[]) null) passes a null varargs array rather than an array holding one null;
     * doClearData ignores the argument.
     */
    public void asyncClearData() {
        (new AsyncAction<Object>() {
            @Override
            protected void doAction(Object... nothing) {
                doClearData();
            }
        }).execute((Object[]) null);
    }

    public void asyncDeleteData(DataType data) {
        (new AsyncAction<DataType>() {
            @Override
            protected void doAction(DataType... data) {
                doDeleteData(data[0]);
            }
        }).execute(data);
    }

    public void asyncLoadData() {
        // Set before execute, so isLoading() is already true when this method returns.
        mIsLoading = true;
        (new AsyncAction<Object>() {
        	@Override
            protected void doAction(Object... data) {
                doLoadData();
                mIsLoading = false;

                publishDataChangedEvent();
            }
        }).execute((Object[]) null);
    }

    public void asyncUpdateData(DataType dataOld, DataType dataNew) {
        (new AsyncAction<DataType>() {
            @Override
            protected void doAction(DataType... datas) {
                // The old item is at index 0 and the new one at index 1, matching the order passed
                // to execute.
                doUpdateData(datas[0], datas[1]);
            }
        }).execute(dataOld, dataNew);
    }

    public void close() {
    }
    
    public List<DataType> getData() {
        return mData;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    /**
     * Defaults to false. The log fragments check it to hide the remove and clear items.
     */
    public boolean isReadOnly() {
        return false;
    }

    /**
     * @Note the model id that stands for the identity for the source that model is based on.
     */
    public int getModelId() {
        return idModel;
    }
}
