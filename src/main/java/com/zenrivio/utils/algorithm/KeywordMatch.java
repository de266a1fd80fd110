package com.zenrivio.utils.algorithm;

import android.util.Log;
import com.intel.android.log.Logger;

import java.util.Vector;

public class KeywordMatch {
    private String TAG = "KeywordMatch";
	private final Vector<String> mKeywordsList = new Vector<String>();
	private boolean mCaseInsensitive = true;
	
	public boolean addKeyword(String keyword) {
		if ("".equals(keyword)) {
			return false;
		}
		mKeywordsList.add(keyword);
		return true;
	}
	
	public void clear() {
		mKeywordsList.removeAllElements();
	}
	
	public void deleteKeyword(String keyword) {
		mKeywordsList.remove(keyword);
	}
	
	boolean findKeyword(String pattern) {
		return mKeywordsList.contains(pattern);
	}
	
	/**
	 * Both tables are rebuilt for every keyword on every call. The first keyword found anywhere in
	 * the text returns true. Empty keywords are never added, since the BM constructor needs a
	 * non-empty pattern.
	 */
	public boolean match(String text) {
		int n = mKeywordsList.size();
		
		// Lowercasing and getBytes use the default locale and charset, applied alike to the text
		// and to each keyword.
		byte[] text_bytes = mCaseInsensitive? text.toLowerCase().getBytes(): text.getBytes(); 
		
		for (int i = 0; i < n; i++) {
			String keyword = mKeywordsList.elementAt(i);
			byte[] pattern_bytes = mCaseInsensitive? keyword.toLowerCase().getBytes(): keyword.getBytes(); 
			
			BM bms = new BM(pattern_bytes);
			
			boolean is_match = bms.search(text_bytes) != -1;
			if (is_match) {
				 if (Logger.isLoggable(this.TAG, Log.DEBUG)){
			         Logger.d(this.TAG, "Keyword match: The text " + text + "is in keyword list, blocked");
				 }
				return true;
			}
		}
		
		return false;
	}
	
	public void setCaseInsensitive(boolean caseInsensitive) {
		mCaseInsensitive = caseInsensitive;
	}
}
