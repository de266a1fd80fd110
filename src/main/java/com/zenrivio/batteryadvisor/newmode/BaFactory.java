package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;

import org.json.JSONException;

/**
 * Factory class to generate specified BA rule related classes, such as
 * condition and action.
 * 
 */
public class BaFactory implements RuleManager.FactoryIf {
	
	/**
	 * Create one BaAction instance based on the supplied JSON string.
	 * @param ctx Context instance
	 * @param json JSON format string
	 * @return BaAction instance
	 */
	@Override
	public Action genAction(Context ctx, String json) {
		// Malformed JSON yields null, as does any action fromJSON rejects, so callers must check
		// for null.
		BaAction action = null;
		try {
			action = BaAction.fromJSON(json);
		} catch (JSONException e) {
			action = null;
		}

		return action;
	}
	
	/**
	 * Create one BaCondition instance based on the supplied JSON string
	 * @param ctx Context instance
	 * @param json JSON format string
	 * @return BaCondition instance
	 */
	@Override
	public Condition genCondition(Context ctx, String json) {
		BaCondition condition = null;
		try {
			// Null on malformed JSON or when max is below min.
			condition = BaCondition.fromJSON(json);
		} catch (JSONException e) {
			condition = null;
		}

		return condition;
	}

}
