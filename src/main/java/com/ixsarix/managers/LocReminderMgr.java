/*
 * Schedules and shows two kinds of reminder notifications, driven by a pipe-separated settings
 * string stored in the "LocationReminder" shared preferences. init clears those preferences,
 * parses the string, and stores the periods and the random window, with the current time as both
 * registration time and last second-reminder time. Until init has run, scheduleNotifications finds
 * no periods and schedules nothing. The first alarm fires once, a set number of seconds after
 * registration. The second alarm repeats every few days with a random day shift and a random time
 * of day, and its receiver reschedules it each time it fires. Notifications are posted only while
 * StateManager reports the product as activated.
 */
package com.ixsarix.managers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.resources.R;
import com.zenrivio.utils.AlarmUtils;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.utils.StringUtils2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;

public class LocReminderMgr {
    /**
     * Receives both alarms and taps on posted notifications; NOTIF_TYPE picks the branch, and -1
     * (set on the tap intent by showNotification) or a missing extra falls to the do-nothing
     * branch.
     */
    public static class LocNotifReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            PolicyManager policyMgr = PolicyManager.sharedInstance(context);
            String appName = policyMgr.getAppName();
            StateManager stateMgr = StateManager.getInstance(context);
            int lNotifType = intent.getIntExtra("NOTIF_TYPE", -1);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "onReceive:called lNotifType" + lNotifType);
            }
            if (1 == lNotifType) {
                Logger.debug(TAG, "onReceive:first notification shown");
                // The flag is recorded before the activation check, so the first reminder counts
                // as shown and is never rescheduled even when its notification is suppressed.
                putPref(context, "firstNotifShown",
                        Boolean.toString(true));
                if (stateMgr.isActivated()) {
                    // Both reminder types use the same title and message, with the app name filled
                    // into their placeholders.
                    String lTitle = StringUtils2.formatPlaceholders(context.getString(R.string.ws_loc_notification_title_rec), new String[]{appName});
                    String lMsg = StringUtils2.formatPlaceholders(context.getString(R.string.ws_loc_notification_msg_rec), new String[]{appName});
                    showNotification(context, lTitle, lMsg);
                } else {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(
                                TAG,
                                "Product not activated and thus suppressing the notification");
                    }
                }
            } else if (2 == lNotifType) {
                Logger.debug(TAG, "onReceive:second notification shown");
                // Storing the fire time makes lastSectNotifTime at least the stored next time,
                // which tells scheduleSecondNotification to compute a fresh date instead of
                // reusing the one that just fired.
                putPref(context, "lastSectNotifTime",
                        String.valueOf(System.currentTimeMillis()));
                if (stateMgr.isActivated()) {
                    String lTitle = StringUtils2.formatPlaceholders(context.getString(R.string.ws_loc_notification_title_rec), new String[]{appName});
                    String lMsg = StringUtils2.formatPlaceholders(context.getString(R.string.ws_loc_notification_msg_rec), new String[]{appName});
                    showNotification(context, lTitle, lMsg);
                } else {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(
                                TAG,
                                "Product not activated and thus suppressing the notification");
                    }
                }
                // Rescheduling happens whether or not the notification was shown, so the recurring
                // chain continues while the product is not activated.
                scheduleSecondNotification(context);
            } else {
                Logger.debug(TAG,
                        "onReceive:may be called because of notification click, don't do anything");
            }
        }
    }
    /**
     * Holds the settings fields in the order parseSettings fills them; the two window times hold
     * hours as decimal strings such as "2.50".
     */
    static class Settings2 {
    	String version;
    	String firstNotifPeriod;
    	String secNotifPeriod;
    	String secNotifRandomPeriod;
    	String secNotifRandomStartTime;
    	String secNotifRandomEndTime;
    }
    static final String TAG = "LocReminderMgr";

    /**
     * Used only for debug log text, formatted in the default locale and time zone.
     */
    private static String formatTime(long time) {
        SimpleDateFormat lSdf = new SimpleDateFormat("MMM dd,yyyy HH:mm:ss");
        return lSdf.format(new Date(time));
    }

    public static void scheduleNotifications(Context context) {
        Logger.debug(TAG, "scheduleNotification called");
        // Each call reads its own preferences, so either alarm is skipped on its own when its
        // period is missing.
        scheduleFirstNotification(context);
        scheduleSecondNotification(context);
    }

    private static void scheduleAlarm(Context context, long scheduledTime,
            int reqCode, int NotificationType) {
        Intent intent = new Intent(context, LocNotifReceiver.class);
        intent.putExtra("NOTIF_TYPE", NotificationType);
        // With FLAG_CANCEL_CURRENT and a fixed request code for each type, a new schedule replaces
        // any pending alarm of the same type instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                reqCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager lAlm = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm fires.
        AlarmUtils.set(lAlm, AlarmManager.RTC_WAKEUP, scheduledTime,
                pendingIntent);
    }

    private static void saveSettings(Context context, final Settings2 settings) {
        // Each call overwrites registration time and last second-reminder time with now, so the
        // first alarm and the first second-reminder interval both count from this moment.
        SharedPreferences prefs = context.getSharedPreferences("LocationReminder", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("firstNotifPeriod", settings.firstNotifPeriod);
        edit.putString("secNotifPeriod", settings.secNotifPeriod);
        // These three keys are spelled differently from the field names, and
        // scheduleSecondNotification reads the same spellings, so a rename must change both
        // places.
        edit.putString("secNotifRamdomPeriod", settings.secNotifRandomPeriod);
        edit.putString("secNotifRamdomStartTime", settings.secNotifRandomStartTime);
        edit.putString("secNotifRamdomEndTime", settings.secNotifRandomEndTime);
        String curTime = String.valueOf(System.currentTimeMillis());
        edit.putString("productRegTime", curTime);
        edit.putString("lastSectNotifTime", curTime);
        edit.commit();
    }

    /**
     * Saves it to shared preferences
     *
     * @param settingsString
     *            comes in the format "version | firstNotification |
     *            secNotificationperiod | SecNotifRandomPeriod|
     *            SecNotifRandomTimeStart Local | SecNotifRandomTimeEnd Local"
     */
    public static void init(Context context, String settingsString) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "init called :" + settingsString);
        }
        // Clearing first removes firstNotifShown and nextSectNotifTime left from an earlier setup,
        // so a new settings string restarts both reminders, and nextSectNotifTime falls back to 0.
        clearPrefs(context);
        // parse it and save it to shared preferences
        Settings2 settings = parseSettings(context, settingsString);
        saveSettings(context, settings);
    }

    /**
     * Subtracts the current local time of day (hours, minutes, seconds, ms)
     * from the timestamp, so that a timestamp taken now lands on the start
     * of its day.
     *
     * @param timestamp
     *            Unix timestamp in ms unit.
     * @return the adjusted timestamp
     */
    private static long truncateToDay(long timestamp) {

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, " before resetting time is :" + formatTime(timestamp));
        }

        Calendar calendar = Calendar.getInstance();

        // The offset comes from the current clock, not from the timestamp: when called at 14:30,
        // any timestamp moves back 14.5 hours.
        long hourInMilli = calendar.get(Calendar.HOUR_OF_DAY) * 3600000L;
        long minuteInMilli = calendar.get(Calendar.MINUTE) * 60000L;
        long secondInMilli = calendar.get(Calendar.SECOND) * 1000L;
        long milliSecond = calendar.get(Calendar.MILLISECOND);

        timestamp -= hourInMilli + minuteInMilli + secondInMilli
                + milliSecond;

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, " after resetting time is :" + formatTime(timestamp));
        }

        return timestamp;
    }

    private static Settings2 parseSettings(Context context, String settingsString) {
        //version | firstNotification | secNotificationperiod | SecNotifRandomPeriod|  SecNotifRandomTimeStart LocalTime | SecNotifRandomTimeEnd Local Time"
        StringTokenizer tokenizer = new StringTokenizer(settingsString, "|");
        Settings2 settings = new Settings2();
        int count = 0;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            switch (count) {
                case 0:
                    settings.version = token;
                    break;
                case 1:
                    settings.firstNotifPeriod = token;
                    break;
                case 2:
                    settings.secNotifPeriod = token;
                    break;
                case 3:
                    settings.secNotifRandomPeriod = token;
                    break;
                case 4:
                    // Expects "HH:MM-HH:MM", and each side becomes fractional hours: "02:00-05:30"
                    // yields "2.00" and "5.50"; a side without a colon or a number that does not
                    // parse ends parsing with an exception.
                    String[] startEndTimeSplit = token.split("-");
                    //02:00 -05:00
                    String[] firstTime = startEndTimeSplit[0].split(":");
                    float hours, minutes;
                    hours = Integer.parseInt(firstTime[0]);
                    // minutes is a float, so minutes / 60 keeps the fraction: 30 minutes adds 0.5
                    // hours.
                    minutes = Integer.parseInt(firstTime[1]);
                    settings.secNotifRandomStartTime = String.format(Locale.US, "%.2f", (hours + (minutes / 60)));
                    String[] endTime = startEndTimeSplit[1].split(":");
                    hours = Integer.parseInt(endTime[0]);
                    minutes = Integer.parseInt(endTime[1]);
                    settings.secNotifRandomEndTime = String.format(Locale.US, "%.2f", (hours + (minutes / 60)));
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG, "start time:" + settings.secNotifRandomStartTime + " end time:" + settings.secNotifRandomEndTime);
                    }
                    break;
            }
            count++;
        }
        return settings;
    }

    public static void scheduleSecondNotification(Context context) {
        Logger.debug(TAG, "scheduleSecNotification called");
        int lSecNotifPeriod =
                Integer.parseInt(getPref(context, "secNotifPeriod", "-1"));
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "scheduleSecNotification lSecNotifPeriod:" + lSecNotifPeriod);
        }
        // A missing or non-positive period turns the second reminder off entirely.
        if (lSecNotifPeriod > 0) {
            int secNotifRandomPeriod = Integer.parseInt(getPref(context, "secNotifRamdomPeriod", "0"));
            // Requiring the period to exceed the random spread keeps the shortest offset, period
            // minus spread, at one day or more after the last notification.
            if (lSecNotifPeriod > secNotifRandomPeriod) {
                long lLastSecNotifTime = Long.parseLong(getPref(context, "lastSectNotifTime", "0"));
                long nextNotifTime = Long.parseLong(getPref(context, "nextSectNotifTime", "0"));

                // A fresh date is computed only once the last shown time has reached the stored
                // next time; right after init the next time defaults to 0 and the last time is
                // now, so a new date is always computed then.
                if (lLastSecNotifTime >= nextNotifTime) {
                    //Parse random period and random start date and calucalte next noification date by adding them
                    Random random = new Random();
                    // nextInt(2r + 1) - r gives whole days from -r to r, so with r = 2 the shift
                    // is one of -2, -1, 0, 1 or 2 days.
                    long randPeriod = random.nextInt(secNotifRandomPeriod * 2 + 1) - secNotifRandomPeriod;
                    randPeriod *= 24 * 3600000L;
                    // Example: period 7, shift -1 and a last time at noon on day 0 give noon on
                    // day 6 before truncation.
                    long timeToSchedule = lLastSecNotifTime
                            + lSecNotifPeriod * 24 * 3600000L
                            + randPeriod;
                    timeToSchedule = truncateToDay(timeToSchedule);
                    float secNotifRandomStartTime = Float.parseFloat(getPref(context, "secNotifRamdomStartTime", "0"));
                    float secNotifRandomEndTime = Float.parseFloat(getPref(context, "secNotifRamdomEndTime", "0"));
                    // Adds a random offset between the start and end hours: with 2.00 and 5.50 it
                    // runs from 2 h up to just under 5.5 h after the truncated time, since
                    // nextFloat is below 1.
                    long randomTime = (long) ((random.nextFloat() * (secNotifRandomEndTime - secNotifRandomStartTime) + secNotifRandomStartTime) * 3600000F);
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG, "random time" + (randomTime / 3600000L) + " random period" + (randPeriod / (24 * 3600000L)));
                    }
                    timeToSchedule += randomTime;
                    nextNotifTime = timeToSchedule;
                    putPref(context, "nextSectNotifTime",
                            String.valueOf(timeToSchedule));
                } else {
                    Logger.debug(TAG, "Old set alarm not shown so schedule it again");
                }                
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "next schedule notification time is"
                            + formatTime(nextNotifTime));
                }
                // The alarm is set even when the stored time was reused, so a repeated call
                // registers the same time again rather than moving it.
                scheduleAlarm(context, nextNotifTime,
                        2030608,
                        2);
            }

        }

    }

    /**
     * Every value is stored as a string and parsed by the caller, so a stored value that is not a
     * number makes the caller's parse throw.
     */
    private static String getPref(Context context, String key, String def) {
        SharedPreferences prefs = context.getSharedPreferences("LocationReminder", Context.MODE_PRIVATE);
        return (prefs.getString(key, def));
    }
    public static void scheduleSecondNotificationNow(Context context){
        long cTime = System.currentTimeMillis();
        // With next time set to now, the receiver's later write of lastSectNotifTime reaches it,
        // so the schedule that follows computes a normal interval.
        putPref(context, "nextSectNotifTime", String.valueOf(cTime));
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "scheduleInstantSecNotification : on upgrade second notif will be shown at " + formatTime(cTime));
        }
        scheduleAlarm(context, cTime,
                2030608,
                2);
    }


    private static void scheduleFirstNotification(Context context) {
        Logger.debug(TAG, "scheduleFirstNotification called");
        int lFirstNotifPeriod =
                Integer.parseInt(getPref(context, "firstNotifPeriod", "-1"));
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "scheduleFirstNotification lFirstNotifPeriod:" + lFirstNotifPeriod);
        }
        // Zero is allowed and fires at registration time, while the default -1 means there is no
        // first reminder.
        if (lFirstNotifPeriod >= 0) {
            // Once the receiver has marked it shown, the first reminder is not scheduled again
            // until init clears the flag.
            if (Boolean.parseBoolean(getPref(context, "firstNotifShown",
                    Boolean.toString(false)))) {
                return;
            }
            long lProdRegTime =
                    Long.parseLong(getPref(context, "productRegTime", "0"));
            // The period counts seconds, so 86400 schedules the alarm one day after
            // productRegTime.
            long timeToSchedule = lFirstNotifPeriod * 1000L + lProdRegTime;
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "first notification time is" + formatTime(timeToSchedule));
            }
            scheduleAlarm(context, timeToSchedule,
                    2030507,
                    1);
        }
    }

    private static void putPref(Context context, String key, String value) {
        SharedPreferences myPrefs = context.getSharedPreferences("LocationReminder", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        prefsEditor.putString(key, value);
        // commit writes synchronously and returns only after the change is stored.
        prefsEditor.commit();
    }

    private static void clearPrefs(Context context) {
        SharedPreferences myPrefs = context.getSharedPreferences("LocationReminder", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        prefsEditor.clear();
        prefsEditor.commit();
    }

    private static void showNotification(Context context, String title,
            String msg) {
        Logger.debug(TAG, "showNotification called");
        NotificationManager managerObj = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = R.drawable.shell;
        Notification n = null;
        Intent intent = new Intent(context, LocNotifReceiver.class);
        // Tapping the notification broadcasts type -1 to LocNotifReceiver, which ignores it; its
        // own request code keeps it from replacing either alarm's pending intent.
        intent.putExtra("NOTIF_TYPE", -1);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                2130609, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Notification.Builder exists from API 11, so older systems use the plain constructor and
        // set the title, text and tap intent through setLatestEventInfo found by reflection.
        if (Build.VERSION.SDK_INT >= 11) {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setSmallIcon(icon);
            builder.setWhen(System.currentTimeMillis());
            builder.setTicker(msg);
            builder.setContentTitle(title);
            builder.setContentText(msg);
            builder.setContentIntent(pendingIntent);
            n = builder.build();
        } else {
            n = new Notification(icon, msg, System.currentTimeMillis());
            // If the reflective call fails, the exception is dropped and the notification is still
            // posted, without title, text or tap intent.
            try {
                Method deprecatedMethod = Notification.class.getDeclaredMethod("setLatestEventInfo", Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
                deprecatedMethod.invoke(n, context, title, msg, pendingIntent);
            } catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {

            }
        }
        n.defaults |= Notification.DEFAULT_SOUND;
        n.defaults |= Notification.DEFAULT_VIBRATE;
        n.defaults |= Notification.DEFAULT_LIGHTS;
        // Auto-cancel removes the notification once it is tapped.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed id means each new reminder replaces the one still on screen instead of
        // stacking.
        managerObj.notify(102, n);
    }

}
