/*
 * Base for firewall filters that hold a filter object and a NumberFilterStrategy, and forward
 * every query and setting to the strategy. open stores both, starts a SettingsMonitor and
 * registers the feature; close unregisters it and stops the monitor, so open must come first.
 * FilterSettingsMonitor copies three SharedPreferences values into the strategy: the filter rules,
 * anonymous-number denial and contacts permission. It applies them either all at once or one
 * changed key at a time, and only while the filter is configurable.
 */
package com.zenrivio.csf.frame;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.utils.feature.FeatureBase;
import com.zenrivio.utils.feature.FeatureManager;

import java.lang.ref.WeakReference;

abstract class AbsFirewallFilter<Filter, Strategy extends NumberFilterStrategy>
		extends FeatureBase implements FirewallFilter, FirewallService {
	/**
	 * Holds the filter weakly, so a running preferences monitor does not keep the filter alive,
	 * and keeps the application context rather than the caller's context.
	 */
	protected static class FilterSettingsMonitor extends SettingsMonitor {

		private final Context mContext;
		private final WeakReference<AbsFirewallFilter<?, ?>> mFilter;
		private final String mKeyRules;
		private final String mKeyAnnoymous;
		private final String mKeyContacts;

		public FilterSettingsMonitor(AbsFirewallFilter<?, ?> filter,
				Context context, SharedPreferences pref, String keyRules,
				String keyAnnoymous, String keyContacts) {
			super(pref);
			mContext = context.getApplicationContext();
			mFilter = new WeakReference<AbsFirewallFilter<?, ?>>(filter);

			mKeyRules = keyRules;
			mKeyAnnoymous = keyAnnoymous;
			mKeyContacts = keyContacts;
		}

		@Override
		protected void applySettings(SharedPreferences pref) {
			String value;
			int rules;

			AbsFirewallFilter<?, ?> filter = mFilter.get();
			// Settings are ignored once the filter has been collected or while it is not
			// configurable.
			if (filter != null && filter.isFeatureConfigurable()) {
				value = pref.getString(mKeyRules, "");

				// A missing or unknown rule value falls back to 3: an empty string gives 3, and
				// "4" gives 4.
				rules = getFilterRules(value);
				filter.mStrategy.setFilterRules(rules);

				if (mKeyAnnoymous != null) {
					filter.mStrategy.setDenyAnnoymousNumber(pref.getBoolean(
							mKeyAnnoymous, false));
				} else {
					filter.mStrategy.setDenyAnnoymousNumber(false);
				}
				// A missing contacts value defaults to permitting numbers that are in contacts.
				filter.mStrategy.setPermitNumberInContacts(pref.getBoolean(
						mKeyContacts, true));
			}
		}

		@Override
		protected void applySettings(SharedPreferences pref, String key) {
			String value;
			int rules;

			AbsFirewallFilter<?, ?> filter = mFilter.get();
			if (filter != null && filter.isFeatureConfigurable()) {
				// Only the changed key is re-read, and keys other than the three configured ones
				// are ignored. With a null anonymous key, that branch never matches.
				if (key.equals(mKeyRules)) {
					value = pref.getString(mKeyRules, "");
					rules = getFilterRules(value);
					filter.mStrategy.setFilterRules(rules);
				} else if (key.equals(mKeyAnnoymous)) {
					filter.mStrategy.setDenyAnnoymousNumber(pref.getBoolean(
							mKeyAnnoymous, false));
				} else if (key.equals(mKeyContacts)) {
					filter.mStrategy.setPermitNumberInContacts(pref.getBoolean(
							mKeyContacts, true));
				}
			}
		}

		// Maps the stored rule setting ("0".."5") to its filter rule value; 3 by default.
		int getFilterRules(String value) {
			int FilterRules = 3;

			if (value.equals("0")) {
				FilterRules = 0;
			} else if (value.equals("1")) {
				FilterRules = 1;
			} else if (value.equals("2")) {
				FilterRules = 2;
			} else if (value.equals("3")) {
				FilterRules = 3;
			} else if (value.equals("4")) {
				FilterRules = 4;
			} else if (value.equals("5")) {
				FilterRules = 5;
			}
			return FilterRules;
		}
	}

	protected Filter mFilter;
	protected Strategy mStrategy;

	private SettingsMonitor mSettingsMonitor;

	public AbsFirewallFilter(String name) {
		super(name, true, true);
	}

	public void close() {
		FeatureManager.getInstance().unregisterFeature(this);
		mSettingsMonitor.stop();
	}

	public void disable() {
	}

	public void enable() {
	}

	public boolean isDenyAnnoymousNumber() {
		return mStrategy.isPermitAnnoymousNumber();
	}

	public boolean isDenyNumberInBlackList() {
		return mStrategy.isDenyNumberInBlackList();
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	public boolean isPermitNumberInContacts() {
		return mStrategy.isPermitNumberInContacts();
	}

	public boolean isPermitNumberInRoamList() {
		return mStrategy.isPermitNumberInRoamList();
	}

	public boolean isPermitNumberInWhiteList() {
		return mStrategy.isPermitNumberInWhiteList();
	}

	public boolean isPermitNumberNotInContacts() {
		return mStrategy.isPermitNumberNotInContacts();
	}

	public void open(Filter filter, Strategy strategy,
			SettingsMonitor monitor) {
		mFilter = filter;
		mStrategy = strategy;
		// mStrategy is assigned before the monitor starts, because the monitor's callbacks write
		// into it.
		mSettingsMonitor = monitor;
		mSettingsMonitor.start();

		FeatureManager.getInstance().registerFeature(this);
	}

	public void setDenyAnnoymousNumber(boolean block)
			throws IllegalAccessException {
		// Each setter runs the configurability check before writing to the strategy.
		checkFeatureConfigurable();
		mStrategy.setDenyAnnoymousNumber(block);
	}

	public void setDenyNumberInBlackList(boolean block)
			throws IllegalAccessException {
		checkFeatureConfigurable();
		mStrategy.setDenyNumberInBlackList(block);
	}

	@Override
	public void setFeatureConfigurable(boolean configurable) {
		// Only starts or stops the SharedPreferences monitor; the flag itself
		// is not passed on to FeatureBase here.
		if (mSettingsMonitor != null) {
			// Before open there is no monitor, so this call has no effect.
			if (configurable) {
				mSettingsMonitor.start();
			} else {
				mSettingsMonitor.stop();
			}
		}
	}

	public void setPermitNumberInContacts(boolean block)
			throws IllegalAccessException {
		checkFeatureConfigurable();
		mStrategy.setPermitNumberInContacts(block);
	}

	public void setPermitNumberInRoamList(boolean block)
			throws IllegalAccessException {
		checkFeatureConfigurable();
		mStrategy.setPermitNumberInRoamList(block);
	}

	public void setPermitNumberInWhiteList(boolean block)
			throws IllegalAccessException {
		checkFeatureConfigurable();
		mStrategy.setPermitNumberInWhiteList(block);
	}

	public void setPermitNumberNotInContacts(boolean block)
			throws IllegalAccessException {
		checkFeatureConfigurable();
		mStrategy.setPermitNumberNotInContacts(block);
	}

	public boolean shallBlock(String number) {
		// The block decision comes entirely from the strategy.
		return mStrategy.shallBlock(number);
	}
}
