package com.zenrivio.component;

/**
 * Manages the registered components.
 */
public interface ComponentManager {

    /**
     * Registered name of the manager; ComponentManagerImpl returns it from getName().
     */
    public final static String NAME = "mfe.component";

}
