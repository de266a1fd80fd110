/*
 * Holds a feature's fixed uri and two mutable flags, configurable and enabled, and returns or
 * replaces them directly. The check methods turn a false flag into an IllegalAccessException for
 * callers that guard an action.
 */
package com.zenrivio.utils.feature;

public final class FeatureHelper implements Feature {
	/**
	 * Set once in the constructor; FeatureManager uses it as the key when registering the feature.
	 */
	private final String mUri;
	private boolean mConfigurable;
	private boolean mEnable;

	public FeatureHelper(String uri, boolean configurable, boolean enable) {
		this.mUri = uri;
		this.mConfigurable = configurable;
		this.mEnable = enable;
	}

	/**
	 * Throw IllegalAccessException if the feature is unconfigurable.
	 * 
	 * @throws IllegalAccessException
	 */
	public void checkFeatureConfigurable() throws IllegalAccessException {
		// Throws only when the flag is false; a true flag returns silently.
		if (!mConfigurable)
			throw new IllegalAccessException("Feature is unconfigurable");
	}

	/**
	 * Throw IllegalAccessException if the feature is not enable.
	 * 
	 * @throws IllegalAccessException
	 */
	public void checkFeatureEnable() throws IllegalAccessException {
		if (!mEnable)
			throw new IllegalAccessException("Feature is not enabled");
	}

	@Override
	public String getUri() {
		return mUri;
	}

	@Override
	public boolean isFeatureConfigurable() {
		return mConfigurable;
	}

	@Override
	public boolean isFeatureEnabled() {
		return mEnable;
	}

	@Override
	public void setFeatureConfigurable(boolean configurable) {
		mConfigurable = configurable;
	}

	@Override
	public void setFeatureEnable(boolean enable) {
		mEnable = enable;
	}

}
