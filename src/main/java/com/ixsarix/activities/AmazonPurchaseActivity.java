/*
 * Runs an in-app subscription purchase through PurchasingManager and reports the result to the
 * server with a BuySubscriptionCommand. onCreate starts a transaction at once. The purchase
 * details that sendServerUpdate receives are scheduled as a backup resend and also sent directly,
 * and a good server reply or a matching license change leads to the main menu. Only one dialog is
 * kept at a time, in currentDialog and dialogType, and dismissing it usually finishes the
 * activity. The wait dialog starts a timeout that holds off goToMainMenu until remainTimeMillis
 * has passed. The static fields keep the purchase count, type and request id across instances of
 * the activity.
 */
package com.ixsarix.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.intel.android.log.Logger;
import com.zenrivio.activityplugins.NotificationsMenuPluginExclusion;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.command.CommandResponseListener;
import com.zenrivio.commands.Commands;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.purchase.amazon.AmazonPurchaseObserver;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.commands.BuySubscriptionCommand;
import com.ixsarix.commands.WSBaseCommand;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.taskScheduler.TaskBase;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.ODTUtils;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.Date;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AmazonPurchaseActivity extends BaseActivity implements NotificationsMenuPluginExclusion, LicenseObserver
	{
	/**
	 * False only while a wait-dialog timeout is running. goToMainMenu navigates only when this is
	 * true, and otherwise just records pendingMainMenu.
	 */
	public boolean readyToExit;
	PolicyManager appSettings;
	private Activity activity;
	private Dialog currentDialog;
	/**
	 * Type of the dialog in currentDialog, or 0 when none is shown: 1 wait, 3 retry, 4 go-to-PC, 5
	 * network, 6 server error, 7 not entitled. Each show method checks it so the same dialog is
	 * not rebuilt while it is already up.
	 */
	private int dialogType;
	private String sku;
	private boolean resumed;
	private Handler timeoutHandler;
	private Runnable timeoutRunnable;
	/**
	 * Length of the wait-dialog timeout, read from config in seconds and stored in milliseconds.
	 */
	private int remainTimeMillis;
	/**
	 * Set when goToMainMenu is called before readyToExit. timeoutRunnable then repeats the call
	 * once the timeout ends.
	 */
	public boolean pendingMainMenu;
	/**
	 * These static fields outlive any one activity, so the attempt count and request id carry over
	 * from one launch to the next.
	 */
	public static int purchaseType = 0;
	public static String purchaseRequestId = null;
	public static int purchaseCount;
	/**
	 * Non-null once any startTransaction has run; onResume checks it before it asks for the user
	 * id.
	 */
	private static AmazonPurchaseObserver purchaseObserver;

	/**
	 * Returning true consumes only the search key, so it cannot act while a dialog is up; every
	 * other key is passed on.
	 */
	private final static DialogInterface.OnKeyListener searchKeyBlocker = new DialogInterface.OnKeyListener()
	{
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			// block search key events
			return (keyCode == KeyEvent.KEYCODE_SEARCH);
		}
	};

	/**
	 * Inflates the given layout, fills its ws_title and ws_text views when they exist, and wraps
	 * it in a builder titled with the app name. Callers add the buttons.
	 */
	private AlertDialog.Builder buildDialog(int layoutResId, String title, String message)
	{
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(layoutResId, null);
		TextView titleText = (TextView)layout.findViewById(R.id.ws_title);
		if (titleText != null)
		{
			titleText.setText(title);
		}
		TextView dataText = (TextView)layout.findViewById(R.id.ws_text);
		if (dataText != null)
		{
			dataText.setText(message);
			final ConfigManager config = ConfigManager.getInstance(this);
			final String buyURL = config.getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL) + "/" + "buy";

			Linkify.TransformFilter tf = new Linkify.TransformFilter()
			{
				public final String transformUrl(final Matcher match, String url)
				{
					return buyURL;
				}
			};
			// The URL is compiled as a regular expression, so wherever the message text contains
			// it, that text becomes a link.
			Pattern pattern = Pattern.compile(buyURL);

			// The transform filter ignores the match and returns buyURL, so every link found opens
			// the buy URL itself.
			Linkify.addLinks(dataText, pattern, "", null, tf);
		}

		return new AlertDialog.Builder(this).setTitle(PolicyManager.sharedInstance(this).getAppName()).setView(layout);
	}

	/**
	 * Schedules a backup resend of the subscription command.
	 * 
	 * @param intent
	 *            The intent carrying the resend info.
	 */

	private void scheduleResend(Intent intent)
	{
		Logger.d("AmazonPurchaseActivity", "Alarm task starts now: ");
		if (intent != null)
		{
			// Fires once, 2 * 60 * 1000 = 120000 ms from now, through SchedulerService with the
			// intent built by sendServerUpdate. A null intent schedules nothing.
			TaskBase.scheduleAlarm(this.activity.getApplicationContext(), intent, SchedulerService.class, 1, System.currentTimeMillis() + 2 * 60 * 1000, false);
		}
	}

	/**
	 * Returns true only when the first BuySubscriptionCommand in the reply has a numeric er field
	 * equal to 0 or 4. An empty action returns false before any command runs, and a null array
	 * also gives false.
	 */
	private boolean parseResponse(Command[] commands, String action)
	{
		boolean result = false;
		if (TextUtils.isEmpty(action))
		{
			return result;
		}
		if (Logger.isLoggable("AmazonPurchaseActivity", Log.DEBUG))
		{
			Logger.d("AmazonPurchaseActivity", "ServerResponded(" + action + ")");
		}
		if (commands != null)
		{

			boolean bscCommandLogged = false;
			for (Command command : commands)
			{
				if (command != null)
				{
					if (command instanceof WSBaseCommand)
					{
						WSBaseCommand wsCommand = (WSBaseCommand)command;
						// Every WSBaseCommand in the reply is run, even after the result has been
						// decided.
						wsCommand.runCommand();
					}
					if (!bscCommandLogged)
					{
						// only the first subscription command decides the result
						if (command instanceof BuySubscriptionCommand)
						{
							BuySubscriptionCommand bsc = (BuySubscriptionCommand)command;
							String er = bsc.getField(BuySubscriptionCommand.Keys.er.toString());

							if (er != null)
							{
								try
								{
									// A non-numeric er throws here, is caught below and leaves the
									// result false.
									int value = Integer.valueOf(er);
									if (Logger.isLoggable("AmazonPurchaseActivity", Log.DEBUG))
									{
										Logger.d("AmazonPurchaseActivity", "BuySubscriptionCommand response -  value of reply string " + value);
									}
									// Either of the two accepted codes counts as success. For
									// example, er "4" gives true and er "2" gives false.
									result = (value == 0) || (4 == value);
									if (Logger.isLoggable("AmazonPurchaseActivity", Log.DEBUG))
									{
										Logger.d("AmazonPurchaseActivity", " success code - er = " + er);
									}
								}
								catch (Exception e)
								{
									if (Logger.isLoggable("AmazonPurchaseActivity", Log.ERROR))
									{
										Logger.e("AmazonPurchaseActivity", "er = " + er, e);
									}
								}
							}
							// Marked even when er is null, so a later BuySubscriptionCommand can
							// never change the result.
							bscCommandLogged = true;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Sends the command and handles the reply on the UI thread. On failure or a rejected reply it
	 * marks the server response as pending and shows the server error. On success it cancels the
	 * resend alarm, clears the pending flag and goes to the main menu.
	 */
	private void sendSubscriptionCommand(final Command command)
	{
		Logger.d("AmazonPurchaseActivity", "send BS command called -");
		// When purchaseType is 1, nothing is sent here, and the resend scheduled just before is
		// left in place.
		if (AmazonPurchaseActivity.purchaseType != 1)
		{

			CommandManager.getInstance(this).sendCommand(command, new CommandResponseListener()
			{

				public void onFailed(Command[] commands, int errorCode)
				{

					// Dialogs and activity calls must run on the UI thread, so the failure
					// handling is posted there.
					activity.runOnUiThread(new Runnable()
					{

						public void run()
						{
							appSettings.setResponsePendingFromMmsServer(true);
							showMmsError(command);

						}
					});
				}

				public void onResponded(Command[] commands, String str)
				{

					if (!parseResponse(commands, str))
					{
						Logger.d("AmazonPurchaseActivity", "BuySubscriptionCommand response failed - resend command in 5 minutes");
						activity.runOnUiThread(new Runnable()
						{

							public void run()
							{
								appSettings.setResponsePendingFromMmsServer(true);
								showMmsError(command);
							}
						});

					}
					else
					{
						// since send bs is success, cancel the alarm
						Intent sintent = QuaveVexIntents.SEND_BS_COMMAND.createIntent(activity.getApplicationContext());
						// Cancels the SEND_BS_COMMAND alarm on SchedulerService, the same intent
						// kind and service that scheduleResend schedules with.
						TaskBase.cancelAlarm(activity.getApplicationContext(), sintent, SchedulerService.class);
						appSettings.setResponsePendingFromMmsServer(false);
						Logger.d("AmazonPurchaseActivity", "BuySubscriptionCommand response success - go to main menu");
						goToMainMenu();
					}
				}
			});
		}
	}

	/**
	 * Runs on the UI thread from onLicenseChanged. When purchase type 0 already sees subscription
	 * type 4, or type 1 sees any other type, it stops the resend, clears the pending flag, closes
	 * the dialog and sets readyToExit, so goToMainMenu navigates at once.
	 */
	private void checkLicense()
	{
		final LicenseManager license = new LicenseManagerDelegate(this);

		// go to main menu once the subscription type matches the purchase type
		if ((AmazonPurchaseActivity.purchaseType == 0 && license.getSubscriptionType() == 4)
				|| (AmazonPurchaseActivity.purchaseType == 1 && license.getSubscriptionType() != 4))
		{
			Intent sintent = QuaveVexIntents.SEND_BS_COMMAND.createIntent(activity.getApplicationContext());
			TaskBase.cancelAlarm(activity.getApplicationContext(), sintent, SchedulerService.class);
			appSettings.setResponsePendingFromMmsServer(false);
			if (currentDialog != null)
			{
				dismissCurrentDialog();
			}
			readyToExit = true;
			goToMainMenu();
		}

	}

	/**
	 * Clears the fields before dismissing, so the dismiss listener sees a dialog that is no longer
	 * currentDialog and does not finish the activity. currentDialog must be non-null.
	 */
	private void dismissCurrentDialog()
	{
		Dialog dialog = currentDialog;
		dialogType = 0;
		currentDialog = null;
		dialog.dismiss();
	}

	public void showGoToPcError()
	{
		if (4 != dialogType)
		{
			final ConfigManager config = ConfigManager.getInstance(this);
			// The login URL fills the message placeholder and also becomes a link in buildDialog
			// only when it contains the "/buy" form.
			final String linkUrl = config.getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL);
			String message = getString(R.string.ws_amazon_purchase_error_gotopc);
			message = StringUtils2.formatPlaceholders(message, new String[] { linkUrl });
			AlertDialog.Builder message1 = buildDialog(R.layout.two_line_dialog, getString(R.string.ws_purchase_error_title), message);
			message1.setNegativeButton(R.string.ok_string, 1, new DialogInterface.OnClickListener()
			{

				public void onClick(DialogInterface dialog, int which)
				{
					finishActivity(true);
				}
			});
			showAlert(message1.create(), 4, true);
		}
	}

	/**
	 * Replaces any current dialog with this one. A user dismissal finishes the activity unless the
	 * dialog is a retry dialog. The wait type 1 starts the exit timeout if none is running, and
	 * any other type cancels it and allows exit.
	 */
	public void showAlert(Dialog dialog, int type, final boolean finishActivity)
	{
		if (Logger.isLoggable("AmazonPurchaseActivity", Log.DEBUG))
		{
			Logger.d("AmazonPurchaseActivity", "showDialog(" + type + ")");
		}
		if (currentDialog != null)
		{
			dismissCurrentDialog();
		}
		this.dialogType = type;
		currentDialog = dialog;
		dialog.setCancelable(true);
		dialog.setOnKeyListener(searchKeyBlocker);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{

			public void onDismiss(DialogInterface dialog)
			{
				// Retry dialogs (type 3) do not finish on dismiss, so Try again can start a new
				// transaction in the same activity.
				if (dialog == currentDialog && 3 != dialogType)
				{
					if (Logger.isLoggable("AmazonPurchaseActivity", Log.DEBUG))
					{
						Logger.d("AmazonPurchaseActivity", "killing current activity" + finishActivity);
					}
					finishActivity(finishActivity);
				}
			}
		});
		dialog.show();
		if (1 == type)
		{
			if (timeoutHandler == null)
			{
				readyToExit = false;
				timeoutHandler = new Handler();
				// Starts only when no timeout is pending, so showing a wait dialog again does not
				// reset the remaining time.
				timeoutHandler.postDelayed(timeoutRunnable, remainTimeMillis);

			}
		}
		else
		{
			if (timeoutHandler != null)
			{
				readyToExit = true;
				timeoutHandler.removeCallbacks(timeoutRunnable);
				timeoutHandler = null;
			}

		}
	}

	/**
	 * Marks the server response as pending before showing the error, so the next startTransaction
	 * shows the wait dialog instead of buying again.
	 */
	public void showMmsError(final Command command)
	{
		if (6 != dialogType)
		{
			appSettings.setResponsePendingFromMmsServer(true);
			AlertDialog.Builder builder = buildDialog(R.layout.two_line_dialog, getString(R.string.ws_purchase_error_title), getString(R.string.ws_purchase_error_mms_server));
			builder.setPositiveButton(R.string.ok_string, 1, new DialogInterface.OnClickListener()
			{

				public void onClick(DialogInterface dialog, int which)
				{
					finishActivity(true);
				}
			});

			showAlert(builder.create(), 6, true);
		}
	}

	public void setSku(String sku2)
	{
		this.sku = sku2;

	}

	/**
	 * Stores the purchase type statically, then for each token in the set fills the same
	 * BuySubscriptionCommand, schedules a resend intent that carries the same values, and sends
	 * the command. An empty set does nothing.
	 */
	public void sendServerUpdate(Set<String> skusReceived, int purchaseType2, Date transaction_date)
	{
		AmazonPurchaseActivity.purchaseType = purchaseType2;
		if (Logger.isLoggable("AmazonPurchaseActivity", Log.DEBUG))
		{
			Logger.d("AmazonPurchaseActivity", "server update called for sku purchased/stopped transaction -" + skusReceived);
		}

		CommandManager commandManager = CommandManager.getInstance(this);
		BuySubscriptionCommand bscCommand = (BuySubscriptionCommand)commandManager.createCommand(Commands.BS.toString());
		// Milliseconds become whole seconds. For example, 1500 ms gives 1.
		final Long transactionTimeSeconds = transaction_date.getTime() / 1000;

		if (!skusReceived.isEmpty())
		{
			for (String amazonpurchasetoken : skusReceived)
			{
				// The seconds are narrowed to int for both the command and the intent extra.
				bscCommand.setSubscriptionInfo(ODTUtils.getInAppPurchaseASPId(this), amazonpurchasetoken, (int)(long)transactionTimeSeconds,
						AmazonPurchaseActivity.purchaseType, 5);
				if (Logger.isLoggable("AmazonPurchaseActivity", Log.DEBUG))
				{
					Logger.d("AmazonPurchaseActivity", "BuySubscriptionCommand created with amazon purchase token -" + amazonpurchasetoken);
				}
				// build the SEND_BS_COMMAND intent with the purchase details
				// for the backup resend
				Intent intent = QuaveVexIntents.SEND_BS_COMMAND.createIntent(this.activity.getApplicationContext());
				intent.putExtra("AFFID", ODTUtils.getInAppPurchaseASPId(this));
				intent.putExtra("PURCHASE_TOKEN", amazonpurchasetoken);
				intent.putExtra("PURCHASE_TIME", (int)(long)transactionTimeSeconds);
				intent.putExtra("PURCHASE_TYPE", AmazonPurchaseActivity.purchaseType);
				intent.putExtra("PURCHASE_MODE", 5);
				if (Logger.isLoggable("AmazonPurchaseActivity", Log.DEBUG))
				{
					Logger.d("AmazonPurchaseActivity", "schedule server to resend cmd as a back up plan incase the following send scenario is not a success- " + bscCommand.toString());
				}
				// The backup is scheduled before sending, so it is in place even if the send never
				// calls back.
				scheduleResend(intent);
				sendSubscriptionCommand(bscCommand);
			}
		}
	}

	/**
	 * Shows the network error when offline, the wait dialog while an earlier purchase still waits
	 * for the server, and otherwise counts an attempt and starts a purchase request for the chosen
	 * sku.
	 */
	public void startTransaction(final boolean forceDefaultconfig)
	{
		if (!CommonPhoneUtils.isNetworkAvailable(this.getApplicationContext()))
		{
			Logger.d("AmazonPurchaseActivity", "no network connectivity - exit Amazon purchase");
			showNetworkError();
		}
		else
		{
			if (Logger.isLoggable("AmazonPurchaseActivity", Log.DEBUG))
			{
				Logger.d("AmazonPurchaseActivity", "startTransaction defaultconfig " + forceDefaultconfig);
			}
			// check if mms server has sent a reply for previous transaction
			if (this.appSettings.isResponsePendingFromMmsServer())
			{
				// show waiting dialog
				Logger.d("AmazonPurchaseActivity", "User has completed a transaction with Amazon. But waiting for Server Response");
				showWaitDialog();
			}
			else
			{
				// Counts attempts for showRetryDialog. It is static, so it does not reset when a
				// new activity starts.
				purchaseCount = purchaseCount + 1;
				// get sku
				final String purchasing = getIntent().getStringExtra("asp");

				purchaseObserver = new AmazonPurchaseObserver(this);
				String sku = null;

				// forceDefaultconfig picks the default product id; otherwise the id is looked up
				// from the intent's "asp" extra.
				if (forceDefaultconfig)
				{
					sku = ODTUtils.getDefaultInAppPurchaseProductId(this);

				}
				else
				{
					sku = ODTUtils.getInAppPurchaseProductId(this, purchasing);
				}
				if (Logger.isLoggable("AmazonPurchaseActivity", Log.DEBUG))
				{
					Logger.d("AmazonPurchaseActivity", "Sku passed to amazon for Purchase - " + sku);
				}

				PurchasingManager.registerObserver(purchaseObserver);
				// The observer must be registered before the request is started. The returned id
				// is kept statically until finishActivity(true) clears it.
				AmazonPurchaseActivity.purchaseRequestId = PurchasingManager.initiatePurchaseRequest(sku);
			}
		}
	}

	public void showNetworkError()
	{
		if (5 != dialogType)
		{
			AlertDialog.Builder builder = buildDialog(R.layout.two_line_dialog, getString(R.string.ws_purchase_error_title), getString(R.string.ws_purchase_error_network));
			builder.setNegativeButton(R.string.ok_string, 1, new DialogInterface.OnClickListener()
			{

				public void onClick(DialogInterface dialog, int which)
				{
					finishActivity(true);
				}
			});
			showAlert(builder.create(), 5, true);
		}
	}

	/**
	 * Passing true clears purchaseRequestId before the activity finishes.
	 */
	public void finishActivity(boolean clearRequestId)
	{
		if (clearRequestId)
		{
			purchaseRequestId = null;
		}
		finish();
	}

	public void showNotEntitledError()
	{
		if (7 != dialogType)
		{
			AlertDialog.Builder builder = buildDialog(R.layout.two_line_dialog, getString(R.string.ws_purchase_error_title), getString(R.string.ws_purchase_error_entitled));
			builder.setNegativeButton(R.string.ok_string, 1, new DialogInterface.OnClickListener()
			{

				public void onClick(DialogInterface dialog, int which)
				{
					finishActivity(true);
				}
			});
			showAlert(builder.create(), 7, true);
		}
	}

	public void showWaitDialog()
	{
		if (1 != dialogType)
		{
			AlertDialog.Builder builder = buildDialog(R.layout.two_line_progressdialog, getString(R.string.ws_purchase_wait_title), getString(R.string.ws_purchase_wait_text));
			builder.setNegativeButton(R.string.ws_back, 1, new DialogInterface.OnClickListener()
			{

				public void onClick(DialogInterface dialog, int which)
				{
					finishActivity(true);
				}
			});
			showAlert(builder.create(), 1, false);
		}
	}

	/**
	 * Allows retries while fewer than 3 attempts have started. For example, with purchaseCount 1,
	 * Try again makes it 2, a second retry makes it 3, and the next failure shows the go-to-PC
	 * error instead.
	 */
	public void showRetryDialog()
	{
		if (purchaseCount < 3)
		{
			if (3 != dialogType)
			{
				AlertDialog.Builder builder = buildDialog(R.layout.two_line_dialog, getString(R.string.ws_purchase_error_title), getString(R.string.ws_purchase_error_common));
				builder.setPositiveButton(R.string.ws_btn_try_again, 1, new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{
						startTransaction(false);
					}
				});
				builder.setNegativeButton(R.string.ws_cancel, 1, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						finishActivity(true);
					}
				});
				showAlert(builder.create(), 3, false);
			}
		}
		else
		{
			showGoToPcError();
		}
	}

	/**
	 * Navigates and finishes only when readyToExit is set. Otherwise the request is kept in
	 * pendingMainMenu until the wait timeout ends.
	 */
	public void goToMainMenu()
	{
		if (readyToExit)
		{
			Intent mainMenu = QuaveVexIntents.SHOW_MAIN_MENU.createIntent(this.getApplicationContext());
			startActivity(mainMenu);
			finishActivity(true);
		}
		else
		{
			pendingMainMenu = true;
		}
	}

	public String getSku()
	{
		return sku;
	}

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		this.activity = this;
		this.appSettings = PolicyManager.sharedInstance(this);
		this.setTitle(this.appSettings.getAppName());
		this.setContentView(R.layout.frame_activity);

		// Runs when the wait timeout ends: it clears the handler, allows exit and performs any
		// main-menu navigation held back meanwhile.
		timeoutRunnable = new Runnable()
		{

			public void run()
			{
				timeoutHandler = null;
				readyToExit = true;
				if (pendingMainMenu)
				{
					goToMainMenu();
				}


			}
		};

		final ConfigManager config = ConfigManager.getInstance(this);

		// The config value is in seconds. For example, 30 becomes 30000 ms.
		remainTimeMillis = config.getIntegerConfig(ConfigManager.Configuration.ODT_PURCHASE_INDICATOR_REMAIN_TIME) * 1000;
		Logger.d("TAG", "CALL START TRANSACTION in onCreate()----- ");
		// Setup must come first: startTransaction uses appSettings and may show dialogs that need
		// timeoutRunnable and remainTimeMillis.
		startTransaction(false);

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops a pending timeout so its runnable does not run after the activity is destroyed.
		if (timeoutHandler != null)
		{
			timeoutHandler.removeCallbacks(timeoutRunnable);
		}
		if (timeoutHandler != null)
		{
			timeoutHandler.removeCallbacks(timeoutRunnable);
		}
		if (currentDialog != null)
		{
			dismissCurrentDialog();
		}
	}

	@Override
	public void onLicenseChanged()
	{
		// checkLicense touches dialogs and starts activities, so it runs on the UI thread.
		this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				checkLicense();
			}
		});

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (currentDialog != null)
		{
			// Closing the dialog through dismissCurrentDialog keeps pausing from finishing the
			// activity.
			dismissCurrentDialog();
		}
		this.resumed = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		this.resumed = true;
		// Runs only after a transaction has created an observer in this process.
		if (AmazonPurchaseActivity.purchaseObserver != null)
		{

			PurchasingManager.initiateGetUserIdRequest();
		}

	}

	@Override
	public void onStart()
	{
		super.onStart();
		LicenseManagerDelegate license = new LicenseManagerDelegate(this);
		// The observer is registered here and removed in onStop, so license changes are handled
		// only while the activity is started.
		license.registerLicenseObserver(this);

	}

	@Override
	public void onStop()
	{
		super.onStop();

		LicenseManagerDelegate license = new LicenseManagerDelegate(this);
		license.unregisterLicenseObserver(this);

	}
}
