/*
 * Watches the device log while the screen is on and reacts to attempts to uninstall this app and
 * to a system task-closer service. Once the EULA has been accepted, onCreate starts a background
 * thread that runs logcat filtered to a few tags. The thread parses each line's timestamp and acts
 * only on lines logged after the service started. An uninstall request naming this package, or the
 * package manager's refusal line for it, opens UninstallActivity when device admin is active. A
 * task-closer line while the device is locked shows a full-screen toast through the main-thread
 * handler and starts a mini-mode service intent. onDestroy and screen-off end the loop, kill
 * logcat and stop the service.
 */
package com.ixsarix.core.services;

import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.zenrivio.plugin.PluginService;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;
import com.ixsarix.activities.UninstallActivity;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.managers.DeviceManager2;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class FilteringAndMonitoringService extends PluginService {
    /**
     * Static, so it is shared by every instance of the service. The thread clears it before
     * reading and again after its loop ends, and onDestroy raises it only while the thread is
     * alive.
     */
    protected static volatile boolean stopMonitoring = false;
    /**
     * Set in onDestroy for this instance only, so a thread started by a later instance cannot
     * clear the stop meant for this instance's thread.
     */
    private volatile boolean destroyed = false;
    /**
     * Set in onCreate just before the thread starts. Lines stamped at or before this moment are
     * skipped, so earlier history that logcat replays on start triggers nothing.
     */
    private Date startTime;
    /**
     * The application context, assigned in onCreate before the thread starts; the thread reads it.
     */
    private Context context;

    /**
     * Created with the service instance, so each instance owns one thread, started only from
     * onCreate.
     */
    Thread monitorThread = new Thread() {

        public void run() {
        	Process process = null;
            BufferedReader reader = null;
            try {
                // The package manager's message for refusing to remove a package that has active
                // device admin, with {0} given this app's package name, so it matches only
                // refusals for this app.
                String searchTerm = StringUtils2.formatPlaceholders(
                        "Not removing package {0}: has active device admin",
                        new String[] { getApplicationContext().getPackageName() });

                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

                // Follow logcat, filtered to the tags that report uninstall and task-killer events
                List<String> commandBuffer = new ArrayList<String>();
                commandBuffer.add("logcat");
                commandBuffer.add("-v");
                commandBuffer.add("time");
                commandBuffer.add("-b");
                commandBuffer.add("main");
                
				// The system and events buffers are requested only when the device has them; the
				// main buffer is always read.
				if (CommonPhoneUtils.hasSystemLogBuffer(context)) {
                    commandBuffer.add("-b");
                    commandBuffer.add("system");
                }
				
				if (CommonPhoneUtils.hasEventsLogBuffer(context)) {
                    commandBuffer.add("-b");
                    commandBuffer.add("events");
                }
				
                // Each filterspec lets one tag through at the given minimum priority (V verbose, D
                // debug). The final "*:S" silences every other tag, so only these five reach the
                // reader.
                commandBuffer.add("PackageManager:V");
                commandBuffer.add("ActivityManager:V");
                commandBuffer.add("SearchDialog:V");
                commandBuffer.add("AppSecurityPermissions:V");
                commandBuffer.add("MiniModeService:D");

                commandBuffer.add("*:S");

                // exec takes the array directly, with no shell, so each list element is passed as
                // one argument.
                process = Runtime.getRuntime().exec(commandBuffer.toArray(new String[0]));
                reader = new BufferedReader(new InputStreamReader(process
                        .getInputStream()));

                String line;
                // Cleared before reading so that a stop raised while no thread was running does
                // not end this thread at once.
                stopMonitoring = false;
                // readLine blocks until logcat emits a line, so the stop flags and the screen
                // state are checked only when a line arrives.
                while ((line = reader.readLine()) != null) {
                    if (stopMonitoring || destroyed) {
                        break;
                    }
                    // Screen off stops the service through its intent, kills logcat and leaves the
                    // loop; monitoring resumes only when the service is started again.
                    if (!pm.isScreenOn()) {
                        Logger
                                .d("FilteringAndMonitoringService",
                                        "Screen is off stop the monitoring service");
                        context.stopService(QuaveVexIntents.MONITORING_SERVICE
                                .toIntent(context));
                        process.destroy();
                        break;
                    }
                    // With "-v time", a line starts with the month-day and the time separated by a
                    // space, so tokens[0] and tokens[1] are those two fields.
                    String[] tokens = line.split(" ");
                    Date date = null;
                    // A new SimpleDateFormat for each line, which keeps this non-thread-safe
                    // formatter confined to the monitor thread.
                    DateFormat sdf = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss.S");
                    try {
                        // logcat "time" lines carry no year, so the current one is prepended
                        int year = Calendar.getInstance().get(Calendar.YEAR);
                        // logcat time stamps carry no year, so the current year is prepended to
                        // fit the "yyyy-MM-dd" pattern.
                        date = sdf.parse(year + "-" + tokens[0] + " "
                                + tokens[1]);
                        // The comparison is strict, so a line stamped exactly at startTime is
                        // skipped.
                        if (startTime.before(date)) {

                            // The installer's uninstall activity was started with the DELETE
                            // action. The line also names the target package, which is checked
                            // next.
                            if (line.contains("act=android.intent.action.DELETE")
                                    && line.contains("cmp=com.android.packageinstaller/.UninstallerActivity")) {
                                Logger.d("FilteringAndMonitoringService",
                                        "Uninstall activity called check pkg name");
                                if (line.contains(getApplicationContext()
                                        .getPackageName())) {
                                    DeviceManager2 devManager = DeviceManager2
                                            .getInstance(getApplicationContext());
                                    // The uninstall screen appears only while this app holds
                                    // device admin; otherwise the line is only logged.
                                    if (devManager.isAdminActive()) {
                                        Logger
                                                .d("FilteringAndMonitoringService",
                                                        "show ws uninstall screen");
                                        showUninstallScreen();
                                    }
                                } else {
                                    if (Logger.isLoggable("FilteringAndMonitoringService", Log.DEBUG)) {
                                        Logger.d(
                                                "FilteringAndMonitoringService",
                                                "pkg name miss match pkgname "
                                                        + getApplicationContext()
                                                                .getPackageName());
                                    }
                                }
                            } else if (line.contains(searchTerm)) {
                                // Reached for the package manager's refusal line for this package.
                                // The screen still needs active admin and is skipped when
                                // CommonPhoneUtils says to suppress it.
                                Logger
                                        .d("FilteringAndMonitoringService",
                                                "show ws uninstall screen as invoked from Market or adb command");
                                DeviceManager2 devManager = DeviceManager2
                                        .getInstance(getApplicationContext());
                                if (devManager.isAdminActive()) {
                                    if (!CommonPhoneUtils.shouldSuppressUninstallScreen()) {
                                        showUninstallScreen();
                                    }
                                }
                            }
                            else if (line.contains("com.sec.minimode.taskcloser.MiniTaskcloserService")) {
                            	// A line naming the task-closer service is acted on only while the
                            	// device is locked (see stopTaskKiller).
                            	stopTaskKiller();
                            }
                            
                            if (Logger.isLoggable("FilteringAndMonitoringService", Log.DEBUG)) {
                                Logger.d("FilteringAndMonitoringService",
                                        "Log line:" + line);
                            }
                        }
                    } catch (ParseException ex) {
                        // The Android and java.text ParseException types are both caught. A line
                        // whose timestamp does not parse is dropped, and the loop goes on to the
                        // next line.
                        Logger.e("FilteringAndMonitoringService",
                                "Error parsing line for date - throwing it away.", ex);
                    } catch (java.text.ParseException ex) {
                        Logger.e("FilteringAndMonitoringService",
                                "Error parsing line for date - throwing it away.", ex);
                    }
                }
                Logger.d("FilteringAndMonitoringService", "while look terminates");
                // Reset after the loop so the static flag is not left raised for a thread started
                // by a later instance.
                stopMonitoring = false;
                process.destroy();
                // The service stops itself whenever the loop ends, including the screen-off path,
                // which has already requested a stop.
                FilteringAndMonitoringService.this.stopSelf();
            } catch (IOException ioe) {
                Logger.e("FilteringAndMonitoringService",
                        "IOException reading input - log collection failed.", ioe);
            } catch (Exception e) {
                Logger.e("FilteringAndMonitoringService", "exception ", e);
            } finally {
				// The finally runs on every exit, including exceptions, so logcat is destroyed and
				// the reader closed even when the loop throws.
				if (process != null)
					process.destroy();
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {

					}
				}
			}
        }
    };

    private void showUninstallScreen() {
        // NEW_TASK is needed because a service context has no task to launch an activity into.
        // SINGLE_TOP reuses the screen if it is already on top, so repeated matching lines don't
        // stack copies.
        startActivity(QuaveVexIntents.UNINTALL_ACTIVITY.toIntent(context)
                .setClass(getApplicationContext(), UninstallActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }
    
    /**
     * Acts only while PolicyManager reports the device locked: it shows the lock toast, then
     * starts the mini-mode service intent.
     */
    private void stopTaskKiller() {
    	PolicyManager policyMgr = PolicyManager.sharedInstance(getApplicationContext());
    	if (policyMgr != null && policyMgr.isDeviceLocked()) {
    		try {
    			// The toast is built on the handler's thread rather than the monitor thread. An
    			// empty Message is enough because handleMessage ignores its contents.
    			toastHandler.sendMessage(new Message());
    			Intent minimodeServiceIntent = new Intent();
    			// setPackage limits resolution of the service intent to this app's own package.
    			minimodeServiceIntent.setPackage(context.getPackageName());
    			minimodeServiceIntent.addCategory("com.samsung.category.MINI_MODE_LAUNCHER");
    			minimodeServiceIntent.setAction("com.samsung.action.MINI_MODE_SERVICE");
    			startService(minimodeServiceIntent);
    		} catch (Exception e) {
    			Logger.e("FilteringAndMonitoringService",
    	                 "Error while attempting to stop task killer", e);
     			
     		}
    	}
    }
    
	/**
	 * Handler() binds to the Looper of the thread that constructs the service, the main thread, so
	 * the toast is built there.
	 */
	private Handler toastHandler = new Handler() {
    	@Override
    	public void handleMessage(Message m) {
    		try {
    		Context currApp = FilteringAndMonitoringService.this.getApplicationContext();
    		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.intermediate_lock_screen, null);
            layout.cancelLongPress();
            Toast toast = new Toast(currApp);
            // Gravity.FILL with zero offsets stretches the lock-screen layout over the whole
            // screen for the long toast duration.
            toast.setGravity(Gravity.FILL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(layout);
            toast.show();
    		} catch (Exception e) {
    			Logger.e("FilteringAndMonitoringService",
                        "Error while attempting to show toast on samsung task killer block", e);
    		}
    	}
    };


    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        context = getApplicationContext();
        RegPolicyManager regMgr = RegPolicyManager.getInstance(context);
        // Without an accepted EULA (or with no RegPolicyManager), the service stops itself and no
        // thread is started.
        if (regMgr != null && regMgr.hasEULABeenAccepted()) {

            startTime = new Date();
            if (!monitorThread.isAlive()) {
                monitorThread.setName("ws_logcat_filtering_monitoring");
                monitorThread.start();
                Logger.d("FilteringAndMonitoringService",
                        "OnCreate logcat stated");
            }
        } else {
            Logger.d("FilteringAndMonitoringService",
                    "EULA has not been accepted yet!");
            stopSelf();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only raises the flags. The thread leaves after its next log line and then destroys
        // logcat.
        destroyed = true;
        // destroyed is raised for this instance regardless; the shared stopMonitoring is raised
        // only while the thread is still running.
        if (monitorThread.isAlive()) {
            Logger.d("FilteringAndMonitoringService", "Stop thread");
            stopMonitoring = true;
        }
    }

}
