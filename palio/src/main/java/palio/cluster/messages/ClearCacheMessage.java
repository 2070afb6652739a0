/*
 * A cluster message that, on the receiving node, evicts one cached element of the given type and
 * id from the local instance, and can also drop the cached privileges-to-roles hierarchy.
 */
package palio.cluster.messages;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;

public class ClearCacheMessage extends ClusterMessage {

    private final int type;
    private final Long id;
    private final boolean clearPrivsToRolesHierarchy;

    public ClearCacheMessage(int type, Long id, boolean clearPrivsToRolesHierarchy) {
        this.type = type;
        this.id = id;
        this.clearPrivsToRolesHierarchy = clearPrivsToRolesHierarchy;
    }

    public void execute(Cluster con) {
        // A null id skips the per-element clear, so the message can carry only the hierarchy
        // reset.
        if (id != null) {
            con.getInstance().clear(type, id);
        }
        if (clearPrivsToRolesHierarchy) {
            con.getInstance().clearPrivsToRolesHierarchy();
        }
    }

}
