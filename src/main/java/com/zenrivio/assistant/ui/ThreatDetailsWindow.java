/*
 * Shows a floating window listing every infected object known to the virus-scan threat manager and
 * lets the user remove, trust or open details for them. The loader from initLoader must exist
 * before initListAdapter runs it, and it can run on a background thread. It gathers the threats
 * per infected URI, sorts them by recorded time and then swaps them into mThreatList on the UI
 * thread. The adapter reads mThreatList and button clicks copy it into mSelectedThreatList.
 * takeAction then marks or unmarks those URIs with VSMGlobalObserver and passes the selection to
 * ThreatProcessor in an Intent. Status changes for observer id 2 refresh the list between onCreate
 * and onDestroy.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.floatingwindow.DetailsWindow;
import com.zenrivio.floatingwindow.StatusMonitor;
import com.zenrivio.floatingwindow.StatusMonitorManager;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.VSMGlobalObserver;
import com.zenrivio.vsm.common.ThreatParser;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class ThreatDetailsWindow extends DetailsWindow implements StatusMonitor.StatusObserver {
    private static final String ACTION_PROCESS_THREAT = "com.zenrivio.assistant.ui.ProcessThreatActivity";
    private static final String ACTION_THREAT_LIST = "mcafee.intent.action.InfectionAlert";
    private static final int NEXT_GA_STEPS = 3;
    private static final String TAG = "ThreatDetailsWindow";
    /**
     * Backs the adapter and is replaced as a whole by the loader's UI-thread task, so readers see
     * either the old or the new list.
     */
    protected final List<Threat> mThreatList = new ArrayList();
    /**
     * Holds the threats the next takeAction applies to: all of mThreatList for a button click, or
     * a single threat for a row's remove icon.
     */
    protected final ArrayList<Threat> mSelectedThreatList = new ArrayList();
    protected List<String> mInfectedObjsUri;
    /**
     * Set only by initLoader, and initListAdapter runs it without a null check.
     */
    private Runnable mLoader;

    /**
     * Renders mThreatList rows using a single view type and keeps the child views in a holder tag,
     * so recycled rows skip findViewById.
     */
    private class ThreatListViewAdapter extends BaseAdapter {

        public class ThreatItemViewHolder {
            ImageView mCrossButton;
            ImageView mImageInfected;
            TextView mName;
        }

        private ThreatListViewAdapter() {
        }

        public int getCount() {
            return ThreatDetailsWindow.this.mThreatList.size();
        }

        public Object getItem(int position) {
            return ThreatDetailsWindow.this.mThreatList.get(position);
        }

        public long getItemId(int position) {
            return (long) position;
        }

        public int getItemViewType(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ThreatItemViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(ThreatDetailsWindow.this.getContext()).inflate(R.layout.assistant_app_list_item, parent, false);
                holder = new ThreatItemViewHolder();
                holder.mImageInfected = (ImageView) view.findViewById(R.id.detail);
                holder.mCrossButton = (ImageView) view.findViewById(R.id.remove);
                holder.mName = (TextView) view.findViewById(R.id.name);
                view.setTag(holder);
            } else {
                holder = (ThreatItemViewHolder) view.getTag();
            }
            Threat obj = (Threat) getItem(position);
            if (obj != null) {
                ThreatDetailsWindow.this.setItem(obj, holder.mName, holder.mCrossButton, holder.mImageInfected);
            }
            return view;
        }
    }

    public ThreatDetailsWindow(Context context) {
        this(context, null);
    }

    public ThreatDetailsWindow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThreatDetailsWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Flags each selected URI as being removed in the global observer before the delete request is
     * made; it does nothing if the observer is unavailable.
     */
    private void addRemovingThreats() {
        if (this.mSelectedThreatList != null) {
            VSMGlobalObserver observer = VSMGlobalObserver.getInstance(getContext());
            if (observer != null) {
                for (Threat threat : this.mSelectedThreatList) {
                    observer.addRemovingThreat(threat.getInfectedObjUri());
                }
            }
        }
    }

    /**
     * Replaces any earlier selection with just this threat, so a single-row remove never deletes
     * the others. The window closes before the action when an app threat cannot be uninstalled
     * directly by this process.
     */
    private void delete(Threat currentThreat) {
        this.mSelectedThreatList.clear();
        this.mSelectedThreatList.add(currentThreat);
        if (shouldCloseWhenRemove(currentThreat)) {
            Logger.debug(TAG, "should close");
            close();
        }
        takeAction(ActionType.AsyncDelete.getTypeString());
    }

    private void initLoader() {
        this.mLoader = new Runnable() {
            private void loadInfectedObjs(ThreatMgr mgr, List<String> infectedObjUris) {
                List<Threat> allThreats = new LinkedList();
                for (String uri : infectedObjUris) {
                    List<Threat> threats = mgr.getThreatInObject(uri);
                    if (threats != null) {
                        allThreats.addAll(threats);
                    }
                }
                // Sorts ascending by the RecordedTime meta, treating a missing or unparsable value
                // as 0, so such threats come first. For example, times "200", absent and "100"
                // sort as absent, 100, 200, and Collections.sort keeps ties in their input order.
                Collections.sort(allThreats, new Comparator<Threat>() {
                    public int compare(Threat lhs, Threat rhs) {
                        long lTime = 0;
                        long rTime = 0;
                        try {
                            lTime = Long.parseLong(lhs.getMeta("ThreatMeta.RecordedTime"));
                        } catch (Exception e) {
                        }
                        try {
                            rTime = Long.parseLong(rhs.getMeta("ThreatMeta.RecordedTime"));
                        } catch (Exception e2) {
                        }
                        return lTime < rTime ? -1 : lTime > rTime ? 1 : 0;
                    }
                });
                // Hands the sorted list to the UI thread, because mThreatList and the adapter must
                // only change there.
                loadThreatList(allThreats);
            }

            private void loadThreatList(final List<Threat> threats) {
                UiThreadUtils.runOnUiThread(new Runnable() {
                    public void run() {
                        ThreatDetailsWindow.this.mThreatList.clear();
                        ThreatDetailsWindow.this.mThreatList.addAll(threats);
                        ThreatDetailsWindow.this.updateButtons();
                        if (ThreatDetailsWindow.this.mHListAdapter != null) {
                            ThreatDetailsWindow.this.mHListAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            // Does nothing if the threat manager or its infected list is unavailable, leaving
            // mThreatList unchanged. A URI whose threat lookup returns null adds no rows.
            public void run() {
                ThreatMgr tmgr = (ThreatMgr) VirusScanMgr.getInstance(ThreatDetailsWindow.this.getContext()).getVsmMgr("sdk:ThreatMgr");
                if (tmgr != null) {
                    List<String> infectedObjUris = tmgr.getAllInfectedObjList();
                    if (infectedObjUris != null) {
                        loadInfectedObjs(tmgr, infectedObjUris);
                    }
                }
            }
        };
    }

    /**
     * Only an app threat can be rated not high risk, and only when it is PUP or Suspicious and its
     * rating meta does not parse to 4. A null object type, any non-app type, or an app with rating
     * 4 counts as high risk, and an unparsable rating is ignored.
     */
    private boolean isHighRisk(Threat threat) {
        if (threat.getInfectedObjType() == null) {
            return true;
        }
        if (threat.getInfectedObjType().equals(ContentType.APP.getTypeString())) {
            String rating = threat.getMeta("ThreatMeta.McRepRating");
            if (rating != null) {
                try {
                    if (Integer.parseInt(rating) == 4) {
                        return true;
                    }
                } catch (NumberFormatException e) {
                }
            }
            if (threat.getType() == Threat.Type.PUP || threat.getType() == Threat.Type.Suspicious) {
                return false;
            }
            return true;
        }
        return true;
    }

    private void removeRemovingThreats() {
        if (this.mSelectedThreatList != null) {
            VSMGlobalObserver observer = VSMGlobalObserver.getInstance(getContext());
            if (observer != null) {
                for (Threat threat : this.mSelectedThreatList) {
                    observer.removeRemovingThreat(threat.getInfectedObjUri());
                }
            }
        }
    }

    /**
     * For file threats only the part after the last '/' is shown, e.g. "/sdcard/a/b.apk" becomes
     * "b.apk". When no icon is found, the image is cleared.
     */
    private void setItem(Threat threat, TextView name, View crossButton, ImageView image) {
        Drawable icon = ThreatParser.getIcon(getContext(), threat);
        if (icon != null) {
            image.setImageDrawable(icon);
        } else {
            image.setImageDrawable(null);
        }
        String infectedName = threat.getInfectedObjName();
        if (!TextUtils.isEmpty(infectedName) && ContentType.FILE.getTypeString().equals(threat.getInfectedObjType())) {
            int index = infectedName.lastIndexOf("/");
            if (index >= 0 && index < infectedName.length()) {
                infectedName = infectedName.substring(index + 1);
            }
        }
        name.setText(infectedName);
    }

    /**
     * checkPermission returns -1 (PERMISSION_DENIED) when this process lacks DELETE_PACKAGES, so
     * the check is true only for app threats that this process cannot uninstall by itself.
     */
    private boolean shouldCloseWhenRemove(Threat currentThreat) {
        return ContentType.APP.getTypeString().equals(currentThreat.getInfectedObjType()) && (-1 == getContext().checkPermission("android.permission.DELETE_PACKAGES", android.os.Process.myPid(), android.os.Process.myUid()));
    }

    private boolean shouldStartActivity(List<Threat> selectedThreatList) {
        for (Threat threat : selectedThreatList) {
            if (shouldCloseWhenRemove(threat)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null action type, as from the details button, sends nothing. Delete marks the selected
     * URIs as removing and Trust unmarks them, and other types change no marks. The window
     * finishes first if any selected app cannot be uninstalled by this process.
     */
    private void takeAction(String actionType) {
        if (actionType != null) {
            if (ActionType.AsyncDelete.getTypeString().equals(actionType)) {
                addRemovingThreats();
            } else if (ActionType.Trust.getTypeString().equals(actionType)) {
                removeRemovingThreats();
            }
            if (shouldStartActivity(this.mSelectedThreatList)) {
                finish();
            }
            // The Intent only carries data: it goes straight to ThreatProcessor.processThreat and
            // is never started. Its keys must match what processThreat reads.
            Intent intent = new Intent(ACTION_PROCESS_THREAT);
            Bundle b = new Bundle();
            b.putParcelableArrayList(ThreatProcessor.THREATE_LIST, this.mSelectedThreatList);
            b.putString("action_type", actionType);
            intent.putExtras(b);
            new ThreatProcessor().processThreat(getContext(), intent);
        }
    }

    /**
     * Button 1, the trust-all action, is shown only while the list holds at least one threat that
     * isHighRisk rejects. Null entries are skipped, and an empty list hides the button.
     */
    private void updateButtons() {
        boolean hasNonHighRiskThreat = false;
        if (this.mThreatList != null) {
            for (Threat threat : this.mThreatList) {
                if (threat != null && !isHighRisk(threat)) {
                    hasNonHighRiskThreat = true;
                    break;
                }
            }
        }
        if (hasNonHighRiskThreat) {
            setButtonVisible(1);
        } else {
            setButtonGone(1);
        }
    }

    /**
     * Runs the loader on the calling thread. Nothing happens without a context, and an existing
     * adapter is reused, so repeated calls only reload data.
     */
    protected void initListAdapter() {
        if (getContext() != null) {
            if (this.mHListAdapter == null) {
                this.mHListAdapter = new ThreatListViewAdapter();
            }
            this.mLoader.run();
        }
    }

    public void onButtonClick(int buttonIndex) {
        String type = null;
        super.onButtonClick(buttonIndex);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "ButtonOnClickListener " + buttonIndex);
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "mThreatList size is " + this.mThreatList.size());
        }
        // Buttons 0 and 1 act on every listed threat. Button 2 leaves type null, so takeAction
        // below sends nothing; it opens the single threat's details or, for zero or several
        // threats, the full threat list.
        switch (buttonIndex) {
            case 0:
                type = ActionType.AsyncDelete.getTypeString();
                this.mSelectedThreatList.clear();
                this.mSelectedThreatList.addAll(this.mThreatList);
                break;
            case 1:
                type = ActionType.Trust.getTypeString();
                this.mSelectedThreatList.clear();
                this.mSelectedThreatList.addAll(this.mThreatList);
                break;
            case 2:
                if (this.mThreatList.size() == 1) {
                    AlertDetails.showThreat(getContext(), this.mThreatList.get(0), 3);
                } else {
                    Intent intent = InternalIntent.get(getContext(), ACTION_THREAT_LIST);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                    getContext().startActivity(intent);
                }
                finish();
                break;
            default:
                break;
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "mSelectedThreatList size is " + this.mSelectedThreatList.size());
        }
        takeAction(type);
    }

    public void onCreate() {
        // The loader is created before super.onCreate(), so it exists by the time initListAdapter
        // may be called. The trust button starts hidden until a load calls updateButtons.
        initLoader();
        StatusMonitorManager.getInstance(getContext()).registerStatusObserver(2, this);
        super.onCreate();
        setButtonGone(1);
    }

    public void onDestroy() {
        StatusMonitorManager.getInstance(getContext()).unRegisterStatusObserver(2, this);
        super.onDestroy();
    }

    public void onListChildClick(AdapterView<?> adapterView, View view, int childPosition, long id, MotionEvent event) {
        Logger.debug(TAG, "onListChildClick");
        // Positions past the end of mThreatList are ignored, including the click forwarding to the
        // parent class. A tap inside the row's remove icon deletes that threat, while a tap
        // elsewhere opens its details and closes the window.
        if (childPosition < this.mThreatList.size()) {
            ImageView imageView = (ImageView) view.findViewById(R.id.remove);
            Threat currentThreat = this.mThreatList.get(childPosition);
            if (isContainInView(event, imageView)) {
                delete(currentThreat);
            } else {
                AlertDetails.showThreat(getContext(), currentThreat, 3);
                close();
            }
            super.onListChildClick(adapterView, view, childPosition, id, event);
        }
    }

    /**
     * The status value is ignored, so every notification for observer id 2 refreshes the list.
     */
    public void onStatusChange(int status) {
        updateList();
    }
}
