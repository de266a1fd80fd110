package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One action unit in rule. Actions are the things that an optimization can do:
 * <ul>
 * <li>Apply a Mode setting</li>
 * <li>etc</li>
 * </ul>
 */
public class BaAction implements Action {
	
	private String mName = null;
	private String mContent = null;
	private String mMethod = null;
	private String mMode = null;

	@Override
	public Object clone() {
		BaAction instance = new BaAction();
		instance.mName = mName;
		instance.mContent = mContent;
		instance.mMethod = mMethod;
		instance.mMode = mMode;
		return instance;
	}

	@Override
	public String getContent() {
		return mContent;
	}

	public String getMode() {
		return mMode;
	}

	@Override
	public String getName() {
		return mName;
	}
	
	/**
	 * Returns true whenever the mode manager exists, even if the method is unrecognised and
	 * nothing is applied.
	 */
	@Override
	public boolean execute(Context ctx) {
		boolean ret = false;
		ModeManager mgr = OptimizationManager.getInstance(ctx).getModemanager();
		if (mgr != null) {
			// "optimize" and "set" both call optimizeTo and differ only in the boolean flag;
			// "restore" passes the mode name rather than a looked-up Mode.
			if ("optimize".equals(mMethod)) {
				mgr.optimizeTo(mgr.getMode(mMode), true);
			} else if ("set".equals(mMethod)) {
				mgr.optimizeTo(mgr.getMode(mMode), false);
			} else if("restore".equals(mMethod)) {				
				mgr.restoreTo(mMode);
			}
			ret = true;
		}
		return ret;
	}

	/**
	 * Create one BaAction instance from one JSON string
	 * @param json JSON format string
	 * @return BaAction instance
	 * @throws JSONException
	 */
	public static BaAction fromJSON(String json) throws JSONException {
		// The raw string is kept as content. If "parameters" is present, "method" and "mode" are
		// both required and a missing one throws; without it the method stays null and null is
		// returned.
		JSONObject obj = new JSONObject(json);
		BaAction action = new BaAction();
		action.mContent = json;
		action.mName = obj.getString("name");
		JSONObject jParameters = obj.optJSONObject("parameters");
		if(jParameters != null) {
			action.mMethod = jParameters.getString("method");
			action.mMode = jParameters.getString("mode");
		}
				
		return TextUtils.isEmpty(action.mMethod) ? null : action;
	}
}
