/*
 * Ready-made ActivityStack.ActivitySelector predicates for the find and finish methods: match
 * everything, match by class with subclasses included, or exclude one given instance.
 */
package com.zenrivio.activitystack;

import android.app.Activity;

public final class ActivitySelectors {
    /**
     * Shared stateless instance, so callers need not create SelectAny.
     */
    public static final ActivityStack.ActivitySelector Any = new SelectAny();

    public static final class InstanceOf implements ActivityStack.ActivitySelector {
        private final Class<?> mClass;

        public InstanceOf(Class<?> cls) {
            mClass = cls;
        }

        @Override
        public boolean select(Activity activity) {
            // isInstance also accepts subclasses and returns false for a null activity.
            return mClass.isInstance(activity);
        }
    }

    public static final class NonInstanceOf implements ActivityStack.ActivitySelector {
        private final Class<?> mClass;

        public NonInstanceOf(Class<?> cls) {
            mClass = cls;
        }

        @Override
        public boolean select(Activity activity) {
            return !mClass.isInstance(activity);
        }
    }

    public static final class Others implements ActivityStack.ActivitySelector {
        private final Activity mInstance;

        public Others(Activity activity) {
            mInstance = activity;
        }

        @Override
        public boolean select(Activity activity) {
            // Compares by reference, not equals(), so only that exact object is excluded.
            return mInstance != activity;
        }
    }

    public static final class OtherInstances implements ActivityStack.ActivitySelector {
        private final Activity mInstance;

        public OtherInstances(Activity activity) {
            mInstance = activity;
        }

        @Override
        public boolean select(Activity activity) {
            // Matches activities of the given instance's runtime class or its subclasses,
            // excluding the instance itself.
            return (mInstance != activity) && mInstance.getClass().isInstance(activity);
        }
    }

    static final class SelectAny implements ActivityStack.ActivitySelector {
        @Override
        public boolean select(Activity activity) {
            return true;
        }
    }
}
