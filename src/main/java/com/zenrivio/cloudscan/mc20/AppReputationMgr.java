package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Reputation manager, it's the prime gateway of reputation functions
 * 
 */
public class AppReputationMgr {
	static final String TAG = "AppReputationMgr";

	/**
	 * The type bits share values with GET_TRUST_REPUTATION and GET_PRIVACY_REPUTATION.
	 */
	public static final int REPUTATION_TYPE_TRUST = 1;
	public static final int REPUTATION_TYPE_PRIVACY = 1 << 1;

	public static final int GET_TRUST_REPUTATION = 1;
	public static final int GET_PRIVACY_REPUTATION = 1 << 1;

	public static final int GET_RISKY_URLS = 1 << 2;
	public static final int GET_RISKY_LIBS = 1 << 3;
	/**
	 * 1|2|4|8 = 15: both reputations plus risky URLs and risky libs.
	 */
	public static final int GET_ALL = GET_TRUST_REPUTATION | GET_PRIVACY_REPUTATION | GET_RISKY_LIBS|GET_RISKY_URLS;

	public static final int GET_RATING_HIGH = 1;
	public static final int GET_RATING_MEDIUM = 1 << 1;
	public static final int GET_RATING_LOW = 1 << 2;
	public static final int GET_RATING_GOOD = 1 << 3;
	public static final int GET_RATING_UNKNOWN = 1 << 4;
	public static final int GET_RATING_ALL = GET_RATING_HIGH | GET_RATING_MEDIUM | GET_RATING_LOW | GET_RATING_GOOD | GET_RATING_UNKNOWN;

	/**
	 * Every rating bit except GET_RATING_UNKNOWN: 1|2|4|8 = 15, against 31 for GET_RATING_ALL.
	 * This selects only records that already have a rating.
	 */
	public static final int GET_RATING_ANALYZED = GET_RATING_ALL & (~GET_RATING_UNKNOWN);

	private static volatile AppReputationMgr sInstance;

	/**
	 * Guards the read-then-insert sequences against the DB so a package is not added twice. Single
	 * reads are not taken under this lock.
	 */
	private final Object SYNC_DB = new Object();
	private CloudReputationDB mDB;

	private ObserverMgr mObserverMgr;

	private Context mContext;

	public interface ReputationObserver {
		/**
		 * ReputationObserver observer, when reputations are changed, client will
		 * get call back
		 * 
		 * @param reputations
		 */
		void onChange(final List<AppReputation> reputations);

		/**
		 * ReputationObserver observer, when reputations are removed
		 * 
		 * @param pkgNames
		 */
		void onRemove(final List<String> pkgNames);
	}

	/**
	 * Keeps privacy and trust observers apart so notifications can follow each type's enabled
	 * state. The same observer may sit in both sets.
	 */
	private class ObserverMgr {
		Set<ReputationObserver> privObservers;
		Set<ReputationObserver> trustObservers;

		ObserverMgr() {
			privObservers = new LinkedHashSet<ReputationObserver>();
			trustObservers = new LinkedHashSet<ReputationObserver>();
		}

		synchronized void add(int flag, ReputationObserver observer) {
			if ((flag & REPUTATION_TYPE_PRIVACY) != 0) {
				privObservers.add(observer);
			}
			if ((flag & REPUTATION_TYPE_TRUST) != 0) {
				trustObservers.add(observer);
			}
		}

		/**
		 * The recipient set is copied under the lock and the callbacks run outside it. An observer
		 * may therefore register or unregister from inside onChange without blocking on this
		 * monitor.
		 */
		void notifyChange(final List<AppReputation> reputations) {
			Set<ReputationObserver> all = null;
			synchronized (this) {
				if (privObservers.size() > 0 || trustObservers.size() > 0) {
					all = new LinkedHashSet<ReputationObserver>();
				} else {
					return;
				}

				// Observers are filtered by what CloudScanManager reports as enabled at notify
				// time, not at registration. The LinkedHashSet makes an observer that is
				// registered for both types get one call: privacy observers first, then trust.
				CloudScanManager cs = CloudScanManager.getInstance(mContext);
				if (cs.isPrivacyReputationEnabled()) {
					for (ReputationObserver r : privObservers) {
						all.add(r);
					}
				}

				if (cs.isTrustReputationEnabled()) {
					for (ReputationObserver r : trustObservers) {
						all.add(r);
					}
				}
				
				if(all == null)
				{
					return;
				}
			}

			if (all.size() > 0) {
				for (ReputationObserver r : all) {
					// A throwing observer is logged and skipped, so the rest are still notified.
					try {
						r.onChange(reputations);
					} catch (Exception e) {
						Logger.error(TAG, "observer wrong!!!", e);
					}
				}
			}
		}

		void notifyRemove(final List<String> pkgNames) {
			Set<ReputationObserver> all = null;
			synchronized (this) {
				if (privObservers.size() > 0 || trustObservers.size() > 0) {
					all = new LinkedHashSet<ReputationObserver>();
				} else {
					return;
				}

				CloudScanManager cs = CloudScanManager.getInstance(mContext);
				if (cs.isPrivacyReputationEnabled()) {
					for (ReputationObserver r : privObservers) {
						all.add(r);
					}
				}

				if (cs.isTrustReputationEnabled()) {
					for (ReputationObserver r : trustObservers) {
						all.add(r);
					}
				}
				
				if(all == null)
				{
					return;
				}
			}

			if (all.size() > 0) {
				for (ReputationObserver r : all) {
					// Unlike notifyChange, exceptions here are not caught. They stop the remaining
					// observers and propagate to removeApp().
					r.onRemove(pkgNames);
				}
			}
		}

		synchronized void remove(ReputationObserver observer) {
			privObservers.remove(observer);
			trustObservers.remove(observer);
		}
	}

	private AppReputationMgr() {

	}

	/**
	 * The instance is created and init() is run once, under the class lock. The volatile field
	 * lets later callers skip the lock.
	 */
	public static final AppReputationMgr getInstance(Context context) {
		if (sInstance == null) {
			synchronized (AppReputationMgr.class) {
				if (sInstance == null) {
					AppReputationMgr instance = new AppReputationMgr();
					instance.init(context);
					sInstance = instance;
				}
			}
		}

		return sInstance;
	}

	private void init(Context context) {
		// The application context is stored, so the singleton does not hold on to the Activity or
		// Service that first called getInstance().
		mContext = context.getApplicationContext();
		mDB = CloudReputationDB.getInstance(context);
		mObserverMgr = new ObserverMgr();

		//check notable app is existing, if not, then remove it's privacy score
		checkNotableAppsExisted();
		//check unnotable app is existing, if not, then remove it's privacy score
		checkUnnotableAppsExisted();
	}
	
	private void checkNotableAppsExisted()
	{
		// This runs synchronously inside the first getInstance() call, while the class lock is
		// held. So that first call pays for a DB read plus one package lookup per notable record.
		List<PrivacyReputation> privacyList = getNotablePrivacy(false);
		if(privacyList != null && privacyList.size() > 0)
		{
			List<String> uninstalledApps = new LinkedList<String>();
			for(PrivacyReputation rep : privacyList)
			{
				String key = rep.pkgName;
				if(isAppExisted(key) == false)
				{
					uninstalledApps.add(key);
				}
			}
			
			if(uninstalledApps.size() > 0)
			{
				mDB.removeReputation(uninstalledApps);
			}
		}
	}

	private void checkUnnotableAppsExisted()
	{
		// Unlike the notable check, the non-notable sweep is deferred to AsyncExecutor, so
		// getInstance() does not wait for it.
		AsyncExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				removeUnexistedUnnotableApps();
			}
		}, 1);
	}
	
	private void removeUnexistedUnnotableApps()
	{
		List<PrivacyReputation> privacyList = getPrivacy(GET_RATING_ALL, false);
		if(privacyList != null && privacyList.size() > 0)
		{
			List<String> uninstalledApps = new LinkedList<String>();
			for(PrivacyReputation rep : privacyList)
			{
				// Only non-notable records are handled here. Notable ones were already swept
				// synchronously in init().
				if(rep.notable == 0)
				{
					if(isAppExisted(rep.pkgName) == false)
					{
						uninstalledApps.add(rep.pkgName);
					}
				}
			}
			
			if(uninstalledApps.size() > 0)
			{
				mDB.removeReputation(uninstalledApps);
			}
		}
	}
	
	/**
	 * Only NameNotFoundException counts as "not installed". Any other package-manager failure
	 * returns true, so the record is kept.
	 */
	private boolean isAppExisted(String packageName)
	{
		PackageManager manager = mContext.getPackageManager();
		try
		{
			manager.getPackageInfo(packageName, 0);
		}catch(PackageManager.NameNotFoundException e)
		{	
			//if the package info can not be got, we think it has been uninstalled
			Logger.debug(TAG, "isAppExist false", e);
			
			return false;
		}
		catch(Exception e)
		{
			Logger.debug(TAG, "Package manager wrong", e);
		}
		
		return true;
	}

	/**
	 * Empties both reputation and configuration data. Observers are not notified.
	 */
	public void clearData() {
		mDB.emptyReputationData();
		mDB.emptyConfigurationData();
	}

	/**
	 * register a reputation observer which will get callback when reputations
	 * are changed or removed. If the certain reputation is disabled, then
	 * callback wouldn't be called though the results are changed
	 * 
	 * @param flag
	 * @param observer
	 */
	public void registerReputationObserver(int flag, ReputationObserver observer) {
		// At least one of the two type bits must be set. Any other bits in flag are ignored.
		if ((flag & (REPUTATION_TYPE_PRIVACY | REPUTATION_TYPE_TRUST)) == 0
				|| observer == null) {
			throw new IllegalArgumentException("The observer is null or the flag is invliad!");
		}
		mObserverMgr.add(flag, observer);

	}

	/**
	 * unregister reputation observer
	 * 
	 * @param observer
	 */
	public void unregisterReputationObserver(ReputationObserver observer) {
		if (observer != null) {
			mObserverMgr.remove(observer);
		}
	}

	List<AppInfo> getAllPendingApps() {
		return mDB.getPendingScanRequest();
	}

	void setPendingApp(List<String> list) {
		mDB.setScanRequestPending(list);
	}

	void setPendingApp(String packageName) {
		mDB.setScanRequestPending(packageName);
	}

	void notifyChange(List<AppReputation> list) {
		mObserverMgr.notifyChange(list);
	}

	void refreshLastUpdateTime(long time) {
		mDB.refreshLastUpdateTime(time);
	}

	void addReputation(AppReputation reputation, boolean needCallback) {
		// Only the DB write is serialized with the read-then-insert paths. Observers are called
		// after the lock is released.
		synchronized (SYNC_DB) {
			mDB.addReputationRecord(reputation);
		}

		if (needCallback) {
			List<AppReputation> reputations = new LinkedList<AppReputation>();
			reputations.add(reputation);
			notifyChange(reputations);
		}
	}

	void removeApp(String packageName) {
		mDB.removeReputation(packageName);
		List<String> list = new ArrayList<String>(1);
		list.add(packageName);
		mObserverMgr.notifyRemove(list);
	}

	void onPkgReplaced(String pkgName, AppInfo newAppInfo) {
		synchronized (SYNC_DB) {
			AppReputation oldApp = mDB.getReputation(pkgName, GET_ALL);

			// If the stored AppInfo equals the new one, the existing reputation is kept. Otherwise
			// the record is overwritten with empty trust and privacy reputations for the new
			// AppInfo.
			if (oldApp != null && oldApp.appInfo != null && oldApp.appInfo.equals(newAppInfo)) {
				//the same app
				return;
			} else {
				AppReputation reputation = new AppReputation();
				reputation.privacyReputation = new PrivacyReputation(pkgName);
				reputation.trustReputation = new TrustReputation(pkgName);
				reputation.appInfo = newAppInfo;
				mDB.addReputationRecord(reputation);
			}
		}
	}

	/**
	 * get trust reputation information of the specified application.If the
	 * trust reputation is not enabled, then don't call this method
	 * 
	 * @param pkgName
	 *            the package name of application
	 * @param checkExistence
	 *            set true to also get the risky URLs
	 * @return trust reputation information
	 */
	public TrustReputation getTrust(String pkgName, boolean checkExistence) {
		if (pkgName == null || pkgName.length() == 0) {
			throw new IllegalArgumentException("pkgName is null or length = 0!");
		}

		// With checkExistence true, the query also asks for GET_RISKY_URLS.
		int flag = checkExistence ? (GET_TRUST_REPUTATION | GET_RISKY_URLS) : GET_TRUST_REPUTATION;

		AppReputation r = mDB.getReputation(pkgName, flag);
		// When there is no record, a pending one is inserted from AppInfoGenerator. The result is
		// null only if no AppInfo can be produced for the package.
		if (r == null) {
			r = checkAndAddMissApp(pkgName);
		}

		// A record with no trust part yields a fresh TrustReputation(pkgName). That object is not
		// written to the DB.
		return r != null ? (r.trustReputation != null ? r.trustReputation
				: new TrustReputation(pkgName)) : null;

	}

	/**
	 * get trust reputations matching the flag.If the
	 * trust reputation is not enabled, then don't call this method
	 * 
	 * @param flag
	 *            Filter flag,like GET_RATING_HIGH.If you want to
	 *            get all the waiting apps,then just set flag =
	 *            GET_RATING_UNKNOWN.If you want to get all the records,
	 *            then set flag = GET_RATING_ALL
	 * @param dontCheckExisting
	 *            wether need to check if the app is existed or not, set true if
	 *            you want to add all waiting apps
	 * @return a list of trust reputation
	 */
	public List<TrustReputation> getTrust(int flag,
			boolean dontCheckExisting) {
		// At least one of the five rating bits must be set. GET_RATING_UNKNOWN alone selects
		// records still waiting for a rating.
		if ((flag & GET_RATING_ALL) == 0) {
			throw new IllegalArgumentException("Invalid flag!");
		}

		return mDB.getTrustReputaion(flag,
				dontCheckExisting);
	}

	/**
	 * get the count of trust reputation. If the trust reputation is not
	 * enabled, then don't call this method.This function don't check notable
	 * records
	 * 
	 * @param flag
	 *            like GET_RATING_HIGH.If you want to get all the
	 *            records, then set flag = GET_RATING_ALL
	 * @return count of trust reputation matched the flag.If error happens,then
	 *         the return value will be < 0
	 */
	public long getTrustCount(int flag) {
		if ((flag & GET_RATING_ALL) == 0) {
			throw new IllegalArgumentException("Invalid flag!");
		}

		return mDB.getTrustCount(flag);
	}

	/**
	 * get privacy reputation information of the specified application.If the
	 * privacy reputation is not enabled, then don't call this method
	 * 
	 * @param pkgName
	 *            the package name of application
	 * @param checkExistence
	 *            set true to also get the risky libs
	 * @return privacy reputation information
	 */
	public PrivacyReputation getPrivacy(String pkgName, boolean checkExistence) {
		if (pkgName == null || pkgName.length() == 0) {
			throw new IllegalArgumentException("pkgName is null or length = 0!");
		}

		// With checkExistence true, the query also asks for GET_RISKY_LIBS.
		int flag = checkExistence ? (GET_PRIVACY_REPUTATION | GET_RISKY_LIBS) : GET_PRIVACY_REPUTATION;
		
		AppReputation r = mDB.getReputation(pkgName, flag);

		if (r == null) {
			r = checkAndAddMissApp(pkgName);
		}

		// A record with no privacy part yields a fresh PrivacyReputation(pkgName). That object is
		// not written to the DB.
		return r != null ? (r.privacyReputation != null ? r.privacyReputation
				: new PrivacyReputation(pkgName)) : null;
	}

	/**
	 * get privacy reputation of the specified conditions.If the privacy
	 * reputation is not enabled, then don't call this method
	 * 
	 * @param flag
	 *            Filter flag,like GET_RATING_HIGH.If you want to
	 *            get all records,then just set flag = GET_RATING_ALL
	 * @param checkExistence
	 *            wether need to check if the app is existed or not, . set true
	 *            if you want to add all waiting apps
	 * @return a list of PrivacyReputation
	 */
	public List<PrivacyReputation> getPrivacy(int flag,
			boolean checkExistence) {
		if ((flag & GET_RATING_ALL) == 0) {
			throw new IllegalArgumentException("Invalid flag!");
		}

		return mDB.getPrivacyReputaion(flag,
				checkExistence);
	}

	/**
	 * get the count of privacy reputation. If the privacy reputation is not
	 * enabled, then don't call this method
	 * 
	 * @param flag
	 *            like GET_RATING_HIGH.If you want to get all the
	 *            records, then set flag = GET_RATING_ALL
	 * @return count of privacy reputation matched the flag. If error happens,
	 *         then the return value will be < 0
	 */
	public long getPrivacyCount(int flag) {
		if ((flag & GET_RATING_ALL) == 0) {
			throw new IllegalArgumentException("Invalid flag!");
		}

		return mDB.getPrivacyCount(flag);
	}

	/**
	 * get reputation information of the specified application
	 * 
	 * @param pkgName
	 *            package name of the application
	 * @param flag
	 *            like GET_ALL . If you want to get all the information
	 *            of the certain application and add it to database if it's not
	 *            existed
	 * @return reputation information
	 */
	public AppReputation getReputaion(String pkgName, int flag) {
		if (pkgName == null || pkgName.length() == 0
				|| (flag & GET_ALL) == 0) {
			throw new IllegalArgumentException("Invalid parameter!");
		}

		AppReputation r = mDB.getReputation(pkgName, flag);
		if (r == null) {
			r = checkAndAddMissApp(pkgName);
		}

		return r;
	}

	/**
	 * get all the reputations
	 * 
	 * @return all reputations
	 */
	public List<AppReputation> getReputaion() {
		return mDB.getAllReputation(GET_ALL);
	}

	/**
	 * get reputation information of the specified applications
	 * 
	 * @param reqList
	 *            list of package names
	 * @param flag
	 * @return reputation information
	 */
	public List<AppReputation> getReputaion(List<String> reqList, int flag) {
		if (reqList == null || reqList.size() == 0
				|| (flag & GET_ALL) == 0) {
			throw new IllegalArgumentException("Invalid parameter!");
		}

		List<AppReputation> reputations = mDB.getReputation(reqList, flag);

		// A short result can also come from duplicate names. For example, reqList [a, b, a] with
		// DB rows [a, b] gives 2 < 3. pkgSet is then {a, b}, both are removed below, and nothing
		// is appended.
		if (reputations == null || reputations.size() < reqList.size()) {
			// Check if one or more than one packages are not in DB
			Set<String> pkgSet = new HashSet<String>(reqList);
			if ((reputations != null) && (reputations.size() > 0)) {
				// Discard duplicated item
				Iterator<String> it = pkgSet.iterator();
				while (it.hasNext()) {
					String item = it.next();
					for (AppReputation resItem : reputations) {
						// Matching uses appInfo.pkgName, so every returned record must carry an
						// AppInfo.
						if (item.equals(resItem.appInfo.pkgName)) {
							it.remove();
							break;
						}
					}
				}
			}

			// Packages for which no AppInfo can be produced are dropped. The returned list can
			// therefore still be shorter than reqList.
			List<AppReputation> tmpList = checkAndAddMissApp(pkgSet);
			if (reputations == null) {
				// DB is empty, just use tmpList as returned reputation
				reputations = tmpList;
			}
			else {
				// Duplicated items were discarded above, just append the rest
				for (AppReputation item : tmpList) {
					reputations.add(item);
				}
			}
		}
		return reputations;
	}

	/**
	 * if not found in database, then add it into database directly and make it
	 * as PENDING!!!!
	 * 
	 * @param packageName
	 * @return
	 */
	private AppReputation checkAndAddMissApp(String packageName) {
		// The lookup is repeated under SYNC_DB so two concurrent callers cannot both insert a
		// record for the same package. A newly created record carries only appInfo.
		synchronized (SYNC_DB) {
			AppReputation reputation = mDB.getReputation(packageName, GET_ALL);

			if (reputation == null) {
				AppInfoGenerator appGen = AppInfoGenerator
						.getInstance(mContext);
				AppInfo appInfo = appGen.getAppInfo(packageName);
				if (appInfo != null) {
					reputation = new AppReputation();
					reputation.appInfo = appInfo;
					mDB.addReputationRecord(reputation);
				}
			}

			return reputation;
		}
	}

	/**
	 * if not found in database, then add it into database directly and make it
	 * as PENDING!!!!
	 * 
	 * @param packageNames
	 * @return
	 */
	private List<AppReputation> checkAndAddMissApp(Set<String> packageNames) {
		List<AppReputation> reputations = new ArrayList<AppReputation>(
				packageNames.size());

		for (String pkgName : packageNames) {
			// The lock is taken per package rather than around the whole loop, so other DB writers
			// can run between packages.
			synchronized (SYNC_DB) {
				AppReputation reputation = mDB.getReputation(pkgName, GET_ALL);

				if (reputation == null) {
					AppInfoGenerator appGen = AppInfoGenerator
							.getInstance(mContext);
					AppInfo appInfo = appGen.getAppInfo(pkgName);
					if (appInfo != null) {
						reputation = new AppReputation();
						reputation.appInfo = appInfo;
						reputations.add(reputation);

						mDB.addReputationRecord(reputation);
					}
				} else {
					// A record that appeared since the caller's query, for example one inserted
					// concurrently, is returned as is rather than duplicated.
					reputations.add(reputation);
				}
			}
		}

		return reputations;
	}

	/**
	 * get the notable privacy list
	 * 
	 * @param dontCheckExisting
	 *            whether to skip checking that the apps still exist
	 * @return notable privacy list
	 */
	public List<PrivacyReputation> getNotablePrivacy(boolean dontCheckExisting) {
		List<PrivacyReputation> privacyList = mDB.getNotablePrivacyReputaion(dontCheckExisting);
		return privacyList;
	}

	/**
	 * get the count of notable privacy list
	 * 
	 * @return count of notable privacy list
	 */
	public long getNotablePrivacyCount() {
		return mDB.getNotablePrivacyReputaionCount();
	}
	
	/**
	 * get the risky ULRs in the specific apk. Note, even the privacy reputation is not enabled, this method
	 * can still be called to get the risky ULRs.
	 * 
	 * @param pkgName
	 * @return
	 */
	public List<RatingURL> getRiskURL(String pkgName) {
		if (pkgName == null || pkgName.length() == 0) {
			throw new IllegalArgumentException("pkgName is null or length = 0!");
		}
		
		return mDB.getRatingURL(pkgName);
	}
	
	/**
	 * get the risky libs in the specific apk. Note, even the privacy reputation is not enabled, this method
	 * can still be called to get the risky libs.
	 * 
	 * @param pkgName
	 * @return
	 */
	public List<RiskyLib> getRiskLib(String pkgName)
	{
		if (pkgName == null || pkgName.length() == 0) {
			throw new IllegalArgumentException("pkgName is null or length = 0!");
		}
		
		return mDB.getRiskLib(pkgName);
	}
	
	/**
	 * Check if we need to download the new locale reputation
	 * @param flag Reputation flag.If the reputation type is disabled, it would be ignored. 
	 */
	public void checkLocale(int flag) {
		// CHECK_ALL_LOCALE is 3, covering both the trust and privacy bits. Any flag that has
		// neither bit is rejected.
		if((flag & (CHECK_ALL_LOCALE)) == 0) {
			throw new IllegalArgumentException();
		}
		
		List<AppReputation> list = mDB.getAllReputation(GET_ALL);
		if(list != null) {
			List<String> updateList = new LinkedList<String>();
			for(AppReputation item : list) {
				if(needUpdateLocale(item, flag)) {
					// Every stored record is expected to have an AppInfo, because its package name
					// is taken from there.
					updateList.add(item.appInfo.pkgName);
				}
			}
			
			if (!updateList.isEmpty()) {
				CloudScanner scanner = CloudScanManager.getInstance(mContext).getScanner();
				CloudScanner.CloudScanConfig config = new CloudScanner.CloudScanConfig();
				// Only the listed packages are rescanned; the scan is not forced for all of them.
				config.forceUpdateAll = false;
				if(scanner != null) {
					// A scan failure here is only logged, so checkLocale never throws once its
					// arguments pass validation.
					try {
						scanner.scan(updateList, config, null);
					} catch (Exception e) {
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "Can not scan when update locale because cloudScan is disabled!");
                        }
					}
				}
			}
		}
	}

	private boolean needUpdateLocale(AppReputation reputation, int flag) {
		boolean needUpdate = false;
		CloudScanManager mgr = CloudScanManager.getInstance(mContext);
		// Nothing is rescanned while CloudScanManager is disabled, whatever the flag says.
		if (mgr.isEnabled() == false) {
			return false;
		}		

		// Both bits set means either type may trigger a rescan. Otherwise the trust bit takes
		// precedence, and the privacy check runs only when the trust bit is clear.
		if((flag & CHECK_ALL_LOCALE) == CHECK_ALL_LOCALE) {
			if ((mgr.isTrustReputationEnabled() && 
					reputation.trustReputation != null &&
					reputation.trustReputation.needNewLocale(mContext)) || (mgr.isPrivacyReputationEnabled() &&
					reputation.privacyReputation != null &&	reputation.privacyReputation.needNewLocale(mContext))) {
				needUpdate = true;
			}
		} else {
			if((flag & CHECK_TRUST_LOCALE) == CHECK_TRUST_LOCALE) {
				if(mgr.isTrustReputationEnabled() && 
						reputation.trustReputation != null &&
						reputation.trustReputation.needNewLocale(mContext)) {
					needUpdate = true;
				}
			} else {
				if(mgr.isPrivacyReputationEnabled() &&
						reputation.privacyReputation != null &&
						reputation.privacyReputation.needNewLocale(mContext)) {
					needUpdate = true;
				}
			}
		}
		return needUpdate;
	}
	
	/**
	 * Check if we need to download the new locale reputation
	 * @param pkgName Package name
	 * @param flag Reputation flag.If the reputation type is disabled, it would be ignored. 
	 */
	public void checkLocale(String pkgName, int flag) {
		if((flag & (CHECK_ALL_LOCALE)) == 0 ||
				pkgName == null ||
				pkgName.length() == 0) {
			throw new IllegalArgumentException();
		}
		
		AppReputation item = mDB.getReputation(pkgName, GET_ALL);
		if(item != null) {
			if(needUpdateLocale(item, flag)) {
				CloudScanner scanner = CloudScanManager.getInstance(mContext).getScanner();
				if(scanner != null) {
					try {
						scanner.scan(pkgName, null);
					} catch (Exception e) {
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "Can not scan when update locale because cloudScan is disabled!");
                        }
					}
				}
			}
		}
	}
	
	/**
	 * Check if we need to download the new locale reputation
	 * @param reputations
	 */
	public void checkLocale(List<? extends BaseReputation> reputations) {
		CloudScanManager mgr = CloudScanManager.getInstance(mContext);
		if (mgr.isEnabled() == false ||
				reputations == null) {
			return;
		}
		
		List<String> updateList = new LinkedList<String>();
		for(BaseReputation item : reputations) {
			// Without a flag, the type is decided by the item's class. Items that are neither
			// TrustReputation nor PrivacyReputation are skipped. A package appears twice if both
			// of its reputations need a new locale.
			if(item.needNewLocale(mContext)) {
				if((item instanceof TrustReputation &&
						mgr.isTrustReputationEnabled())
						|| (item instanceof PrivacyReputation &&
						mgr.isPrivacyReputationEnabled())) {
					updateList.add(item.pkgName);
				}
			}
		}

		if (!updateList.isEmpty()) {
			CloudScanner scanner = CloudScanManager.getInstance(mContext).getScanner();
			CloudScanner.CloudScanConfig config = new CloudScanner.CloudScanConfig();
			config.forceUpdateAll = false;
			if(scanner != null) {
				try {
					scanner.scan(updateList, config, null);
				} catch (Exception e) {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG, "Can not scan when update locale because cloudScan is disabled!");
                    }
				}
			}
		}
	}
	
	
	/**
	 * Check only trust locale
	 */
	public static final int CHECK_TRUST_LOCALE = 1;
	/**
	 * Check only privacy locale
	 */
	public static final int CHECK_PRIVACY_LOCALE = 2;
	/**
	 * Check all locale
	 */
	public static final int CHECK_ALL_LOCALE = 3;
}
