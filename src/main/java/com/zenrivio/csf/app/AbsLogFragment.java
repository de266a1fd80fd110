/*
 * Base for log list screens. It provides LogAdapter, which fills each row's time and picks a
 * background level from the row's position, and a default AbsLogModel built from the subclass's
 * provider service and model id. It also adds a clear-log options item. onViewCreated turns on the
 * options menu, registers the list for context menus, sets the empty-list text and sends a screen
 * report. Subclasses extend bindView in the adapter and number their context items after
 * MENU_ID_MAX_USAGE.
 */
package com.zenrivio.csf.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.csf.fragments.AbsListModelFragment;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

import java.text.DateFormat;
import java.util.Date;

public abstract class AbsLogFragment extends AbsListModelFragment<LogDataWrapper> {

    public static final String SETTINGS_LAUNCH_ACTION = "mcafee.intent.action.settings.csf";

    /**
     * Equals the clear-log id (1); subclass ids start above it.
     */
    protected final static int MENU_ID_MAX_USAGE = 1;

    // menu identifiers
    protected final static int MENU_ID_CLEAR_LOG = MENU_ID_MAX_USAGE + 0;

    protected final static int MENU_ORDER_CLEAR_LOG = 1000;

    protected static class LogAdapter extends ArrayListAdapter<LogDataWrapper> {
        private final LayoutInflater mInflater;
        private final int mResource;
        private final DateFormat mDateFormat;
        private final DateFormat mTimeFormat;

        public LogAdapter(Context context,
                int resource) {
            super();

            mResource = resource;
            // Date and time formats are read from the context once, when the adapter is built.
            mDateFormat = android.text.format.DateFormat.getDateFormat(context);
            mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        protected void bindTimeView(int position, TextView view) {
            Date date = new Date(((LogDataWrapper) mDataArray[position]).getLogData().mTime);
            StringBuffer timeBuffer = new StringBuffer();
            // When the entry is from today, only the time is shown; otherwise the date, a
            // space, then the time.
            if (android.text.format.DateUtils.isToday(date.getTime())) {
                timeBuffer.append(mTimeFormat.format(date));
                view.setText(timeBuffer);
            } else {
                timeBuffer.append(mDateFormat.format(date)).append(' ').append(mTimeFormat.format(date));
                view.setText(timeBuffer);
            }
        }

        /**
         * Override this method to add more data into the UI.
         */
        protected void bindView(int position, View view) {
            TextView timeView = (TextView) view.findViewById(R.id.csf_time);
            if (null != timeView) {
                bindTimeView(position, timeView);
            }
        }

        @Override
        public long getItemId(int position) {
            // The row id is the log record's own id rather than the row's position.
            return ((LogDataWrapper) mDataArray[position]).getLogData().mId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listItemView = convertView;
            if (null == listItemView) {
                // A recycled row view is reused and rebound; a new one is inflated only when none
                // is given.
                listItemView = mInflater.inflate(mResource, parent, false);
            }

            Drawable background = listItemView.getBackground();
            // Levels by position: a lone row gets 3, the first of several gets 1, the last gets 2
            // and any middle row gets 0. For example, three rows get 1, 0, 2.
            if (0 == position) {
                if (mDataArray.length <= 1) {
                    background.setLevel(3);
                } else {
                    background.setLevel(1);
                }
            } else if (position == (mDataArray.length - 1)) {
                background.setLevel(2);
            } else {
                background.setLevel(0);
            }

            bindView(position, listItemView);
            return listItemView;
        }
    }

    @Override
    protected AbsListModel<LogDataWrapper> createModel() {
        return new AbsLogModel(getActivity(), getProviderService(), getModelId());
    }

    protected abstract FirewallFrame.Service getProviderService();

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Enabled only if the adapter has rows when the menu is created; onPrepareOptionsMenu
        // checks again each time the menu is shown.
        menu.add(Menu.NONE, MENU_ID_CLEAR_LOG, MENU_ORDER_CLEAR_LOG, R.string.csf_menu_clear)
                .setIcon(R.drawable.ic_clear).setEnabled(0 < getListAdapter().getCount());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (MENU_ID_CLEAR_LOG == item.getItemId()) {
            // Clearing runs asynchronously, and the event is consumed here.
            mModel.asyncClearData();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(MENU_ID_CLEAR_LOG);

        if (null != menuItem) {

            // Enabled only when the model is idle, not read-only and the list has rows.
            if (mModel.isIdle()) {
                menuItem.setEnabled(mModel.isReadOnly() || getListAdapter().getCount() == 0 ? false : true);
            } else {
                menuItem.setEnabled(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);
        registerForContextMenu(getListView());
        setEmptyViewText(getString(R.string.csf_log_list_is_empty));
        TextView empty = (TextView) getView().findViewById(android.R.id.empty);
        // The empty view is the layout's android.R.id.empty TextView, which shows the empty-list
        // text set above.
        getListView().setEmptyView(empty);
        
        // The application context is available only while the fragment is attached; otherwise no
        // report is sent.
        Context _context =
        		(getActivity() == null) ? null : getActivity().getApplicationContext();
        if (_context != null) {
        	reportScreenPrivacyFilterLogReport(_context);
        }
    }   
    
	private void reportScreenPrivacyFilterLogReport(Context context) {
		// Get an instance of report manager
		ReportManager reportManager = new ReportManagerDelegate(
				getActivity().getApplicationContext());
		// Sent only when the report manager is available. The report names this screen and its
		// feature and marks the visit as user-initiated.
		if (reportManager.isAvailable()) {
			// Build a report
			Report report = ReportBuilder.build("screen");
			report.putField("screen", "Privacy - Call Blocking - Log");
			report.putField("feature", "Privacy");
			report.putField("userInitiated", "true");
			// Report this report
			reportManager.report(report);
			Logger.log("REPORT","reportScreenPrivacyFilterLogReport");
		}
	}
}
