/*
 * Describes a battery condition, made of whether charging is required and a required level, as a
 * serializable value that compares by its fields.
 */
package com.zenrivio.android.battery;

import java.io.Serializable;

public final class BatteryConstraint implements Serializable {
    private static final long serialVersionUID = 7601349358561235690L;

    public static final class Builder {

        private boolean requiresCharging = false;
        private int requiredLevel = 0;

        public Builder setRequiresCharging(boolean value) {
            this.requiresCharging = value;
            return this;
        }

        public BatteryConstraint build() {
            return new BatteryConstraint(requiresCharging, requiredLevel);
        }
    }

    final boolean requiresCharging;
    final int requiredLevel;

    private BatteryConstraint(boolean requiresCharging, int requiredLevel) {
        this.requiresCharging = requiresCharging;
        this.requiredLevel = requiredLevel;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The class is final, so instanceof cannot admit a subclass with a different notion of
        // equality.
        if (obj == null || !(obj instanceof BatteryConstraint)) {
            return false;
        }
        BatteryConstraint other = (BatteryConstraint)obj;
        return requiresCharging == other.requiresCharging && requiredLevel == other.requiredLevel;
    }

    @Override
    public int hashCode() {
        // Depends only on the two fields compared in equals, so equal constraints hash alike. For
        // example, level 30 hashes to 30 when charging is required and to -30 otherwise, while
        // level 0 hashes to 0 either way.
        return requiresCharging ? requiredLevel : -requiredLevel;
    }

    @Override
    public String toString() {
        return "BatteryConstraint { requiresCharging = " + requiresCharging
                + ", requiredLevel = " + requiredLevel + " }";
    }
}
