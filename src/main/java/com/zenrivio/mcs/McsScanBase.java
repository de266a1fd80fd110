package com.zenrivio.mcs;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * The McsScanBase class defines the basic facilities of all type of scanning.
 */
public class McsScanBase {
	/**
	 * A value of 0 means closed or never opened. The methods check this before touching native
	 * code.
	 */
	private long scanHandle;
	private McsBase base;
	/**
	 * The counters are guarded by synchronizing on this object. CallbackProxy decrements pending
	 * when a tracked task completes.
	 */
	private TaskIteration iteration;

	private static native void McsScanClose(long pScan);
	

	private static native void McsScanAddTasks(long pScan, Task[] pTask,
			int count);

	private static native void McsScanSetProperty(long pScan, McsProperty.Set pCPS);

	private static native McsProperty McsScanTaskGetProperty(long pScan,
			long pTaskGroup, Task pTask, String name, int inType );
	
	protected static native int McsScanTaskSetPropCB(long pTaskGroup,
			String name, McsProperty propvalue);

	protected static native void McsScanTaskSetProperty(long pScan,
			long pTaskGroup, McsProperty.Set prop);

	private static native void McsScanTaskRelease(long pScan, long pTaskGroup);

	private static native void McsScanTaskDeleteEnv(long pTaskGroup);

	// Static methods
	private static native long McsScanTaskCreate(long handle,
			McsParameter[] argsParam, McsProperty.Set prop, Task task);
	
	private static native long McsScanOpen(long handle, McsParameter[] argsParam, McsProperty.Set pcpsProp, 
											Callback Notify);			
	
	/**
	 * Creates a McsScanBase library object.
	 * 
	 * @param base
	 *            An instance of {@link McsBase} to help create the
	 *            {@link McsScanBase} instance
	 * @param parrayCP
	 *            Array of instances of {@link McsParameter} class for creating
	 *            the {@link McsScanBase} instance
	 * @param propset
	 *            Instance of {@link McsProperty.Set} class for creating the
	 *            {@link McsScanBase} instance
	 * @param cb
	 *            Callback interface instance to be used for scanBase operations
	 * @throws McsException
	 *             If parameters are invalid, or If McsBase instance is invalid,
	 *             or if any other error is encountered.
	 */
	public McsScanBase(McsBase base, McsParameter[] parrayCP, McsProperty.Set propset,  Callback cb) throws McsException {
		// Only base and cb are required. parrayCP and propset may be null and are passed on as
		// given.
		if (base == null || cb == null) {
			throw new McsException(0, 6, "Parameters are invalid");
		}
		this.base = base;
		// The native side receives a proxy rather than cb. This lets task counters be updated
		// after the user callback runs. base.getHandle throws code 4 if base is closed.
		this.scanHandle = McsScanOpen(base.getHandle(), parrayCP, propset, new CallbackProxy(cb));    
		this.iteration = new TaskIteration();
	}

	// Private & Protected methods

	private long getHandle() throws McsException {
		ensureOpen();
		return scanHandle;
	}

	private void ensureOpen() throws McsException {
		if (scanHandle == 0) {
			throw new McsException(0, 4);
		}
	}

	private static class TaskIteration {
		public int pending;
		public int completedCount;

		public TaskIteration() {
			pending = 0;
			completedCount = 0;
		}
	}

	/**
	 * Closes the {@link McsScanBase} library object. <b><i>Note:</i></b> :
	 * Avoid confusion with the close() function for a {@link McsBase} instance
	 * 
	 * @throws McsException
	 *             If McsScanBase instance is closed already, or if any other
	 *             error is encountered in closing the McsScanBase instance.
	 */
	public synchronized void close2() throws McsException
	{
		// This method is synchronized so one handle is closed only once. After this, every method
		// that checks the handle throws code 4.
		ensureOpen();
		McsScanClose(scanHandle);
		scanHandle = 0;
	}

	/**
	 * Sets a property for the McsScanBase instance.
	 * 
	 * @param Prop
	 *            Property to be set
	 * @throws McsException
	 *             If the McsScanBase instance is closed already, or if any other
	 *             error is encountered in setting the property.
	 */
	public synchronized void setProperty(McsProperty.Set Prop) throws McsException
	{
		ensureOpen();
		if(Prop != null && Prop.getSize() != 0) {
			McsScanSetProperty(scanHandle, Prop);
		}
	}
	
	public void setProperty(String name, McsProperty value) throws McsException {
		// Nulls return here before any open check, so a closed instance is not reported when name
		// or value is null.
		if (name == null || value == null) {
			return;
		}
		setProperty(new McsProperty.Set(name, value));
	}
	/**
	 * Adds tasks to the McsScanBase instance.
	 * 
	 * @param tasks
	 *            An tasks array to be added to the ScanBase instance
	 * @throws McsException
	 *             If McsScanBase instance is closed already, If the task array
	 *             is null or the length is zero, If the tasks array contains
	 *             any task instance already released, or if any other error is
	 *             encountered.
	 */
	public synchronized void addTasks(Task[] tasks) throws McsException {
		ensureOpen();
		if ((tasks == null) || (tasks.length == 0)) {
			throw new McsException(0, 6, "Parameters are invalid");
		}
		// Every task is checked before the native call, so one released task rejects the whole
		// batch and none is added.
		for (int i = 0; i < tasks.length; i++) {
			if (!tasks[i].open) {
				throw new McsException(0, 4);
			}
		}
		McsScanAddTasks(scanHandle, tasks, tasks.length);
	}

	/**
	 * An interface callback triggered by the {@link McsScanBase} library at the
	 * end of the scan process.
	 * 
	 */
	public interface Callback {
		/**
		 * At the end of the scan process, the {@link McsScanBase} library
		 * triggers this callback to report the scan result.
		 * 
		 * @param task
		 *            The task instance on which the scan result is requested.
		 * @param result
		 *            The {@link Result} instance of the scan process.
		 */
		public abstract void completed(Task task, Result result);

		public abstract int scanning(Task task, int count,
				String FileComponentName);

		public abstract void reportCleanData(byte[] data);
	}
	
	/**
	 * Executes a scan task in McsScanBase library
	 * 
	 */
	public static class Task {

		/**
		 * Holds the native task environment. It is 0 until a subclass constructor assigns it as
		 * its last step.
		 */
		protected long mTaskEnv;
		
		/**
		 * This is a copy of the parent's scan handle taken at construction. Closing the parent
		 * later does not change it.
		 */
		protected long scanHandle;
		
		/**
		 * Cleared on release and never set back. Once cleared, every checked method throws code 4.
		 */
		private boolean open = true;		
		private Object userData;
		private boolean tracked;

		/**
		 * Returns value of a property for the executed task.
		 * 
		 * @param name
		 *            The name of the property.
		 * @param nDecode
		 *            The decode mode
		 * @return McsProperty instance
		 * 
		 * @throws McsException
		 *             If the task is released already, or if any
		 *             other error is encountered.
		 */
		public McsProperty getProperty(String name, int nDecode) throws McsException {

			ensureOpen();
			
			if (name != null)
				return McsScanTaskGetProperty(this.scanHandle, this.mTaskEnv,
						this, name, nDecode);
			else 
				return null;
		}

		/**
		 * Sets a property for the executed task.
		 * 
		 * @param name
		 *            Property name to be set
		 * @param value
		 *            Property value to be set
		 * @throws McsException
		 *             If the task is released already, or if any other
		 *             error is encountered.
		 */
		public void setProperty(String name, McsProperty value)
				throws McsException {
			ensureOpen();
			if (name != null && value != null)
				McsScanTaskSetProperty(scanHandle, mTaskEnv,
						new McsProperty.Set(name, value));
		}

		/**
		 * Releases the task.
		 * 
		 * @throws McsException
		 *             If the task is released already, or if any other
		 *             error is encountered.
		 */
		public void release() throws McsException {
			ensureOpen();
			// open is cleared before the native release. The task counts as released even if that
			// call throws, and a second release throws code 4.
			open = false;
			McsScanTaskRelease(scanHandle, mTaskEnv);
		}
		
		/**
		 * To get the application-defined data corresponding to the task.
		 * @return The user data
		 */
		public Object getUserData() {
			return this.userData;
		}
		
		/**
		 * Releases the task if still open and deletes its run time environment.
		 */
		@Override
		protected void finalize() throws Throwable {
			// The task is released only if still open. The environment is deleted in every case,
			// even when release throws.
			try {
				if (this.open) {
					release();
				}
			} finally {				
				McsScanTaskDeleteEnv(mTaskEnv);
				super.finalize();
			}
		}	

		protected Task(McsScanBase parent, Object data) throws McsException {
			// The parent's handle is copied here. A closed parent makes getHandle throw code 4,
			// and a null parent gives code 6.
			if (parent == null || (scanHandle = parent.getHandle()) == 0) {
				throw new McsException(0, 6);
			}
			this.userData = data;
			this.tracked = false;
		}
	
		private void ensureOpen() throws McsException {
			if (!this.open) 
				throw new McsException(0, 4);
		}
		
		protected int generateProperty(String propId, long nTaskGroup)
		{
			return 0;
		}
	}
	
	/**
	 * Base class for tasks that scan a file.
	 */
	public static class FileTaskBase extends Task {
	
		protected String path; 
				
		protected FileTaskBase(McsScanBase parent, String path,
									McsParameter[] parrayCP, McsProperty.Set propset, Object data) throws McsException {
			super(parent, data);
			if (path == null) {
				throw new McsException(0, 6, "Path is null");
			}
			
			File f = new File(path);
			// A directory passes this check. getFileSize then reports 0 for it.
			if (!f.exists()) {
				throw new McsException(0, 6, "Path is invalid");
			}
			
			this.path = path;
			
			McsParameter pcParams[] = null;
			// The path is appended as parameter 16 after the caller's parameters, and the caller's
			// array is left as it was.
			McsParameter pcParam = new McsParameter(16, path); 
			
			if (parrayCP != null) {
				pcParams = new McsParameter[parrayCP.length + 1];
				System.arraycopy(parrayCP, 0, pcParams, 0, parrayCP.length);
				pcParams[parrayCP.length] = pcParam;				
			} else {
				pcParams = new McsParameter[] {pcParam};
			}
			
			// The file size is attached under property id "5000", either to a new set or to the
			// caller's set.
			McsProperty.Set pLanguage = new McsProperty.Set("5000", 
								new McsProperty(getFileSize()));
			
			if (propset == null) {
				propset = new McsProperty.Set(pLanguage);
			} else {
				propset.add(pLanguage);
			}
			
			// This is assigned last, so a throw above leaves mTaskEnv at 0.
			mTaskEnv = McsScanTaskCreate(scanHandle, pcParams, propset, this);
		}
	 
		/**
		 * Reads the whole file in 8192-byte chunks. Any failure, including an unknown algorithm or
		 * an I/O error, becomes code 1. The stream is closed on every path, and close errors are
		 * ignored.
		 */
		private ByteBuffer digest(String algorithm) throws McsException {
			InputStream s = null;
			try {
				MessageDigest e = MessageDigest.getInstance(algorithm);				
				s = new FileInputStream(path);
				byte[] buffer = new byte[8192];
				while (true) {
					int read = s.read(buffer);
					// read returns -1 at end of file. The <= test also stops on a 0-byte read.
					if (read <= 0) {
						break;
					}
					e.update(buffer, 0, read);
				}
				byte[] b = e.digest();
				// The buffer is returned without a flip, so its position equals its capacity: 16
				// for MD5, 20 for SHA-1, 32 for SHA-256.
				ByteBuffer bb = ByteBuffer.allocate(b.length);
				bb.put(b);
				return bb;
			} catch (Exception ex) {
				throw new McsException(0, 1);
			}
			finally {
				if (s != null) {
					try {
						s.close();
					} catch (Exception e) {}
				}
			}
		}
		
		protected long getFileSize() {
			long size = 0;
			File source = new File(path);
			// Directories and non-regular files give 0. Otherwise the length in bytes is returned.
			if (!source.isFile()) {
				return 0;
			}
			size = source.length();
			return size;
		}
		
		@SuppressWarnings("incomplete-switch")
		@Override
		protected int generateProperty(String propId, long nTaskGroup)
		{
			try {
				// Ids "5010", "5011" and "5012" are hashed on request and pushed to the task
				// group. A digest failure returns the negated error code. Other ids fall through
				// to the base and return 0.
				switch (propId) {
					case "5010":
						return McsScanTaskSetPropCB(nTaskGroup, propId, new McsProperty(digest("MD5")));
					case "5011":
						return McsScanTaskSetPropCB(nTaskGroup, propId, new McsProperty(digest("SHA-1")));
					case "5012":
						return McsScanTaskSetPropCB(nTaskGroup, propId, new McsProperty(digest("SHA-256")));
				}
			} catch (McsException e) {
				return -e.getErrorCode();
			}
			return super.generateProperty(propId, nTaskGroup);
		}
	}
		
	
	/**
	 * Executes a data scan task in McsScanBase library
	 * 
	 * 
	 */
	public static class DataTask extends Task {

		private byte[] data;

		/**
		 * Creates the Data Task in McsScanBase library.
		 * 
		 * @param parent
		 *            ScanBase instance
		 * @param data
		 *            Data to be scanned
		 * @param parrayCP
		 *            Array of instances of {@link McsParameter} class.
		 * @param propSet
		 *            Property set instance
		 * @param userData
		 *            User data
		 * @throws McsException
		 *             If the McsScanBase instance is closed already, or if any other
		 *             error is encountered.
		 * 
		 */
		public DataTask(McsScanBase parent, byte[] data,
				McsParameter[] parrayCP, McsProperty.Set propSet, Object userData)
				throws McsException {
			super(parent, userData);
			// super runs first, so parent checks happen before this data check.
			if (data == null) {
				throw new McsException(0, 6, "Parameters are invalid");
			}
			// Keeps a reference to the caller's array, which stays reachable for the task's
			// lifetime.
			this.data = data;
			McsParameter pcParams[] = null;
			// The data is appended as parameter 17. Unlike file tasks, no size property is added,
			// and propSet is passed on even if null.
			McsParameter pcParam = new McsParameter(
					17, data); // Data type
			if (parrayCP != null) {
				pcParams = new McsParameter[parrayCP.length + 1];
				System.arraycopy(parrayCP, 0, pcParams, 0, parrayCP.length);
				pcParams[parrayCP.length] = pcParam;
			} else {
				pcParams = new McsParameter[] { pcParam };
			}
			mTaskEnv = McsScanTaskCreate(scanHandle, pcParams, propSet, this);
		}		
	}

	/**
	 * This is an inner class rather than static, so it reaches the owning instance's iteration
	 * counters.
	 */
	private class CallbackProxy implements Callback {
		private Callback delegate;

		public CallbackProxy(Callback uicastDelegate) {
			super();
			this.delegate = uicastDelegate;
		}

		public void completed(final Task task, final Result result) {
			try {
				// The user callback runs first. The finally block updates the counters even if the
				// callback throws.
				delegate.completed(task, result);
			} finally {
				if (task.tracked) {
					TaskIteration iteration = McsScanBase.this.iteration;
					synchronized (iteration) {
						// Only tracked tasks count, and pending never drops below 0.
						if (iteration.pending > 0) {
							iteration.pending--;
							// Waiters are woken once pending falls to completedCount or below.
							// With completedCount 0, that happens when pending reaches 0.
							if (iteration.completedCount >= iteration.pending) {
								iteration.notifyAll();
							}
						}
					}
				}
			}
		}
		
		public int scanning(Task task, int count, String FileComponentName) {
			return delegate.scanning(task, count, FileComponentName);
		}

		public void reportCleanData(byte[] data) {
			delegate.reportCleanData(data);
		}
	}
	
	/**
	 * The Result class represents scan result. It is passed as a parameter when
	 * calling the completed() callback interface of McsScanBase class. {@link Callback#completed(McsScanBase.Task, McsScanBase.Result) completed}
	 */
	public static class Result {
		
		private Task task;
		private Detection[] detections;
		private McsProperty.Set properties;
		private ScannerProfile[] scannerProfiles;
		private int errorCode;
		
		public Result(Task task, Detection[] detections, McsProperty.Set cps, ScannerProfile[] profiles, int ret_code) {
			// The arrays are stored and returned as they are, not copied, and any of them may be
			// null.
			this.task = task;
			this.detections = detections;
			this.properties = cps;
			this.scannerProfiles = profiles;
			this.errorCode = ret_code;
		}

		/**
		 * Gets a detection array
		 * @return The detection array
		 */
		public Detection[] getDetections() {
			return detections;	
		}
		
		/**
		 * Gets the scanner profiles.
		 * @return The array of scanner profiles
		 */
		public ScannerProfile[] getScannerProfiles() {
			return scannerProfiles;	
		}
	}
 
	/**
	 * The Element class defines a scan element result set.
	 */
	public static class ElementProfile {
		
		private int elementId;
		private String name;
		private Detection[] detections;
		private ScanProfile[] scanProfiles;
		private int flags;
		private long sizeLimit;
		private String path;
		
		/**
		 * This constructor is package-private, so code outside this package cannot create these
		 * objects.
		 */
		ElementProfile(int elementId, String name, 
				Detection[] detections, ScanProfile[] scanProfiles, 
					int flags, long sizeLimit, String path) {
			this.elementId = elementId;
			this.name = name;
			this.detections = detections;
			this.scanProfiles = scanProfiles;
			this.flags = flags;
			this.sizeLimit = sizeLimit;
			this.path = path;
		}
		
		/**
		 * Gets the array of profiles for a scan element
		 * @return The array of profiles
		 * 
		 */
		public ScanProfile[] getScanProfiles() {
			return scanProfiles;	
		}
		
		
	}

	/**
	 * The ScannerProfile class returns the scanner profile
	 */
	public static class ScannerProfile {
		private int scannerId;
		private Detection[] detections;
		private ElementProfile[] elements;
		private int flags;
		private long sizeLimit;
		private String path;

		/**
		 * This constructor is package-private, so code outside this package cannot create these
		 * objects.
		 */
		ScannerProfile(int scannerId, Detection[] detections,
				ElementProfile[] elements, int flags, long sizeLimit, String path) {
			this.scannerId = scannerId;
			this.detections = detections;
			this.elements = elements;
			this.flags = flags;
			this.sizeLimit = sizeLimit;
			this.path = path;
		}
		
		/**
		 * Gets the array of a scan elements from a scanner profile
		 * @return scan elements from the a scanner profile
		 * 
		 */
		public ElementProfile[] getElements() {
			return elements;	
		}
		
		/**
		 * Gets the scanner ID
		 * @return The scanner ID
		 * 
		 */
		public int getScannerId() {
			return scannerId;	
		}
	}

	/**
	 * The ScanProfile class defines the scan profile
	 */
	public static class ScanProfile {
		private int profileId;
		private String profileName;
		private Detection[] detections;
		private int flags;
		private long sizeLimit;
		private String path;
		
		/**
		 * This constructor is package-private, so code outside this package cannot create these
		 * objects.
		 */
		ScanProfile(int profileId, String profileName, 
				Detection[] detections, int flags, long sizeLimit, String path) {
			this.profileId = profileId;
			this.profileName = profileName;
			this.detections = detections;
			this.flags = flags;
			this.sizeLimit = sizeLimit;
			this.path = path;
		}
		
		/**
		 * Gets the scan profile ID
		 * @return The scan profile ID
		 * 
		 */
		public int getProfileId() {
			return profileId;	
		}
	}
	
	/**
	 * The Detection Class represents the report item.
	 */
	public static class Detection {
		private String threatName;
		private String category;
		private int typeId;
		private long offset;
		private String description;
		private int flags;
		private int level;

		public Detection(String threatName, String category, int typeId,
				long offset, String description,int flags, int level) {
			this.threatName = threatName;
			this.category = category;
			this.typeId = typeId;
			this.offset = offset;
			this.description = description;
			this.flags = flags;
			this.level = level;
		}

		/**
		 * Gets the detection description
		 * @return The detection description
		 * 
		 */
		public String getDescription() {
			return description;
		}

		/**
		 * Gets the threat name for the detection
		 * @return The detection threat name
		 * 
		 */
		public String getThreatName() {
			return threatName;
		}

		/**
		 * Gets the detection level
		 * @return The detection level
		 * 
		 */
		public int getLevel() {
			return level;
		}

		/**
		 * Gets the detection type.
		 * @return The detection type
		 */
		public int getTypeId() {
			return typeId;
		}

		/**
		 * Gets the detection flags.
		 * @return The detection flags
		 */
		public int getFlags() {
			return flags;
		}

		/**
		 * Gets the detection category.
		 * @return The detection category
		 */
		public String getCategory() {
			return category;
		}

	}

}
