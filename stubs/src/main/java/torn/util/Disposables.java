// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of things to release together: {@link Disposable}s, or objects with a public no-argument
 * <code>dispose()</code> method. {@link #disposeAll()} releases them in reverse order of addition.
 */
public class Disposables {

    private final List<Object> items = new ArrayList<Object>();

    public void add(Object item) {
        if (!(item instanceof Disposable) && disposeMethod(item) == null)
            throw new IllegalArgumentException("Not disposable: " + item);
        items.add(item);
    }

    public void disposeAll() {
        for (int i = items.size() - 1; i >= 0; i--) {
            Object item = items.get(i);
            if (item instanceof Disposable) {
                ((Disposable) item).dispose();
            } else {
                try {
                    disposeMethod(item).invoke(item);
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("Cannot dispose " + item, ex);
                }
            }
        }
        items.clear();
    }

    private static Method disposeMethod(Object item) {
        try {
            return item.getClass().getMethod("dispose");
        } catch (NoSuchMethodException ex) {
            return null;
        }
    }
}
