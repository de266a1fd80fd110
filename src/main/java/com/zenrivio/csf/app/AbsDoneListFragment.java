/*
 * Base for list screens where the user checks rows, then confirms with Done or leaves with
 * Discard. Done is enabled only while at least one row is checked. That is rechecked after each
 * row click, after select-all and whenever the main view is enabled. Clicking Done sets
 * mDoneClicked and runs the subclass's onDone; from then on, onPostAsyncAction pops the fragment
 * off the back stack instead of doing its usual work. mDoneClicked is saved with the instance
 * state, so this holds after the fragment is recreated.
 */
package com.zenrivio.csf.app;

import android.os.Build;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.zenrivio.csf.fragments.AbsListModelFragment;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.resources.R;

public abstract class AbsDoneListFragment<DataType> extends
        AbsListModelFragment<DataType> implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String SETTINGS_LAUNCH_ACTION = "mcafee.intent.action.settings.csf";

    protected final static int MENU_ID_SELECT_ALL = 1;

    protected final static int MENU_ORDER_SELECT_ALL = 1000;

    private static final String STATE_DONECLICKED_KEY = "state.doneClicked";
    
    private boolean mDoneClicked = false;

    /**
     * Needs the fragment's view to exist, because getView() is dereferenced before any null check.
     */
    void setDoneButtonEnabled() {
        View view = getView().findViewById(R.id.csf_done);

        if (null != view) {
            if (0 == getSelectedCount()) {
                view.setEnabled(false);
            } else {
                view.setEnabled(true);
            }
        }
    }
    
    @Override
    protected void enableMainView() {
    	super.enableMainView();
    	setDoneButtonEnabled();
    }

    @Override
    protected void finish() {
        FragmentManagerEx fmg = getFragmentManagerEx();
        if (null != fmg) {
            fmg.popBackStackImmediate();
        }
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.csf_list_with_done;
    }

    /**
     * The checked-positions array can also hold positions that are now unchecked, stored as false,
     * so only true values are counted. For example, {0:true, 2:false, 5:true} gives 2.
     */
    int getSelectedCount() {
        int nCount = 0;
        SparseBooleanArray checked = getListView().getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            nCount += checked.valueAt(i) ? 1 : 0;
        }

        return nCount;
    }

    @Override
    public void onClick(View view) {
        // Any other clicked view is treated as Discard; onViewCreated registers only the done and
        // discard views.
        if (R.id.csf_done == view.getId()) {
        	mDoneClicked = true;
            onDone();
        } else {
            onDiscard();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, MENU_ID_SELECT_ALL, MENU_ORDER_SELECT_ALL, R.string.csf_menu_select_all).setIcon(R.drawable.csf_mark);
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void onDiscard() {
        finish();
    }

    protected abstract void onDone();

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setDoneButtonEnabled();
        // On API levels above 15, the adapter is notified after each click so its rows are
        // redrawn.
        if (Build.VERSION.SDK_INT > 15) {
            ListAdapter adapter = getListAdapter();
            if (adapter != null
                    && adapter instanceof BaseAdapter) {
                ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (MENU_ID_SELECT_ALL == item.getItemId()) {
            ListView lv = getListView();
            // Checks every row the list's adapter holds and leaves rows that are already checked
            // unchanged.
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                if (!lv.isItemChecked(i)) {
                    lv.setItemChecked(i, true);
                }
            }

            setDoneButtonEnabled();
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPostAsyncAction() {
    	// Once Done has been clicked, the completion of async work closes the screen.
    	if(mDoneClicked) {
    		finish();
    	}else {
    		super.onPostAsyncAction();
    	}
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(MENU_ID_SELECT_ALL);
        if (null != item) {
            // Select all is disabled while the list is empty.
            item.setEnabled(getListAdapter().getCount() != 0);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_DONECLICKED_KEY, mDoneClicked);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        View done = view.findViewById(R.id.csf_done);
        if(null != done) {
	        // Done starts disabled because nothing is checked yet.
	        done.setEnabled(false);
	        done.setOnClickListener(this);
        }

        View discard = view.findViewById(R.id.csf_discard);
        if(null != discard) {
        	discard.setOnClickListener(this);
        }
        
        getListView().setOnItemClickListener(this);
        setHasOptionsMenu(true);
    }

    @Override
    protected boolean restoreFromSaveInstanceState(Bundle savedInstanceState) {
        if (super.restoreFromSaveInstanceState(savedInstanceState)) {
        	// The flag is read only when the parent restores its state; otherwise it stays false.
        	mDoneClicked = savedInstanceState.getBoolean(STATE_DONECLICKED_KEY);
            return true;
        }

        return false;
    }
}
