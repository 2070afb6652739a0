/*
 * Mirrors the adding or removing of one privilege on a role held in this node's cache, then resets
 * the derived privileges-to-roles hierarchy.
 */
package palio.cluster.messages;

import java.util.Iterator;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PRole;

public class RolePrivsMessage extends ClusterMessage {

    public final boolean addOrRemove;
    private final Long roleID;
    private final Long privID;

    public RolePrivsMessage(boolean addOrRemove, Long roleID, Long privID) {
        this.addOrRemove = addOrRemove;
        this.roleID = roleID;
        this.privID = privID;
    }

    public void execute(Cluster con) {
        PRole role = con.getInstance().getCachedRole(roleID);
        if (role != null) {
            if (addOrRemove) {
                role.addPriv(privID);
            } else {
                // Removal scans the whole iterator, so every entry equal to privID goes; privID
                // must be non-null here.
                for (Iterator it = role.getPrivsIterator(); it.hasNext();) {
                    if (privID.equals(it.next())) it.remove();
                }
            }
        }
        // Runs even when the role is not cached, since the hierarchy is derived data that may
        // still hold the old privilege.
        con.getInstance().clearPrivsToRolesHierarchy();
    }

}
