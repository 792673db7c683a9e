/*
 * Stand-in for ReflectUtil of the maker's basic library, which may not be used here: only the
 * members that this project calls, written from its callers.
 */
package com.ai.ipu.basic.reflect;

public class ReflectUtil {

    /**
     * A new instance made by the public constructor with those types; null arrays mean none.
     */
    public static Object newInstance(Class<?> clazz, Object[] args, Class<?>[] types) throws Exception {
        return clazz.getConstructor(types == null ? new Class<?>[0] : types)
            .newInstance(args == null ? new Object[0] : args);
    }

    public static Object newInstance(String className, Object[] args, Class<?>[] types) throws Exception {
        return newInstance(Class.forName(className), args, types);
    }
}
