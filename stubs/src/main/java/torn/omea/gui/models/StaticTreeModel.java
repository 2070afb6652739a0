/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A tree filled by its owner: children added under a node (kept in the order of the sorter, or of
 * addition when it is null) and removed with their subtrees. Calls from other threads take effect on
 * the event thread.
 */
public class StaticTreeModel extends AbstractTreeModel {
    private final Comparator sorter;

    public StaticTreeModel(Comparator sorter) {
        this.sorter = sorter;
    }

    public void addChild(final Object parent, final Object child) {
        EventThread.run(new Runnable() {
            @SuppressWarnings("unchecked")
            public void run() {
                if (getParent(child) != null)
                    return;
                Map<Object, List<Object>> structure = copyStructure();
                List<Object> list = structure.get(parent);
                if (list == null)
                    structure.put(parent, list = new ArrayList<Object>());
                int index = list.size();
                if (sorter != null)
                    while (index > 0 && sorter.compare(list.get(index - 1), child) > 0)
                        index--;
                list.add(index, child);
                setStructure(structure);
            }
        });
    }

    public void remove(final Object child) {
        EventThread.run(new Runnable() {
            public void run() {
                Object parent = getParent(child);
                if (parent == null)
                    return;
                Map<Object, List<Object>> structure = copyStructure();
                structure.get(parent).remove(child);
                dropSubtree(structure, child);
                setStructure(structure);
            }
        });
    }

    private static void dropSubtree(Map<Object, List<Object>> structure, Object node) {
        List<Object> list = structure.remove(node);
        if (list != null)
            for (Object child : list)
                dropSubtree(structure, child);
    }
}
