/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

/**
 * Keeps a transfer state and its listeners; a model either sets its state itself or follows other
 * models: then it is FAILED when one of them failed, WAITING while one of them loads, else READY.
 */
public class ObjectTransferSupport implements ObjectTransferModel {
    private final List<ObjectTransferListener> transferListeners = new CopyOnWriteArrayList<ObjectTransferListener>();
    private final List<ObjectTransferModel> sources = new ArrayList<ObjectTransferModel>();
    private volatile ObjectTransferState state = ObjectTransferState.READY;
    private volatile Exception error;

    public ObjectTransferState getObjectTransferState() {
        if (!sources.isEmpty())
            updateFromSources();
        return state;
    }

    public Exception getTransferError() {
        return state == ObjectTransferState.FAILED ? error : null;
    }

    /**
     * A component listening (one showing the state) keeps this model alive: a model that only follows
     * others is held by them weakly, and may have no other holder (see OmeaModels.compoundTransferModels).
     */
    public void addObjectTransferListener(ObjectTransferListener listener) {
        transferListeners.add(listener);
        if (listener instanceof JComponent)
            ((JComponent) listener).putClientProperty(this, Boolean.TRUE);
    }

    public void removeObjectTransferListener(ObjectTransferListener listener) {
        transferListeners.remove(listener);
    }

    /** Sets the state (and the error of a failure); the listeners hear of a change on the event thread. */
    protected void setTransferState(final ObjectTransferState newState, final Exception newError) {
        EventThread.run(new Runnable() {
            public void run() {
                if (state == newState && error == newError)
                    return;
                state = newState;
                error = newError;
                for (ObjectTransferListener listener : transferListeners)
                    listener.transferStateChanged(ObjectTransferSupport.this);
            }
        });
    }

    /** From now on the state is the compound state of these models. */
    protected void follow(ObjectTransferModel... models) {
        for (ObjectTransferModel model : models) {
            if (model == null)
                continue;
            sources.add(model);
            model.addObjectTransferListener(new SourceListener(this, model));
        }
        updateFromSources();
    }

    private void updateFromSources() {
        ObjectTransferState compound = ObjectTransferState.READY;
        Exception failure = null;
        for (ObjectTransferModel model : sources) {
            ObjectTransferState s = model.getObjectTransferState();
            if (s == ObjectTransferState.FAILED && failure == null) {
                compound = s;
                failure = model.getTransferError();
            } else if (s == ObjectTransferState.WAITING && compound == ObjectTransferState.READY)
                compound = s;
        }
        setTransferState(compound, failure);
    }

    /** Holds the follower weakly: a loaded list need not keep a closed window's models alive. */
    private static class SourceListener implements ObjectTransferListener {
        private final WeakReference<ObjectTransferSupport> follower;
        private final ObjectTransferModel source;

        SourceListener(ObjectTransferSupport follower, ObjectTransferModel source) {
            this.follower = new WeakReference<ObjectTransferSupport>(follower);
            this.source = source;
        }

        public void transferStateChanged(ObjectTransferModel model) {
            ObjectTransferSupport f = follower.get();
            if (f == null)
                source.removeObjectTransferListener(this);
            else
                f.updateFromSources();
        }
    }
}
