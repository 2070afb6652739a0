package solvitix.tools.relgraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import torn.omea.framework.core.OmeaObjectId;

/** Objects and the objects each one refers to. */
public class ReferenceGraph {

    /**
     * Keeps nodes in insertion order, so getNodes lists them in the order inserted. Inserting a
     * node again replaces its list.
     */
    private final Map<OmeaObjectId, List<OmeaObjectId>> references = new LinkedHashMap<OmeaObjectId, List<OmeaObjectId>>();

    /** The object with (a copy of) the objects it refers to. */
    public void insertNode(OmeaObjectId object, Collection referenced) {
        references.put(object, new ArrayList<OmeaObjectId>(referenced));
    }

    public Collection<OmeaObjectId> getNodes() {
        return references.keySet();
    }

    /** The objects the node refers to (none for an object only referred to). */
    public List<OmeaObjectId> getReferenced(OmeaObjectId node) {
        List<OmeaObjectId> referenced = references.get(node);
        // An unknown node gets a new empty list, so adding to it does not change the graph.
        return referenced != null ? referenced : new ArrayList<OmeaObjectId>();
    }

    /** The nodes no other node refers to. */
    public Collection<OmeaObjectId> getRoots() {
        // Referenced objects that were never inserted cannot be roots. The result is a HashSet, so
        // it has no order.
        Set<OmeaObjectId> roots = new HashSet<OmeaObjectId>(references.keySet());
        for (Map.Entry<OmeaObjectId, List<OmeaObjectId>> node : references.entrySet())
            for (OmeaObjectId referenced : node.getValue())
                if (!referenced.equals(node.getKey()))
                    roots.remove(referenced);
        return roots;
    }
}
