/*
 * Callback that receives a result code and a message.
 */
package com.ixsarix.activities;

public interface StatusListener
{

    public void onResult(int result, String message);

}
