/*
 * Callback for state changes, toast requests and state timeouts.
 */
package com.ixsarix.activities;

public interface StateListener
{
    public void newState(int currentState, int newState);
    
    public void showToast(String text, int duration);
    
    public void stateTimedOut(int state);
}
