package com.zenrivio.mcs;

/** 
 * The McsParameter class represents a parameter consisting of an integer
 *  ID number, along with a value of integer/Boolean/object type.
 */

public class McsParameter {
	
	private int paramId;
	
    private int intValue;

    private boolean boolValue;

    private Object objectValue;

    // 1 = Boolean, 2 = integer, 3 = object
    private int valueType;
	
	/**
	 * Creates a McsParameter entity, which has a value of integer type.
	 * 
	 * @param id The integer ID of the parameter.
	 * @param value The integer value of the parameter.
	 */
	public McsParameter(int id, int value) {
    	// valueType picks which field getValue returns. The other value fields keep their
    	// defaults.
    	paramId = id;
    	intValue = value;
        valueType = 2;
    }

	/**
	 * Creates a McsParameter entity, which has a value of Boolean type.
	 * 
	 * @param id The integer ID of the parameter.
	 * @param value The Boolean value of the parameter.
	 */
    public McsParameter(int id, boolean value) {
    	paramId = id;
    	boolValue = value;
        valueType = 1;
    }
   
	/**
	 * Creates a McsParameter entity, which has a value of object type.
	 * 
	 * @param id The integer ID of the parameter.
	 * @param value The object type of the parameter.
	 */
    public McsParameter(int id, Object value) {
    	// A null object still records type 3, so getValue then returns null.
    	paramId = id;
    	objectValue = value;
        valueType = 3;
    }
     	
	/**
	 * Gets the integer ID of the parameter.
	 * @return The integer ID of the parameter.
	 */
	public int getID() {
    	return paramId;
    }

	/**
	 * Gets the value of the parameter, if the value is either of integer, Boolean or object type. 
	 * @return The value of the parameter, if the value is of integer, Boolean or Object type, or null,
	 * if the parameter value is any type other than integer, Boolean and object types.
	 */
	public Object getValue() {
		Object v = null;
		// int and boolean values come back boxed. Any type code other than 1 to 3 gives null.
		switch (valueType) {
		case 1: v = boolValue; break;
		case 2: v = intValue; break;
		case 3: v = objectValue; break;
		default: v = null; break;
		}
		return v;
    }
 
}
