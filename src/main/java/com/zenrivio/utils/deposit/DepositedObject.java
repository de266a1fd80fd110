package com.zenrivio.utils.deposit;

import com.intel.android.debug.Tracer;
import com.zenrivio.utils.ref.Referencable;

/**
 * Deposited Object base class implementation.
 */
public class DepositedObject implements Referencable {
	/**
	 * Set only by Depository when the object is deposited; holds the most recent id assigned.
	 */
	private int mDepositedId;

	/**
	 * Constructor.
	 */
	public DepositedObject() {
		Tracer.track(this, "DepositedObject");
	}

	/**
	 * Attach the DepositedObject by its Id.
	 */
	public static DepositedObject attach(int id) {
		// Returns null if nothing is deposited under the id, or after it has been retrieved.
		return Depository.attachDepositedObject(id);
	}

	/**
	 * Deposit the DepositedObject.
	 */
	public void deposit() {
		// Each call assigns a new id. A second deposit leaves the earlier id still mapped to this
		// object.
		Depository.depositDepositedObject(this);
	}

	/**
	 * Get the Id of this DepositedObject.
	 */
	public int getDepositedId() {
		return mDepositedId;
	}

	/**
	 * Reference to the Referencable.
	 */
	@Override
	public void addRef() {
	}

	/**
	 * Release the Referencable.
	 */
	@Override
	public void release() {
	}

	/**
	 * Remove this DepositedObject from Deposit repository by the Id.
	 */
	public void retrieve() {
		// Removes only the entry under the latest id; does nothing if that id is not deposited.
		Depository.retrieveDepositedObject(mDepositedId);
	}

	/**
	 * Set the id of this DepositedObject.
	 */
	protected void setDepositedId(int depositedId) {
		this.mDepositedId = depositedId;
	}
}
