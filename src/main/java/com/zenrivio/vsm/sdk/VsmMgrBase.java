package com.zenrivio.vsm.sdk;

/**
 * This class serves the parent class of all VSM managers.
 */
 public abstract class VsmMgrBase {
    /**
     * Current enable state, shared by all managers.
     */
    protected static boolean mMgrEnabled = false;
    
    /**
     * Check if the service is enabled
     * @return true if the status is set to enabled
     */
    protected boolean isMgrEnabled() {
        // The flag is static, so every manager reports the same state.
        return mMgrEnabled;
    }
        
    /**
     * Sets the enable state of the managers; when disabled, {@link #onMgrDisabled()} is called.
     * @param enable true, if it is enabled;
     * @see #onMgrDisabled()
     */
    protected void setMgrEnable(boolean enable) {
        // One call changes the state for all managers, but onMgrDisabled runs only on the instance
        // called.
        mMgrEnabled = enable;
        if (!enable) {
            onMgrDisabled();
        }
    }
    
    /**
     * Called when the manager is disabled; the work is done by the sub-class.
     */
    protected abstract void onMgrDisabled();
}
