/*
 * Combines several device-control providers behind one set of calls without keeping any state of
 * its own. Each method gets the provider collection and skips entries that are not
 * DeviceControlCapability instances or report themselves unsupported. Broadcast operations
 * (cleanUp, revertAll, observer registration) reach every usable provider. List and status queries
 * merge the results of all usable providers. Per-device operations go to the first provider, in
 * the collection's iteration order, whose controllable list holds that device. Merged queries
 * return null, not an empty container, when nothing is gathered.
 */
package com.zenrivio.capability.devicecontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;

import com.zenrivio.capability.Capability;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Strategy that merges the results of all usable providers and sends
 * per-device operations to the first provider able to control that device.
 */
public class ConsolidateDeviceControlCapabilityStrategy implements DeviceControlCapabilityStrategy {
    public static final String TAG = "ConsolidateDeviceControlCapabilityStrategy";

    public ConsolidateDeviceControlCapabilityStrategy() {

    }

    /**
     * Both arguments are ignored because the strategy keeps no fields, so one instance can serve
     * any provider collection.
     */
    public ConsolidateDeviceControlCapabilityStrategy(Context context, AttributeSet attrs) {

    }

    /**
     * True only for a usable provider whose controllable list is non-null and holds deviceId. The
     * int is boxed, so contains compares by value: a list [3, 7] matches 7 and not 5.
     */
    private boolean CanProviderControlDevice(Capability provider, int deviceId) {
        if (!isProviderUsable(provider))
            return false;
        List<Integer> devices = ((DeviceControlCapability)provider).getControllableDevices();
        return devices != null && devices.contains(deviceId);
    }

    /**
     * Support is asked again on every call, so a provider that stops reporting support drops out
     * of later calls without being removed.
     */
    private boolean isProviderUsable(Capability provider) {
        return (provider instanceof DeviceControlCapability) && provider.isSupported();
    }

    @Override
    public void allowDeviceAccess(Collection<Capability> providers, int device, String uid) {
        // Routing example: A lists [1,2] and B lists [2,3]. Device 2 goes only to A, device 3 goes
        // to B, and device 4 reaches no provider, with nothing reported.
        if(providers != null && providers.size() != 0) {
            for (Capability provider : providers) {
                if(CanProviderControlDevice(provider, device)) {
                    ((DeviceControlCapability)provider).allowDeviceAccess(device, uid);
                    break;
                }
            }
        }
    }


    @Override
    public void cleanUp(Collection<Capability> providers) {
        // Unlike the per-device calls, this has no break, so every usable provider is cleaned up.
        if(providers != null && providers.size() != 0) {
            for (Capability provider : providers) {
                if(isProviderUsable(provider))
                    ((DeviceControlCapability)provider).cleanUp();
            }
        }
    }

    @Override
    public void denyDeviceAccess(Collection<Capability> providers, int device, String uid) {
        // The same first-match routing as allowDeviceAccess, so a deny reaches the provider that
        // received the allow for that device, as long as the provider lists are unchanged.
        if(providers != null && providers.size() != 0) {
            for (Capability provider : providers) {
                if(CanProviderControlDevice(provider, device)) {
                    ((DeviceControlCapability)provider).denyDeviceAccess(device, uid);
                    break;
                }
            }
        }
    }

    @Override
    public Map<String, SparseIntArray> getAccessStatusForAll(Collection<Capability> providers) {
        // Stays null when the collection is null or empty.
        Map<String, SparseIntArray> ret = null;
        if(providers != null && providers.size() != 0) {
            ret = new HashMap<>();
            for (Capability provider : providers) {
                if(isProviderUsable(provider)) {
                    Map<String, SparseIntArray> statusArray = ((DeviceControlCapability)provider).getAccessStatusForAll();
                    if (statusArray != null){

                        // The first non-null result is copied in whole, and later results are
                        // merged key by key.
                        if (ret.isEmpty()) {
                            ret.putAll(statusArray);
                        }else{
                            // Earlier providers win for devices both report
                            for (String key : statusArray.keySet()){
                                // For a key already present, only device ids that are not yet
                                // there are added, so earlier values stand. Example: ret has "p"
                                // as {1:0}, a later provider gives {1:1, 2:1}, and the result is
                                // {1:0, 2:1}.
                                if (ret.containsKey(key)){
                                    SparseIntArray retStatus = ret.get(key);
                                    SparseIntArray statusTmp = statusArray.get(key);
                                    for(int i = 0; i < statusTmp.size(); i++){
                                        int keytmp = statusTmp.keyAt(i);
                                        // indexOfKey gives a negative value when the key is
                                        // absent.
                                        if (retStatus.indexOfKey(keytmp) < 0){
                                            retStatus.put(keytmp, statusTmp.get(keytmp));
                                        }
                                    }
                                    ret.put(key, retStatus);
                                }else{
                                    // A key seen for the first time takes the provider's array as
                                    // it is.
                                    ret.put(key, statusArray.get(key));
                                }
                            }
                        }
                    }
                }

            }
        }
        // An empty map becomes null, so callers see the same result for no providers as for no
        // data.
        if (ret!= null && ret.isEmpty())
            ret = null;
        return ret;
    }

    @Override
    public SparseIntArray getAccessStatusForApp(Collection<Capability> providers, String uid) {
        // Unlike getAccessStatusForAll, put here replaces any existing entry, so later providers
        // win. A gives {1:0}, B gives {1:1}, and the result is {1:1}.
        SparseIntArray ret = null;
        if(providers != null && providers.size() != 0) {
            ret = new SparseIntArray();
            for (Capability provider : providers) {
                if(isProviderUsable(provider)) {
                    SparseIntArray statusArray = ((DeviceControlCapability)provider).getAccessStatusForApp(uid);
                    if (statusArray != null){
                        for(int i = 0; i < statusArray.size(); i++){
                            int key = statusArray.keyAt(i);
                            ret.put(key,statusArray.get(key));
                        }
                    }
                }
            }
        }
        // An empty result becomes null, matching the other merged queries.
        if (ret!= null && ret.size() == 0)
            ret = null;
        return ret;

    }

    @Override
    public boolean getBlockAllStatus(Collection<Capability> providers, int device) {
        if(providers != null && providers.size() != 0) {
            for (Capability provider : providers) {
                // The first provider that lists the device answers. The result is false when none
                // lists it, which cannot be told apart from a real false.
                if(CanProviderControlDevice(provider, device)) {
                    return ((DeviceControlCapability)provider).getBlockAllStatus(device);
                }
            }
        }
        return false;
    }

    @Override
    public List<Integer> getControllableDevices(Collection<Capability> providers) {
        List<Integer> ret = null;
        if(providers != null && providers.size() != 0) {
            // Devices are kept in first-seen order without duplicates. A gives [1,2], B gives
            // [2,3], and the result is [1,2,3]. Each contains call scans the whole list.
            ret = new LinkedList();
            for (Capability provider : providers) {
                if(isProviderUsable(provider)) {
                    List<Integer> statusArray = ((DeviceControlCapability)provider).getControllableDevices();
                    if (statusArray != null){
                        for(int i = 0; i < statusArray.size(); i++){
                            if (!ret.contains(statusArray.get(i)))
                                ret.add(statusArray.get(i));
                        }
                    }
                }
            }
        }
        // An empty list becomes null.
        if (ret!= null && ret.isEmpty())
            ret = null;
        return ret;
    }


    @Override
    public boolean isPersistentControl(Collection<Capability> providers) {
        if(providers != null && providers.size() != 0) {
            for (Capability provider : providers) {
                // True as soon as any usable provider reports persistent control.
                if(isProviderUsable(provider) && ((DeviceControlCapability)provider).isPersistentControl()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isSupported(Collection<Capability> providers) {
        // True when at least one provider passes the usable check.
        if(providers != null && providers.size() != 0) {
            for (Capability provider : providers) {
                if(isProviderUsable(provider)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void registerCapabilityObserver(Collection<Capability> providers, DeviceControlCapability.DeviceControlCapabilityObserver observer) {
        // The observer is added to every usable provider, so it hears from each of them.
        // unregisterCapabilityObserver removes it from the same set.
        if(providers != null && providers.size() != 0) {
            for (Capability provider : providers) {
                if(isProviderUsable(provider))
                    ((DeviceControlCapability)provider).registerCapabilityObserver(observer);

            }
        }
    }

    @Override
    public void revertAll(Collection<Capability> providers) {
        // Every usable provider reverts, not only the first.
        if(providers != null && providers.size() != 0) {
            for (Capability provider : providers) {
                if(isProviderUsable(provider))
                    ((DeviceControlCapability)provider).revertAll();
            }
        }
    }

    @Override
    public void setBlockAllStatus(Collection<Capability> providers, int device, boolean block) {
        if(providers != null && providers.size() != 0) {
            for (Capability provider : providers) {
                // Uses the same first-match rule as getBlockAllStatus, so a later read of the
                // device's status comes from the provider that was written here.
                if(CanProviderControlDevice(provider, device)) {
                    ((DeviceControlCapability)provider).setBlockAllStatus(device, block);
                    break;
                }
            }
        }
    }

    @Override
    public void unregisterCapabilityObserver(Collection<Capability> providers, DeviceControlCapability.DeviceControlCapabilityObserver observer) {
        if(providers != null && providers.size() != 0) {
            for (Capability provider : providers) {
                if(isProviderUsable(provider))
                    ((DeviceControlCapability)provider).unregisterCapabilityObserver(observer);
            }
        }
    }
}
