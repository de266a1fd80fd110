/*
 * Lists the subscription query modes and maps a name to a mode ignoring case, returning null for
 * null, empty or unmatched names.
 */
package com.zenrivio.subscription;

public enum SubscriptionQueryMode
{
	NO_BYPASS,
	BYPASS_AND_ENABLE,
	BYPASS_AND_DISABLE,
	BYPASS_AND_USE_CACHED;

	public static SubscriptionQueryMode fromName(final String value)
	{
		if(value == null || value.isEmpty())
		{
			return null;
		}

		SubscriptionQueryMode mode = null;

		for(SubscriptionQueryMode tmpMode : SubscriptionQueryMode.values())
		{
			// Case is ignored, so "no_bypass" yields NO_BYPASS.
			if(tmpMode.name().compareToIgnoreCase(value) == 0)
			{
				mode = tmpMode;
				break;
			}
		}

		return mode;
	}
}
