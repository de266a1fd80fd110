/*
 * Foreground service that, on Android O and later, posts a persistent notification and registers
 * every receiver and intent filter built by ReceiverFactory. It also forwards start requests to
 * other services in this app's package. Callers tag an intent with putServiceExtras, and
 * onStartCommand decodes it through resolveServiceIntent. The named service is started only while
 * the account is activated, the user counts as registered and the license type is 4; otherwise
 * this service leaves the foreground and stops. It observes ChangeNotifier to rebuild the
 * notification on each change, and onDestroy undoes the receiver, notification and observer setup
 * done in onCreate.
 */
package com.zenrivio.broadcast;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.notificationtray.NotificationChannelProvider;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.zenrivio.utils.ChangeNotifier;
import com.zenrivio.utils.ChangeObserver;
import com.zenrivio.wsstorage.StateManager;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Service that registers and manages the system broadcast receivers.
 */

public class MMSSystemBroadcastListencerService extends Service implements ChangeObserver {

    private static final String logTag = MMSSystemBroadcastListencerService.class.getSimpleName();
    /**
     * Replaced in onCreate by the factory's list; onDestroy unregisters each entry and then sets
     * the field to null.
     */
    private List<ReceiverEntry> receivers = new ArrayList<ReceiverEntry>();

    /**
     * Builds the intent of the service named in the extras, or returns null.
     * @param intent  intent carrying the service extras
     * @return  intent to start the named service, or null
     */
    private Intent resolveServiceIntent(Intent intent){
        boolean isStartService;

        Intent serviceIntent = null;

        if(intent == null){
            return null;
        }

        // Null is returned for a null intent, when isStartService is absent or false, or when no
        // class name is given. putServiceExtras sets all three extras these checks read.
        isStartService = intent.getBooleanExtra("isStartService", false);

        if(!isStartService){
            return null;
        }


        String className = intent.getStringExtra("vlaue_class");
        if(className == null) return null;

        boolean isTosstopRunningService = intent.getBooleanExtra("stopRunningService", false);
        String packageName = getPackageName();


        // The component always uses this app's package name, so only a service in this package can
        // be named. Example: putServiceExtras(i, "x.Y", true) resolves to component (own package,
        // "x.Y") with intent_name_stop_self true.
        serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName(packageName, className));
        serviceIntent.putExtra("intent_name_stop_self", isTosstopRunningService);
        if (Logger.isLoggable(logTag, Log.DEBUG)) {
            Logger.debug(logTag, "Start Service request for : " + className + " is to Stop Service " + isTosstopRunningService);
        }

        return serviceIntent;
    }

    /**
     * Writes the extras that resolveServiceIntent reads. isTobeStoppedAfterStart becomes
     * intent_name_stop_self on the forwarded intent, which onStartCommand checks when this service
     * is about to stop.
     */
    public static void putServiceExtras(Intent intent, String className,
            boolean isTobeStoppedAfterStart) {
        intent.putExtra("vlaue_class", className);
        intent.putExtra("isStartService", true);

        intent.putExtra("stopRunningService", isTobeStoppedAfterStart);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The notification comes first because a service started with startForegroundService must
        // call startForeground promptly. Receivers are registered only after the factory list has
        // replaced the empty field.
        showForegroundNotification();
        ReceiverFactory factory = new ReceiverFactory();
        receivers = factory.create(this);
        registerReceivers();

        ChangeNotifier reg = ChangeNotifier.getInstance(this);
        reg.register(this);
    }

    /**
     * When FORCE_REGISTRATION is off, every user counts as registered; when it is on, the stored
     * user_registered flag decides.
     */
    private boolean isUserRegistered() {
        if (ConfigManager.getInstance(this).getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION)) {
            return User.getBoolean(this,
                    "user_registered");
        } else {
            return true;
        }
    }

    private void showForegroundNotification() {
        NotificationManager notificationManager = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification foregroundNotification = buildForegroundNotification2();
            // A null notification, built below O or after an exception, skips startForeground
            // entirely. The same resource id is used here, in onChanged and in onDestroy's cancel,
            // so all three address one notification.
            if (foregroundNotification == null) return;
            int uid = getResources().getInteger(R.integer.stcky_ntf_id);

            notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);

            startForeground(uid, foregroundNotification);
            notificationManager.notify(uid, foregroundNotification);
        }
    }

    private void registerReceivers() {
        for (ReceiverEntry receiver : receivers) {
            // Each receiver is registered once per filter. A single unregisterReceiver call in
            // onDestroy removes all of a receiver's filters.
            for (IntentFilter filter : receiver.filters) {
                registerReceiver(receiver.receiver, filter);
            }
        }
    }

    private Notification buildForegroundNotification2() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannelProvider noticfnChannel = NotificationChannelProvider.getInstance(this);
                NotificationManager notificationManager = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
                // The channel is created before the notification is built, because on O and later
                // a notification must name an existing channel.
                notificationManager.createNotificationChannel(noticfnChannel.getChannel());

                Intent appIntent = InternalIntent.get(this, "mcafee.intent.action.actr");
                // NEW_TASK is required to start an activity from a non-activity context.
                // CLEAR_TASK makes a tap on the notification replace any existing task of that
                // activity.
                appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0 and updates its
                // extras. FLAG_IMMUTABLE stops senders from altering the wrapped intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                        appIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                String text = getString(R.string.sticky_notification_content);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                        noticfnChannel.getChannelId()).setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setContentTitle(getString(R.string.sticky_notification_title)).setContentText(text)
                        .setSmallIcon(R.drawable.action_bar_app_icon_white)
                        .setContentIntent(pendingIntent);

                return builder.build();
            }
        } catch (Exception e) {
            // Any failure while building is logged and turned into null, which callers treat as no
            // notification to show.
            Logger.error(logTag, "Exception occurred in buildForegroundNotification()", e);
        }
        return null;
    }

    @Override
    public void onDestroy() {
        for (ReceiverEntry receiver : receivers) {
            unregisterReceiver(receiver.receiver);
        }
        receivers = null;

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification by the id used to post it, so it does not remain after the
        // service ends.
        notificationManager.cancel(getResources().getInteger(R.integer.stcky_ntf_id));

        ChangeNotifier reg = ChangeNotifier.getInstance(this);
        reg.unregister(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated on every start so that each startForegroundService call is matched by a
        // startForeground call.
        showForegroundNotification();

        int licenseType = ConfigManager.getInstance(this).getIntegerConfig
                (ConfigManager.Configuration.LICENSE_TYPE);


        Intent startIntent = resolveServiceIntent(intent);
        // If any condition fails, the service removes its notification through
        // stopForeground(true), stops, and returns START_NOT_STICKY so the system does not
        // recreate it.
        if (!isAccountActive() || !isUserRegistered()
                || (licenseType != 4)) {

            // Let the requested service stop itself if that was asked for
            if (startIntent != null &&
                    startIntent.hasExtra("intent_name_stop_self") &&
                    startIntent.getBooleanExtra("intent_name_stop_self", false)) {
                // A resolved intent always carries intent_name_stop_self, so this test reduces to
                // whether that extra is true.
                startService(startIntent);
            }

            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        if(startIntent != null) {

            if (Logger.isLoggable(logTag, Log.DEBUG)) {
                Logger.debug(logTag,"Starting service");
            }
            startService(startIntent);

        }

        // START_STICKY lets the system recreate the service after it is killed. A restart may pass
        // a null intent, which resolveServiceIntent turns into null, so nothing is forwarded.
        return START_STICKY;
    }

    @Override
    public void onChanged() {
        // Replaces the posted notification in place by reusing its id, without calling
        // startForeground again. Nothing happens below O or when building fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification foregroundNotification = buildForegroundNotification2();
            if (foregroundNotification != null) {
                int uid = getResources().getInteger(R.integer.stcky_ntf_id);
                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(
                        Context.NOTIFICATION_SERVICE);
                notificationManager.notify(uid, foregroundNotification);
            }
        }
    }

    /**
     * Activation state comes from StateManager and is one of the three checks in onStartCommand.
     */
    public boolean isAccountActive() {
        return StateManager.getInstance(this).isActivated();
    }
}
