/*
 * Critical event for a removed threat; it carries only the infected item that ThreatUtils builds
 * from it.
 */
package com.zenrivio.securityscancontrol;

import android.content.Context;

import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.mdm.connmgr.InfectedItem;

public class ThreatRemove implements CriticalEvent
{
	public InfectedItem object = null;

    public ThreatRemove(Context context, Threat threat) 
    {
    	object = ThreatUtils.createInfectedItem(context, threat);
	}
}
