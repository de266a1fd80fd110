/*
 * Holds a report's fields as an ordered list of key/value entries, so the same key can appear more
 * than once. Every mutator does nothing once AbsReport's read-only flag is set. clone() gives the
 * copy its own list.
 */
package com.zenrivio.report;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * This is a basic implementation of Report interface. It supports multiple
 * fields with the same key.
 * 
 * @see Report
 * 
 */
public final class LooseReport extends AbsReport {
	private static final long serialVersionUID = -1396678200973047519L;
	private LinkedList<Map.Entry<String, String>> mFields = new LinkedList<Map.Entry<String, String>>();

	/**
	 * Public constructor
	 * 
	 * @param name
	 */
	public LooseReport(String name) {
		super(name);
	}

	public Report clone() {
		LooseReport report = (LooseReport) super.clone();
		// super.clone() copies the reference to the list, so a new list is needed to keep the
		// clone's edits from changing this report. The entry objects themselves are shared.
		report.mFields = new LinkedList<Map.Entry<String, String>>(mFields);
		return report;
	}

	public Collection<Map.Entry<String, String>> getAllFields() {
		return Collections.unmodifiableCollection(mFields);
	}

	public String getField(String key) {
		for (Map.Entry<String, String> entry : mFields) {
			// Returns the first match in insertion order: after putField("a","1") and
			// putField("a","2"), this returns "1".
			if (entry.getKey().equals(key)) {
				return entry.getValue();
			}
		}
		return null;
	}

	public void putField(String key, String value) {
		if (!isReadOnly()) {
			// Always appends and never replaces an existing key.
			mFields.add(new AbstractMap.SimpleEntry<String, String>(key, value));
		}
	}

	public void removeAllField() {
		if (!isReadOnly()) {
			mFields.clear();
		}
	}

	public void removeField(String key) {
		if (!isReadOnly()) {
			Iterator<Map.Entry<String, String>> iter = mFields.iterator();
			Map.Entry<String, String> entry;
			// Removes every entry with the key, not just the first one.
			while (iter.hasNext()) {
				entry = iter.next();
				if (entry.getKey().equals(key)) {
					iter.remove();
				}
			}
		}
	}
	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder(256);
		builder.append("LooseReport { super = ");
		builder.append(super.toString());
		builder.append(", mFields = ");
		builder.append(mFields);
		builder.append(" }");
		return builder.toString();
	}
}
