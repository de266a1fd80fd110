/*
 * Answers resource lookups for a principal Resources object from a plugin's external asset files.
 * Each overlaid getter asks the loader for the asset that best matches the principal resources'
 * configuration and display density, then turns it into an XML parser, a stream, a movie or a
 * drawable. Only getDrawable keeps a cache. freeMemory and updateConfiguration both empty that
 * cache.
 */
package com.zenrivio.plugin.legacy;

import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Drawable.ConstantState;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;

import com.zenrivio.plugin.OverlayResources;

import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Overlay resources that serve drawables, movies, XML and raw streams from the external asset
 * files of an {@link ExternalAssetsPluginLoader}; other value types are not overlaid and return null.
 * Drawables are cached weakly by their constant state.
 */
public class ExternalAssetsResources implements OverlayResources {
    /**
     * Keyed by resource id only and holding weak references so cached constant states can be
     * collected; every access synchronizes on the map itself.
     */
    private final SparseArray<WeakReference<ConstantState>> mDrawableCache = new SparseArray<WeakReference<ConstantState>>();

    private final ExternalAssetsPluginLoader mExternalAssets;

    /**
     * Supplies the configuration, density and Resources used to resolve and inflate every overlaid
     * resource.
     */
    private final Resources mPrincipalResources;

    public ExternalAssetsResources(Resources resourcesOfMainPackage, ExternalAssetsPluginLoader externalAssets) {
        super();

        mPrincipalResources = resourcesOfMainPackage;
        mExternalAssets = externalAssets;
    }

    private final void clearCache() {
        if (mDrawableCache != null) {
            synchronized (mDrawableCache) {
                mDrawableCache.clear();
            }
        }
    }

    /**
     * Clears the drawable cache.
     */
    @Override
    public void freeMemory() {
        clearCache();
    }

    /*
     * Reads an animation from an XML asset.
     */
    @Override
    public XmlResourceParser getAnimation(int id) {
        // Returns null when no external file overlays this id; getLayout, getXml and the stream
        // methods behave the same way.
        ExternalAsset ea = mExternalAssets.getAsset(id, mPrincipalResources);

        return ea != null ? ea.getXmlParser() : null;
    }

    @Override
    public Boolean getBooleanValue(int id) {
        return null;
    }

    @Override
    public ColorStateList getColorStateList(int id) {

        return null;
    }

    @Override
    public Integer getColorValue(int id) {
        return null;
    }

    @Override
    public Integer getDimensionPixelOffsetValue(int id) {
        return null;
    }

    @Override
    public Integer getDimensionPixelSizeValue(int id) {
        return null;
    }

    @Override
    public Float getDimensionValue(int id) {
        return null;
    }

    /*
     * Creates a Drawable from the external asset, reusing a cached constant state when available.
     */
    @Override
    public Drawable getDrawable(int id) {
        Drawable drawable;

        // A live cached constant state gives a new Drawable instance against the principal
        // resources without reading the file again; a reference already collected is deleted so
        // the id is resolved afresh below.
        synchronized (mDrawableCache) {
            WeakReference<ConstantState> cachedReference = mDrawableCache.get(id);

            if (cachedReference != null) {
                ConstantState constanState = cachedReference.get();

                if (constanState != null) {
                    return constanState.newDrawable(mPrincipalResources);
                } else {
                    mDrawableCache.delete(id);
                }
            }
        }

        // The lock is not held while the asset is resolved and decoded, so two threads missing
        // together may both load it and the later put wins.
        ExternalAsset ea = mExternalAssets.getAsset(id, mPrincipalResources);

        if (ea != null) {
            drawable = ea.getDrawable(mPrincipalResources);

            synchronized (mDrawableCache) {
                // If the drawable has no constant state the reference holds null, reads as a miss
                // next time and is deleted.
                mDrawableCache.put(id, new WeakReference<ConstantState>(drawable.getConstantState()));
            }
        } else {
            drawable = null;
        }

        return drawable;
    }

    /*
     * Creates a Drawable from the external asset matching the given density.
     */
    @Override
    public Drawable getDrawableForDensity(int id, int density) {
        // Bypasses the cache and passes the requested density in place of the device's, so another
        // density's file can be chosen; the result is not cached because the cache key carries no
        // density.
        ExternalAsset ea = mExternalAssets.getAsset(id, mPrincipalResources.getConfiguration(), density);

        return ea != null ? ea.getDrawable(mPrincipalResources) : null;
    }

    @Override
    public Float getFractionValue(int id, int base, int pbase) {
        return null;
    }

    @Override
    public Integer getIntegerValue(int id) {
        return null;
    }

    /*
     * Reads an XML layout description.
     */
    @Override
    public XmlResourceParser getLayout(int id) {
        ExternalAsset ea = mExternalAssets.getAsset(id, mPrincipalResources);

        return ea != null ? ea.getXmlParser() : null;
    }

    /*
     * Creates a Movie object from the raw asset stream
     */
    @Override
    public Movie getMovie(int id) {
        Movie movie;
        ExternalAsset ea = mExternalAssets.getAsset(id, mPrincipalResources);

        if (ea != null) {
            // The stream is closed once decodeStream returns, and a failing close is ignored.
            InputStream is = ea.getRawStream();
            movie = Movie.decodeStream(is);

            try {
                is.close();
            } catch (Exception ioe) {
            }
        } else {
            movie = null;
        }

        return movie;
    }

    @Override
    public String getQuantityString(int id, int quantity) {
        return null;
    }

    @Override
    public String getQuantityString(int id, int quantity, Object... formatArgs) {
        return null;
    }

    @Override
    public CharSequence getQuantityText(int id, int quantity) {
        return null;
    }

    @Override
    public String getString(int id) {
        return null;
    }

    @Override
    public String getString(int id, Object... formatArgs) {
        return null;
    }

    @Override
    public String[] getStringArray(int id) {
        return null;
    }

    @Override
    public CharSequence getText(int id) {
        return null;
    }

    @Override
    public CharSequence[] getTextArray(int id) {
        return null;
    }

    /*
     * Reads an XML resource from the external asset.
     */
    @Override
    public XmlResourceParser getXml(int id) {
        ExternalAsset ea = mExternalAssets.getAsset(id, mPrincipalResources);

        return ea != null ? ea.getXmlParser() : null;
    }

    /*
     * Opens an InputStream for reading a raw resource
     */
    @Override
    public InputStream openRawResource(int id) {
        // The caller owns the returned stream and must close it.
        ExternalAsset ea = mExternalAssets.getAsset(id, mPrincipalResources);

        return ea != null ? ea.getRawStream() : null;
    }

    /*
     * Opens an InputStream for reading a raw resource
     */
    @Override
    public InputStream openRawResource(int id, TypedValue value) {
        // The TypedValue argument is not filled in; only the stream is returned.
        ExternalAsset ea = mExternalAssets.getAsset(id, mPrincipalResources);

        return ea != null ? ea.getRawStream() : null;
    }

    /*
     * Not implemented.
     */
    @Override
    public AssetFileDescriptor openRawResourceFd(int id) {
        return null;
    }

    /**
     * Drops cached drawables when the configuration changes.
     */
    @Override
    public void updateConfiguration(Configuration config, DisplayMetrics metrics) {
        // Needed because cache entries are keyed only by id: without clearing, drawables resolved
        // for the old configuration or density would keep being served.
        clearCache();
    }
}
