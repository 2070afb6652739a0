/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Consumer;

/**
 * A listener that holds its target weakly, for a model that listens to a longer-lived one (a list to
 * the session's set of all objects, a set to its context): once the target is collected, the next
 * event removes the listener through {@code remover} (if given) and is not passed on.
 */
public class WeakListener implements InvocationHandler {
    private final WeakReference<Object> target;
    private final Consumer<Object> remover;

    private WeakListener(Object target, Consumer<Object> remover) {
        this.target = new WeakReference<Object>(target);
        this.remover = remover;
    }

    @SuppressWarnings("unchecked")
    public static <L> L of(Class<L> type, L target, Consumer<L> remover) {
        return (L) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
            new WeakListener(target, (Consumer<Object>) remover));
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            if (method.getName().equals("equals"))
                return proxy == args[0];
            if (method.getName().equals("hashCode"))
                return System.identityHashCode(proxy);
            return "weak listener of " + target.get();
        }
        Object listener = target.get();
        if (listener == null) {
            if (remover != null)
                remover.accept(proxy);
            return null;
        }
        try {
            return method.invoke(listener, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
