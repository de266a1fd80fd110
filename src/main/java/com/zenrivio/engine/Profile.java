/*
 * Holds the profiling data that comes with a scan: a path, a detection count, a data type, a
 * status decoded from an integer, an error code and per-signature records. ScanResult carries an
 * array of these next to its infections, and ScanOptions holds the profile type that is passed
 * along with each scan.
 */
package com.zenrivio.engine;

public class  Profile {
	/**
	 * Raw code 0 maps to Success and -1 maps to Aborted; every other code, such as 5, becomes
	 * Unknown.
	 */
	public static enum Status { Success, Aborted, Unknown };

	/**
	 * Holds one signature record's hit count and error code. The two-argument constructor sets
	 * errorCode to 0.
	 */
	public static class SignatureProfile {
		private int recordId;
		private int numDetected;
		private int errorCode;

		public SignatureProfile(int recordId, int numDetected) {
			this.recordId = recordId;
			this.numDetected = numDetected;
			this.errorCode = 0;
		}

		public SignatureProfile(int recordId, int numDetected, int errorCode) {
			this.recordId = recordId;
			this.numDetected = numDetected;
			this.errorCode = errorCode;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public int getNumDetected() {
			return numDetected;
		}

		public int getRecordId() {
			return recordId;
		}
	}

    private String    path;
	private int dataType;
	private Status status;
	private int errorCode;
	private int numDetected;
    /**
     * This array is stored and returned as the same reference, so callers share it, and it may be
     * null.
     */
    private SignatureProfile[] signatureProfiles;

	/**
	 * This constructor leaves errorCode at its default of 0.
	 */
	public Profile(String path, int numDetected, int dataType, int status, SignatureProfile[] signatureProfiles) {
        this.path = path;
		this.numDetected = numDetected;
		this.dataType = dataType;
		// The same decoding appears in both constructors, so any new status code must be added to
		// both switches.
		switch (status) {
			case 0:
				this.status = Status.Success;
				break;
			case -1:
				this.status = Status.Aborted;
				break;
			default:
				this.status = Status.Unknown;
				break;
		}
		this.signatureProfiles = signatureProfiles;
	}

	public Profile(String path, int numDetected, int dataType, int status, int errorCode, SignatureProfile[] signatureProfiles) {
        this.path = path;
		this.numDetected = numDetected;
		this.dataType = dataType;
		switch (status) {
			case 0:
				this.status = Status.Success;
				break;
			case -1:
				this.status = Status.Aborted;
				break;
			default:
				this.status = Status.Unknown;
				break;
		}
        this.errorCode = errorCode;
		this.signatureProfiles = signatureProfiles;
	}

    public int getDataType() {
        return this.dataType;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public int getNumDetected() {
        return this.numDetected;
	}

    public String getPath() {
        return path;
    }

    public SignatureProfile[] getSignatureProfiles() {
        return this.signatureProfiles;
    }

    public Status getStatus() {
        return this.status;
    }
}
