/*
 * Process-wide singleton that maps integer device ids to icon, name and description resources and
 * keeps one flag in a private preference store. The tables are filled once in the constructor. The
 * lookup methods turn a stored resource id into a string through the application context and
 * return null when an id has no entry. The preference store records whether the full disclaimer
 * has been shown.
 */
package com.zenrivio.devicecontrol;

import android.content.Context;
import android.util.SparseIntArray;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;
import com.zenrivio.resources.R;

public class DeviceControlUtils {

    private static DeviceControlUtils sInstance = null;
    
    private Context mContext = null;
    
    private SharedPreferencesStorage mPref = null;
    
    /**
     * SparseIntArray returns 0 for a missing key, which the getters treat as no resource, so ids
     * outside the filled keys yield 0 or null.
     */
    private SparseIntArray mDeviceIcons = new SparseIntArray();
    private SparseIntArray mDeviceNames = new SparseIntArray();
    private SparseIntArray mTrackNames = new SparseIntArray();
    private SparseIntArray mDeviceDesc1 = new SparseIntArray();
    private SparseIntArray mDeviceDesc2 = new SparseIntArray();
    
    private static final String PREF_NAME = "dc.cfg";
    
    private static final String KEY_FULL_DISCLAIMER_SHOWED = "full_disclaimer_showed";
    
    private DeviceControlUtils(Context context) {
        mContext = context.getApplicationContext();
        mPref = new SharedPreferencesStorage(context, PREF_NAME);
        initResource();
    }
    
    /**
     * Creates the instance on the first call; a null context before that returns null instead of
     * throwing, while later calls ignore the argument, null included.
     */
    public synchronized static DeviceControlUtils getInstance(Context context) {
        if(sInstance == null) {
            if(context != null) {
                sInstance = new DeviceControlUtils(context);
            } else {
                return null;
            }
        }
        return sInstance;
    }
    
    // Keys are device ids 1..12: camera, microphone, screen capture, location,
    // bluetooth, contacts, call log, calendar, phone, sms, audio, volume
    private void initResource() {
        mDeviceIcons.put(1, R.drawable.dc_camera);
        mDeviceIcons.put(2, R.drawable.dc_microphone);
        mDeviceIcons.put(3, R.drawable.dc_screen_capture);
        mDeviceIcons.put(4, R.drawable.dc_location);
        mDeviceIcons.put(5, R.drawable.dc_bluetooth);
        mDeviceIcons.put(6, R.drawable.dc_contacts);
        mDeviceIcons.put(7, R.drawable.dc_call_log);
        mDeviceIcons.put(8, R.drawable.dc_calendar);
        mDeviceIcons.put(9, R.drawable.dc_phone);
        mDeviceIcons.put(10, R.drawable.dc_sms);
        mDeviceIcons.put(11, R.drawable.dc_play_audio);
        mDeviceIcons.put(12, R.drawable.dc_audio_volume);
        
        mDeviceNames.put(1, R.string.device_name_camera);
        mDeviceNames.put(2, R.string.device_name_microphone);
        mDeviceNames.put(3, R.string.device_name_screencapture);
        mDeviceNames.put(4, R.string.device_name_location);
        mDeviceNames.put(5, R.string.device_name_bluetooth);
        mDeviceNames.put(6, R.string.device_name_contacts);
        mDeviceNames.put(7, R.string.device_name_calllog);
        mDeviceNames.put(8, R.string.device_name_calendar);
        mDeviceNames.put(9, R.string.device_name_call_phone);
        mDeviceNames.put(10, R.string.device_name_sms);
        mDeviceNames.put(11, R.string.device_name_audio);
        mDeviceNames.put(12, R.string.device_name_volume);
        
        // Several devices share one description pair, e.g. ids 2, 5, 11 and 12 all use the audio
        // strings, and ids 6 to 8 share the privinfo strings.
        mDeviceDesc1.put(1, R.string.device_desc_camera_1);
        mDeviceDesc1.put(2, R.string.device_desc_audio_1);
        mDeviceDesc1.put(3, R.string.device_desc_screencap_1);
        mDeviceDesc1.put(4, R.string.device_desc_location_1);
        mDeviceDesc1.put(5, R.string.device_desc_audio_1);
        mDeviceDesc1.put(6, R.string.device_desc_privinfo_1);
        mDeviceDesc1.put(7, R.string.device_desc_privinfo_1);
        mDeviceDesc1.put(8, R.string.device_desc_privinfo_1);
        mDeviceDesc1.put(9, R.string.device_desc_phone_1);
        mDeviceDesc1.put(10, R.string.device_desc_text_1);
        mDeviceDesc1.put(11, R.string.device_desc_audio_1);
        mDeviceDesc1.put(12, R.string.device_desc_audio_1);
        
        mDeviceDesc2.put(1, R.string.device_desc_camera_2);
        mDeviceDesc2.put(2, R.string.device_desc_audio_2);
        mDeviceDesc2.put(3, R.string.device_desc_screencap_2);
        mDeviceDesc2.put(4, R.string.device_desc_location_2);
        mDeviceDesc2.put(5, R.string.device_desc_audio_2);
        mDeviceDesc2.put(6, R.string.device_desc_privinfo_2);
        mDeviceDesc2.put(7, R.string.device_desc_privinfo_2);
        mDeviceDesc2.put(8, R.string.device_desc_privinfo_2);
        mDeviceDesc2.put(9, R.string.device_desc_phone_2);
        mDeviceDesc2.put(10, R.string.device_desc_text_2);
        mDeviceDesc2.put(11, R.string.device_desc_audio_2);
        mDeviceDesc2.put(12, R.string.device_desc_audio_2);
    }
    
    /**
     * Resets the store that holds the disclaimer flag.
     */
    public void clearPreference() {
        mPref.reset();
    }
    
    public String getDeviceDescById(int deviceId, boolean isDetail) {
        // isDetail picks the second description table, e.g. id 1 with isDetail true resolves the
        // second camera description; an unknown id gives 0 and so null.
        int resId = isDetail ? mDeviceDesc2.get(deviceId) : mDeviceDesc1.get(deviceId);
        return resId!=0 ? mContext.getString(resId) : null;
    }
    
    public int getDeviceIconById(int deviceId) {
        // Returns the raw drawable id, 0 for an unknown device, for the caller to load.
        return mDeviceIcons.get(deviceId);
    }
    
    /**
     * Resolves the name string used in the blocked-devices toast; returns null for an id with no
     * entry.
     */
    public String getDeviceNameById(int deviceId) {
        int resId = mDeviceNames.get(deviceId);
        return resId!=0 ? mContext.getString(resId) : null;
    }
    
    public int getTrackNameById(int deviceId) {
        return mTrackNames.get(deviceId);
    }
    
    public void setShowFullDisclaimerFlag(boolean showed) {
        // Writes through a transaction that takes effect on commit.
        Storage.Editor e = mPref.transaction();
        e.putBoolean(KEY_FULL_DISCLAIMER_SHOWED, showed);
        e.commit();
    }
    
    public boolean shouldShowFullDisclaimer() {
        // Inverts the stored flag, so a store without the key means the disclaimer should be
        // shown.
        return !mPref.getBoolean(KEY_FULL_DISCLAIMER_SHOWED, false);
    }
}
