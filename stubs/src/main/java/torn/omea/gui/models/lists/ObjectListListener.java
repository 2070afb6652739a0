/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models.lists;

/**
 * Told on the event thread of a change of a list: {@link #listWillChange} before it (the old order is
 * still readable), {@link #listChanged} after.
 */
public interface ObjectListListener {

    void listWillChange(ObjectListModel model);

    void listChanged(ObjectListModel model);
}
