/*
 * Shows a toast for the last stored user-email error when the fragment is first created. The error
 * name is read from the "UserEmailError" state policy and mapped to the UserUpdateError enum. Only
 * InvalidEmail and DuplicateEmail produce a toast.
 */
package com.ixsarix.fragments;

import android.content.Context;
import android.os.Bundle;

import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.commands.UserUpdateCommand;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.MessageUtils;

public class EMailErrorToastFragment extends BaseFragment {

	
	 private UserUpdateCommand.UserUpdateError getUserUpdateError() {
			StateManager sManager = StateManager.getInstance(getActivity().getApplicationContext());
			// valueOf throws for the empty default or any unknown name. Both cases map to None, so
			// a missing or bad policy shows nothing.
			try {
				String userUpdateErrorStr = sManager.getStringPolicy("UserEmailError", "");
				return UserUpdateCommand.UserUpdateError.valueOf(userUpdateErrorStr);
			} catch(Exception ex) {
				return UserUpdateCommand.UserUpdateError.None;
			}
	 }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when the fragment is re-created from saved state, so the toast appears only on
        // first creation.
        if (savedInstanceState == null) {
            Context appContext = getActivity().getApplicationContext();
            UserUpdateCommand.UserUpdateError error = getUserUpdateError();
            switch(error) {
             case InvalidEmail:
        	 MessageUtils.showToast(appContext, Constants.ToastID.EMAIL_INVALID);
        	 break;
             case DuplicateEmail:
        	 MessageUtils.showToast(appContext, Constants.ToastID.EMAIL_DUPLICATE);
        	 break;
        	}
        }
    }

}
