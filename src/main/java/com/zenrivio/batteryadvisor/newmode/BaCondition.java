/*
 * Decides whether one optimization rule applies by ANDing three checks: the battery percentage
 * against a min/max window, the mode manager's current mode name against a required name, and the
 * airplane-mode setting against an optional "on"/"off" value. Instances come from fromJSON, which
 * keeps the source string as content, or are adjusted with setRange, which rebuilds that content
 * from the fields. The range and mode checks read shared singletons (BatteryManager,
 * OptimizationManager) at call time, so the result follows device state without any field
 * changing.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.zenrivio.utils.BatteryManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One condition unit in one optimization rule. Also it has parameters, such
 * as battery level range, mode name, airplane mode etc.
 * 
 */
public final class BaCondition implements Condition {
	private static final String TAG = "BaCondition";
	
	private String mName = null;
	/**
	 * Upper bound of the battery window. It is exclusive unless it is 100, when it becomes
	 * inclusive. Both bounds stay 0 if the JSON has no range.
	 */
	private int mMaxBatteryPercentLevel = 0;
	private int mMinBatteryPercentLevel = 0;
	private String mModeName = null;
	/**
	 * Null means the airplane state is ignored. Any value other than "on" or "off" makes the
	 * condition never match.
	 */
	private String mAirPlane = null;
	private String mContent = null;
	
	@Override
	public Object clone() {
		BaCondition instance = new BaCondition();
		instance.mName = mName;
		instance.mContent = mContent;
		instance.mModeName = mModeName;
		instance.mAirPlane = mAirPlane;
		instance.mMaxBatteryPercentLevel = mMaxBatteryPercentLevel;
		instance.mMinBatteryPercentLevel = mMinBatteryPercentLevel;
		return instance;
	}

	@Override
	public String getContent() {
		return mContent;
	}
	
	public int getMaxLevel() {
		return mMaxBatteryPercentLevel;
	}
	public int getMinLevel() {
		return mMinBatteryPercentLevel;
	}

	@Override
	public String getName() {
		return mName;
	}

	/**
	 * Check whether the condition is matched
	 * @param ctx Context instance
	 * @return TRUE is matched.
	 */
	@Override
	public boolean isMatched(Context ctx) {
		// The checks run in this order and stop at the first false, so the mode and airplane
		// lookups are skipped when the battery is outside the window.
		return isRangeMatched(ctx) && isModeMatched(ctx) && isAriPlaneModeMatched(ctx);
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private boolean isAirplaneModeOnExtend(Context ctx) {
		boolean onState = false;
		try {
			if (android.provider.Settings.Global.getInt(ctx.getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON) > 0) {
				onState = true;
			}
		} catch (Settings.SettingNotFoundException e) {
		}
		
		return onState;
	}

	private boolean isAirplaneModeOn(Context ctx) {
		boolean onState = false;
		// From API 17 the setting is read from Settings.Global, and on older releases from
		// Settings.System. A missing setting throws SettingNotFoundException, which is treated as
		// off.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			onState = isAirplaneModeOnExtend(ctx);
		} else {
			try {
				if (android.provider.Settings.System.getInt(ctx.getContentResolver(), 
						android.provider.Settings.System.AIRPLANE_MODE_ON) > 0) {
					onState = true;
				}
			} catch (Settings.SettingNotFoundException e) {
			}
		}
		
		return onState;
	}
	
	private boolean isAriPlaneModeMatched(Context ctx) {
		boolean ret = true;
		if(mAirPlane != null) {
			boolean onState = isAirplaneModeOn(ctx);
			if(onState && "on".equals(mAirPlane)) {
				ret = true;
			} else if (!onState && "off".equals(mAirPlane)) {
				ret = true;
			} else {
				ret = false;
			}
		}
		
		return ret;
	}

	private boolean isModeMatched(Context ctx) {
		boolean ret = false;
		ModeManager mgr = OptimizationManager.getInstance(ctx).getModemanager();
		if (mgr != null) {
			String currentMode = mgr.getCurrentModeName();
			// "All" matches any current mode. Otherwise the names must be equal, or both be null
			// or empty, so an empty "mode" parameter matches only when no mode is current. If the
			// mode manager is unavailable the condition fails.
			if ("All".equals(mModeName)) {
				ret = true;
			} else if (mModeName != null && mModeName.equals(currentMode)) {
				ret = true;
			} else if (TextUtils.isEmpty(currentMode) && TextUtils.isEmpty(mModeName)) {
				ret = true;				
			}
		}
		
		return ret;
	}

	private boolean isRangeMatched(Context ctx) {
		boolean ret = false;
		BatteryManager mgr = BatteryManager.getInstance(ctx);
		if (mgr != null) {
			BatteryManager.BatteryInfo info = mgr.getBatteryInfo();
			// A zero level, a zero scale or a level above the scale is treated as unknown and
			// never matches.
			if(info.scale != 0 && info.level != 0 && info.level <= info.scale) {
				// The percentage uses integer division and is truncated: level 45 of scale 50
				// gives 90, and level 1 of 3 gives 33.
				int currentBatteryPcnt = info.level * 100 / info.scale;
				// The window is [min, max) except when max is 100, so a full battery can still
				// match. With min 20 and max 50, 20% matches and 50% does not; with max 100, 100%
				// matches.
				if (currentBatteryPcnt < mMaxBatteryPercentLevel || 
						(100 == mMaxBatteryPercentLevel &&
						 currentBatteryPcnt <= mMaxBatteryPercentLevel)) {
					if (currentBatteryPcnt >= mMinBatteryPercentLevel) {
						ret = true;
					} else {
						ret = false;
					}
				} else {
					ret = false;
				}
			}
		}
		
		return ret;
	}

	private static String toJSON(BaCondition instance) {
		StringBuilder content = new StringBuilder();
		// Writes a single-quoted form. For name low, range 10..30 and mode Power it gives
		// {'name':low,'parameters':{'range':{'min':10,'max':30},'mode':'Power'}}. The name is
		// written without quotes, and a null mode becomes ''.
		content.append("{").append("'").append("name").append("'").append(":")
				.append(instance.mName).append(",").append("'").append("parameters").append("'")
				.append(":").append("{").append("'").append("range").append("'").append(":")
				.append("{").append("'").append("min").append("'").append(":")
				.append(instance.mMinBatteryPercentLevel).append(",").append("'").append("max")
				.append("'").append(":").append(instance.mMaxBatteryPercentLevel).append("}")
				.append(",").append("'").append("mode").append("'").append(":").append("'")
				.append(instance.mModeName == null ? "" : instance.mModeName).append("'");
		if (instance.mAirPlane != null) {
			content.append(",").append("'").append("airplane")
				.append("'").append(":").append("'").append(instance.mAirPlane).append("'");
		}
		content.append("}").append("}");

		return content.toString();
	}

	/**
	 * Create one BaCondition instance from one JSON string
	 * @param json JSON format string
	 * @return BaCondition instance
	 * @throws JSONException
	 */
	public static BaCondition fromJSON(String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		BaCondition condition = new BaCondition();
		condition.mName = obj.getString("name");
		condition.mContent = json;
		JSONObject jParameters = obj.optJSONObject("parameters");
		if (jParameters != null) {
			JSONObject jRange = jParameters.optJSONObject("range");
			if (jRange != null) {
				// With no "range" object both levels stay 0, so isRangeMatched can never succeed
				// for that condition.
				condition.mMaxBatteryPercentLevel = jRange.getInt("max");
				condition.mMinBatteryPercentLevel = jRange.getInt("min");
			}
			// "mode" is required once "parameters" exists. A missing key throws JSONException,
			// which BaFactory.genCondition turns into null.
			condition.mModeName = jParameters.getString("mode");
			try{
				condition.mAirPlane = jParameters.getString("airplane");
			}catch (JSONException e) {
				// The airplane parameter is optional.
			}
		}

		// An inverted window is rejected by returning null rather than throwing. A min equal to
		// max is accepted.
		return condition.mMaxBatteryPercentLevel < condition.mMinBatteryPercentLevel ? null : condition;
	}

	public void setRange(int min, int max) {
		// Only a strictly increasing pair is applied. Otherwise the call is silently ignored, and
		// the old window and content remain.
		if (min < max) {
			mMaxBatteryPercentLevel = max;
			mMinBatteryPercentLevel = min;
			// The content is regenerated so getContent reflects the new window instead of the
			// parsed JSON.
			mContent = toJSON(this);
		}
	}
}
