/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

/**
 * A model whose content is loaded in the background (from a context over the network): its state,
 * the error of a failed loading, and listeners told (on the event thread) when the state changes.
 * Asking for the state of a model that loads on demand starts its loading.
 */
public interface ObjectTransferModel {

    ObjectTransferState getObjectTransferState();

    /** The error of the failed loading while the state is FAILED, else null. */
    Exception getTransferError();

    void addObjectTransferListener(ObjectTransferListener listener);

    void removeObjectTransferListener(ObjectTransferListener listener);
}
