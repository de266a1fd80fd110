package com.zenrivio.report;

import android.content.Context;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * Report is used for reports of the Reporting Mechanism
 * <p>
 * The reporters should use this interface to report messages through
 * ReportManager. Report can be adapted through the module for different
 * channels. {@link ReportManager}
 * 
 */
public interface Report extends Serializable, Cloneable {
	/**
	 * Copy the report entity, clear the READ_ONLY state.
	 * 
	 * @return a copied report or null
	 */
	public Report clone();

	/**
	 * get all fields of this report
	 * 
	 * @return return all fields of this report.
	 */
	public Collection<Map.Entry<String, String>> getAllFields();

	/**
	 * get a specified field from the report.
	 * 
	 * @param key
	 * @return the value or null
	 */
	public String getField(String key);

	/**
	 * Get the name of the report.
	 * 
	 * @return the name of the report.
	 */
	public String getName();

	/**
	 * put a report field into the report, both string is resource string id.
	 * 
	 * @param context
	 * @param keyResID
	 * @param valueResID
	 */
	public void putField(Context context, int keyResID, int valueResID);

	/**
	 * put a report field into the report.
	 * 
	 * @param context
	 * @param keyResID
	 * @param value
	 */
	public void putField(Context context, int keyResID, String value);

	/**
	 * put a report field into the report.
	 * 
	 * @param context
	 * @param key
	 * @param valueResID
	 */
	public void putField(Context context, String key, int valueResID);

	/**
	 * put a report field into the report.
	 * 
	 * @param key
	 * @param value
	 */
	public void putField(String key, String value);

	/**
	 * remove all fields from the report.
	 */
	public void removeAllField();

	/**
	 * remove a spefied field from the report.
	 * 
	 * @param key
	 */
	public void removeField(String key);

	/**
	 * Change the name of the report
	 * <p>
	 * if the report is in the READ_ONLY state the changing should do nothing.
	 * 
	 * @param name
	 */
	public void setName(String name);

	/**
	 * lock the report, once the report is locked, clone the report will clear
	 * the glocking.
	 */
	public void setReadOnly();
}
