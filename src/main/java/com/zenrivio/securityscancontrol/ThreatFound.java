/*
 * Wraps a scan-core threat as a critical event. ThreatUtils converts it into an infected item and
 * a malware record.
 */
package com.zenrivio.securityscancontrol;

import android.content.Context;

import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.mdm.connmgr.InfectedItem;
import com.zenrivio.mdm.connmgr.Malware;
import com.zenrivio.mdm.connmgr.TrustReputation;

public class ThreatFound implements CriticalEvent
{
	public InfectedItem object = null;
	public Malware malware = null;
	public TrustReputation reputation = null;
	
	public ThreatFound()
	{		
	}
	
    public ThreatFound(Context context, Threat threat) 
    {
    	object = ThreatUtils.createInfectedItem(context, threat);
		malware = ThreatUtils.createMalware(threat); 
		
		// A reputation is attached only with a non-null context and an infected item of type 2.
		// The "ThreatMeta.McRepRating" meta value must parse to a nonzero int, so a value of "0"
		// or "abc" leaves reputation null.
		if(context != null && object != null && 2 == object.getType())
		{
			String reputationStr = threat.getMeta("ThreatMeta.McRepRating");
			if(reputationStr != null)
			{
				try 
				{
					int rt = Integer.parseInt(reputationStr);
					if(rt != 0)
					{
						reputation = new TrustReputation(rt); 
					} 
				} 
				catch (NumberFormatException e) 
				{
				}
			}
		}
	}
}
