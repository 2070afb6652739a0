/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.core;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The changes one write carries to a context: objects to create (all their slots), objects to change
 * (their modified slots, see OmeaObject.getModifiedSlots) and ids to delete, in the order they were made.
 */
public class ChangeSet implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<OmeaObjectId, OmeaObject> created = new LinkedHashMap<OmeaObjectId, OmeaObject>();
    private final Map<OmeaObjectId, OmeaObject> changed = new LinkedHashMap<OmeaObjectId, OmeaObject>();
    private final Set<OmeaObjectId> deleted = new LinkedHashSet<OmeaObjectId>();

    public void addCreated(OmeaObject object) {
        created.put(object.getId(), object.copy(true));
    }

    public void addChanged(OmeaObject object) {
        changed.put(object.getId(), object.copy(true));
    }

    public void addDeleted(OmeaObjectId id) {
        deleted.add(id);
    }

    public Collection<OmeaObject> getCreated() {
        return Collections.unmodifiableCollection(created.values());
    }

    public Collection<OmeaObject> getChanged() {
        return Collections.unmodifiableCollection(changed.values());
    }

    public Set<OmeaObjectId> getDeleted() {
        return Collections.unmodifiableSet(deleted);
    }

    /** The ids of all objects the changes touch. */
    public Set<OmeaObjectId> getIds() {
        Set<OmeaObjectId> ids = new LinkedHashSet<OmeaObjectId>(created.keySet());
        ids.addAll(changed.keySet());
        ids.addAll(deleted);
        return ids;
    }

    public boolean isEmpty() {
        return created.isEmpty() && changed.isEmpty() && deleted.isEmpty();
    }
}
