/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

/**
 * Told on the event thread of a change of a tree: {@link #treeWillChange} before it (the old tree is
 * still readable), then {@link #childrenChanged} for each node whose children changed (the topmost
 * ones: their whole subtrees may differ), then {@link #treeChanged}.
 */
public interface ObjectTreeListener {

    void treeWillChange(ObjectTreeModel model);

    void childrenChanged(ObjectTreeModel model, Object parent);

    void treeChanged(ObjectTreeModel model);
}
