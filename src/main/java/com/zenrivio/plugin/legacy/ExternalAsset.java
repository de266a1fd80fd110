/*
 * Represents one resource file on disk together with the qualifiers parsed from its directory
 * name, and turns it into a stream, an XML parser or a Drawable. compareTo, match and the density
 * helpers forward to AssetQualifiers, so a list of assets can be sorted by specificity and
 * filtered against a Configuration. XML content is read once into a cached block that getXmlParser
 * reuses until freeMemory drops it, while bitmaps are decoded straight from the file using the
 * qualifier density.
 */
package com.zenrivio.plugin.legacy;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;

import com.intel.android.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

final class ExternalAsset implements Comparable<ExternalAsset> {

    private static final String TAG = "ExternalAsset";

    private final AssetQualifiers mQualifiers;

    private final String mPath;

    /**
     * Whole file bytes wrapped for XML parsing; null until the first getXmlParser call and again
     * after freeMemory.
     */
    private XmlBlockProxy mCachedXmlBlock;

    public ExternalAsset(String path, AssetQualifiers qualifiers) {
        mQualifiers = qualifiers;
        mPath = path;
    }

    /**
     * Reads the file in 2048-byte chunks into memory. On any failure, including a missing file
     * (getRawStream returns null and read then throws), the warning is logged and the cache stays
     * null.
     */
    private final void loadAsXmlBlock() {
        if ( null == mCachedXmlBlock ) {
            InputStream inStream = null;
            try {
                inStream = getRawStream();
                final ByteArrayOutputStream outStream = new ByteArrayOutputStream(2048);
                final byte[] buff = new byte[2048];
                for ( int bytesRead; (bytesRead = inStream.read(buff)) != -1; ) {
                    outStream.write(buff, 0, bytesRead);
                }
                mCachedXmlBlock = new XmlBlockProxy(outStream.toByteArray());
                outStream.close();
            } catch(Exception e) {
                if ( Logger.isLoggable(TAG, Log.WARN) ) {
                    Logger.w(TAG, toString() + " loadAsXmlBlock()", e);
                }
            } finally {
                if ( null != inStream ) {
                    try { inStream.close(); } catch(IOException e) { }
                }
            }
        }
    }

    public int compareTo(ExternalAsset another) {
        return mQualifiers.compareTo(another.mQualifiers);
    }

    /**
     * Drops only the cached bytes; the next getXmlParser call reloads them from disk.
     */
    public void freeMemory() {
        if ( null != mCachedXmlBlock ) {
            mCachedXmlBlock = null;
        }
    }

    public int getDensity() {
        return mQualifiers.getResourceDensity();
    }

    public Drawable getDrawable(Resources res) {
        Drawable ret = null;
        if ( null != mPath ) {
            // Files ending in .xml are inflated through the parser; anything else is decoded as an
            // image stream.
            if ( mPath.endsWith(".xml") ) {
                final XmlResourceParser parser = getXmlParser();
                if ( null != parser ) {
                    try {
                        ret = Drawable.createFromXml(res, parser);
                    } catch(Exception e) {
                        if ( Logger.isLoggable(TAG, Log.WARN) ) {
                            Logger.w(TAG, toString() + " getDrawable()", e);
                        }
                    }
                    // The parser is closed whether or not inflation succeeded.
                    parser.close();
                }
            } else {
                final InputStream inStream = getRawStream();
                if ( null != inStream ) {
                    final TypedValue value = new TypedValue();
                    // Setting the source density lets the framework scale the bitmap for the
                    // device; nodpi files carry 0xffff here.
                    value.density = mQualifiers.getResourceDensity();

                    try {
                        ret = Drawable.createFromResourceStream(res, value, inStream, mPath);
                    } catch(Exception e) {
                        if ( Logger.isLoggable(TAG, Log.WARN) ) {
                            Logger.w(TAG, toString() + " getDrawable()", e);
                        }
                    }

                    try { inStream.close(); } catch(Exception e) { }
                }
            }
        }

        return ret;
    }

    public String getPath() {
        return mPath;
    }

    /**
     * Opens a new stream on each call and returns null when the file can't be opened; the caller
     * closes it.
     */
    public InputStream getRawStream() {
        InputStream ret = null;
        try {
            ret = new FileInputStream(new File(mPath));
        } catch(Exception e) { }

        return ret;
    }

    /**
     * Loads the cache on first use and returns null if loading failed.
     */
    public XmlResourceParser getXmlParser() {
        if ( null == mCachedXmlBlock ) {
            loadAsXmlBlock();
        }

        XmlResourceParser ret = null;

        if ( null != mCachedXmlBlock ) {
            ret = mCachedXmlBlock.newParser();
        }

        return ret;
    }

    public boolean isAlternativeDensityResource(ExternalAsset another) {
        return mQualifiers.isAlternativeDensity(another.mQualifiers);
    }

    public int match(Configuration config, int density) {
        return mQualifiers.match(config, density);
    }

    @Override
    public String toString() {
        return new StringBuilder(128)
            .append("ExternalAsset { mQualifiers = ")
            .append(mQualifiers).append(", mPath = ")
            .append(mPath).append(" }").toString();
    }
}
