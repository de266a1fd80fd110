package com.zenrivio.dsf.scan.impl;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanObj;

/**
 * This class represents a file corresponding to a specific content type for a 
 * {@link ScanEngine} to analyze. The purpose of this class is to provide 
 * a means of retrieving a file so that the {@link ScanEngine} is capable
 * of analyzing its contents accordingly.
 */
public class FileScanObj extends ScanObj {

    /**
	 * Full file path
	 */
	private final String mFilePath;
	
	/**
	 * Creates a scan object for the given file.
	 *
	 * @param filePath full File file path
	 */
	public FileScanObj(String filePath) {
		// The full path serves as ID, display name and URI alike.
		super(ContentType.FILE.getTypeString());

		mFilePath = filePath;
	}
    
    /**
     * {@inheritDoc} 
     * It returns null; the file is accessed through its URI.
     */
    @Override
    public byte[] getData() {
    	// getObjType() reports URI, so consumers read the file through getURI() instead of this
    	// method.
    	return null;
    }

    /**
     * {@inheritDoc} 
     * It return File path.
     */
    @Override
    public String getDisplayName() {
    	return mFilePath;
    }

    /**
     * {@inheritDoc}
     * The Path of file.
     */
    @Override
    public String getID() {
    	return mFilePath;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataType getObjType() {
    	return DataType.URI;
    }

    /**
     * {@inheritDoc}
     * The Path of file.
     */
    @Override
    public String getURI() {
    	return mFilePath;
    }

}
