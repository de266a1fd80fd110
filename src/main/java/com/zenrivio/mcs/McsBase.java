package com.zenrivio.mcs;

/** 
* The McsBase class handles the scan engine's creation and termination, and some
* generic properties of scan engine. 
*/

public class McsBase {
	
	
	static {
	 // The library name comes from a system property, with the value given here as the default.
	 // This lets the native library be swapped without a code change.
	 try { 
	 	System.loadLibrary(System.getProperty("com.zenrivio.mcs.jniname", "mcs5"));
	 } catch (Exception e) {  
		System.err.println(e.toString());
	 }
    }
	
	private native long McsLibraryOpen(McsParameter[] pcp, McsProperty.Set pcps);

	private static native void McsLibraryClose(long handle);

	private static native void McsSendTelemetry(long handle);

	private static native McsProperty McsGetProperty(long handle, String ProId, int decode);
		
	private static native McsInfo McsGetInfo(long handle);
	
	protected static native int McsSetPropCB(long handle, String PropID, McsProperty cb);
	
	private static native void McsSetProperty(long handle, McsProperty.Set pCPS);

	private long handle;
	
	/**
	 * Creates the McsBase library object.
	 *
	 * @param pcp Array of instances of {@link McsParameter} class for creating
	 *         the {@link McsBase} object.
	 * 
	 * @param pcps Instance of the {@link McsProperty.Set} object for creating 
	 * 				the {@link McsBase} object.
	 * @throws McsException If parameters are invalid, 
	 * 			or if any other error is encountered. 	
	 */
	protected McsBase(McsParameter[] pcp, McsProperty.Set pcps) throws McsException {
		
		// A null or empty array is rejected before any native call. Code 6 goes with the
		// invalid-argument messages in these classes.
		if((pcp == null) || (pcp.length == 0)) {
			throw new McsException(0, 6, "Parameters are invalid");
		}
		
		// Appends a fixed parameter (id 0, value 5000) to the caller's parameters.
		McsParameter[] pcpNew = new McsParameter[pcp.length+1];
        McsParameter pcpCtx = new McsParameter(0, 5000);
		// The caller's array is not modified. The engine gets the caller's parameters first and
		// the fixed one last, so 2 given become 3 passed.
		System.arraycopy(pcp, 0, pcpNew, 0, pcp.length);
        pcpNew[pcp.length] = pcpCtx;
		
		// The handle stays 0 if the native open returns 0, so every later call throws code 4.
		handle = McsLibraryOpen(pcpNew, pcps);
	}

	private void ensureOpen() throws McsException {
		// A handle of 0 means the object was never opened or is already closed. Code 4 signals
		// that state here and in the scan and update classes.
		if(handle == 0) {
			throw new McsException(0, 4);
		}
	}
	
	 public McsProperty getProperty(String Propid, int nDecode) throws McsException {
		ensureOpen();
		McsProperty prop =  null;

		// A null id returns null without calling into the library.
		if(Propid != null) {
			prop = McsGetProperty(handle, Propid, nDecode);
		}
		return prop;
	}

	/**
	 * Closes the McsBase library object.
	 * @throws McsException  If library is closed already, 
	 * 			or if any other error is encountered while closing it. 
	 */

    public synchronized void close() throws McsException {
		// This method is synchronized so two callers cannot both pass the check and close one
		// handle. Zeroing the handle makes every later call throw code 4.
		ensureOpen();
		McsLibraryClose(handle);
		handle = 0;
	}

    public void setProperty(McsProperty.Set Prop) throws McsException {
		ensureOpen();

		// A null or empty set is ignored and nothing is sent.
		if(Prop != null && Prop.getSize() != 0) {
			McsSetProperty(handle, Prop);
		}
    }	

    /**
     * Sets the value for a property under McsBase.
     *
     * @param name The name of the property.
     * @param value The value to be set for the property.
     * @throws McsException If library is closed already, 
     * 			If any error is encountered while setting the property, 
     * 			or if any other error is encountered.
     */

    public void setProperty(String name, McsProperty value) throws McsException {
        ensureOpen();

        // A null name or value returns quietly, but only after the open check.
        if (name == null || value == null) {
            return; }

        McsProperty.Set prop = new McsProperty.Set(name, value);
        McsSetProperty(handle, prop);
    }

    /**
     * Gets information about the library.
     * @return The instance of {@link McsInfo} that contains information about
     * the library.
     * @throws McsException If library is closed already, 
     * 			or if any other error is encountered.
     */

    public McsInfo getInfo() throws McsException {
		ensureOpen();
		return McsGetInfo(handle);
	}

    /**
     * Triggers sending of telemetry.
     * @throws McsException If library is closed already, 
     * 			or if any other error is encountered.
     */
    public void sendTelemetry() throws McsException {
        ensureOpen();
        McsSendTelemetry(handle);}

	/**
	 * Scan and update objects open their own sessions on this handle through this accessor. It
	 * throws code 4 once this object is closed.
	 */
	long getHandle() throws McsException
	{
		ensureOpen();
		return handle;
	}
	
	protected int generateProperty(String s, long nTaskEnv)
	{
		// The base implementation produces no property and reports 0.
		return 0;
	}
	
	/**
	 * A callback that receives signature information.
	 *
	 */
	public interface SignatureEnumCallback 
	{
		/**
		 * Called with the information of a signature.
		 * @param info The signature information.
		 * @return The callback's result.
		 */
	 public boolean entry(McsSignatureInfo info);
	}
	
}
