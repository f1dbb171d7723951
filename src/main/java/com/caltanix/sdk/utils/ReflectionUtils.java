/*
 * Resolves the class by name in both entry points and calls through invoke, which finds a public
 * method by exact parameter types. Every failure is logged at debug and turned into null, so a
 * null result can't be told apart from a method that returned null or is void.
 */
package com.caltanix.sdk.utils;

import java.lang.reflect.Method;

/**
 * Calls SDK parts that a build may or may not hold, by class name. Each call answers null when
 * the class or method is absent or the call throws.
 */
public class ReflectionUtils {

    private static final String TAG = "ReflectionUtils";

    public static Object invokeStaticMethod(String className, String methodName, Class<?>[] types, Object... args) {
        try {
            // A null target makes Method.invoke call the method as static.
            return invoke(Class.forName(className), null, methodName, types, args);
        } catch (Throwable e) {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("%s.%s not invoked: %s", className, methodName, e));
            return null;
        }
    }

    /**
     * Calls the method on the class's singleton, the object its static getInstance() returns.
     */
    public static Object invokeInstanceMethod(String className, String methodName, Class<?>[] types, Object[] args) {
        try {
            Class<?> clazz = Class.forName(className);
            // getInstance must be a public static method with no parameters; its result is the
            // target of the second call.
            Object instance = invoke(clazz, null, "getInstance", null, null);
            return invoke(clazz, instance, methodName, types, args);
        } catch (Throwable e) {
            LogUtil.terminal(LogUtil.LogType.d, null, TAG, String.format("%s.%s not invoked: %s", className, methodName, e));
            return null;
        }
    }

    private static Object invoke(Class<?> clazz, Object target, String methodName, Class<?>[] types, Object[] args) throws Exception {
        // getMethod finds only public methods, inherited ones included, and needs the exact
        // declared parameter types, e.g. int.class, not Integer.class.
        Method method = clazz.getMethod(methodName, types == null ? new Class<?>[0] : types);
        method.setAccessible(true);
        // Null arrays become empty ones, so calls with no arguments can pass null for both; an
        // exception thrown by the called method arrives wrapped in InvocationTargetException.
        return method.invoke(target, args == null ? new Object[0] : args);
    }
}
