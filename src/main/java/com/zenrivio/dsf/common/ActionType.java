package com.zenrivio.dsf.common;

/**
 * Defines action type for scanning result
 * 
 */
public enum ActionType {

	/**
	 * Check Vanish
	 */
	CheckVanished("check vanished"),
	
	/**
	 * Delete
	 */
	Delete("delete"),

	/**
	 * Asynchronous delete
	 */
	AsyncDelete("asyncDelete"),
	
	/**
	 * Trust
	 */
	Trust("trust"),
	
	/**
	 * Clean
	 */
	Clean("clean"),
	
	/**
	 * Repair
	 */
	Repair("repair"),
	
	/**
	 * Quarantine
	 */
	Quarantine("quarantine");

	/**
	 * Display string for each constant. It is not the same as name(); for example, CheckVanished
	 * maps to "check vanished".
	 */
	private final String mTypeName;

	private ActionType(String typeName) {
		mTypeName = typeName;
	}

	/**
	 * Gets string representation of action type
	 * 
	 * @return String representation of action type
	 */
	public String getTypeString() {
		return mTypeName;
	}

}
