package com.zenrivio.dsf.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents the object could be attached a few tokens. Token is an object
 * which is attached to the object and never changes its value without
 * user's intended action.
 * 
 */

public abstract class TokenAttachableObject {

	/**
	 * Keys are unique per object. Every method reads or writes this map while
	 * holding its lock.
	 */
	private final Map<String, Object> mTokens = new HashMap<String, Object>();

	/**
	 * Attaches a token to the object
	 * 
	 * @param key
	 * 			Unique id of the token
	 * @param value
	 * 			Value of the token
	 * @return true if the attachment success, otherwise false. e.g. if a token
	 * 			with the same key is already attached to the object.
	 */
	public final boolean attachToken(String key, Object value) {
		// The check and the put run under one lock, so two threads cannot both attach the same
		// key. An existing key keeps its old value.
		synchronized (mTokens) {
			if (mTokens.containsKey(key)) {
				return false;
			}
			
			mTokens.put(key, value);
			return true;
		}
	}
	
	/**
	 * Change token value associated with key.
	 * 
	 * @param key
	 * 			token key.
	 * 
	 * @param value
	 * 			new token value.
	 * 
	 * @return 
	 * 			true if the key exists.  Otherwise, false.
	 */
	public final boolean changeToken(String key, Object value) {
		
		// This only replaces the value of a key that is already attached. A new key has to go
		// through attachToken.
		synchronized (mTokens) {
			if (!mTokens.containsKey(key)) {
				return false;
			}
			
			mTokens.put(key, value);
			return true;
		}
	}

	/**
	 * Clear all tokens attached to this object.
	 */
	public final void clearTokens() {
		synchronized (mTokens) {
			mTokens.clear();
		}
	}

	/**
	 * Returns the number of tokens attached to this object.
	 * 
	 * @return Number of tokens
	 */
	public final int countToken() {
		synchronized (mTokens) {
			return mTokens.size();
		}
	}

	/**
	 * Detaches a token specified by its key
	 * 
	 * @param key Key of the token
	 * @return true if the detachment success, otherwise false. e.g. if a token
	 * 			does not exist for the key.
	 */
	public final boolean detachToken(String key) {
		synchronized (mTokens) {
			if (mTokens.remove(key) != null) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Returns the value of token.
	 * 
	 * @param key Key of the token.
	 * @return the token's value, or null if the token doesnot exist.
	 */
	public final Object getToken(String key) {
		synchronized (mTokens) {
			return mTokens.get(key);
		}
	}
	
	/**
	 * Returns the list of the token's key attached into this object.
	 * 
	 * @return list of token's key
	 */
	public final List<String> getTokenList() {
		// Returns a copy of the keys, so later attach or detach calls do not change the returned
		// list.
		synchronized (mTokens) {
			return new ArrayList<String>(mTokens.keySet());
		}
	}

}
