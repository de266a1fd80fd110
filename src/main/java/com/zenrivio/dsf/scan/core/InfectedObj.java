package com.zenrivio.dsf.scan.core;

/**
 * {@link InfectedObj} represents a scanned object which is found out to be malicious.
 */
public final class InfectedObj {
	private final ScanObj mScanObj;
	private final Threat[] mThreats;
	private final int mWeight;

	private InfectedObj(ScanObj obj, Threat[] threats, int weight) {
		mScanObj = obj;
		// The array is stored as passed, so getThreats() returns that same array.
		mThreats = threats;
		mWeight = weight;
	}

	/**
	 * Create instance of {@link InfectedObj}
	 */
	public static InfectedObj create(ScanObj obj, final Threat[] threats, int weight) {
		return new InfectedObj(obj, threats, weight);
	}

	/**
	 * @return content type of the infected object. Refer to {@link ScanObj#getContentType()} for details.
	 */
	public String getContentType() {
		// Needs a non-null ScanObj.
		return mScanObj.getContentType();
	}

	/**
	 * @return scanned object
	 */
	public ScanObj getScanObj() {
		return mScanObj;
	}

	/**
	 * @return threat information
	 */
	public Threat[] getThreats() {
		return mThreats;
	}

	/**
	 * @return weight of this infection.
	 */
	public int getWeight() {
		return mWeight;
	}
}
