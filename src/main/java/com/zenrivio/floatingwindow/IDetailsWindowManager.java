/*
 * Contract for choosing and publishing the floating window's current view name, and for starting
 * and stopping the status monitoring behind it.
 */
package com.zenrivio.floatingwindow;

public interface IDetailsWindowManager {
    public abstract String getViewName();

    public abstract void startMonitor();

    public abstract void stopMonitor();

    public abstract void updateViewName();

    public abstract void updateViewName(String viewName);
}
