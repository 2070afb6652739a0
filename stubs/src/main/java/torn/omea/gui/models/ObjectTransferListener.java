/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

/** Told on the event thread when the transfer state of a model changes. */
public interface ObjectTransferListener {

    void transferStateChanged(ObjectTransferModel model);
}
