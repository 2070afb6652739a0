/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

/** Told on the event thread that the values for one object, or for all, have changed. */
public interface ObjectChangesListener {

    void objectChanged(Object object);

    void allObjectsChanged();
}
