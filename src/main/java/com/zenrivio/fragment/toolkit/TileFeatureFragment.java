/*
 * Turns a tile into the entry point for a licensed feature. It reads the licence and a status
 * provider, redraws the tile to match, and on click either fixes what blocks the feature or starts
 * activation, renewal or purchase. Subclasses supply the title, icon, feature key and disabled
 * intent, and onInflate and onInitializeAttributes copy these and the layout attributes into
 * fields. onStart registers a local dismiss receiver and a licence listener and then refreshes;
 * licence changes and onStop refresh again through refreshTile, which rereads the licence, asks
 * the status provider and passes the status to refreshTileView. Clicks reach
 * handleClickPrerequisite from the click handling in TileFragment.
 */
package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseRegistrar;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.utils.AccessEnabler;
import com.zenrivio.utils.TileInfoProvider;
import com.zenrivio.utils.TileRegistry;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

public abstract class TileFeatureFragment extends TileFragment implements LicenseListener, TileInfoProvider {

    public abstract String getDisabledIntent(Context ctx);
    public abstract CharSequence getTitle(Context ctx);
    public abstract int getIconRes(Context ctx);

    public abstract FeatureCategory getCategory();
    public abstract String getFeatureKey(Context ctx);
    public abstract int getBackgroundRes(Context ctx);
    public abstract boolean requiresPremium();

    /**
     * True only when the feature is neither enabled nor activated: enabled=false and
     * activated=false give true, and any other pair gives false. This decides whether the set-up
     * subtext is shown, both at initialisation and on each redraw.
     */
    private boolean isActionable(TileStatusProvider.Status status) {
        return !status.enabled && !status.activated;
    }

    @Override
    public BaseFragment asBaseFragment() {
    	return this;
    }

    @Override
    public String getFeatureTitle() {
        return getFeatureName();
    }

    /**
     * The feature's name in reports: the tile's title unless a subclass names it.
     */
    public String getFeatureName() {
        // String.valueOf turns a null title into the text "null" rather than failing, so reports
        // and the payment trigger label always get a string.
        return String.valueOf(tileTitle);
    }

    /**
     * Reads from the licence whether the tile's feature (the one its disabled intent names) is on.
     */
    protected void updateFeatureState(Context ctx) {
        // Reads the intent stored by cacheDisabledIntent, so that must run first; until this runs,
        // featureAvailable keeps its default of true.
        featureAvailable = new LicenseRegistrar(ctx).isFeatureEnabled(cachedDisabledIntent);
    }

    @Override
    protected boolean isFeatureEnable() {
        return featureAvailable;
    }

    /**
     * A tile whose feature is off stays clickable (the click leads to activation or purchase);
     * its view is shown as not activated.
     */
    protected void setDisabled(boolean disabled) {
        View view = getView();
        if (view != null) {
            view.setActivated(!disabled);
        }
    }

    /**
     * Returns null for a feature that isn't premium, so callers must check. For a premium one the
     * bundle carries the key and a fixed post-activation action.
     */
    protected Bundle buildPremiumBundle(String featureKey) {
        Bundle premiumBundle = null;
        if (isPremiumFeature()) {
            premiumBundle = new Bundle();
            premiumBundle.putString("premium_feature_key", featureKey);
            premiumBundle.putString("action_after_activation", "mcafee.intent.action.PremiumFeatureAction");
        }
        return premiumBundle;
    }

    protected Bundle buildActivationBundle(String featureKey, String actionAfterActivation) {
        // For a premium feature the caller's actionAfterActivation is ignored and the premium
        // action from buildPremiumBundle is kept; otherwise a fresh bundle holds only the given
        // action.
        Bundle activationBundle = buildPremiumBundle(featureKey);
        if (activationBundle == null) {
            activationBundle = new Bundle();
            activationBundle.putString("action_after_activation", actionAfterActivation);
        }
        return activationBundle;
    }

    @Override
    public boolean isLocalOnly() {
        return false;
    }

    @Override
    public TileInfoProvider.TileInfo createTileInfo() {
        return new TileInfoProvider.TileInfo("", "", "");
    }

    private void trackPaymentFlow(String trigger) {
        ReportManager report = new ReportManagerDelegate(getActivity());
        // Nothing is reported when the report manager says it is unavailable; every field of the
        // event is fixed except the trigger.
        if(report.isAvailable()) {
            Report event = ReportBuilder.build("event");
            //Event
            event.putField("event","payment_flow_trigger");
            //Feature
            event.putField("feature","Payment");
            //Category
            event.putField("category","Payment");
            //Action
            event.putField("action","Payment Triggered");
            //Trigger
            event.putField("trigger", trigger);
            //interactive
            event.putField("interactive",String.valueOf(true));
            //userInitiated
            event.putField("userInitiated",String.valueOf(true));
            //desired
            event.putField("desired",String.valueOf(true));
            report.report(event);
        }
    }

    @Override
    protected boolean handleClickPrerequisite() {
        // Starts as true, so a null status or a configuration that skips activation consumes the
        // click, and TileFragment.onClick then does not call takeAction.
        boolean handled = true;
        // feature status
        TileStatusProvider.Status status = getStatusProvider().getStatus(this);
        if (status != null) {
            Context ctx = getContext();
            CharSequence title = getTitle(ctx);
            if (Logger.isLoggable("TileFeatureFragment", Log.DEBUG)) Logger.debug( "TileFeatureFragment", "take prerequisite action on tile " + title + ", status = " + status);
            // pre requests
            if (status.enabled) {
                if (status.missingPermission) {
                    // missing permission(s), collect for feature
                    getTileHelper().requestMissingPermissions();
                } else if (status.accessDisabled) {
                    // take action to enable access to the feature
                    ((AccessEnabler) this).getAccessRequester().request();
                } else {
                    // Enabled with nothing missing: returning false lets the normal tile action
                    // run.
                    handled = false;
                }
            } else if (!ConfigManager.getInstance(ctx).shouldSkipActivation()) {
                // The action is chosen in order: not activated leads to phone activation,
                // activated but expired to the premium action, and otherwise getDisabledAction,
                // which falls back to the purchase intent's action.
                String action = null;
                if (!status.activated) {
                    action = QuaveVexIntents.ACTIVATE_PHONE.toString();
                } else if (status.expired) {
                    action = "mcafee.intent.action.PremiumFeatureAction";
                } else {
                    action = getDisabledAction(ctx);
                }
                
                // the tile leads to the purchase flow
                if (TextUtils.equals(action, CommonPhoneUtils.getPurchaseIntent(getContext()).getAction())) {
                    trackPaymentFlow("Premium Feature - " + getFeatureName());
                }
                
                // Each alternative runs only if the previous one is false. First the action is
                // started as an activity; failing that, a non-repeatable fragment whose target is
                // already running counts as handled; otherwise the disabled fragment is started.
                // If all three are false, the normal tile action runs.
                handled = startActivity(action)
                        || !mAttrFragmentRepeatable && isTargetFragmentRunning()
                        || startFragment(disabledFragmentName, mAttrFragmentContainerView, mAttrFragmentTag);
            }
        }
        return handled;
    }

    @Override
    protected void onInitializeAttributes(Context ctx) {
        // super runs first so TileFragment fills in the default layout. cacheDisabledIntent must
        // precede updateFeatureState, which reads the cached intent.
        super.onInitializeAttributes(ctx);
        
        cacheDisabledIntent(ctx);
        updateFeatureState(ctx);
        tipText = "";
        // getDisabledAction keeps a non-null action taken from the layout attribute and otherwise
        // uses the purchase intent's action, so an XML value already read is not discarded.
        disabledIntentAction = getDisabledAction(ctx);
        tileTitle = getTitle(ctx);
        tileIconRes = getIconRes(ctx);
        tileTip = getDefaultTip(ctx); 
        mAttrIntent = getFeatureKey(ctx);
        tipIconRes = getBackgroundRes(ctx);
        requiresPremium = requiresPremium();
        tileBackgroundRes = R.drawable.bg_tile;
        tileHelper = getTileHelper();
        statusProvider = getStatusProvider();
        category = getCategory();
        // The subtext starts visible only for a tile that is neither enabled nor activated;
        // refreshTileView recomputes this on each redraw.
        showSubtext = isActionable(statusProvider.getStatus(this));
    }

    @Override
    public void onInflate(Context ctx, AttributeSet attrs, Bundle args) {
        super.onInflate(ctx, attrs, args);
       
        // Only the three disabled-state attributes are read; attributes absent from the XML leave
        // their fields at the defaults.
        TypedArray a = android.content.wrapper.TypedArrayWrapper.wrap(ctx.obtainStyledAttributes(attrs, R.styleable.FeatureFragment));
        final int N = a.getIndexCount();
        for (int i = 0; i < N; i++) {
            int index = a.getIndex(i);
            if (index == R.styleable.FeatureFragment_disabledIcon) {
                disabledIconRes = a.getResourceId(index, 0);
            } else if (index == R.styleable.FeatureFragment_disabledIntent) {
                disabledIntentAction = a.getString(index);
            } else if (index == R.styleable.FeatureFragment_disabledFragment) {
                disabledFragmentName = a.getString(index);
            }
        }
        a.recycle();
       
        try {
            // Registration needs a disabled intent cached earlier and autoRefresh set by a
            // subclass. Any exception is logged at debug level and swallowed, so inflation
            // continues.
            if (cachedDisabledIntent != null && autoRefresh) {
                TileRegistry.register(cachedDisabledIntent, isLocalOnly(), supportsBadge(), supportsCustomView(), getClass().getName());
            }
        } catch (Exception e) {
            Logger.debug("TileFeatureFragment","error", e);
        }
    }

    protected void updatePremiumBadge(boolean update) {
        final Activity act = getActivity();
        // Skipped unless the fragment is added and has both a view and an activity.
        if (isAdded() && getView() != null && act != null) {
            View badgePremiumView = getView().findViewById(R.id.tile_premium);
            View rootView = getView();
            final Context ctx = act.getApplicationContext();
            if (badgePremiumView != null) {
                if (ConfigManager.getInstance(ctx).isFeatureEnabled(1)) {
                    if (update) {
                        // walks up the parent fragments until a premium one is found
                        for (FragmentHolder support = getParentFragmentEx(); support != null
                                && (!(support.get() instanceof BaseFragment)
                                        || !((BaseFragment) support.get()).isPremiumFeature());
                                support = support.get() instanceof FragmentEx
                                        ? ((FragmentEx) support.get()).getParentFragmentEx() : null) {
                        }
                    }
                } else {
                    // hide the premium badge
                    badgePremiumView.setVisibility(View.INVISIBLE);
                    // Resource 0 removes the root's background entirely, and INVISIBLE above keeps
                    // the badge's space in the layout.
                    rootView.setBackgroundResource(0);
                }
            }
        }
    
    }

    @Override
    public boolean supportsTipIcon() {
        return false;
    }

    @Override
    public boolean supportsBadge() {
        return false;
    }

    @Override
    public boolean supportsCustomView() {
        return false;
    }

    @Override
    public TileInfoProvider.TileHelper getTileHelper() {
        if (tileHelper == null) {
            tileHelper = new TileInfoProvider.TileHelper(this);
        }
        return tileHelper;
    }

    @Override
    public void performTileClick() {
        onClick(getView());
    }

    /**
     * Subclasses override these two to supply a state-dependent text; the defaults return the
     * fields as they stand after initialisation.
     */
    protected CharSequence getDefaultTip(Context ctx) {
        return tileTip;
    }
    
    protected CharSequence getDefaultSubtext(Context ctx) {
        return tipText;
    }

    protected int getTileBackground(Context ctx) {
        // Uses the disabled icon from the layout when one was given. 0 means none, so the normal
        // icon is shown.
        return (disabledIconRes == 0)? tileIconRes : disabledIconRes;
    }

    protected String getDisabledAction(Context ctx) {
        return (disabledIntentAction == null)
            ? CommonPhoneUtils.getPurchaseIntent(ctx).getAction()
            : disabledIntentAction;
    }

    /**
     * Maps the status to a tip and a remind mark. Enabled and unblocked shows the default tip
     * without the reminder, and enabled but missing permission or access shows the matching hint
     * with it. Not enabled shows "activate now" with the reminder, or else an expired notice or
     * the default subtext without it. Every not-enabled case uses getTileBackground for the icon.
     */
    protected void refreshTileView(View rootView, TileStatusProvider.Status status) {
        boolean activate = false;
        boolean remind = true;
        CharSequence tip = null;
        Context ctx = getContext();
        setDisabled(!isFeatureEnable());
        // The expired flag is passed as the badge's update request.
        updatePremiumBadge(status.expired);
        setTitle(getTitle(ctx));
        setSubtextVisible(isActionable(status));
        if (status.enabled) {
            setIconRes(getIconRes(ctx));
            if (status.missingPermission) {
                tip = getString(R.string.missing_permission);
            } else if (status.accessDisabled) {
                tip = getString(R.string.enable_access_to_this_feature);
            } else {
                tip = getDefaultTip(ctx);
                remind = false;
            }
        } else {
            if (!status.activated) {
                // not activated yet
                tip = ctx.getString(R.string.activate_now);
                activate = true;
            } else if (status.expired) {
                // Masking with 0xFFFFFF drops the alpha byte so that %06X yields six hex digits
                // for the font colour; for example, 0xFF336699 becomes 336699.
                tip = Html.fromHtml(String.format("<font color=\"#%06X\">%s</font>", 
                    ctx.getResources().getColor(R.color.subtext_disabled_feature) & 0xFFFFFF, 
                    ctx.getString(R.string.feature_expired_subtext)));
            } else {
                tip = getDefaultSubtext(ctx);
            }
            setIconRes(getTileBackground(ctx));
            // Among the not-enabled states, only the not-activated one keeps the reminder.
            remind = activate;
        }

        if (Logger.isLoggable("TileFeatureFragment", Log.INFO) && !TextUtils.isEmpty(tip)) Logger.info( "TileFeatureFragment", "Tile " + getTitle(ctx) + ", tip = " + tip);
        setTipText(tip);
        setTipRemind(remind);
    }


    private TileInfoProvider.TileHelper tileHelper;
    /**
     * Null until a non-empty disabled intent is found; later empty results keep the previous
     * value.
     */
    private String cachedDisabledIntent;
    /**
     * Defaults to true, so the tile counts as available before the licence is first read.
     */
    private boolean featureAvailable = true;
    protected boolean autoRefresh;
    private TileStatusProvider statusProvider;
    private FeatureCategory category;
    protected int disabledIconRes = 0;
    protected String disabledIntentAction = null;
    protected String disabledFragmentName = null;
    protected CharSequence tipText = null;
    /**
     * Registered in onStart and unregistered in onStop, so dismiss requests only act while the
     * fragment is started. It closes the dialog only when one is set and showing.
     */
    private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Logger.isLoggable("TileFeatureFragment", Log.DEBUG)) Logger.debug( "TileFeatureFragment", "Local Receiver receive :" + intent.getAction() );
            if("com.quavevex.suite.fragments.DISMISS_DIALOG".equals(intent.getAction())) {
                if(dialog!=null && dialog.isShowing()) {
                    dialog.dismiss();                
                }
            }
        }
     };
     private Dialog dialog;
    

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter intentAction = new IntentFilter();
        intentAction.addAction("com.quavevex.suite.fragments.DISMISS_DIALOG");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(dismissReceiver, intentAction);
        // The licence listener stays registered until onDestroy, so licence changes after onStop
        // still reach refreshOnUiThread; refreshTile then does nothing without a view or activity.
        new LicenseRegistrar(getActivity()).register(this);
        refreshOnUiThread();
    }

    protected void cacheDisabledIntent(Context context) {
        // An empty or null result leaves any earlier cached value in place.
        String disabledAction = getDisabledIntent(context);
        if (!TextUtils.isEmpty(disabledAction)) {
            this.cachedDisabledIntent = disabledAction;
        }
    }


    /**
     * Rereads the intent and the licence and returns the fresh availability; refresh below does
     * the same without returning it. Neither redraws the tile.
     */
    public boolean refreshAndCheck(Context act) {
        cacheDisabledIntent(act);
        updateFeatureState(act);
        return isFeatureEnable();
    }

    public void refresh(Context act) {
        cacheDisabledIntent(act);
        updateFeatureState(act);
    }

    @Override
    public void refreshOnUiThread() {
        // Without an activity nothing is posted; the redraw is posted to the UI thread because it
        // changes views.
        final Activity act = getActivity();
        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshTile();
                }
            });
        }
    }

    public void refreshTile() {
        final FragmentActivity act = getActivity();
        View view = getView();
        // Skipped without an activity, a view, or isAdded(); a null status also skips the update.
        if (act != null && view != null && isAdded()) {
            // The licence is reread first, so setDisabled in refreshTileView works from current
            // availability.
            updateFeatureState(act);
            TileStatusProvider.Status status = getStatusProvider().getStatus(this);
            if (status != null) {
                if (Logger.isLoggable("TileFeatureFragment", Log.DEBUG)) Logger.debug( "TileFeatureFragment", "refresh tile " + getTitle(act) + " status = " + status);
                refreshTileView(view, status);
            }
        }

    }

    public TileStatusProvider getStatusProvider() {
        // Created lazily, so the click and refresh paths work even before onInitializeAttributes
        // stores it; getTileHelper does the same for the helper.
        if (statusProvider == null) {
            statusProvider = new TileStatusProvider();
        }
        return statusProvider;
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(dismissReceiver);
        getTileHelper().onHostStop();
        // Redraws the tile with the licence reread after the receiver has been removed.
        refreshTile();
    }

    @Override
    public void onResume() {
        super.onResume();
        getTileHelper().onHostShown();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode,resultCode,data);
        // Results are forwarded to the tile helper, which also issued the permission request in
        // handleClickPrerequisite.
        getTileHelper().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLicenseChanged() {
        // The licence decides what the tile shows, so it is redrawn.
        refreshOnUiThread();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onStart.
        new LicenseRegistrar(getActivity()).unregister(this);
    }
}
