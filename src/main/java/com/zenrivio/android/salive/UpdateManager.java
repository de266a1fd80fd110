/*
 * Keeps a set of registered, named components' files current by fetching signed, encrypted zip
 * packages from an HTTPS update server. It verifies and unpacks them into the app's files
 * directory and records each component's hash, date and app version in a JSON version file.
 * initialize creates the single instance and registers a connectivity receiver and an alarm
 * receiver; the constructor arms a repeating alarm at a per-device random minute. After components
 * are registered, initializeShippedAssets restores shipped copies where none or older ones are
 * recorded and triggers one first update. checkUpdate runs under mUpdateLock on a background
 * thread: it downloads an index, updates each component whose hash differs and whose date is older
 * than the server's, and rolls every component back to its shipped state if a step throws.
 */
package com.zenrivio.android.salive;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.intel.android.log.Logger;
import com.zenrivio.android.siteadvisor.service.SiteAdvisorManager;
import com.zenrivio.utils.AlarmUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UpdateManager{

	private static final String TAG = "UpdateManager";

	private static final String TRACER_TAG = "UPDATE_MANAGER_TAG";
	
	private static final String URL_UPDATE = "https://updates.example/products/SA/mobile/droid/updates/standalone/";

	private static final String PREFS_DAILYTASK = "sa_daytsk_prefs";

	private static final String KEY_TIME = "time";
	
	private static final String KEY_LASTTIME ="lasttime";

	private static final String KEY_UPDATED = "updated";
	
	/**
	 * Fallback interval in milliseconds, used by both receivers and reschedule whenever the
	 * configuration cannot supply updateInterval.
	 */
	private long DEFAULT_UPDATE_INTERVAL = AlarmManager.INTERVAL_DAY;//24 hrs

	private static final String PACKAGE_EXTENSION = ".pkg";

	private static final String PATH_ASSETS = "";

	private static final String PATH_FILES = "/";
	
	/**
	 * Kept false, so update always verifies and strips the package signature before decoding it.
	 */
	private static final boolean DEBUG_FORCE_OVERWRITE_FROM_ASSET = false;

	/**
	 * Sentinel stored as a component's hash to mean its shipped asset copy is installed rather
	 * than a downloaded package.
	 */
	private static final String INITIAL = "initial";

	private static final String TAG_HASH = "hash";

	private static final String TAG_DATE = "date";

	private static final String TAG_VERSION = "assetver";

	private static final String TAG_DISTRIBUTED_DATE = "distributed_date";

	/**
	 * Name of the JSON file under the files directory that maps each component name to an object
	 * with hash, date and assetver keys.
	 */
	private static final String FILE_VERSION = "update_version";

	/**
	 * Asset holding the DER-encoded X.509 RSA public key that checkAndStripSign verifies packages
	 * against.
	 */
	private static final String FILE_PUBLIC_KEY = "sa_salive_key.der";

	private static final String EnK = "aADvOJnUHwIjIaijJldUHjJuHhJyfsRfkDAOIjLwoVKHniyeqJwIJasuMNBfuhcx";
	
	private static final int TIME_WAIT = 60000;
	
	private static final int TIME_GRACE = 30000;
	
	/**
	 * Set by initialize and cleared by tearDown; getInstance returns null outside that span.
	 */
	private static UpdateManager sInstance = null;

	private Timer mTimer;

	private TimerTask mTimerTask;
	
	/**
	 * Components in registration order; readVersions, writeVersions, rollback and the update
	 * thread all iterate it.
	 */
	private ArrayList<Component> mComponents = null;
	
	/**
	 * Starts an update when a connectivity broadcast reports a network and more than the update
	 * interval has passed since the last recorded update.
	 */
	private class NetworkStateReceiver extends BroadcastReceiver {

		private static final String DESCRIPTION_NETWORK_CHG_ACTION = ":Network Action = ";
		
		private static final String DESCRIPTION_UPDATE_INTERVAL_PART1 =":Update Interval Time = ";
		
		private static final String DESCRIPTION_UPDATE_INTERVAL = "Running update on network state change";
		
		private static final String DESCRIPTION_CHECK_INTERVAL =  "Checking Time Interval Values on ";
		
		private static final String DESCRIPTION_PAST_TIME_ = ": Past Time = ";
		
		@Override
	    public void onReceive(Context context, Intent intent) {
			SharedPreferences prefs = SDKClient.mApplicationContext.getSharedPreferences(
	                PREFS_DAILYTASK, Context.MODE_PRIVATE);
			// Reloaded from preferences so the elapsed time survives process restarts; a missing
			// value reads 0, which makes pastTime the full epoch time and forces an update.
			mLastUpdated = prefs.getLong(KEY_LASTTIME, 0);
			long pastTime =  System.currentTimeMillis() - mLastUpdated;
			long updateTime = DEFAULT_UPDATE_INTERVAL;
			try{
	    		SDKConfiguration cfg = null;
	    		// When no configuration is available cfg stays null, the next line throws, and the
	    		// catch keeps the 24-hour default.
	    		if (SDKClient.mConfiguration != null)
	    			cfg = SDKClient.mConfiguration.get();
				updateTime = cfg.updateInterval;
				
	    	}catch(Exception e){
	    		Log.w("Using default update interval.", e);
	    	}
			
			if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
				Logger.debug(TRACER_TAG, DESCRIPTION_CHECK_INTERVAL
									+ DESCRIPTION_NETWORK_CHG_ACTION 
									+ intent.getAction() 
									+ DESCRIPTION_PAST_TIME_
									+ pastTime
									+ DESCRIPTION_UPDATE_INTERVAL_PART1
									+ updateTime );
			}			
	        // Example: with a 24-hour interval and the last update 30 hours ago, a broadcast
	        // without EXTRA_NO_CONNECTIVITY starts an update; a last update 20 hours ago would
	        // not.
	        if (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
	                false) && pastTime > updateTime) {
	            Log.i("Running update on network state change");
	            if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
					Logger.debug(TRACER_TAG, DESCRIPTION_UPDATE_INTERVAL 
							+ DESCRIPTION_NETWORK_CHG_ACTION 
							+ intent.getAction());
				}
	            // checkUpdate returns as soon as its thread starts, so the timestamp below records
	            // when the update began, not when it finished.
	            checkUpdate();
	            mLastUpdated =System.currentTimeMillis();
	            prefs.edit().putLong(KEY_LASTTIME, mLastUpdated).commit();
	        }
	    }
	}
	/**
	 * Abstraction for an update file. All non-system files used by SALive must
	 * be updated via an implementation of this interface. Any file, active or
	 * dormant, must have a binding implementation.
	 * 
	 */
	public interface UpdateListener {

		/**
		 * Called when the file represented by this update file message must be
		 * initialized.
		 * 
		 * @return true to signal that the file was updated.
		 */
		public boolean onInitialize();

		/**
		 * Called on update completion.
		 */
		public void onUpdateEnd();

		/**
		 * Called on update start.
		 */
		public void onUpdateStart();

		/**
		 * Called to roll the file back to its package install state.
		 * 
		 * @return true if the file was successfully rolled back
		 */
		public boolean rollback();

	}

	/**
	 * Update file information managed by the update manager.
	 * 
	 */
	private static class Component {

		/**
		 * Used in the package URL, in file and directory names under the files directory, and as
		 * the key in both the version file and the index.
		 */
		String name;

		/**
		 * Epoch milliseconds of the installed content, compared with the index's distributed date;
		 * 0 when unknown.
		 */
		long date;

		UpdateListener listener;

		/**
		 * Index hash of the installed package, INITIAL for shipped assets, or null when nothing is
		 * recorded, which makes writeVersions leave the component out.
		 */
		String hash = null;

		/**
		 * Application versionCode recorded with shipped assets, -1 when unknown;
		 * initializeShippedAssets reinitializes INITIAL components whose value is below the
		 * current versionCode.
		 */
		int assetsVersion = -1;

	}
	
	/**
	 * Network State Receiver ensure the connectivity is available
	 */
	private final NetworkStateReceiver networkStateReceiver;
	
	/**
	 * Alaram Manager
	 */
	private AlarmManager alarmManager;
	
	/**
	 * Broadcast for UPDATE_MANAGER_ACTION with request code 0; reschedule and tearDown cancel this
	 * same intent.
	 */
	private PendingIntent pendingIntent;
	
	private final String UPDATE_MANAGER_ACTION = "com.zenrivio.android.salive.updatemanager.action";
	
	private final AlarmUpdateReciever alarmUpdateReceiver;
	
	/**
	 * Runs an update on every alarm firing without checking the interval, then stores the start
	 * time as the last update.
	 */
	private class AlarmUpdateReciever extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
				Logger.debug(TRACER_TAG,"Checking update from Alaram Manager Call");
			checkUpdate();
        	mLastUpdated = System.currentTimeMillis();
        	SharedPreferences prefs = SDKClient.mApplicationContext
					.getSharedPreferences(PREFS_DAILYTASK,
							Context.MODE_PRIVATE);
        	prefs.edit().putLong(KEY_LASTTIME, mLastUpdated)
				.commit();
		}
		
	}
	
	private Random mRandom;

	private SimpleDateFormat mDateFormat;

	/**
	 * Shared by both receivers and the update thread; only the receivers and
	 * initializeShippedAssets persist it to preferences.
	 */
	private long mLastUpdated;

	/**
	 * Held for the whole body of each update thread, so only one update runs at a time and later
	 * threads wait.
	 */
	private final Object mUpdateLock = new Object();

	/**
	 * Requires SDKClient.mApplicationContext to be set, because seeding, the alarm manager and the
	 * pending intent all read it.
	 */
	public UpdateManager() {
		mRandom = new Random(decideSeed());
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mComponents = new ArrayList<Component>();
        mLastUpdated = System.currentTimeMillis();
        this.networkStateReceiver = new NetworkStateReceiver();
        this.alarmUpdateReceiver = new AlarmUpdateReciever();
        alarmManager = (AlarmManager) SDKClient.mApplicationContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(UPDATE_MANAGER_ACTION);
        pendingIntent = PendingIntent.getBroadcast(SDKClient.mApplicationContext, 0, intent, 0);
        // Arms the repeating alarm during construction, before initialize registers the receiver
        // that handles it.
        reschedule();
	}

	/**
	 * Package files end with a trailer: the signature, then a 4-byte little-endian length of the
	 * whole trailer including those 4 bytes. Example: a 256-byte signature stores 260, so the
	 * signature is read from 260 bytes before the end and the file is cut by 260 bytes. The
	 * remaining content is checked with SHA1withRSA against the asset public key, and a mismatch
	 * throws. The trailer is cut before the check, so the file changes even when verification
	 * fails.
	 */
	private void checkAndStripSign(File file) throws Exception {
		InputStream inStream = null;
		AssetFileDescriptor fd = null;
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(file, "rwd");

			raf.seek(raf.length() - 4);
			byte[] buf = new byte[4];
			raf.read(buf);
			int length = 0;
			length |= buf[0] & 0xFF;
			length |= (buf[1] & 0xFF) << 8;
			length |= (buf[2] & 0xFF) << 16;
			length |= (buf[3] & 0xFF) << 24;
			// Seeks to the start of the trailer; the signature fills all of it except the final 4
			// length bytes.
			raf.seek(raf.length() - length);
			byte[] signature = new byte[length - 4];
			raf.read(signature);
			// Rewinds before truncating so the digest loop reads from offset 0 to the new end of
			// file.
			raf.seek(0);
			raf.setLength(raf.length() - length);
			fd = SDKClient.mApplicationContext.getAssets().openFd(FILE_PUBLIC_KEY);
			// Sizing the buffer from the asset length lets a single read take the whole DER key.
			buf = new byte[(int) fd.getLength()];
			inStream = fd.createInputStream();
			inStream.read(buf);
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buf);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(keySpec);
			Signature dsa = Signature.getInstance("SHA1withRSA");
			dsa.initVerify(publicKey);
			buf = new byte[4096];
			// Feeds the stripped content to the verifier in 4096-byte chunks until read signals
			// end of file.
			for (int read = 0; (read = raf.read(buf)) > 0; dsa.update(buf, 0,
					read))
				;
			if (!dsa.verify(signature))
				throw new Exception(
						"Invalid signature on update file download, file: "
								+ file.getAbsolutePath());
		} finally {
			try {
				if (inStream != null)
					inStream.close();
			} catch (Exception x) {
				// Nothing to do
			}
			try {
				if (fd != null)
					fd.close();
			} catch (Exception x) {
				// Nothing to do
			}
			try {
				if (raf != null)
					raf.close();
			} catch (Exception x) {
			}
		}
	}

	/**
	 * Mixes wall-clock time, uptime shifted one bit, and the hash codes of the device id and the
	 * Wi-Fi MAC address when they are available, so devices tend to pick different daily update
	 * minutes.
	 */
	private long decideSeed() {
		long seed = System.currentTimeMillis() ^ (SystemClock.elapsedRealtime() << 1);
		
	
		TelephonyManager tm = (TelephonyManager) SDKClient.mApplicationContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceid = null;
		// Without the phone-state permission getDeviceId throws SecurityException, and the seed is
		// built without it.
		try {
			deviceid = tm.getDeviceId();
		}
		catch( SecurityException unused ) {
			deviceid = null;
		}
		if (deviceid != null)
			seed ^= deviceid.hashCode();
		WifiManager wm = (WifiManager) SDKClient.mApplicationContext
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifi = wm.getConnectionInfo();
		if (wifi != null) {
			String macaddr = wifi.getMacAddress();
			if (macaddr != null)
				seed ^= macaddr.hashCode();
		}

		return seed;

	}

	/**
	 * Returns a minute of the day from 1 to 1439 that is never a multiple of 30: a half-hour slot
	 * 0..47 times 30, plus 1..29. Example: draws 10 and 14 give 300 + 14 + 1 = 315, which is
	 * 05:15.
	 */
	private int decideTime() {
		return mRandom.nextInt(48) * 30 + mRandom.nextInt(29) + 1;
	}

	/**
	 * Decrypts the whole input with DESede using the provider's default transformation for that
	 * name and streams the plaintext to outFile; both streams are closed even when a step throws.
	 */
	private void decodeFile(File inFile, File outFile) throws IOException, InvalidKeyException,
	NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException  {
		FileOutputStream os = null;
		CipherInputStream is = null;
		try{
		String raw_key = "aADvOJnUHwIjIaijJldUHjJuHhJyfsRfkDAOIjLwoVKHniyeqJwIJasuMNBfuhcx";
		byte[] key = new byte[raw_key.length()];
		byte[] b = raw_key.getBytes();

		// ROT13 algorithm on bytes, stored in reverse order
		for (int i = 0; i < b.length; i++) {
			int c = b[i];
			if (c >= 'a' && c <= 'm') c += 13;
			else if (c >= 'n' && c <= 'z') c -= 13;
			else if (c >= 'A' && c <= 'M') c += 13;
			else if (c >= 'A' && c <= 'Z') c -= 13;
			// Writing from the end reverses the transformed bytes; characters that are not letters
			// pass through unchanged.
			key[key.length-i-1] = (byte) c;
		}

		// DESedeKeySpec uses the first 24 bytes of the array, which after the reversal come from
		// the last 24 characters of raw_key.
		DESedeKeySpec keySpec = new DESedeKeySpec(key);
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
		SecretKey secretKey = keyFactory.generateSecret(keySpec);
		Cipher cipher = Cipher.getInstance("DESede");
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		is = new CipherInputStream(new FileInputStream(inFile),
				cipher);
		os = new FileOutputStream(outFile);
		byte[] buf = new byte[4096];
		for (int read = 0; (read = is.read(buf)) > 0; os.write(buf, 0, read))
			;
		} finally{
			try {
				if (os != null)
					os.close();
			} catch (Exception e) {}
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Fetches the index as a JSON object. Returns null on HTTP 404, throws IOException on any
	 * other non-200 status or on unparsable JSON, and disconnects in every case.
	 */
	private JSONObject downloadIndex() throws IOException {
		JSONObject result = null;
		HttpURLConnection http = null;
		try {
			String index = URL_UPDATE + "index";
			URL indexUrl = new URL(index);
			http = (HttpURLConnection) indexUrl.openConnection();
			Logger.debug(TRACER_TAG,"Download index from updates.example");
			if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStreamReader ir = new InputStreamReader(http
						.getInputStream());
				BufferedReader br = new BufferedReader(ir);
				String line = null;
				StringBuilder json = new StringBuilder();
				while ((line = br.readLine()) != null)
					json.append(line);
				br.close();
				// Lines are joined without separators before parsing, which is harmless to JSON
				// because newlines outside strings are only whitespace.
				result = (JSONObject) new JSONTokener(json.toString())
						.nextValue();
			} else if (http.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND)
				throw new IOException();
		} catch (JSONException e) {
			Log.e("Error parsing JSON.", e);
			throw new IOException();
		} finally {
			if (http != null)
				http.disconnect();
		}
		return result;
	}

	/**
	 * Streams <name>.pkg from the update base URL into outFile; any status other than 200 throws
	 * with the code in the message.
	 */
	private void downloadPackage(Component component, File outFile) throws Exception {
		HttpURLConnection http = null;
		BufferedOutputStream bos = null;
		try {
			String fullUrl = URL_UPDATE + component.name + PACKAGE_EXTENSION;
			http = (HttpURLConnection) new URL(fullUrl)
					.openConnection();
			bos = null;
			Logger.debug(TRACER_TAG,"Download Package from updates.example");
												
			int responseCode = http.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				BufferedInputStream bis = new BufferedInputStream(http
						.getInputStream());
				bos = new BufferedOutputStream(new FileOutputStream(outFile));
				byte[] buffer = new byte[4096];
				int read = 0;
				while ((read = bis.read(buffer)) > 0)
					bos.write(buffer, 0, read);
			} else
				throw new Exception(
						"Invalid HTTP status code on update connection, code returned: "
								+ responseCode);
		} finally {
			if (http != null)
				http.disconnect();
			try {
				if (bos != null)
					bos.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Unpacks every zip entry under dstDir and creates parent directories as needed; on any
	 * failure dstDir is deleted entirely and the exception is rethrown.
	 */
	private static void extractZip(File inFile, File dstDir) throws IOException {
		BufferedInputStream bis = null;
		ZipInputStream zis = null;
		try {
			dstDir.mkdir();
			bis = new BufferedInputStream(new FileInputStream(inFile));
			zis = new ZipInputStream(bis);
			for (ZipEntry ze = null; (ze = zis.getNextEntry()) != null;) {
				if (ze.isDirectory())
					entryFile(dstDir, ze.getName()).mkdir();
				else {
					File file = entryFile(dstDir, ze.getName());
					file.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[4096];
						int length = 0;
						while ((length = zis.read(buffer)) > 0)
							fos.write(buffer, 0, length);
					} finally {
						fos.close();
					}
				}
			}
		} catch (Exception x) {
			removeDir(dstDir);
			throw x;
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception ignore) {
				}
			}
			if (zis != null) {
				try {
					zis.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * Rejects entry names whose canonical path falls outside dstDir, such as names containing ../,
	 * so those entries throw instead of being written.
	 */
	private static File entryFile(File dstDir, String name) throws IOException {
		File file = new File(dstDir, name);
		// The appended separator keeps a sibling such as name.tmp2 from matching the prefix
		// name.tmp.
		String base = dstDir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(base))
			throw new IOException("Zip entry outside target directory: " + name);
		return file;
	}

	/**
	 * Returns the installed app's versionCode, or -1 if the package lookup fails.
	 */
	private int getApplicationVersion() {
		int version = -1;
		try {
			PackageInfo info = SDKClient.mApplicationContext.getPackageManager().getPackageInfo(
					SDKClient.mApplicationContext.getPackageName(),
					0);
			if (info != null)
				version = info.versionCode;
		} catch (Exception ignore) {
		}
		return version;
	}

	/**
	 * Reads the shipped asset <name>.date, whose first line holds a UTC timestamp in yyyy-MM-dd
	 * HH:mm:ss form; any failure is logged and 0 is returned.
	 */
	private long getInitialDate(Component component) {
		long date = 0;
		try {
			String dateFile = component.name + ".date";
			InputStreamReader ir = new InputStreamReader(SDKClient.mApplicationContext.getAssets()
					.open(dateFile));
			BufferedReader br = new BufferedReader(ir);
			date = mDateFormat.parse(br.readLine()).getTime();
			br.close();
		} catch (Exception e) {
			Log.e("Failed to get initial date.", e);
		}
		return date;
	}

	public static synchronized UpdateManager getInstance() {
		return sInstance;
	}

	/**
	 * Creates the singleton, which arms the alarm, then registers its two receivers with the
	 * application context before initializing EList and UrlResolver.
	 */
	protected static synchronized void initialize() {
		sInstance = new UpdateManager();
		// Register network connectivity receiver
		IntentFilter filters = new IntentFilter();
		filters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		SDKClient.mApplicationContext.registerReceiver(
				sInstance.networkStateReceiver, filters);
		// Register Alarm Manager Reciever
		IntentFilter alarmfilters = new IntentFilter();
		alarmfilters.addAction(sInstance.UPDATE_MANAGER_ACTION);
		SDKClient.mApplicationContext.registerReceiver(
				sInstance.alarmUpdateReceiver, alarmfilters);

		EList.Initialize();
		UrlResolver.initialize();
	}

	/**
	 * Extracts the decoded zip into <name>.tmp, then moves its files into <name> between
	 * onUpdateStart and onUpdateEnd. Hash and date are cleared first so a partial move records
	 * nothing. On success they take the new hash and date; otherwise onInitialize may restore
	 * shipped content marked INITIAL, and if it returns false the hash stays null. The temporary
	 * directory is removed in every case.
	 */
	private void installPackage(Component component, File packageFile, String hash, long date)
			throws IOException {
		String path = SDKClient.mApplicationContext.getFilesDir().getAbsolutePath()
				+ PATH_FILES + component.name + ".tmp";
		File tmpDir = new File(path);
		// Clears leftovers from an earlier interrupted install before extracting.
		removeDir(tmpDir);
		try {
			extractZip(packageFile, tmpDir);
			path = SDKClient.mApplicationContext.getFilesDir().getAbsolutePath()
					+ PATH_FILES + component.name;
			File fileDestDir = new File(path);

			component.listener.onUpdateStart();

			component.hash = null;
			component.date = 0;

			if (overwrite(tmpDir, fileDestDir)) {
				component.hash = hash;
				component.date = date;
			} else if (component.listener.onInitialize()) {
				component.hash = INITIAL;
				component.date = getInitialDate(component);
			}

			component.listener.onUpdateEnd();
		} finally {
			removeDir(tmpDir);
		}
	}

	/**
	 * Moves, rather than copies, each file from sourceDir into destDir with renameTo, recursing
	 * into subdirectories and deleting an existing target first. Returns false if destDir can't be
	 * created, sourceDir can't be listed, or a delete or rename fails; it stops at that file, and
	 * moves already made stay in place.
	 */
	private static boolean overwrite(File sourceDir, File destDir) {
		boolean success = false;
		if (destDir.isDirectory() || destDir.mkdir()) {
			success = true;
			File files[] = sourceDir.listFiles();
			if (files == null)
				return false;
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				if (f.isDirectory()) {
					if (!overwrite(f, new File(destDir, f.getName()))) {
						success = false;
						break;
					}
				} else if (f.isFile()) {
					File copy = new File(destDir, f.getName());
					// The empty branch is success: the old copy was absent or deleted and the
					// rename worked. A failure of either one lands in the else.
					if (!((copy.exists() && !copy.delete()) || !f
							.renameTo(copy))) {
					} else {
						success = false;
						break;
					}
				}
			}
		}
		return success;
	}

	/**
	 * Loads the version file into the components. Only hashes are cleared up front, so a missing
	 * or unreadable file leaves every hash null; a component that is absent or malformed in the
	 * file gets null, 0 and -1.
	 */
	private void readVersions() {
		for (Component component : mComponents)
			component.hash = null;
		try {
			File file = new File(SDKClient.mApplicationContext.getFilesDir().getAbsolutePath()
					+ PATH_FILES + FILE_VERSION);
			InputStreamReader ir = new InputStreamReader(new FileInputStream(
					file));
			BufferedReader br = new BufferedReader(ir);
			StringBuilder json = new StringBuilder();
			String line = null;
			while ((line = br.readLine()) != null)
				json.append(line);
			br.close();
			JSONObject file_versions = (JSONObject) new JSONTokener(json
					.toString()).nextValue();
			for (Component component : mComponents) {
				try {
					JSONObject version = file_versions
							.getJSONObject(component.name);
					component.hash = version.getString(TAG_HASH);
					component.date = mDateFormat.parse(
							version.getString(TAG_DATE)).getTime();
					component.assetsVersion = Integer.parseInt(version
							.getString(TAG_VERSION));
				} catch (Exception e) {
					component.hash = null;
					component.date = 0;
					component.assetsVersion = -1;
				}
			}
		} catch (Exception e) {
			Log.e("Failed to read update file versions.", e);
		}
	}

	/**
	 * Deletes dir recursively; a path that is not a directory is ignored.
	 */
	private static void removeDir(File dir) {
		if (dir.isDirectory()) {
			File files[] = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				if (f.isDirectory())
					removeDir(f);
				else
					f.delete();
			}
			dir.delete();
		}
	}

	/**
	 * Schedules the repeating update alarm at the stored minute after local midnight. Example:
	 * minute 315 read at 09:00 gives 05:15 today, which has passed, so the first alarm is 05:15
	 * tomorrow. The previous alarm is cancelled first, and the interval falls back to
	 * DEFAULT_UPDATE_INTERVAL when the configuration can't be read.
	 */
	private synchronized void reschedule() {
		try {
			SharedPreferences prefs = SDKClient.mApplicationContext.getSharedPreferences(
				PREFS_DAILYTASK, Context.MODE_PRIVATE);
			// The minute is chosen once and kept in preferences, so a device keeps the same slot
			// across restarts.
			int time = prefs.getInt(KEY_TIME, -1);
			if (time < 0) {
				time = decideTime();
				prefs.edit().putInt(KEY_TIME, time).commit();
			}
			long now = System.currentTimeMillis();
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(now);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.add(Calendar.MINUTE, time);
			if (cal.getTimeInMillis() <= now)
				cal.add(Calendar.DATE, 1);

			// Cancel previous scheduled update
			alarmManager.cancel(pendingIntent);
			try {
				Logger.debug(TRACER_TAG,"Resechedule Called Setting alarm");
				
				SDKConfiguration cfg = null;
				if (SDKClient.mConfiguration != null)
					cfg = SDKClient.mConfiguration.get();
				AlarmUtils.setRepeating(alarmManager, AlarmManager.RTC_WAKEUP, 
						cal.getTimeInMillis(), cfg.updateInterval, pendingIntent);
			} catch (Exception e) {
				Log.w("Using default update interval.", e);
				Logger.warn(TRACER_TAG,"Resechedule Called Setting alarm using default interval", e);
				
				AlarmUtils.setRepeating(alarmManager, AlarmManager.RTC_WAKEUP, 
						cal.getTimeInMillis(), DEFAULT_UPDATE_INTERVAL,pendingIntent);
			}	

		} catch (Exception e) {
			if (Logger.isLoggable(TAG, android.util.Log.WARN)) 
				Logger.warn(TRACER_TAG,"Exception on Reschedule call."+e);
		}
	}

	/**
	 * Asks every listener to roll back. Whatever the outcome, each component is then marked
	 * INITIAL with its asset date and the current app versionCode, and the result is persisted.
	 */
	private void rollbackComponents() {
		for (Component component : mComponents) {
			try {
				if (!component.listener.rollback()) {
					if (Logger.isLoggable(TAG, android.util.Log.ERROR))
						Log
								.e("Unable to roll back component: "
										+ component.name);
				} else {
					if (Logger.isLoggable(TAG, android.util.Log.INFO))
						Log.i("Component: " + component.name
								+ " successfully rolled back");
				}
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, android.util.Log.ERROR))
					Log.e("Unable to roll back component: " + component.name, e);
			} finally {
				// after rollback, assume state is initial package
				// regardless
				component.hash = INITIAL;
				component.date = getInitialDate(component);
				component.assetsVersion = getApplicationVersion();
			}
		}
		writeVersions();
	}

	/**
	 * Clears components, unregisters both receivers and cancels the alarm, then tears down EList
	 * and UrlResolver even when no instance existed.
	 */
	protected static synchronized void tearDown() {
		if (sInstance != null) {
			sInstance.mComponents.clear();
			SDKClient.mApplicationContext.unregisterReceiver(sInstance.networkStateReceiver);
			SDKClient.mApplicationContext.unregisterReceiver(sInstance.alarmUpdateReceiver);
			try {
				if (sInstance.alarmManager != null) {
					sInstance.alarmManager.cancel(sInstance.pendingIntent);
				}
			} catch (Exception ex) {
				Logger.warn(TRACER_TAG, "Exception while canceling alarm", ex);
			}
			sInstance = null;
		}
		EList.tearDown();
		UrlResolver.tearDown();
	}

	/**
	 * Runs one component update: download to <name>.pkg, verify and strip the signature, decrypt
	 * to <name>.zip, install. Both files are deleted afterward whether or not a step threw, and
	 * exceptions pass up to the update thread.
	 */
	private void update(Component component, String hash, long date) throws Exception {
		String filePath = SDKClient.mApplicationContext.getFilesDir().getAbsolutePath()
				+ PATH_FILES + component.name + PACKAGE_EXTENSION;
		File packageFile = new File(filePath);
		File decodedFile = null;
		try {
			downloadPackage(component, packageFile);
			if (!DEBUG_FORCE_OVERWRITE_FROM_ASSET)
				checkAndStripSign(packageFile);
			filePath = SDKClient.mApplicationContext.getFilesDir().getAbsolutePath()
					+ PATH_FILES + component.name + ".zip";
			decodedFile = new File(filePath);
			decodeFile(packageFile, decodedFile);
			installPackage(component, decodedFile, hash, date);
		} finally {
			packageFile.delete();
			if (decodedFile != null)
				decodedFile.delete();
		}
	}

	/**
	 * Rewrites the whole version file from memory in UTC date form; components with a null hash
	 * are left out, so they read back as unknown.
	 */
	private void writeVersions() {
		try {
			JSONObject file_versions = new JSONObject();
			for (Component component : mComponents) {
				if (component.hash != null) {
					JSONObject version = new JSONObject();
					version.put(TAG_HASH, component.hash);
					version.put(TAG_DATE, mDateFormat.format(component.date));
					version.put(TAG_VERSION, component.assetsVersion);
					file_versions.put(component.name, version);
				}
			}
			byte[] bytes = file_versions.toString().getBytes();
			File file = new File(SDKClient.mApplicationContext.getFilesDir().getAbsolutePath()
					+ PATH_FILES + FILE_VERSION);
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(bytes);
			fos.close();
		} catch (Exception e) {
			Log.e("Failed to write update file versions.", e);
		}
	}

	/**
	 * Starts the update on a new daemon thread one priority below the caller and returns at once;
	 * synchronized covers only thread creation, while mUpdateLock serializes the runs.
	 */
	public synchronized void checkUpdate() {
		Runnable command = new Runnable() {
			public void run() {
			synchronized (mUpdateLock) {
				Component component = null;
				int nupdates = 0;
				// With no registered components, or with updates disabled or no configuration, the
				// thread does nothing and sends no completion notice.
				if (!mComponents.isEmpty()) {
					readVersions();
					SDKConfiguration cfg = null;
					if (SDKClient.mConfiguration != null)
						cfg = SDKClient.mConfiguration.get();
					if (cfg != null && cfg.enableUpdates) {
						try {
							JSONObject index = null;
							try {
								index = downloadIndex();
							} catch (Exception e) {
								Log.e(
										"Caught exception downloading index file.",
										e);
								// This return, and the one for a null index, still pass through
								// the outer finally, so completion is signalled anyway.
								return;
							}
							if (index == null) {
								Log.e("Index was null. Skipping update.");
								return;
							}
							// A missing distributed_date throws JSONException, which the outer
							// catch handles by rolling back every component.
							String assetDate = index
									.getString(TAG_DISTRIBUTED_DATE);
							long serverDate = mDateFormat.parse(assetDate).getTime();
							for (Component comp : mComponents) {
								component = comp; // need reference for
												// rollback
								if (Logger.isLoggable(TAG, android.util.Log.INFO)) {
									Log
											.i("Attempting update for component[name,hash,date]:["
													+ component.name
													+ ","
													+ component.hash
													+ ","
													+ mDateFormat
															.format(new Date(
																	component.date))
													+ "]");
								}
								String hash = null;
								try {
									// A component missing from the index is skipped and keeps its
									// recorded state.
									hash = index.getString(component.name);
								} catch (JSONException e) {
									if (Logger.isLoggable(TAG, android.util.Log.ERROR))
										Log
												.e("Unable to retrieve hash in update for component: "
														+ component.name);
									continue;
								}
								
								// Example: the index hash differs from the recorded one and the
								// recorded date is older than the distributed date, so the
								// component updates; an equal hash, or a recorded date at or after
								// the server date, leaves it alone.
								if (hash != null
										&& !hash.equals(component.hash)
										&& component.date < serverDate) {
									String oldVersion = component.hash;
									long oldDate = component.date;
									component.hash = null;
									component.date = 0;
									// will overwrite hash and date
									// when update succeeds, doesn't
									// matter when failure occurs
									writeVersions();
									try {
										// The index's distributed date, not a per-component date,
										// becomes the component's date on success.
										update(component, hash, serverDate);
									} catch (Exception e) {
										// revert component state on
										// error; the outer catch then
										// rolls back all components
										component.hash = oldVersion;
										component.date = oldDate;
										throw e;
									}
									nupdates++;
									if (Logger.isLoggable(TAG, android.util.Log.INFO)) {
										Log
												.i("Update complete. New component info [name,hash,date]:["
														+ component.name
														+ ","
														+ component.hash
														+ ","
														+ mDateFormat
																.format(new Date(
																		component.date))
														+ "]");
									}
								} else if (Logger.isLoggable(TAG, android.util.Log.INFO)) {
									Log.i("No updates for component:"
											+ component.name + " available");
								}
							}
							mLastUpdated = System.currentTimeMillis();
							Logger.debug(TRACER_TAG,"Setting mLastUpdated to Current System Time");
						} catch (Exception e) {
							if (Logger.isLoggable(TAG, android.util.Log.ERROR))
								Log
										.e(
												"Error during update process, all components will be rolled back to package install state."
														+ (component != null ? "Current Component: "
																+ component.name
																: ""), e);
							rollbackComponents();
						} finally {
							// New hashes exist only in memory until this write.
							if (nupdates > 0)
								writeVersions();
							try {
								SiteAdvisorManager.getInstance().onUpdateComplete();
							} catch (Exception e) {
								Log.w("Failed to notify updater complete.", e);
							}
						}
					}
				}
			}
			}
		};
		Thread thread = new Thread(command, "CheckUpdatesThread");
		thread.setDaemon(true);
		thread.setPriority(Thread.currentThread().getPriority() - 1);
		thread.start();
	}

	/**
	 * Call after every register call. Reinstalls shipped assets for each component that has no
	 * recorded hash, whose recorded date is older than its .date asset, or whose INITIAL record
	 * came from an older app versionCode. The first time it runs on a device, it also starts a
	 * network update and stores that flag and the time.
	 */
	public void initializeShippedAssets() {
		if (!mComponents.isEmpty()) {
			readVersions();
			Log.i("Running update on initialize");
			int numupdates = 0;
			int applicationVersion = getApplicationVersion();
			for (Component component : mComponents) {
				// Example: shipped assets recorded with assetver 12 and an app now at versionCode
				// 13 drop to null, so onInitialize runs again.
				if (INITIAL.equals(component.hash)
						&& component.assetsVersion < applicationVersion)
					component.hash = null;
				long date = getInitialDate(component);
				if (component.hash == null || component.date < date)
					if (component.listener.onInitialize()) {
						numupdates++;
						component.hash = INITIAL;
						component.date = date;
						component.assetsVersion = applicationVersion;
					}
			}
			if (numupdates > 0)
				writeVersions();
			try {
				SiteAdvisorManager.getInstance().onUpdateComplete();
			} catch (Exception e) {
				Log.w("Failed to notify updater initialize complete.", e);
			}
			SharedPreferences prefs = SDKClient.mApplicationContext
					.getSharedPreferences(PREFS_DAILYTASK, Context.MODE_PRIVATE);

			// KEY_UPDATED is set after the first run, so later starts rely on the alarm and
			// connectivity receivers.
			if (!prefs.getBoolean(KEY_UPDATED, false)) {
				checkUpdate();
				prefs.edit().putBoolean(KEY_UPDATED, true).commit();
				mLastUpdated = System.currentTimeMillis();
				prefs.edit().putLong(KEY_LASTTIME, mLastUpdated).commit();
			}
			Logger.debug(TRACER_TAG,"Running scheduled update for first time " +
					"called from initializeShippedAssets()");
		}
	}

	/**
	 * Adds a component in call order without checking for duplicate names; it takes part in
	 * updates only once registered, so register before initializeShippedAssets or checkUpdate.
	 */
	public void register(String name, UpdateListener listener) {
		Component newcomp = new Component();
		newcomp.name = name;
		newcomp.listener = listener;
		mComponents.add(newcomp);
	}

}
