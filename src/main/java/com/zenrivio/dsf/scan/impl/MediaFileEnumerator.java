/*
 * Walks the file paths that MediaStore holds for audio, video and images, external and internal,
 * and returns each non-empty path as a FileScanObj. Position is kept as a table index plus a row
 * index, and each findNext call queries the current table again, reads one row and advances,
 * moving to the next table after the last row. hasNext prefetches one object that next then hands
 * out with a progress token, and close or reset rewinds to the first row of the first table.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.intel.android.debug.Tracer;
import com.intel.android.log.Logger;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ScanObj;

public class MediaFileEnumerator implements ContentEnumerator {
    private static final String TAG = "MediaFileEnumerator";

    private Context mContext               = null;
    private ScanObj mNextMediaFileScanObj  = null;
    private float   mWeight                = 1.0f;
    private float   mCurrentProgress       = 0.0f;

    private final Uri[] mUriMediaContent   = {
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Video.Media.INTERNAL_CONTENT_URI,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            MediaStore.Images.Media.INTERNAL_CONTENT_URI
    };
    /**
     * Table index into mUriMediaContent and row index within that table; together they are the
     * whole iteration state.
     */
    private int     mIndexOfUriArray       = 0;
    private int     mSubIndexOfQueryCursor = 0;

    public MediaFileEnumerator(Context context) {
        if(context != null){
            mContext = context.getApplicationContext();
        }
        Tracer.register(this, TAG);
    }

    /**
     * Returns null once all six tables are done, or as soon as any exception occurs; the exception
     * is logged and the position is left as it was.
     */
    private ScanObj findNext() {
        Cursor cursor = null;
        ContentResolver cr = mContext.getContentResolver();
        try{
            while(mIndexOfUriArray < mUriMediaContent.length) {
                cursor = cr.query(mUriMediaContent[mIndexOfUriArray], new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                int totalCount = cursor.getCount();
                // Empty tables, and tables whose rows are all used, are closed and skipped by
                // moving to the next table at row 0.
                if(totalCount != 0 && totalCount > mSubIndexOfQueryCursor) {
                    // The row index advances before the read, so a row that is unreadable or has
                    // an empty path is not tried again.
                    if(cursor.moveToPosition(mSubIndexOfQueryCursor++)) {
                        String filepath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                        if(!TextUtils.isEmpty(filepath)){
                            //calc progress
                            float moduleProgress = (float)mSubIndexOfQueryCursor/(float)totalCount;
                            moduleProgress /= mUriMediaContent.length;
                            // Example: row 3 of 10 in table index 2 gives 3/10/6 = 0.05 plus
                            // 2/6 ≈ 0.333, about 0.383.
                            float majorProgress = (float)mIndexOfUriArray/(float)mUriMediaContent.length;
                            mCurrentProgress = moduleProgress + majorProgress;

                            // After a table's last row the position moves on now, so the next call
                            // starts at the following table.
                            if(totalCount <= mSubIndexOfQueryCursor) {
                                mIndexOfUriArray++;
                                mSubIndexOfQueryCursor = 0;
                                }
                            return new FileScanObj(filepath);
                            }
                        }
                    // an unreadable row or an empty path is skipped
                    cursor.close();
                    cursor = null;
                    }else{
                    cursor.close();
                    cursor = null;
                    mIndexOfUriArray++;
                    mSubIndexOfQueryCursor = 0;
                    }
                }
            }catch (Exception e){
            Logger.debug(TAG, "getMediaDirectories", e);
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
        return null;
    }

    @Override
    public void close() {
        mCurrentProgress = 0.0f;
        mNextMediaFileScanObj = null;
        mIndexOfUriArray = 0;
        mSubIndexOfQueryCursor = 0;
    }

    @Override
    public String getEnumeratorName() {
        return this.getClass().getName();
    }

    @Override
    public String getSupportedContentType() {
        return ContentType.FILE.getTypeString();
    }

    @Override
    public float getWeight() {
        return mWeight;
    }

    @Override
    public boolean hasNext() {
        // Prefetches and keeps the object, so repeated hasNext calls don't advance the walk.
        if(mNextMediaFileScanObj == null){
            mNextMediaFileScanObj = findNext();
        }
        return (mNextMediaFileScanObj != null);
    }

    @Override
    public ScanObj next() {
        // Without a prefetch, next fetches directly; in both cases the progress token is the value
        // computed when that object was found.
        ScanObj ret = mNextMediaFileScanObj;
        if(mNextMediaFileScanObj == null){
            ret = findNext();
        }else{
            mNextMediaFileScanObj = null;
        }
        if(ret != null){
            ret.attachToken("DeviceContentEnumerator.Progress", mCurrentProgress);
        }
        return ret;
    }

    @Override
    public void open() {
    }

    /**
     * Equivalent to close, since open does nothing.
     */
    @Override
    public void reset() {
        close();
        open();
    }

    public void setWeight(float weight){
        mWeight = weight;
    }

}
