/*
 * Wraps Java reflection so callers can probe for classes, public constructors and public fields
 * that may be absent on the running platform. Each lookup answers null on failure, and the next
 * helper accepts that null. getConstructor and getField return null for a null class,
 * getFieldValue falls back to its default, and newInstance returns null. A chain of these calls
 * can therefore run without checks in between, and only the final result needs testing.
 */
package com.calrotor.keyboardplus.compat;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Reflection helpers that answer null (or the given default) instead of throwing.
 */
public class CompatUtils {
    private static final String TAG = CompatUtils.class.getSimpleName();

    public static Class<?> getClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Only public constructors are found, and their parameter types must match exactly; a null
     * types array is treated as a failed lookup.
     */
    public static Constructor<?> getConstructor(Class<?> targetClass, Class<?>... types) {
        if (targetClass == null || types == null) return null;
        try {
            return targetClass.getConstructor(types);
        } catch (NoSuchMethodException | SecurityException e) {
            return null;
        }
    }

    /**
     * Class.getField also finds public fields inherited from superclasses and interfaces;
     * non-public fields give null.
     */
    public static Field getField(Class<?> targetClass, String name) {
        if (targetClass == null || name == null) return null;
        try {
            return targetClass.getField(name);
        } catch (NoSuchFieldException | SecurityException e) {
            return null;
        }
    }

    /**
     * receiver may be null for a static field. Any failure, such as reading an instance field with
     * a wrong or null receiver, is logged and answered with defaultValue.
     */
    public static Object getFieldValue(Object receiver, Object defaultValue, Field field) {
        if (field == null) return defaultValue;
        try {
            return field.get(receiver);
        } catch (Exception e) {
            Log.e(TAG, "Exception in getFieldValue: " + e);
            return defaultValue;
        }
    }

    /**
     * An exception thrown by the constructor itself is caught and logged like the rest. A null
     * result can therefore mean either a missing constructor or a failed call.
     */
    public static Object newInstance(Constructor<?> constructor, Object... args) {
        if (constructor == null) return null;
        try {
            return constructor.newInstance(args);
        } catch (Exception e) {
            Log.e(TAG, "Exception in newInstance: " + e);
            return null;
        }
    }
}
