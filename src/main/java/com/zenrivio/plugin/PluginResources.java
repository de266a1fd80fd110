/*
 * Serves resource lookups by asking an optional overlay first, then, for plain strings, text and
 * string or text arrays only, a CompressedStrings store, and otherwise the inherited lookup. A
 * caller-supplied ReadWriteLock guards the overlay reference and the store. Each overlay-aware
 * getter holds the read lock only while querying them and releases it before falling back to
 * super. freeMemory, initialize, setOverlayResources and updateConfiguration take the write lock
 * to swap or reset that state. A null answer from the overlay or the store means no value is
 * provided, and the call moves on to the next source.
 */
package com.zenrivio.plugin;

import android.content.Context;
import android.content.wrapper.TypedArrayWrapper;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

/*package*/ final class PluginResources extends AbsResources {
    
    /**
     * Lookups hold its read lock, and every write to mOverlayResources or reset of
     * mCompressedStrings holds its write lock; updateConfiguration skips locking when it is still
     * null.
     */
    private final ReadWriteLock                     mSync               ;
    
    /**
     * Null until initialize or setOverlayResources installs one; while it is null, lookups go
     * straight to the compressed store or super. It is not final, and it is read and written only
     * under mSync.
     */
    private OverlayResources                        mOverlayResources   ;
    /**
     * Queried only after the overlay returns null and before super, and only by the plain string,
     * text and array getters; it receives this instance at construction.
     */
    private final CompressedStrings                 mCompressedStrings  ;
    
    /**
     * Used when assets, metrics and configuration are given explicitly; passes true as the
     * superclass flag.
     */
    public PluginResources(Context detail, AssetManager assets, DisplayMetrics metrics, Configuration config, ReadWriteLock lock) {
        this(detail, assets, metrics, config, true, lock) ;
    }//PluginResources()
    
    private PluginResources(Context detail, AssetManager assets, DisplayMetrics metrics, Configuration config, boolean safe, ReadWriteLock lock) {
        super(assets, metrics, config, safe) ;
        mSync = lock;
        // Assigned only after super returns, so while the superclass constructor runs, both this
        // field and mSync are still null.
        mCompressedStrings = new CompressedStrings(detail, this) ;
    }//PluginResources()
    
    /**
     * Takes assets, display metrics and configuration from master and passes false as the
     * superclass flag.
     */
    public PluginResources(Context detail, Resources master, ReadWriteLock lock) {
        this(detail, master.getAssets(), master.getDisplayMetrics(), master.getConfiguration(), false, lock) ;
    }//PluginResources()
    
    /**
     * The write lock keeps any lookup from reading the overlay or the store while they drop their
     * data; the overlay itself stays installed.
     */
    public void freeMemory() {
        final Lock lock = mSync.writeLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                mOverlayResources.freeMemory() ;
            }//if
            mCompressedStrings.freeMemory() ;
        } finally {
            lock.unlock() ;
        }//try
    }//freeMemory()
    
    @Override
    public XmlResourceParser getAnimation(int id) {
        // Pattern shared by the getters below: query the overlay under the read lock, treat null
        // as no override, then fall back to the inherited lookup.
        XmlResourceParser xml = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                xml = mOverlayResources.getAnimation(id) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        // super is called after unlock, so the inherited lookup never runs while mSync is held.
        return xml != null ? xml : super.getAnimation(id) ;
    }//getAnimation()

    @Override
    public boolean getBoolean(int id) {
        Boolean value = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                value = mOverlayResources.getBooleanValue(id) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        // The boxed Boolean lets null mean the overlay has nothing for this id, distinct from a
        // real false; the numeric getters below use the same boxing for the same reason.
        return value != null ? value.booleanValue() : super.getBoolean(id) ;
    }//getBoolean()

    @Override
    public int getColor(int id) {
        Integer color = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                color = mOverlayResources.getColorValue(id) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        return color != null ? color.intValue() : super.getColor(id) ;
    }//getColor()

    @Override
    public ColorStateList getColorStateList(int id) {
        ColorStateList list = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                list = mOverlayResources.getColorStateList(id) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        return list != null ? list : super.getColorStateList(id) ;
    }//getColorStateList()
    
    @Override
    public float getDimension(int id) {
        Float d = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                d = mOverlayResources.getDimensionValue(id) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        return d != null ? d.floatValue() : super.getDimension(id) ;
    }//getDimension()

    @Override
    public int getDimensionPixelOffset(int id) {
        Integer offset = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                offset = mOverlayResources.getDimensionPixelOffsetValue(id) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        return offset != null ? offset.intValue() : super.getDimensionPixelOffset(id) ;
    }//getDimensionPixelOffset()

    @Override
    public int getDimensionPixelSize(int id) {
        Integer size = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                size = mOverlayResources.getDimensionPixelSizeValue(id) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        return size != null ? size.intValue() : super.getDimensionPixelSize(id) ;
    }//getDimensionPixelSize()

    @Override
    public Drawable getDrawable(int id) {
        Drawable drawable = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                drawable = mOverlayResources.getDrawable(id) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        // A non-null overlay drawable wins. getDrawableForDensity follows the same
        // overlay-then-super order, with density passed unchanged.
        return drawable != null ? drawable : super.getDrawable(id) ;
    }//getDrawable()
    
    @Override
    public Drawable getDrawableForDensity(int id, int density) {
        Drawable drawable = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                drawable = mOverlayResources.getDrawableForDensity(id, density) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        return drawable != null ? drawable : super.getDrawableForDensity(id, density) ;
    }//getDrawableForDensity()

    @Override
    public float getFraction(int id, int base, int pbase) {
        Float f = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                f = mOverlayResources.getFractionValue(id, base, pbase) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        // base and pbase reach the overlay and super unchanged, so both sources get the same
        // scaling inputs.
        return f != null ? f.floatValue() : super.getFraction(id, base, pbase) ;
    }//getFraction()

    @Override
    public int getInteger(int id) {
        Integer value = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                value = mOverlayResources.getIntegerValue(id) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        return value != null ? value.intValue() : super.getInteger(id) ;
    }//getInteger()

    @Override
    public XmlResourceParser getLayout(int id) {
        XmlResourceParser xml = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                xml = mOverlayResources.getLayout(id) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        return xml != null ? xml : super.getLayout(id) ;
    }//getLayout()

    @Override
    public Movie getMovie(int id) {
        Movie movie = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                movie = mOverlayResources.getMovie(id) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        return movie != null ? movie : super.getMovie(id) ;
    }//getMovie()

    @Override
    public String getQuantityString(int id, int quantity) {
        String value = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                value = mOverlayResources.getQuantityString(id, quantity) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        // Plural lookups consult only the overlay, never the compressed store.
        return value != null ? value : super.getQuantityString(id, quantity) ;
    }//getQuantityString()

    @Override
    public String getQuantityString(int id, int quantity, Object... formatArgs) {
        String result = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                result = mOverlayResources.getQuantityString(id, quantity, formatArgs) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        // The overlay receives formatArgs directly; nothing is formatted in this method, unlike
        // the compressed-string path of getString.
        return result != null ? result : super.getQuantityString(id, quantity, formatArgs) ;
    }//getQuantityString()

    @Override
    public CharSequence getQuantityText(int id, int quantity) {
        CharSequence cs = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                cs = mOverlayResources.getQuantityText(id, quantity) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        return cs != null ? cs : super.getQuantityText(id, quantity) ;
    }//getQuantityText()

    @Override
    public String getString(int id) {
        String value = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                value = mOverlayResources.getString(id) ;
            }//if
            // Reached only when the overlay had no override, so overlay strings take priority over
            // compressed ones.
            if (value == null) {
                CharSequence cs = mCompressedStrings.getText(id) ;
                if (cs != null) {
                    // toString turns any styled text into plain characters, because getString must
                    // return a String.
                    value = cs.toString() ;
                }//if
            }//if
        } finally {
            lock.unlock() ;
        }//try
        return value != null ? value : super.getString(id) ;
    }//getString()

    @Override
    public String getString(int id, Object... formatArgs) {
        String value = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                value = mOverlayResources.getString(id, formatArgs) ;
            }//if
            if (value == null) {
                CharSequence cs = mCompressedStrings.getText(id) ;
                if (cs != null) {
                    // Formats with the current configuration locale, so a stored "%.1f" with
                    // formatArgs {1.5f} gives "1.5" in an English locale and "1,5" in a German
                    // one.
                    value = String.format(getConfiguration().locale, cs.toString(), formatArgs) ;
                }//if
            }//if
        } finally {
            lock.unlock() ;
        }//try
        return value != null ? value : super.getString(id, formatArgs) ;
    }//getString()

    @Override
    public String[] getStringArray(int id) {
        String[] array = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                array = mOverlayResources.getStringArray(id) ;
            }//if
            if (array == null) {
                // Arrays follow the same three-step order as strings: overlay, then compressed
                // store, then super.
                array = mCompressedStrings.getStringArray(id) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        return array != null ? array : super.getStringArray(id) ;
    }//getStringArray()

    @Override
    public CharSequence getText(int id) {
        CharSequence cs = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                cs = mOverlayResources.getText(id) ;
            }//if
            if (cs == null) {
                cs = mCompressedStrings.getText(id) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        // Unlike getString, the CharSequence is returned as it is, so any styling survives.
        return cs != null ? cs : super.getText(id) ;
    }//getText()

    @Override
    public CharSequence getText(int id, CharSequence def) {
        CharSequence cs = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                cs = mOverlayResources.getText(id) ;
            }//if
            if (cs == null) {
                cs = mCompressedStrings.getText(id) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        // def is used only by super; the overlay and the store are asked with getText(id), so def
        // matters only when both return null.
        return cs != null ? cs : super.getText(id, def) ;
    }//getText()

    @Override
    public CharSequence[] getTextArray(int id) {
        CharSequence[] array = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                array = mOverlayResources.getTextArray(id) ;
            }//if
            if (array == null) {
                array = mCompressedStrings.getTextArray(id) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        return array != null ? array : super.getTextArray(id) ;
    }//getTextArray()

    @Override
    public XmlResourceParser getXml(int id) {
        XmlResourceParser value = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                value = mOverlayResources.getXml(id) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        return value != null ? value : super.getXml(id) ;
    }//getXml()
    
    /**
     * Installs the overlay and resets the store through its configuration-change path, both under
     * one write-lock hold so no lookup sees the new overlay with the old store state.
     * setOverlayResources differs only in calling onOverlayResourcesChanged instead.
     */
    public void initialize(OverlayResources res) {
        final Lock lock = mSync.writeLock() ;
        lock.lock() ;
        try {
            mOverlayResources = res ;
            mCompressedStrings.onConfigurationChanged() ;
        } finally {
            lock.unlock() ;
        }//try
    }//initialize()
    
    /**
     * Attribute and typed-array requests bypass the overlay and the lock; the inherited result is
     * only passed through TypedArrayWrapper.wrap.
     */
    @Override
    public TypedArray obtainAttributes(AttributeSet set, int[] attrs) {
        return TypedArrayWrapper.wrap(super.obtainAttributes(set, attrs)) ;
    }//obtainAttributes()
    
    @Override
    public TypedArray obtainTypedArray(int id) {
        return TypedArrayWrapper.wrap(super.obtainTypedArray(id)) ;
    }//obtainTypedArray()

    @Override
    public InputStream openRawResource(int id) {
        InputStream is = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                is = mOverlayResources.openRawResource(id) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        // An overlay stream, if any, replaces the inherited raw resource; the caller receives
        // whichever stream is returned.
        return is != null ? is : super.openRawResource(id) ;
    }//openRawResource()
    
    @Override
    public InputStream openRawResource(int id, TypedValue value) {
        InputStream is = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                is = mOverlayResources.openRawResource(id, value) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        // The same TypedValue object goes first to the overlay and then, if the overlay returns
        // null, to super.
        return is != null ? is : super.openRawResource(id, value) ;
    }//openRawResource()

    @Override
    public AssetFileDescriptor openRawResourceFd(int id) {
        AssetFileDescriptor afd = null ;
        Lock lock = mSync.readLock() ;
        lock.lock() ;
        try {
            if (mOverlayResources != null) {
                afd = mOverlayResources.openRawResourceFd(id) ;
            }//if
        } finally {
            lock.unlock() ;
        }//try
        return afd != null ? afd : super.openRawResourceFd(id) ;
    }//openRawResourceFd()
    
    public void setOverlayResources(OverlayResources res) {
        final Lock lock = mSync.writeLock() ;
        lock.lock() ;
        try {
            mOverlayResources = res ;
            // Unlike initialize, this tells the store the overlay changed rather than the
            // configuration.
            mCompressedStrings.onOverlayResourcesChanged() ;
        } finally {
            lock.unlock() ;
        }//try
    }//setOverlayResources()
    
    @Override
    public void updateConfiguration(Configuration config, DisplayMetrics metrics) {
        // The inherited configuration is updated first and outside the lock, before the overlay
        // and the store are brought in line.
        super.updateConfiguration(config, metrics) ;
        // If the superclass constructor calls this override, this class's fields are not yet
        // assigned, so mSync and mCompressedStrings are null; in that case only super is updated.
        if (mSync != null) {
            final Lock lock = mSync.writeLock() ;
            lock.lock() ;
            try {
                if (mOverlayResources != null) {
                    // The overlay gets the same config and metrics, so its answers follow the same
                    // configuration as super's.
                    mOverlayResources.updateConfiguration(config, metrics) ;
                }//if
                // Runs whether or not an overlay is installed.
                mCompressedStrings.onConfigurationChanged() ;
            } finally {
                lock.unlock() ;
            }//try
        }//if
    }//updateConfiguration()
    
}//PluginResources
