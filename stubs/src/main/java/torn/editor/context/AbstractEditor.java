// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.editor.context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** An editor that keeps its content change listeners; subclasses call {@link #fireContentChanged()}. */
public abstract class AbstractEditor implements Editor {

    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

    public void addContentChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    protected void fireContentChanged() {
        ChangeEvent event = new ChangeEvent(this);
        for (ChangeListener listener : listeners)
            listener.stateChanged(event);
    }
}
