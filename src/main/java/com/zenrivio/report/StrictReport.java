package com.zenrivio.report;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The implementation of Report Interface.
 * <p>
 * One can utilize this class to instantiate a report. It only features into one
 * field of a specified key.
 * 
 * @see Report
 * 
 */
public final class StrictReport extends AbsReport {
	private static final long serialVersionUID = -5443751235723171722L;
	/**
	 * One value per key, and putField on an existing key replaces its value. Iteration order is
	 * the HashMap's, not insertion order.
	 */
	private Map<String, String> mFields = new HashMap<String, String>();

	/**
	 * Public constructor
	 * 
	 * @param name
	 */
	public StrictReport(String name) {
		super(name);
	}

	public Report clone() {
		StrictReport report = (StrictReport) super.clone();
		// A new map keeps the clone's edits from reaching the source.
		report.mFields = new HashMap<String, String>(mFields);
		return report;
	}

	public Collection<Map.Entry<String, String>> getAllFields() {
		// A read-only view that reflects later changes to this report.
		return Collections.unmodifiableCollection(mFields.entrySet());
	}

	public String getField(String key) {
		return mFields.get(key);
	}

	/**
	 * Ignored once locked. A null key or value is stored as given.
	 */
	public void putField(String key, String value) {
		if (!isReadOnly()) {
			mFields.put(key, value);
		}
	}

	public void removeAllField() {
		if (!isReadOnly()) {
			mFields.clear();
		}
	}

	public void removeField(String key) {
		if (!isReadOnly()) {
			mFields.remove(key);
		}
	}
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder(256);
		builder.append("StrictReport { super = ");
		builder.append(super.toString());
		builder.append(", mFields = ");
		builder.append(mFields);
		builder.append(" }");
		return builder.toString();
	}
}
