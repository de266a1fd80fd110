/*
 * Walks one or more root directories depth-first with an explicit stack and hands out each
 * readable regular file as a FileScanObj through the hasNext/next contract. open() seeds the stack
 * with the canonical roots, each carrying an equal share of a total progress of 1.0. Each popped
 * entry either pushes its children with its share split among them, or adds its whole share to the
 * running progress. Symbolic links and the legacy emulated-storage prefix are resolved to real
 * paths in resolvePath, and a file-name cache records link targets and the expanded root so
 * repeated or looping subtrees are skipped. close() drops the stack and cache, so nothing is
 * produced until open() or reset() runs again.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.debug.Tracer;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.utils.FileCache;
import com.zenrivio.dsf.utils.FileNameHashCache;
import com.zenrivio.utils.FileStat;
import com.zenrivio.utils.FileUtils;
import com.zenrivio.utils.JniHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FileEnumerator implements ContentEnumerator
{
    private static final String TAG = "FileEnumerator";
    /** Provides file's cache **/
    private FileCache mFileCache = null;
    /** The stack for files or folders according to the root directory path that we provides **/
    private PathStack mPathStack = null;
    /** The next scan object that found **/
    private ScanObj  mNextFileScanObj = null;
    /** Indicates that the path being scanned is root or not **/
    private boolean  mIsScanRoot = true;
    /** The root directories that are needed to scan **/
    private List<String> mRootDirectories = null;
    /** The canonical forms of the root directories, as pushed by init() **/
    private List<String> mCanonicalRoots = null;
    /** Application context **/
    private Context  mContext = null;
    /** FileEnumerator weight **/
    private float mWeight = 1.0f;
    /** Legacy emulated storage path, mapped onto the external storage directory **/
    private static final String LEGACY_PATH = "/storage/emulated/legacy";

    /**
     * Path prefixes that are excluded from scanning.
     */
    private ArrayList<String> mPathFiltered = new ArrayList<String>() {
        // The list is an anonymous ArrayList subclass filled in its instance initializer, which is
        // why it declares its own serialVersionUID.
        private static final long serialVersionUID = 1L;
        {
            add("/sys");        // SysFS
            add("/proc");       // ProcFS
            add("/dev");        // Device
            add("/data/app");   // 3rd party
            add("/system/app"); // built-in app
            // The private app directory is excluded only on API level 19 and above; on older
            // levels it is scanned like any other path.
            if (android.os.Build.VERSION.SDK_INT >= 19) {
                add("/system/priv-app");   // priv-app
            }
            add("/mnt/asec");   // 3rd party's sdcard app
        }
    };
    /**
     * Once set it is never cleared, so every object returned by later next() calls is marked for a
     * thorough scan.
     */
    private boolean mThoroughScan = false;

    /**
     * It enumerates file system from the root directory parameter.
     * (Note: If the root path string is empty, parsing nothing via FileEnumerator instance)
     * 
     * 
     * @param root     The root directory of file system to scan from.
     * @param context  Application context.
     */
    public FileEnumerator(Context context, String root)
    {
        if (context != null) {
            mContext = context.getApplicationContext();
        }
        String canoniRoot = null;
        // An empty or null root leaves mRootDirectories null, so init() returns early and
        // hasNext() is always false.
        if (!TextUtils.isEmpty(root)) {
            canoniRoot = getCanonicalPath(root);
        }
        if (canoniRoot != null) {
            mRootDirectories = new ArrayList<String>();
            mRootDirectories.add(canoniRoot);
        }
        
        Tracer.register(this, TAG);
    }

    /**
     * It enumerates file system from the root directory parameter.
     * 
     * 
     * @param context             Application context.
     * @param rootDirectories     The all root directories of file system to scan from.
     */
    public FileEnumerator(Context context, List<String> rootDirectories)
    {
        if (context != null) {
            mContext = context.getApplicationContext();
        }
        
        // The caller's list is kept by reference, so entries added to it before open() are
        // scanned, and getQueryDirectories returns this same list.
        mRootDirectories = rootDirectories;
        
        Tracer.register(this, TAG);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        // The stack object is kept but emptied, while the cache is nulled; either condition makes
        // findNext return null until init() runs again.
        if (mPathStack != null) {
            mPathStack.clear();
        }
        if (mFileCache != null) {
            mFileCache.clear();
            mFileCache = null;
        }
        mNextFileScanObj = null;
        mCurrentProgress = 0.0f;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEnumeratorName()
    {
        return getClass().getName();
    }

    /**
     * Get the root directories that are needed to scan
     * @return the root directories
     */
    public List<String> getQueryDirectories()
    {
        return mRootDirectories;
    }
    
    @Override
    public String getSupportedContentType()
    {
        return ContentType.FILE.getTypeString();
    }

    @Override
    public float getWeight()
    {
        return mWeight;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasNext()
    {
        // The found object is held in mNextFileScanObj, so repeated hasNext calls do not advance
        // the traversal.
        if (mNextFileScanObj == null) {
            mNextFileScanObj = findNext();
        }
        return (mNextFileScanObj != null);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public ScanObj next()
    {
        boolean isThoroughScan = mThoroughScan;
        ScanObj obj = mNextFileScanObj;
        // next() also works without a prior hasNext call by searching on its own.
        if (mNextFileScanObj == null) {
            obj = findNext();
        }

        if (obj != null) {
            // Necessary information for scan modules
            obj.attachToken("DeviceContentEnumerator.Progress", mCurrentProgress);
            obj.setUrgency(mUrgency);
            if (isThoroughScan) {
                obj.setThoroughScan();
            }
        }
        // Clearing the held object makes the following hasNext call search for a new file.
        mNextFileScanObj = null;
        
        return obj;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void open()
    {
        init();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        close();
        open();
    }

    public void setWeight(float weight)
    {
        this.mWeight = weight;
    }

    private ScanObj findNext()
    {
        // A null cache means open() was never called or close() ran since.
        if (mFileCache == null || mPathStack == null || mPathStack.empty()) {
            Logger.debug(TAG, "PathStack is empty.");
            return null;
        }
        
        boolean bReturn = false;
        PathData pathData = null;
        while (true) {
            pathData = mPathStack.pop();
            if (pathData == null || pathData.mPath == null) {
                return null;
            }
            // If it pops a parent folder which is scan root, then set mIsScanRoot to true.
            if (mCanonicalRoots != null && mCanonicalRoots.contains(pathData.mPath)) {
                mIsScanRoot = true;
            }
            
            // A filtered path's whole share is counted as done and its subtree is never listed.
            if (isFilterOutPath(pathData.mPath)) {
                mCurrentProgress += pathData.mProgressUnit;
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, pathData.mPath + " has been filtered out.");
                }
            }
            else {
                // If it cannot read the file or folder, skip it
                FileUtils orgFile = new FileUtils(pathData.mPath);
                if (!orgFile.canRead()) {
                    mCurrentProgress += pathData.mProgressUnit;
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG, pathData.mPath + " isn't allowed to read.");
                    }
                }
                else {
                    FileStat file = new FileStat();
                    // resolvePath may rewrite pathData.mPath to the link target and set
                    // mIsOrigSymLink, so every later check uses the resolved path.
                    boolean bResovled = resolvePath(pathData, file);
                    // The entry is processed only when it resolved, when it is not a link whose
                    // target the cache reports as lying under a cached ancestor, and when the path
                    // itself is not cached yet.
                    if (bResovled
                            && (!pathData.mIsOrigSymLink || !mFileCache.containsAncestors(pathData.mPath))
                            && !mFileCache.contains(pathData.mPath)) {
                        // 2: directory
                        if (file.getType() == 2) {
                            parseDirectory(pathData, mPathStack, mFileCache);
                        }
                        // 1: regular file
                        else if (file.getType() == 1) {
                            // The share is counted before the file is returned, so progress
                            // already covers it.
                            bReturn = true;
                            mCurrentProgress += pathData.mProgressUnit;
                        }
                        else {
                            // If file type is not FT_DIR or FT_REG, skip it
                            mCurrentProgress += pathData.mProgressUnit;
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.debug(TAG, pathData.mPath + " is not FT_DIR or  FT_REG.");
                            }
                        }
                        
                        // Caching a resolved link target makes any other link to the same target
                        // fail the contains check later.
                        if (pathData.mIsOrigSymLink) {
                            mFileCache.add(pathData.mPath);
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.debug(TAG, "Add into cache : " + pathData.mPath);
                            }
                        }
                    }
                    else {
                        // Skip unresolved or already cached paths
                        mCurrentProgress += pathData.mProgressUnit;
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, pathData.mPath 
                                    + "\n Is reasovled file : " + bResovled
                                    + "\n Is Orig Link : " + pathData.mIsOrigSymLink
                                    + "\n Ancestor contained in file cache : " + mFileCache.containsAncestors(pathData.mPath)
                                    + "\n Contained in file cache : " + mFileCache.contains(pathData.mPath));
                        }
                    }
                }
            }
            
            // The loop runs until one regular file is found or the stack is drained, so one call
            // may expand many directories.
            if (bReturn || mPathStack.empty()) {
                break;
            }
        }

        // Reaching here without a file means the stack ran out.
        if (!bReturn || pathData == null) {
            return null;
        }
        
        // The object carries the resolved path, not the link name it was reached through.
        return new FileScanObj(pathData.mPath);
    }
    
    
    /**
     * Returns null unless the API level is 17 or higher and the path starts with the legacy
     * prefix. For example, "/storage/emulated/legacy/DCIM/a.jpg" with an external storage
     * directory of "/storage/emulated/0" becomes "/storage/emulated/0/DCIM/a.jpg".
     */
    private String forceLinkExternalStorage(String path) {
		String result = null;
        if (android.os.Build.VERSION.SDK_INT >= 17 && !TextUtils.isEmpty(path)) {
	        File extStorage = Environment.getExternalStorageDirectory();
	        if (extStorage != null) {
		        	if (path.startsWith(LEGACY_PATH)) {
		        			Logger.debug(TAG, "filePath.startsWith(LEGACY_PATH)");
		        			// Because startsWith already matched, indexOf yields 0 and the suffix
		        			// starts right after the prefix.
		        			int subIndex = path.indexOf(LEGACY_PATH);
		        			subIndex += LEGACY_PATH.length();
		        			result = extStorage.toString() + path.substring(subIndex);
		        	}
        		}
        }
        
		return result;
	}
    
    /**
     * Falls back to the absolute path and then to the input itself, so the result is null only
     * when the input is null.
     */
    private String getCanonicalPath(String path) {
        String result = path;
        try {
            result = new File(path).getCanonicalPath();
        } catch (Exception e) {
            try {
                result = new File(path).getAbsolutePath();
            } catch (Exception e2) {
            }
        }
        return result;
    }
    
    private void init()
    {
        // Without roots no cache or stack is created, which makes findNext return null at once.
        if (mRootDirectories == null || mRootDirectories.size() == 0) {
            return;
        }

        mFileCache = new FileNameHashCache(mContext);
        mPathStack = new PathStack();
        mCurrentProgress = 0.0f;
        mCanonicalRoots = new ArrayList<String>();
        // Push all roots first
        for (int i = 0; i < mRootDirectories.size(); i++) {
            String realPath = getCanonicalPath(mRootDirectories.get(i));
            if (realPath != null) {
                mCanonicalRoots.add(realPath);
                // Each root gets an equal share, e.g. two roots get 0.5 each. The stack is
                // last-in-first-out, so the last root listed is scanned first.
                mPathStack.push(realPath, (1.0f / mRootDirectories.size()));
            }
        }
    }

    /**
     * The accumulated progress of the scan.
     */
    private float mCurrentProgress = 0.0f;

    /** Indicates the urgency of the object */
    private int mUrgency;
    
    /**
     * Pushes each child with the parent's share divided among the children with non-empty names.
     * For example, a share of 0.5 and four children gives 0.125 each; the directory adds nothing
     * to progress itself.
     */
    private void parseDirectory(PathData dir, PathStack stack, FileCache fileCache)
    {
        String[] children = null;
        FileUtils orgFile = new FileUtils(dir.mPath);
        children = orgFile.list();

        if (children != null && children.length > 0) {
            String path = dir.mPath;
            // Adds a separator only when missing, so the root "/" is not doubled into "//".
            if (path.charAt(path.length() - 1) != '/') {
                path += "/";
            }
            int validSubNum = 0;
            for (int i = 0; i < children.length; i++) {
                if (children[i].length() > 0) {
                    validSubNum ++;
                }
            }
            
            if (validSubNum > 0) {
                float newUnit = dir.mProgressUnit / validSubNum;
                for (int i = 0; i < children.length; i++) {
                    if (children[i].length() > 0) {
                        stack.push(path + children[i], newUnit);
                    }
                }
            }
            else {
                // It includes invalid sub number case
                mCurrentProgress += dir.mProgressUnit;
            }
        }
        else {
            // No sub-entries to enter
            mCurrentProgress += dir.mProgressUnit;
        }

        // Only the first directory expanded after a root pop is cached, normally that root, so
        // links pointing back into it are skipped by findNext's cache checks.
        if (mIsScanRoot) {
            fileCache.add(dir.mPath);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Add into cache : " + dir.mPath);
            }
            mIsScanRoot = false;
        }
    }

    /**
     * Follows a chain of links until it reaches a non-link, using a cache local to this call to
     * record every link visited. Returns false if a stat fails, a target cannot be resolved, the
     * chain loops, or the final path still holds "." or ".." segments.
     */
    private boolean resolvePath(PathData pathData, FileStat outFile)
    {
        FileCache fileCache = null;
        boolean bResult = true;
        FileStat fileItem = null;
        
        while (true) {
            // The legacy-prefix mapping is tried on every hop and marks the entry as a link when
            // it applies.
            String altPath = forceLinkExternalStorage(pathData.mPath);
            if (altPath != null) {
            		pathData.mPath = altPath;
                pathData.mIsOrigSymLink = true;
            }
            
            // A folder is a symlink, we need to put it to cache.
            try {
            		fileItem = JniHelper.getFileStat(pathData.mPath);
                if (fileItem == null) {
                    bResult = false;
                    break;
                }
            } catch (Exception e) {
                Logger.debug(TAG, "getFileStat exception", e);
                bResult = false;
                break;
            }
            // If fileItem isn't a symbolic link (type 6):
            if (fileItem.getType() != 6) {
                break;
            }
            
            pathData.mIsOrigSymLink = true;
            if (fileCache == null) {
                fileCache = new FileNameHashCache(mContext);
            }
            // The link path is recorded before resolving, so a later hop that lands on it again is
            // detected as a loop.
            fileCache.add(pathData.mPath);
            try {
                // The raw link target is canonicalized so relative targets and nested links
                // compare equal to cached paths.
                String realPath = getCanonicalPath(JniHelper.resolveSymLink(pathData.mPath));
                if (realPath == null) {
                    bResult = false;
                    break;
                }
                pathData.mPath = realPath;
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "Got exception when to resolve path = " + pathData.mPath
                            + ", e = " + e.toString());
                }
                bResult = false;
                break;
            }
            // Check whether this link is loopback or not.
            //
            // If the path is further pointed to the symbolic link cache,
            // it consists of a loopback like this
            // /sdcard/symlink_xx -> /other/symlink_xx -> /sdcard/symlink_xx
            if (fileCache.contains(pathData.mPath)) {
                bResult = false;
                break;
            }
        }
        
        // The local cache is emptied after each call; only findNext's mFileCache persists across
        // entries.
        if (fileCache != null) {
            fileCache.clear();
        }
        
        // Final check
        if (bResult) {
            // Rejects paths that still contain dot segments, e.g. "../x" or "/a/./b", after
            // canonicalization.
            if (pathData.mPath.startsWith("./")
                || pathData.mPath.endsWith("/.")
                || pathData.mPath.contains("/./")
                    
                || pathData.mPath.startsWith("../")
                || pathData.mPath.endsWith("/..")
                || pathData.mPath.contains("/../")) {
                bResult = false;
            }
        }
        
        if (bResult) {
            // The caller's FileStat is filled only on success and describes the final resolved
            // path, not the link.
            if (fileItem != null && outFile != null) {
                outFile.copyFrom(fileItem);
            }
        }
        return bResult;
    }
    
    /**
     * A stack for the path and progress
     */
    private static class PathStack
    {
        private final Stack<PathData> mStack = new Stack<PathData>();

        public PathStack()
        {}

        public void clear()
        {
            mStack.clear();
        }

        public boolean empty()
        {
            return mStack.empty();
        }

        public PathData pop()
        {
            return mStack.pop();
        }

        public void push(String path, float progressUnit)
        {
            // Null paths are ignored, so a null child name never reaches the stack.
            if (path != null) {
                PathData item = new PathData(path, progressUnit);
                mStack.push(item);
            }
        }
    }
    
    // The filter for the files and folders which shouldn't be scanned
    protected boolean isFilterOutPath(String path)
    {
        boolean bRes = false;
        if (mPathFiltered != null && path != null) {
            for (int i = 0; i < mPathFiltered.size(); i++) {
                if (TextUtils.isEmpty(mPathFiltered.get(i))) {
                    break;
                }
                // Paths shorter than the prefix cannot match it.
                if (path.length() < mPathFiltered.get(i).length()) {
                    continue;
                }
                if (path.length() == mPathFiltered.get(i).length()) {
                    if (path.equals(mPathFiltered.get(i))) {
                        bRes = true;
                        break;
                    }
                }
                else if (path.length() > mPathFiltered.get(i).length()) {
                    // The character right after the prefix must be a separator; comparing it
                    // before startsWith rejects most non-matches cheaply.
                    if (path.charAt(mPathFiltered.get(i).length()) == '/'
                            && path.startsWith(mPathFiltered.get(i))) {
                        bRes = true;
                        break;
                    }
                }
            }
        }
        return bRes;
    }
    
    public boolean addFilterOutPath(String path)
    {
        // Duplicates are accepted, since the list is a plain ArrayList; changes take effect for
        // paths popped afterwards.
        return (mPathFiltered == null || path == null) ? false : mPathFiltered.add(path);
    }

    public boolean removeFilterOutPath(String path)
    {
        // Removes a single occurrence, so a prefix added twice must be removed twice.
        return (mPathFiltered == null || path == null) ? false : mPathFiltered.remove(path);
    }

    public boolean removeAllFilterOutPath()
    {
        boolean result = false;
        if (mPathFiltered != null) {
            mPathFiltered.clear();
            // Reports true once the list is empty; it is false only when the list itself is null.
            result = mPathFiltered.isEmpty();
        }
        return result;
    }
    
    /**
     * Path and its unit of progress
     */
    private static class PathData
    {
        /**
         * Not final: resolvePath replaces it with the resolved target while the entry is
         * processed.
         */
        private String mPath;
        private float mProgressUnit;
        /**
         * Set by resolvePath when the entry was reached through a link or the legacy mapping;
         * findNext then applies the ancestor check and caches the path.
         */
        private boolean mIsOrigSymLink = false;
        public PathData(String path, float progressUnit)
        {
            mPath = path;
            mProgressUnit = progressUnit;
        }
    };

    /**
     * Takes effect on the next call to next(), which reads the flag for each object it returns.
     */
    public final void setThoroughScan() {
        mThoroughScan = true;
    }

    /**
     * Set the urgency of scan
     * @param urgency Scan urgency
     */
    public final void setUrgency(int urgency) {
        // Applied by next() to each object it returns, so a change made mid-scan affects only
        // later objects.
        mUrgency = urgency;
    }
}
