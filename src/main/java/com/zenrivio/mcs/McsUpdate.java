package com.zenrivio.mcs;

/**
 * The McsUpdate class defines facilities of the update library.
 *
 *
 */
public class McsUpdate {

	private native static long McsUpdateOpen(long pScan, 
										McsParameter[] pcp, 
										McsProperty.Set pcps, 
										Callback cb);
	private native static ScannerResult[] McsUpdateExec(long handle, McsParameter[] pcp);
	
	private native static void McsUpdateClose(long handle);

	private long handle;
	/**
	 * Creates a McsUpdate object.
	 * 
	 * @param base
	 *            An instance of McsBase.
	 * @param pcp
	 *            An array of McsParameter instances
	 * @param pcps
	 *            An instance of McsProperty.Set
	 * @param cb
	 *            Callback interface instance to be used for update operations
	 * @throws McsException
	 *             If McsBase instance is invalid or if any other error is
	 *             encountered.
	 *             
	 */
	public McsUpdate(McsBase base, McsParameter[] pcp, McsProperty.Set pcps , Callback cb) throws McsException {		
		// Only base is checked. pcp, pcps and cb go to the native open as given, possibly null.
		if (base == null) {
			throw new McsException(0, 6, "McsBase is not set");
		}    
		// A closed base makes getHandle throw code 4. If the native open returns 0, every later
		// call throws code 4.
		handle = McsUpdateOpen(base.getHandle(), pcp, pcps, cb);
	}
	
	private void ensureOpen() throws McsException {
		if(handle == 0) {
			throw new McsException(0, 4);
		}
	}
	
	/**
	 * Executes an update process.
	 * 
	 * @param pcp
	 *            Array of {@link McsParameter} instances
	 * @return {@link Result} instance set
	 * @throws McsException
	 *             If the McsUpdate instance is closed already, or if any other
	 *             error is encountered while executing the update process.
	 */
	public Result execute(McsParameter[] pcp) throws McsException {
		this.ensureOpen();
		Result results = null;
		// A null native result yields a null Result rather than an empty one, so callers must
		// check for null.
		ScannerResult[] SR = McsUpdateExec(handle, pcp);
		if (SR != null) {
			results = new Result(SR);
		}
		return results;
	}
	
	/**
	 * Closes the McsUpdate instance.
	 * 
	 * @throws McsException
	 *             If the McsUpdate instance is closed already, or if any other
	 *             error is encountered while closing the instance.
	 */
	public void close() throws McsException {
		this.ensureOpen();
		McsUpdateClose(handle);
		// Zeroing the handle makes a second close, or any later execute, throw code 4.
		handle = 0;
	}	
	
	/**
	 * 
	 * The Result class defines the result set of update operation.
	 * 
	 */
	public static class Result {
		
		private ScannerResult[] scannerResults;    
		
		/**
		 * Creates the result array
		 * @param sr An array of ScannerResult instances.
		 * 
		 */
		public Result(ScannerResult[] sr) {
			// Stores the array as given, which may be null.
			this.scannerResults = sr;
		}
		
		/**
		 * Gets the result array
		 * @return {@link ScannerResult} array
		 */
		public ScannerResult[] getScannerResults() {
			return scannerResults;
		}
		
	}
	
	/**
	 * 
	 * The ScannerResult class defines update result set for each scanner.
	 * 
	 */
	public static class ScannerResult {
		
		/**
		 * These fields are package-private, and only id, name, status and signatureVersion have
		 * getters.
		 */
		int id;
		
		String name;
		
		String signatureVersion;
		
		int status;
		
		int flags; 
		
		int type;
		
		int offset;
		
		int length;
		
		int count;
		
		int level;
		
		/**
		 * Creates a result item
		 * @param signatureVersion signatureVersion
		 */
		public ScannerResult(int id,int flags, int type, int offset, int length, int count,  int status, int level, String name,
				String signatureVersion) {
			// The constructor's parameter order differs from the field order: status comes after
			// count, and name and signatureVersion come last. Keep native callers in step with it.
			this.id = id;
			this.flags = flags;
			this.type = type;
			this.offset = offset;
			this.length = length;
			this.count = count;
			this.status = status;
			this.level = level;
			this.name = name;
			this.signatureVersion = signatureVersion;
		}
		
		/**
		 * Gets the result status
		 * @return The result status
		 * 
		 */
		public int getStatus() {
			return this.status;
		}
		
		/**
		 * Gets the signature version 
		 * @return The signature version
		 * 
		 */
		public String getSignatureVersion() {
			return this.signatureVersion;
		}
		
		/**
		 * Gets the name 
		 * @return The name
		 */
		public String getName() {
			return this.name;
		}
		
		/**
		 * Gets the ID 
		 * @return The ID
		 */
		public int getId() {
			return this.id;
		}
	}	
	
	/**
	 * This class defines the status of an update operation that includes the result of updating scanner.
	 * 
	 */
	public static class Status {
		
		private int code;
		private int count;
		private int version;
		private int total; 
		
		/**
		 * Creates the status of an update operation.
		 * 
		 * @param code
		 *            update code
		 * @param count 
		 * 			  count
		 * @param version 
		 *            version
		 * @param total 
		 * 			  total
		 */
		public Status(int code, int count, int version, int total) {
			this.code = code;
			this.count = count;
			this.version = version;
			this.total = total;
		}
				
		/**
		 * Gets the total.
		 * @return The total.
		 * 
		 */
		public int getTotal() {
			return this.total;
		}
		
		/**
		 * Gets the code
		 * @return The code
		 * 
		 */
		public int getCode() {
			return this.code;
		}
		
		/**
		 * Gets the version 
		 * @return The version 
		 */
		public int getVersion() {
			return this.version;
		}
		
		/**
		 * Gets the count 
		 * @return The count
		 */
		public int getCount() {
			return this.count;
		}
	}

	/**
	 * updateStatus receives progress as a Status. Its boolean result is returned to the native
	 * update code that holds this callback.
	 */
	public  interface Callback {
		boolean updateStatus(Status os);
	}

}
