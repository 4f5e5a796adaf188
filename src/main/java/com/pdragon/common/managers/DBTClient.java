/*
 * Lazily makes and caches one instance per class, keyed by the Class object, so every caller
 * asking for the same class shares a single object.
 */
package com.pdragon.common.managers;

import java.util.HashMap;

/**
 * Hands out one shared instance of each manager class.
 */
public class DBTClient {

	private static final HashMap<Class<?>, Object> managers = new HashMap<>();

	/**
	 * Synchronized so that two threads cannot each create an instance. The class needs a
	 * no-argument constructor, and any reflection failure is rethrown as IllegalStateException.
	 */
	public static synchronized <T> T getManager(Class<T> clazz) {
		Object manager = managers.get(clazz);
		if (manager == null) {
			try {
				manager = clazz.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			managers.put(clazz, manager);
		}
		return clazz.cast(manager);
	}
}
