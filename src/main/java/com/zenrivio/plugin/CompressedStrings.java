/*
 * Keeps two sets of string and string-array resources parsed from bundled XML, a base set and an
 * overlay set, and serves lookups from one merged view. The merge is done in place by exchange,
 * which writes overlay entries into the base maps and leaves the displaced base entries in the
 * overlay maps, so a second exchange undoes it. The reload methods restore or replace the unmerged
 * maps, merge again and drop the String[] cache, so lookups return base values with overlay values
 * on top.
 */
package com.zenrivio.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.util.SparseArray;

import com.intel.android.log.Logger;
import com.zenrivio.resources.R;

/**
 * Internal use only. This is not a public API.
 *
 */
final class CompressedStrings {

    private static final String TAG = "CompressedStrings";

    private final Context mContext;
    private final Resources mBundledResources;
    /**
     * Base strings by resource id; between reloads this holds the merged view, where base entries
     * are replaced by overlay entries with the same id.
     */
    private SparseArray<CharSequence> mStringMap = new SparseArray<CharSequence>();
    private SparseArray<CharSequence[]> mArrayMap = new SparseArray<CharSequence[]>();
    /**
     * Overlay strings; between reloads this holds the undo record written by exchange, that is the
     * base value each overlay entry displaced, or null where the base had no entry.
     */
    private SparseArray<CharSequence> mOverlaidStrings = new SparseArray<CharSequence>();
    private SparseArray<CharSequence[]> mOverlaidArrays = new SparseArray<CharSequence[]>();
    /**
     * Lazily built String[] copies of mArrayMap entries, keyed the same way; cleared whenever the
     * merged maps change.
     */
    private final SparseArray<String[]> mCachedArrays = new SparseArray<String[]>();
    /**
     * Signature of the last base XML that was loaded; a later load with the same signature is
     * skipped by mBaseStringsParserFiler.
     */
    protected String mBaseSignature = null;
    protected String mOverlaySignature = null;

    private final FormattedStringsParser.Filter mBaseStringsParserFiler = new FormattedStringsParser.Filter() {
        @Override
        public boolean bypass(String signature) {
            // Skips the parse only when both signatures are non-null and equal, so a file without
            // a signature is parsed every time.
            return (mBaseSignature != null && signature != null && mBaseSignature.equals(signature));
        }
    };

    private final FormattedStringsParser.Filter mOverlaidStringsParserFiler = new FormattedStringsParser.Filter() {
        @Override
        public boolean bypass(String signature) {
            // Same rule as the base filter, compared against the overlay signature.
            return (mOverlaySignature != null && signature != null && mOverlaySignature.equals(signature));
        }
    };

    public CompressedStrings(Context context, Resources bundledResources) {
        // Keeps the application context rather than the one passed in, so this object does not
        // hold on to an activity.
        mContext = context.getApplicationContext();
        mBundledResources = bundledResources;
    }

    /**
     * Moves each entry of arrayB into arrayA and stores in arrayB what arrayA held for that key,
     * or null when arrayA had none; a null value from arrayB removes the key from arrayA. Applying
     * it twice restores both: A={1:x}, B={1:y,2:z} becomes A={1:y,2:z}, B={1:x,2:null}, and a
     * second call gives back A={1:x}, B={1:y,2:z}. The lint suppression covers removeAt, which is
     * only called on API level 11 and above.
     */
    @SuppressLint("NewApi")
    private static <E> void exchange(final SparseArray<E> arrayA, final SparseArray<E> arrayB) {
        // Only the values of arrayB change here, never its keys, so its indices stay valid
        // throughout the walk.
        for (int i = arrayB.size() - 1; i >= 0; --i) {
            final int key = arrayB.keyAt(i);
            final E value = arrayB.valueAt(i);
            final int index = arrayA.indexOfKey(key);
            if (index >= 0) {
                arrayB.setValueAt(i, arrayA.valueAt(index));
                if (null != value) {
                    arrayA.setValueAt(index, value);
                } else if (Build.VERSION.SDK_INT >= 11) {
                    arrayA.removeAt(index);
                } else {
                    arrayA.delete(key);
                }
            } else {
                arrayB.setValueAt(i, null);
                arrayA.put(key, value);
            }
        }
    }

    public void freeMemory() {
        mCachedArrays.clear();
    }

    /**
     * Returns a String[] copy of the merged array for id, built once and cached until the next
     * reload or freeMemory; returns null, and caches nothing, when no array has that id.
     */
    public String[] getStringArray(int id) {
        String[] result = mCachedArrays.get(id);
        if (null == result) {
            CharSequence[] array = mArrayMap.get(id);
            if (null != array) {
                result = new String[array.length];
                int i = 0;
                for (CharSequence s : array) {
                    result[i++] = s.toString();
                }
                mCachedArrays.put(id, result);
            }
        }
        return result;
    }

    public CharSequence getText(int id) {
        return mStringMap.get(id);
    }

    public CharSequence[] getTextArray(int id) {
        return mArrayMap.get(id);
    }

    /**
     * Re-parses both bundled XML files, skipping any whose signature matches the one already
     * loaded; a parse that throws counts as not loaded, and the current maps for that side stay.
     * For example, if only the overlay signature changed, baseLoaded is false, so the merge is
     * undone first to recover the pure base before the new overlay is merged onto it.
     */
    public void onConfigurationChanged() {
        FormattedStringsParser baseParser = new FormattedStringsParser(mContext);
        XmlResourceParser input = mBundledResources.getXml(R.xml.compressed_strings);
        boolean baseLoaded = true;
        try {
            baseLoaded = baseParser.loadStringsFromXml(input, mBaseStringsParserFiler);
        } catch (Exception e) {
            Logger.warn(TAG, "load base strings", e);
            baseLoaded = false;
        }
        input.close();

        FormattedStringsParser overlaidParser = new FormattedStringsParser(mContext);
        input = mBundledResources.getXml(R.xml.string_overrides);
        boolean overlayLoaded = true;
        try {
            overlayLoaded = overlaidParser.loadStringsFromXml(input, mOverlaidStringsParserFiler);
        } catch (Exception e) {
            Logger.warn(TAG, "load overlay strings", e);
            overlayLoaded = false;
        }
        input.close();

        // Nothing changes when neither file was loaded.
        if (baseLoaded || overlayLoaded) {
            // With only one side reloaded, the other side's current maps are kept, so the merge
            // must be undone first; when both are reloaded the old maps are simply dropped.
            if (!baseLoaded || !overlayLoaded) {
                exchange(mStringMap, mOverlaidStrings);
                exchange(mArrayMap, mOverlaidArrays);
            }
            if (baseLoaded) {
                mBaseSignature = baseParser.getSignature();
                mStringMap = baseParser.getStrings();
                mArrayMap = baseParser.getStringArrays();
            }
            if (overlayLoaded) {
                mOverlaySignature = overlaidParser.getSignature();
                mOverlaidStrings = overlaidParser.getStrings();
                mOverlaidArrays = overlaidParser.getStringArrays();
            }
            // Re-applies the overlay on top of the base and invalidates cached copies built from
            // the old merge.
            exchange(mStringMap, mOverlaidStrings);
            exchange(mArrayMap, mOverlaidArrays);
            mCachedArrays.clear();
        }
    }

    /**
     * Reloads only the overlay XML, ignoring its signature, and merges it over the restored base;
     * if parsing throws, the current merged state is left as it is.
     */
    public void onOverlayResourcesChanged() {
        FormattedStringsParser parser = new FormattedStringsParser(mContext);
        XmlResourceParser input =  mBundledResources.getXml(R.xml.string_overrides);
        try {
            parser.loadStringsFromXml(input, null);
        } catch (Exception e) {
            Logger.warn(TAG, "onAssetsChanged()", e);
            input.close();
            return;
        }
        input.close();

        // Undoes the old overlay so mStringMap and mArrayMap hold pure base values before the new
        // overlay replaces it.
        exchange(mStringMap, mOverlaidStrings);
        exchange(mArrayMap, mOverlaidArrays);
        mOverlaySignature = parser.getSignature();
        mOverlaidStrings = parser.getStrings();
        mOverlaidArrays = parser.getStringArrays();
        exchange(mStringMap, mOverlaidStrings);
        exchange(mArrayMap, mOverlaidArrays);
        mCachedArrays.clear();
    }
}
