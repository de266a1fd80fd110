/*
 * Base for scanners that gather their results up front, typically in init, rather than by testing
 * each file of a directory walk. Its scan only reports whether a file matches and adds nothing. It
 * also provides a lookup of recorded paths and a recursive helper that adds every regular file
 * below a directory, reporting each through the callback.
 */
package com.zenrivio.cleaner.storage;

import java.io.File;

public abstract class NoTraversalScanner extends FileScanner {
	@Override
	public boolean needTraversalScan() {
		return false;
	}
	
	@Override
	public boolean scan(File file) {
		// Unlike the base scan, there is no existence check or result entry here; match alone
		// decides.
		return match(file);
	}
	
	protected boolean isInResult(File file) {
		String path = file.getAbsolutePath();
		synchronized (mResult) {
			// A linear, case-sensitive comparison of absolute paths under the result lock.
			for (Report.FileInfo info : mResult) {
				if (info.path.equals(path)) {
					return true;
				}
			}

			return false;
		}
	}

	protected void addContentsToResult(File file, Callback.ScannerCallBack callback) {
        if (file == null || !file.exists()) {
            return;
        }

        // A single file is added directly; a directory contributes only its files, never an entry
        // for the directory itself.
        if (file.isFile()) {
            addToResult(file);
            if (callback != null) {
                callback.onInitProgress(file);
            }
        } else if (file.isDirectory()) {
            // list() returns null when the directory cannot be read, and that directory is then
            // skipped.
            String[] lists = file.list();
            if (lists == null) {
                return;
            }
            for (String nodeName : lists) {
                File node = new File(file, nodeName);
                if (!node.exists()) {
                    continue;
                }
                if (node.isFile()) {
                    addToResult(node);
                    if (callback != null) {
                        callback.onInitProgress(node);
                    }
                } else if (node.isDirectory()) {
                    // Recursion follows every subdirectory, so the depth of the tree sets the
                    // depth of this call chain.
                    addContentsToResult(node, callback);
                }
            }
        }
    }
}
