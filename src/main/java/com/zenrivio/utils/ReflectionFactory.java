/*
 * Creates objects without running their own constructors, and copies field values between
 * instances, using reflection. At class load it looks up private serialization hooks in
 * ObjectInputStream and ObjectStreamClass in three independent groups. Lookup failures are
 * ignored, so only the hooks present on the running platform are left non-null. newInstance then
 * uses the first group that was found. copy works on any class and does not depend on these hooks.
 */
package com.zenrivio.utils;

import android.util.Log;
import com.intel.android.log.Logger;

import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class ReflectionFactory {

    private static final String TAG = "ReflectionFactory";

    /**
     * Hook taking (Class, Class); newInstance passes clazz and defaultConstructorHost to it and
     * prefers it over the other groups.
     */
    private static Method METHOD_OBJECTINPUTSTREAM_NEWINSTANCE = null;

    /**
     * Pair that identifies a constructor by an int id; the two are used together.
     */
    private static Method METHOD_OBJECTSTREAMCLASS_NEWINSTANCE = null;

    private static Method METHOD_OBJECTSTREAMCLASS_GETCONSTRUCTORIDE = null;

    /**
     * Same pair, with a long constructor id.
     */
    private static Method METHOD_OBJECTSTREAMCLASS_NEWINSTANCE_V18 = null;

    private static Method METHOD_OBJECTSTREAMCLASS_GETCONSTRUCTORIDE_V18 = null;

    static {
        // Each group sits in its own try, so a missing method in one does not stop the others from
        // being looked up.
        try {
            METHOD_OBJECTINPUTSTREAM_NEWINSTANCE = ObjectInputStream.class.getDeclaredMethod(
                    "newInstance", new Class[] {
                            Class.class, Class.class
                    });
            METHOD_OBJECTINPUTSTREAM_NEWINSTANCE.setAccessible(true);
        } catch (Exception e) {
            // Ignore
        }
        try {
            // The int newInstance is set before getConstructorId, but newInstance() tests only
            // getConstructorId before using this pair.
            METHOD_OBJECTSTREAMCLASS_NEWINSTANCE = ObjectStreamClass.class.getDeclaredMethod(
                    "newInstance", new Class[] {
                            Class.class, Integer.TYPE
                    });
            METHOD_OBJECTSTREAMCLASS_NEWINSTANCE.setAccessible(true);
            METHOD_OBJECTSTREAMCLASS_GETCONSTRUCTORIDE = ObjectStreamClass.class.getDeclaredMethod(
                    "getConstructorId", new Class[] {
                        Class.class
                    });
            METHOD_OBJECTSTREAMCLASS_GETCONSTRUCTORIDE.setAccessible(true);
        } catch (Exception e) {
            // Ignore
        }
        try {
            METHOD_OBJECTSTREAMCLASS_NEWINSTANCE_V18 = ObjectStreamClass.class.getDeclaredMethod(
                    "newInstance", new Class[] {
                            Class.class, Long.TYPE
                    });
            METHOD_OBJECTSTREAMCLASS_NEWINSTANCE_V18.setAccessible(true);
            // getConstructorId is looked up again by the same (Class) signature; if the long
            // newInstance is absent, this field stays null.
            METHOD_OBJECTSTREAMCLASS_GETCONSTRUCTORIDE_V18 = ObjectStreamClass.class
                    .getDeclaredMethod("getConstructorId", new Class[] {
                        Class.class
                    });
            METHOD_OBJECTSTREAMCLASS_GETCONSTRUCTORIDE_V18.setAccessible(true);
        } catch (Exception e) {
            // Ignore
        }
    }

    public static <T> void copy(T instance, T source, Class<T> clazz) {
        // getDeclaredFields covers only fields declared on clazz itself, so superclass fields are
        // not copied; pass each level's class to copy those.
        for (Field field: clazz.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Static fields are skipped because all instances share them.
            if (!Modifier.isStatic(modifiers)) {
                try {
                    field.setAccessible(true);
                    // Shallow copy: references are shared between instance and source, not cloned.
                    field.set(instance, field.get(source));
                } catch (Exception e) {
                    // A field that cannot be set is logged and skipped, and the remaining fields
                    // are still copied.
                    if (Logger.isLoggable(TAG, Log.WARN)) {
                        Logger.warn(TAG, "copy(" + instance + ", " + source + ", " + clazz + ")", e);
                    }
                }
            }
        }
    }

    public static <T> T newInstance(Class<T> clazz, Class<? super T> defaultConstructorHost)
            throws IllegalAccessException, InvocationTargetException {
        T instance = null;
        // Checks the groups in the order they were looked up and uses the first one available.
        if (METHOD_OBJECTINPUTSTREAM_NEWINSTANCE != null) {
            Object object = METHOD_OBJECTINPUTSTREAM_NEWINSTANCE.invoke(null, new Object[] {
                    clazz, defaultConstructorHost
            });
            instance = (T) object;
        } else if (METHOD_OBJECTSTREAMCLASS_GETCONSTRUCTORIDE != null) {
            // The id is taken for Object.class, and defaultConstructorHost is not used on this
            // path or the next.
            int constructorId = (Integer) METHOD_OBJECTSTREAMCLASS_GETCONSTRUCTORIDE.invoke(null,
                    new Object[] {
                            Object.class
                    });
            instance = (T) METHOD_OBJECTSTREAMCLASS_NEWINSTANCE.invoke(null,
                    new Object[] {
                            clazz, constructorId
                    });
        } else {
            // Same steps as the int path, with a long id.
            long constructorId = (Long) METHOD_OBJECTSTREAMCLASS_GETCONSTRUCTORIDE_V18.invoke(null,
                    new Object[] {
                        Object.class
                    });
            instance = (T) METHOD_OBJECTSTREAMCLASS_NEWINSTANCE_V18.invoke(null,
                    new Object[] {
                            clazz, constructorId
                    });
        }
        return instance;
    }

}
