/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.swing;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import torn.omea.gui.models.ObjectChangesListener;
import torn.omea.gui.models.ObjectChangesModel;
import torn.omea.gui.models.ObjectTreeListener;
import torn.omea.gui.models.ObjectTreeModel;
import torn.omea.gui.models.WeakListener;
import torn.util.Disposable;

/** An object tree as a Swing TreeModel whose nodes are ROOT and the objects; it repaints on the changes model's notices. */
public class ObjectTreeSwingModel implements TreeModel, ObjectTreeListener, ObjectChangesListener, Disposable {
    private final List<TreeModelListener> listeners = new CopyOnWriteArrayList<TreeModelListener>();
    private final ObjectTreeModel tree;
    private final ObjectChangesModel changes;
    private final ObjectTreeListener treeProxy;
    private final ObjectChangesListener changesProxy;

    public ObjectTreeSwingModel(ObjectTreeModel tree, ObjectChangesModel changes) {
        this.tree = tree;
        this.changes = changes;
        treeProxy = WeakListener.of(ObjectTreeListener.class, this, tree::removeObjectTreeListener);
        tree.addObjectTreeListener(treeProxy);
        changesProxy = changes == null ? null
            : WeakListener.of(ObjectChangesListener.class, this, changes::removeObjectChangesListener);
        if (changes != null)
            changes.addObjectChangesListener(changesProxy);
    }

    /** The path from ROOT to the node, or null when the node is not in the tree. */
    public static TreePath pathTo(ObjectTreeModel tree, Object node) {
        List<Object> path = new ArrayList<Object>();
        for (Object n = node; n != null; n = tree.getParent(n))
            path.add(0, n);
        return path.get(0) == ObjectTreeModel.ROOT ? new TreePath(path.toArray()) : null;
    }

    public Object getRoot() {
        return ObjectTreeModel.ROOT;
    }

    public Object getChild(Object parent, int index) {
        return tree.getChild(parent, index);
    }

    public int getChildCount(Object parent) {
        return tree.getChildCount(parent);
    }

    public boolean isLeaf(Object node) {
        return node != ObjectTreeModel.ROOT && tree.getChildCount(node) == 0;
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    public int getIndexOfChild(Object parent, Object child) {
        return tree.getIndexOfChild(parent, child);
    }

    public void addTreeModelListener(TreeModelListener l) {
        listeners.add(l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listeners.remove(l);
    }

    public void treeWillChange(ObjectTreeModel model) {
    }

    public void childrenChanged(ObjectTreeModel model, Object parent) {
        TreePath path = pathTo(tree, parent);
        if (path != null)
            for (TreeModelListener l : listeners)
                l.treeStructureChanged(new TreeModelEvent(this, path));
    }

    public void treeChanged(ObjectTreeModel model) {
    }

    public void objectChanged(Object object) {
        Object parent = tree.getParent(object);
        if (parent != null)
            nodesChanged(parent, new int[] { tree.getIndexOfChild(parent, object) }, new Object[] { object });
        else if (object == ObjectTreeModel.ROOT)
            nodesChanged(null, null, null);
    }

    public void allObjectsChanged() {
        nodesChanged(null, null, null);
        List<Object> parents = new ArrayList<Object>();
        parents.add(ObjectTreeModel.ROOT);
        for (int i = 0; i < parents.size(); i++) {
            Object parent = parents.get(i);
            int count = tree.getChildCount(parent);
            if (count == 0)
                continue;
            int[] indices = new int[count];
            Object[] children = new Object[count];
            for (int j = 0; j < count; j++) {
                indices[j] = j;
                parents.add(children[j] = tree.getChild(parent, j));
            }
            nodesChanged(parent, indices, children);
        }
    }

    private void nodesChanged(Object parent, int[] indices, Object[] children) {
        TreePath path = parent == null ? new TreePath(ObjectTreeModel.ROOT) : pathTo(tree, parent);
        if (path == null)
            return;
        for (TreeModelListener l : listeners)
            l.treeNodesChanged(new TreeModelEvent(this, path, indices, children));
    }

    public void dispose() {
        tree.removeObjectTreeListener(treeProxy);
        if (changes != null)
            changes.removeObjectChangesListener(changesProxy);
    }
}
