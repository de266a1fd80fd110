/*
 * Displays one detected threat on a details screen and runs the user's remove, keep (trust) or
 * quarantine choice through the ThreatMgr. Threats arrive in one of two ways. showThreat and
 * show(Activity) set the shared static threat and start the activity directly. show(Context)
 * instead queues the threat in a static list, which a background launcher thread serves. The
 * launcher opens the screen when no threat is shown; if the queue grows while one is shown, it
 * requeues that threat and finishes the screen so the newest arrival replaces it. onCreate and
 * onDestroy wake the launcher through a shared monitor, and onResume fills the views from the
 * threat's type, metadata and cached reputation.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.cloudscan.mc20.AppReputation;
import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.cloudscan.mc20.RatingURL;
import com.zenrivio.cloudscan.mc20.ReputationDesc;
import com.zenrivio.cloudscan.mc20.TrustReputation;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.utils.LogUtils;
import com.zenrivio.vsm.VSMGlobalObserver;
import com.zenrivio.vsm.common.ThreatParser;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsm.config.VsmGlobal;
import com.zenrivio.vsm.core.util.PackageUtils;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsmandroid.sysbase.ActivityEx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shows the details of a detected threat and lets the user remove, keep or quarantine it.
 */
public class AlertDetails extends ActivityEx implements ThreatMgr.ThreatObserver {

    private static final String TAG = "AlertDetails";
    
	/**
	 * Queue of threats waiting for the screen. show(Context) inserts at the front, so index 0 is
	 * the newest arrival. addInfectedObj, getLatestThreat and the launcher's checks all access it
	 * while holding OBJ_LIST_SYNC.
	 */
	private static final ArrayList<Threat> sThreatList = new ArrayList<Threat>();
	private static Object OBJ_LIST_SYNC = new Object();
	/**
	 * The created screen instance. onCreate sets it and onDestroy clears it, both under
	 * ACTIVE_ALERT_SYNC, so the launcher can finish it when newer threats are queued.
	 */
	private static AlertDetails sActiveAlert = null;
	private static Object ACTIVE_ALERT_SYNC = new Object();
	/**
	 * Threat the screen shows or is about to show. It is static so callers and the launcher can
	 * set it before the activity exists. The launcher reads null as "no screen up" and then starts
	 * one for the next queued threat.
	 */
	private static Threat mAlertedThreat = null;
	/**
	 * Reputation fetched at the same time as mAlertedThreat is set; updateAppContent and ExpandUrl
	 * read it for descriptions and risky URLs.
	 */
	private static TrustReputation mRep = null;
	/**
	 * Set in the launcher's constructor and cleared when its run loop ends. It is read and written
	 * only through class-synchronized accessors.
	 */
	private static boolean mIsThreadLaunched = false;
	/**
	 * Monitor the launcher waits on between passes; onCreate and onDestroy notify it so the
	 * launcher reacts without waiting out its timeout.
	 */
	private static Object THREAD_ACTIVITY_SYNC = new Object();
	/**
	 * True while the risky URL rows are shown; showUrls re-expands after rebuilding when this is
	 * set.
	 */
	private boolean mUrlExpanded = false;
    /**
     * Child count of url_desc_layout before expanded URL rows were appended; removeExpandedUrls
     * trims back to this count.
     */
    private int mUrlViewCount = 0;
    private Context mContext = null;

	@Override
	public List<String> getCaredContentTypes() {
		return null;
	}

	@Override
	public void added(Threat threat) {
	}

	@Override
	public void changed(Threat oldThreat, Threat newThreat) {

	}

	/**
	 * Restores the alerted threat from the Holder handed back by the base class. When no holder
	 * comes back, the static mAlertedThreat is left unchanged.
	 */
	@Override
	protected ActivityEx.SavedInstance loadConfigurationChangegState() {
		Logger.debug(TAG, "loadConfigurationChangegState ");
		Holder holder = (Holder) super.loadConfigurationChangegState();

		if (holder != null)
			mAlertedThreat = holder.m_objInfo;
		return holder;
	}

	/**
	 * Packs the current static threat into a Holder so loadConfigurationChangegState can put it
	 * back later.
	 */
	@Override
	protected ActivityEx.SavedInstance createSavedInstance() {
		Logger.debug(TAG, "createSavedInstance ");
		Holder holder = new Holder();
		holder.m_objInfo = mAlertedThreat;
		return holder;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "CREATE: " + this);
		}
		mContext = getApplicationContext();
		
		if(!canCreate(savedInstanceState)){
		    Logger.warn(TAG, "Return from canCreate.");
		    return;
		}

		// If starting activity with infected object is null.
		if (mAlertedThreat == null) {
			finish();
		}

		setContentView(R.layout.threat_detatils);

		// Published under the lock so the launcher thread can finish this screen when newer
		// threats are queued.
		synchronized (ACTIVE_ALERT_SYNC) {
			sActiveAlert = this;
		}

		// Wakes the launcher waiting in alertActivityWait so its next pass sees the screen exists.
		alertActivityNotify();
		
		if (Customization.getInstance(mContext)
				.isFeatureEnabled(
						Customization.CustomizedFeature.FEATURE_SHOW_SUB_TITLE)) {
			CharSequence str = getTitle();				
			setTitle(str + " :: "+ getString(R.string.vsm_str_alert_details));
		}

        // mContext comes from getApplicationContext above; reporting is skipped only when that
        // returned null.
        if (mContext != null) {
            reportScreenThreatDetails(mContext);
        }
	}

	/**
	 * Stops threat callbacks while the screen is in the background; onResume registers again.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		final ThreatMgr vsmMgr = (ThreatMgr) VirusScanMgr
				.getInstance(mContext).getVsmMgr("sdk:ThreatMgr");
		
		vsmMgr.unregisterThreatChangeObserver(this);
	}
	

	/**
	 * Registers for removed() callbacks first, then checks that the threat is still infected and
	 * not vanished, since it may have been handled while the screen was hidden. Registering first
	 * means a removal that happens after the check still closes the screen. If the check fails, or
	 * no threat is set, the screen finishes instead of drawing.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		final ThreatMgr vsmMgr = (ThreatMgr) VirusScanMgr
				.getInstance(mContext).getVsmMgr("sdk:ThreatMgr");
		vsmMgr.registerThreatChangeObserver(this);
		if (mAlertedThreat != null
				&& vsmMgr.isInfected(mAlertedThreat.getInfectedObjUri())
				&& !vsmMgr.checkVanished(mAlertedThreat)) {
			updateView();
		} else {
			finish();
		}
	}
	
	/**
	 * Maps a threat type to its description string. Types missing from the switch keep defResId;
	 * for example, a type outside the eight cases returns the suspicious string when callers pass
	 * that as the default.
	 */
	private int getMalwareTypeId(final Threat.Type type, int defResId) {
		int id = defResId;
		switch (type) {
		case Malware :
			id = R.string.vsm_infection_type_malware;
			break;
		case Spam :
			id = R.string.vsm_infection_type_spam;
			break;
		case PUP :
			id = R.string.vsm_infection_type_pup;
			break;
		case Phishing :
			id = R.string.vsm_infection_type_phishing;
			break;
		case Virus :
			id = R.string.vsm_infection_type_virus;
			break;
		case Trojan :
			id = R.string.vsm_infection_type_trojan;
			break;
		case Exploit :
			id = R.string.vsm_infection_type_exploit;
			break;
		case Suspicious :
			id = R.string.vsm_infection_type_suspicious;
			break;		
		}
		
		return id;
	}

	/**
	 * Maps the numeric malware type codes from reputation data to the same strings, in the same
	 * order as the enum overload: 1 malware, 2 spam, 3 pup, 4 phishing, 5 virus, 6 trojan, 7
	 * exploit, 8 suspicious. Any other code gives the malware string; for example, code 6 yields
	 * the trojan string.
	 */
	private int getMalwareTypeId(final int type, int defResId) {
		int id = R.string.vsm_infection_type_malware;
		switch (type) {
		case 1 :
			id = R.string.vsm_infection_type_malware;
			break;
		case 2 :
			id = R.string.vsm_infection_type_spam;
			break;
		case 3 :
			id = R.string.vsm_infection_type_pup;
			break;
		case 4 :
			id = R.string.vsm_infection_type_phishing;
			break;
		case 5 :
			id = R.string.vsm_infection_type_virus;
			break;
		case 6 :
			id = R.string.vsm_infection_type_trojan;
			break;
		case 7 :
			id = R.string.vsm_infection_type_exploit;
			break;
		case 8 :
			id = R.string.vsm_infection_type_suspicious;
			break;		
		}
		
		return id;
	}
	
	/**
	 * Sets the risk text, its color and the icon level from a rating. 4 gives red, high and Risk;
	 * 3 or 2 give orange, medium and Reminding; 0 gives grey, unknown and Info; 1 and any other
	 * value give green, safe and Safe. Both views are made visible in every case.
	 */
	private void setupRatingDesc(int rating, TextView descText, ImageView image) {
    	String message = null;
    	int color;

    	switch (rating) {
    	case 4:
    		color = getResources().getColor(R.color.text_red);
    		image.setVisibility(View.VISIBLE);
    		image.setImageLevel(RiskLevel.Risk.ordinal());
            descText.setVisibility(View.VISIBLE);
			message = this.getString(R.string.app_risk_rating_high);
    		break;
    	case 3:
    	case 2:
    		color = getResources().getColor(R.color.text_orange);
    		image.setVisibility(View.VISIBLE);
    		image.setImageLevel(RiskLevel.Reminding.ordinal());
            descText.setVisibility(View.VISIBLE);
      		message = this.getString(R.string.app_risk_rating_medium);
    		break;
    	case 0:
    		color = getResources().getColor(R.color.text_grey);
    		image.setVisibility(View.VISIBLE);
    		image.setImageLevel(RiskLevel.Info.ordinal());
            descText.setVisibility(View.VISIBLE);
			message = this.getString(R.string.app_risk_rating_unknown);
    		break;
    	case 1:
    	default:
    		color = getResources().getColor(R.color.text_green);
    		image.setVisibility(View.VISIBLE);
    		image.setImageLevel(RiskLevel.Safe.ordinal());
            descText.setVisibility(View.VISIBLE);
    		message = this.getString(R.string.app_risk_rating_safe);
    		break;
    	}

        descText.setText(message);
        descText.setTextColor(color);
    }

	/**
	 * Uses the same rating-to-RiskLevel mapping as setupRatingDesc. It then sets the level ordinal
	 * as the drawable level of both the caption and notch backgrounds, so their look follows the
	 * rating; for example, rating 3 puts both at Reminding.
	 */
	private void setRiskNotch(int rating) {
    	int riskLevel = RiskLevel.Safe.ordinal();

    	switch (rating) {
    	case 4:
    		riskLevel = RiskLevel.Risk.ordinal();
    		break;
    	case 2:
    	case 3:
    		riskLevel = RiskLevel.Reminding.ordinal();
    		break;
    	case 0:
    		riskLevel = RiskLevel.Info.ordinal();
    		break;
    	case 1:
    	default:
    		riskLevel = RiskLevel.Safe.ordinal();
    		break;
    	}

		RelativeLayout caption = (RelativeLayout)findViewById(R.id.app_caption);
		caption.getBackground().setLevel(riskLevel);
		View notch = findViewById(R.id.notch);
		notch.getBackground().setLevel(riskLevel);
	}

    /**
     * Sets up the remove, keep and quarantine buttons for the current threat, then fills the
     * detection info, title pane and threat details. mAlertedThreat must be non-null here;
     * onResume only calls this after checking it.
     */
    private void updateView() {
		boolean shouldbeDisabled = false;
		final boolean isSystemApp = isSystemApp(mContext, mAlertedThreat);
	
		// A system app whose enabled setting is neither default nor enabled is already disabled,
		// so the remove button shows a disabled label and does nothing.
		if(isSystemApp && !isApplicationEnable(mContext, mAlertedThreat)){
			shouldbeDisabled = true;
		}
				
		Button button = (Button) findViewById(R.id.btn_remove);
		if (shouldbeDisabled) {
			button.setText(R.string.vsm_str_button_disabled);
		} else {
			// System apps cannot be deleted here, so their button is labeled disable and opens the
			// system settings instead.
			button.setText(isSystemApp ? R.string.vsm_str_button_disable
					: R.string.vsm_str_button_remove);
		}

		if (shouldbeDisabled) {
			button.setEnabled(false);
		} else {
			button.setEnabled(true);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isSystemApp) {
						// Sends the user to the system settings page for the package, where the
						// app can be disabled by hand.
						startAppDetailScreen(mContext, mAlertedThreat);
					} else {
						final ThreatMgr vsmMgr = (ThreatMgr) VirusScanMgr
								.getInstance(getApplicationContext()).getVsmMgr(
										"sdk:ThreatMgr");
                        if (mAlertedThreat != null) {
                            final String displayName = mAlertedThreat
                                    .getInfectedObjName();
                            if (mContext != null) {
                                reportEventRemoveOne(mContext, mAlertedThreat);
                            }
                            // Marks the threat's URI as being removed in VSMGlobalObserver before
                            // asking ThreatMgr to delete it. The keep path clears the same mark.
                            addRemovingThreats();
                            vsmMgr.processThreat(
                                    ActionType.Delete.getTypeString(),
                                    mAlertedThreat, AlertDetails.this,
                                    new InfectedObjActionListener(
                                            getApplicationContext(),
                                            mAlertedThreat) {
                                        @Override
                                        public void onActionFinished(
                                                String actionType,
                                                final boolean succeeded) {
                                            super.onActionFinished(actionType,
                                                    succeeded);
                                            // The result touches views, toasts and finishes the
                                            // activity, so it is handled through runOnUiThread.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (succeeded) {
                                                        ThreatMgr vsmMgr = (ThreatMgr) VirusScanMgr.getInstance(getApplicationContext()).getVsmMgr("sdk:ThreatMgr");
                                                            ShareManager shareManager = ShareManager.getInstance(mContext);
                                                            boolean isTriggered = shareManager.isTriggered("vsm_share");

                                                            // The share popup is offered only after a successful
                                                            // removal leaves zero infected objects and the
                                                            // "vsm_share" trigger has fired.
                                                            if(vsmMgr != null && vsmMgr.getInfectedObjCount() == 0 && isTriggered) {
                                                                 VSMSharePopup.showPopup(mContext);
                                                            }
                                                        finish();
                                                    } else {
                                                        String msg = getResources()
                                                                .getString(
                                                                        R.string.vsm_str_fail_to_remove_threat,
                                                                        displayName);
                                                        ToastUtils.makeText(
                                                                AlertDetails.this,
                                                                msg,
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                    }
                                                }
                                            });
                                        }
                                    });
                        }
					}
				}
			});
		}
		
		boolean bEnabled = false;
		Button but = (Button) findViewById(R.id.btn_keep);
		// Keep is offered only for app threats typed PUP or Suspicious. The click opens dialog 0,
		// whose yes button trusts the app.
		if (mAlertedThreat.getInfectedObjType().equals(
				ContentType.APP.getTypeString())
				&& (mAlertedThreat.getType() == Threat.Type.PUP || mAlertedThreat
						.getType() == Threat.Type.Suspicious)) {
			but.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(0);
                    if (mContext != null) {
                        reportEventKeepPUP(mContext, mAlertedThreat);
                    }
                    
                    // Keeping the threat means it is no longer being removed, so its URI's
                    // removing mark is cleared.
                    removeRemovingThreats();
				}
			});
			
			bEnabled = true;
		}
		
		// The button and the spacer layout next to it are both hidden, so no empty gap is left in
		// the button row.
		if (!bEnabled) {
			but.setClickable(false);
			but.setSelected(false);
			but.setVisibility(View.GONE);
			LinearLayout layout = (LinearLayout)findViewById(R.id.padding12);
			layout.setVisibility(View.GONE);
		}

        bEnabled = false;
		but = (Button) findViewById(R.id.btn_quarantine);
		// Quarantine is offered only for app threats, and only when quarantine is switched on in
		// VsmGlobal.
		if (mAlertedThreat != null && mAlertedThreat.getInfectedObjType().equals(
				ContentType.APP.getTypeString()) &&
				VsmGlobal.isQuarantineOn(mContext)) {
            bEnabled = true;
			but.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ThreatMgr vsmMgr = (ThreatMgr) VirusScanMgr
							.getInstance(getApplicationContext()).getVsmMgr(
									"sdk:ThreatMgr");
					
					final String displayName = mAlertedThreat
							.getInfectedObjName();
					vsmMgr.processThreat(ActionType.Quarantine.getTypeString(), mAlertedThreat, 
							AlertDetails.this, new InfectedObjActionListener(getApplicationContext(), mAlertedThreat) {
				        	@Override
				        	public void onActionFinished(String actionType, final boolean succeeded) {
				        		super.onActionFinished(actionType, succeeded);	
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (succeeded) {
                                            // On success the package name is logged as quarantined
                                            // before the screen closes; on failure a toast and a
                                            // failure log entry are produced instead.
                                            LogUtils.logPackageQuarantineSucc(mContext, displayName);
                                            
                                            finish();
                                        } else {
                                            String msg = getResources().getString(R.string.vsm_str_quarantine_fail, displayName);
                                            ToastUtils.makeText(AlertDetails.this, msg, Toast.LENGTH_SHORT).show();
                                            LogUtils.logPackageQuarantineFail(mContext, displayName);
                                        }
                                    }
                                });
				        	}

				        });		
				}
			});
		}
        
        if (!bEnabled) {
            but.setClickable(false);
            but.setSelected(false);
            but.setVisibility(View.GONE);
            LinearLayout layout = (LinearLayout)findViewById(R.id.padding23);
            layout.setVisibility(View.GONE);
        }

		updateDetectionInfo();
		updateTitlePane();
		updateThreatDetails();
	}

	/**
	 * Background loop serving sThreatList. It keeps running while the queue holds anything, waking
	 * every 5 seconds or when the screen is created or destroyed. mLastListSize is the queue size
	 * when the current screen was launched; mLatestListSize is the size at the latest check.
	 */
	static class AlertDetailsLauncherThreat extends Thread {

		private Context mCtx = null;
		private int mLastListSize = 0;
		private int mLatestListSize = 0;

		/**
		 * The flag is set in the constructor, before start, inside the synchronized show(Context).
		 * A later show(Context) call therefore already sees a launcher running.
		 */
		public AlertDetailsLauncherThreat(Context ctx) {
			Logger.debug(TAG, "AlertDetailsLauncherThreat");
			setThreadLaunched();
			mCtx = ctx.getApplicationContext();
		}

		/**
		 * The loop ends once the queue is empty; a threat that is still on screen does not keep
		 * the thread alive.
		 */
		private boolean shouldKeepAlive() {
			boolean bRet = false;
			synchronized (OBJ_LIST_SYNC) {
				if (sThreatList.size() > 0) {
					bRet = true;
				}
			}

			return bRet;
		}

		/**
		 * No alerted threat means no screen is up, so the next queued threat should be launched.
		 */
		private boolean shouldDisplayDetails() {
			return mAlertedThreat == null;
		}

		/**
		 * Records the current queue size and reports whether it grew since the screen was
		 * launched. For example, last 2 and now 3 gives true.
		 */
		private boolean shouldUpdateDetails() {
			boolean bRet = false;
			synchronized (OBJ_LIST_SYNC) {
				mLatestListSize = sThreatList.size();

				if (mLatestListSize > mLastListSize) {
					bRet = true;
				}
			}

			return bRet;
		}

		/**
		 * Started from the application context, outside any activity, so Android requires
		 * FLAG_ACTIVITY_NEW_TASK.
		 */
		private void startAlertDetails() {
			Intent intent = InternalIntent.get(mCtx,
					AlertDetails.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mCtx.getApplicationContext().startActivity(intent);
		}
		@Override
		public void run() {
			Logger.debug(TAG, "AlertDetailsLauncherThreat run");
			while (shouldKeepAlive()) {
				mLatestListSize = sThreatList.size();
				if (shouldDisplayDetails()) {
					// We don't have activity created.
					synchronized (OBJ_LIST_SYNC) {
					    // Takes the newest live threat and fetches its reputation before starting
					    // the screen, because onCreate and the view code read both statics. Both
					    // sizes are reset so later growth is measured from this point.
					    mAlertedThreat = getLatestThreat(mCtx);
					    
					    mRep = getThreatReputation(mCtx, mAlertedThreat);
					    
						mLatestListSize = mLastListSize = sThreatList.size();
						Logger.debug(TAG, "start from display.");
						// If no threat was found, nothing starts and the next pass tries again.
						if(mAlertedThreat != null) {
		                    startAlertDetails();
						}
					}
				} else if (shouldUpdateDetails()) {
					// The activity exists and we need update it.
					synchronized (OBJ_LIST_SYNC) {
					    if(mAlertedThreat != null && !sThreatList.contains(mAlertedThreat)) {
					        // Threats queued by show(Context) go to the front, so the difference
					        // between the two sizes counts the new arrivals, and the threat on
					        // screen is put back right behind them, once: a later pass before its
					        // alert ends finds it queued. Example: 2 queued when it was shown and 5
					        // now, so it goes to index 3, after the three new ones.
					        sThreatList.add((mLatestListSize - mLastListSize), mAlertedThreat);
					    }
					
						// Now the latest.
						synchronized (ACTIVE_ALERT_SYNC) {
							// Finishing the screen leads to onDestroy, which clears mAlertedThreat
							// and notifies. The next pass then takes the display branch and shows
							// the threat at the front of the queue.
							if (sActiveAlert != null) {
								sActiveAlert.finish();
							}
						}
					}
				}

				// Sleeps up to 5 seconds or until onCreate or onDestroy calls notify.
				alertActivityWait(0);
			}
			clearThreadLaunched();
			Logger.debug(TAG, "AlertDetailsLauncherThreat exit.");
		}
	}

	/**
	 * Removes threats from the front until it finds one that checkVanished reports as still
	 * present. Vanished threats are dropped from the queue along the way. Returns null when the
	 * queue was already empty.
	 */
	private static Threat getLatestThreat(Context ctx) {
		Threat ret = null;
		final ThreatMgr vsmMgr = (ThreatMgr) VirusScanMgr.getInstance(ctx)
				.getVsmMgr("sdk:ThreatMgr");
		synchronized (OBJ_LIST_SYNC) {
			while (sThreatList.size() > 0) {
				ret = sThreatList.remove(0);
				if (!vsmMgr.checkVanished(ret)) {
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * The threat currently on screen is ignored. A queued entry with the same infected object ID
	 * is removed, so the new threat replaces it. An equal entry with a different ID ends the call
	 * without inserting. Example: with queue [A id p1, B id p2], adding C with id p1 to the front
	 * gives [C, B].
	 */
	private static void addInfectedObj(Threat obj, boolean bFront) {
	    if (mAlertedThreat != null && mAlertedThreat.equals(obj)) {
	        return;
	    }

		synchronized (OBJ_LIST_SYNC) {
		    Threat cObj;
		    Iterator<Threat> it = sThreatList.iterator();
		    while(it.hasNext()) {
		        cObj = it.next();
		        if(cObj.getInfectedObjID().equals(obj.getInfectedObjID())) {
		            it.remove();
		        } else if(cObj.equals(obj)) {
		            return;
		        }
		    }
		    
			if (bFront) {
				sThreatList.add(0, obj);
			} else {
			    sThreatList.add(obj);
			}
		}
	}

	/**
	 * Only app threats can be system apps. FLAG_SYSTEM counts, but not when
	 * FLAG_UPDATED_SYSTEM_APP is also set. If the package cannot be looked up, the threat's path
	 * is tested for lying under the system root directory. Non-app or null threats give false.
	 */
	private static boolean isSystemApp(Context ctx, Threat obj) {
		boolean isSysApp = false;
		if (obj != null
				&& obj.getInfectedObjType().equals(
						ContentType.APP.getTypeString())) {
			String packageName = obj.getInfectedObjID();
			boolean bFound = false;
			if (!TextUtils.isEmpty(packageName)) {
				try {
					ApplicationInfo appInfo = ctx.getPackageManager()
							.getApplicationInfo(packageName, 0);
					if (appInfo != null) {
						isSysApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? true
								: false;
						if (isSysApp
								&& (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
							isSysApp = false;
						}
						bFound = true;
					}
				} catch (Exception e) {
					// no need to handle here
				}
			}

			if (!bFound) {
				String path = obj.getPath();
				if (!TextUtils.isEmpty(path)) {
					isSysApp = path.startsWith(Environment.getRootDirectory()
							.getAbsolutePath());
				}
			}
		}

		return isSysApp;
	}
	
    /**
     * Default and enabled settings count as enabled; any other setting counts as disabled. Non-app
     * threats count as disabled, while a null threat, an empty package name or a failed lookup
     * count as enabled.
     */
    private static boolean isApplicationEnable(Context context, Threat obj) {
        boolean bIsAppEnable = true;
        if (obj != null) {
            if (ContentType.APP.getTypeString().equals(obj.getInfectedObjType())) {
                String strPkgName = obj.getInfectedObjID();
                if (!TextUtils.isEmpty(strPkgName)) {
                    PackageManager pm = context.getPackageManager();
                    try {
                        int nState = pm.getApplicationEnabledSetting(strPkgName);
                        if ((PackageManager.COMPONENT_ENABLED_STATE_DEFAULT == nState) || (PackageManager.COMPONENT_ENABLED_STATE_ENABLED == nState)) {
                            bIsAppEnable = true;
                        } else {
                            bIsAppEnable = false;
                        }
                    } catch (Exception e) { }
                }
            } else {
                bIsAppEnable = false;
            }
        }

        return bIsAppEnable;
    }

	/**
	 * Only app threats get a reputation, looked up by package name. The result is the lookup's
	 * trustReputation, or null when there is none. obj is dereferenced, so callers must pass a
	 * non-null threat.
	 */
	private static TrustReputation getThreatReputation(Context ctx, Threat obj) {
	    TrustReputation rep = null;
        if (obj.getInfectedObjType().equals(ContentType.APP.getTypeString())) {
            CloudScanManager sdk = CloudScanManager.getInstance(ctx);
            AppReputation reputation = sdk.getAppReputationMgr().getReputaion(obj.getInfectedObjID(),
                            15);
            if (reputation != null) {
                rep = reputation.trustReputation;
            }
        }

        return rep;
	}

	/**
	 * notify wakes a single waiting thread; the launcher is the thread that waits on this monitor.
	 */
	private static void alertActivityNotify() {
		synchronized (THREAD_ACTIVITY_SYNC) {
			THREAD_ACTIVITY_SYNC.notify();
		}
	}

	/**
	 * A timeout of 0 selects 5000 ms. Any other value leaves waitTime at 0, which Object.wait
	 * treats as no time limit. Exceptions, including interruption, are swallowed, so the caller's
	 * loop simply continues.
	 */
	private static void alertActivityWait(int timeout) {
		int waitTime = 0;
		if (timeout == 0) {
			waitTime = 5000;
		}

		synchronized (THREAD_ACTIVITY_SYNC) {
			try {
				THREAD_ACTIVITY_SYNC.wait(waitTime);
			} catch (Exception e) {
				// ignore.
			}
		}
	}

	/**
	 * Class-level lock, shared with the static synchronized show(Context), so setting and checking
	 * the flag do not interleave.
	 */
	private static synchronized void setThreadLaunched() {
		mIsThreadLaunched = true;
	}

	private static synchronized void clearThreadLaunched() {
		mIsThreadLaunched = false;
	}

	private static synchronized boolean isThreadLaunched() {
		return mIsThreadLaunched;
	}
	/**
	 * Opens the system settings page for the package. It falls back to the application list when
	 * the package name is empty or no activity handles the details intent. NEW_TASK is added
	 * because the caller passes the application context.
	 */
	private static void startAppDetailScreen(Context context, Threat obj) {
		if(obj != null) {
	    	boolean bRet = false;
	    	try {
	    		String packageName = obj.getInfectedObjID();
	    		if (!TextUtils.isEmpty(packageName)) {
	    			Intent intent = new Intent(
	    					Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
	    			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    			Uri uri = Uri.parse("package:" + packageName);
	    			intent.setData(uri);
	    			context.startActivity(intent);
	    			bRet = true;
	    		}			
	    	} catch(ActivityNotFoundException e) {
	    		bRet = false;
	    	}
	
	    	
	    	
	    	if(!bRet) {
	        	Intent intent = new Intent(
	        			Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
	        	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		context.startActivity(intent);
	    	}
		}
	}

	/**
	 * ThreatMgr observer callback, which may arrive off the UI thread. It finishes the screen only
	 * when the removed threat is the one displayed.
	 */
	@Override
	public void removed(Threat obj) {
		if (obj.equals(mAlertedThreat)) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
		}
	}	

    /**
     * Shown for app threats only. It displays the package name and the detection name, which is
     * the threat name plus "." and the variant when one exists; for example, name N with variant v
     * gives N.v. The section becomes visible only if at least one of the two lines is shown.
     */
    private void updateDetectionInfo()  {
        View layout = findViewById(R.id.app_info_layout);
        if(layout != null && mAlertedThreat != null) {
            if(!ContentType.APP.getTypeString().equals(mAlertedThreat.getInfectedObjType())) {
                layout.setVisibility(View.GONE);
                return;
            }
            
            String processName = mAlertedThreat.getInfectedObjID();

            boolean bIsInfoAvailable = false;

            TextView tv = (TextView) findViewById(R.id.pkg_name);
            if(!TextUtils.isEmpty(processName) && tv != null) {
                String strText = getString(R.string.pkg_name_title, processName);
                Spanned msg = Html.fromHtml(strText);
                tv.setText(msg);
                tv.setVisibility(View.VISIBLE);
                bIsInfoAvailable = true;
            } else {
                tv.setVisibility(View.GONE);
            }
            
            String infectName; 
            if(!TextUtils.isEmpty(mAlertedThreat.getVariant())) {
                infectName = mAlertedThreat.getName() + "." + mAlertedThreat.getVariant();
            } else {
                infectName = mAlertedThreat.getName();
            }

            tv = (TextView) findViewById(R.id.detection_name);
            if(!TextUtils.isEmpty(infectName) && tv != null) {
                // cuz we name infected with malware name
                String strText = getString(R.string.detection_name_title, infectName);
                Spanned msg = Html.fromHtml(strText);
                tv.setText(msg);
                tv.setVisibility(View.VISIBLE);
                bIsInfoAvailable = true;
            } else {
                tv.setVisibility(View.GONE);
            }

            if (bIsInfoAvailable) {
                layout.setVisibility(View.VISIBLE);
            }
        }
    }

	/**
	 * Skips everything when ThreatMgr is missing or the threat has vanished. Otherwise it picks
	 * the reminder text and the body filler by infected object type: app, file, or SMS and MMS.
	 * Other types leave both unchanged.
	 */
	private void updateThreatDetails() {
		ThreatMgr vsmMgr = (ThreatMgr) VirusScanMgr
				.getInstance(getApplicationContext()).getVsmMgr(
						"sdk:ThreatMgr");
		if (vsmMgr == null || vsmMgr.checkVanished(mAlertedThreat)) {
			return;
		}
		
		// Update the reminder text.
		TextView tv = (TextView)findViewById(R.id.remind);
		if (mAlertedThreat.getInfectedObjType().equals(
				ContentType.APP.getTypeString())) {
			if (isSystemApp(mContext, mAlertedThreat)) {
				tv.setText(R.string.threat_details_reminder_sys_app);
			} else {
				tv.setText(R.string.threat_details_reminder_app);
			}			
			updateAppContent();
		} else if (mAlertedThreat.getInfectedObjType().equals(
				ContentType.FILE.getTypeString())) {
			tv.setText(R.string.threat_details_reminder_file);
			updateFileContent();
		} else if (mAlertedThreat.getInfectedObjType().equals(
				ContentType.MMS.getTypeString())
				|| mAlertedThreat.getInfectedObjType().equals(
						ContentType.SMS.getTypeString())) {
			tv.setText(R.string.threat_details_reminder_message);
			updateMessageContent();
		}
	}
	
    /**
     * Sets the icon and object name, then the subtitle and risk rating. For apps the subtitle is
     * the installed version name, hidden when unknown, and the risk section is shown. For other
     * threats the subtitle is the virus name and the risk section is hidden.
     */
    private void updateTitlePane() {
    	ImageView imageView = (ImageView) findViewById(R.id.title_icon);
    	
    	Drawable draw = ThreatParser.getIcon(getApplicationContext(), mAlertedThreat);
        if (draw != null) {
            imageView.setImageDrawable(draw);
        }
        
        int ratingValue = 3;
        String infectedObjName = mAlertedThreat.getInfectedObjName();
        TextView tv = (TextView) findViewById(R.id.title_name);
        if (tv != null) {
            tv.setText(infectedObjName);
        }
        
        tv = (TextView) findViewById(R.id.title_desc);
        
        if (mAlertedThreat.getInfectedObjType().equals(ContentType.APP.getTypeString())) {       
            if (tv != null) {
                String version = null;

                PackageManager pm = getPackageManager();
                try {
                    PackageInfo pi = pm.getPackageInfo(mAlertedThreat.getInfectedObjID(), 0);
                    if (pi != null) {
                        version = pi.versionName;
                    }
                } catch (Exception e) { }
                if (version != null) {
                    String str = getString(R.string.config_about) + " ";
                    tv.setText(str + version);
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.GONE);
                }
            }
            
            // The metadata rating is kept only when it is 4 or 3; anything else, including a
            // missing value, becomes 4. A PUP or Suspicious threat whose rating was not kept is
            // then lowered to 3. Example: "1" on a PUP gives 4, then 3.
            String strRating = mAlertedThreat.getMeta("ThreatMeta.McRepRating");
            boolean bSetNotch = false;
            
            if(strRating != null) {            	
                ratingValue = Integer.parseInt(strRating);
                if (ratingValue == 4 || ratingValue == 3) {
                	bSetNotch = true;
                } else {
                	ratingValue = 4;
                }
            } else {
                ratingValue = 4;
            }
            
            if (!bSetNotch && (mAlertedThreat.getType() == Threat.Type.PUP
                    || mAlertedThreat.getType() == Threat.Type.Suspicious)) {
                ratingValue = 3;
            }

            setRiskNotch(ratingValue);

            LinearLayout layout = (LinearLayout) findViewById(R.id.risk_level_view);
            layout.setVisibility(View.VISIBLE);
            TextView rateDescText = (TextView) findViewById(R.id.risk_level_desc);
            ImageView riskLevel = (ImageView) findViewById(R.id.risk_level_image);
            setupRatingDesc(ratingValue, rateDescText, riskLevel);
        } else {
            if (tv != null) {
                String virusName = ThreatParser.getVirusName(mAlertedThreat);
                tv.setText(virusName);
            }
            
            // Non-app threats start at 3 and stay there only when Suspicious; every other type is
            // shown at 4.
            if (mAlertedThreat.getType() != Threat.Type.Suspicious) {
                ratingValue = 4;
            }

            setRiskNotch(ratingValue);
            LinearLayout layout = (LinearLayout) findViewById(R.id.risk_level_view);
            layout.setVisibility(View.GONE);
        }
    }
    
    /**
     * A reputation rated 4 or 3 drives the description: its malware type code when present,
     * otherwise malware for 4 or suspicious for 3. It also supplies up to four issue points and
     * the risky URL section. Without such a reputation, the threat's own type is described with
     * the generic issues text.
     */
    private void updateAppContent() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.threat_desc_layout);
		if (mRep != null && (mRep.rating == 4 || mRep.rating == 3)) {
	    	int defId = R.string.vsm_infection_type_suspicious;
	    	if (mRep.rating == 4) {
	    		defId = R.string.vsm_infection_type_malware;
	    	}
	    	int id = mRep.malware != null ? mRep.malware.type : defId;
	    	
	        layout.setVisibility(View.VISIBLE);
	    	TextView tv = (TextView) findViewById(R.id.vsm_details_issues_prefix);
	    	tv.setText(String.format(getString(R.string.threat_details_app_desc), getString(getMalwareTypeId(id, defId))));
	    	tv.setVisibility(View.VISIBLE);
			if (mRep.descList != null && mRep.descList.size() > 0) {
				layout.setVisibility(View.VISIBLE);
				TextView textView = (TextView) findViewById(R.id.vsm_details_issues);
				String issuesInHtml = new String();
				String prefix = getString(R.string.threat_details_point);
				// The break check runs after appending, so at most four points appear. With six
				// descriptions, entries are added at counts 0, 1, 2 and 3, and the loop stops at
				// 3.
				int max = 0;
				for (ReputationDesc desc : mRep.descList) {
					issuesInHtml += prefix + " " + desc.desc + "<br/>";
					if (max >= 3) {
						break;
					}
					max++;
				}
	
				textView.setText(Html.fromHtml(issuesInHtml));
				textView.setVisibility(View.VISIBLE);
			} else {
				showIssuesDesc();
			}
	
			// The URL section is shown only when the reputation lists risky URLs; otherwise it is
			// hidden.
			if (mRep.riskyURL != null && mRep.riskyURL.size() > 0) {
				showUrls(mRep.riskyURL, true);
			} else {
				showUrls(mRep.riskyURL, false);
			}
		} else {
	        // No usable reputation information; describe the threat by its type.
	    	int id = getMalwareTypeId(mAlertedThreat.getType(), R.string.vsm_infection_type_suspicious);
	        layout.setVisibility(View.VISIBLE);
        	TextView tv = (TextView) findViewById(R.id.vsm_details_issues_prefix);
        	tv.setText(String.format(getString(R.string.threat_details_app_desc), getString(id)));
        	tv.setVisibility(View.VISIBLE);
			showIssuesDesc();        
		}
    }
    
    /**
     * Formats the file description with the threat name, the type string and the infected object
     * name, then adds the generic issues text.
     */
    private void updateFileContent() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.threat_desc_layout);

		layout.setVisibility(View.VISIBLE);
    	int id = getMalwareTypeId(mAlertedThreat.getType(), R.string.vsm_infection_type_suspicious);
    	TextView tv = (TextView) findViewById(R.id.vsm_details_issues_prefix);
    	tv.setText(String.format(getString(R.string.threat_details_file_desc), mAlertedThreat.getName(),
    			getString(id), mAlertedThreat.getInfectedObjName()));
    	tv.setVisibility(View.VISIBLE);
    	
    	showIssuesDesc();
    }
    
    /**
     * Formats the message description with the threat name and the type string, then adds the
     * generic issues text.
     */
    private void updateMessageContent() {
    	LinearLayout layout = (LinearLayout) findViewById(R.id.threat_desc_layout);
    	
		layout.setVisibility(View.VISIBLE);
    	int id = getMalwareTypeId(mAlertedThreat.getType(), R.string.vsm_infection_type_suspicious);
    	TextView tv = (TextView) findViewById(R.id.vsm_details_issues_prefix);
    	tv.setText(String.format(getString(R.string.threat_details_message_desc),
    			mAlertedThreat.getName(), getString(id)));
    	tv.setVisibility(View.VISIBLE);
    	
    	// set issue and description
    	showIssuesDesc();
    }

    
    private void showIssuesDesc() {
		TextView tv = (TextView) findViewById(R.id.vsm_details_issues);
		if (tv != null) {
			tv.setText(getString(R.string.vsm_str_alert_details_issues_desc));
			tv.setVisibility(View.VISIBLE);
		}
    }
    
    /**
     * Any expanded rows are removed first so rebuilding does not duplicate them; if the list was
     * expanded, it is expanded again afterwards. The plural format is used only when more than one
     * URL is listed; for example, 1 URL uses desc1 with the number 1.
     */
    private void showUrls(List<RatingURL> urls, boolean bShown) {
    	LinearLayout urlLayout = (LinearLayout)findViewById(R.id.url_layout);
    	
    	if (mUrlExpanded) {
    	    removeExpandedUrls();
    	}
    	
    	
    	if (bShown) {
    		urlLayout.setVisibility(View.VISIBLE);
    		LinearLayout layout = (LinearLayout)findViewById(R.id.url_desc_layout);
    		layout.setVisibility(View.VISIBLE);
    		TextView tv = (TextView)findViewById(R.id.url_desc);
    		
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expander_ic_minimized, 0);
            
            tv.setClickable(true);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onExpandIconClick();
                }
            });
            
    		int size = urls.size();
    		String strFmt = null;
    		if (size > 1) {
    			strFmt = getString(R.string.threat_details_url_desc2);
    		} else {
    			strFmt = getString(R.string.threat_details_url_desc1);
    		}
    		
            String desc = String.format(strFmt, size);
            tv.setText(desc);
            
            if (mUrlExpanded) {
                ExpandUrl(true);
              }
    		
    	} else {
    		urlLayout.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Toggles the expanded state and swaps the expander icon to match, then adds or removes the
     * URL rows.
     */
    private void onExpandIconClick() {
      TextView tv = (TextView)findViewById(R.id.url_desc);
      if (mUrlExpanded) {
        mUrlExpanded = false;
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expander_ic_minimized, 0);
        ExpandUrl(false);
      } else {
        mUrlExpanded = true;
        tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.expander_ic_maximized, 0);
        ExpandUrl(true);
      }
    }
    
    /**
     * Records the child count, then appends rating-3 URLs with a red icon, followed by rating-2
     * URLs with a yellow icon; URLs with other ratings get no row. Example: one existing child
     * plus two red and one yellow rows gives four children, with mUrlViewCount at 1.
     */
    private void ExpandUrl(boolean expanded) {
      LinearLayout layout = (LinearLayout)findViewById(R.id.url_desc_layout);
      TextView tv = (TextView)findViewById(R.id.url_desc);
      
      if (expanded && mRep != null) {
        mUrlViewCount = layout.getChildCount();
        for(RatingURL rateUrl : mRep.riskyURL) {
          if(rateUrl.rating == 3) {
              TextView textView = new TextView(this);
              textView.setSingleLine();
              textView.setEllipsize(TextUtils.TruncateAt.END);
              textView.setTextColor(tv.getTextColors());
              
              int redId = R.drawable.vsm_urldetail_red;
              textView.setCompoundDrawablesWithIntrinsicBounds(redId, 0, 0, 0);
              textView.setText("  " + rateUrl.name);
              layout.addView(textView);
           }          
        }
        
        for(RatingURL rateUrl : mRep.riskyURL) {
            if(rateUrl.rating == 2) {
                TextView textView = new TextView(this);
                textView.setSingleLine();
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setTextColor(tv.getTextColors());
                textView.setText("  " + rateUrl.name);

                int yellowId = R.drawable.vsm_urldetail_yellow;
                textView.setCompoundDrawablesWithIntrinsicBounds(yellowId, 0, 0, 0);
                layout.addView(textView);
            }            
         } 
       } else {
          removeExpandedUrls();
       }
    }
    
    /**
     * Removes children past mUrlViewCount and resets the count to 0. Example: with 4 children and
     * a count of 1, three views are removed starting at index 1. Nothing is removed while the
     * count is 0.
     */
    private void removeExpandedUrls() {
      LinearLayout layout = (LinearLayout)findViewById(R.id.url_desc_layout);
      int count = layout.getChildCount();
      if(mUrlViewCount > 0 && count > mUrlViewCount) {
        int length = count - mUrlViewCount;
        layout.removeViews(mUrlViewCount, length);
        mUrlViewCount = 0;
      }
    }

    /**
     * Clears the removing mark that addRemovingThreats set on the threat's URI.
     */
    private void removeRemovingThreats() {
    	if(mAlertedThreat != null) {
    		VSMGlobalObserver observer = VSMGlobalObserver.getInstance(mContext);
    		if(observer != null) {
    			observer.removeRemovingThreat(mAlertedThreat.getInfectedObjUri());
    		}
    	}
    }

    /**
     * Marks the threat's URI as being removed, so VSMGlobalObserver knows a delete is in progress.
     */
    private void addRemovingThreats() {
    	if(mAlertedThreat != null) {
    		VSMGlobalObserver observer = VSMGlobalObserver.getInstance(mContext);
    		if(observer != null) {
    			observer.addRemovingThreat(mAlertedThreat.getInfectedObjUri());
    		}
    	}
    }

	/**
	 * Clearing the active screen and the static threat, then notifying, lets the launcher show the
	 * next queued threat right away.
	 */
	@Override
	protected void onDestroy() {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "DESTROY: " + this);
		}

		synchronized (ACTIVE_ALERT_SYNC) {
			sActiveAlert = null;
		}

		mAlertedThreat = null;

		alertActivityNotify();
		super.onDestroy();
	}
	

	/**
	 * Dialog 0 asks whether to trust the app. Yes runs the Trust action, and on success sets
	 * RESULT_CANCELED for a show(Activity) caller and closes the screen; No only dismisses the
	 * dialog. Any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(getString(
					R.string.vsm_str_trust_application_warning,
					new Object[] { mAlertedThreat.getInfectedObjName() }));
			builder.setPositiveButton(R.string.vsm_str_yes,
					0,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								int which) {
							ThreatMgr vsmMgr = (ThreatMgr) VirusScanMgr.getInstance(getApplicationContext())
									.getVsmMgr("sdk:ThreatMgr");
							if (mAlertedThreat != null) {
								final String displayName = mAlertedThreat.getInfectedObjName();
								
                                vsmMgr.processThreat(
										ActionType.Trust
												.getTypeString(),
										mAlertedThreat,
										AlertDetails.this,
										new InfectedObjActionListener(getApplicationContext(),
												mAlertedThreat) {
											@Override
											public void onActionFinished(
													String actionType,
													final boolean succeeded) {
												super.onActionFinished(
														actionType,
														succeeded);
												runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (succeeded) {
                                                            setResult(RESULT_CANCELED);
                                                            finish();
                                                        } else {
                                                            String msg = getResources().getString(R.string.vsm_str_keep_infected_fail, displayName);
                                                            ToastUtils.makeText(AlertDetails.this, msg, Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
												});
											}
										});
							}
						}
					});
			builder.setNegativeButton(R.string.vsm_str_no,
					1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			dialog.setCancelable(true);
		}
		return dialog;
	}

    /**
     * Bypasses the queue and the launcher by setting the statics directly. NEW_TASK lets a
     * non-activity context start the screen.
     */
    public static void showThreat(Context from, Threat obj) {
        if (from != null && obj != null) {
            mAlertedThreat = obj;
            mRep = getThreatReputation(from.getApplicationContext(), mAlertedThreat);
            Intent intent = InternalIntent.get(from, AlertDetails.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            from.startActivity(intent);
        }
    }
    
    /**
     * Also bypasses the queue; the screen is started for a result with request code 0, and a
     * successful trust returns RESULT_CANCELED.
     */
    public static void show(final Activity from, final Threat obj) {
        if (from != null && obj != null) {
            mAlertedThreat = obj;
            mRep = getThreatReputation(from.getApplicationContext(), mAlertedThreat);
            Intent intent = InternalIntent.get(from, AlertDetails.class);
            from.startActivityForResult(intent, 0);
        }
    }
    
    /**
     * Queues the threat at the front so the newest arrival is shown first, and starts a launcher
     * only when none is flagged as running. It shares the class lock with the thread flag
     * accessors.
     */
    public static synchronized void show(final Context from, final Threat obj) {
        if (from != null && obj != null) {
            addInfectedObj(obj, true);
            if (!isThreadLaunched()) {
                new AlertDetailsLauncherThreat(from).start();
            }
       }
    }
    
    private void reportScreenThreatDetails(Context context) {
        ReportBuilder.reportScreen(context, "Security Scan - Threat Details", "Security", null, Boolean.TRUE, null);
        Logger.debug("REPORT", "VSM reportScreenThreatDetails");
    }
    
    /**
     * App threats add the app name, version and package name as &cd13 to &cd15. Every threat adds
     * its name and type as &cd26 and &cd27. Nothing is sent when reporting is unavailable or the
     * threat is null.
     */
    private void reportEventKeepPUP(Context context, Threat threat) {
        ReportManager report = new ReportManagerDelegate(context);
        if (report.isAvailable() && threat != null) {
            Report rpt = ReportBuilder.build("event");
            rpt.putField("event", "security_scan_keep_pup");
            rpt.putField("category", "Security Scan");
            rpt.putField("action", "Keep PUP");
            rpt.putField("feature", "Security");
            rpt.putField("interactive", "true");
            rpt.putField("userInitiated", "true");
            if (threat.getInfectedObjType().equals(ContentType.APP.getTypeString())) {
                String packageName = threat.getInfectedObjID();
                String appName = PackageUtils.getAppName(context, packageName);
                String version = PackageUtils.getAppVerName(context, packageName);
            
                rpt.putField("&cd13", appName);    
                rpt.putField("&cd14", version);     
                rpt.putField("&cd15", packageName); 
            } 
            rpt.putField("&cd26", threat.getName());
            rpt.putField("&cd27", threat.getType().toString());
            report.report(rpt);
            
            Logger.debug("REPORT", "reportEventKeepPUP");
        }
    }
    
    /**
     * Same fields as the keep report, plus desired=true and a label chosen by type: Application,
     * File or Message. Other types send no label.
     */
    private void reportEventRemoveOne(Context context, Threat threat) {
        ReportManager report = new ReportManagerDelegate(context);
        if (report.isAvailable() && threat != null) {
            Report rpt = ReportBuilder.build("event");
            rpt.putField("event", "security_scan_remove_one");
            rpt.putField("category", "Security Scan");
            rpt.putField("action", "Remove One");
            rpt.putField("feature", "Security");
            rpt.putField("interactive", "true");
            rpt.putField("userInitiated", "true");
            rpt.putField("desired", "true");
            
            String label = null;
            if (threat.getInfectedObjType().equals(ContentType.APP.getTypeString())) {
                label = "Application";
                
                String packageName = threat.getInfectedObjID();
                String appName = PackageUtils.getAppName(context, packageName);
                String version = PackageUtils.getAppVerName(context, packageName);
            
                rpt.putField("&cd13", appName);    
                rpt.putField("&cd14", version);     
                rpt.putField("&cd15", packageName); 
            } else if(threat.getInfectedObjType().equals(ContentType.FILE.getTypeString())) { 
                label = "File";
            } else if(threat.getInfectedObjType().equals(ContentType.SMS.getTypeString())
                    || threat.getInfectedObjType().equals(ContentType.MMS.getTypeString())) {
                label = "Message";
            }
            rpt.putField("&cd26", threat.getName());
            rpt.putField("&cd27", threat.getType().toString());
            
            if(label != null) {
                rpt.putField("label", label);
            }
            report.report(rpt);
            
            Logger.debug("REPORT", "reportEventRemoveOne");
        }
    }

	/**
	 * Carries the alerted threat through the base class's saved instance so
	 * loadConfigurationChangegState can restore it.
	 */
	private class Holder extends ActivityEx.SavedInstance 
	{
	    public Threat   m_objInfo;
	}
}
