/*
 * Wraps another enumerator so that its objects are pulled from the source only once and replayed
 * from a list on later passes. While the source is live, next() forwards to it and records each
 * object it returns. Once hasNext() or next() reports the end, the source reference is dropped and
 * reset() switches to iterating the recorded list. The name, content type and weight are copied
 * from the source when the wrapper is built.
 */
package com.zenrivio.dsf.scan.core;

import com.intel.android.debug.Tracer;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * CachedContentEnumerator wraps around a ContentEnumerator and caches all the enumerated objects.
 * Hence, resetting this enumerator will reuse object in cache not re-enumerating actual contents.
 */
public class CachedContentEnumerator implements ContentEnumerator {
	/**
	 * Null once the source has reported its end; from then on hasNext, next and reset use mObjs
	 * instead.
	 */
	private ContentEnumerator mEnumerator;
	/**
	 * Kept even after mEnumerator is nulled, so that close() can still reach the wrapped
	 * enumerator.
	 */
	private final ContentEnumerator mSource;
	private final String mSupportedContentType;
	private final float mWeight;
	private final String mName;

	private final List<ScanObj> mObjs = new LinkedList<ScanObj>();
	private Iterator<ScanObj> mItor = null;

	public CachedContentEnumerator(ContentEnumerator enumerator) {
		mEnumerator = enumerator;
		mSource = enumerator;
		mSupportedContentType = enumerator.getSupportedContentType();
		mWeight = enumerator.getWeight();
		mName = "[Cached] " + enumerator.getEnumeratorName();
		Tracer.register(this, TAG);
	}

	@Override
	public void close() {
		mObjs.clear();
		mSource.close();
	}

	@Override
	public String getEnumeratorName() {
		return mName;
	}

	@Override
	public String getSupportedContentType() {
		return mSupportedContentType;
	}

	@Override
	public float getWeight() {
		return mWeight;
	}

	@Override
	public boolean hasNext() {
		boolean hasNext = false;
		if (mEnumerator == null) {
			hasNext = (mItor == null) ? false : mItor.hasNext();
		} else {
			hasNext = mEnumerator.hasNext();
			if (!hasNext) {
				mEnumerator = null;
			}
		}

		return hasNext;
	}

	@Override
	public ScanObj next() {
		ScanObj obj = null;
		if (mEnumerator == null) {
			// After the end and before any reset(), mItor is null, so this returns null until
			// reset() is called.
			obj = (mItor == null) ? null : mItor.next();
		} else {
			obj = mEnumerator.next();
			if (obj != null) {
				mObjs.add(obj);
			} else {
				mEnumerator = null;
			}
		}

		return obj;
	}

	@Override
	public void open() {
		if (mEnumerator != null) {
			mEnumerator.open();
		}
	}

	@Override
	public void reset() {
		if (mEnumerator == null) {
			mItor = mObjs.iterator();
		} else {
			// A reset before the end clears the partial cache because the source restarts from its
			// first object, which would otherwise be recorded twice.
			mObjs.clear();
			mEnumerator.reset();
		}
	}

	private static final String TAG = "CachedContentEnumerator";
}
