/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An ObjectChangesModel that tells its listeners (on the event thread) of the changes fired on it. */
public class ObjectChangesSupport implements ObjectChangesModel {
    private final List<ObjectChangesListener> changesListeners = new CopyOnWriteArrayList<ObjectChangesListener>();

    public void addObjectChangesListener(ObjectChangesListener listener) {
        changesListeners.add(listener);
    }

    public void removeObjectChangesListener(ObjectChangesListener listener) {
        changesListeners.remove(listener);
    }

    public void fireObjectChanged(final Object object) {
        EventThread.run(new Runnable() {
            public void run() {
                for (ObjectChangesListener listener : changesListeners)
                    listener.objectChanged(object);
            }
        });
    }

    public void fireAllObjectsChanged() {
        EventThread.run(new Runnable() {
            public void run() {
                for (ObjectChangesListener listener : changesListeners)
                    listener.allObjectsChanged();
            }
        });
    }

    /** Listens (weakly) to another model and passes its changes on as this model's own. */
    protected void forwardChangesOf(final ObjectChangesModel model) {
        if (model != null)
            model.addObjectChangesListener(WeakListener.of(ObjectChangesListener.class, forwarder(),
                model::removeObjectChangesListener));
    }

    private ObjectChangesListener forwarder;

    private ObjectChangesListener forwarder() {
        if (forwarder == null)
            forwarder = new ObjectChangesListener() {
                public void objectChanged(Object object) {
                    fireObjectChanged(object);
                }

                public void allObjectsChanged() {
                    fireAllObjectsChanged();
                }
            };
        return forwarder;
    }
}
