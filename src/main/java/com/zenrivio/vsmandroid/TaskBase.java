/*
 * Defines an abstract base for tasks that records a type, a started flag and a one-permit
 * semaphore. Callers hold the semaphore with lockState and unlockState around changes to task
 * state. Subclasses supply start and destroy.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;

import com.zenrivio.notificationtray.NotificationTray;

import java.util.concurrent.Semaphore;

public abstract class TaskBase {
    public static final int TASK_TYPE_MANUAL = 0;
    public static final int TASK_TYPE_SCHEDULE = 1; 
    public static final int TASK_TYPE_EXTERNAL = 2;
    
    public static final int TASK_TYPE_MANUAL_REMOTE = 3;

    
    private int m_iTaskType;
    
    private boolean m_bStarted = false;

    /**
     * The single permit makes lockState wait while another holder has not yet called unlockState.
     */
    protected Semaphore m_semState = new Semaphore(1);
    
    public TaskBase() {
    	
    }
    
    public TaskBase(int iTaskType) {
        
        setTaskType(iTaskType);
    }
	    
    protected int getTaskType() {
    	
        return m_iTaskType;
    }
    
    protected boolean isStarted() {
        return m_bStarted;
    }
    
    /**
     * Returns false if interrupted while waiting. No permit is held then, so unlockState must not
     * follow, or an extra permit would let two holders in at once.
     */
    public boolean lockState() {
        boolean bRet = true;
        try {
            m_semState.acquire();
        }
        catch (InterruptedException e) {
            bRet = false;
        }
        
        return bRet;
    }
    
    /**
     * Does not take the semaphore itself; callers wrap it in lockState and unlockState.
     */
    public void setStartState(boolean bStart) {
        m_bStarted = bStart;
    }
    
    protected void setTaskType(int iTaskType) {
    	
        m_iTaskType = iTaskType;
    }
    
    /**
     * which is an integer resource id used as the notification id, and format is a string resource
     * filled with args.
     */
    protected void showTicker(Context appCtx, int which, int format, Object ...args) {
        
        NotificationTray notificationTray = NotificationTray.getInstance(appCtx);
        
        notificationTray.notify(
        		appCtx.getResources().getInteger(which), 
        		appCtx.getString(format, args));
    }
    
    public void unlockState() {
        // The release is not checked against a matching acquire.
        m_semState.release();
    }
    
    abstract public boolean start();
    
    protected abstract void destroy();

}
