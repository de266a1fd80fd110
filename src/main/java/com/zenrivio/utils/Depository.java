/*
 * Hands out long tickets for parked objects: deposit stores an object and returns its ticket, and
 * retrieve removes and returns it once, giving null after that.
 */
package com.zenrivio.utils;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Random;

public class Depository
{
    private Depository()
    {
    }

    public static synchronized long deposit(Object object)
    {
        sLocker.put(sNextTicket, object);
        return sNextTicket++;
    }

    public static synchronized Object retrieve(long ticketId)
    {
        return sLocker.remove(ticketId);
    }

    private final static HashMap<Long, Object> sLocker = new HashMap<Long, Object>();

    /**
     * The upper 32 bits come from the process id and a random value; the lower bits count deposits
     * up from zero.
     */
    private static long sNextTicket = ((long)(android.os.Process.myPid() << 16)
            + new Random(SystemClock.elapsedRealtime()).nextInt(Short.MAX_VALUE)) << 32;
}
