/*
 * Turns a named public no-argument method of a class, looked up once at construction, into a
 * function that reflection applies to objects.
 */
package solvitix.gui;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectFunctionModel;

/**
 * A function giving the value of a bean's getter (e.g. <code>(Session.class, "getName")</code>).
 * An object that is not of the bean's class gives null.
 */
public class BeanFunction<T, R> extends ObjectChangesSupport implements ObjectFunctionModel<T, R> {

    private final Class<T> beanClass;
    private final Method getter;

    public BeanFunction(Class<T> beanClass, String getterName) {
        this.beanClass = beanClass;
        try {
            // getMethod finds only public methods with no parameters, inherited ones included; a
            // missing one fails construction with IllegalArgumentException.
            this.getter = beanClass.getMethod(getterName);
        } catch (NoSuchMethodException ex) {
            throw new IllegalArgumentException("No getter " + getterName + " in " + beanClass.getName());
        }
    }

    @SuppressWarnings("unchecked")
    public R getResult(T object) {
        // isInstance is false for null too, so a null object gives null.
        if (!beanClass.isInstance(object))
            return null;
        try {
            return (R) getter.invoke(object);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        } catch (InvocationTargetException ex) {
            // Exceptions thrown by the getter itself are unwrapped: unchecked ones are rethrown as
            // they are, while checked ones and errors are wrapped in IllegalStateException.
            Throwable cause = ex.getCause();
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            throw new IllegalStateException(cause);
        }
    }
}
