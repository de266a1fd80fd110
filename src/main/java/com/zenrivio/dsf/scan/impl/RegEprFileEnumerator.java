package com.zenrivio.dsf.scan.impl;

import android.content.Context;

import com.zenrivio.utils.FileUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

/**
 * Combines existing FileEnumerator with regular expressions White or Black lists
 *
 */
public class RegEprFileEnumerator extends FileEnumerator {
	/**
	 * Patterns whose matches are excluded (the whitelist); filled by addRegEprFilter with flIn
	 * false.
	 */
	private final ArrayList<String> mFilterIn = new ArrayList<String>();
	/**
	 * Patterns whose matches are excluded (the blacklist); filled by addRegEprFilter with flIn
	 * true.
	 */
	private final ArrayList<String> mFilterOut = new ArrayList<String>();
	/**
	 * Each list has its own lock, so edits to one list never wait on the other.
	 */
	private final Object SYNC_FILTER_IN = new Object();
	private final Object SYNC_FILTER_OUT = new Object();
	
	/**
	 *
	 * @param context Context
	 * @param path String
	 */
	public RegEprFileEnumerator(Context context, String path) {
		super(context, path);
	}
	
	/**
	 *
	 * @param context Context
	 * @param pathList ArrayList<String>
	 */
	public RegEprFileEnumerator(Context context, ArrayList<String> pathList) {
		super(context, pathList);
	}
	
	/**
	 * 
	 * This method is used to add regular expression of format specified in 
	 * java.util.regex.Pattern
	 * 
	 * @param regEpr regular expression based on flag you can either whilelist or blacklist a file 
	 * @param flIn true if you expect the file path matching the regular expression should be excluded 
	 * 			false if you expect the file path matching the regular expression should be included
	 */
	public void addRegEprFilter(ArrayList<String> regEpr, boolean flIn){
		// A null list is ignored. Duplicates are kept, and removeRegEprFilter with the same
		// strings removes every copy.
		if(flIn) {
			synchronized (SYNC_FILTER_OUT) {
				if(regEpr != null) {
					this.mFilterOut.addAll(regEpr);
				}
			}
		} else {
			synchronized(SYNC_FILTER_IN) {
				if(regEpr != null) {
					this.mFilterIn.addAll(regEpr);
				}
			}
		}
	}
	
	/**
	 * This method returns list of  filter with flag flIn set to false
	 * @return filters which are associated with flIn flag to false
	 */
	public ArrayList<String> getFilterInRegEpr(){
		// Only the read of the reference is locked. The caller gets the backing list itself, not a
		// copy.
		synchronized(SYNC_FILTER_IN) {
			return this.mFilterIn;
		}
	}
	
	/**
	 * This method returns list of  filter with flag flIn set to true
	 * @return filters which are associated with flIn flag to true
	 */
	public ArrayList<String> getFilterOutRegEpr(){
		synchronized(SYNC_FILTER_OUT) {
			return this.mFilterOut;
		}
	}


	/**
	 * This method checks regular expression added using addRegEprFilter
	 * blacklist is given preference if some path matches to both version.
	 * 
	 * @param path file path "String" to be cross verified with regular expression
	 * @return true if the path provided is blacklisted, or if a whitelist exists,
	 * the path matches none of it and is a file
	 */
	@Override
	protected boolean isFilterOutPath(String path){
		// The base enumerator's exclusion takes precedence over both pattern lists.
		if (super.isFilterOutPath(path)) {
			return true;
		}
		//Let's test the file path first
		synchronized(SYNC_FILTER_OUT) {
			for (String aRegEpr : mFilterOut) {
				// find() matches anywhere in the path, so "\\.tmp$" hits "/a/b.tmp" without
				// anchoring the whole path. Patterns are recompiled on every call.
				if (Pattern.compile(aRegEpr).matcher(path).find()){
					return true;
				}
			}
		}
		
		//Let's test the file path next
		synchronized(SYNC_FILTER_IN) {
			// The blacklist is checked before this point, so a path matching both lists is
			// excluded.
			for (String aRegEpr : mFilterIn) {
				if (Pattern.compile(aRegEpr).matcher(path).find()){
					return false;
				}
			}
			
			// A non-empty whitelist that nothing matched excludes the path only when FileUtils
			// reports it as a file; other paths pass.
			if (mFilterIn.size() > 0) {
				return new FileUtils(path).isFile();
			}
		}
		
		// With both lists empty, only the base check can exclude a path.
		return false;
	}
	
	/**
	 * This method is to clear all entries in the whilelist
	 */
	public void removeAllRegEprFilterIn() {
		synchronized(SYNC_FILTER_IN) {
			this.mFilterIn.clear();
		}
	}
	
	/**
	 * This method is to clear all entries in the blacklist
	 */
	public void removeAllRegEprFilterOut() {
		synchronized(SYNC_FILTER_OUT) {
			this.mFilterOut.clear();
		}
	}
	
	/**
	 * This method is to remove specific entries from Whitelist or blacklist based on flIn flag
	 * @param regEpr regular expressions to be deleted from the lists
	 * @param flIn set to true if from blacklist and false if from whitelist
	 */
	public void removeRegEprFilter(ArrayList<String> regEpr, boolean flIn){
		if(flIn) {
			synchronized(SYNC_FILTER_OUT) {
				if (regEpr != null) {
					this.mFilterOut.removeAll(regEpr);
				}
			}
		} else {
			synchronized(SYNC_FILTER_IN) {
				if (regEpr != null) {
					this.mFilterIn.removeAll(regEpr);
				}
			}
		}
	}
}
