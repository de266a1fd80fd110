/*
 * Reports the external thumbnail directory without walking the tree: init adds it as the result
 * and passes it to the callback, and match accepts only an existing directory whose absolute path
 * equals it, ignoring case.
 */
package com.zenrivio.cleaner.storage;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

 // scan media thumbnail
public final class ThumbnailScanner extends NoTraversalScanner {
	private String mThumbnailDir = null;
	
	@Override
	public void end() {

	}

	@Override
	public String getCategory() {
		return "ext.thumbnail";
	}

	@Override
	public int getPriority() {
		return 20;
	}

	@Override
	public void init(Context ctx, Callback.ScannerCallBack callBack) {
		File file = StorageUtils.getExtThumbnailDir();
		mThumbnailDir = file.getAbsolutePath();
		addToResult(file);
		if (callBack != null) {
			callBack.onInitProgress(file);
		}
	}

	@Override
	public boolean match(File file) {
		// Before init the stored path is null, so nothing matches.
		boolean ret = false;
		if (file != null && file.exists() && file.isDirectory()) {
			final String dir = file.getAbsolutePath();
			ret = !TextUtils.isEmpty(dir) && dir.equalsIgnoreCase(mThumbnailDir);				
		} 
		
		return ret;
	}

}
