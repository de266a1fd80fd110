package com.zenrivio.sustention;

/**
 * The shared service for sustention. <br/>
 */
public interface SustentionManager {

    /**
     * Name the implementation is registered and looked up under; SustentionManagerImpl.getName
     * returns it. A lock counts as held from acquire until it is passed back to
     * releaseSustentionLock.
     */
    public final static String NAME = "mfe.sustention";

    /**
     * Acquires a sustention lock.
     * 
     * @return The lock itself.
     */
    SustentionLock acquireSustentionLock();
    
    /**
     * Acquires a sustention wake lock.
     * 
     * @param timeout The timeout of the lock.
     * @param flags The flags of the lock, refer to the enumeration in the PowerManager.
     * @param tag The string tag.
     * @return The lock itself.
     */
    SustentionLock acquireSustentionWakeLock(int flags, long timeout, String tag);
    
    /**
     * Acquires a sustention wake lock.
     * 
     * @param flags The flags of the lock, refer to the enumeration in the PowerManager.
     * @param tag The string tag.
     * @return The lock itself.
     */
    SustentionLock acquireSustentionWakeLock(int flags, String tag);
    
    /**
     * Determines if the sustention locks are held.
     * 
     * @return true if the sustention locks are held.
     */
    boolean isSustentionLockHeld();
    
    /**
     * Releases a sustention lock.
     * 
     * @param lock The held lock.
     */
    void releaseSustentionLock(SustentionLock lock);
}
