/*
 * A rules list preference that is always hidden from KitKat (API 19) on, and otherwise follows the
 * parent's visibility rule.
 */
package com.zenrivio.csf.preference;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

public class SMSRulesListPreference extends RulesListPreference {

	public SMSRulesListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFeatureVisible() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return false;
		} else {
			return super.isFeatureVisible();
		}
	}
}
