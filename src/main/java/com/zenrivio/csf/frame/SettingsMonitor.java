package com.zenrivio.csf.frame;

import android.content.SharedPreferences;

/**
 * Applies SharedPreferences values to its owner once in full, then again per key whenever one
 * changes.
 */
abstract class SettingsMonitor implements SharedPreferences.OnSharedPreferenceChangeListener {
  private final SharedPreferences mPreferences;

  public SettingsMonitor(SharedPreferences pref) {
    super();
    mPreferences = pref;
  }
  
  protected abstract void applySettings(SharedPreferences pref);
  
  protected abstract void applySettings(SharedPreferences pref,
      String key);

  @Override
  public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
    // Android 11 and later report a clear() with no key to apps targeting them (earlier ones
    // report nothing); a setting is applied for a changed key only
    if (null != key) {
      applySettings(pref, key);
    }
  }
  
  /**
   * The full apply runs before registering, so every setting has a value before the first per-key
   * change arrives.
   */
  public void start() {
    applySettings(mPreferences);
    mPreferences.registerOnSharedPreferenceChangeListener(this);
  }
  
  /**
   * Only stops listening. Settings already applied stay in effect.
   */
  public void stop() {
    mPreferences.unregisterOnSharedPreferenceChangeListener(this);
  }

}
