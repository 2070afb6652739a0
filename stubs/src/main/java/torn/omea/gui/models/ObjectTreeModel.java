/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

/**
 * A tree of objects under the node {@link #ROOT}; it changes on the event thread and tells its
 * ObjectTreeListeners there. Its transfer state is that of the models it is built from.
 */
public interface ObjectTreeModel extends ObjectTransferModel {

    /** The root node, above the objects. */
    Object ROOT = new Object() {
        public String toString() {
            return "ROOT";
        }
    };

    int getChildCount(Object parent);

    Object getChild(Object parent, int index);

    /** The index of the child under the parent, or -1. */
    int getIndexOfChild(Object parent, Object child);

    /** The parent of a node of the tree; null for ROOT and for objects not in the tree. */
    Object getParent(Object node);

    void addObjectTreeListener(ObjectTreeListener listener);

    void removeObjectTreeListener(ObjectTreeListener listener);
}
