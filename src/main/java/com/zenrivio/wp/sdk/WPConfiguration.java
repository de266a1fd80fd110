package com.zenrivio.wp.sdk;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;

/**
 * Configuration for WPSDK<br><br>
 * 
 * This class is the entry point for the configuration. It should
 * be created once and then used with WPSDK
 */
final public class WPConfiguration {
	/**
	 * Default WebProtection Lookup Server
	 */
	private static final String sDefaultHostName = "lookup.example";
	/**
	 * Web protection Server replacement key;
	 */
	private static final String sWPHostKey = "[hostName]";
	/**
	 * Web protection Service url Template.<br>
	 * Format is shared betwen obfusated and not
	 */
	private static final String sWPURLTemplate =  "http%s://"+sWPHostKey+"/x2?v=1&c=%s%s%s&spid=%s&o=%d"; 
	/**
	 * Hex characters list
	 */
	private static final char[] sHexCharacters = new char[]{ '0', '1', '2','3','4','5','6','7','8','9','a', 'b', 'c', 'd', 'e','f'};
	
	
	/**
	 * Local factory object. 
	 */
	private IHttpRequestFactory mFactory;
	
	/**
	 * When this flag is set DLA is not requested
	 */
	private boolean mSkipDLA;
	
	/**
	 * When this flag is set the data is sent using https
	 */
	private boolean mSecure;
	
	/**
	 * Partner's ID
	 */
	private String mPartnerID;
	/**
	 * Partner's secreet Key <br>
	 */
	private String mSecretKey;
	/**
	 * WebProtection server URL Template <br>
	 * C0 is "" if mSecure = false and "s" if mSecure = true<br>
	 * C1 is the hex encoded MD5 digest <br>
	 * C2 is "&amp;ui=" if the unique id is requested<br>
	 * C3 is "&amp;dla=1" unless mSkipDLA is true<br>
	 * C4 is mPartnerID<br>
	 * C5 is 1 if ARC4 obfuscation is used and 0 otherwise
	 */
	private String mWPServiceUrlTemplate;
	/**
	 * Injectable logger
	 */
	private ILogger mLogger;
	
	/**
	 * Randomnes generator
	 */
	private Random mRand;
	/**
	 * Message digest actual object
	 */
	private MessageDigest mMD5Calculator;
	
	
	/**
	 * Obfuscator itself
	 */
	private Obf mObfuscator;
	
	/**
	 * Constructor that also allows to set the lookup host.
	 * @param partnerID
	 * @param secret_key
	 * @param factory
	 * @param hostName
	 * @param secure
	 * @param skipDla
	 * @param obfuscation
	 * @param logger
	 * @throws WPSDKException 
	 */
	public WPConfiguration(String partnerID, String secret_key, IHttpRequestFactory factory, String hostName, boolean secure, boolean skipDla, boolean obfuscation, ILogger logger) throws WPSDKException{
		if (hostName == null || hostName.length() == 0  || partnerID == null || partnerID.length() == 0 || secret_key == null || secret_key.length() == 0 || factory == null) {
			throw  new IllegalArgumentException();
		}
		mPartnerID = partnerID;
		mSecretKey = secret_key;
		mFactory = factory;
		mSecure = secure;
		mSkipDLA = skipDla;
		mLogger = logger;
		
		mWPServiceUrlTemplate = sWPURLTemplate.replace(sWPHostKey,hostName);
	
		if(obfuscation) {
			mRand = new SecureRandom();
			mObfuscator = null;
		}
		else {
			mObfuscator = new Obf();
		}
		/// build MD5 template
		try {
			mMD5Calculator = MessageDigest.getInstance("MD5");
			mMD5Calculator.update(mSecretKey.getBytes());
			mMD5Calculator.clone();
		}catch (CloneNotSupportedException e) {
			mMD5Calculator = null;
		}catch (Exception e) {
			throw  new WPSDKException(e);
		}
		
	}
	/**
	 * Constructor of WP configuration object.
	 * @param partnerID  Partner id agreed by supportability 
	 * @param secret_key Key that is used for signatures
	 * @param factory IHttpRequestFactory Object that will be used to construct HTTP objects
	 * @param secure Use https
	 * @param dla When set, DLA is not requested
	 * @throws WPSDKException  
	 */
	public WPConfiguration(String partnerID, String secret_key, IHttpRequestFactory factory, boolean secure, boolean dla) throws WPSDKException {
		this(partnerID, secret_key, factory, secure, dla,true, null);
	}
	/**
	 * Constructor of WP configuration object.
	 * @param partnerID  Partner id agreed by supportability 
	 * @param secret_key Key that is used for signatures
	 * @param factory IHttpRequestFactory Object that will be used to construct HTTP objects
	 * @param secure Use https
	 * @param dla When set, DLA is not requested
	 * @param obfuscation DO or Do Not obfusate the data sent to WP server before sending.
	 * @throws WPSDKException  
	 */
	public WPConfiguration(String partnerID, String secret_key, IHttpRequestFactory factory, boolean secure, boolean dla, boolean obfuscation) throws WPSDKException {
		this(partnerID, secret_key, factory, secure, dla,obfuscation, null);
	}
	/**
	 * Constructor of WP configuration object.
	 * @param partnerID  Partner id agreed by supportability 
	 * @param secret_key Key that is used for signatures 
	 * @param factory IHttpRequestFactory Object that will be used to construct HTTP objects
	 * @param secure Use https
	 * @param dla When set, DLA is not requested
	 * @param obfuscation DO or Do Not obfusate the data sent to WP server before sending.
	 * @param logger Logguer object
	 * @throws WPSDKException  
	 */
	public WPConfiguration(String partnerID, String secret_key, IHttpRequestFactory factory, boolean secure, boolean dla, boolean obfuscation, ILogger logger)  throws WPSDKException{
		this(partnerID, secret_key, factory, sDefaultHostName, secure, dla, obfuscation, logger);
	}
	
	
	/**
	 * Get the factory object set for this configuration. 
	 * @return IHttpRequestFactory object that was set during WPConfiguration construction
	 */
	IHttpRequestFactory getFactory() {
		return mFactory;
	}
	
	/**
	 * Get partner id
	 * @return partner id
	 */
	String getID() {
		return mPartnerID;
	}
	/**
	 * Gets the secret key for the operations
	 * @return secreet key for signing and obfuscation
	 */
	String getKey() {
		return mSecretKey;
	}
	/**
	 * Get Obfusator that should be used 
	 * @return the pass-through obfuscator, or a new ARC4 obfuscator when obfuscation is enabled
	 */
	Obf getObfuscator() {
		return mObfuscator != null? mObfuscator: new ObfArc4(mSecretKey.getBytes(),mRand.nextInt());
	}
	
	/**
	 * Get actual url for WP server for the specified data.  
	 * @param uid adds unique id to the data sent to WP sever
	 * @param data data to be sent to the server 
	 * @return url that is signed and obfuscated.
	 * @throws WPSDKException 
	 */
	String getURL(boolean uid,byte[] data) throws WPSDKException {	
		try {
			StringBuilder b;
			MessageDigest md5;
			if(mMD5Calculator != null) {
				md5 = (MessageDigest)mMD5Calculator.clone();
			}
			else {
				md5 = MessageDigest.getInstance("MD5");
				md5.update(mSecretKey.getBytes());
			}

			byte[] md5sum = md5.digest(data);
			b = new StringBuilder(md5sum.length*2);
					
			for (int i = 0;  i < md5sum.length; i++) {
				b.append(sHexCharacters[(md5sum[i]&0x0f0)>>4]);
				b.append(sHexCharacters[md5sum[i]&0x00f]);
			}
			return String.format((Locale) null, mWPServiceUrlTemplate,mSecure?"s":"",b,uid?"&ui=":"",mSkipDLA?"":"&dla=1",mPartnerID,mObfuscator == null?1:0);
		}catch(Exception e) {
			throw new WPSDKException(e);
		}
	}
	
	/**
	 * Get current obfusator flag
	 * @return true if the pass-through obfuscator is set
	 */
	boolean isObfusgationEnabled() {
		return mObfuscator != null;
	}
	
	/**
	 * Writes a message to the injected logger, if any
	 * @param logString
	 * @return true On success
	 */  
	boolean log(String logString) {
		if(mLogger != null)
			mLogger.log(logString);
		return true;
	}
	
	/**
	 * Pass-through obfuscator that leaves the data unchanged
	 *
	 */
	static class Obf {
		public Obf() {}
		
		
		/**
		 * Obfuscate or deobfuscate in place some information  
		 * @param data
		 */
		public void encodeInPlace(byte[] data) {}
		
		/**
		 *  Get the header of obfuscated packet
		 * @return char array representing the header of the obfuscated packet
		 */
		public char[] getPayload() {
			return "".toCharArray();
		}
		
	}
	/**
	 * Arc4 based obfuscator implementation
	 *
	 */
	static class ObfArc4 extends Obf{
		private byte[] mState;
		private byte[] mSeeds;
		private int mX;
		private int mY;

				
		public ObfArc4(byte[] key, int seed) {
			mState = new byte[256]; 
			mSeeds = new byte[4];
			
			for(int i = 0; i < 256; ++i ) {
				mState[i] = (byte)i;
			}
			mSeeds[0] = (byte)((seed & 0xff000000) >>24);
			mSeeds[1] = (byte)((seed & 0x00ff0000) >>16);
			mSeeds[2] = (byte)((seed & 0x0000ff00) >> 8);
			mSeeds[3] = (byte)((seed & 0x000000ff));
			
			int i = 0;
			int j = 0;
			
			mX = 0;
			mY = 0;
			
			for(int k = 0; k < 256; ++k ) {
				j = (0xff & (j + (mState[k] & 0x0ff) + (0xff & (key[i] ^ mSeeds[k & 0x03]))));  //Perform the actual swap 
				swap(k,j);
				i++;
				i %= key.length; 
			}
		}
	
		/**
		 * Swap two elements in the state array 
		 * @param idx1
		 * @param idx2
		 */
		private void swap(int idx1, int idx2 ) {
			byte b = mState[idx1];
			mState[idx1] = mState[idx2];
			mState[idx2] = b;
		}
	
	
		/**
		 * Obfuscate or deobfuscate in place some information  
		 * @param data
		 */
		public void encodeInPlace(byte[] data) {
			int k;
			for(int i = 4; i < data.length; ++i ) {
				mX = (mX +1) & 0x000000ff;
				k = (mState[mX] & 0x000000ff);
				mY = (mY +k) & 0x000000ff;
				swap(mX,mY);
				k = (mState[mX] & 0x000000ff) + (mState[mY] & 0x000000ff);
				k = k & 0x000000ff;
				data[i] = (byte)((k< 256)? (data[i] ^  mState[k]): 0);

			}
			data[0] = (byte) (~mSeeds[0]);
			data[1] = (byte) (~mSeeds[1]); 
			data[2] = (byte) (~mSeeds[2]); 
			data[3] = (byte) (~mSeeds[3]);	
		}
		
		/**
		 *  Get the header of obfuscated packet
		 * @return char array 
		 */
		public char[] getPayload() {
			return "0000#".toCharArray();
		}
	}
};
