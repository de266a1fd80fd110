/*
 * A feature with an id, a value for the enabled state, a value for the disabled state, and up to
 * two slot values. Its FeatureConfig decides whether it is enabled, displayed or premium.
 * activeValue holds the enabled or disabled value as of the last updateActiveValue call, and the
 * constructors make that call once after config is set.
 */
package com.ixsarix.activities;

import android.content.Context;

import com.zenrivio.wsstorage.FeatureConfig;

public class FeatureEntry
{
    public int id;

    private int enabledValue;

    private int disabledValue;

    /**
     * Two slots; -1 marks a slot with no value, and selectSlot refuses it.
     */
    private int[] slotValues;

    /**
     * Not recalculated by itself; callers must call updateActiveValue again after the config
     * changes.
     */
    public int activeValue;
    private int sortOrder;

    private int selectedSlot;
    FeatureConfig config = null;

    boolean showing = true;

    public FeatureEntry(Context ctx, FeatureConfig config, int id,
            int enabledValue, int disabledValue, int slotValue0, int sortOrder)
    {
        // Slot 0 starts selected. This constructor sets slot 1 to -1, so only slot 0 can ever be
        // selected.
        slotValues = new int[2];
        this.selectedSlot = 0;
        this.id = id;
        setSlotValues(slotValue0, -1);
        setSortOrder(sortOrder);
        this.config = config;
        setEnabledValue(enabledValue);
        setDisabledValue(disabledValue);
        updateActiveValue(ctx);
    }

    public FeatureEntry(Context ctx, FeatureConfig config, int id,
            int enabledValue, int disabledValue, int slotValue0,
            int slotValue1, int sortOrder)
    {
        slotValues = new int[2];
        this.selectedSlot = 0;
        this.id = id;

        setSlotValues(slotValue0, slotValue1);
        setSortOrder(sortOrder);
        // config is set before updateActiveValue, which reads it through isEnabled.
        this.config = config;
        setEnabledValue(enabledValue);
        setDisabledValue(disabledValue);
        updateActiveValue(ctx);
    }

    public int getEnabledValue()
    {
        return enabledValue;
    }

    public void setEnabledValue(int enabledValue)
    {
        this.enabledValue = enabledValue;
    }

    public void setSlotValues(int slot0, int slot1)
    {
        slotValues[0] = slot0;
        slotValues[1] = slot1;
    }

    public boolean isEnabled(Context ctx)
    {
        return config.isEnabled(ctx);
    }

    public int getDisabledValue()
    {
        return disabledValue;
    }

    public void setDisabledValue(int disabledValue)
    {
        this.disabledValue = disabledValue;
    }

    public boolean isDisplayed(Context ctx)
    {
        return config.isDisplayed(ctx);
    }

    /**
     * Returns the selected slot's value; slot 0 unless selectSlot has moved it.
     */
    public int getSlotValue()
    {
        return slotValues[selectedSlot];
    }

    public void setSortOrder(int sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    public boolean isPremium(Context ctx)
    {
        return config.isPremium(ctx);
    }

    /**
     * Ignores ids outside 0..1 and slots that hold -1, leaving the current selection. For example,
     * selectSlot(1) on an entry made with one slot value changes nothing.
     */
    public void selectSlot(int slotId)
    {
        if (slotId >= 0 && slotId < slotValues.length)
        {
            int value = slotValues[slotId];
            if (value != -1)
                selectedSlot = slotId;
        }
    }

    public void updateActiveValue(Context ctx)
    {
        if (isEnabled(ctx))
        {
            activeValue = getEnabledValue();
        }
        else
        {
            activeValue = getDisabledValue();
        }
    }
}
