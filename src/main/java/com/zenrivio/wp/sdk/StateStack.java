package com.zenrivio.wp.sdk;

/**
 *  Represent a state stack.
 *  Basic operation: push, pop, replace top, depth and emptiness checks. No access to the element at a certain level.
 */
class StateStack {
	/**
	 * Returned by top() on an empty stack. The parsers push only non-zero markers, so 0 always
	 * means empty.
	 */
	public static final byte INVALID_STATE = 0;
	private static final int sIncrement = 8;
	
	private byte[] mStates;
	private int mLen;
	
	public StateStack(int initialCapacity) {
		if (initialCapacity < 0) {
			initialCapacity = 0;
		}
		// Rounded up past the next multiple of sIncrement, e.g. 16 → 24, 8 → 16, 0 or negative →
		// 8.
		mStates = new byte[(initialCapacity / sIncrement + 1) * sIncrement];
		mLen = 0;
	}

	public int depth() {
		return mLen;
	}
	
	/** Grows the capacity by sIncrement.
	 */
	protected void grow() {
		byte[] oStates = mStates;
		mStates = new byte[mStates.length + sIncrement];
		for (int i = 0; i < oStates.length; ++i) {
			mStates[i] = oStates[i];
		}
	}
	
	public boolean isEmpty() {
		return mLen <= 0;
	}
	
	public void pop() {
		if (mLen > 0) {
			// The freed slot is cleared. Popping an empty stack does nothing.
			mStates[--mLen] = INVALID_STATE;
		}
	}
	
	/**
	 * Replaces the top in place without changing depth. On an empty stack nothing is stored.
	 */
	public void poppush(byte state) {
		if (mLen > 0) {
			mStates[mLen - 1] = state;
		}
	}

	public void push(byte state) {
		if (mLen >= mStates.length) {
			grow();
		}
		mStates[mLen++] = state;
	}

	public byte top() {
		return mLen > 0 ? mStates[mLen - 1] : INVALID_STATE;
	}
}
