/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The structure and listeners of a tree model: the children of each node, replaced as a whole (on the
 * event thread) and compared with the old ones to tell only the nodes whose children changed.
 */
public abstract class AbstractTreeModel extends ObjectTransferSupport implements ObjectTreeModel {
    private final List<ObjectTreeListener> treeListeners = new CopyOnWriteArrayList<ObjectTreeListener>();
    private volatile Map<Object, List<Object>> children = Collections.emptyMap();
    private volatile Map<Object, Object> parents = Collections.emptyMap();

    public int getChildCount(Object parent) {
        List<Object> list = children.get(parent);
        return list == null ? 0 : list.size();
    }

    public Object getChild(Object parent, int index) {
        List<Object> list = children.get(parent);
        return list == null || index < 0 || index >= list.size() ? null : list.get(index);
    }

    public int getIndexOfChild(Object parent, Object child) {
        List<Object> list = children.get(parent);
        return list == null ? -1 : list.indexOf(child);
    }

    public Object getParent(Object node) {
        return parents.get(node);
    }

    public void addObjectTreeListener(ObjectTreeListener listener) {
        treeListeners.add(listener);
    }

    public void removeObjectTreeListener(ObjectTreeListener listener) {
        treeListeners.remove(listener);
    }

    /** A copy of the present structure (node to its children), to be changed and set again. */
    protected Map<Object, List<Object>> copyStructure() {
        Map<Object, List<Object>> copy = new HashMap<Object, List<Object>>();
        for (Map.Entry<Object, List<Object>> e : children.entrySet())
            copy.put(e.getKey(), new ArrayList<Object>(e.getValue()));
        return copy;
    }

    /** Replaces the structure (on the event thread) and tells the listeners what changed. */
    protected void setStructure(Map<Object, List<Object>> structure) {
        Map<Object, List<Object>> newChildren = new HashMap<Object, List<Object>>();
        Map<Object, Object> newParents = new HashMap<Object, Object>();
        for (Map.Entry<Object, List<Object>> e : structure.entrySet())
            if (!e.getValue().isEmpty()) {
                newChildren.put(e.getKey(), Collections.unmodifiableList(new ArrayList<Object>(e.getValue())));
                for (Object child : e.getValue())
                    newParents.put(child, e.getKey());
            }
        List<Object> changed = new ArrayList<Object>();
        for (Object node : union(children.keySet(), newChildren.keySet())) {
            List<Object> before = children.get(node);
            List<Object> after = newChildren.get(node);
            if ((before == null ? Collections.emptyList() : before).equals(after == null ? Collections.emptyList() : after)
                || (node != ROOT && !newParents.containsKey(node)))
                continue;
            changed.add(node);
        }
        if (changed.isEmpty())
            return;
        for (ObjectTreeListener listener : treeListeners)
            listener.treeWillChange(this);
        children = newChildren;
        parents = newParents;
        for (Object node : changed)
            if (!hasChangedAncestor(node, changed))
                for (ObjectTreeListener listener : treeListeners)
                    listener.childrenChanged(this, node);
        for (ObjectTreeListener listener : treeListeners)
            listener.treeChanged(this);
    }

    private boolean hasChangedAncestor(Object node, List<Object> changed) {
        for (Object p = parents.get(node); p != null; p = parents.get(p))
            if (changed.contains(p))
                return true;
        return false;
    }

    private static List<Object> union(java.util.Set<Object> a, java.util.Set<Object> b) {
        List<Object> all = new ArrayList<Object>(a);
        for (Object o : b)
            if (!a.contains(o))
                all.add(o);
        return all;
    }
}
