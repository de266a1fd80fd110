/*
 * Holds an array of signature profiles, each carrying only a record id; both types have private
 * constructors, so instances come only from their static create factories, and the array is kept
 * and returned as passed.
 */
package com.zenrivio.dsf.scan.impl;

public final class ProfileObj {
	private SignatureProfileObj[] mSignatureProfiles = null;
	private ProfileObj(SignatureProfileObj[] signatureProfiles){
		this.mSignatureProfiles = signatureProfiles;
	}
	
	public static ProfileObj create(SignatureProfileObj[] signatureProfiles){
		return new ProfileObj(signatureProfiles);
	}

	public SignatureProfileObj[] getSignatureProfiles(){
		return mSignatureProfiles;
	}
	
	public static final class SignatureProfileObj{
		/**
		 * The -1 default is always overwritten by the constructor with the id given to create.
		 */
		private int mRecordId = -1;
		private SignatureProfileObj(int recordId){
			this.mRecordId = recordId;
		}
		
		public static SignatureProfileObj create(int recordId){
			return new SignatureProfileObj(recordId);
		}
		
		public int getRecordId(){
			return mRecordId;
		}
	}
}
