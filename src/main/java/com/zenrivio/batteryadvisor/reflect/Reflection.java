/*
 * Static wrappers over Java reflection that read fields, call methods and build objects by name,
 * each resolving the class or member on every call with no caching. Instance helpers take the
 * runtime class of the given object, and static helpers load the class through Class.forName.
 * Lookup and access failures reach the caller as checked exceptions.
 */
package com.zenrivio.batteryadvisor.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Reflection {

	public static Object getProperty(Object object, String propertyName) throws IllegalAccessException, NoSuchFieldException {
		Class<? extends Object> clazz = object.getClass();

		// getDeclaredField sees only fields declared on the exact runtime class, not inherited
		// ones, and with no setAccessible call field.get throws IllegalAccessException unless the
		// field is accessible here.
		Field field = clazz.getDeclaredField(propertyName);

		return field.get(object);
	}

	public static Object getStaticProperty(String fullClassName, String propertyName) throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
		Class<?> clazz = Class.forName(fullClassName);

		Field field = clazz.getDeclaredField(propertyName);

		// Field.get ignores its argument for a static field, so passing the Class object works
		// only when the named field is static.
		return field.get(clazz);
	}

	public static Object invokeMethod(Object object, String methodName, Object[] args, Class<?>[] parameterTypes) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Class<? extends Object> clazz = object.getClass();

		// getMethod matches only public methods, inherited ones included, whose parameter types
		// equal the given array exactly.
		Method method = clazz.getMethod(methodName, parameterTypes);

		return method.invoke(object, args);
	}

	public static Object invokeStaticMethod(String fullClassName, String methodName, Object[] args, Class<?>[] parameterTypes) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Class<?> clazz = Class.forName(fullClassName);

		Method method = clazz.getMethod(methodName, parameterTypes);

		return method.invoke(clazz, args);
	}

	/**
	 * Returns false for a null object, while the other instance helpers need a non-null object to
	 * call getClass on.
	 */
	public static boolean isInstance(Object object, Class<?> clazz) {
		return clazz.isInstance(object);
	}

	public static Object newInstance(String fullClassName, Object[] args, Class<?>[] parameterTypes) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		Class<?> clazz = Class.forName(fullClassName);

		Constructor<?> constructor = clazz.getConstructor(parameterTypes);

		return constructor.newInstance(args);
	}
}
