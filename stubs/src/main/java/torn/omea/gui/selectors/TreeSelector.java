/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.selectors;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.ObjectTreeListener;
import torn.omea.gui.models.ObjectTreeModel;
import torn.omea.gui.models.WeakListener;
import torn.omea.gui.swing.ObjectTreeSwingModel;

/**
 * A selector over a JTree showing an object tree (see SwingModels.createTree). ROOT is never a selected
 * item, nor (when a set is given) an object outside the set. The expanded nodes stay expanded when the
 * tree changes.
 */
public class TreeSelector<T> extends AbstractSelector implements ObjectTreeListener {
    private final JTree tree;
    private final ObjectTreeModel model;
    private final ObjectSetModel set;
    private List<Object> expanded = new ArrayList<Object>();

    public TreeSelector(JTree tree, Container pane, ObjectTreeModel model, ObjectSetModel set) {
        super(tree, pane);
        this.tree = tree;
        this.model = model;
        this.set = set;
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                userSelectionChanged();
            }
        });
        model.addObjectTreeListener(WeakListener.of(ObjectTreeListener.class, this, model::removeObjectTreeListener));
        modelChanged();
    }

    public void setMultipleSelectionEnabled(boolean enabled) {
        tree.getSelectionModel().setSelectionMode(enabled ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
            : TreeSelectionModel.SINGLE_TREE_SELECTION);
    }

    private boolean isItem(Object node) {
        return node != null && node != ObjectTreeModel.ROOT && (set == null || set.contains(node))
            && model.getParent(node) != null;
    }

    protected Object[] readSelection() {
        TreePath[] paths = tree.getSelectionPaths();
        if (paths == null)
            return new Object[0];
        Object[] items = new Object[paths.length];
        int count = 0;
        for (TreePath path : paths)
            if (isItem(path.getLastPathComponent()))
                items[count++] = path.getLastPathComponent();
        return Arrays.copyOf(items, count);
    }

    protected boolean select(Object item) {
        TreePath path = isItem(item) ? ObjectTreeSwingModel.pathTo(model, item) : null;
        if (path == null)
            return false;
        tree.addSelectionPath(path);
        tree.scrollPathToVisible(path);
        return true;
    }

    protected void clearSelection() {
        tree.clearSelection();
    }

    protected Object firstItem() {
        for (int i = 0; i < model.getChildCount(ObjectTreeModel.ROOT); i++)
            if (isItem(model.getChild(ObjectTreeModel.ROOT, i)))
                return model.getChild(ObjectTreeModel.ROOT, i);
        return null;
    }

    public void treeWillChange(ObjectTreeModel source) {
        expanded = new ArrayList<Object>();
        Enumeration<TreePath> paths = tree.getExpandedDescendants(new TreePath(ObjectTreeModel.ROOT));
        while (paths != null && paths.hasMoreElements())
            expanded.add(paths.nextElement().getLastPathComponent());
        modelWillChange();
    }

    public void childrenChanged(ObjectTreeModel source, Object parent) {
    }

    public void treeChanged(ObjectTreeModel source) {
        for (Object node : expanded) {
            TreePath path = ObjectTreeSwingModel.pathTo(model, node);
            if (path != null)
                tree.expandPath(path);
        }
        modelChanged();
    }
}
