package com.zenrivio.utils.feature;

import com.zenrivio.utils.INIParser;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Global Feature Manager.
 * 
 * Any sub-system defines its features can register them in this global manager and its administrators can
 * set them at run-time.
 */
public class FeatureManager {
	/**
	 * Keys read from each INI section by setFeatureAttributes. A missing key, or any value other
	 * than "true" in any case, counts as false.
	 */
	public static final String KEY_CONFIGURABLE = "configurable";
	public static final String KEY_ENABLE = "enable";

	/**
	 * Created lazily by getInstance. It is protected so a subclass can install its own instance.
	 */
	protected static FeatureManager sInstance = null;
	protected final Map<String, Feature> mFeatures = new HashMap<String, Feature>();

	/**
	 * Constructor.
	 */
	protected FeatureManager() {
	}

	/**
	 * Retrieve the global FeatureManager instance.
	 */
	public static synchronized FeatureManager getInstance() {
		if (sInstance == null) {
			sInstance = new FeatureManager();
		}

		return sInstance;
	}

	/**
	 * Get all features registered in the FeatureManager.
	 */
	public Set<String> getFeatures() {
		// Returns a copy, so callers can iterate while features register or unregister.
		synchronized (mFeatures) {
			return new HashSet<String>(mFeatures.keySet());
		}
	}

	/**
	 * Check if the feature specified by the uri is configurable or not.
	 * 
	 * @param uri
	 */
	public boolean isFeatureConfigurable(String uri) {
		Feature feature;
		// The lock covers only the lookup. The feature is queried after the lock is released, so
		// one unregistered meanwhile may still be read.
		synchronized (mFeatures) {
			feature = mFeatures.get(uri);
		}

		// An unknown uri reports false, the same as a registered feature that is not configurable.
		if (feature != null) {
			return feature.isFeatureConfigurable();
		} else
			return false;
	}

	/**
	 * Check if the feature specified by the uri is enabled or not.
	 * 
	 * @param uri
	 */
	public boolean isFeatureEnabled(String uri) {
		Feature feature;
		synchronized (mFeatures) {
			feature = mFeatures.get(uri);
		}

		if (feature != null) {
			return feature.isFeatureEnabled();
		} else
			return false;
	}

	/**
	 * Register the feature to reside in the global FeatureManager.
	 * 
	 * @param feature
	 */
	public void registerFeature(Feature feature) {
		synchronized (mFeatures) {
			// A feature with the same uri replaces the earlier one.
			mFeatures.put(feature.getUri(), feature);
		}
	}

	/**
	 * Setting elements by the sections in INI.
	 * 
	 * @param settings
	 */
	public void setFeatureAttributes(INIParser settings) {
		// Sections that name no registered feature are skipped. Both flags are written for every
		// matched section, so a section lacking a key turns that flag off. The feature's
		// configurable flag is not consulted here.
		for (String uri : settings.getSections()) {
			Feature feature;
			synchronized (mFeatures) {
				feature = mFeatures.get(uri);
			}

			if (feature != null) {
				boolean enabled = Boolean.parseBoolean(settings.getValue(uri, KEY_ENABLE, "false"));
				feature.setFeatureEnable(enabled);

				boolean configurable = Boolean.parseBoolean(settings.getValue(uri, KEY_CONFIGURABLE, "false"));
				feature.setFeatureConfigurable(configurable);
			}
		}
	}

	/**
	 * Set the feature configurable or not.
	 * 
	 * @param uri
	 * @param configurable
	 */
	public void setFeatureConfigurable(String uri, boolean configurable) {
		Feature feature;
		synchronized (mFeatures) {
			feature = mFeatures.get(uri);
		}

		// An unknown uri is ignored without error.
		if (feature != null) {
			feature.setFeatureConfigurable(configurable);
		}
	}

	/**
	 * Set the feature enable/disable.
	 * 
	 * @param uri
	 * @param enable
	 */
	public void setFeatureEnable(String uri, boolean enable) {
		Feature feature;
		synchronized (mFeatures) {
			feature = mFeatures.get(uri);
		}

		if (feature != null) {
			feature.setFeatureEnable(enable);
		}
	}

	/**
	 * Unregister the feature from the global FeatureManager.
	 * 
	 * @param feature
	 */
	public void unregisterFeature(Feature feature) {
		synchronized (mFeatures) {
			// Removes whatever feature holds that uri, even if it is a different object that
			// replaced the one passed in.
			mFeatures.remove(feature.getUri());
		}
	}
}
