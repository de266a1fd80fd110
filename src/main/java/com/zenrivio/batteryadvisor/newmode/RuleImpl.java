/*
 * Rule record pairing a condition and an action with a name, priority and type, readable through
 * getters only.
 */
package com.zenrivio.batteryadvisor.newmode;

public final class RuleImpl implements Rule {
	private String mName = null;

	private int mPriority = 0;

	private Condition mCondition = null;

	private Action mAction = null;
	
	private String mType = null;

	/**
	 * Used only by clone, which fills every field.
	 */
	private RuleImpl() {
	}

	public RuleImpl(String name, int priority, String type, Condition condition,
			Action action) {
		mName = name;
		mPriority = priority;
		mCondition = condition;
		mAction = action;
		mType = type;
	}

	/**
	 * Clones the condition and the action through their own clone methods, so both must be
	 * non-null. The name, priority and type are carried over unchanged.
	 */
	@Override
	public RuleImpl clone() {
		RuleImpl rule = new RuleImpl();
		rule.mName = mName;
		rule.mPriority = mPriority;
		rule.mCondition = (Condition) mCondition.clone();
		rule.mAction = (Action) mAction.clone();
		rule.mType = mType;
		return rule;
	}

	@Override
	public Action getAction() {
		return mAction;
	}

	@Override
	public Condition getCondition() {
		return mCondition;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public int getPriority() {
		return mPriority;
	}
	
	public String getType(){
		return mType;
	}
}
