/*
 * Builds analytics event reports for subscription changes. The constructor loads fixed event,
 * category, feature, action and initial-screen strings into the inherited
 * mSubscriptionReportTemplate. Both create methods read those values back into a new "event"
 * Report with the same field set, and they differ only in the label and the &cd37 value.
 * createSubscriptionChangeReport takes its label from parseSubscriptionFlow. That method accepts
 * only non-null subscriptions whose flows differ and whose new flow is one of four listed values,
 * and it formats the label through buildStateTransitionMessage. onMessageShown forwards a button
 * press on the invalid-subscription screen to the inherited reportUserInteraction.
 */
package com.zenrivio.subscription.sbm;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.report.Report;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.subscription.SubscriptionReport;
import com.ixsarix.utils.StringUtils2;

import java.util.Locale;

/**
 * Application Analytics Helper class
 */
public final class SbmSubscriptionReport extends SubscriptionReport<SbmSubscription> {

	/*
	 * Google Analytics Event tag 
	 */
	private final String SUBSCRIPTION_CHANGED_EVENT = "bbss_subscription_changed";
	
	/*
	 * Google Analytics Event Feature tag 
	 */
	private final String SUBSCRIPTION_CHANGED_FEATURE = "partner";
	
	/*
	 * Google Analytics Event Action Category tag 
	 */
	private final String SUBSCRIPTION_CHANGED_EVENT_CATEGORY = "BBSS_SBM";

	/*
	 * Google Analytics Event Action tag 
	 */
	private final String SUBSCRIPTION_CHANGED_EVENT_ACTION = "License Changed";
	
	/*
	 * Google Analytics Flow 
	 */
	private final String SCREEN_APPLICATION_INITIATED = "Application Initiated";
	
	/*
	 * State Transition Message
	 */
	private final String STATE_TRANSITION_MESSAGE_TEMPLATE = "{0} TO {1}";
	
	/*
	 * Invalid Subscription Message
	 */
	private static final String INVALID_SCREEN = "BBSS - Subscription Invalid";

	
	/**
	 * Constructor
	 * 
	 * @param context       The context instance for newer objects creation
	 */
	public SbmSubscriptionReport(final Context context, final AttributeSet attributeSet) {
		// The superclass must be built first, because the template filled in below and the
		// mContext read by the create methods both come from it.
		super(context);
		
		// The create methods return whatever these setters store, so every report built later
		// carries these exact strings.
		mSubscriptionReportTemplate.setSubscriptionChangedEventValue(SUBSCRIPTION_CHANGED_EVENT);
		mSubscriptionReportTemplate.setSubscriptionChangedEventCategoryValue(SUBSCRIPTION_CHANGED_EVENT_CATEGORY);
		mSubscriptionReportTemplate.setSubscriptionChangedFeatureValue(SUBSCRIPTION_CHANGED_FEATURE);
		mSubscriptionReportTemplate.setSubscriptionChangedEventActionValue(SUBSCRIPTION_CHANGED_EVENT_ACTION);
		mSubscriptionReportTemplate.setSubscriptionScreenApplicationInitiatedValue(SCREEN_APPLICATION_INITIATED);
	}
	

	
	private String buildStateTransitionMessage(final SbmSubscription oldSubscription, final SbmSubscription newSubscription){
		// The old and new flow names, upper-cased with Locale.US so the result does not depend on
		// the device locale, are passed as the two placeholder values for {0} and {1}. For VALID
		// to INVALID1 the values are "VALID" and "INVALID1".
		return StringUtils2.formatPlaceholders(STATE_TRANSITION_MESSAGE_TEMPLATE, new String[]
				{oldSubscription.getSubscriptionFlow().name().toUpperCase(Locale.US),
						newSubscription.getSubscriptionFlow().name().toUpperCase(Locale.US)});
	}
	

	public Report createGIABCompleteReport () {
		
        // Builds the same fields as createSubscriptionChangeReport, but takes no subscriptions and
        // uses a fixed label and a fixed &cd37 value.
        Report report = ReportBuilder.build("event");		

		
        report.putField (
        					"event",
        					mSubscriptionReportTemplate.getSubscriptionChangedEventValue ()
        				);

        report.putField (
        					"feature",
        					mSubscriptionReportTemplate.getSubscriptionChangedFeatureValue ()
        				);        
        report.putField (
                			"category",
                			mSubscriptionReportTemplate.getSubscriptionChangedEventCategoryValue ()
                		);
        
        report.putField (
							"action",
							mSubscriptionReportTemplate.getSubscriptionChangedEventActionValue () 
						);
         
        // The same fixed value is sent in both report kinds.
        report.putField (
							"&cd8",
							"338"
						);
        
        // Identifies the reporting app by the package name of the context passed to the
        // constructor.
        report.putField (
							"&cd9",
							mContext.getPackageName ()
						);
        
        report.putField (
							"label",
							"GIAB Complete"
						); 
        report.putField (
				  	        "&cd37",
				  	        "VALID"
				  	    );
        
        return report;
	}

	
	public Report createSubscriptionChangeReport (	SbmSubscription oldSubscription,
										  			SbmSubscription newSubscription){

		// Only the new subscription is checked here. A null old subscription is rejected by
		// parseSubscriptionFlow while the label is built, after the earlier fields are already
		// set.
		if (newSubscription == null){
			
			throw new IllegalArgumentException("Invalid new subscription object");
		}

		
        Report report = ReportBuilder.build("event");		

		
        report.putField (
        					"event",
        					mSubscriptionReportTemplate.getSubscriptionChangedEventValue ()
        				);

        report.putField (
        					"feature",
        					mSubscriptionReportTemplate.getSubscriptionChangedFeatureValue ()
        				);        
        report.putField (
        					"category",
        					mSubscriptionReportTemplate.getSubscriptionChangedEventCategoryValue ()
        				);
        
        report.putField(
							"action",
							mSubscriptionReportTemplate.getSubscriptionChangedEventActionValue () 
						);
         
        report.putField (
							"&cd8",
							"338"
						);
        
        report.putField (
							"&cd9",
							mContext.getPackageName ()
						);
        
        // Throws IllegalArgumentException if either subscription is null. It throws
        // IllegalAccessError, an Error rather than an Exception, when the flows are equal or the
        // new flow is not listed.
        report.putField (
							"label",
							parseSubscriptionFlow(oldSubscription, newSubscription)
						); 
        
        // Sends the new subscription's state name, while the GIAB report always sends "VALID".
        report.putField (
				  	        "&cd37",
				  	        newSubscription.getSubscriptionState().name()
				  	    );
        
        return report;
	}


	public void onMessageShown(String buttonPressed) {
		
		// The button text is passed along unchanged, under the fixed invalid-subscription screen
		// name.
		reportUserInteraction(INVALID_SCREEN, buttonPressed);
	}
	
	
	/**
	 * Builds the label describing the transition between two different
	 * subscription flows.
	 *  
	 * @param oldSubscription the previous subscription
	 * @param newSubscription the new subscription
	 * @return the state transition message
	 */
	@Override
	protected String parseSubscriptionFlow(	SbmSubscription oldSubscription,
											SbmSubscription newSubscription){
		
		if (newSubscription == null){
			
			throw new IllegalArgumentException("Invalid new subscription object");
		}
		
		if (oldSubscription == null){
			
			throw new IllegalArgumentException("Invalid old subscription object");
		}
		
		// The flows are compared by identity, so a label is only built for a real change of flow.
		if (newSubscription.getSubscriptionFlow() == oldSubscription.getSubscriptionFlow()){
			
			String errorMessage = String.format("Invalid subscription transition to report: Old Subscription %s, New Subscription %s",
												 oldSubscription.getSubscriptionFlow().name (),
												 newSubscription.getSubscriptionFlow().name ()
												 );
			
			throw new IllegalAccessError(errorMessage);
		}
		
		
		// Only VALID, INVALID1, INVALID2 and INVALID3 as the new flow produce a label, and any
		// other new flow ends in the default branch.
		switch(newSubscription.getSubscriptionFlow()){
		
		case VALID: //intended fall-through
		case INVALID1: //intended fall-through
		case INVALID2: //intended fall-through
		case INVALID3: 

			return buildStateTransitionMessage(oldSubscription, newSubscription);
			
		default:
				throw new IllegalAccessError("Invalid report of transition to illegal state.");
		
		}
	}
}
