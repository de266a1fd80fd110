package com.zenrivio.modes.adapt;

import android.content.Intent;

import com.zenrivio.applock.app.AppLocked;
import com.zenrivio.modes.HomeActivity;
import com.zenrivio.modes.managers.CredentialManager;

/**
 * Lock screen launched by ModesLockHelper; only cancellation differs from AppLocked.
 */
public class ModesLockActivity extends AppLocked {

	@Override
	public void onCancelled() {
		if (CredentialManager.isAppProfileActive(this)) {
			// we are in app mode, force the home mode to popup.
			startActivity(new Intent(this, HomeActivity.class));
		} else {
			super.onCancelled();
		}
	}

}
