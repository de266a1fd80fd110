/*
 * Serves privacy reputation data from the cloud scan reputation store to the privacy feature, as
 * one manager per process. Queries go to CloudScanManager's AppReputationMgr, and the risky and
 * notable lists are then filtered to drop packages kept in AppPrivacyDB. The constructor
 * subscribes to config changes, init subscribes to cloud reputation updates, and deinit clears the
 * local listeners and drops that cloud subscription. Cloud callbacks run on AsyncExecutor, tidy
 * the kept list in AppPrivacyDB and pass the changes to the registered
 * PrivacyReputationChangedListeners under SYNC_LISTENER.
 */
package com.zenrivio.AppPrivacy.reputation;

import android.content.Context;

import com.intel.android.concurrent.AsyncExecutor;
import com.zenrivio.AppPrivacy.config.PrivacyConfigChangedListener;
import com.zenrivio.AppPrivacy.config.PrivacyConfigMgr;
import com.zenrivio.AppPrivacy.db.AppPrivacyDB;
import com.zenrivio.AppPrivacy.sdk.AppPrivacyMgr;
import com.zenrivio.cloudscan.mc20.AppReputation;
import com.zenrivio.cloudscan.mc20.AppReputationMgr;
import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.cloudscan.mc20.PrivacyReputation;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class PrivacyReputationMgr implements PrivacyConfigChangedListener, AppReputationMgr.ReputationObserver
{

    private Context mContext = null;
    /**
     * Single shared instance, created lazily inside getInstance while holding SYNC_REPUMGR.
     */
    private static PrivacyReputationMgr mInstance = null;
    /**
     * Guards mRepuListeners for register, unregister, both notify methods and the clear in deinit.
     */
    private static Object SYNC_LISTENER = new Object();
    private static final Object SYNC_REPUMGR = new Object();
    /**
     * Holds no duplicates, because registerReputationChangedListener checks contains before
     * adding.
     */
    private List<PrivacyReputationChangedListener> mRepuListeners = new LinkedList<PrivacyReputationChangedListener>();

    private PrivacyReputationMgr(Context context) {
        // Keeping the application context stops the long-lived singleton from holding the
        // shorter-lived context it was given.
        mContext = context.getApplicationContext();
        registerConfigChangeListener();
    }

    /**
     * A null context only matters on the first call: it returns null and creates nothing, while
     * later calls return the existing instance whatever context they pass.
     */
    public static PrivacyReputationMgr getInstance(Context context) {
        synchronized (SYNC_REPUMGR) {
            if (mInstance == null) {
                if (null == context)
                    return null;

                mInstance = new PrivacyReputationMgr(context);
            }

            return mInstance;
        }
    }

    public void init() {
        registerCloudScanRepuObserver();
    }

    public void deinit() {
        synchronized (SYNC_LISTENER) {
            mRepuListeners.clear();
        }
        unregisterCloudScanRepuObserver();
    }

    /**
     * The argument is passed on as a rating mask (getRiskyCount hands it its mask), and the long
     * count is narrowed to int.
     */
    public int getCount(int count) {
        long result = CloudScanManager.getInstance(mContext)
                                      .getAppReputationMgr()
                                      .getPrivacyCount(count);
        return (int) result;
    }

    public void cleanReputationDate() {
        CloudScanManager.getInstance(mContext)
                .getAppReputationMgr()
                .clearData();

    }

    /**
     * Counts the notable entries that remain after kept packages are removed, and gives 0 when the
     * cloud store returns null.
     */
    public int getNotablePrivacyCount() {

        List<PrivacyReputation> notablePrivacies = getNotablePrivacy(false);
        int size = (null == notablePrivacies) ? 0 : notablePrivacies.size();

        return size;
    }

    public List<PrivacyReputation> getPrivacyReputation(int ratingMask, boolean fromOss) {
        return CloudScanManager.getInstance(mContext)
                .getAppReputationMgr()
                .getPrivacy(ratingMask, fromOss);
    }

    /**
     * Always queries with a second argument of true, whereas getKeptCount passes false for the
     * same lookup.
     */
    public PrivacyReputation getPrivacyReputation(String pkg) {
        return CloudScanManager.getInstance(mContext)
                .getAppReputationMgr()
                .getPrivacy(pkg, true);
    }

    /**
     * Builds the mask by falling through the cases: level 1 gives 8|0x10|4|1 = 0x1D, level 0 gives
     * 0x15, level 2 gives 5, level 4 gives 1, and any other level leaves 0, which is still passed
     * to getCount.
     */
    public int getRiskyCount() {
        int mask = 0;
        // Each risk level also includes the masks of the levels listed after it.
        switch (AppPrivacyMgr.getInstance(mContext).getRiskLevel()) {
        case 1:
            mask |= 8;
            // $FALL-THROUGH$
        case 0:
            mask |= 0x10;
            // $FALL-THROUGH$
        case 2:
            mask |= 4;
            // $FALL-THROUGH$
        case 4:
            mask |= 1;
            break;
        default:
            break;
        }
        return getCount(mask);
    }

    private void unregisterCloudScanRepuObserver() {
        CloudScanManager.getInstance(mContext)
                .getAppReputationMgr()
                .unregisterReputationObserver(this);

    }

    private void registerCloudScanRepuObserver() {
        // Makes this object receive onChange and onRemove from the cloud reputation manager until
        // unregisterCloudScanRepuObserver runs in deinit.
        CloudScanManager.getInstance(mContext)
                .getAppReputationMgr()
                .registerReputationObserver(2, this);

    }

    /**
     * Uses the same fall-through mask as getRiskyCount, then removes kept packages, so the count
     * and this list can differ by the number of kept risky apps.
     */
    public List<PrivacyReputation> getRiskyReputation(boolean fromOss) {
        int mask = 0;
        // Each risk level also includes the masks of the levels listed after it.
        switch (AppPrivacyMgr.getInstance(mContext).getRiskLevel()) {
        case 1:
            mask |= 8;
            // $FALL-THROUGH$
        case 0:
            mask |= 0x10;
            // $FALL-THROUGH$
        case 2:
            mask |= 4;
            // $FALL-THROUGH$
        case 4:
            mask |= 1;
            break;
        default:
            break;
        }
        
        List<PrivacyReputation> repList = CloudScanManager.getInstance(mContext)
                                      .getAppReputationMgr()
                                      .getPrivacy(mask, fromOss);
        // A null result from the store is returned unchanged, so callers must handle null as well
        // as an empty list.
        if(null == repList) return null;
        List<String> pkgs = AppPrivacyDB.getInstance(mContext).getKeptList();
        // With no kept packages the list from the store is returned without filtering.
        if(null == pkgs || 0 == pkgs.size()) return repList;
        // The iterator's remove edits the list object returned by getPrivacy in place, and each
        // contains call scans the whole kept list.
        Iterator<PrivacyReputation> iterator = repList.iterator();
        while(iterator.hasNext()){
            PrivacyReputation reputation = iterator.next();
            if(pkgs.contains(reputation.pkgName)){
                iterator.remove();
            }

        }
        return repList;
    }
    
    /**
     * Applies the same kept-package filter as getRiskyReputation, but to the store's notable list.
     */
    public List<PrivacyReputation> getNotablePrivacy(boolean fromOss){
        List<PrivacyReputation> repList = CloudScanManager.getInstance(mContext)
                                      .getAppReputationMgr()
                                      .getNotablePrivacy(fromOss);
        if(null == repList) return null;
        List<String> pkgs = AppPrivacyDB.getInstance(mContext).getKeptList();
        if(null == pkgs || 0 == pkgs.size()) return repList;
        Iterator<PrivacyReputation> iterator = repList.iterator();
        while(iterator.hasNext()){
            PrivacyReputation reputation = iterator.next();
            if(pkgs.contains(reputation.pkgName)){
                iterator.remove();
            }

        }
        return repList;
    }
    
    private void registerConfigChangeListener() {
        PrivacyConfigMgr.getInstance(mContext)
                        .registerConfigChangedListener(this);
    }
    
    /**
     * Always returns true, and a listener that is already registered is left as it is.
     */
    public boolean registerReputationChangedListener(
            PrivacyReputationChangedListener listener)
    {
        synchronized (SYNC_LISTENER) {
            if(!mRepuListeners.contains(listener)){
                mRepuListeners.add(listener);
            }
        }

        return true;
    }

    public boolean unregisterReputationChangedListener(
            PrivacyReputationChangedListener listener)
    {
        synchronized (SYNC_LISTENER) {
            if(mRepuListeners.contains(listener)){
                mRepuListeners.remove(listener);
            }            
        }

        return true;
    }


    @Override
    public void onConfigChanged(String key) {
        if (key.equals("apconfig_risk_level")) {

        }

    }

    /**
     * Skips null or empty package names and removes every remaining name from AppPrivacyDB with a
     * separate call.
     */
    private void removeUninstalledFromDB(List<String>removedPkgs){
        if(null == removedPkgs) return;
        if(0 == removedPkgs.size())return;
        for(String pkg:removedPkgs){
            if(null != pkg && pkg.length() >0){
                AppPrivacyDB.getInstance(mContext).remove(pkg);
            }
        }
    }
    @Override
    public void onRemove(final List<String> removedRep) {

        // The database cleanup runs before listeners are told, so a listener that reads
        // AppPrivacyDB no longer finds the removed packages there.
        AsyncExecutor.execute(new Runnable() {

            @Override
            public void run() {
                removeUninstalledFromDB(removedRep);
                notifyReputationRemoved(removedRep);
            }
            
        });


    }

    @Override
    public void onChange(final List<AppReputation> changedRep) {
        // Null or empty updates are dropped before any background work is scheduled.
        if (null == changedRep)return;
        if (0 == changedRep.size()) return;
        AsyncExecutor.execute(new Runnable() {

            @Override
            public void run() {
                List<PrivacyReputation> privRepRep = convertFromAppToPrivacy(changedRep);
                // Unlike onRemove, listeners are notified here before the kept list is cleaned up.
                notifyReputationChange(privRepRep);
                for(PrivacyReputation priv : privRepRep){
                    // convertFromAppToPrivacy copies privacyReputation as is, so entries can be
                    // null.
                    if(null == priv )continue;
                    // A kept package is taken out of the kept list once it is white-listed
                    // (whiteListed 1) or no longer notable (notable 0). For example, an entry with
                    // whiteListed 0 and notable 0 for a kept package is removed.
                    if(priv.whiteListed == 1 || priv.notable == 0){
                        if(AppPrivacyDB.getInstance(mContext).isKept(priv.pkgName)){
                            AppPrivacyDB.getInstance(mContext).remove(priv.pkgName);
                        }
                        
                    }
                }
            }

            
        });

    }


    private void notifyReputationChange(List<PrivacyReputation> privReps){
        // Listeners run while the lock is held and the list is being walked, so a callback must
        // not register or unregister a listener from inside the call.
        synchronized(SYNC_LISTENER){
            for(PrivacyReputationChangedListener listener : mRepuListeners){
                listener.onPrivacyReputationChanged(privReps);
            }
        }
    }

    private void notifyReputationRemoved(List<String> removedPkgs){
        synchronized(SYNC_LISTENER){
            for(PrivacyReputationChangedListener listener : mRepuListeners){
                listener.onPrivacyReputationRemoved(removedPkgs);
            }
        }
    }    

    /**
     * Produces one output entry for each input entry, in the same order.
     */
    private List<PrivacyReputation> convertFromAppToPrivacy(
            List<AppReputation> appRepList)
    {
        List<PrivacyReputation> retList = new LinkedList<PrivacyReputation>();

        for (AppReputation app : appRepList) {
            retList.add(app.privacyReputation);
        }

        return retList;
    }

    /**
     * A keptFlag of 0 counts every kept package. Any other flag counts kept packages whose rating
     * shares a bit with it: with rating 0x14, flag 4 counts the package and flag 8 does not.
     * Packages with no privacy record are skipped.
     */
    private int getKeptCount(int keptFlag) {
        List<String> keptList = AppPrivacyDB.getInstance(mContext)
                                            .getKeptList();
        if (keptList == null || 0 == keptList.size())
            return 0;

        // return all kept applications
        if (keptFlag == 0) {
            return keptList.size();
        }

        int count = 0;
        for (String pkg : keptList) {
            PrivacyReputation privacy = CloudScanManager.getInstance(mContext)
                                                        .getAppReputationMgr()
                                                        .getPrivacy(pkg, false);
            if (privacy == null)
                continue;

            if ((privacy.rating & keptFlag) != 0) {
                ++count;
            }
        }

        return count;
    }

}
