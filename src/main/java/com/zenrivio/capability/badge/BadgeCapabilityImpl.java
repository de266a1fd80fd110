/*
 * Composite badge capability named "mfe:badge". The inflater supplies provider capabilities and,
 * optionally, a strategy. Both isSupported and setBadge pass the providers' snapshot to the
 * current strategy. The default is SequenceStrategy, which reports support if any provider has it
 * and sends every badge to all providers.
 */
package com.zenrivio.capability.badge;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.util.SnapshotList;
import com.intel.android.log.Logger;
import com.intel.android.inflater.Inflater;

public class BadgeCapabilityImpl implements BadgeCapability, Inflater.ItemContainer<Object>
{
    private static final String TAG = "BadgeCapabilityImpl"; 

	private final SnapshotList<BadgeCapability> mProviders = new SnapshotList<BadgeCapability>(); 
    private BadgeCapabilityStrategy mStrategy = new SequenceStrategy();

    public BadgeCapabilityImpl(Context context, AttributeSet attrs) {}

	@Override
    public void addItem(Object object) 
    {
        // Providers are checked first, so an object that is both a provider and a strategy is kept
        // as a provider.
        if (object instanceof BadgeCapability)
        {
            mProviders.add((BadgeCapability) object);
        }
        else if (object instanceof BadgeCapabilityStrategy)
        {
            // A later strategy replaces the default. Providers added before it stay in the list.
            mStrategy = (BadgeCapabilityStrategy) object;
        }
        else
        {
            if (Logger.isLoggable(TAG, Log.WARN))
            {
                Logger.warn(TAG, "addItem() doens't support " + object.getClass());
            }
        }
    }

    @Override
    public void onFinishInflate() 
    {

    }

    @Override
    public String getName() 
    {
        return "mfe:badge";
    }

    @Override
    public boolean isSupported() 
    {
        return mStrategy.isSupported(mProviders.getSnapshot());
    }

    @Override
    public void setBadge(String className, int count) 
    {
        // The strategy decides which providers receive the class name and count.
        mStrategy.setBadge(mProviders.getSnapshot(), className, count);
    }   
}
