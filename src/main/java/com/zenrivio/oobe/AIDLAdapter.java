package com.zenrivio.oobe;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;

/**
 * 
 * This class'es purpose is to show how to use the AIDL mechanism for activating
 * the application.
 * 
 */
final class AIDLAdapter extends SilentActivation {

	private static final String		TAG					= "AIDLAdapter";

	private Credentials				mCredentials		= null;

	/**
	 * When the AIDL mechanism is used, the credentials are received separately
	 * from the activation call.
	 * 
	 * Additionally, the credentials are returned in a different data structure.
	 * 
	 * This method should transform the received credentials in the format that
	 * can be used by the activation process.
	 * 
	 * @param credentials
	 * @return an instance of Credentials
	 */
	private Credentials getCredentials(Credential credentials) {
		// A null credential leaves mCredentials null, and getCredentials() then returns null.
		if (credentials == null) {
			return null;
		}
		
		String lPhoneNumber = credentials.getMsisdn();
		String lPassword = credentials.getPassword();
		String lPin = credentials.getPin();
		String lEmail = credentials.getEmail();
		
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "Email:"+lEmail+" Msidn:"+lPhoneNumber);
		}
		
		// Arguments go in the order phone, purchase id, email, PIN, password. The purchase id is
		// always "1".
		Credentials localCredentials = new Credentials(
				lPhoneNumber,
				"1",// purchase id
				lEmail,
				lPin,
				lPassword);
		
		return localCredentials;
	}

	/**
	 * <pre>
	 * SilentActivationInterface required method.
	 * 
	 * Returns an instance to a Credentials object. For the current use case
	 * this is not needed because the credentials are received through
	 * the AIDLAdapter's constructor.
	 * </pre>
	 */
	public Credentials getCredentials() {
		return mCredentials;
	}

	/**
	 * Snitch to silent activation : SilentActivation
	 * 
	 * @param pContext : Context
	 * @param credential : Credential
	 */
	public AIDLAdapter(Context pContext,
			Credential credential) {
		super(pContext);

		// Converted once here; every later getCredentials() call returns this same object.
		mCredentials = getCredentials(credential);
	}

}
