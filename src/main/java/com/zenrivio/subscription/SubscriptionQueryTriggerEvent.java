/*
 * Describes one trigger for a subscription query: an id, a name, a trigger type and the intent
 * actions that fire it. Gson decodes instances from stored JSON, hasActionEnabled matches them
 * against broadcast actions, and the strategy that owns them turns them into an IntentFilter.
 */
package com.zenrivio.subscription;

import android.content.IntentFilter;

import java.util.ArrayList;

public class SubscriptionQueryTriggerEvent {
    private String mId;
    private String mName;
    private SubscriptionQueryTriggerType mType;
    private ArrayList<String> mIntentActionFilters;

    /**
     * Starts with an empty action list, so a decoded event whose JSON omits the actions has an
     * empty list rather than null.
     */
    public SubscriptionQueryTriggerEvent() {
        setIntentActionFilters(new ArrayList<String>());
    }

    public SubscriptionQueryTriggerEvent(String id, String name, SubscriptionQueryTriggerType type,
            ArrayList<String> intentActionFilters) {
        // The list is kept by reference, not copied, so later changes made by the caller show up
        // here.
        setIntentActionFilters(intentActionFilters);
        setId(id);
        setType(type);
        setName(name);
    }

    /**
     * Adds the actions in list order, the first through the IntentFilter constructor; actions A
     * and B give a filter that matches both. Returns null when there are no actions.
     */
    public IntentFilter buildSubscriptionBroadcastReceiverIntentFilter() {
        IntentFilter intentFilter = null;

        if (mIntentActionFilters != null && mIntentActionFilters.isEmpty() == false) {

            for (String actionFilter : mIntentActionFilters) {

                if (intentFilter == null) {
                    intentFilter = new IntentFilter(actionFilter);
                } else {
                    intentFilter.addAction(actionFilter);
                }
            }

        }

        return intentFilter;
    }

    public String getId() {
        return mId;
    }

    public ArrayList<String> getIntentActionFilters() {
        return mIntentActionFilters;
    }

    public String getName() {
        return mName;
    }

    public SubscriptionQueryTriggerType getType() {
        return mType;
    }

    /**
     * Each action is compared for an exact, case-sensitive match.
     */
    public boolean hasActionEnabled(String name) {

        if (mIntentActionFilters != null && !mIntentActionFilters.isEmpty()) {

            for (String actionFilter : mIntentActionFilters) {

                if (name.equals(actionFilter)) {
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * Requires a non-empty id and name, a type, and at least one action.
     */
    public boolean isValid() {
        if (mId == null || mId.isEmpty() || mName == null || mName.isEmpty() || mType == null) {
            return false;
        }

        if (mIntentActionFilters == null || mIntentActionFilters.size() <= 0) {
            return false;
        }

        return true;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setIntentActionFilters(ArrayList<String> intentActionfilters) {
        mIntentActionFilters = intentActionfilters;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setType(SubscriptionQueryTriggerType type) {
        mType = type;
    }

    /**
     * Produces for example "Id: x, Name: y, Type: T., Intent Action Filter:a, Intent Action
     * Filter:b", with one suffix per action.
     */
    @Override
    public String toString() {
        StringBuilder sBuffer = new StringBuilder();

        sBuffer.append(String.format("Id: %s, Name: %s, Type: %s.", mId, mName, mType));

        if (mIntentActionFilters != null && !mIntentActionFilters.isEmpty()) {

            for (String actionFilter : mIntentActionFilters) {
                sBuffer.append(", Intent Action Filter:");
                sBuffer.append(actionFilter);
            }

        }

        return sBuffer.toString();
    }
}
