/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.transaction;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import torn.omea.framework.core.OmeaObjectId;

/** What a committed transaction did: the ids it created, changed and deleted. */
public class TransactionNotice implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Object transactionId = UUID.randomUUID().toString();
    private final Set<OmeaObjectId> created;
    private final Set<OmeaObjectId> changed;
    private final Set<OmeaObjectId> deleted;

    public TransactionNotice(Set created, Set changed, Set deleted) {
        this.created = copy(created);
        this.changed = copy(changed);
        this.deleted = copy(deleted);
    }

    private static Set<OmeaObjectId> copy(Set ids) {
        return ids == null ? Collections.<OmeaObjectId>emptySet()
            : Collections.unmodifiableSet(new LinkedHashSet<OmeaObjectId>(ids));
    }

    /** Unique among the notices of all contexts. */
    public Object getTransactionId() {
        return transactionId;
    }

    public Set getCreatedObjects() {
        return created;
    }

    public Set getChangedObjects() {
        return changed;
    }

    public Set getDeletedObjects() {
        return deleted;
    }

    public String toString() {
        return "transaction " + transactionId + ": created " + created + ", changed " + changed + ", deleted " + deleted;
    }
}
