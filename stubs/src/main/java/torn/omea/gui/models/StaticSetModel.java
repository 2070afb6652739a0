/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

import java.util.Collections;

import torn.omea.framework.errors.OmeaException;

/**
 * A set filled by its owner: objects added and removed one by one; the owner also tells the transfer
 * state when it loads the objects itself. Calls from other threads take effect on the event thread.
 */
public class StaticSetModel<T> extends AbstractSetModel<T> {

    public StaticSetModel(Space<T> space) {
        super(space);
    }

    public void addObject(final T object) {
        EventThread.run(new Runnable() {
            public void run() {
                insert(object);
            }
        });
    }

    public void removeObject(final T object) {
        EventThread.run(new Runnable() {
            public void run() {
                remove(object);
            }
        });
    }

    public void setEmptyContent() {
        EventThread.run(new Runnable() {
            public void run() {
                setContent(Collections.<T>emptyList());
            }
        });
    }

    public void transferStarted() {
        setTransferState(ObjectTransferState.WAITING, null);
    }

    public void transferCompleted() {
        setTransferState(ObjectTransferState.READY, null);
    }

    public void transferFailed() {
        setTransferState(ObjectTransferState.FAILED, null);
    }

    public void transferError(OmeaException error) {
        setTransferState(ObjectTransferState.FAILED, error);
    }

    /** The owner fills the set: nothing to load again. */
    public void refresh() {
    }
}
