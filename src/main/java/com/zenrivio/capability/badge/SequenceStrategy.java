/*
 * Reports support if any provider has it, and sends each badge to every provider without
 * filtering. This relies on each provider checking its own support, which both the HTC and Samsung
 * providers do.
 */
package com.zenrivio.capability.badge;

import java.util.Collection;

final class SequenceStrategy implements BadgeCapabilityStrategy
{
    @Override
    public boolean isSupported(Collection<BadgeCapability> capabilities) 
    {
        // With no providers this loop is skipped and the result is false.
        for (BadgeCapability capability : capabilities)
        {
            if (capability.isSupported())
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public void setBadge(Collection<BadgeCapability> capabilities, String className, int count) 
    {
        for (BadgeCapability capability : capabilities)
        {
            capability.setBadge(className, count);
        }       
    }
}
