/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

import java.util.List;

/**
 * A set of objects of a space, whose content may be loaded in the background (see ObjectTransferModel);
 * it changes on the event thread and tells its ObjectSetListeners there.
 */
public interface ObjectSetModel<T> extends ObjectTransferModel {

    Space<T> getSpace();

    int getObjectCount();

    /** The objects now in the set (a snapshot, in loading order). */
    List<T> getObjects();

    boolean contains(Object object);

    void addObjectSetListener(ObjectSetListener listener);

    void removeObjectSetListener(ObjectSetListener listener);

    /** Loads the content again from its source. */
    void refresh();
}
