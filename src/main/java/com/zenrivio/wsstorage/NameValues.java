/*
 * Holds one key with an array of string values. getValue indexes the array directly, so a null
 * array or an out-of-range index throws.
 */
package com.zenrivio.wsstorage;

public class NameValues {

	String[] values = null;
	String key;
	
	public NameValues(String key, String[] values) {
		this.values = values;
		this.key = key;		
	}

	public String getKey() {
		return key;
	}

	public String getValue(int index) {
		return values[index];
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String key, String[] values) {
		this.values = values;
		this.key = key;
	}
}
