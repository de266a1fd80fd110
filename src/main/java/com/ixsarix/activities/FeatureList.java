/*
 * An ordered collection of FeatureEntry objects found by id. Slot selection and the displayed-id
 * query pass through to the entries, and only the first entry with a given id is used.
 */
package com.ixsarix.activities;

import android.content.Context;

import com.zenrivio.wsstorage.ConfigManager;

import java.util.Vector;

public class FeatureList
{

    Vector<FeatureEntry> features = new Vector<FeatureEntry>(7);
    ConfigManager configManager;

    public FeatureList(ConfigManager configManager)
    {
        this.configManager = configManager;
    }

    public FeatureEntry findById(int id)
    {
        for (FeatureEntry entry : features)
        {
            if (entry.id == id)
                return entry;
        }

        // Returns null when no entry has the id.
        return null;
    }

    /**
     * Changes only the first entry with this id; an unknown id does nothing.
     */
    public void selectSlot(int id, int slot)
    {
        for (FeatureEntry entry : features)
        {
            if (id == entry.id)
            {
                entry.selectSlot(slot);
                break;
            }
        }
    }

    public void add(FeatureEntry entry)
    {
        features.add(entry);
    }

    /**
     * Keeps the order of addition. For example, with 5 entries of which 3 are displayed, it fills
     * a full-size array and returns a 3-element copy.
     */
    public int[] getDisplayedIds(Context ctx)
    {
        int[] result = new int[features.size()];
        int index = 0;
        for (FeatureEntry entry : features)
        {
            if (entry.isDisplayed(ctx))
            {
                result[index] = entry.id;
                index++;
            }
        }

        int[] trueResult = new int[index];
        System.arraycopy(result, 0, trueResult, 0, index);
        return trueResult;
    }

}
