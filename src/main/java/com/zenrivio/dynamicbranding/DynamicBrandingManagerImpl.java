/*
 * Runs a two-stage download of branding content, applies the downloaded settings, and keeps the
 * undo data needed to roll those settings back. startDynamicBranding moves the state from -2 to -1
 * and queues doDynamicBranding on a background executor, which runs the primary task and then,
 * optionally, the secondary task. The tasks call back into the onReceive methods. Those methods
 * write JSON into setting storages and save undo JSON to backup files, which
 * restoreDynamicBrandingSettings later reapplies. mState and mSync are shared by every entry
 * point, and setBrandingId and reset wait on mSync while a run is in progress.
 */
package com.zenrivio.dynamicbranding;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.debug.Tracer;
import com.intel.android.service.GenericDelegable;
import com.intel.android.storage.SettingBatchWriter;
import com.intel.android.inflater.Inflater;
import com.zenrivio.provider.Product;
import com.zenrivio.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicBrandingManagerImpl extends GenericDelegable implements Inflater.ItemContainer<Object>, DynamicBrandingCooperator, DynamicBrandingManager {
  /**
   * One hour, in seconds; it is the lower bound applied to the configured retry_interval before a
   * failed run is rescheduled.
   */
  private final static int MINIMUM_AUTOMATIC_DYNAMIC_BRANDING_INTERVAL = 60 * 60;
  public final static String CONSTANT_CONFIG_BACKUP_FILE = "config_backup.txt";
  private static final String CONSTANT_CONFIG_FILE = "config_info.txt";
  private static final String CONSTANT_GENERAL_BACKUP_FILE = "general_backup.txt";
  private static final String CONSTANT_GENERAL_INFO_FILE = "general_info.txt";
  private static final String CONSTANT_PROVISION_BACKUP_FILE = "provision_backup.txt";
  private static final String CONSTANT_PROVISION_FILE = "provision_info.txt";
  private final static String TAG = "DynamicBrandingManagerImpl";

  /**
   * Writes the JSON into the given storage through one batch writer and commits it at once. The
   * undo object is passed to writeJson, and the callers then save that object as a backup; restore
   * passes null instead.
   */
  private static final void applyJsonSettings(Context context, JSONObject json, String storage, JSONObject undo) {
    SettingBatchWriter sbw = new SettingBatchWriter(context);
    sbw.writeJson(json, storage, undo);
    sbw.commitAll();
  }

  /**
   * Only one cooperator is kept; addItem replaces any earlier one, and every call-out checks it
   * for null first.
   */
  private DynamicBrandingCooperator mCooperator;
  private final DynamicBrandingObservable mObservable = new DynamicBrandingObservable();
  // -1: branding in progress, -2: not done yet, 0: done
  private int mState = -1;
  /**
   * Used only for the delayed automatic retry after a failed run; doDynamicBranding removes any
   * pending retry when a run begins.
   */
  private final Handler mScheduler = AsyncExecutor.getHandler();
  private final Runnable mAutomaticDynamicBranding = new Runnable() {

    @Override
    public void run() {
      startDynamicBranding(null);
    }

  };
  /**
   * Guards mState and serves as the monitor for every wait/notifyAll, so any code that changes
   * mState must hold it.
   */
  private final Object mSync = new Object();

  public DynamicBrandingManagerImpl(Context context) {
    this(context, null);
  }

  /**
   * attrs is accepted for inflation but not used.
   */
  public DynamicBrandingManagerImpl(Context context, AttributeSet attrs) {
    super(context);
  }

  /**
   * Must run under mSync. It reapplies the saved undo data before emptying the download and
   * secondary directories, so the settings go back to their pre-branding values along with the
   * files.
   */
  private final void clearDynamicBrandingContentsLocked() {
    // restore old configurations
    // delete contents
    Context context = getContext();
    String base = context.getFilesDir().getAbsolutePath() + File.separator;

    restoreDynamicBrandingSettings();

    String dir = DynamicBrandingConfigSettings.getString(context, "download_dir", "branding");
    FileUtils.emptyDir(new File(base + dir));

    dir = DynamicBrandingConfigSettings.getString(context, "secondary_dir", "plugin");
    FileUtils.emptyDir(new File(base + dir));
  }

  /**
   * Runs on the executor thread, and only after startDynamicBranding has set mState to -1.
   */
  private final void doDynamicBranding() {

    Tracer.d(TAG, "doDynamicBranding() started.");
    Context context = getContext();
    mScheduler.removeCallbacks(mAutomaticDynamicBranding);

    mObservable.onDynamicBrandingStart();

    // Reason 0 means success. The secondary stage runs only after a successful primary stage, and
    // only while secondary_branding is true (default true).
    int reason = runPrimaryTask();
    mObservable.onPrimaryDynamicBrandingFinish(reason);

    if (0 == reason && DynamicBrandingConfigSettings.getBoolean(context, "secondary_branding", true)) {
      reason = runSecondaryTask();
      mObservable.onSecondaryDynamicBrandingFinish(reason);
    }

    boolean changed = false;
    synchronized (mSync) {
      // result 5: the campaign is closed, fall back to the default branding
      if (5 == reason) {
        // mState is still -1 here, so setBrandingIdLocked changes the id and wipes content but
        // leaves the state alone; the state is set just below.
        changed = setBrandingIdLocked("", true);
      }

      mObservable.onDynamicBrandingFinish(reason);
      // Any non-zero reason leaves the state at -2, so the retry posted below, which calls
      // startDynamicBranding(null), actually starts a new run.
      mState = (0 == reason) ? 0 : -2;
      mSync.notifyAll();
    }

    // The cooperator is notified outside the lock, so its callback can call back into this object
    // without holding mSync.
    if (changed && null != mCooperator) {
      mCooperator.onChangeBrandingId("");
    }

    if (0 != reason) {
      // Example: retry_interval 600 is raised to 3600, giving a delay of 3,600,000 ms. The default
      // of 36000 gives 36,000,000 ms.
      int seconds = DynamicBrandingConfigSettings.getInt(context, "retry_interval", 36000);
      if (seconds < MINIMUM_AUTOMATIC_DYNAMIC_BRANDING_INTERVAL) {
        seconds = MINIMUM_AUTOMATIC_DYNAMIC_BRANDING_INTERVAL;
      }

      mScheduler.postDelayed(mAutomaticDynamicBranding, ((long) seconds) * 1000L);
    }

    Tracer.d(TAG, "doDynamicBranding() finished.");
  }

  /**
   * Reads only the first line and parses it from the first '{'. An empty file yields an empty
   * JSONObject. A line with no '{' makes substring(-1) throw, and every caller catches that.
   */
  private final static JSONObject loadJsonFromFile(File file) throws IOException, JSONException {
    FileInputStream fis = new FileInputStream(file);
    BufferedReader br = null;
    try {
      br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
      String line = br.readLine();
      if (null != line) {
        return new JSONObject(line.substring(line.indexOf("{")));
      }
    } finally {
      // Closing the reader also closes the stream; the stream is closed directly only when the
      // reader was never built.
      if (null != br) {
        br.close();
      } else {
        fis.close();
      }
    }

    return new JSONObject();
  }

  /**
   * Handles each of the three backup files on its own and applies it with a null undo, so
   * restoring writes no new backup.
   */
  private final void restoreDynamicBrandingSettings() {
    Context context = getContext();
    String base = context.getFilesDir().getAbsolutePath() + File.separator;

    File file = new File(base + CONSTANT_CONFIG_BACKUP_FILE);
    if (file.isFile()) {
      try {
        JSONObject json = loadJsonFromFile(file);
        String storage = DynamicBrandingConfigSettings.getString(context, "cfg_storage", "legacy.config_manager");
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
          Tracer.d(TAG, "restoreDynamicBrandingSettings(): confi = " + json);
        }
        applyJsonSettings(context, json, storage, null);
      } catch (Exception e) {
        Tracer.w(TAG, "restoring configurations", e);
      }
      // The backup is deleted even when applying it failed, so a bad backup is not replayed on
      // every later restore.
      file.delete();
    }

    file = new File(base + CONSTANT_PROVISION_BACKUP_FILE);
    if (file.isFile()) {
      try {
        JSONObject json = loadJsonFromFile(file);
        String storage = DynamicBrandingConfigSettings.getString(context, "provision_storage", DynamicBrandingConstants.Config.DEFAULT_PROVISION_STORAGE);
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
          Tracer.d(TAG, "restoreDynamicBrandingSettings(): provision = " + json);
        }
        applyJsonSettings(context, json, storage, null);
      } catch (Exception e) {
        Tracer.w(TAG, "restoring provision", e);
      }
      file.delete();
    }

    file = new File(base + CONSTANT_GENERAL_BACKUP_FILE);
    if (file.isFile()) {
      try {
        JSONObject json = loadJsonFromFile(file);
        String storage = DynamicBrandingConfigSettings.getString(context, "gen_storage", "legacy.config_manager");
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
          Tracer.d(TAG, "restoreDynamicBrandingSettings(): gen = " + json);
        }
        applyJsonSettings(context, json, storage, null);
      } catch (Exception e) {
        Tracer.w(TAG, "restoring general info", e);
      }
      file.delete();
    }
  }

  /**
   * Skipped, returning 0, when content_version already equals the product version name. Storing
   * the version on success makes later runs skip until the version changes or setBrandingIdLocked
   * clears it.
   */
  private final int runPrimaryTask() {
    int reason = 0;
    Context context = getContext();
    String version = Product.getString(context, "product_verName");
    if (!version.equals(DynamicBrandingConfigSettings.getString(context, "content_version", null))) {
      String brandingId = getBrandingId();
      String hostMac = DynamicBrandingReferrerSettings.getString(context, "pk", "");
      String primaryUrl = DynamicBrandingConfigSettings.getString(context, "branding_url", "https://primary.example/branding");
      String contentDir = DynamicBrandingConfigSettings.getString(context, "download_dir", "branding");
      String tempDir = context.getFilesDir().getAbsolutePath() + File.separator + contentDir;
      reason = new DynamicBrandingPrimaryTask(context, primaryUrl, brandingId, tempDir, hostMac, this).run();
      if (0 == reason) {
        DynamicBrandingConfigSettings.setString(context, "content_version", version);
      }
    }

    return reason;
  }

  /**
   * Same version-gating as runPrimaryTask, but keyed on secondary_version and using the secondary
   * URL and directory.
   */
  private final int runSecondaryTask() {
    int reason = 0;
    Context context = getContext();
    String version = Product.getString(context, "product_verName");
    if (!version.equals(DynamicBrandingConfigSettings.getString(context, "secondary_version", null))) {
      String brandingId = getBrandingId();
      String hostMac = DynamicBrandingReferrerSettings.getString(context, "pk", "");
      String secondaryUrl = DynamicBrandingConfigSettings.getString(context, "secondary_url", "https://secondary.example/resource");
      String contentDir = DynamicBrandingConfigSettings.getString(context, "secondary_dir", "plugin");
      String tempDir = context.getFilesDir().getAbsolutePath() + File.separator + contentDir;
      reason = new DynamicBrandingSecondaryTask(context, secondaryUrl, brandingId, tempDir, hostMac, this).run();
      if (0 == reason) {
        DynamicBrandingConfigSettings.setString(context, "secondary_version", version);
      }
    }

    return reason;
  }

  /**
   * Writes the JSON as a single line, which matches loadJsonFromFile reading only the first line.
   */
  private final static void saveJsonToFile(JSONObject json, File file) throws IOException {
    FileOutputStream fos = new FileOutputStream(file);
    BufferedWriter bw = null;
    try {
      bw = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
      bw.write(json.toString());
    } finally {
      if (null != bw) {
        bw.close();
      } else {
        fos.close();
      }
    }
  }

  /**
   * Caller must hold mSync, because notifyAll below needs the monitor. Returns false and changes
   * nothing when the id is unchanged. With clear set, it wipes the referrer settings and the
   * version markers and restores and clears the content, so the next run downloads again for the
   * new id.
   */
  private final boolean setBrandingIdLocked(String brandingId, boolean clear) {
    if (Tracer.isLoggable(TAG, Log.DEBUG)) {
      Tracer.d(TAG, "setBrandingIdLocked(" + brandingId + ", " + clear + ")");
    }
    boolean changed = false;
    Context context = getContext();
    if (!brandingId.equals(getBrandingId())) {
      if (clear) {
        DynamicBrandingReferrerSettings.clear(context);
      }

      DynamicBrandingReferrerSettings.setString(context, "bid", brandingId);
      if (clear) {
        DynamicBrandingConfigSettings.setString(context, "content_version", "");
        DynamicBrandingConfigSettings.setString(context, "secondary_version", "");
        clearDynamicBrandingContentsLocked();
      }

      // When no run is in progress, the state returns to -2 so the next startDynamicBranding runs
      // again for the new id.
      if (-1 != mState) {
        mState = -2;
        mSync.notifyAll();
      }

      changed = true;
    }

    return changed;
  }

  @Override
  public void addItem(Object item) {
    boolean processed = false;
    // An item may implement both interfaces and is then used as both; an item matching neither is
    // only logged.
    if (item instanceof DynamicBrandingCooperator) {
      mCooperator = (DynamicBrandingCooperator) item;
      processed = true;
    }

    if (item instanceof DynamicBrandingObserver) {
      registerDynamicBrandingObserver((DynamicBrandingObserver) item);
      processed = true;
    }

    if (!processed && Tracer.isLoggable(TAG, Log.WARN)) {
      Tracer.w(TAG, "addItem() doens't support " + item.getClass());
    }
  }

  @Override
  public String getBrandingId() {
    // The branding id is read from the referrer settings under key bid, and an empty string means
    // no id has been stored.
    initializationCheck();

    return DynamicBrandingReferrerSettings.getString(getContext(), "bid", "");
  }

  @Override
  public int getDynamicBrandingState() {
    initializationCheck();

    synchronized (mSync) {
      return mState;
    }
  }

  @Override
  public String getName() {
    return "mfe.dynamic-branding";
  }

  /**
   * Derives the initial state from the stored version markers. The state becomes 0 only if
   * content_version matches and the secondary stage is either disabled or its version also
   * matches; otherwise it is -2. notifyAll releases callers that blocked while the state was still
   * the initial -1.
   */
  @Override
  public void initialize() {
    Context context = getContext();
    synchronized (mSync) {
      mState = -2;
      String version = Product.getString(context, "product_verName");
      if (version.equals(DynamicBrandingConfigSettings.getString(context, "content_version", null))) {
        if (!DynamicBrandingConfigSettings.getBoolean(context, "secondary_branding", true) || version.equals(DynamicBrandingConfigSettings.getString(context, "secondary_version", null))) {
          mState = 0;
        }
      }

      mSync.notifyAll();
    }

    super.initialize();
  }

  @Override
  public void onChangeBrandingId(String brandingId) {
    boolean changed;

    synchronized (mSync) {
      changed = setBrandingIdLocked(brandingId, false);
    }

    if (changed && null != mCooperator) {
      mCooperator.onChangeBrandingId(brandingId);
    }
  }

  @Override
  public void onFinishInflate() {
    // nothing
  }

  /**
   * The four onPrepare methods only forward to the cooperator and do nothing when none is set.
   */
  @Override
  public void onPrepareRequestEntry(Map<String, Object> entry) {
    if (null != mCooperator) {
      mCooperator.onPrepareRequestEntry(entry);
    }
  }

  @Override
  public void onPrepareRequestHeader(Map<String, String> headers) {
    if (null != mCooperator) {
      mCooperator.onPrepareRequestHeader(headers);
    }
  }

  @Override
  public void onPrepareSecondaryRequestEntry(Map<String, Object> entry) {
    if (null != mCooperator) {
      mCooperator.onPrepareSecondaryRequestEntry(entry);
    }
  }

  @Override
  public void onPrepareSecondaryRequestHeader(Map<String, String> headers) {
    if (null != mCooperator) {
      mCooperator.onPrepareSecondaryRequestHeader(headers);
    }
  }

  @Override
  public void onReceiveConfiguration(JSONObject json, JSONObject undo) {
    if (Tracer.isLoggable(TAG, Log.DEBUG)) {
      Tracer.d(TAG, "onReceiveConfiguration(): json = " + json);
    }
    // APP_NAME is removed from the caller's object, so it is neither stored nor seen by the
    // cooperator.
    json.remove("APP_NAME");
    Context context = getContext();
    String storage = DynamicBrandingConfigSettings.getString(context, "cfg_storage", "legacy.config_manager");
    applyJsonSettings(context, json, storage, undo);
    if (null != mCooperator) {
      mCooperator.onReceiveConfiguration(json, undo);
    }

    if (Tracer.isLoggable(TAG, Log.DEBUG)) {
      Tracer.d(TAG, "onReceiveConfiguration(): backup = " + undo);
    }
    // undo, after writeJson and the cooperator have used it, is saved to the config backup file. A
    // failure here is only logged, which leaves no backup for this configuration.
    try {
      File file = new File(context.getFilesDir() + File.separator + CONSTANT_CONFIG_BACKUP_FILE);
      saveJsonToFile(undo, file);
    } catch (Exception e) {
      Tracer.w(TAG, "onReceiveConfiguration()", e);
    }
  }

  @Override
  public void onReceiveContent(String contentDir) {
    // Earlier backups are reapplied first, so the new settings land on pre-branding values and the
    // new undo data records those values.
    restoreDynamicBrandingSettings();
    File[] files = (new File(contentDir)).listFiles();
    if (null != files) {
      for (File file : files) {
        // File names are lowercased with a fixed locale, so the match is case-insensitive on any
        // device locale. Unrecognised files are ignored.
        String filename = file.getName().toLowerCase(Locale.US);
        try {
          if (CONSTANT_CONFIG_FILE.equals(filename)) {
            onReceiveConfiguration(loadJsonFromFile(file), new JSONObject());
          } else if (CONSTANT_PROVISION_FILE.equals(filename)) {
            onReceiveProvision(loadJsonFromFile(file), new JSONObject());
          } else if (CONSTANT_GENERAL_INFO_FILE.equals(filename)) {
            onReceiveGeneralInfo(loadJsonFromFile(file), new JSONObject());
          }
        } catch (Exception e) {
          if (Tracer.isLoggable(TAG, Log.WARN)) {
            Tracer.w(TAG, "Handling content: " + filename, e);
          }
        }
      }
    }

    if (null != mCooperator) {
      mCooperator.onReceiveContent(contentDir);
    }
  }

  /**
   * Same flow as onReceiveConfiguration, but it uses the gen_storage storage and the general
   * backup file, and removes no key.
   */
  @Override
  public void onReceiveGeneralInfo(JSONObject json, JSONObject undo) {
    if (Tracer.isLoggable(TAG, Log.DEBUG)) {
      Tracer.d(TAG, "onReceiveGeneralInfo(): json = " + json);
    }
    Context context = getContext();
    String storage = DynamicBrandingConfigSettings.getString(context, "gen_storage", "legacy.config_manager");
    applyJsonSettings(context, json, storage, undo);
    if (null != mCooperator) {
      mCooperator.onReceiveGeneralInfo(json, undo);
    }

    if (Tracer.isLoggable(TAG, Log.DEBUG)) {
      Tracer.d(TAG, "onReceiveGeneralInfo(): backup = " + undo);
    }
    try {
      File file = new File(context.getFilesDir() + File.separator + CONSTANT_GENERAL_BACKUP_FILE);
      saveJsonToFile(undo, file);
    } catch (Exception e) {
      Tracer.w(TAG, "onReceiveGeneralInfo()", e);
    }
  }

  /**
   * Same flow as onReceiveConfiguration, but it uses the provision storage and the provision
   * backup file, and removes no key.
   */
  @Override
  public void onReceiveProvision(JSONObject json, JSONObject undo) {
    if (Tracer.isLoggable(TAG, Log.DEBUG)) {
      Tracer.d(TAG, "onReceiveProvision(): json = " + json);
    }
    Context context = getContext();
    String storage = DynamicBrandingConfigSettings.getString(context, "provision_storage", DynamicBrandingConstants.Config.DEFAULT_PROVISION_STORAGE);
    applyJsonSettings(context, json, storage, undo);
    if (null != mCooperator) {
      mCooperator.onReceiveProvision(json, undo);
    }

    if (Tracer.isLoggable(TAG, Log.DEBUG)) {
      Tracer.d(TAG, "onReceiveProvision(): backup = " + undo);
    }
    try {
      File file = new File(context.getFilesDir() + File.separator + CONSTANT_PROVISION_BACKUP_FILE);
      saveJsonToFile(undo, file);
    } catch (Exception e) {
      Tracer.w(TAG, "onReceiveProvision()", e);
    }
  }

  @Override
  public void onReceiveSecondaryContent(String contentDir) {
    if (null != mCooperator) {
      mCooperator.onReceiveSecondaryContent(contentDir);
    }
  }

  @Override
  public void registerDynamicBrandingObserver(DynamicBrandingObserver observer) {
    mObservable.addGlobalObserver(observer);
  }

  /**
   * Waits out any run in progress before resetting. Referrer settings are reset only when they
   * hold no campaign_name, and content is cleared after the config reset.
   */
  @Override
  public void reset() {
    Context context = getContext();
    synchronized (mSync) {
      while (-1 == mState) {
        try {
          mSync.wait();
        } catch (Exception e) {
          // ignore
        }
      }

      mState = -2;
      DynamicBrandingConfigSettings.reset(context);
      if (!DynamicBrandingReferrerSettings.contains(context, "campaign_name")) {
        DynamicBrandingReferrerSettings.reset(context);
      }

      clearDynamicBrandingContentsLocked();

      mSync.notifyAll();
    }

    if (null != mCooperator) {
      // The cooperator receives the id as it stands after the reset, whether or not it changed.
      mCooperator.onChangeBrandingId(getBrandingId());
    }

    super.reset();
  }

  @Override
  public void setBrandingId(String brandingId) {
    initializationCheck();

    // A null id is treated as an empty one, which is the same value the campaign-closed path sets.
    if (null == brandingId) {
      brandingId = "";
    }

    boolean changed;
    synchronized (mSync) {
      // The loop re-checks the state after each wake-up, so this proceeds only once no run is in
      // progress.
      while (mState == -1) {
        try {
          mSync.wait();
        } catch (Exception e) {
          // ignore
        }
      }
      changed = setBrandingIdLocked(brandingId, true);
    }

    if (changed) {
      if (null != mCooperator) {
        mCooperator.onChangeBrandingId(brandingId);
      }
    }
  }

  @Override
  public void startDynamicBranding(DynamicBrandingObserver observer) {
    initializationCheck();

    synchronized (mSync) {
      if (null != observer) {
        // The second argument is true unless the state is 0 (done).
        mObservable.addOneshotObserver(observer, 0 != mState);
      }

      // A new run is queued only from -2; while a run is in progress or after it is done, the call
      // only registers the observer.
      if (-2 == mState) {
        mState = -1;

        AsyncExecutor.submit(new Runnable() {

          @Override
          public void run() {
            doDynamicBranding();
          }

        });
      }
    }
  }

  @Override
  public void unregisterDynamicBrandingObserver(DynamicBrandingObserver observer) {
    mObservable.removeObserver(observer);
  }

  /**
   * Blocks only while a run is in progress, and returns after a single notifyAll on mSync.
   */
  @Override
  public void waitForDynamicBranding() {
    synchronized (mSync) {
      if (-1 == mState) {
        try {
          mSync.wait();
        } catch (Exception e) {
          // ignore
        }
      }
    }
  }

}
