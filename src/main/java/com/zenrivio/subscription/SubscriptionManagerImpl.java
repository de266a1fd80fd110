package com.zenrivio.subscription;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.intel.android.log.Logger;
import com.intel.android.service.ServiceManager;
import com.intel.android.storage.Storage;
import com.zenrivio.subscription.messages.MessageManager;
import com.zenrivio.subscription.product.ProductManager;
import com.zenrivio.subscription.product.ProductStateAdapter;
import com.zenrivio.subscription.scheduler.SubscriptionScheduler;
import com.zenrivio.wsstorage.StateManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SDK service registered under NAME. It collects the inflated components through addItem,
 * registers the local broadcast receivers in initialize, and follows configuration changes as a
 * storage listener. The state moves from NOT_INITALIZED to INITIALIZING, then to
 * INITIALIZATION_SUCCESS or INITIALIZATION_FAILED.
 */
public final class SubscriptionManagerImpl extends com.intel.android.service.GenericDelegable implements
												   com.intel.android.inflater.Inflater.ItemContainer<Object>, com.intel.android.storage.Storage.Listener {

	/**
	 * SDK service name
	 */
	public static final String NAME = "mfe.subscription-manager";

	/**
	 * Logger tag prefix
	 */
	public static final String PREFIX = "[3rdPartySubscriptionSDK]";

	/**
	 * SubscriptionManager tag
	 */
	private static final String TAG = getTag(com.zenrivio.subscription.SubscriptionManagerImpl.class);

	/**
	 * InitializationState
	 */
	private enum InitializationState {
		/**
		 * isInitialized is true only for the last two states. Both of them end a wait in
		 * getInitializedInstance.
		 */
		NOT_INITALIZED,
		INITIALIZING,
		INITIALIZATION_SUCCESS,
		INITIALIZATION_FAILED,
	}

	/**
	 * Context
	 */
	private Context mContext;

	/**
	 * Initialization state
	 */
	private InitializationState mInitializationState = InitializationState.NOT_INITALIZED;

	/**
	 * Subscription reception broadcast receiver
	 */
	private SubscriptionBroadcastReceiver<?, ?, ?> mSubscriptionBroadcastReceiver;

	/**
	 * Subscription reception proxy
	 */
	private SubscriptionProxy<?> mSubscriptionProxy;

	/**
	 * Subscription trigger broadcast receiver
	 */
	private SubscriptionQueryTriggerEventBroadcastReceiver mSubscriptionTriggerBroadcastReceiver;

	/**
	 * Subscription feedback broadcast receiver
	 */
	private SubscriptionQueryFeedbackBroadcastReceiver mSubscriptionQueryFeedbackBroadcastReceiver;

	/**
	 * Subscription Product Manager
	 */
	private ProductManager mProductManager;

	/**
	 * Subscription Message Manager
	 */
	private MessageManager<?> mMessageManager;

	/**
	 * Subscription Storage
	 */
	private SubscriptionQueryStorage mSubscriptionQueryStorage;

	/**
	 * Subscription State Manager
	 */
	private SubscriptionQueryStateManager mSubscriptionQueryStateManager;

	/**
	 * Subscription Scheduler.
	 */
	private SubscriptionScheduler mSubscriptionScheduler;

	/**
	 * Subscription query strategy.
	 */
	private SubscriptionQueryStrategy mSubscriptionQueryStrategy;


	/**
	 * Product State Adapter
	 */
	private ProductStateAdapter<? extends Parcelable> mProductStateAdapter;

	/**
	 * Subscription Report
	 */
	private SubscriptionReport<?> mSubscriptionReport;

	/**
	 * Constructor
	 *
	 * @param context Application context
	 */
	public SubscriptionManagerImpl(Context context) {
		super(context);
		mContext = context;

		mSubscriptionTriggerBroadcastReceiver = new SubscriptionQueryTriggerEventBroadcastReceiver();
		mSubscriptionQueryFeedbackBroadcastReceiver = new SubscriptionQueryFeedbackBroadcastReceiver();

		mSubscriptionQueryStorage = new SubscriptionQueryStorage(mContext);

		// The state manager is handed this instance. getInitializedInstance waits through it for
		// initialization to finish.
		mSubscriptionQueryStateManager = new SubscriptionQueryStateManager(this);
	}

	/**
	 * Cancel current subscription check scheduling.
	 */
	private void cancelSubscriptionCheck() throws IllegalAccessException {
		// Requires the scheduler built by the first loadSubscriptionStrategy call.
		mSubscriptionScheduler.cancel();
	}

	/**
	 * Returns an instance of the subscription manager initialized. Waits if necessary until the
	 * subscription manager instance is fully ready to be used. Throws exception if the
	 * initialization fails.
	 *
	 * @param context application context.
	 */
	public static SubscriptionManagerImpl getInitializedInstance(Context context) {
		Logger.debug(TAG, "Inside getInitializedInstance(Context context)");
		ServiceManager.getInstance(context).waitInitialization();
		Logger.debug(TAG, "(SubscriptionManagerImpl)Framework.(context).getService(SubscriptionManagerImpl.NAME)");
		SubscriptionManagerImpl instance = (SubscriptionManagerImpl) ServiceManager.getInstance(context).getService(SubscriptionManagerImpl.NAME);
		Logger.debug(TAG, "SubscriptionQueryStateManager subQueryStateManager  = instance.getSubscriptionQueryStateManager()");
		SubscriptionQueryStateManager subQueryStateManager = instance.getSubscriptionQueryStateManager();
		Logger.debug(TAG, "check if instance.isInitialized()");
		// Waits only while the state is NOT_INITALIZED or INITIALIZING. Once it is terminal, the
		// wait is skipped, and a FAILED state is rejected by the next check.
		if (!instance.isInitialized()) {
			if (!subQueryStateManager.waitOnSubscriptionManagerInitialization()) {
				throw new IllegalStateException("Failed to get initialized subscription manager instance");
			}
		}
		Logger.debug(TAG, "check if instance.wasInitializationSuccessful()");
		// Reached after a completed wait too, because initialization can end in
		// INITIALIZATION_FAILED.
		if (!instance.wasInitializationSuccessful()) {
			throw new IllegalStateException("Subscription manager instance is not ready, something went wrong during initialization");
		}
		return instance;
	}

	/**
	 * Retrieve next expected date to check subscription.
	 */
	private Date getNextScheduledSubscriptionValidation() throws ParseException {
		Date result = null;

		result = mSubscriptionQueryStorage.getScheduledSubscriptionQuery();
		return result;
	}

	/**
	 * Get logger tag for a given class
	 *
	 * @param cls Class
	 * @return logger tag for the given class
	 */
	public static final String getTag(Class<?> cls) {
		// For this class the tag is "[3rdPartySubscriptionSDK]SubscriptionManagerImpl".
		return PREFIX + cls.getSimpleName();
	}

	/**
	 * Load/Update subscription query strategy from storage.
	 */
	private void loadSubscriptionStrategy() throws ConfigurationException {
		int configurationVersion = mSubscriptionQueryStorage.getConfigurationVersion();

		// On the first load the scheduler is built once from the strategy's alarm configuration,
		// and validity is left to validateSubscriptionQueryStrategy. Later loads replace only the
		// strategy. The scheduler picks up a new alarm configuration only through updateScheduler.
		if (mSubscriptionQueryStrategy == null) {
			//Loading subscription query strategy for the first time.
			mSubscriptionQueryStrategy = mSubscriptionQueryStorage.getSubscriptionQueryStrategy();

			if (mSubscriptionQueryStrategy == null) {
				throw new ConfigurationException(TAG, "No subscription strategy defined.");
			}

			//build subscription scheduler.
			mSubscriptionScheduler = new SubscriptionScheduler(mContext,
															   mSubscriptionQueryStrategy.getScheduleAlarmConfiguration());
		}
		else if (mSubscriptionQueryStrategy.getConfigurationVersion() < configurationVersion) {
			SubscriptionQueryStrategy query = mSubscriptionQueryStorage.getSubscriptionQueryStrategy();

			if (query == null) {
				throw new ConfigurationException(SubscriptionManagerImpl.TAG, "No subscription strategy defined.");
			}

			// Both checks throw before assignment, so a missing or invalid newer configuration
			// leaves the previous strategy in use.
			if (!query.isValid()) {
				throw new ConfigurationException(SubscriptionManagerImpl.TAG, "Invalid query strategy configured");
			}

			mSubscriptionQueryStrategy = query;
		}
		else {
			if (com.intel.android.log.Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
				Logger.debug(TAG, "Version hasnt changed, no update needed.");
			}
		}
	}

	/**
	 * Inner schedule query check method.
	 */
	private void scheduleSubscriptionCheck() throws IllegalAccessException, ParseException {
		if (com.intel.android.log.Logger.isLoggable(SubscriptionManagerImpl.TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "Start scheduleSubscriptionCheck");
		}

		// Scheduling requires a finished, successful initialization and an accepted EULA.
		// Otherwise no alarm is set, and the next call to this method is the next chance to set
		// one.
		if (canExecuteSubscriptionQuery()) {
			//There could be no scheduled query or(initial state).
			if (mSubscriptionQueryStrategy.hasAlarm()) {
				Date scheduledDate = getNextScheduledSubscriptionValidation();
				mSubscriptionScheduler.schedule(scheduledDate);
			}
		}

		if (Logger.isLoggable(SubscriptionManagerImpl.TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "End scheduleSubscriptionCheck");
		}
	}

	/**
	 * Send broadcast intent asking to forced perform subscription.
	 *
	 * @param context application context.
	 * @param trigger Subscription trigger type.
	 */
	public static void sendSubscriptionForcedQueryIntent(Context context, SubscriptionQueryTriggerType trigger) {
		if (com.intel.android.log.Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "Start Send Forced Trigger Intent");
		}
		//Dispatch the intent
		Intent intent = new SubscriptionQueryIntentBuilder().buildSubscriptionValidationForcedRequest(context, trigger);
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);

		if (com.intel.android.log.Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "End Send Forced Trigger Intent");
		}
	}

	/**
	 * Build and sends a broadcast error intent that includes the error description.
	 *
	 * @param context        Application context
	 * @param intent         intent to be answered.
	 * @param error          error description.
	 * @param status         subscription query status.
	 * @param enableFeedback if true, makes the broadcast to be received by all the components that want
	 *                       to audit the process.
	 */
	public static void sendSubscriptionIntentError(Context context, Intent intent, String error,
												   SubscriptionAccessStatus status, boolean enableFeedback) {

		// The error is carried as text. sendSubscriptionIntentException carries a Throwable
		// instead, and both go through the same private sender.
		SubscriptionContainer<Parcelable> sub = new SubscriptionContainer<>(status, error);

		sendSubscriptionIntentError(context, intent, sub, enableFeedback);
	}

	/**
	 * Build and sends a broadcast error intent that includes the cause exception.
	 *
	 * @param context        Application context
	 * @param intent         intent to be answered.
	 * @param throwable      cause exception.
	 * @param status         subscription query status.
	 * @param enableFeedback if true, makes the broadcast to be received by all the components that want
	 *                       to audit the process.
	 */
	public static void sendSubscriptionIntentException(Context context, Intent intent, Throwable throwable,
													   SubscriptionAccessStatus status, boolean enableFeedback) {
		SubscriptionContainer<Parcelable> sub = new SubscriptionContainer<>(status, throwable);

		sendSubscriptionIntentError(context, intent, sub, enableFeedback);

	}


	/**
	 * Sends a broadcast intent message including the error.
	 *
	 * @param context        Application context
	 * @param intent         intent to be answered.
	 * @param error          container holding the error.
	 * @param enableFeedback if true, makes the broadcast to be received by all the components that want
	 *                       to audit the process.
	 */
	private static void sendSubscriptionIntentError(Context context, Intent intent, SubscriptionContainer<Parcelable> error, boolean enableFeedback) {
		if (com.intel.android.log.Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "Start Send Error Intent");
		}
		//Dispatch the intent
		Intent feedbackIntent = new SubscriptionIntentBuilder().buildIntent(context, intent, error, enableFeedback);
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(feedbackIntent);

		if (com.intel.android.log.Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "End Send Error Intent");
		}
	}

	/**
	 * Sends a feedback broadcast intent.
	 *
	 * @param context        Application context
	 * @param intent         intent to be answered.
	 * @param subscription   subscription associated to the answer.
	 */
	public static void sendSubscriptionIntentFeedback(Context context, Intent intent, SubscriptionContainer<? extends Parcelable> subscription) {
		if (com.intel.android.log.Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "Start Send Feedback Intent");
		}
		//Dispatch the intent
		Intent feedbackIntent = new SubscriptionIntentBuilder().buildIntent(context, intent, subscription, true);
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(feedbackIntent);
		if (com.intel.android.log.Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "End Send Feedback Intent");
		}
	}

	/**
	 * Sends a broadcast intent message including sub.
	 *
	 * @param context      Application context
	 * @param intent       intent to be answered.
	 * @param subscription subscription query result.
	 */
	public static void sendSubscriptionIntentResult(Context context, Intent intent, SubscriptionContainer<? extends Parcelable> subscription) {
		if (Logger.isLoggable(SubscriptionManagerImpl.TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "Start Sending Subscription Intent");
		}

		//forward the intent
		Intent answerIntent = new SubscriptionIntentBuilder().buildIntent(context, intent, subscription, false);
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(answerIntent);
		if (Logger.isLoggable(SubscriptionManagerImpl.TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "End Sending Subscription Intent");
		}
	}

	/**
	 * Send broadcast intent asking to perform subscription.
	 *
	 * @param context application context.
	 * @param trigger Subscription trigger type.
	 */
	public static void sendSubscriptionQueryIntent(Context context, SubscriptionQueryTriggerType trigger) {
		if (com.intel.android.log.Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "Start Send Trigger Intent");
		}
		//Dispatch the intent
		Intent intent = new SubscriptionQueryIntentBuilder().buildSubscriptionValidationRequest(context, trigger);
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
		if (com.intel.android.log.Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "End Send Trigger Intent");
		}
	}

	/**
	 * Send broadcast intent asking to perform subscription for preloaded license.
	 *
	 * @param context application context.
	 * @param trigger Subscription trigger type.
	 * @param license license.
	 */
	public static void sendSubscriptionQueryIntent(Context context, SubscriptionQueryTriggerType trigger, String license) {
		if (com.intel.android.log.Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "Start Send Trigger Intent license");
		}
		//Dispatch the intent
		Intent intent = new SubscriptionQueryIntentBuilder().buildSubscriptionValidationRequest(context, trigger, license);
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
		if (com.intel.android.log.Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "End Send Trigger Intent license");
		}
	}

	/**
	 * Creates a intent and uses start service to send the given intent.
	 *
	 * @param context     context to be used.
	 * @param callingIntent source intent to send.
	 */
	public static void sendSubscriptionQueryServiceIntent(Context context, Intent callingIntent) {

		if (com.intel.android.log.Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "Send Service Intent");
		}

		// Uses startService rather than a local broadcast, so the request reaches the service
		// component.
		ComponentName runningComponent = context.startService(new SubscriptionQueryIntentBuilder().buildSubscriptionValidationRequestForService(context, callingIntent));

		if (com.intel.android.log.Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
			// startService returns null when the service could not be found
			Logger.debug(TAG, "Loaded service:" + runningComponent);
		}
	}


	/**
	 * Update the current subscription query scheduling.
	 */
	private void updateScheduler() throws IllegalAccessException, ParseException {
		if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "update Scheduler started");
		}
		Date scheduledDate = getNextScheduledSubscriptionValidation();

		// Pushes the current strategy's alarm configuration together with the stored next query
		// date.
		mSubscriptionScheduler.updateConfiguration(mSubscriptionQueryStrategy.getScheduleAlarmConfiguration(), scheduledDate);

		if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "update Scheduler finished");
		}
	}

	/**
	 * Validate subscription manager runtime configuration. Throws ConfigurationException listing
	 * every missing or invalid component.
	 */
	private void validateRuntimeConfiguration() throws ConfigurationException {
		// Throws RuntimeException rather than ConfigurationException when called before a
		// successful initialization, so statusCheck can fail that way too.
		if (!isInitialized() || !wasInitializationSuccessful()) {
			throw new RuntimeException(TAG + " is not ready.");
		}

		List<String> failureMessages = new ArrayList<>();
		if (mSubscriptionBroadcastReceiver == null) {
			failureMessages.add("Missing Subscription BroadCast Receiver configuration.");
		} else {
			// Compares exact classes, so a subclass of the configured receiver class counts as
			// invalid.
			if (mSubscriptionQueryStrategy.getSubscriptionQueryBroadcastReceiverClass() !=
					mSubscriptionBroadcastReceiver.getClass()) {
				failureMessages.add("Invalid broadcast receiver initialized");
			}
		}

		if (mSubscriptionProxy == null) {
			failureMessages.add("Missing 3rd party subscription proxy configuration.");
		}

		if (mProductManager == null) {
			failureMessages.add("Missing Product manager configuration.");
		}

		if (mMessageManager == null) {
			failureMessages.add("Missing Message manager configuration.");
		}

		// All problems are reported together. Each message ends with CRLF, for example "Missing
		// Product manager configuration.\r\nMissing Message manager configuration.\r\n".
		if (!failureMessages.isEmpty()) {
			String message = "";

			for (String fail : failureMessages) {
				message += (fail + "\r\n");
			}

			throw new ConfigurationException(TAG, message);
		}
	}

	/**
	 * Validate SubscriptionQueryStrategy.
	 * Throws ConfigurationException if the strategy is considered invalid.
	 */
	private void validateSubscriptionQueryStrategy() throws ConfigurationException {
		// Also covers the first load, which loadSubscriptionStrategy does not validate.
		if (!mSubscriptionQueryStrategy.isValid()) {
			throw new ConfigurationException(TAG, "Invalid configuration:" + mSubscriptionQueryStrategy.toString());
		}
	}

	/**
	 * Returns true if initialization was successful
	 *
	 * @return true if initialization was successful
	 */
	private boolean wasInitializationSuccessful() {
		return mInitializationState == InitializationState.INITIALIZATION_SUCCESS;
	}

	/**
	 * Register Inflater.ItemContainer.addItem
	 *
	 * @param item item to be registered
	 */
	@Override
	public void addItem(Object item) {
		// Branches are tested in this order, so an item implementing several of these types is
		// stored only under the first match. Any other type is logged and ignored. A later item of
		// the same type replaces the earlier one.
		if (item instanceof SubscriptionProxy) {
			mSubscriptionProxy = (SubscriptionProxy<?>) item;
		} else if (item instanceof SubscriptionBroadcastReceiver) {
			mSubscriptionBroadcastReceiver = (SubscriptionBroadcastReceiver<?, ?, ?>) item;
		} else if (item instanceof ProductManager) {
			mProductManager = (ProductManager) item;
		} else if (item instanceof MessageManager) {
			mMessageManager = (MessageManager<?>) item;
		} else if (item instanceof ProductStateAdapter) {
			mProductStateAdapter = (ProductStateAdapter<?>) item;
		} else if (item instanceof SubscriptionReport) {
			mSubscriptionReport = (SubscriptionReport<?>) item;
		} else {
			if (Logger.isLoggable(TAG, android.util.Log.WARN)) {
				Logger.warn(TAG, "addItem() doens't support "
						  + item.getClass());
			}
		}
	}

	/**
	 * Checks if manager state and configuration allows the perform the subscription query.
	 *
	 * @return true if subscription query can be performed.
	 */
	synchronized public boolean canExecuteSubscriptionQuery() {
		// Synchronized like initialize, so a caller on another thread blocks until initialization
		// finishes and then sees its final state.
		boolean result = false;
		if (!isInitialized()) {
			if (Logger.isLoggable(TAG, android.util.Log.WARN)) {
				Logger.warn(TAG, "Abort handingBroadcast as manager is not initialized.");
			}
		} else {
			if (!wasInitializationSuccessful()) {
				if (Logger.isLoggable(TAG, android.util.Log.WARN)) {
					Logger.warn(TAG, "Abort handingBroadcast as manager is not correctly initialized.");
				}
			} else {
				if (!StateManager.getInstance(mContext).hasEULABeenAccepted()) {
					if (Logger.isLoggable(TAG, android.util.Log.WARN)) {
						Logger.warn(TAG, "Abort handingBroadcast as eula has not been accepted.");
					}
				} else {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Checks if the subscription query can be postponed, i.e. a threshold is configured, a last
	 * execution time is stored and the threshold has not elapsed since then.
	 *
	 * @return true if the threshold has not elapsed since last query.
	 */
	synchronized public boolean canPosptpone() throws ParseException {
		boolean result = false;
		if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "start checking if subscritpion query threshold has been exceeded");
		}

		long timeout = mSubscriptionQueryStrategy.getSubscriptionQueryThresholdInMilliseconds();

		// A threshold of 0 disables postponing, so the query always runs.
		if (timeout == 0) {
			if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
				Logger.debug(TAG, "threshold is 0, do not postpone");
			}

		} else {
			Date lastExecution = mSubscriptionQueryStorage.getSubscriptionQueryExecutionTime();

			// With no stored last execution, as before the first query, the query is never
			// postponed.
			if (lastExecution == null) {
				if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
					Logger.debug(TAG, "last execution is null, do not postpone");
				}

			} else {
				Date current = new Date();
				// true means the threshold has not yet elapsed since the last execution, so the
				// query may be postponed.
				result = !mSubscriptionQueryStrategy.hasThresholdElapsed(lastExecution, current);

				if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
					Logger.debug(TAG, "end checking if subscritpion query threshold has been exceeded:" + result);
				}
			}
		}
		return result;
	}

	/**
	 * Obtain instance message manager.
	 *
	 * @return message manager
	 */
	public MessageManager<?> getMessageManager() {
		return mMessageManager;
	}

	/**
	 * Get SDK service name
	 *
	 * @return service name
	 */
	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Retrieve Product Manager
	 *
	 * @return configured product manager
	 */
	public ProductManager getProductManager() {
		return mProductManager;
	}


	/**
	 * Return the configured product state adapter.
	 *
	 * @return Configured product state adapter.
	 */
	public ProductStateAdapter<?> getProductStateAdapter() {
		return mProductStateAdapter;
	}

	/**
	 * Retrieves subscription broadcast receiver
	 *
	 * @return SubscriptionBroadcastReceiver
	 */
	public SubscriptionBroadcastReceiver<?, ?, ?> getSubscriptionBroadcastReceiver() {
		return mSubscriptionBroadcastReceiver;
	}

	/**
	 * Return subscription broadcast receiver class.
	 */
	synchronized public Class<?> getSubscriptionBroadcastReceiverClass() {
		// Requires a strategy loaded by loadSubscriptionStrategy.
		return mSubscriptionQueryStrategy.getSubscriptionQueryBroadcastReceiverClass();
	}

	/**
	 * Retrieves subscription reception proxy
	 *
	 * @return SubscriptionProxy
	 */
	public SubscriptionProxy<?> getSubscriptionProxy() {
		return mSubscriptionProxy;
	}

	/**
	 * Retrieves subscription query feedback broadcast receiver
	 *
	 * @return SubscriptionQueryFeedbackBroadcastReceiver
	 */
	public SubscriptionQueryFeedbackBroadcastReceiver getSubscriptionQueryFeedbackBroadcastReceiver() {
		return mSubscriptionQueryFeedbackBroadcastReceiver;
	}

	/**
	 * Return SubscriptionQueryStateManager
	 *
	 * @return subscription query state manager
	 */
	public SubscriptionQueryStateManager getSubscriptionQueryStateManager() {
		return mSubscriptionQueryStateManager;
	}

	/**
	 * Retrieve subscription storage instance
	 *
	 * @return subscription storage instance
	 */
	public SubscriptionQueryStorage getSubscriptionQueryStorage() {
		return mSubscriptionQueryStorage;
	}

	/**
	 * Obtain instance Subscription Report.
	 *
	 * @return subscription report instance
	 */
	public SubscriptionReport<?> getSubscriptionReport() {
		return mSubscriptionReport;
	}

	/**
	 * Retrieves subscription trigger broadcast receiver
	 *
	 * @return SubscriptionTriggerBroadcastReceiver
	 */
	public SubscriptionQueryTriggerEventBroadcastReceiver getSubscriptionTriggerBroadcastReceiver() {
		return mSubscriptionTriggerBroadcastReceiver;
	}

	/**
	 * This method registers subscription receivers and schedules the next subscription check.
	 * Any failure marks the initialization as failed; waiting threads are notified in every case.
	 */
	@Override
	synchronized public void initialize() {
		if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "Initialization begin");
		}
		try {
			// While INITIALIZING, isInitialized returns false, so getInitializedInstance waits
			// instead of returning a half-built manager.
			mInitializationState = InitializationState.INITIALIZING;

			//Register subscription query feedback broadcast receiver for any given intent.
			if (mSubscriptionQueryFeedbackBroadcastReceiver == null) {
				throw new ConfigurationException(TAG, "Invalid Subscription query feedback broadcast receiver");
			} else {
				// Registered before the strategy is loaded and listens on a fixed action,
				// independent of the configuration. reset unregisters it.
				LocalBroadcastManager.getInstance(mContext).registerReceiver(mSubscriptionQueryFeedbackBroadcastReceiver,
														   new IntentFilter("mcafee.intent.action.partner.subscription.validation.response.feedback"));
				if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
					Logger.debug(TAG, "Registered SubscriptionQueryFeedbackBroadcastReceiver");
				}
			}

			Logger.debug(TAG,"loadSubscriptionStrategy()");
			// Load last existing strategy from storage.
			loadSubscriptionStrategy();

			Logger.debug(TAG,"validateSubscriptionQueryStrategy()");
			// Validate established strategy.
			validateSubscriptionQueryStrategy();

			Logger.debug(TAG,"mSubscriptionQueryStrategy.buildIntentFilterForSubscriptionQueryTriggerEventsOfType(SubscriptionQueryTriggerType.values())");
			// The filter covers every trigger type the strategy knows. A null result means the
			// strategy cannot describe its triggers, and initialization fails.
			IntentFilter intentFilter = mSubscriptionQueryStrategy.buildIntentFilterForSubscriptionQueryTriggerEventsOfType(SubscriptionQueryTriggerType.values());

			Logger.debug(TAG,"intentFilter"+intentFilter);
			if (intentFilter == null) {
				throw new ConfigurationException(TAG, "Invalid configuration.");
			}

			Logger.debug(TAG,"mSubscriptionTriggerBroadcastReceiver: "+mSubscriptionTriggerBroadcastReceiver);
			if (mSubscriptionTriggerBroadcastReceiver == null) {
				throw new ConfigurationException(TAG, "Invalid Subscription trigger broadcast receiver");
			} else {
				LocalBroadcastManager.getInstance(mContext).registerReceiver(mSubscriptionTriggerBroadcastReceiver, intentFilter);
				if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
					Logger.debug(TAG, "Registered SubscriptionTriggerBroadcastReceiver for " + intentFilter.countActions() + " actions. First one: " + intentFilter.getAction(0));
				}
			}

			Logger.debug(TAG,"mSubscriptionBroadcastReceiver: "+mSubscriptionBroadcastReceiver);
			//Validate subscription reception broadcast receiver
			if (mSubscriptionBroadcastReceiver == null) {
				throw new ConfigurationException(TAG, "Invalid Subscription broadcast receiver");
			} else {
				LocalBroadcastManager.getInstance(mContext).registerReceiver(mSubscriptionBroadcastReceiver, new IntentFilter("mcafee.intent.action.partner.subscription.validation.response"));
				if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
					Logger.debug(TAG, "Registered SubscriptionBroadcastReceiver.");
				}
			}

			Logger.debug(TAG,"mSubscriptionQueryStorage.registerOnStorageChangeListener(this)");
			// Register a storage change listener.
			mSubscriptionQueryStorage.registerOnStorageChangeListener(this);

			Logger.debug(TAG,"super.initialize()");
			// Called while the state is still INITIALIZING, before success is recorded.
			super.initialize();

			Logger.debug(TAG,"InitializationState = InitializationState.INITIALIZATION_SUCCESS");
			// The state must be INITIALIZATION_SUCCESS before the next two calls.
			// validateRuntimeConfiguration throws unless wasInitializationSuccessful is true, and
			// scheduleSubscriptionCheck schedules nothing unless canExecuteSubscriptionQuery sees
			// success. If either then throws, the catch block sets the state to
			// INITIALIZATION_FAILED.
			mInitializationState = InitializationState.INITIALIZATION_SUCCESS;

			Logger.debug(TAG,"validateRuntimeConfiguration()");
			//Validate subscription receiver
			validateRuntimeConfiguration();

			Logger.debug(TAG,"scheduleSubscriptionCheck()");
			//Produce next subscription query execution
			scheduleSubscriptionCheck();

			if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
				Logger.debug(TAG, "Initialization succeeded");
			}
		} catch (Throwable th) {
			if (com.intel.android.log.Logger.isLoggable(TAG, android.util.Log.ERROR)) {
				// The full stack trace is built and logged only when ERROR logging is enabled for
				// the tag.
				StringWriter sw = new StringWriter();
				th.printStackTrace(new PrintWriter(sw));
				String exceptionAsString = sw.toString();
				Logger.error(TAG, "Exception: " + th.toString()
						  + "\nTrace: " + sw.toString());
				th.printStackTrace();
			}
			try {
				Logger.debug(TAG,"cancelSubscriptionCheck()");
				// If the failure happened before loadSubscriptionStrategy built
				// mSubscriptionScheduler, this call throws. The inner catch logs that error so the
				// state still becomes INITIALIZATION_FAILED and waiters are still notified.
				cancelSubscriptionCheck();
			} catch (Throwable cancell) {
				if (com.intel.android.log.Logger.isLoggable(TAG, android.util.Log.ERROR)) {
					Logger.error(TAG, "Exception: " + cancell.toString());
				}
			}
			//Set initialization status as failed
			mInitializationState = InitializationState.INITIALIZATION_FAILED;
		}
		Logger.debug(TAG,"this.notifyAll()");
		// Runs after both the success path and the catch block, so threads blocked in
		// getInitializedInstance are woken whether initialization succeeded or failed. initialize
		// is synchronized, so the monitor on this instance is held here, as notifyAll requires.
		this.notifyAll();

		if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "Notify all called on: " + this);
			Logger.debug(TAG, "Initialization end");
		}
	}

	/**
	 * Checks if subscription query has been forced by intent.
	 *
	 * @param intent intent to inspect
	 * @return true if the intent carries the force check extra.
	 */
	public boolean isForcedSubscriptionQuery(Intent intent) {
		// An intent without the extra counts as not forced.
		return intent.getBooleanExtra("mcafee.intent.extras.subscription.force.check", false);
	}

	/**
	 * Return initialized status
	 *
	 * @return true if initialized
	 */
	public boolean isInitialized() {
		Logger.debug(TAG, "reset start");
		return mInitializationState != InitializationState.NOT_INITALIZED && mInitializationState != InitializationState.INITIALIZING;
	}

	/**
	 * Checks if the given trigger action is enabled in the current strategy.
	 */
	public boolean isSubscriptionQueryTriggerValid(String actionName) {
		// Requires a strategy loaded by loadSubscriptionStrategy.
		return mSubscriptionQueryStrategy.hasTriggerEnabled(actionName);
	}

	@Override
	public void onFinishInflate() {
		// No-op
	}

	/**
	 * Dynamic configuration of the SDK.
	 */
	@Override
	public void onStorageChanged(Storage storage, String key) {
		if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "storage changed for key:" + key);
		}
		// Only strategy configuration keys trigger a reload. The scheduler is reconfigured only
		// when the key is also a scheduler key and the loaded strategy is valid.
		if (mSubscriptionQueryStorage.isSubscriptionQueryStrategyConfigurationKey(key)) {
			if (Logger.isLoggable(SubscriptionManagerImpl.TAG, android.util.Log.DEBUG)) {
				Logger.debug(TAG, "Subscription configuration change started");
			}
			try {

				//Load subscription strategy.
				loadSubscriptionStrategy();

				if (mSubscriptionQueryStrategy.isValid()) {
					//if scheduler configuration key updated.
					if (mSubscriptionQueryStorage.isSubscriptionQuerySchedulerKey(key)) {
						updateScheduler();
					}
				}
			} catch (Throwable t) {
				if (com.intel.android.log.Logger.isLoggable(TAG, android.util.Log.ERROR)) {
					Logger.error(TAG, "Exception updating scheduler:" + t.toString());
				}
			}
		}

		if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "Subscription configuration change finished");
		}
	}

	/**
	 * Planifies next subscription query execution.
	 */
	synchronized public void onSubscriptionValidationFinished(Date current, Intent intent) throws IllegalAccessException, ParseException {
		//Planify next check.
		scheduleSubscriptionCheck();
	}

	/**
	 * This method unregisters all the receivers that were registered.
	 */
	@Override
	public void reset() {
		if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "reset start");
		}
		//Unregister configuration listener.
		mSubscriptionQueryStorage.unregisterOnStorageChangeListener(this);

		//Unregister subscription trigger broadcast receiver.
		if (getSubscriptionTriggerBroadcastReceiver() != null) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(getSubscriptionTriggerBroadcastReceiver());
		}

		//Unregister subscription broadcast receiver.
		if (mSubscriptionBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mSubscriptionBroadcastReceiver);
		}

		//Unregister subscription query feedback broadcast receiver
		if (mSubscriptionQueryFeedbackBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mSubscriptionQueryFeedbackBroadcastReceiver);
		}

		// Called after all receivers are unregistered.
		super.reset();
		if (com.intel.android.log.Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "reset end");
		}
	}

	/**
	 * Does validate of the current SubscriptionQueryStrategy without triggering the scheduling state
	 * update.
	 *
	 * @throws ConfigurationException in case the configuration has not been defined or has invalid
	 *                                parameters.
	 */
	public void statusCheck() throws ConfigurationException {
		// Reloads and validates the configuration but never touches the scheduler, unlike
		// initialize and onStorageChanged.
		if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "start status check");
		}

		//Load subscription strategy.
		loadSubscriptionStrategy();

		//Check for invalid configuration.
		validateSubscriptionQueryStrategy();

		//Validate runtime configuration
		validateRuntimeConfiguration();

		if (Logger.isLoggable(TAG, android.util.Log.DEBUG)) {
			Logger.debug(TAG, "end status check");
		}
	}
}
