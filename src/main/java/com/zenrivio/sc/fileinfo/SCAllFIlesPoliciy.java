/*
 * Prunes scan categories that overlap: "ext.apk" defers to "ext.thumbnail" and "ext.appcache", and
 * "ext.bigfile" defers to "ext.sysdownload". resolve first clears the resolved flags of each rule
 * whose parent category is present. It then walks each such rule, resolving the dependents before
 * the parent. A parent loses every file whose path is also filed under one of its dependents, and
 * it is marked scanning while any dependent still scans. Names of parents changed this way are
 * gathered in finishedCategory without duplicates.
 */
package com.zenrivio.sc.fileinfo;

import android.text.TextUtils;

import com.zenrivio.cleaner.storage.Report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SCAllFIlesPoliciy {
	
	private class Dependency {
		public String mCategory;
		/**
		 * Dependents of this category; in the rules the constructor builds, the dependents have no
		 * dependents of their own.
		 */
		private List<Dependency> mDependencies = new ArrayList<SCAllFIlesPoliciy.Dependency>();
		public boolean mResolved = false;
		
		public Dependency(String category){
			mCategory = category;
		}
		
		public List<Dependency> getDependencies(){
			return mDependencies;
		}
		
		/**
		 * Sets the flag on this node and, recursively, on every dependent.
		 */
		public void setDependencyResolved(boolean resolved){
			this.mResolved = resolved;
			for(Dependency d : mDependencies){
				d.setDependencyResolved(resolved);
			}
		}
	}

	private List<Dependency> mDependencies = new ArrayList<Dependency>();

	public SCAllFIlesPoliciy() {
		{
			Dependency apkDependency = new Dependency(
					"ext.apk");
			apkDependency.getDependencies().add(
					new Dependency("ext.thumbnail"));
			apkDependency.getDependencies().add(
					new Dependency("ext.appcache"));
			mDependencies.add(apkDependency);
		}

		{
			Dependency apkDependency = new Dependency(
					"ext.bigfile");
			apkDependency.getDependencies().add(
					new Dependency("ext.sysdownload"));
			mDependencies.add(apkDependency);
		}
	}
	
	/**
	 * Searches only the top-level rules, so a name that appears only as a dependent, such as
	 * "ext.thumbnail", yields null.
	 */
	private Dependency getDependency(String category){
		Dependency predependency = null;
		for (Dependency d : mDependencies) {
			if(TextUtils.equals(category, d.mCategory)){
				predependency = d;
				break;
			}
		}
		return predependency;
	}

	/**
	 * Synchronized so that one call's flag reset cannot interleave with another call's walk over
	 * the shared rule tree. fileCategory maps a file path to the category names it was found in.
	 */
	public synchronized void resolve(
			HashMap<String, IAllFilesInfoService.Category> categories,
			HashMap<String, List<String>> fileCategory,
			List<String> finishedCategory) {
		for(IAllFilesInfoService.Category category : categories.values()){
			Dependency dependency = getDependency(category.mCategoryInfo.mScanCatagory);
			if(dependency != null){
				dependency.setDependencyResolved(false);
			}
		}
		
		// Each category's CategoryInfo must be non-null, since both loops read its name.
		for (IAllFilesInfoService.Category category : categories.values()) {
			Dependency predependency = getDependency(category.mCategoryInfo.mScanCatagory);
			if(predependency != null){
				resolveDependency(predependency, fileCategory, categories, finishedCategory);
			}
		}
	}
	
	private static void resolveDependency(Dependency dependency, HashMap<String, List<String>> fileCategory,
			HashMap<String, IAllFilesInfoService.Category> categories,
			List<String> finishedCategory){
		List<Dependency> dependencies = dependency.getDependencies();
		// A node with no dependents skips pruning and is only marked resolved.
		if(dependencies != null && dependencies.size()>0){
			for (Dependency tempDependency : dependencies) {
				if(!tempDependency.mResolved){
					resolveDependency(tempDependency, fileCategory, categories, finishedCategory);
				}
			}
			
			// Precondition: the map holds this parent, and every child path has a list in
			// fileCategory. Example: if "a.apk" maps to ["ext.apk", "ext.appcache"], it is removed
			// from "ext.apk".
			IAllFilesInfoService.Category category = categories.get(dependency.mCategory);
			
			// Drop files that already belong to one of the dependent categories
			Iterator<Report.FileInfo> iterator = category.mChildren.iterator();
			while(iterator.hasNext()){
				Report.FileInfo info = iterator.next();
				List<String> categoryList = fileCategory.get(info.path);
				for(Dependency tempDependency : dependencies){
					if(categoryList.contains(tempDependency.mCategory)){
						iterator.remove();
						if(finishedCategory != null && !finishedCategory.contains(dependency.mCategory)){
							finishedCategory.add(dependency.mCategory);
						}
						break;
					}
				}
			}
			
			// Still scanning while any dependent category is scanning
			for(Dependency tempDependency : dependencies){
				
				IAllFilesInfoService.Category  tempCategory = categories.get(tempDependency.mCategory);
				if (tempCategory != null
						&& tempCategory.isScanning()) {
					// Only ever set to true here; this method never clears a parent's scanning
					// flag.
					category.mCategoryInfo.mIsScanning = true;
					if (finishedCategory != null
							&& !finishedCategory.contains(dependency.mCategory)) {
						finishedCategory.add(dependency.mCategory);
					}
					break;
				}
			}
		}
		// Marks the node so that a later visit during the same resolve skips it.
		dependency.mResolved = true;
		
	}
}
