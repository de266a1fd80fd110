/*
 * Pairs an integer property name with an untyped value, and arrays of these configure engine open,
 * scans and updates.
 */
package com.zenrivio.engine;

public class ConfigAtom
{
	private int		name;
	/**
	 * scanUpdate casts this value to String when the name is UPDATEURL or UPDATEFILE.
	 */
	private Object	value;

    public ConfigAtom(int name, Object value)
    {
        this.name = name;
        this.value = value;
    }

    public int  getName()
    {
        return name;
    }

    public Object getValue()
    {
        return value;
    }
}
