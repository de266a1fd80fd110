/*
 * Answers whether the device's Android version is at least a minimum, or with inverse, whether it
 * is below it. One instance is cached per version and direction, so callers share results.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.os.Build;
import android.util.SparseArray;

public class AndroidRestriction implements Restriction {
	/**
	 * Synchronized because both maps are created lazily and filled on first request.
	 */
	public static synchronized Restriction get(final int minimumVersion, final boolean inverse) {
		final SparseArray<Restriction> restrictions;

		if (!inverse) {
			if (null == NORMAL_RESTRICTIONS) {
				NORMAL_RESTRICTIONS = new SparseArray<Restriction>();
			}
			restrictions = NORMAL_RESTRICTIONS;
		} else {
			if (null == INVERSE_RESTRICTIONS) {
				INVERSE_RESTRICTIONS = new SparseArray<Restriction>();
			}
			restrictions = INVERSE_RESTRICTIONS;
		}

		Restriction restriction = restrictions.get(minimumVersion);

		if (null == restriction) {
			restriction = new AndroidRestriction(minimumVersion, inverse);
			restrictions.put(minimumVersion, restriction);
		}

		return restriction;
	}

	private static SparseArray<Restriction> NORMAL_RESTRICTIONS;

	private static SparseArray<Restriction> INVERSE_RESTRICTIONS;

	private final int mMinimumVersion;

	private Boolean mResult = null;

	private final boolean mInverse;

	protected AndroidRestriction(final int minimumVersion, final boolean inverse) {
		mMinimumVersion = minimumVersion;
		mInverse = inverse;
	}

	@Override
	public synchronized boolean supports(final Context context) {
		if (null == mResult) {
			// The result is true when the SDK is at or above the minimum and not inverse, or below
			// it and inverse. With minimum 23 on SDK 21, the comparison is false, so a normal
			// restriction gives false and an inverse one gives true. The context is not used.
			mResult = Build.VERSION.SDK_INT >= mMinimumVersion == mInverse ? false : true;
		}
		return mResult;
	}
}
