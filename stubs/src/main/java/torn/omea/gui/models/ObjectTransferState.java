/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

/** The state of the loading of a model's content. */
public final class ObjectTransferState {
    /** The content is loaded. */
    public static final ObjectTransferState READY = new ObjectTransferState("ready");
    /** The content is being loaded. */
    public static final ObjectTransferState WAITING = new ObjectTransferState("waiting");
    /** The last loading failed (see ObjectTransferModel.getTransferError). */
    public static final ObjectTransferState FAILED = new ObjectTransferState("failed");

    private final String name;

    private ObjectTransferState(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
