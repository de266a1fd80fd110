package com.zenrivio.commandService;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.intel.android.debug.Tracer;
import com.zenrivio.network.CommonHttpClient;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.core.CancelSignal;
import com.ixsarix.utils.Base64Codec;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Runs HTTP requests for the command service. One instance tracks at most one live request in
 * mHttpReq or mHttpConn, and cancel() aborts that request. Every read loop stops early once
 * mCancelObj reports cancellation.
 */
public class NetworkMgr {

	private static final String TAG = "NetworkManager";
	
	private HttpClient mHttpclient = null;
	private HttpRequestBase mHttpReq = null;
	private HttpURLConnection mHttpConn = null;
	
	Context mContext = null;
	ConfigManager mConfigManager  = null; 
	CancelSignal mCancelObj = null;
	int mnTimeOut = 0;
	
	public NetworkMgr (Context context, CancelSignal cancelObj ) {
	    this.mContext = context.getApplicationContext();
		mConfigManager = ConfigManager.getInstance(mContext);
		this.mCancelObj = cancelObj;
		
		// A missing cancel object is replaced with a fresh one, so the many isCancelled() checks
		// never see null.
		if(mCancelObj == null){
			this.mCancelObj = new CancelSignal();
		}
		// This value is in seconds and is multiplied by 1000 where it is applied, e.g. 30 becomes
		// 30000 ms. A value of 0 gives HttpURLConnection no timeout.
		mnTimeOut = mConfigManager.getIntegerConfig(ConfigManager.Configuration.NET_REQUEST_TIMEOUT_SECS);
	}

		
	/**
	 * Use to escape a string with respect to http request 
	 * @param str string to be escaped
	 * @return escaped string
	 */
	public static String URLEncode(String str)
	{
		// The one-argument URLEncoder.encode uses the platform default charset and turns spaces
		// into '+'.
		return URLEncoder.encode(str);
	}
	
	/**
	 * Use to disable wifi
	 * @param context
	 */
	public static void disableWifi(Context context)
	{
		// Blocks the caller for 3 s after asking for Wi-Fi to be turned off. Any failure,
		// including a missing service, is swallowed.
		try{
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			
			if(wifiManager != null){
				Tracer.d(TAG, "Disabling wifi");
				wifiManager.setWifiEnabled(false);
				try {
					Thread.sleep(3000);
				} catch (InterruptedException ie) {
				}
			}
		}catch(Exception ex) {
			//Ignore all the exceptions
		}
	}
	
	/**
	 * Caps the connectivity wait in enableWifi. With 5 s polls, this allows about four or five
	 * sleeps.
	 */
	private static int MAX_WIFI_WAIT_TIME = 20 * 1000;
	
	/**
	 * Returns true only when Wi-Fi was switched on and a scanned network matches a saved
	 * configuration. With airplane mode on, nothing is attempted and false is returned.
	 */
	public static boolean enableWiFiOn(Context context, WifiManager wifiManager) {
		boolean bReturn = false;
		// An absent setting defaults to 0, which is treated as airplane mode off.
		int airplaneStatus = Settings.System.getInt(context.getContentResolver(),Settings.System.AIRPLANE_MODE_ON, 0);
		if(airplaneStatus == 0) {
			try {
				wifiManager.setWifiEnabled(true);
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ie) {
				}
		
				List<WifiConfiguration> preConfiguredSSIDList = wifiManager.getConfiguredNetworks();
				List<ScanResult> scannedSSIDList =  wifiManager.getScanResults();
		
				// If either list is null, no match is possible and the result is false.
				if((preConfiguredSSIDList == null) || (scannedSSIDList == null)) {
					return bReturn;
				}
				//For all the scanned networks see if one of them is preconfigured.
				for (ScanResult scanResult : scannedSSIDList) {
					if (Tracer.isLoggable(TAG, Log.DEBUG)) {
						Tracer.d(TAG, "scanResult = " + scanResult.SSID);
					}
					// Saved configurations keep the SSID in double quotes and scan results do not.
					// Wrapping makes MyNet compare equal to "MyNet".
					String strSSID = "\"" + scanResult.SSID + "\"";
					for (WifiConfiguration configForScan : preConfiguredSSIDList) {
				          if (strSSID.equals(configForScan.SSID)) {
				        	  bReturn = true;
			        		  if (Tracer.isLoggable(TAG, Log.DEBUG)) {
			        			  Tracer.d(TAG, "SSID with preConfig found !!! Scanned = " + strSSID);
			        		  }
			        		  return bReturn;
				          }
					}
				}
			}catch(Exception ex) {
				//Ignore all the exceptions
			}
		}
		return bReturn;
	}
	
	/**
	 * The result reports whether Wi-Fi was already on before this call, not whether a connection
	 * followed. It stays true if the service is missing or an exception occurs before the check.
	 */
	public static boolean enableWifi(Context context)
	{
		boolean bReturn = true;
		
		try{
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if(wifiManager != null){
				// report whether wifi was already enabled
				bReturn = wifiManager.isWifiEnabled();
				if(enableWiFiOn(context, wifiManager)) {
					long currTime =  System.currentTimeMillis();
					// The do-while always sleeps at least 5 s before the first connectivity check.
					do {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException ie) {
						}
					}while(!isConnected(context) && System.currentTimeMillis() - currTime < MAX_WIFI_WAIT_TIME);
				}
			}
		}catch(Exception ex){
			//Ignore all the exceptions
		}
		
		return bReturn;
	
	}
	
	/**
	 * The same boundary is used in the Content-Type header and in the body delimiters, so the two
	 * must match.
	 */
	static final String BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy";
	/**
	 * Use to cancel a network request which is in progress
	 */
	public void cancel()
	{
		// Either field may be null, and this aborts whichever request is active. Errors during the
		// abort are only logged.
		try {
			if(mHttpReq != null){
				mHttpReq.abort();	
			}
			if(mHttpConn != null){
				mHttpConn.disconnect();
			}
		}catch (Exception e) {
			//Ignore if some exception occurs while cancelling the net request.
			Tracer.e(TAG, "", e);
		}
	}
		
	/**
	 * Builds a multipart part header. For example, ("B", "upload_field", "Data", "text/xml") gives
	 * "--B\r\nContent-Disposition: form-data; name=\"upload_field\";
	 * filename=\"Data\"\r\nContent-Type: text/xml\r\n\r\n".
	 */
	String getBoundaryMessage(String boundary, String fileField,
			String fileName, String fileType) {
		StringBuffer res = new StringBuffer("--").append(boundary).append(
				"\r\n");

		res.append("Content-Disposition: form-data; name=\"").append(
				fileField).append("\"; filename=\"").append(fileName).append(
				"\"\r\n").append("Content-Type: ").append(fileType).append(
				"\r\n\r\n");

		return res.toString();
	}
	
	//send file to server and input response
	private InputStream sendHttpFileBase(ByteArrayBuffer fileData, String urlArg) throws IOException {
		// Returns null when cancelled or when the URL is malformed. The body is the part header,
		// then the file bytes, then the closing delimiter.
		InputStream in = null;
		if (mCancelObj.isCancelled()) {
			return null;
		}
		
		String datastr = getBoundaryMessage(NetworkMgr.BOUNDARY,
				"upload_field", "Data", "text/xml");
		if (mCancelObj.isCancelled()) {
			return null;
		}

		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			bos.write(datastr.getBytes());
			bos.write(fileData.toByteArray());
			// The trailing "--" marks the closing delimiter that ends the multipart body.
			bos.write(("\r\n--" + NetworkMgr.BOUNDARY +"--\r\n")
					.getBytes());
			byte[] sendData = bos.toByteArray();

			String url = urlArg;

			URL url1 = null;
			try {
				url1 = new URL(url);
			} catch (MalformedURLException e) {
				Tracer.e(TAG, "", e);
				return null;
			}
			mHttpConn = (HttpURLConnection) url1.openConnection();
			mHttpConn.setDoOutput(true);
			mHttpConn.setDoInput(true);
			mHttpConn.setReadTimeout(mnTimeOut * 1000);
			mHttpConn.setConnectTimeout(mnTimeOut * 1000);
			mHttpConn.setRequestProperty("Connection", "Keep-Alive");
			mHttpConn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + NetworkMgr.BOUNDARY);

			DataOutputStream dos = new DataOutputStream(mHttpConn
					.getOutputStream());
			// This cancellation check happens after the connection opens but before any body bytes
			// are written.
			if (mCancelObj.isCancelled()) {
				dos.close();
				mHttpConn.disconnect();
				return null;
			}

			dos.write(sendData);
			dos.flush();
			dos.close();
			// For HTTP error statuses, HttpURLConnection throws IOException here instead of
			// returning a stream.
			InputStream ins = mHttpConn.getInputStream();
			in = new DataInputStream(ins);
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {
					Tracer.e(TAG, "", e);
				}
			}
		}
		return in;
	}
	
	/**
	 * Use to send file data to server. 
	 * @param strFileData the url to upload to
	 * @param fileData the file data
	 * @return server response as a string
	 */
	public String sendHttpFile(String strFileData, ByteArrayBuffer fileData) {
		// Returns the response body as Base64, or "" when nothing was sent. A cancel during the
		// read encodes only the bytes read so far.
		try {
			InputStream in = sendHttpFileBase(fileData, strFileData);  //strFileData is url in this case
			if (in == null) {
				return "";
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {

				for (int c = in.read(); c != -1; c = in.read()) {
					if (mCancelObj.isCancelled()) {
						break;
					}
					bos.write(c);
				}
				byte[] resp = null;
				String rspBase64 = "";
				resp = bos.toByteArray();
				rspBase64 = Base64Codec.encode((resp));

				return rspBase64;
			} finally {
				in.close();
				bos.close();
				// mHttpclient is created only by sendHttpPostBase. For uploads it is non-null only
				// if a post was made earlier on this instance.
				if (mHttpclient != null) {
					mHttpclient.getConnectionManager().shutdown();
				}
			}
		} catch (IOException e) {
			// The IOException leaves this method unchanged but undeclared.
			throw NetworkMgr.<RuntimeException>rethrow(e);
		}
	}
	
	public String makeGetRequest(String strUrl) throws IOException{
		if (Tracer.isLoggable(TAG, Log.ERROR)) {
			Tracer.e(TAG, "makeGetRequest " + strUrl);
		}
		// This overwrites the instance timeout with 20 s, and the new value stays in effect for
		// later requests on this instance.
		mnTimeOut = 20;
		String response = sendHttpGet(strUrl);
		if (Tracer.isLoggable(TAG, Log.ERROR)) {
			Tracer.e(TAG, "makeGetRequest exit" + response);
		}
		return response;
		}
	
	/**
	 * make a get request to the given url
	 * @param strFileName the url to request
	 * @return server response as a string
	 */
	public String sendHttpGet(String strFileName) throws IOException{
		// Each byte is cast to a char, so multi-byte text splits, e.g. UTF-8 é (0xC3 0xA9) becomes
		// two chars. A cancel returns the text read so far.
		URL url = new URL(strFileName);

		URLConnection urlc = url.openConnection();
		urlc.setConnectTimeout(mnTimeOut * 1000);
		urlc.setReadTimeout(mnTimeOut * 1000);

		InputStream inStream = null;
		StringBuffer strbuf = new StringBuffer(100);
		try {
			inStream = urlc.getInputStream();
			for (int c = inStream.read(); c != -1; c = inStream.read()) {
				if (mCancelObj.isCancelled()) {
					break;
				}
				strbuf.append((char)c);
			}
		} finally {
			if (inStream != null) {
				inStream.close();
			}
		}
		return strbuf.toString();
	}
	
	/**
	 * Use to send a one way command to server in the form of an Http request.
	 * @param baseUrl The url to be used for make a network connection
	 * @return returns the server response
	 */
	public String sendHttpPost(String baseUrl) {
		// The request goes through sendHttpPostBase, which issues an HTTP GET. The result is ""
		// when cancelled before sending or when the status is not 200.
		try {
			InputStream in = sendHttpPostBase(baseUrl);
			if (in == null) {
				return "";
			}

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {

				for (int c = in.read(); c != -1; c = in.read()) {
					if (mCancelObj.isCancelled()) {
						break;
					}
					bos.write(c);
				}
				byte[] resp = null;
				String rspBase64 = "";
				resp = bos.toByteArray();
				rspBase64 = Base64Codec.encode((resp));

				return rspBase64;
			} finally {
				in.close();
				bos.close();
				if (mHttpclient != null) {
					mHttpclient.getConnectionManager().shutdown();
				}
			}
		} catch (IOException e) {
			throw NetworkMgr.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * Use to send a two way command to server in the form of an Http request and write the response to file
	 * @param baseUrl The url to be used for make a network connection
	 * @return returns file name which contains the server response  
	 */
	public String sendHttpPostAndSaveResponseInFile(String baseUrl) {
		// Writes the body to an app-private file and returns its name. A cancel leaves a partial
		// file but still returns the name.
		String fileName = "";
		try {
			InputStream in = sendHttpPostBase(baseUrl);
			if (in == null) {
				return "";
			}

			FileOutputStream bos = null;
			try {
				// The counter gives each call a new name, e.g. Temp7.
				fileName = "Temp" + ConfigManager.getInstance(mContext).getNextFileCount();
				bos = mContext.openFileOutput(fileName,
						Context.MODE_PRIVATE);
				for (int c = in.read(); c != -1; c = in.read()) {
					if (mCancelObj.isCancelled()) {
						break;
					}
					bos.write(c);
				}
				return fileName;
			} finally {
				in.close();
				if (bos != null) {
					bos.flush();
					bos.close();
				}
				if (mHttpclient != null) {
					mHttpclient.getConnectionManager().shutdown();
				}
			}
		} catch (IOException e) {
			throw NetworkMgr.<RuntimeException>rethrow(e);
		}
	}
	

	/**
	 * make a get request to the cmd connector
	 * @param inUrl command cmd connector url
	 * @return server response stream
	 */
	public InputStream sendHttpPostBase(String inUrl) {
		// Returns null when cancelled or when the status is not 200. mHttpReq is stored so that
		// cancel() can abort the request.
		InputStream in = null;
				
		try {
			if (!mCancelObj.isCancelled()){
				if(Tracer.isLoggable(TAG, Log.DEBUG)){
					Tracer.d(TAG, "Complete url = " + inUrl);
				}
				mHttpclient = new CommonHttpClient(mContext);
				mHttpReq = new HttpGet(inUrl);
				HttpParams nParamsConfig = mHttpclient.getParams();
				nParamsConfig.setParameter("http.socket.timeout", new Integer(mnTimeOut * 1000));
				HttpResponse httpResponse = mHttpclient
				.execute(mHttpReq);
				// A cancel that arrives while execute() runs still yields null here.
				if (!mCancelObj.isCancelled()){
					if (httpResponse.getStatusLine()
							.getStatusCode() == HttpStatus.SC_OK) {
						in = httpResponse.getEntity().getContent();
					}
				}
				if (in == null) {
					mHttpclient.getConnectionManager().shutdown();
				}
			}
		} catch (IOException e) {
			throw NetworkMgr.<RuntimeException>rethrow(e);
		}
		
		return in;
	}
	
	/**
	 * Use to check if data connection is available or not.
	 * @param context
	 * @return true if connected else returns false
	 */
	public static boolean isConnected(Context context) {
		// Returns true only when the active network is CONNECTED. No active network or no
		// ConnectivityManager gives false.
		if(context==null) {
			Tracer.d(TAG, "Context is null");
		}
		ConnectivityManager conMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo.State state = null;
		boolean bReturn = false;

		if (conMgr != null) {
			NetworkInfo info = conMgr.getActiveNetworkInfo();

			if (info == null) {
				state = NetworkInfo.State.DISCONNECTED;
			} else {
				state = info.getState();
			}

			if (Tracer.isLoggable(TAG, Log.DEBUG)) {
				if(info != null){
					Tracer.d(TAG, "Network state = " + info.getState());
				}
				Tracer.d(TAG, "isConnected, return value = "
						+ (state != null && state == NetworkInfo.State.CONNECTED));
			}

			bReturn = (state != null && state == NetworkInfo.State.CONNECTED);
		}

		return bReturn;
	}
	
	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// At call sites, T is inferred as RuntimeException, so callers need no throws clause. The
		// return type lets callers write "throw rethrow(e)", and the method never actually
		// returns.
		throw (T) thrown;
	}
	
	};
