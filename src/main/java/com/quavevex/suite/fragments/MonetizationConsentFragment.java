/*
 * Runs a first-run flow that shows coach marks and then signals the privacy UI, and it listens for
 * license, threat and config changes. onCreate subscribes an observer to the shared event stream.
 * It then either shows a two-page coach mark dialog, setting PRIVACY_UI once the dialog is
 * dismissed, or sets PRIVACY_UI at once when coach marks are disabled or already shown. The
 * observer reacts to PRIVACY_UI by calling refreshConsent and removing itself. Listeners are
 * registered in onStart and removed in onStop; license changes and threat additions or removals
 * all route to refreshConsent.
 */
package com.quavevex.suite.fragments;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenrivio.android.config.ConfigLoader;
import com.zenrivio.android.config.ConfigValue;
import com.intel.android.debug.Tracer;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseRegistrar;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.mmsevent.Event;
import com.ixsarix.mmsevent.EventDispatcher;
import com.quavevex.suite.coachmark.CoachMarkDialog;

import java.util.ArrayList;
import java.util.List;

public class MonetizationConsentFragment extends BaseFragment implements ConfigValue.OnChangedListener,
        LicenseListener, ThreatMgr.ThreatObserver {

    @Override
    public void onResume() {
        super.onResume();
        Tracer.d("MonetizationConsentFragment", "onResume");
    }

    @Override
    public void onCustomActivityResult(int requestCode, int resultCode, Intent data) {
        super.onCustomActivityResult(requestCode, resultCode, data);
        if (Tracer.isLoggable("MonetizationConsentFragment", Log.DEBUG))
            Tracer.d("MonetizationConsentFragment", "onCustomActivityResult, requestCode = " + requestCode);
        // Only request 1002 coming back as RESULT_CANCELED closes the hosting activity, and only
        // when that activity is a BaseActivity; any other result gets only the base handling.
        if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_CANCELED) {

                Activity activity = getActivity();
                if (activity != null && activity instanceof BaseActivity) {
                    activity.finish();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // observeForever keeps the observer active regardless of lifecycle, so it must be removed
        // explicitly: either by itself after PRIVACY_UI or in onDestroy.
        EventDispatcher.getInstance().getEventData().observeForever(privacyEventObserver);

        // Both conditions must hold: coach marks are enabled in config and they are not yet
        // recorded as shown.
        if (ConfigManager.getInstance(getActivity()).isCoachMarkEnabled() &&
                !StateManager.getInstance(getActivity()).isCoachMarkShown() ) {

            List<Integer> drawableIds = new ArrayList<>();
            drawableIds.add(R.layout.coachmark_view1);
            drawableIds.add(R.layout.coachmark_view2);
            CoachMarkDialog coachMarks = new CoachMarkDialog(getActivity(), drawableIds);
            coachMarks.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialog.dismiss();
                    // Recording the flag on dismissal keeps the coach marks from appearing again
                    // on later creations; the event set next is the one the observer waits for.
                    StateManager.getInstance(getActivity().getApplicationContext()).setCoachMarkShown(true);
                    Tracer.d("MonetizationConsentFragment", "called checkCoachMarkObserver by setOnDismissListenertrue");
                    EventDispatcher.getInstance().getEventData().setValue(Event.PRIVACY_UI);
                }
            });
            coachMarks.show();
        } else {
            // LiveData setValue must be called on the main thread, which onCreate runs on.
            EventDispatcher.getInstance().getEventData().setValue(Event.PRIVACY_UI);
        }
    }

    @Override
    public void onDestroy() {
        // Removes the observer in case PRIVACY_UI never arrived; LiveData ignores removal of an
        // observer that is already gone.
        EventDispatcher.getInstance().getEventData().removeObserver(privacyEventObserver);
        super.onDestroy();
    }

    @Override
    public void onConfigChanged(ConfigValue config, String key) {

    }

    @Override
    public void added(Threat theThreat) {
        refreshConsent();
    }

    @Override
    public void changed(Threat oldThreat, Threat newThreat) {

    }

    @Override
    public void removed(Threat theThreat) {
        refreshConsent();
    }

    @Override
    public List<String> getCaredContentTypes() {
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        registerListeners();
    }

    /**
     * Method to register the listeners for Config, Scanner and License Changes. These listeners
     * will be called whenever there is a change. They are unregistered in onStop.
     */
    private void registerListeners() {
        new LicenseRegistrar(getContext()).registerListener(this);
        // The threat observer is registered only when getVsmMgr returns a manager; the license and
        // config listeners are registered unconditionally.
        ThreatMgr manager =
                (ThreatMgr) VirusScanMgr.getInstance(getContext()).getVsmMgr("sdk:ThreatMgr");
        if (manager != null) {
            manager.registerThreatChangeObserver(this);
        }
        ConfigLoader loader = new ConfigLoader(getContext());
        ConfigValue config = (ConfigValue) loader.get("datam.cfg");
        config.registerListener(this);
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop, in the reverse order of registering after
        // super.onStart.
        unregisterListeners();
        super.onStop();
    }

    /**
     * Called to unregister all configured listeners.
     *
     * @see #registerListeners()
     */
    private void unregisterListeners() {
        // this is the license registrar...
        new LicenseRegistrar(getContext()).unregisterListener(this);
        // scan manager....
        ThreatMgr manager =
                (ThreatMgr) VirusScanMgr.getInstance(getContext()).getVsmMgr("sdk:ThreatMgr");
        if (manager != null) {
            manager.unregisterThreatChangeObserver(this);
        }
        // config...
        ConfigLoader loader = new ConfigLoader(getContext());
        ConfigValue config = (ConfigValue) loader.get("datam.cfg");
        config.unregisterListener(this);
    }

    @Override
    public void onLicenseChanged() {
        refreshConsent();
    }

    private void refreshConsent() {

    }

    private final Observer<Event> privacyEventObserver = new Observer<Event>() {
        @Override
        public void onChanged(Event event) {
            // Any other event is ignored and leaves the observer subscribed.
            if (event == Event.PRIVACY_UI) {
                refreshConsent();
                EventDispatcher.getInstance().getEventData().removeObserver(privacyEventObserver);
            }
        }
    };
}
