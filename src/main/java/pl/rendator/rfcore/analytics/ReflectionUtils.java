/*
 * Reflection helpers that open private members with setAccessible. Most of them swallow failures,
 * log them at debug level and return null or false, while invokeMethod lets them reach the caller.
 * Lookups use getDeclaredMethod and getDeclaredField, so they find only members declared on the
 * given class itself, not inherited ones.
 */
package pl.rendator.rfcore.analytics;

import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {
    public static final String TAG = ReflectionUtils.class.getSimpleName();


    /**
     * Returns null when the field is null, the read throws, or the value is not an Integer, so a
     * long or short field also yields null; for a static field the instance argument is ignored.
     */
    static public Integer readIntegerField(Field field, Object instance) {
        if (field == null) {
            return null;
        }

        field.setAccessible(true);
        Object value;
        try {
            value = field.get(instance);
        } catch (Exception e) {
            Log.d(TAG, "Could not get Field `" + field.getName() + "`.", e);
            return null;
        }

        if (value instanceof Integer) {
            return (Integer) value;
        }

        return null;
    }

    /**
     * Same null rules as readIntegerField, applied to a no-argument call; an exception thrown
     * inside the target method arrives wrapped in InvocationTargetException and is logged too.
     */
    static public Integer invokeIntegerMethod(Method method, Object instance) {
        if (method == null) {
            return null;
        }
        method.setAccessible(true);

        Object value;
        try {
            value = method.invoke(instance);
        } catch (Exception e) {
            Log.d(TAG, "Could not call Method `" + method.getName() + "`.", e);
            return null;
        }

        if (value instanceof Integer) {
            return (Integer) value;
        }

        return null;
    }

    static public <T, P, Result> Result invokeMethod(
            Class<T> clazz,
            String methodName,
            T instance,
            Class<P> methodParam,
            P paramValue,
            Class<Result> resultClass)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Only a single-parameter method whose parameter type matches methodParam exactly is
        // found.
        Method method = clazz.getDeclaredMethod(methodName, methodParam);
        method.setAccessible(true);
        Object result = method.invoke(instance, paramValue);

        // A null result passes the cast; a result of another type throws ClassCastException.
        return resultClass.cast(result);
    }

    static public Method findMethod(Class clazz, String methodName) {
        try {
            return clazz.getDeclaredMethod(methodName);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Any failure, including a missing field or a value of the wrong type, yields false.
     */
    static public boolean setField(Class clazz, String fieldName, Object instance, Object value) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(instance, value);
            return true;

        } catch (Exception e) {
            Log.d(TAG, "Error setting field " + fieldName + " -> " + e.getMessage());
            return false;
        }
    }
}
