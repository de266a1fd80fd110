package com.zenrivio.component;

/**
 * A component that can be initialized and asked to clear its user data.
 */
public interface Component {
    /**
     * Called from ComponentManagerImpl.initialize(); an exception thrown here is logged and the
     * other components still run.
     */
    void initialize();

    /**
     * Called from ComponentManagerImpl.reset(); a failure is logged and skipped.
     */
    void clearUserData();
}
