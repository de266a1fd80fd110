package com.zenrivio.wsstorage;

import android.content.Context;
import android.os.Build;

import com.zenrivio.utils.AndroidRestriction;
import com.zenrivio.utils.IPv6Restriction;
import com.zenrivio.utils.Restriction;
import com.zenrivio.utils.TelephonyRestriction;
import com.zenrivio.utils.TopAppRestriction;
import com.zenrivio.utils.WearableRestriction;

/**
 * <code>MSSComponentConfig</code> enum helps to identify the state (enabled/disabled) of each MSS feature.
 * Each MSS feature maps to a bit in the MSS value obtained through ConfigManager
 * (ConfigManager.getInstance(mContext).getMSSEnum()).
 * <p>
 * A feature is enabled when all of its bits are set in the MSS value.
 */
public enum MSSComponentConfig implements FeatureConfig {

	EEnabled(0), 
	EWS(1),
	
	EVSM(2,false), 
	ESiteAdvisor(4,false), 
	ECSF(8,false,TelephonyRestriction.get(0, true)), 
	
	
	EAppAlert(16,false), 
	
	EAppLock(32,false, TopAppRestriction.get()), 
	EMcAfeeModes(64,false,TopAppRestriction.get()),
	EDialerProtection(128,false, TelephonyRestriction.get(0, true), AndroidRestriction.get(Build.VERSION_CODES.JELLY_BEAN_MR1, true)),
	EWiFiProtection(256,false,IPv6Restriction.get()),

	EBO(512,false), 
	EMC(1024,false),
	
	EDM(2048,false),
	
	ESC(4096,false),
	
	EWear(8192,false,WearableRestriction.get());
	
	private long lEnumVal;	
	private boolean mActivationRequired = true;
	private Restriction[] mRestrictions = null;
	
	MSSComponentConfig (long lnum) {
		this.lEnumVal = lnum;				
	}
	
	/**
	 * The second argument is stored as mActivationRequired. The one-argument form leaves it true.
	 */
	MSSComponentConfig(long lnum, boolean backGroundActivation){		
		this(lnum);
		this.mActivationRequired = backGroundActivation;
	}
	
	MSSComponentConfig (long lnum, boolean backGroundActivation, Restriction... restrictions) {
		this(lnum, backGroundActivation);
		this.mRestrictions = restrictions;
	}
	
	/**
	 * True only when every bit of this value is set in lServiceEnum. For EWS (1) and a value of 5,
	 * 1 & 5 == 1, so it is enabled. For EVSM (2), 2 & 5 == 0, so it is not. EEnabled (0) always
	 * passes.
	 */
	private boolean isFeatureEnabled(long lServiceEnum) {
		return ((this.lEnumVal & lServiceEnum) ==  this.lEnumVal);
	}	
	
	/**
	 * Checks whether this device meets all restrictions of the feature
	 * @param context
	 * @return true if every restriction supports this device
	 */
	private boolean supports(Context context){
		// With no restrictions the device is supported. Otherwise the check stops at the first
		// restriction that rejects the device, so every listed restriction must pass.
		boolean support = true;
		if(null != mRestrictions){
			for(Restriction restriction : mRestrictions){
				support = restriction.supports(context);
				if(!support)
					return support;
			}
		}
		return support;
	}
	
	public boolean isActivationRequired(){
		return mActivationRequired;
	}

	/**
	 * The bit of the feature.
	 */
	public long getId(){
		return lEnumVal;
	}
	
	
    
    @Override
	public boolean isDisplayed(Context context){
		long lMSSDisplayEnum = ConfigManager.getInstance(context).getMSSDisplayEnum();
		return isFeatureEnabled(lMSSDisplayEnum) && supports(context);
	}
    
	@Override
	public boolean isEnabled(Context context){
		long lMSSEnum = ConfigManager.getInstance(context).getMSSEnum();
		return isFeatureEnabled(lMSSEnum) && supports(context);
	}
	
	@Override
	public boolean isPremium(Context context){
		// Premium when the feature is not displayed or its bits are not all set in the free value.
		return !isDisplayed(context) || !isFeatureEnabled(ConfigManager.getInstance(context).getMSSFreeEnum());
	}
	
	/**
	* use this method to check if user is entitled to use the feature
	* @param context
	* @param usrMSSValue is the entitled MSS value for the given user. 
	* @return boolean true if feature is entitled for user else false.
	*/
    
    public boolean isEnabled(Context context, int usrMSSValue){
		// Same check as isEnabled(Context), but against the value ConfigManager derives from
		// usrMSSValue.
		return isFeatureEnabled(ConfigManager.getInstance(context).getMSSEnum(usrMSSValue)) && supports(context);
	}
}
