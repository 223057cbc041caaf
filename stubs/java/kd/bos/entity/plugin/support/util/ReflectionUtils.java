// Stand-in for the platform's kd.bos.entity.plugin.support.util.ReflectionUtils.
package kd.bos.entity.plugin.support.util;

import java.lang.reflect.Method;

public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /** The no-argument method of that name declared by the class or a superclass (any visibility), or null. */
    public static Method findMethod(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == 0) {
                    return m;
                }
            }
        }
        return null;
    }
}
