/*
 * Shows the apps that drain the battery most, as a list that is refreshed each time the fragment
 * resumes. onViewCreated builds the context, ranker, adapter and list view that the later steps
 * depend on. onResume then starts getBatteryStats, which ranks apps on a worker thread, reports a
 * total and a count to HogAppViewServer, and posts the ranked list to mHandler. The handler
 * filters that list on the handler's thread and binds it to the list view. The ranked list is
 * passed only through the message; mList holds the filtered result.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenrivio.batteryadvisor.adapter.VerticalHogListAdapter;
import com.zenrivio.batteryadvisor.rank.BatteryInfo;
import com.zenrivio.batteryadvisor.rank.BatterySipper;
import com.zenrivio.batteryadvisor.rank.HogApplication;
import com.zenrivio.batteryadvisor.rank.HogApplicationImp;
import com.zenrivio.batteryadvisor.rank.utils.ApplicationManagement;
import com.zenrivio.batteryadvisor.service.FloatWinService;
import com.zenrivio.batteryadvisor.view.FloatWinManager;
import com.zenrivio.batteryoptimizer.observer.HogAppViewServer;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.resources.R;

import java.util.Iterator;
import java.util.List;

public class VerticalRankFragment extends FeatureFragment {

    private final String TAG = "VerticalRankFragment";

    private static final int HANDLE_UPDATE_LIST = 0x01;
    private List<BatterySipper> mList;

    private BatteryInfo info;
    private ListView listView;
    private VerticalHogListAdapter adapter;
    private Context mContext;
    private HogApplication hogApplication;

    /**
     * Built without an explicit Looper, so it uses the looper of the thread that creates the
     * fragment, and the list view is touched only from that thread.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_UPDATE_LIST:
                    // Drops the result if the hosting activity is already finishing. A null
                    // activity does not stop the update.
                    if (getActivity() != null && getActivity().isFinishing()) {
                        return ;
                    }
                    mList = (List<BatterySipper>) msg.obj;
                    // filter the system app;
                    List<String> installList = ApplicationManagement.installedApp(mContext);
                    // Removes an entry if it is a system app, is not in the installed-package
                    // list, or is whitelisted. Iterator.remove is needed to delete while
                    // iterating; calling mList.remove inside the loop would throw
                    // ConcurrentModificationException.
                    for (Iterator<BatterySipper> iterator = mList.iterator(); iterator.hasNext();) {
                        BatterySipper sipper = iterator.next();
                        String packageName = sipper.getPackageName();
                        if (ApplicationManagement.isSystemApp(mContext, sipper.getPid(), packageName) || installList.contains(packageName) == false || ApplicationManagement.isWhiteList(packageName)) {
                            iterator.remove();
                        }
                    }
                    adapter.setData(mList);
                    // Sets the adapter on the list view again after the new data is in place.
                    listView.setAdapter(adapter);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Runs rankList off the calling thread and returns at once. The result arrives later as a
     * HANDLE_UPDATE_LIST message.
     */
    private void getBatteryStats( ) {
        new Thread() {
            public void run() {
                final List<BatterySipper> ranked = hogApplication.rankList(mContext);
                if (ranked.isEmpty()) {
                    HogAppViewServer.getInstance().updateHogApps(0, 0);
                }
                int extTime = 0;
                // Adds up the extend time of every ranked entry before filtering. For example,
                // entries with 10, 25 and 5 give extTime 40, which is reported with a count of 3.
                for (final BatterySipper sipper : ranked) {
                    extTime =extTime+ sipper.getExtendTime();
                }
                HogAppViewServer.getInstance().updateHogApps(extTime, ranked.size());
                // Hands the unfiltered ranked list to mHandler, so filtering and binding happen on
                // the handler's thread.
                mHandler.obtainMessage(HANDLE_UPDATE_LIST, ranked).sendToTarget();
            };
        }.start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_vertical_rank, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * First removes any float window that is showing, then starts a new ranking, then stops
     * FloatWinService. It relies on mContext and hogApplication, which onViewCreated has already
     * set.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (FloatWinManager.isWinShowing()){
            FloatWinManager.removeFloatWindow(mContext.getApplicationContext());
        }
        getBatteryStats();
        getActivity().getApplicationContext().stopService(new Intent(getActivity().getApplicationContext(), FloatWinService.class));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The application context is kept rather than the activity, and the worker thread and
        // filters use it.
        mContext = getActivity().getApplicationContext();
        hogApplication = new HogApplicationImp();
        listView = (ListView)view.findViewById(R.id.listview);
        adapter = new VerticalHogListAdapter(mContext);
        listView.setAdapter(adapter);
        info = new BatteryInfo(mContext);
        info.setMinPercentOfTotal(1);
    }

}
