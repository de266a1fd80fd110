/*
 * Builds and handles the general settings screen. onInitializeAttributes names the screen and its
 * preference XML. onCreatePreferences then calls setupPreferences, which removes or disables the
 * name, PIN, notification and security-question entries based on the tablet flag, restricted
 * country, EWS component state and config, and registers this fragment as a listener.
 * onPreferenceChange stores name and notification changes in policy; for a changed, valid email it
 * saves the address and sends a UU user-update command to the server. onPreferenceClick opens the
 * PIN or security-question screen, or moves the name cursor to the end.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.Toast;

import com.zenrivio.app.ToastUtils;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.MMSServerInterface;
import com.zenrivio.commands.Commands;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.commands.UserUpdateCommand;
import com.ixsarix.commands.WSBaseCommand;
import com.ixsarix.core.CancelSignal;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSConfigManager;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.MessageUtils;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

public class GeneralSettingsFragment extends PreferenceFragment 
										implements Preference.OnPreferenceChangeListener, 
										Preference.OnPreferenceClickListener
{
	/**
	 * Must run after super.onCreatePreferences has loaded the XML, since every entry here is found
	 * with findPreference.
	 */
	private void setupPreferences()
	{
		Context ctx = getActivity().getApplicationContext();
		PolicyManager pManager = PolicyManager.sharedInstance(ctx);
    	ConfigManager cManager = ConfigManager.getInstance(ctx);
	     
		// detect device type and restricted country
		boolean bIsTablet = pManager.isTablet();
		boolean bIsRestrictedCountry = WSConfigManager.isRestrictedCountry(ctx);

		EditTextPreference editUserName;
    	Preference manageNotifications;
    	Preference changePin;
    	Preference securityQuestion;
    	Preference preference;
    	
    	
		PreferenceCategory general_settings_cat = (PreferenceCategory) findPreference("pref_general_settings");

    	// Fails fast with IllegalStateException, since every removal below goes through this
    	// category.
    	if(general_settings_cat == null) 
    	{
    		throw new IllegalStateException("General prefence category null!");
    	}
    	
    	// remove the user name edit control for tablet
    	preference = findPreference("pref_edit_name_key");

    	// Any one condition removes the name editor. For example, a phone in an unrestricted
    	// country still loses it when EWS is disabled.
    	if(bIsTablet || bIsRestrictedCountry || !MSSComponentConfig.EWS.isEnabled(ctx))
    	{
    		general_settings_cat.removePreference(preference);			
    	}
    	else
    	{
    		editUserName = (EditTextPreference) preference;
    		EditText nameEditText = editUserName.getEditText();
	    	// The editor is prefilled with the stored user name, and the cursor is placed after
	    	// the last character.
	    	nameEditText.setText(pManager.getUserName());	    	
	    	nameEditText.setSelection(nameEditText.getText().length());

    		editUserName.setOnPreferenceChangeListener(this);
    		editUserName.setOnPreferenceClickListener(this);
        	if(!MSSComponentConfig.EWS.isEnabled(ctx))
        	{
        		editUserName.setEnabled(false);
        	}
    	}    
		
		changePin = findPreference("pref_change_pin_key");
		// The PIN entry always stays on screen but is greyed out when EWS is disabled. Its summary
		// is cleared for tablets or when EWS is disabled.
		changePin.setEnabled(MSSComponentConfig.EWS.isEnabled(ctx));
     	changePin.setOnPreferenceClickListener(this);
		
		
		if(bIsTablet || !MSSComponentConfig.EWS.isEnabled(ctx))
		{
			changePin.setSummary("");
		}
				
    	
    	manageNotifications = findPreference(
												"pref_manage_notification_key");
    	
    	// The entry is removed when config disables it. Otherwise the checkbox shows the stored
    	// state, and toggles reach onPreferenceChange.
    	if(cManager.isManageNotificationsEnabled() == false) 
    	{	 
    		general_settings_cat.removePreference(manageNotifications); 
    	}
    	else 
    	{	   
    		((CheckBoxPreference) manageNotifications).setChecked(pManager.isManageNotificationsON()); 
    		manageNotifications.setOnPreferenceChangeListener(this); 
    	}        
    	
    	securityQuestion = findPreference("pref_security_question_key"); 
    	securityQuestion.setOnPreferenceClickListener(this);
    	// The click listener is set before this check. The entry is then removed when EWS is
    	// disabled or config turns security questions off.
    	if(!MSSComponentConfig.EWS.isEnabled(ctx) || 
    			((ConfigManager.getInstance(ctx).getBooleanConfig(ConfigManager.Configuration.SECURITY_QUESTION_ENABLED)) == false))
    	{
    		securityQuestion.setSummary("");    		
    		general_settings_cat.removePreference(securityQuestion);
    	}
    		
   	}
	
	 @Override
	 public void onCreatePreferences (Bundle bundle) {
		 super.onCreatePreferences(bundle);
         setupPreferences();
	 }
	
	 @Override
	 protected void onInitializeAttributes(Context context) {
		 // Sets the base class fields that name this screen, select preference_general as its XML
		 // and give it a title.
		 mAttrName = "general";
         mAttrPreferences = R.xml.preference_general;
         mAttrTitle = context.getText(R.string.ws_pref_general_settings);
	 }
	 
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) 
	{
		Activity a = getActivity();
		// Returning false when detached rejects the change, so nothing is persisted.
		if(a == null) {
			return false;
		}
		Context context = a.getApplicationContext();
		PolicyManager pManager = PolicyManager.sharedInstance(context);
		boolean retunval = true;
		
		String key = preference.getKey();    	    	
    	
		// Keys are compared with compareTo == 0, which is exact string equality.
		if(key.compareTo("pref_edit_email_key") == 0)
		{    
			// An invalid email shows a toast and returns false, so the preference keeps its old
			// value.
			if (!StringUtils2.isValidEmail((String)newValue))
			{                   	                
				MessageUtils.showToast(a.getApplicationContext(), 
						Constants.ToastID.EMAIL_INVALID);
				
				return false;
			} 
			else
			{
				String newEmail = (String)newValue;

				// is new email is same as old email?
				String oldEmail = pManager.getUserEmail();

				// Only a genuinely different address is saved and sent; re-entering the same
				// address is accepted without a server call.
				if (newEmail.compareTo(oldEmail) != 0)
				{
					pManager.setUserEmail(newEmail);   
					// show toast here.
					ToastUtils.makeText(context, R.string.ws_enter_email_not_valid,
							Toast.LENGTH_LONG).show();

					// create user update command
					MMSServerInterface mmsServerInterface = new MMSServerInterface(context,
							true, new CancelSignal());  

					WSBaseCommand userUpdateCmd = (WSBaseCommand) CommandManager
							.getInstance(context).createCommand(Commands.UU.toString());
					// The new address goes into the UU command under the field key e; the command
					// is then queued and sent.
					userUpdateCmd.setField(UserUpdateCommand.Keys.e.toString(), (String)newValue);

					mmsServerInterface.addCommand(userUpdateCmd);															
					mmsServerInterface.sendCommandsToServer(false, true, false);

					retunval = true;
				}
				else
				{
					retunval = true;
				}

			}
		}
		else
		{
			if(key.compareTo("pref_edit_name_key") == 0)
			{    
				// store the new in preference
				pManager.setUserName((String)newValue);   
				retunval = true;
			}
			else
			{
				// Keys not matched here fall through and return true, accepting the change without
				// storing it in policy.
				if(key.compareTo("pref_manage_notification_key") == 0)
				{ 					
					// The notification entry is a CheckBoxPreference, so its new value arrives as
					// a Boolean.
					pManager.setManageNotifications((Boolean) newValue);
					retunval = true;
				}
			}
		}

		
		return retunval;
	}
	 
	@Override	
	public boolean onPreferenceClick(Preference preference) 
	{
		FragmentActivity a = getActivity();
		if(a == null) {
			// When detached, the click is reported as handled without doing anything.
			return true;
		}
		String key = preference.getKey();
		
		if(key.compareTo("pref_change_pin_key") == 0)
		{   
			StateManager stateManager = StateManager.getInstance(a);
			// A non-empty stored PIN opens the change-PIN screen; an empty one opens the
			// create-PIN screen.
			Intent intent = stateManager.getUserPIN().length() > 0
			        ? QuaveVexIntents.CHANGE_PIN.getIntent(a) :
			        QuaveVexIntents.SHOW_CREATE_PIN.getIntent(a);
			startActivity(intent);
		}
		if(key.compareTo("pref_security_question_key") == 0)
		{   
		    Intent settingsIntent = QuaveVexIntents.SHOW_SECURITY_QUESTION_ACTIVITY.getIntent(a);
		    // The VISITED_FROM extra marks settings as the screen's caller.
		    settingsIntent.putExtra ("VISITED_FROM", "settings");
			startActivity(settingsIntent);
		}
		
		if(key.compareTo("pref_edit_name_key") == 0)
		{   
	    	EditTextPreference editUserName = (EditTextPreference) preference;

	    	final EditText nameEditText = editUserName.getEditText(); 
	    	// The selection is posted to the view's queue, so the cursor move runs after the
	    	// current click handling rather than inside it.
	    	nameEditText.post(new Runnable() {

				@Override
				public void run() {
					nameEditText.setSelection(nameEditText.getText().length());					
				}
	    		
	    	});
		}
		
		// Every click is reported as consumed, including keys not matched above.
		return true;
	}
	 
}
