package com.zenrivio.report;

import android.content.Context;

/**
 * 
 * The AbsReport class is a basic implmentation of the interface Report.
 * <p>
 * This class implemented the basic lock feature for report, with this feature
 * once setReadOnly() is called. It will be not able to unlock the report.
 * <p>
 * For implementation of Report interface, please extends this class or directly
 * implement the interface itself.
 * 
 * @see Report
 * 
 */
abstract class AbsReport implements Report {
	private static final long serialVersionUID = -8866045847045676299L;
	private String mName;
	private boolean mReadOnly = false;

	/**
	 * public constructor
	 * 
	 * @param name
	 *            the name of the report. see ReportChannel and ReportAdapter
	 *            for more information.
	 */
	public AbsReport(String name) {
		mName = name;
	}

	/**
	 * Copies the fields shallowly through Object.clone(). Subclasses replace their field
	 * containers after this call. Returns null only if cloning fails.
	 */
	public Report clone() {
		AbsReport report = null;
		try {
			report = (AbsReport) super.clone();
			// The copy always starts unlocked, even when this report is read only, so an adapter
			// can rename and refill a copy of a locked report.
			report.mReadOnly = false;
		} catch (CloneNotSupportedException e) {
			report = null;
		}
		return report;
	}

	public final String getName() {
		return mName;
	}

	/**
	 * check the current read only status
	 * 
	 * @return true if it is read only (locked) status, false otherwise.
	 */
	protected final boolean isReadOnly() {
		return mReadOnly;
	}

	/**
	 * These overloads resolve the resource ids with the given context and hand the strings to the
	 * subclass's putField, so the read-only rule applies there too.
	 */
	public void putField(Context context, int keyResID, int valueResID) {
		putField(context.getString(keyResID), context.getString(valueResID));
	}

	public void putField(Context context, int keyResID, String value) {
		putField(context.getString(keyResID), value);
	}

	public void putField(Context context, String key, int valueResID) {
		putField(key, context.getString(valueResID));
	}

	/**
	 * Ignored once locked. Nothing on this object clears the lock; only a clone starts unlocked.
	 */
	public final void setName(String name) {
		if (!isReadOnly()) {
			mName = name;
		}
	}

	public final void setReadOnly() {
		mReadOnly = true;
	}
	@Override
	public String toString(){
		StringBuilder builer = new StringBuilder(128);
		builer.append("{ mName = ");
		builer.append(mName);
		builer.append(", mReadOnly = ");
		builer.append(mReadOnly);
		builer.append(" }");
		return builer.toString();
	}
}
