/*
 * Thin reflection helpers for calling methods and constructors by name. The invokeDeclaredMethod
 * and newInstance variants look up members declared directly on the class at any access level and
 * make them accessible. invokeMethod finds only public members, inherited ones included, and calls
 * them without changing access. Overloads taking a Class, an Object or a class name all funnel
 * into the form with an explicit receiver, and a null receiver calls a static method. Lookup and
 * call failures reach the caller as thrown, with exceptions from the target wrapped in
 * InvocationTargetException.
 */
package com.zenrivio.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ReflectUtils {

    public static final Object invokeDeclaredMethod(Class<?> clazz, String method,
            Class<?>[] params, Object object, Object... args) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        // getDeclaredMethod does not search superclasses, so an inherited method fails with
        // NoSuchMethodException; params must match the declared parameter types exactly.
        Method m = clazz.getDeclaredMethod(method, params);
        // Needed to reach private or package members; without it invoke throws
        // IllegalAccessException for them.
        m.setAccessible(true);
        return m.invoke(object, args);
    }

    public static final Object invokeDeclaredMethod(Class<?> clazz, String method,
            Class<?>[] params, Object... args) throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        // Static call: the receiver is null.
        return invokeDeclaredMethod(clazz, method, params, null, args);
    }

    public static final Object invokeDeclaredMethod(Object object, String method,
            Class<?>[] params, Object... args) throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        // Searches the object's runtime class, so a method declared only in a superclass is not
        // found here.
        return invokeDeclaredMethod(object.getClass(), method, params, object, args);
    }

    public static final Object invokeDeclaredMethod(String className, String method,
            Class<?>[] params, Object... args) throws ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Class.forName loads and initializes the class; an unknown name throws
        // ClassNotFoundException.
        return invokeDeclaredMethod(Class.forName(className), method, params, null, args);
    }

    public static final Object invokeMethod(Class<?> clazz, String method, Class<?>[] params,
            Object object, Object... args) throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        // getMethod searches public methods of the class and its supertypes, and no accessibility
        // override is applied.
        Method m = clazz.getMethod(method, params);
        return m.invoke(object, args);
    }

    public static final Object invokeMethod(Class<?> clazz, String method, Class<?>[] params,
            Object... args) throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        return invokeMethod(clazz, method, params, null, args);
    }

    public static final Object invokeMethod(Object object, String method, Class<?>[] params,
            Object... args) throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        // The receiver's runtime class is searched, including the public methods it inherits.
        return invokeMethod(object.getClass(), method, params, object, args);
    }

    public static final Object invokeMethod(String className, String method, Class<?>[] params,
            Object... args) throws ClassNotFoundException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        return invokeMethod(Class.forName(className), method, params, null, args);
    }

    public static final <T> T newInstance(Class<T> clazz, Class<?>[] params, Object... args)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException,
            InvocationTargetException {

        // Any declared constructor, private included, is reachable; for an abstract class
        // newInstance throws InstantiationException.
        Constructor<T> ctor = clazz.getDeclaredConstructor(params);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

    public static final Object newInstance(String className, Class<?>[] params, Object... args)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {

        // Same steps as the typed version, but the result is Object because the type is known only
        // by name.
        Class<?> clazz = Class.forName(className);
        Constructor<?> ctor = clazz.getDeclaredConstructor(params);
        ctor.setAccessible(true);
        return ctor.newInstance(args);
    }

}
