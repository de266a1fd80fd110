/*
 * Defines the data types and operations of a service that sorts scanned files into named
 * categories and cleans them. A Category holds its file list, APK labels keyed by string, and a
 * CategoryInfo with scan state, size and a cleaning counter. Copies made through the copy
 * constructors keep sharing that counter. Event classes carry an mEventID that picks one of the
 * four EVENT_ID constants. Cleaning is tracked as a count, so a category stays cleaning until
 * every increment has been matched by a decrement.
 */
package com.zenrivio.sc.fileinfo;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.zenrivio.cleaner.storage.Report;
import com.zenrivio.sc.StorageCleanManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public interface IAllFilesInfoService {
	public static final int EVENT_ID_CATEGORY_CHANGE = 0;
	public static final int EVENT_ID_CLEAN_TASK_START = 1;
	public static final int EVENT_ID_CLEAN_TASK_END = 2;
	public static final int EVENT_ID_SCAN_STATISTIC_CHANGE = 3;

	static class BaseEvent {
		/**
		 * Defaults to 0, which equals EVENT_ID_CATEGORY_CHANGE, so an EventCategory that never
		 * sets its id reports a category change.
		 */
		public int mEventID = 0;
	};

	static class CategoryInfo{
		public String mScanCatagory;
		public boolean mIsScanning;
		public long mTotalSize;
		/**
		 * Atomic so that several clean tasks can raise and lower it at once without losing
		 * updates; any value above zero means cleaning.
		 */
		public AtomicInteger mCleaningCount = new AtomicInteger();
		
		public CategoryInfo(String categoty){
			mScanCatagory = categoty;
		}
		
		/**
		 * Copies the fields but shares the same AtomicInteger, so cleaning counted through the
		 * copy or the source is seen by both. A null argument leaves the name null, scanning false
		 * and the size zero.
		 */
		public CategoryInfo(CategoryInfo info){
			if(info != null){
				mScanCatagory = info.mScanCatagory;
				mIsScanning = info.mIsScanning;
				mTotalSize = info.mTotalSize;
				mCleaningCount = info.mCleaningCount;
			}
		}
		
		public boolean isCleaning(){
			return mCleaningCount.get()>0;
		}
		
		void incrementCleaningCount(){
			mCleaningCount.incrementAndGet();
		}
		
		void decrementCleaningCount(){
			mCleaningCount.decrementAndGet();
		}
	};

	static class Category {
		public List<Report.FileInfo> mChildren = new ArrayList<Report.FileInfo>();
		public Map<String, ApkFileInfo> mApkFileInfoMap = new HashMap<String, IAllFilesInfoService.ApkFileInfo>();
		public CategoryInfo mCategoryInfo;
		
		public Category(){}
		
		/**
		 * The new list holds the same FileInfo objects as the source. A source with no
		 * CategoryInfo still yields a non-null one whose name is null.
		 */
		public Category(Category category) {
			if (category != null) {
				mChildren.addAll(category.mChildren);
				mCategoryInfo = new CategoryInfo(category.mCategoryInfo);
				mApkFileInfoMap.putAll(category.mApkFileInfoMap);
			}
		}
		
		public Category(String categoty){
			mCategoryInfo =  new CategoryInfo(categoty);
		}
		
		public boolean isCleaning(){
			return mCategoryInfo != null && mCategoryInfo.isCleaning();
		}
		
		public boolean isScanning(){
			return mCategoryInfo != null ? mCategoryInfo.mIsScanning : false;
		}
		
		public boolean sameCategory(String category){
			// TextUtils.equals treats two nulls as equal, so a null name matches an info whose
			// category name is also null.
			return mCategoryInfo != null && TextUtils.equals(category, mCategoryInfo.mScanCatagory);
		}
		
		public boolean sameCategory(Category category){
			if(category != null && category.mCategoryInfo != null && mCategoryInfo != null){
				return TextUtils.equals(category.mCategoryInfo.mScanCatagory, mCategoryInfo.mScanCatagory);
			}
			return false;
		}
		
		void setCleaningCount(int count){
			if(mCategoryInfo != null){
				mCategoryInfo.mCleaningCount.set(count);
			}
		}
		
		void incrementCleaningCount(){
			if(mCategoryInfo != null){
				mCategoryInfo.incrementCleaningCount();
			}
		}
		
		void decrementCleaningCount(){
			if(mCategoryInfo != null){
				mCategoryInfo.decrementCleaningCount();
			}
		}
		
		/**
		 * Removes each child whose path no longer exists on disk. Entries that are null or have a
		 * null path are kept.
		 */
		public void checkFileExit(){
			Iterator<Report.FileInfo> iterator = mChildren.iterator();
			while(iterator.hasNext()){
				Report.FileInfo info = iterator.next();
				if(info != null && info.path != null){
					File file = new File(info.path);
					if(!file.exists()){
						iterator.remove();
					}
				}
			}
		}
		
		/**
		 * Sums size over the current children instead of reading mTotalSize, so the result
		 * reflects removals made by checkFileExit.
		 */
		public long getTotalsize(){
			long size = 0;
			if(mChildren != null){
				for(Report.FileInfo info : mChildren){
					size += info.size;
				}
			}
			return size;
		}
	};

	static class EventCategory extends BaseEvent {
		public List<String> mCategories;
	};
	
	static class EventScanStastic extends BaseEvent{
		public Report.Statistic mStatistic;
		public HashMap<String, Long> mSizeInfo;
		
		EventScanStastic(Report.Statistic statistic){
			mEventID = EVENT_ID_SCAN_STATISTIC_CHANGE;
			mStatistic = statistic;
		}
	}
	
	static class EventCleanTask extends BaseEvent {
		public StorageCleanManager.CleanTaskHolder mCleanTaskHolder;
		public EventCleanTask(int eventId, StorageCleanManager.CleanTaskHolder cleanTaskHolder){
			mEventID = eventId;
			mCleanTaskHolder = cleanTaskHolder;
		}
	};

	static class ApkFileInfo {
		public Drawable mIcon;
		public String mAppName;
	};

	public Category getCategory(String category);

	public Report.Statistic getScanStatistic();

	/**
	 * Takes the files to delete, keyed by category name, and returns the holder of the clean task
	 * it starts.
	 */
	public StorageCleanManager.CleanTaskHolder startClean(Map<String, List<Report.FileInfo>> waitForDeleteFiles);
	
	public Drawable loadApkIcon(String pkgName);
	
	public String loadApkName(String pkgName);
	
	public String getFileName(String path);
	
}
