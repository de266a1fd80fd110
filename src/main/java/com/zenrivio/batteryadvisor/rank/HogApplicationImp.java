/*
 * Estimates, for each running user app, how many minutes of battery closing it would save, and
 * ranks the apps by that gain. getRunningApps collects non-system, non-allow-listed packages.
 * getBatteryInfo drops duplicate packages, looks each one up in the cloud drain table and keeps
 * only those that calculateAppExtendTime accepts. rankList sorts that list by saving. It falls
 * back to a CPU-time list sorted by CPU usage when cloud lookup is off, the battery level is 0 or
 * below, or no app qualifies. getHogAppsCount gathers the same way but filters instead of sorting
 * and returns only a count.
 */
package com.zenrivio.batteryadvisor.rank;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.batteryadvisor.clouddata.CloudAppsData;
import com.zenrivio.batteryadvisor.clouddata.DataFromCloudTable;
import com.zenrivio.batteryadvisor.rank.utils.ApplicationManagement;
import com.zenrivio.batteryadvisor.rank.utils.ShareFile;
import com.zenrivio.batteryadvisor.storage.BaStorageAgent;
import com.zenrivio.batteryoptimize.app.AppRemainTime;
import com.zenrivio.remaintimelib.BatteryRemainTime;
import com.zenrivio.runningappinfo.RuningProcessInfo;
import com.zenrivio.runningappinfo.RunningProcessReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Ranks the running apps that drain the battery.
 *
 */

public class HogApplicationImp implements HogApplication {
	private static final String TAG = "HogApplicationImp";

	/**
	 * Uses a conservative cloud drain rate, mean minus 0.75 standard deviations. The app's rating
	 * picks the stored reference rate: high below 3, mid from 3 to under 4, low otherwise. The
	 * result is vdCloud*percent/(ref*(ref-vdCloud)), truncated to int. Example: mean 5, stddev 4,
	 * rating 2 gives vdCloud 2; with vdHight 4, vx is 2, so at 60% the result is 2*60/(4*2) = 15.
	 * It returns -1 when the gain falls outside the band allowed for the battery level.
	 */
	private int calculateAppExtendTime(Context context,long remainTime, int percent, CloudAppsData cloudData){

		// remainTime is divided by 60000, so it is read as milliseconds and the caps below are in
		// minutes.
		double remainTimeMinutes = remainTime/(double)60000;

		double vdCloud = cloudData.getMeanDelta() - cloudData.getDeltaStdDev() * 0.75;
		double vdHight = ShareFile.getFloatPreferences(context,"drain_rate_hight");
		double vdMid = ShareFile.getFloatPreferences(context,"drain_rate_mid");
		double vdLow = ShareFile.getFloatPreferences(context,"drain_rate_low");
		double vx;
		int extendTime=0;
		if(cloudData.getRating()<3){
			vx = vdHight - vdCloud ;
			if(Logger.isLoggable("HogApplicationImp", Log.DEBUG)){
				Logger.d("extendTime", "extendTime1="+extendTime+";cloudRate="+vdCloud+";vdHight="+vdHight+";vx="+vx+";mean="+cloudData.getMeanDelta()+";cloudData.getRating()="+cloudData.getRating());
			}
			extendTime = (int) (vdCloud * (percent/(vdHight*vx)));
		}else if(cloudData.getRating()<4){
			vx = vdMid - vdCloud ;
			if(Logger.isLoggable("HogApplicationImp", Log.DEBUG)){
				Logger.d("extendTime", "extendTime2="+extendTime+";cloudRate="+vdCloud+";vdHight="+vdHight+";vx="+vx+";mean="+cloudData.getMeanDelta()+";cloudData.getRating()="+cloudData.getRating());
			}
			extendTime = (int) (vdCloud * (percent/(vdMid*vx)));
		}else{
			vx = vdLow - vdCloud ;
			if(Logger.isLoggable("HogApplicationImp", Log.DEBUG)){
				Logger.d("extendTime", "extendTime3="+extendTime+";cloudRate="+vdCloud+";vdHight="+vdHight+";vx="+vx+";mean="+cloudData.getMeanDelta()+";cloudData.getRating()="+cloudData.getRating());
			}
			extendTime = (int) (vdCloud * (percent/(vx*vdLow)));
		}
		
		// Lower battery allows a larger share of remaining time. At 50% or above the gain must be
		// over 1 and at most 30% of it. From 15% it must be over 0 and at most 50%. Below 15% the
		// cap is 90%. Example: 600000 ms is 10 minutes, so at 60% only 2 or 3 minutes pass and 15
		// gives -1.
		if (percent>=50) {
			if (extendTime>1&&extendTime<=remainTimeMinutes*(0.3)) {
				return extendTime;
			}else {
				return -1;
			}
		}else if (percent>=15) {
			if (extendTime>0&&extendTime<=remainTimeMinutes*(0.5)) {
				return extendTime;
			}else {
				return -1;
			}
		}else {
			if (extendTime>0&&extendTime<=remainTimeMinutes*(0.9)) {
				return extendTime;
			}else {
				return -1;
			}
		}
	}



	/**
	 * Get hog app list for Ranking list from the cloud data of the running apps.
	 *
	 * @param percent current battery level
	 * @return
	 */
	private List<BatterySipper> getBatteryInfo(Context context,int percent) {
		// Only apps with cloud data, a positive mean drain and a positive extend time reach this
		// list.
		List<BatterySipper> batteryHogList = new ArrayList<BatterySipper>();
		DataFromCloudTable dataFromCloudTable= new DataFromCloudTable(context.getApplicationContext());
		List<BatterySipper> list = getRunningApps(context);
		List<String> calculatedPackages=new ArrayList<String>();
		// Keeps the first entry for each package name and removes later repeats, so each package
		// is looked up and ranked once.
		Iterator<BatterySipper> iterator = list.iterator();
		while (iterator.hasNext()) {
			BatterySipper info = iterator.next();
			if(calculatedPackages!=null&&calculatedPackages.contains(info.getPackageName())){
				iterator.remove();
				continue;
			}
			calculatedPackages.add(info.getPackageName());
		}

		for (BatterySipper info : list) {
			CloudAppsData cloudAppsData = dataFromCloudTable.queryByPackageName(info.getPackageName());
			if (cloudAppsData !=null) {
				// Every package found in the cloud table is reported as launched, even if it is
				// later dropped for a non-positive drain or extend time.
				AppRemainTime.getInstance(context).appLanuched(cloudAppsData.getPackagename());
				if (cloudAppsData.getMeanDelta() > 0) {
					// The remaining time is read again for each app and truncated to int before it
					// is used as milliseconds.
					int remainTime = (int) BatteryRemainTime.getInstance(
							context).getBatteryRemainingTime();
					if(Logger.isLoggable("HogApplicationImp", Log.DEBUG)){
						Logger.d("extendTime", "remainTime:"+remainTime+";cloudData.getMeanDelta():"+cloudAppsData.getMeanDelta()+";level:"+percent);
					}
					int extendTime=calculateAppExtendTime(context,remainTime, percent, cloudAppsData);
					if(Logger.isLoggable("HogApplicationImp", Log.DEBUG)){
						Logger.d("extendTime", "extendTime:"+extendTime+";packagename:"+info.getPackageName());
					}
					if (extendTime>0) {
						// The app's rating and mean drain are copied onto the sipper so the ranked
						// entry carries the values behind its score.
						info.setExtendTime(extendTime);
						if(Logger.isLoggable("HogApplicationImp", Log.DEBUG)){
							Logger.d("extendTime", "extendTime:"+extendTime+";packagename:"+info.getPackageName());
						}
						info.setRating(cloudAppsData.getRating());
						info.setBatteryPercent(cloudAppsData.getMeanDelta());
						batteryHogList.add(info);
					}
				}

			}
		}
		return batteryHogList;
	}

	private List<BatterySipper> getRunningApps(Context context){
		List<BatterySipper> appInfoList = new ArrayList<BatterySipper>();
		// From LOLLIPOP_MR1 on, processes come from RunningProcessReader; older releases ask
		// ActivityManager directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			List<RuningProcessInfo> result = RunningProcessReader.getInstance(context).getRunningProcessInfoList();
			for (RuningProcessInfo runningAppProcessInfo : result) {
				// isSystemApp answers true for a null or empty package name, so such entries are
				// dropped before isWhiteList sees them.
				if (!ApplicationManagement.isSystemApp(context,
						runningAppProcessInfo.getPid(),
						runningAppProcessInfo.getPkgName())
						&& !ApplicationManagement
						.isWhiteList(runningAppProcessInfo
								.getPkgName())) {
					BatterySipper batterySipper = new BatterySipper();
					if(runningAppProcessInfo.getPkgName()!=null){
						batterySipper.setPackageName(runningAppProcessInfo.getPkgName());
					}

					appInfoList.add(batterySipper);
				}
			}
		} else {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);

			List<ActivityManager.RunningAppProcessInfo> list = am
					.getRunningAppProcesses();

			int size = list.size();

			for (int i = 0; i < size; i++) {
				ActivityManager.RunningAppProcessInfo info = list.get(i);
				// Here the process name is what gets checked as the package name, while the first
				// entry of pkgList is what gets stored.
				if (!ApplicationManagement.isSystemApp(context, info.pid,
						info.processName)
						&& !ApplicationManagement
						.isWhiteList(info.processName)) {
					BatterySipper batterySipper = new BatterySipper();
					if(info.pkgList[0]!=null){
						batterySipper.setPackageName(info.pkgList[0]);
					}
					appInfoList.add(batterySipper);
				}
			}

		}
		return appInfoList;

	}

	// orderBy: 1 = cpu usage, 2 = runtime value, 3 = rating, 4 = extend time
	private List<BatterySipper> sort(int orderBy,List<BatterySipper> list){
			// Each comparator sorts the given field in descending order and sorts the list in
			// place. Any other orderBy value returns the list unchanged.
			if (orderBy == 2) {
				Collections.sort(list, new Comparator<BatterySipper>() {
					public int compare(BatterySipper arg0, BatterySipper arg1) {
						return arg0.getValue() - arg1.getValue() < 0 ? 1 : arg0
								.getValue() - arg1.getValue() > 0 ? -1 : 0;
					}
				});
			} else if (orderBy == 1) {
				Collections.sort(list, new Comparator<BatterySipper>() {
					public int compare(BatterySipper arg0, BatterySipper arg1) {
						return arg0.getCpuUsage() - arg1.getCpuUsage() < 0 ? 1 : arg0
								.getCpuUsage() - arg1.getCpuUsage() > 0 ? -1 : 0;
					}
				});
			} else if (orderBy == 3) {
				Collections.sort(list, new Comparator<BatterySipper>() {
					public int compare(BatterySipper arg0, BatterySipper arg1) {
						return arg0.getRating()- arg1.getRating() < 0 ? 1 : arg0
								.getRating() - arg1.getRating() > 0 ? -1 : 0;
					}
				});
			} else if (orderBy == 4) {
				Collections.sort(list, new Comparator<BatterySipper>() {
					public int compare(BatterySipper arg0, BatterySipper arg1) {
						return arg0.getExtendTime() - arg1.getExtendTime() < 0 ? 1 : arg0
								.getExtendTime() - arg1.getExtendTime() > 0 ? -1 : 0;
					}
				});
			}
			return list;
	}

	@Override
	public int getHogAppsCount(Context context) {
		List<BatterySipper> hogList=null;
		int percent=BatteryRemainTime.getInstance(context).getBatteryLevel();

		boolean serverEnabled = BaStorageAgent.getBoolean(context, "ba.cloud.lookup","enabled", true);
		if (serverEnabled && percent>0) {
			hogList=getBatteryInfo(context,percent);
		}
		// A null or empty cloud result falls back to the CPU-time list, the same choice rankList
		// makes.
		if(hogList==null||hogList.size()==0){
			hogList=new BatteryInfo(context).getAppListCpuTime();

		}
		if (hogList != null) {
			List<String> installApk = ApplicationManagement
					.installedApp(context);

			Iterator<BatterySipper> it = hogList.iterator();
			while (it.hasNext()) {

				BatterySipper item = it.next();
				String pkg = item.getPackageName();
				// An entry is removed unless it is both non-system and installed, and it is also
				// removed if allow-listed. An entry with pid -1 counts as system and is always
				// removed.
				if (!(!ApplicationManagement
						.isSystemApp(context, item.getPid(),pkg) && installApk
						.contains(pkg))
						|| ApplicationManagement.isWhiteList(pkg)
						) {
					it.remove();
				}
			}
			return hogList.size();
		}else{
			return 0;
		}

	}

	@Override
	public List<BatterySipper> rankList(Context context) {
		List<BatterySipper> hogList=null;
		int percent=BatteryRemainTime.getInstance(context).getBatteryLevel();
		boolean serverEnabled = BaStorageAgent.getBoolean(context, "ba.cloud.lookup","enabled", true);
		// A battery level of 0 or below skips the cloud path, since calculateAppExtendTime scales
		// by percent.
		if (serverEnabled && percent>0) {
			hogList=getBatteryInfo(context,percent);
		}
		if(hogList==null||hogList.size()==0){
			hogList=new BatteryInfo(context).getAppListCpuTime();
			if(hogList!=null){
				hogList=sort(1,hogList);
			}
		}else{
			hogList=sort(4,hogList);
		}
		if(hogList!=null){
			return hogList;
		}else{
			// Callers never receive null; an empty list stands for no ranked apps.
			return new LinkedList<BatterySipper>();
		}
	}

}
