package com.alibaba.lindorm.client.core.utils;

import java.lang.reflect.Constructor;

/**
 * Reflection helpers.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * Creates an object with the no-argument constructor of the class, which need not be public.
     *
     * @throws RuntimeException if the class cannot be instantiated
     */
    public static <T> T newInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Cannot create an instance of " + clazz.getName(), e);
        }
    }
}
