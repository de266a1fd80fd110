/*
 * Sends device-control calls to a single provider: the first entry, in the collection's iteration
 * order, that is a DeviceControlCapability and reports itself supported. cleanUp is the only
 * operation that reaches every usable provider. All other calls stop at that first provider and
 * ignore the rest. Queries pass that provider's result through unchanged, and return null or false
 * when no provider is usable.
 */
package com.zenrivio.capability.devicecontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.zenrivio.capability.Capability;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Strategy that hands every call to the first usable provider only.
 */
public class DefaultDeviceControlCapabilityStrategy implements DeviceControlCapabilityStrategy {
    public static final String TAG = "DefaultDeviceControlCapabilityStrategy";

    public DefaultDeviceControlCapabilityStrategy() {

    }

    /**
     * Both arguments are ignored because the strategy holds no state.
     */
    public DefaultDeviceControlCapabilityStrategy(Context context, AttributeSet attrs) {

    }
    /**
     * Asked again on each call, so the chosen provider can change between calls if providers
     * change their reported support.
     */
    private boolean isProviderUsable(Capability provider) {
        return (provider instanceof DeviceControlCapability) && provider.isSupported();
    }

    @Override
    public void allowDeviceAccess(Collection<Capability> providers, int device, String uid) {
        // No device check is made here. The first usable provider gets the call even if it does
        // not list the device, unlike the consolidating strategy.
        if(providers != null && providers.size() != 0) {
            for (Capability provider : providers) {
                if(isProviderUsable(provider)) {
                    ((DeviceControlCapability)provider).allowDeviceAccess(device, uid);
                    break;
                }
            }
        }
    }


    @Override
    public void cleanUp(Collection<Capability> providers) {
        // The one broadcast operation in this strategy: it has no break, so every usable provider
        // is cleaned up.
        if(providers != null && providers.size() != 0) {
            for (Capability provider : providers) {
                if(isProviderUsable(provider))
                    ((DeviceControlCapability)provider).cleanUp();
            }
        }
    }

    @Override
    public void denyDeviceAccess(Collection<Capability> providers, int device, String uid) {
        // The same target as allowDeviceAccess, so allow and deny for one device reach the same
        // provider while the collection is unchanged.
        if(providers != null && providers.size() != 0) {
            for (Capability provider : providers) {
                if(isProviderUsable(provider)) {
                    ((DeviceControlCapability)provider).denyDeviceAccess(device, uid);
                    break;
                }
            }
        }
    }

    @Override
    public Map<String, SparseIntArray> getAccessStatusForAll(Collection<Capability> providers) {
        // The provider's map is returned directly, and a null from the provider passes through.
        // Null also comes back when no provider is usable.
        if(providers != null && providers.size() != 0) {
            for (Capability provider : providers) {
                if(isProviderUsable(provider))
                    return ((DeviceControlCapability)provider).getAccessStatusForAll();
            }
        }
        return null;
    }

    @Override
    public SparseIntArray getAccessStatusForApp(Collection<Capability> providers, String uid) {
        // The provider's array is returned as it is, or null when no provider is usable.
        if(providers != null && providers.size() != 0) {
            for (Capability provider : providers) {
                if(isProviderUsable(provider))
                    return ((DeviceControlCapability)provider).getAccessStatusForApp(uid);
            }
        }
        return null;
    }

    @Override
    public boolean getBlockAllStatus(Collection<Capability> providers, int device) {
        // The result is false when no provider is usable, the same as a real false from a
        // provider.
        if(providers != null && providers.size() != 0) {
            for (Capability provider : providers) {
                if(isProviderUsable(provider)) {
                    return ((DeviceControlCapability)provider).getBlockAllStatus(device);
                }
            }
        }
        return false;
    }

    @Override
    public List<Integer> getControllableDevices(Collection<Capability> providers) {
        // The provider's list is returned directly, with no merging or empty-to-null step.
        if(providers != null && providers.size() != 0) {
            for (Capability provider : providers) {
                if(isProviderUsable(provider))
                    return ((DeviceControlCapability)provider).getControllableDevices();
            }
        }
        return null;
    }

    @Override
    public boolean isPersistentControl(Collection<Capability> providers) {
        if(providers != null && providers.size() != 0) {
            for (Capability provider : providers) {
                // Only the first usable provider's flag counts, where the consolidating strategy
                // returns true if any provider is persistent.
                if(isProviderUsable(provider))
                    return ((DeviceControlCapability)provider).isPersistentControl();
            }
        }
        return false;
    }

    @Override
    public boolean isSupported(Collection<Capability> providers) {
        if(providers != null && providers.size() != 0) {
            for (Capability provider : providers) {
                if(isProviderUsable(provider))
                    return true;
            }
        }
        return false;
    }

    @Override
    public void registerCapabilityObserver(Collection<Capability> providers, DeviceControlCapability.DeviceControlCapabilityObserver observer) {
        // The observer goes only to the first usable provider. Unregistering reaches the same
        // provider only if the usable set and its order have not changed since then.
        if(providers != null && providers.size() != 0) {
            for (Capability provider : providers) {
                if(isProviderUsable(provider)) {
                    ((DeviceControlCapability)provider).registerCapabilityObserver(observer);
                    break;
                }
            }
        }
    }

    @Override
    public void revertAll(Collection<Capability> providers) {
        if(providers != null && providers.size() != 0) {
            for (Capability provider : providers) {
                // Only the first usable provider reverts, unlike cleanUp.
                if(isProviderUsable(provider)) {
                    ((DeviceControlCapability)provider).revertAll();
                    break;
                }
            }
        }
    }

    @Override
    public void setBlockAllStatus(Collection<Capability> providers, int device, boolean block) {
        if(providers != null && providers.size() != 0) {
            for (Capability provider : providers) {
                // The write goes to the same provider that getBlockAllStatus reads from.
                if(isProviderUsable(provider)) {
                    ((DeviceControlCapability)provider).setBlockAllStatus(device, block);
                    break;
                }
            }
        }
    }

    @Override
    public void unregisterCapabilityObserver(Collection<Capability> providers, DeviceControlCapability.DeviceControlCapabilityObserver observer) {
        // Uses the same first-usable choice as registerCapabilityObserver.
        if(providers != null && providers.size() != 0) {
            for (Capability provider : providers) {
                if(isProviderUsable(provider)) {
                    ((DeviceControlCapability) provider).unregisterCapabilityObserver(observer);
                    break;
                }
            }
        }
    }
}
