// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.dynamic;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/** Reflective look-up and calls shared by the invocations and {@link Dynamic}. */
final class Reflection {

    private Reflection() {
    }

    static Class<?> loadClass(String className) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            return Class.forName(className, true, loader != null ? loader : Reflection.class.getClassLoader());
        } catch (ClassNotFoundException ex) {
            throw new IllegalArgumentException("Class not found: " + className, ex);
        }
    }

    /** Calls the method <code>name</code> of <code>type</code> that accepts <code>args</code>. */
    static Object call(Class<?> type, Object target, String name, Object[] args) {
        Method method = findMethod(type, name, args);
        if ((target == null) != Modifier.isStatic(method.getModifiers()))
            throw new IllegalArgumentException("Method " + type.getName() + "." + name
                + (target == null ? " is not static" : " is static"));
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException ex) {
            throw unwrap(ex.getCause());
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("Cannot call " + method, ex);
        }
    }

    static Object construct(Class<?> type, Object[] args) {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (matches(constructor.getParameterTypes(), args)) {
                if (!Modifier.isPublic(constructor.getModifiers()) || !Modifier.isPublic(type.getModifiers()))
                    constructor.trySetAccessible();
                try {
                    return constructor.newInstance(args);
                } catch (InvocationTargetException ex) {
                    throw unwrap(ex.getCause());
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("Cannot instantiate " + type.getName(), ex);
                }
            }
        }
        throw new IllegalArgumentException("No constructor of " + type.getName() + " accepts " + args.length
            + " such argument(s)");
    }

    private static Method findMethod(Class<?> type, String name, Object[] args) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && matches(method.getParameterTypes(), args)) {
                if (!Modifier.isPublic(method.getDeclaringClass().getModifiers()))
                    method.trySetAccessible();
                return method;
            }
        }
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && matches(method.getParameterTypes(), args)) {
                    method.trySetAccessible();
                    return method;
                }
            }
        }
        throw new IllegalArgumentException("No method " + type.getName() + "." + name + " accepts "
            + args.length + " such argument(s)");
    }

    private static boolean matches(Class<?>[] parameters, Object[] args) {
        if (parameters.length != args.length)
            return false;
        for (int i = 0; i < args.length; i++) {
            Class<?> parameter = parameters[i].isPrimitive() ? wrapper(parameters[i]) : parameters[i];
            if (args[i] == null ? parameters[i].isPrimitive() : !parameter.isInstance(args[i]))
                return false;
        }
        return true;
    }

    private static Class<?> wrapper(Class<?> primitive) {
        if (primitive == boolean.class) return Boolean.class;
        if (primitive == int.class) return Integer.class;
        if (primitive == long.class) return Long.class;
        if (primitive == double.class) return Double.class;
        if (primitive == float.class) return Float.class;
        if (primitive == short.class) return Short.class;
        if (primitive == byte.class) return Byte.class;
        if (primitive == char.class) return Character.class;
        return Void.class;
    }

    private static RuntimeException unwrap(Throwable cause) {
        if (cause instanceof Error)
            throw (Error) cause;
        if (cause instanceof RuntimeException)
            return (RuntimeException) cause;
        return new RuntimeException(cause.toString(), cause);
    }
}
