package com.zenrivio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.intel.android.service.ServiceManager;
import com.zenrivio.android.siteadvisor.service.SiteAdvisorManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.wifiprotection.ARPTableMonitor;
import com.zenrivio.wifiprotection.MonitorNetwork;
import com.zenrivio.wifiprotection.OpenWiFiIdentifier;
import com.zenrivio.wsstorage.ConfigManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The try behind the licence check for the web and Wi-Fi protection tests: the app as the
 * manifest starts it, for a user who accepted the EULA and holds a licence (set by code, as the
 * tests may); Android's side of what they do: the services it runs, the accessibility service the
 * user turns on, the browser's address bar, the Wi-Fi connection.
 */
public final class WebTry {
    /** The app's services started and not stopped, by class name (Android keeps them). */
    private static final Map<String, Service> sServices = new HashMap<>();
    /** The id of each service's last start, as Android numbers them. */
    private static final Map<Service, Integer> sLastStart = new HashMap<>();
    private static int sStartId;
    private static MMSAccessibilityService sAccessibility;

    private WebTry() {
    }

    /**
     * The application the framework runs in, licensed, with web protection started (its service
     * running): the framework is process-wide, so after an earlier test it is that test's app.
     */
    public static Application licensed() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ServiceManager.getInstance(app).waitInitialization();
        // Wi-Fi protection's services and process-wide state an earlier test's app left (its
        // context, its scan and question counters) would serve this app as the old one.
        final Service wifi = sServices.remove(OpenWiFiIdentifier.class.getName());
        if (null != wifi) {
            for (String receiver : new String[] {"mWiFiProtectionDisable", "mArpIssueDetected"}) {
                LocalBroadcastManager.getInstance(wifi).unregisterReceiver(ReflectionHelpers.getField(wifi, receiver));
            }
            wifi.onDestroy();
        }
        sServices.remove(MonitorNetwork.class.getName());
        final Application running = ReflectionHelpers.getField(ServiceManager.getInstance(app), "context");
        for (Application in : apps(running)) {
            ((android.app.AlarmManager) in.getSystemService(Context.ALARM_SERVICE)).cancel(android.app.PendingIntent.getService(
                    in, 0, new Intent(in, MonitorNetwork.class), android.app.PendingIntent.FLAG_UPDATE_CURRENT));
        }
        ReflectionHelpers.setStaticField(OpenWiFiIdentifier.class, "mScanRunning", false);
        ReflectionHelpers.setStaticField(OpenWiFiIdentifier.class, "mRegisterBroadcast", true);
        ReflectionHelpers.setStaticField(OpenWiFiIdentifier.class, "mArpIssueCounter", 0);
        ReflectionHelpers.setStaticField(ARPTableMonitor.class, "mArpIssueCounter", 0);
        if (!new LicenseManagerDelegate(app).isFeatureEnabled("sa") || !new LicenseManagerDelegate(app).isFeatureEnabled("wp")) {
            RegPolicyManager.getInstance(app).setEULAAcceptance(true);
            ConfigManager.getInstance(app).setSubscriptionInformation(4, 0, 0L, System.currentTimeMillis(), false);
        }
        until(running, () -> null != SiteAdvisorManager.getInstance());
        // the components take the licence change on the executor's thread
        final int[] steps = {0};
        until(running, () -> 20 < ++steps[0]);
        return running;
    }

    /** Lets the looper's clock, the background threads and the services started run until it holds. */
    public static boolean until(Application running, Callable<Boolean> condition) throws Exception {
        for (int step = 0; step < 100; step++) {
            runServices(running);
            if (condition.call()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return condition.call();
    }

    /**
     * The next activity started: by the running app's context (its instrumentation records it), or
     * by a screen of this test.
     */
    public static Intent nextStartedActivity(Application running) {
        for (Object instrumentation : instrumentations(running)) {
            final Intent next = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivity");
            if (null != next) {
                return next;
            }
        }
        return null;
    }

    /** Starts the activity of the intent, as Android does, and lets its looper run. */
    public static <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        final ActivityController<T> activity = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the services started (created once, each start handed on) and destroys those stopped. */
    public static void runServices(Application running) {
        // a service that stopped itself after its last start (on its own thread) is destroyed
        for (String name : new java.util.ArrayList<>(sServices.keySet())) {
            if (stoppedItself(sServices.get(name))) {
                sServices.remove(name).onDestroy();
            }
        }
        for (Object shadow : instrumentations(running)) {
            runServices(running, shadow);
        }
    }

    /** Whether the service stopped itself (stopSelf(), or stopSelf(id) with its last start's id). */
    private static boolean stoppedItself(Service service) {
        return shadowOf(service).isStoppedBySelf()
                && (0 == shadowOf(service).getStopSelfId() || sLastStart.get(service) == shadowOf(service).getStopSelfId());
    }

    private static void runServices(Application running, Object shadow) {
        for (Intent intent; null != (intent = ReflectionHelpers.callInstanceMethod(shadow, "getNextStartedService")); ) {
            final ResolveInfo info = running.getPackageManager().resolveService(intent, 0);
            if (null == info) {
                continue;
            }
            Service service = sServices.get(info.serviceInfo.name);
            if (null == service) {
                service = Robolectric.buildService(ReflectionHelpers.loadClass(WebTry.class.getClassLoader(),
                        info.serviceInfo.name).asSubclass(Service.class), intent).create().get();
                sServices.put(info.serviceInfo.name, service);
            }
            ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
            ReflectionHelpers.setField(shadowOf(service), "stopSelfId", 0);
            sLastStart.put(service, ++sStartId);
            service.onStartCommand(intent, 0, sStartId);
            if (stoppedItself(service)) {
                sServices.remove(info.serviceInfo.name).onDestroy();
            }
        }
        for (Intent intent; null != (intent = ReflectionHelpers.callInstanceMethod(shadow, "getNextStoppedService")); ) {
            final Service service = sServices.remove(intent.getComponent().getClassName());
            if (null != service) {
                service.onDestroy();
            }
        }
    }

    public static boolean isRunning(Class<? extends Service> service) {
        return sServices.containsKey(service.getName());
    }

    /** The user turns the app's accessibility service on: the system binds it and tells it. */
    public static void accessibilityOn(Application running) {
        Settings.Secure.putInt(running.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(running.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                running.getPackageName() + "/" + MMSAccessibilityService.class.getName());
        if (null == sAccessibility) {
            sAccessibility = Robolectric.buildService(MMSAccessibilityService.class).create().get();
            ReflectionHelpers.callInstanceMethod(sAccessibility, "onServiceConnected");
        }
    }

    /** The user turns the app's accessibility service off: the system unbinds it. */
    public static void accessibilityOff(Application running) {
        Settings.Secure.putInt(running.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0);
        if (null != sAccessibility) {
            sAccessibility.onUnbind(new Intent());
            sAccessibility.onDestroy();
            sAccessibility = null;
        }
    }

    /** The browser's address bar shows the URL: the accessibility event of that text change. */
    public static void visit(String url) {
        final AccessibilityNodeInfo bar = AccessibilityNodeInfo.obtain();
        bar.setPackageName("com.android.chrome");
        bar.setViewIdResourceName("com.android.chrome:id/url_bar");
        bar.setText(url);
        bar.addAction(AccessibilityNodeInfo.ACTION_FOCUS);
        final AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
        event.setPackageName("com.android.chrome");
        Shadow.<ShadowAccessibilityRecord>extract(event).setSourceNode(bar);
        sAccessibility.onAccessibilityEvent(event);
    }

    /**
     * The device joins the Wi-Fi network (open unless secured), or leaves it (ssid null), and
     * Android sends the connectivity change to the manifest's receivers. The device's state shows
     * in the running app and in this test's app alike.
     */
    public static void wifi(Application running, String ssid, String bssid, boolean secured) {
        final Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        if (null == ssid) {
            change.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        }
        for (Application app : apps(running)) {
            final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            final WifiInfo info = ShadowWifiInfo.newInstance();
            NetworkInfo network = null;
            if (null != ssid) {
                final WifiConfiguration saved = new WifiConfiguration();
                saved.SSID = "\"" + ssid + "\"";
                saved.allowedKeyManagement.set(secured ? WifiConfiguration.KeyMgmt.WPA_PSK : WifiConfiguration.KeyMgmt.NONE);
                shadowOf(info).setSSID(ssid);
                shadowOf(info).setBSSID(bssid);
                shadowOf(info).setNetworkId(wifi.addNetwork(saved));
                network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            }
            shadowOf(wifi).setConnectionInfo(info);
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(change);
    }

    /** The Wi-Fi network's gateway (an IPv4 address, its first byte lowest). */
    public static void gateway(Application running, int address) {
        final android.net.DhcpInfo dhcp = new android.net.DhcpInfo();
        dhcp.gateway = address;
        for (Application app : apps(running)) {
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        }
    }

    /** The running app and this test's app (the same one in the first test of the process). */
    public static java.util.Set<Application> apps(Application running) {
        return new java.util.LinkedHashSet<>(java.util.Arrays.asList(running, RuntimeEnvironment.getApplication()));
    }

    /**
     * The records of the running app's instrumentation and of this test's app (the manifest's
     * receivers run in this test's app).
     */
    private static java.util.Set<Object> instrumentations(Application running) {
        final java.util.Set<Object> shadows = new java.util.LinkedHashSet<>();
        for (Application app : apps(running)) {
            final Object thread = ReflectionHelpers.getField(app.getBaseContext(), "mMainThread");
            shadows.add(shadowOf(((android.app.ActivityThread) thread).getInstrumentation()));
        }
        return shadows;
    }
}
