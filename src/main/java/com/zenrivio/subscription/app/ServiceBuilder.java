package com.zenrivio.subscription.app;

import android.content.Context;

import java.util.ArrayList;

/**
 * Abstract builder that defines subscription service builders.
 */
public abstract class ServiceBuilder<T> {

    /**
     * Collection of component names to identify and plug into the
     * subscription service per service type.
     */
    private ArrayList<String> mServiceComponentNames = new ArrayList<String>();
    private String mServiceName;

    /**
     * Duplicates and null are accepted as given; returns this so calls can be chained.
     */
    public ServiceBuilder<T> addComponentName(String componentName) {
        mServiceComponentNames.add(componentName);
        return this;
    }

    public abstract T buildService(Context context);

    public String getServiceName() {
        return mServiceName;
    }

    /**
     * An empty list always yields false; otherwise the match is an exact equals() on the name.
     */
    public boolean isServiceComponent(String componentName) {
        if (mServiceComponentNames != null && !mServiceComponentNames.isEmpty()) {
            return mServiceComponentNames.contains(componentName);
        }
        return false;
    }

    public void setServiceName(String serviceName) {
        this.mServiceName = serviceName;
    }
}
