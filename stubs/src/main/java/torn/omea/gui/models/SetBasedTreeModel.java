/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.gui.Comparators;
import torn.omea.gui.Sorters;

/**
 * The objects of a set as a tree: the parent of an object is what the parent function gives, when it is
 * in the set (else the object is at the top, under ROOT; so is one on a cycle). Children are ordered
 * by the comparator over the values of the sort function. Built again when the set or a function's
 * values change.
 */
public class SetBasedTreeModel extends AbstractTreeModel implements ObjectSetListener, ObjectChangesListener {
    private final OmeaObjectSetModel items;
    private final ObjectFunctionModel parentFunction;
    private final ObjectFunctionModel sortFunction;
    private final Comparator comparator;

    public SetBasedTreeModel(OmeaObjectSetModel items, ObjectFunctionModel parentFunction, ObjectFunctionModel sortFunction,
        Comparator comparator) {
        this.items = items;
        this.parentFunction = parentFunction;
        this.sortFunction = sortFunction;
        this.comparator = comparator != null ? comparator : Comparators.default_ascending;
        follow(items);
        items.addObjectSetListener(WeakListener.of(ObjectSetListener.class, this, items::removeObjectSetListener));
        listenTo(parentFunction);
        listenTo(sortFunction);
        EventThread.run(new Runnable() {
            public void run() {
                rebuild();
            }
        });
    }

    private void listenTo(ObjectFunctionModel function) {
        if (function != null)
            function.addObjectChangesListener(WeakListener.of(ObjectChangesListener.class, this,
                function::removeObjectChangesListener));
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        List<?> objects = items.getObjects();
        Map<Object, Object> parentOf = new HashMap<Object, Object>();
        for (Object object : objects) {
            Object parent = parentFunction.getResult(object);
            parentOf.put(object, parent != null && items.contains(parent) ? parent : ROOT);
        }
        for (Object object : objects) {
            Set<Object> path = new HashSet<Object>();
            for (Object p = object; p != ROOT; p = parentOf.get(p))
                if (!path.add(p)) {
                    parentOf.put(object, ROOT);
                    break;
                }
        }
        Map<Object, List<Object>> structure = new HashMap<Object, List<Object>>();
        for (Object object : objects) {
            Object parent = parentOf.get(object);
            List<Object> list = structure.get(parent);
            if (list == null)
                structure.put(parent, list = new ArrayList<Object>());
            list.add(object);
        }
        for (List<Object> list : structure.values())
            Sorters.sortByValues(list, sortFunction, comparator);
        setStructure(structure);
    }

    public void contentChanged() {
        rebuild();
    }

    public void objectInserted(Object object) {
        rebuild();
    }

    public void objectRemoved(Object object) {
        rebuild();
    }

    public void objectChanged(Object object) {
        rebuild();
    }

    public void allObjectsChanged() {
        rebuild();
    }
}
