package com.zenrivio.utils.deposit;

import java.util.Date;
import java.util.HashMap;

/**
 * Deposited Object repository implementation in the same process.
 */
class Depository {
	/**
	 * Ids start from the current time in milliseconds cut to an int, so the first id may be
	 * negative. The counter wraps on overflow.
	 */
	private static int mNextDepositedId = (int) (new Date().getTime());
	private static final HashMap<Integer, DepositedObject> mDepositedObjects = new HashMap<Integer, DepositedObject>();

	/**
	 * Attach the DepositedObject by its Id.
	 * 
	 * @param depositedId
	 */
	public static synchronized DepositedObject attachDepositedObject(
			int depositedId) {
		return mDepositedObjects.get(depositedId);
	}

	/**
	 * Deposit the object.
	 * 
	 * @param depositedObject
	 */
	public static synchronized void depositDepositedObject(DepositedObject depositedObject) {
		// Assigning the id, storing the object and calling addRef all happen under the class lock,
		// so concurrent deposits never share an id.
		depositedObject.setDepositedId(mNextDepositedId++);

		mDepositedObjects.put(depositedObject.getDepositedId(), depositedObject);
		depositedObject.addRef();
	}

	/**
	 * Remove the DepositedObject by the Id.
	 * 
	 * @param depositedId
	 */
	public static synchronized void retrieveDepositedObject(int depositedId) {
		// release is called only when an entry was actually removed, pairing it with the addRef
		// made in depositDepositedObject.
		DepositedObject referencable = mDepositedObjects.remove(depositedId);
		if (referencable != null)
			referencable.release();
	}
}
