/*
 * Describes one signature entry as it is reported to DbEnumCB.reportSignature during enumDB: its
 * inode and size, its name and variant, and its action, type, data types, priority and purpose
 * codes.
 */
package com.zenrivio.engine;

public class VirusInfo {
	private long inode;
	private int size;
	private String name;
	private String variant;
	private int action;
    private int type;
    private int[] dtypes;
	private int priority;
	private int purpose;

	public VirusInfo(long inode, int size, String name, String variant, int action, int type, int[] dtypes, int priority, int purpose) {
		this.inode = inode;
		this.size = size;
		this.name = name;
		this.variant = variant;
		this.action = action;
	    this.type = type;
	    this.dtypes = dtypes;
		this.priority = priority;
		this.purpose = purpose;
	}

	public int getAction() {
		return action;
    }

    /**
     * Returns the stored array itself, so a caller's changes show in later calls, and the array
     * may be null.
     */
    public int[] getDTypes() {
        return dtypes;
    }

    public long getINode() {
        return inode;
    }

	public String getName() {
		return name;
    }

	public int getPriority() {
		return priority;
	}

	public int getPurpose() {
		return purpose;
	}

    public int getSize() {
        return size;
	}

    public int getType() {
		return type;
	}

	public String getVariant() {
		return variant;
	}
}
