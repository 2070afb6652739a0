/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

/** Told on the event thread of the changes of a set's objects. */
public interface ObjectSetListener {

    /** The content was replaced (loaded, reloaded, filtered). */
    void contentChanged();

    void objectInserted(Object object);

    void objectRemoved(Object object);
}
