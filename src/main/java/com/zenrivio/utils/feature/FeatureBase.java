/*
 * Implements Feature by forwarding every call to a private FeatureHelper built from the
 * constructor's uri and flags, so a subclass gets the flag accessors and the guard checks without
 * holding the state itself.
 */
package com.zenrivio.utils.feature;

public class FeatureBase implements Feature {
	private final FeatureHelper mHelper;

	public FeatureBase(String uri, boolean configurable, boolean enable) {
		mHelper = new FeatureHelper(uri, configurable, enable);
	}

	/**
	 * Throw IllegalAccessException if the feature is unconfigurable.
	 * @throws IllegalAccessException
	 */
	public void checkFeatureConfigurable() throws IllegalAccessException {
		// Throws IllegalAccessException when the helper's configurable flag is false, so a
		// subclass can guard an operation with one call.
		mHelper.checkFeatureConfigurable();
	}

	/**
	 * Throw IllegalAccessException if the feature is not enable.
	 * @throws IllegalAccessException
	 */
	public void checkFeatureEnable() throws IllegalAccessException {
		mHelper.checkFeatureEnable();
	}
	
	@Override
	public String getUri() {
		return mHelper.getUri();
	}

	@Override
	public boolean isFeatureConfigurable() {
		return mHelper.isFeatureConfigurable();
	}

	@Override
	public boolean isFeatureEnabled() {
		return mHelper.isFeatureEnabled();
	}

	@Override
	public void setFeatureConfigurable(boolean configurable) {
		mHelper.setFeatureConfigurable(configurable);
	}

	@Override
	public void setFeatureEnable(boolean enable) {
		mHelper.setFeatureEnable(enable);
	}

}
