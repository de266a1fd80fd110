/*
 * Shows whether GPS is on and when the device location was last tracked, as a report entry. A
 * refresh comes from GPS status events, from a change of the tracked-time preference, and from a
 * change of the secure setting listing allowed location providers. Each refresh goes through
 * `refreshReport`, which updates the title and summary on the UI thread. The listeners are
 * attached in `onStart` and detached in `onStop`. On devices without GPS, `onViewCreated` hides
 * the entry and leaves the location manager and preferences null, so the null checks skip those
 * registrations.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.SecurityReportEntryFragment;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DateUtils2;
import com.intel.android.concurrent.AsyncExecutor;

public class MissingDeviceReportFragment extends SecurityReportEntryFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, GpsStatus.Listener {

    private LocationManager locationManager;
    private SharedPreferences prefs;
    /**
     * Settings changes arrive through the `AsyncExecutor` handler. `refreshReport` moves the work
     * to the UI thread.
     */
    private final ContentObserver locationObserver = new ContentObserver(AsyncExecutor.getHandler()) {
        @Override
        public void onChange(boolean selfChange) {
            refreshReport();
        }
    };

    /**
     * Returns null when no track time is stored (0). Otherwise it returns HTML with a prefix and
     * the formatted date in the safe colour, with the alpha byte masked off for the six-digit hex.
     */
    private String getLastTrackLocationSummary(Context context) {
        String summary = null;
        long time = PolicyManager.sharedInstance(context).getTrackLocationLastTime();
        if (time != 0) {
            String sumText = DateUtils2.formatDateTime(context, time);
            summary = String.format(
                          "<font>%s</font><font color=\"#%06X\">%s</font>",
                          getActivity().getString(R.string.ws_dp_report_lastlocation_prefix),
                          getActivity().getResources().getColor(R.color.text_safe) & 0x00FFFFFF, sumText);
        }
        if (Logger.isLoggable("MissingDeviceReportFragment", Log.DEBUG)) {
            Logger.debug("MissingDeviceReportFragment", "getLastTrackLocationTime  time: " + summary);
        }
        return summary;
    }

    private boolean isGpsEnabled() {
        // Reports GPS as off when the device lacks GPS or the location manager was never obtained,
        // without querying the provider.
        return CommonPhoneUtils.isGpsSupported(getActivity()) &&
               locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * The title and summary are set inside a runnable on the UI thread. `setActivateNowReminder`
     * runs straight away on the calling thread, before that runnable has run.
     */
    private void refreshReport() {
        final Activity acty = getActivity();
        if (acty != null) {
            acty.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The activity is fetched again inside the runnable because the fragment may
                    // have been detached between posting and running.
                    Context context = getActivity();
                    if (context == null || !isEnabled()) {
                        return;
                    }

                    int onoffstrporb = isGpsEnabled() ? R.string.state_on : R.string.state_off;
                    String titleStr = context.getString(R.string.ws_dp_report_gps_prefix) + context.getString(onoffstrporb);
                    setTitle(titleStr);

                    String lastLoc = getLastTrackLocationSummary(context);
                    // A null summary clears the text instead of being passed to `Html.fromHtml`.
                    if (lastLoc == null) {
                        setSummary(lastLoc);
                    }
                    else {
                        setSummary(Html.fromHtml(lastLoc));
                    }

                }
            });
            setActivateNowReminder();
        }

    }

    @Override
    public void onGpsStatusChanged(int event) {
        // Only start, stop and first-fix events refresh the entry. Satellite status updates fall
        // through to the default case and are ignored.
        switch (event) {
        case GpsStatus.GPS_EVENT_FIRST_FIX:
        case GpsStatus.GPS_EVENT_STARTED:
        case GpsStatus.GPS_EVENT_STOPPED:
            Logger.debug("MissingDeviceReportFragment", "onGpsStatusChanged ");
            refreshReport();
            break;
        default:
            break;
        }
    }

    @Override
    public void onLicenseChanged() {
        final Context context = getActivity();
        final boolean uc = User.getBoolean(context, "user_registered");

        if (uc) {
            super.onLicenseChanged();
        }
        else {
            setHidden(true);
        }
    }



    @Override
    public void onResume() {
        super.onResume();
        // Registration can throw `SecurityException` without location permission, or
        // `UnsupportedOperationException` on newer platforms. Either one is logged and the entry
        // works without GPS events.
        if (locationManager != null) {
            try {
                locationManager.addGpsStatusListener(this);
            } catch (SecurityException | UnsupportedOperationException e) {
                Logger.warn("MissingDeviceReportFragment", "", e);
            }
        }
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the tracked-time key in the app config preferences causes a refresh.
        if ("TrackLocationLastTime".equals(key)) {
            if (Logger.isLoggable("MissingDeviceReportFragment", Log.DEBUG)) {
                Logger.debug("MissingDeviceReportFragment", "onSharedPreferenceChanged  key: " + key);
            }
            refreshReport();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }

        if (locationManager != null) {
            try {
                locationManager.addGpsStatusListener(this);
            } catch (SecurityException | UnsupportedOperationException e) {
                Logger.warn("MissingDeviceReportFragment", "", e);
            }
        }

        // The content observer is registered even when GPS is unsupported, because there is no
        // null check guarding this step.
        getActivity().getContentResolver().registerContentObserver(
            Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false,
            locationObserver);
        refreshReport();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        if (locationManager != null) {
            try {
                locationManager.removeGpsStatusListener(this);
            } catch (UnsupportedOperationException e) {
                // Android 12 and later refuse GpsStatus listeners to apps targeting it: none was added
            }
        }
        getActivity().getContentResolver().unregisterContentObserver(locationObserver);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without GPS the entry is hidden and `locationManager` and `prefs` stay null. That keeps
        // `onStart`, `onStop` and `onResume` from registering anything on them.
        if (!CommonPhoneUtils.isGpsSupported(getActivity())) {
            setVisibility(View.GONE);
        }
        else {
            locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
            prefs = getActivity().getSharedPreferences("QuaveVexAppConfig", Context.MODE_PRIVATE);

            // The "next" arrow is hidden when the layout contains one. A missing view is
            // tolerated.
            ImageView imageview =  (ImageView) view.findViewById(R.id.next);
            if (imageview != null) {
                imageview.setVisibility(View.GONE);
            }

            refreshReport();
        }
    }

    @Override
    public boolean takeAction() {
        Activity activity = getActivity();
        if (activity != null) {
            Intent i = new Intent("mcafee.intent.action.main.lock");
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(i);
        }
        return true;
    }

}
