package com.zenrivio.dsf.scan.core;

import com.intel.android.debug.Tracer;
import com.zenrivio.dsf.common.TokenAttachableObject;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * {@link ScanObj} represents a unit to be scanned.
 */
public abstract class ScanObj extends TokenAttachableObject {
	public static enum DataType {
		URI, DATA
	};

	private final String mContentType;
	/**
	 * Atomic flags make expire() and setThoroughScan() from one thread visible to others without
	 * locking.
	 */
	private AtomicBoolean mIsAlive = new AtomicBoolean(true);
	private AtomicBoolean mNeedThoroughScan = new AtomicBoolean(false);
	private int mUrgency = 0;
	/**
	 * Integer.MIN_VALUE means no threshold has been set yet.
	 */
	private int mSanityWeight = Integer.MIN_VALUE;

	/**
	 * Construct a ScanObj with associated scan content type.
	 * 
	 * @param contentType
	 *            - defines the category of contents, etc.
	 */
	protected ScanObj(String contentType) {
		mContentType = contentType;
		Tracer.register(this, TAG);
	}

	/**
	 * Force this object to expire; {@link #isAlive()} returns false afterwards.
	 */
	public final void expire() {
		// One-way: nothing sets the flag back to true.
		mIsAlive.set(false);
	}

	/**
	 * Get data content if any.
	 * 
	 * @return null if not prepared by scanner, otherwise the data of object being scanned.
	 */
	public abstract byte[] getData();

	/**
	 * Get the name of this item for display purposes.
	 * 
	 * @return name of this item
	 */
	public abstract String getDisplayName();

	/**
	 * This is generally used for identifying an ScanObj from a same content type for sanity check etc.
	 * 
	 * @return null if not prepared by scanner, otherwise the unique ID of object being scanned.
	 */
	public abstract String getID();

	/**
	 * Get the content type for scanning
	 * 
	 * @return content type
	 */
	public final String getContentType() {
		return mContentType;
	}

	/**
	 * Get the type of the object agreed between scanner and enumerator. Generally content enumerator can provide either
	 * data or URI for this object specified by {@link #getData()} or {@link #getURI()}.
	 */
	public abstract DataType getObjType();

	/**
	 * Get sanity weight of this object. An infection of this object is only accepted when its weight is above this
	 * threshold.
	 */
	public final int getSanityWeight() {
		return mSanityWeight;
	}

	/**
	 * Set the sanity weight which is useful to differentiate a good object with a malicious object. The weight is only
	 * ever raised, never lowered.
	 */
	public final void setSanityWeight(int weight) {
		// Only ever raises the threshold. E.g. setting 50 then 30 leaves 50.
		if (weight > mSanityWeight)
			mSanityWeight = weight;
	}

	/**
	 * Get URI of the object. It could be either the real URI in external storage or a customized URI for this object.
	 * 
	 * @return   Absolute path starting from 'content://' or '/'
	 */
	public abstract String getURI();

	/**
	 * Get scan object uri in the format of "contentType://objid".
	 * 
	 * @return URI of this ScanObj as "contentType://objid"
	 */
	public final String getScanObjectUri() {
		return mContentType + "://" + getID();
	}

	/**
	 * Get the urgency of this object.
	 * 
	 * @return 0 if not specified, the value set by {@link #setUrgency(int)} otherwise.
	 */
	public final int getUrgency() {
		return mUrgency;
	}

	/**
	 * Judge if this object is alive. This state would be changed to false once {@link #expire()} is called.
	 * 
	 * @return true if this object is alive, false if it has expired.
	 */
	public final boolean isAlive() {
		return mIsAlive.get();
	}

	/**
	 * Judge if this object need additional thorough scan from now on. This flag would be set once
	 * {@link #setThoroughScan()} is called at somewhere.
	 * 
	 * @return true if thorough scan should be performed.
	 */
	public final boolean needThoroughScan() {
		return mNeedThoroughScan.get();
	}

	/**
	 * Explicitly specify that this object requires additional thorough scan from this moment on.
	 */
	public final void setThoroughScan() {
		// One-way, like expire().
		mNeedThoroughScan.set(true);
	}

	/**
	 * Set the urgency of this object wanting to be scanned.
	 */
	public final void setUrgency(int urgency) {
		mUrgency = urgency;
	}

	private static final String TAG = "ScanObj";
}
