/*
 * Collects Component objects handed over by the inflater and fans lifecycle calls out to them.
 * initialize runs each component's initialize, and reset runs each component's clearUserData. Both
 * go in the order the items were added and both run before passing on to the GenericDelegable
 * base. A failure in one component is logged and does not stop the rest.
 */
package com.zenrivio.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.inflater.Inflater;
import com.intel.android.log.Logger;
import com.intel.android.service.GenericDelegable;

import java.util.LinkedList;

public class ComponentManagerImpl extends GenericDelegable implements Inflater.ItemContainer<Object>, ComponentManager {
    private static final String TAG = "ComponentManagerImpl";

    private final LinkedList<Component> mComponents = new LinkedList<Component>();

    public ComponentManagerImpl(Context context) {
        this(context, null);
    }

    /**
     * The attribute set is accepted but not used.
     */
    public ComponentManagerImpl(Context context, AttributeSet attrs) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void onFinishInflate() {
    }

    /**
     * Only Component instances are kept; anything else is logged at warn level and dropped.
     */
    @Override
    public void addItem(Object item) {
        if (item instanceof Component) {
            mComponents.add((Component) item);
        } else {
            if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG, "addItem() doens't support " + item.getClass());
            }
        }
    }

    @Override
    public void initialize() {
        for (Component component : mComponents) {
            try {
                component.initialize();
            } catch (Throwable e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, component.getClass() + " initialize failed", e);
                }
            }
        }
        // The base initialize runs only after every component has had its turn.
        super.initialize();
    }

    @Override
    public void reset() {
        for (Component component : mComponents) {
            try {
                component.clearUserData();
            } catch (Throwable e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, component.getClass() + "clearUserData failed", e);
                }
            }
        }
        super.reset();
    }
}
