/*
 * Holds one detection as scans report it: a path, a name and variant, and integer action, type and
 * purpose codes. Scans return arrays of these inside ScanResult, and ScanCB.reportDetected
 * receives them one by one.
 */
package com.zenrivio.engine;

public class Infection
{
    private String path;
    private String name;
    private String variant;
    private int    action;
    private int    type;
	private int	   purpose;

    public Infection(String path, String name, String variant, int action, int type, int purpose)
    {
        this.path = path;
        this.name = name;
        this.variant = variant;
        this.action = action;
        this.type = type;
		this.purpose = purpose;
    }

    public int getAction()
    {
        return action;
    }

    public String getName()
    {
        return name;
    }

    public String getPath()
    {
        return path;
    }

	public int getPurpose()
	{
		return purpose;
	}

    public int getType()
    {
        return type;
	}

    public String getVariant()
    {
        return variant;
    }
}
