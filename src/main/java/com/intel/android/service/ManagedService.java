package com.intel.android.service;

/**
 * This is the most basic interface of services which are created and managed by the {@link ServiceManager}.
 */
public interface ManagedService {
	/**
	 * This is called by the {@link ServiceManager} to initialize everything the service requires to function.
	 */
	void initialize();

	/** This is called by the {@link ServiceManager} when dispatching low memory events. */
	void onLowMemory();

	void reset();

	/**
	 * The name is the key under which ServiceManager stores the service, so a second service with
	 * the same name replaces the first.
	 */
	String getName();
}
