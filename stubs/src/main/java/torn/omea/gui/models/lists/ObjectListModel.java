/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models.lists;

import torn.omea.gui.models.ObjectTransferModel;

/**
 * Objects in an order (the rows of a list or table); it changes on the event thread and tells its
 * ObjectListListeners there. Its transfer state is that of the models it is built from.
 */
public interface ObjectListModel<T> extends ObjectTransferModel {

    int getObjectCount();

    /** The object at the index, or null outside the list. */
    T getObject(int index);

    /** The index of the object, or -1. */
    int indexOf(Object object);

    void addObjectListListener(ObjectListListener listener);

    void removeObjectListListener(ObjectListListener listener);
}
