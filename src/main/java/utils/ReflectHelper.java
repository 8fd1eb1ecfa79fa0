/*
 * Finds declared members, private ones included, by walking from a class up through its
 * superclasses. Fields may be limited to classes of one package, and isUnsupported sorts
 * reflection failures into those that mean the member is absent or blocked.
 */
package utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Looks up declared (also private) members up the class hierarchy. Callers make them accessible.
 */
public final class ReflectHelper {
    private ReflectHelper() {
    }

    public static Field getField(Class<?> cls, String name) throws NoSuchFieldException {
        return getFieldInPackage(null, cls, name);
    }

    // A null pkg climbs to the top; otherwise only classes of pkg are searched.
    public static Field getFieldInPackage(Package pkg, Class<?> cls, String name) throws NoSuchFieldException {
        // The walk stops at the first class outside pkg. For example, with pkg a.b and the chain
        // a.b.C then x.D then a.b.E, the field is looked for only in C.
        for (Class<?> c = cls; c != null && inPackage(pkg, c); c = c.getSuperclass()) {
            try {
                // getDeclaredField sees private fields, but only those of that exact class, hence
                // the loop over superclasses.
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
        }
        // Carries only the name, not the classes that were searched.
        throw new NoSuchFieldException(name);
    }

    public static Method getMethod(Class<?> cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        // Parameter types must match exactly. The first class up the chain that declares a match
        // wins, so a subclass override is found before the superclass version.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, parameterTypes);
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * True when the hidden API is missing or blocked, so the path can be disabled for good. An
     * InvocationTargetException means the call ran and threw, so it is not counted.
     */
    public static boolean isUnsupported(Throwable e) {
        return e instanceof NoSuchMethodException || e instanceof NoSuchFieldException
                || e instanceof ClassNotFoundException || e instanceof IllegalAccessException
                || e instanceof SecurityException || e instanceof NoSuchMethodError
                || e instanceof NoSuchFieldError;
    }

    private static boolean inPackage(Package pkg, Class<?> c) {
        // A class with no Package counts as outside any named pkg, but passes when pkg is null.
        return pkg == null || (c.getPackage() != null && c.getPackage().getName().equals(pkg.getName()));
    }
}
