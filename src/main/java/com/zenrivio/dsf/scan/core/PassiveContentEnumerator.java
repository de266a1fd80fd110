package com.zenrivio.dsf.scan.core;

import com.intel.android.debug.Tracer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * PassiveContentEnumerator is a passive enumerator because it doesn't enumerate anything by itself. [Instead of self
 * enumerate, objects are added by calling {@link #add(ScanObj)} manually from outside pro-actively.]
 */
public class PassiveContentEnumerator implements ContentEnumerator {
	private final String mSupportedContentType;
	private final Queue<ScanObj> mObjToEnumerate = new LinkedList<ScanObj>();
	private final List<ScanObj> mObjEnumerated = new LinkedList<ScanObj>();

	public PassiveContentEnumerator(String supportedContentType) {
		mSupportedContentType = supportedContentType;
		Tracer.register(this, TAG);
	}

	/**
	 * Split the specified {@link ContentEnumerator} into per-content-type {@link PassiveContentEnumerator}s.
	 * 
	 * @param enumerator
	 *            Any other content enumerator which will enumerate objects with various content types in one shot.
	 * @param contentTypes
	 *            List of content type you want to enumerate against. If specified, only content-types
	 *            that are specified while being enumerated.
	 * @return one enumerator per content type found
	 */
	public static List<PassiveContentEnumerator> splitEnumerator(ContentEnumerator enumerator,
			List<String> contentTypes) {
		Map<String, PassiveContentEnumerator> pair;
		{
			pair = new HashMap<String, PassiveContentEnumerator>();
			// The source is drained in one pass and closed, so every object it yields is held in
			// memory by the returned enumerators.
			enumerator.open();
			ScanObj obj = null;
			while ((obj = enumerator.next()) != null) {
				String conttype = obj.getContentType();
				// A null contentTypes keeps every type.
				if ((contentTypes == null) || contentTypes.contains(conttype)) {
					PassiveContentEnumerator enumer = pair.get(conttype);
					if (enumer == null) {
						enumer = new PassiveContentEnumerator(conttype);
						pair.put(conttype, enumer);
					}

					// This add always succeeds because the enumerator was built for exactly this
					// content type.
					enumer.add(obj);
				}
			}

			enumerator.close();
		}

		// List order follows the HashMap, not the order in which types were first seen.
		return new ArrayList<PassiveContentEnumerator>(pair.values());
	}

	/**
	 * Add {@link ScanObj} to be enumerated.
	 * 
	 * @param obj
	 * @return false if content type isn't supported by this enumerator.
	 */
	public synchronized boolean add(ScanObj obj) {
		boolean ret = false;
		// Objects of another content type are rejected with false.
		if ((obj != null) && obj.getContentType().equals(mSupportedContentType)) {
			ret = mObjToEnumerate.add(obj);
		}

		return ret;
	}

	/**
	 * Clear all objects both enumerated or not.
	 */
	public synchronized void clear() {
		mObjEnumerated.clear();
		mObjToEnumerate.clear();
	}

	@Override
	public void close() {
	}

	@Override
	public String getEnumeratorName() {
		return TAG;
	}

	@Override
	public String getSupportedContentType() {
		return mSupportedContentType;
	}

	@Override
	public float getWeight() {
		return 1.0f;
	}

	@Override
	public synchronized boolean hasNext() {
		return !mObjToEnumerate.isEmpty();
	}

	@Override
	public synchronized ScanObj next() {
		ScanObj obj = mObjToEnumerate.poll();
		if (obj != null) {
			mObjEnumerated.add(obj);
		}

		return obj;
	}

	@Override
	public void open() {
	}

	@Override
	public synchronized void reset() {
		// Enumerated objects go behind the pending ones. E.g. queue A,B,C, next() returns A,
		// reset() leaves B,C,A.
		mObjToEnumerate.addAll(mObjEnumerated);
		mObjEnumerated.clear();
	}

	private static final String TAG = "PassiveContentEnumerator";
}
