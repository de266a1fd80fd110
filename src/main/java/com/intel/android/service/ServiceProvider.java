/*
 * Maps requested names to service names and supplies composites to register.
 */
package com.intel.android.service;

import java.util.Collection;

public interface ServiceProvider {

	public abstract String getServiceName(String className);

	public abstract Collection<Object> getComposites();
}
