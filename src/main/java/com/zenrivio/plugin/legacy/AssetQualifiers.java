/*
 * Parses a resource directory name such as drawable-en-rus-hdpi into a list of qualifiers, each
 * testing one aspect of a device Configuration, and folds their rank bits into one Priority.
 * newInstance lowercases the name and requires the first dash-separated segment to be a known
 * resource type. It maps each later segment to a qualifier and returns null as soon as a segment
 * is unknown or needs a newer SDK, then adds baseline size and density qualifiers when the name
 * has none. match ANDs the qualifiers' scores, so any miss gives 0, and compareTo orders instances
 * by merged priority, most specific first.
 */
package com.zenrivio.plugin.legacy;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

@SuppressLint("InlinedApi")
final class AssetQualifiers implements Comparable<AssetQualifiers> {

    /**
     * Matches when the layout-direction bits of config.screenLayout equal the stored value;
     * instances exist only on SDK 17 or newer, since older devices get NOT_SUPPORTED_QUALIFIER for
     * ldltr and ldrtl.
     */
    private static class LayoutDirectionQualifier extends Qualifier {

        /** Left-to-right layout direction. */
        static final int SCREENLAYOUT_LAYOUTDIR_LTR = 0x0040;
        /** A bit mask for the layout direction bits. */
        static final int SCREENLAYOUT_LAYOUTDIR_MASK = 0x00c0;
        /** Right-to-left layout direction. */
        static final int SCREENLAYOUT_LAYOUTDIR_RTL = 0x0080;

        /**
         * Bit 16 of the first priority word ranks layout direction under MCC, MNC, language and
         * region, and above any smallest-width value under 65536.
         */
        private static final Priority LAYOUT_DIRECTION_QUALIFIER_PRIORITY = new Priority(1<<16, 0, 0);

        private final int mLayoutDirection;

        public LayoutDirectionQualifier(int layoutDirection) {
            super(LAYOUT_DIRECTION_QUALIFIER_PRIORITY);

            mLayoutDirection = layoutDirection;
        }

        @Override
        public int match(Configuration config, int density) {
            // Masking with 0xc0 keeps only the direction bits; e.g. screenLayout 0x92 gives 0x80,
            // which matches the RTL qualifier.
            int layoutDirection = config.screenLayout & LayoutDirectionQualifier.SCREENLAYOUT_LAYOUTDIR_MASK;
            return mLayoutDirection == layoutDirection ? 0xff : 0x00;
        }

        @Override
        public String toString() {
            return new StringBuilder(64)
                .append("LayoutDirectionQualifier { mLayoutDirection = ")
                .append(mLayoutDirection).append(" }").toString();
        }
    }

    private static class LocaleLanguageQualifier extends Qualifier {

        /**
         * Bit 18 of the first word ranks a language above a region (bit 17) and a layout direction
         * (bit 16).
         */
        private static final Priority LANGUANGE_QUALIFIER_PRIORITY = new Priority(1<<18, 0, 0);

        private final String mLanguage;

        public LocaleLanguageQualifier(String language) {
            super(LANGUANGE_QUALIFIER_PRIORITY);

            // Stored lowercase to compare directly with Locale.getLanguage; a null locale in the
            // configuration never matches.
            mLanguage = language.toLowerCase(Locale.ENGLISH);
        }

        @Override
        public int match(Configuration config, int density) {
            return (config.locale != null && mLanguage.equals(config.locale.getLanguage())) ? 0xff : 0x00;
        }

        @Override
        public String toString() {
            return new StringBuilder(64)
                .append("LocaleLanguageQualifier { mLanguage = ")
                .append(mLanguage).append(" }").toString();
        }
    }

    private static class LocaleRegionQualifier extends Qualifier {

        private static final Priority REGION_QUALIFIER_PRIORITY = new Priority(1<<17, 0, 0);

        private final String mRegion;

        public LocaleRegionQualifier(String region) {
            super(REGION_QUALIFIER_PRIORITY);

            // Uppercased because newInstance lowercases the whole name, so the segment rus arrives
            // here as us and is stored as US, the form Locale.getCountry returns.
            mRegion = region.toUpperCase(Locale.ENGLISH);
        }

        @Override
        public int match(Configuration config, int density) {
            return (config.locale != null && mRegion.equals(config.locale.getCountry())) ? 0xff : 0x00;
        }

        @Override
        public String toString() {
            return new StringBuilder(64)
                .append("LocaleRegionQualifier { mRegion = ")
                .append(mRegion).append(" }").toString();
        }
    }

    private static class MCCQualifier extends Qualifier {

        /**
         * Bit 20 is the highest flag in the first word, so a mobile country code outranks every
         * other qualifier; MNC uses bit 19 just below it.
         */
        private static final Priority MCC_QUALIFIER_PRIORITY = new Priority(1<<20, 0, 0);

        private final int mMCC;

        public MCCQualifier(int mcc) {
            super(MCC_QUALIFIER_PRIORITY);

            mMCC = mcc;
        }

        @Override
        public int match(Configuration config, int density) {
            return mMCC == config.mcc ? 0xff : 0x00;
        }

        @Override
        public String toString() {
            return new StringBuilder(64)
                .append("MCCQualifier { mMCC = ")
                .append(mMCC).append(" }").toString();
        }
    }

    private static class MNCQualifier extends Qualifier {

        private static final Priority MNC_QUALIFIER_PRIORITY = new Priority(1<<19, 0, 0);

        private final int mMNC;

        public MNCQualifier(int mnc) {
            super(MNC_QUALIFIER_PRIORITY);

            mMNC = Integer.valueOf(mnc);
        }

        @Override
        public int match(Configuration config, int density) {
            return mMNC == config.mnc ? 0xff : 0x00;
        }

        @Override
        public String toString() {
            return new StringBuilder(64)
                .append("MNCQualifier { mMNC = ")
                .append(mMNC).append(" }").toString();
        }
    }

    /**
     * Three rank words compared in order. Word 0 holds MCC (bit 20), MNC (19), language (18),
     * region (17), layout direction (16) and the smallest-width dp. Word 1 holds width dp shifted
     * by 16 plus height dp. Word 2 holds screen size from bit 26, long aspect (bit 25),
     * orientation (bit 24), density shifted by 12 and the SDK version in the low bits.
     */
    private static class Priority implements Comparable<Priority> {

        /**
         * Keeps bits 24 to 31 of word 2, i.e. size, aspect and orientation, and drops density and
         * SDK version.
         */
        private static final int DENSITY_INDEPENDENT_MASK = 0xff000000;

        private final int[] mData;

        public Priority(int priority0, int priority1, int priority2) {
            mData = new int[] { priority0, priority1, priority2 };
        }

        public int compareTo(Priority another) {
            // Subtracts this from another, so a higher priority compares as smaller and an
            // ascending sort puts the most specific entry first; e.g. {1<<18,0,0} against {0,0,0}
            // gives -(1<<18).
            int rc = another.mData[0] - this.mData[0];
            if (0 == rc) {
                rc = another.mData[1] - this.mData[1];
                if (0 == rc) {
                    rc = another.mData[2] - this.mData[2];
                }
            }
            return rc;
        }

        /**
         * Same ordering as compareTo, except that word 2 counts only its masked size, aspect and
         * orientation bits, so two names that differ only in density or version compare equal.
         */
        public int densityIndependentCompare(Priority another) {
            int rc = another.mData[0] - this.mData[0];
            if (0 == rc) {
                rc = another.mData[1] - this.mData[1];
                if (0 == rc) {
                    rc = (another.mData[2] & DENSITY_INDEPENDENT_MASK)
                        - (this.mData[2] & DENSITY_INDEPENDENT_MASK);
                }
            }
            return rc;
        }

        /**
         * ORs in place and so mutates this instance; it is only called on an AssetQualifiers' own
         * Priority, never on the shared static priorities the qualifiers hold.
         */
        public void merge(Priority priority) {
            mData[0] |= priority.mData[0];
            mData[1] |= priority.mData[1];
            mData[2] |= priority.mData[2];
        }

        @Override
        public String toString() {
            return new StringBuilder(64).append("Priority { ")
                .append(mData[0]).append(", ")
                .append(mData[1]).append(", ")
                .append(mData[2]).append(" }").toString();
        }
    }

    /**
     * Keeps the base match of 0xff: newInstance already rejects versions above the running SDK, so
     * the version only contributes its rank in the low bits of word 2.
     */
    private static class PlatformVersionQualifier extends Qualifier {

        public PlatformVersionQualifier(int sdkVersion) {
            super(new Priority(0, 0, sdkVersion));
        }

        @Override
        public String toString() {
            return "PlatformVersionQualifier { }";
        }
    }

    /**
     * Base qualifier whose match accepts every configuration. Scores are 0xff for a full match and
     * 0 for a miss; density may also return 0x03 or 0x01.
     */
    private static class Qualifier {

        protected final Priority mPriority;

        public Qualifier(Priority priority) {
            mPriority = priority;
        }

        public int match(Configuration config, int density) {
            return 0xff;
        }
    }

    private static class ScreenAspectQualifier extends Qualifier {

        /**
         * Bit 25 of word 2, just under the screen size bits.
         */
        private static final Priority SCREEN_ASPECT_QUALIFIER_PRIORITY = new Priority(0, 0, 1<<25);

        public final int mLayoutAspect;

        public ScreenAspectQualifier(int aspect) {
            super(SCREEN_ASPECT_QUALIFIER_PRIORITY);

            mLayoutAspect = aspect;
        }

        @Override
        public int match(Configuration config, int density) {
            // Compares the stored value with the long/notlong bits of screenLayout.
            return mLayoutAspect == (config.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK)
                ? 0xff : 0x00;
        }

        @Override
        public String toString() {
            return new StringBuilder(64)
                .append("ScreenAspectQualifier { mLayoutAspect = ")
                .append(mLayoutAspect).append(" }").toString();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static class ScreenHeightQualifier extends Qualifier {

        private final int mHeightDp;

        public ScreenHeightQualifier(int heightDp) {
            // Height dp sits in the low bits of word 1, under width, which is shifted by 16, so
            // for values under 65536 a w qualifier outranks an h qualifier.
            super(new Priority(0, heightDp, 0));

            mHeightDp = heightDp;
        }

        @Override
        public int match(Configuration config, int density) {
            // Threshold test: h500dp matches any screen at least 500dp tall.
            return mHeightDp <= config.screenHeightDp ? 0xff : 0x00;
        }

        @Override
        public String toString() {
            return new StringBuilder(64)
                .append("ScreenHeightQualifier { mHeightDp = ")
                .append(mHeightDp).append(" }").toString();
        }
    }

    private static class ScreenOrientationQualifier extends Qualifier {

        /**
         * Bit 24 of word 2, under aspect and size.
         */
        private static final Priority SCREEN_ORIENTATION_QUALIFIER_PRIORITY = new Priority(0, 0, 1<<24);

        public final int mOrientation;

        public ScreenOrientationQualifier(int orientation) {
            super(SCREEN_ORIENTATION_QUALIFIER_PRIORITY);

            mOrientation = orientation;
        }

        @Override
        public int match(Configuration config, int density) {
            return mOrientation == config.orientation ? 0xff : 0x00;
        }

        @Override
        public String toString() {
            return new StringBuilder(64)
                .append("ScreenOrientationQualifier { mOrientation = ")
                .append(mOrientation).append(" }").toString();
        }
    }

    private static class ScreenPixelDensityQualifier extends Qualifier {

        /**
         * Implicit density for names without one. It reports 160 dpi (DENSITY_DEFAULT) but ranks
         * with 159<<12, so an explicit mdpi (160<<12) sorts ahead of it, while
         * densityIndependentCompare still treats the two as alternatives.
         */
        public static final ScreenPixelDensityQualifier BASELINE = new ScreenPixelDensityQualifier();

        private final int mDensityDpi;

        private ScreenPixelDensityQualifier() {
            super(new Priority(0, 0, 159<<12));

            mDensityDpi = DisplayMetrics.DENSITY_DEFAULT;
        }

        public ScreenPixelDensityQualifier(int density) {
            // Density occupies bits 12 and up of word 2; e.g. hdpi 240 gives 240<<12 = 0xF0000,
            // below the 0xff000000 mask.
            super(new Priority(0, 0, density<<12));

            mDensityDpi = density;
        }

        @Override
        public int match(Configuration config, int density) {
            // A resource denser than the device scores HIGHER_DENSITY_MATCH (3) and a sparser one
            // LOWER_DENSITY_MATCH (1), so after ANDing a downscale candidate keeps more bits than
            // an upscale one. nodpi, stored as 0, scores 1 on any device density above 0.
            if ( mDensityDpi == density ) {
                return 0xff;
            } else if ( mDensityDpi > density ) {
                return AssetQualifiers.HIGHER_DENSITY_MATCH;
            }
            return AssetQualifiers.LOWER_DENSITY_MATCH;
        }

        @Override
        public String toString() {
            return new StringBuilder(64)
                .append("ScreenPixelDensityQualifier { mDensityDpi = ")
                .append(mDensityDpi).append(" }").toString();
        }
    }

    private static class ScreenSizeQualifier extends Qualifier {

        /**
         * Implicit size ranks 2<<26, between an explicit small (1<<26) and an explicit normal
         * (3<<26).
         */
        public static final ScreenSizeQualifier BASELINE = new ScreenSizeQualifier();

        public final int mLayoutSize;

        private ScreenSizeQualifier() {
            super(new Priority(0, 0, 2<<26));

            mLayoutSize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
        }

        public ScreenSizeQualifier(int size) {
            // Sizes from normal up are shifted one step to leave room for the baseline: small=1,
            // normal=2, large=3 and xlarge=4 give ranks 1, 3, 4 and 5 times 1<<26.
            super(new Priority(0, 0, (size < Configuration.SCREENLAYOUT_SIZE_NORMAL)
                ? size<<26 : (size + 1)<<26));

            mLayoutSize = size;
        }

        @Override
        public int match(Configuration config, int density) {
            // Matches when the device size bucket is at least the resource's, so a large resource
            // is skipped on a normal screen.
            return mLayoutSize <= (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                ? 0xff : 0x00;
        }

        @Override
        public String toString() {
            return new StringBuilder(64)
                .append("ScreenSizeQualifier { mLayoutSize = ")
                .append(mLayoutSize).append(" }").toString();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static class ScreenSmallestWidthQualifier extends Qualifier {

        private final int mSmallestWidthDp;

        public ScreenSmallestWidthQualifier(int smallestWidthDp) {
            // Smallest width is stored raw in the low bits of word 0, below the layout-direction,
            // locale and network flags, for values under 65536.
            super(new Priority(smallestWidthDp, 0, 0));

            mSmallestWidthDp = smallestWidthDp;
        }

        @Override
        public int match(Configuration config, int density) {
            // Threshold test: sw600dp matches any device whose smallest width is 600dp or more.
            return mSmallestWidthDp <= config.smallestScreenWidthDp ? 0xff : 0x00;
        }

        @Override
        public String toString() {
            return new StringBuilder(64)
                .append("ScreenSmallestWidthQualifier { mSmallestWidthDp = ")
                .append(mSmallestWidthDp).append(" }").toString();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static class ScreenWidthQualifier extends Qualifier {

        private final int mWidthDp;

        public ScreenWidthQualifier(int widthDp) {
            // Shifted by 16 in word 1 so width dominates height; e.g. w820dp ranks as 820<<16.
            super(new Priority(0, widthDp<<16, 0));

            mWidthDp = widthDp;
        }

        @Override
        public int match(Configuration config, int density) {
            return mWidthDp <= config.screenWidthDp ? 0xff : 0x00;
        }

        @Override
        public String toString() {
            return new StringBuilder(64)
                .append("ScreenWidthQualifier { mWidthDp = ")
                .append(mWidthDp).append(" }").toString();
        }
    }

    /**
     * Scores are combined with bitwise AND, so 0xff is neutral and 0x00 wipes out every other
     * score.
     */
    public static final int BEST_MATCH = 0xff;

    public static final int HIGHER_DENSITY_MATCH = 0x03;
    public static final int LOWER_DENSITY_MATCH = 0x01;

    public static final int NOT_MATCH = 0x00;

    /**
     * Accepted first segments; any other first segment, e.g. values or mipmap, makes newInstance
     * return null.
     */
    private static final HashMap<String, String> RESOURCE_TYPE_MAP = new HashMap<String, String>();

    static {
        RESOURCE_TYPE_MAP.put("drawable", "drawable");
        RESOURCE_TYPE_MAP.put("color", "color");
        RESOURCE_TYPE_MAP.put("layout", "layout");
        RESOURCE_TYPE_MAP.put("xml", "xml");
        RESOURCE_TYPE_MAP.put("menu", "menu");
        RESOURCE_TYPE_MAP.put("raw", "raw");
        RESOURCE_TYPE_MAP.put("anim", "anim");
        RESOURCE_TYPE_MAP.put("animator", "animator");
    }

    /**
     * Single marker for segments the parser or the running SDK can't handle; newInstance checks by
     * identity and returns null when it appears.
     */
    private static final Qualifier NOT_SUPPORTED_QUALIFIER = new Qualifier(new Priority(0, 0, 0));

    private static final HashMap<String, Qualifier> PREDEFINED_QUALIFIER_MAP =
        new HashMap<String, Qualifier>();

    static {
        // Entries that need a newer SDK are stored as the marker, so names using them are rejected
        // on older devices.
        PREDEFINED_QUALIFIER_MAP.put("ldltr", (android.os.Build.VERSION.SDK_INT >= 17)
            ? new LayoutDirectionQualifier(LayoutDirectionQualifier.SCREENLAYOUT_LAYOUTDIR_LTR) : NOT_SUPPORTED_QUALIFIER);
        PREDEFINED_QUALIFIER_MAP.put("ldrtl", (android.os.Build.VERSION.SDK_INT >= 17)
            ? new LayoutDirectionQualifier(LayoutDirectionQualifier.SCREENLAYOUT_LAYOUTDIR_RTL) : NOT_SUPPORTED_QUALIFIER);

        PREDEFINED_QUALIFIER_MAP.put("small", new ScreenSizeQualifier(Configuration.SCREENLAYOUT_SIZE_SMALL));
        PREDEFINED_QUALIFIER_MAP.put("normal", new ScreenSizeQualifier(Configuration.SCREENLAYOUT_SIZE_NORMAL));
        PREDEFINED_QUALIFIER_MAP.put("large", new ScreenSizeQualifier(Configuration.SCREENLAYOUT_SIZE_LARGE));
        PREDEFINED_QUALIFIER_MAP.put("xlarge", new ScreenSizeQualifier(Configuration.SCREENLAYOUT_SIZE_XLARGE));

        PREDEFINED_QUALIFIER_MAP.put("long", new ScreenAspectQualifier(Configuration.SCREENLAYOUT_LONG_YES));
        PREDEFINED_QUALIFIER_MAP.put("notlong", new ScreenAspectQualifier(Configuration.SCREENLAYOUT_LONG_NO));

        PREDEFINED_QUALIFIER_MAP.put("port", new ScreenOrientationQualifier(Configuration.ORIENTATION_PORTRAIT));
        PREDEFINED_QUALIFIER_MAP.put("land", new ScreenOrientationQualifier(Configuration.ORIENTATION_LANDSCAPE));

        PREDEFINED_QUALIFIER_MAP.put("ldpi", new ScreenPixelDensityQualifier(DisplayMetrics.DENSITY_LOW));
        PREDEFINED_QUALIFIER_MAP.put("mdpi", new ScreenPixelDensityQualifier(DisplayMetrics.DENSITY_MEDIUM));
        PREDEFINED_QUALIFIER_MAP.put("tvdpi", (android.os.Build.VERSION.SDK_INT >= 13)
            ? new ScreenPixelDensityQualifier(DisplayMetrics.DENSITY_TV) : NOT_SUPPORTED_QUALIFIER);
        PREDEFINED_QUALIFIER_MAP.put("hdpi", new ScreenPixelDensityQualifier(DisplayMetrics.DENSITY_HIGH));
        PREDEFINED_QUALIFIER_MAP.put("xhdpi", (android.os.Build.VERSION.SDK_INT >= 9)
            ? new ScreenPixelDensityQualifier(DisplayMetrics.DENSITY_XHIGH) : NOT_SUPPORTED_QUALIFIER);
        PREDEFINED_QUALIFIER_MAP.put("xxhdpi", (android.os.Build.VERSION.SDK_INT >= 16)
            ? new ScreenPixelDensityQualifier(DisplayMetrics.DENSITY_XXHIGH) : NOT_SUPPORTED_QUALIFIER);
        // "nodpi" resources are not scaled
        PREDEFINED_QUALIFIER_MAP.put("nodpi", new ScreenPixelDensityQualifier(0));
    }

    /**
     * Reads the run of decimal digits starting at index and stops at the first non-digit; e.g.
     * sw600dp from index 2 gives 600, and a segment with no digits there gives 0.
     */
    private static final int unsignedDigit(String input, int index) {
        int ret = 0;

        final int nlength = input.length();
        while ( index < nlength ) {
            final char c = input.charAt(index++);
            final int v = Character.digit(c, 10);
            if ( -1 == v ) {
                break;
            }
            ret *= 10;
            ret += v;
        }
        return ret;
    }

    /**
     * Density handed to the drawable decoder: that of the last density qualifier added, with 0
     * (nodpi) replaced by 0xffff.
     */
    private int mResourceDensity;

    /**
     * Owned merge target that starts at zero and gains each added qualifier's bits.
     */
    private final Priority mPriority;

    /**
     * Kept in insertion order: name segments first, then any baselines; match walks this list.
     */
    private final List<Qualifier> mQualifiers;

    private final String mResourceType;

    private AssetQualifiers(String resourceType) {
        mResourceDensity = 0;
        mPriority = new Priority(0, 0, 0);
        mQualifiers = new LinkedList<Qualifier>();

        mResourceType = resourceType;
    }

    private void addQualifier(Qualifier qualifier) {
        mQualifiers.add(qualifier);

        // Merging on every add makes the priority include the baselines too.
        mPriority.merge(qualifier.mPriority);

        if ( qualifier instanceof ScreenPixelDensityQualifier ) {
            mResourceDensity = ((ScreenPixelDensityQualifier) qualifier).mDensityDpi;
            if ( 0 == mResourceDensity ) {
                // 0xffff is the value of TypedValue.DENSITY_NONE, which ExternalAsset.getDrawable
                // passes on for nodpi files.
                mResourceDensity = 0xffff;
            }
        }
    }

    public static final AssetQualifiers newInstance(String name) {
        // The whole name is lowercased first, so map keys and prefix tests only ever see lowercase
        // text.
        final String[] nameSigments = name.toLowerCase(Locale.ENGLISH).split("-");

        final String resourceType = RESOURCE_TYPE_MAP.get(nameSigments[0]);
        if ( null != resourceType ) {
            final AssetQualifiers assetQualifiers = new AssetQualifiers(resourceType);
            boolean bForceAddBaseScreenSizeQualifier = true;
            boolean bForceAddBaseScreenPixelDensityQualifier = true;

            for ( int i = 1, length = nameSigments.length; i < length; ++i ) {
                final String nameSegment = nameSigments[i];

                // Predefined names are tried before the prefix rules, so hdpi is never read as a
                // height qualifier.
                Qualifier qualifier = PREDEFINED_QUALIFIER_MAP.get(nameSegment);
                if ( null == qualifier ) {
                    final int nLength = nameSegment.length();

                    // Prefix rules need minimum lengths (5 for sw, 4 for w, h, mcc and mnc), so
                    // shorter segments fall through to the region or language rules.
                    if ( nLength >= 5
                        && nameSegment.startsWith("sw") ) {
                        // Width and height qualifiers need SDK 13; on older devices the whole name
                        // is rejected.
                        if (android.os.Build.VERSION.SDK_INT >= 13) {
                            qualifier = new ScreenSmallestWidthQualifier(unsignedDigit(nameSegment, 2));
                        } else {
                            qualifier = NOT_SUPPORTED_QUALIFIER;
                        }
                    } else if ( nLength >= 4
                            && 'w' == nameSegment.charAt(0) ) {
                        if (android.os.Build.VERSION.SDK_INT >= 13) {
                            qualifier = new ScreenWidthQualifier(unsignedDigit(nameSegment, 1));
                        } else {
                            qualifier = NOT_SUPPORTED_QUALIFIER;
                        }
                    } else if ( nLength >= 4
                            && 'h' == nameSegment.charAt(0) ) {
                        if (android.os.Build.VERSION.SDK_INT >= 13) {
                            qualifier = new ScreenHeightQualifier(unsignedDigit(nameSegment, 1));
                        } else {
                            qualifier = NOT_SUPPORTED_QUALIFIER;
                        }
                    } else if ( nLength >= 4
                            && nameSegment.startsWith("mcc") ) {
                        qualifier = new MCCQualifier(unsignedDigit(nameSegment, 3));
                    } else if ( nLength >= 4
                            && nameSegment.startsWith("mnc") ) {
                        qualifier = new MNCQualifier(unsignedDigit(nameSegment, 3));
                    } else if ( nLength == 3
                            && 'r' == nameSegment.charAt(0) ) {
                        // A 3-letter segment starting with r is a region, e.g. rus; other 3-letter
                        // segments are unsupported.
                        qualifier = new LocaleRegionQualifier(nameSegment.substring(1));
                    } else if ( nLength >= 2
                            && 'v' == nameSegment.charAt(0)
                            && Character.isDigit(nameSegment.charAt(1)) ) {
                        final int sdkVersion = unsignedDigit(nameSegment, 1);
                        // A version above the running SDK rejects the name; e.g. v21 on SDK 19
                        // returns null.
                        if ( android.os.Build.VERSION.SDK_INT >= sdkVersion ) {
                            qualifier = new PlatformVersionQualifier(sdkVersion);
                        } else {
                            qualifier = NOT_SUPPORTED_QUALIFIER;
                        }
                    } else if ( nLength == 2 ) {
                        // Any other 2-letter segment is taken as a language code, e.g. en.
                        qualifier = new LocaleLanguageQualifier(nameSegment);
                    } else {
                        qualifier = NOT_SUPPORTED_QUALIFIER;
                    }
                }

                // One unsupported segment discards the whole directory.
                if ( NOT_SUPPORTED_QUALIFIER == qualifier ) {
                    return null;
                }

                if ( qualifier instanceof ScreenSizeQualifier ) {
                    bForceAddBaseScreenSizeQualifier = false;
                } else if ( qualifier instanceof ScreenPixelDensityQualifier ) {
                    bForceAddBaseScreenPixelDensityQualifier = false;
                }

                assetQualifiers.addQualifier(qualifier);
            }

            // Without an explicit size or density the baselines are added, so every returned
            // instance has both and mResourceDensity is never 0.
            if ( bForceAddBaseScreenSizeQualifier ) {
                assetQualifiers.addQualifier(ScreenSizeQualifier.BASELINE);
            }

            if ( bForceAddBaseScreenPixelDensityQualifier ) {
                assetQualifiers.addQualifier(ScreenPixelDensityQualifier.BASELINE);
            }

            return assetQualifiers;
        }

        return null;
    }

    /**
     * Delegates to Priority, so an ascending sort lists the most specific directory first.
     */
    public int compareTo(AssetQualifiers another) {
        return this.mPriority.compareTo(another.mPriority);
    }

    public int getResourceDensity() {
        return mResourceDensity;
    }

    public String getResourceType() {
        return mResourceType;
    }

    /**
     * True when the two differ only in density or SDK version bits, i.e. they are density
     * alternatives of one configuration.
     */
    public boolean isAlternativeDensity(AssetQualifiers another) {
        return 0 == mPriority.densityIndependentCompare(another.mPriority);
    }

    public int match(Configuration config, int density) {
        int ret = 0xff;

        for ( final Qualifier qualifier : mQualifiers ) {
            // ANDs each score and stops at the first 0; e.g. 0xff & 0x03 leaves 3 for a denser
            // resource.
            ret &= qualifier.match(config, density);
            if ( 0 == ret ) {
                break;
            }
        }

        return ret;
    }

    @Override
    public String toString() {
        return new StringBuilder(128)
            .append("AssetQualifiers { mResourceType = ")
            .append(mResourceType)
            .append(", mResourceDensity = ")
            .append(mResourceDensity)
            .append(", mPriority = ")
            .append(mPriority)
            .append(", mQualifiers = ")
            .append(mQualifiers).append(" }").toString();
    }
}
