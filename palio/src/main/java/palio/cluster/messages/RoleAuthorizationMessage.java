/*
 * Replays the grant or revocation of a role within a region on a receiving node, applied to the
 * locally cached session or user with the given ID. Nothing is loaded from storage, so nodes that
 * do not hold the element in cache ignore the message.
 */
package palio.cluster.messages;

import palio.Instance;
import palio.PalioException;
import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.Authorization;

public class RoleAuthorizationMessage extends ClusterMessage {

    /**
     * True adds the role-region pair, false removes it.
     */
    public final boolean addOrRemove;
    private final int type;
    private final Long ID;
    private final Long roleID, regionID;

    public RoleAuthorizationMessage(boolean addOrRemove, int type, Long ID, Long roleID, Long regionID) {
        this.addOrRemove = addOrRemove;
        this.type = type;
        this.ID = ID;
        this.roleID = roleID;
        this.regionID = regionID;
    }

    public void execute(Cluster con) {
        // anything but a session is a user
        Authorization auth = (this.type == Instance.SESSION) ? (Authorization) con.getInstance().getCachedSession(ID)
                : (Authorization) con.getInstance().getCachedUser(ID);
        // The element is not cached on this node, so there is no local state to update.
        if (auth == null) return;
        try {
            if (this.addOrRemove) {
                auth.addRoleExternal(roleID, regionID);
            } else {
                auth.removeRoleExternal(roleID, regionID);
            }
        } catch (PalioException e) {
            // Builds text such as "Cannot add pair role-region to sessions" or "Cannot remove pair
            // role-region from users".
            StringBuffer msg = new StringBuffer(128);
            msg.append("Cannot ").append(this.addOrRemove ? "add" : "remove").append(" pair role-region ");
            msg.append(this.addOrRemove ? "to" : "from");
            msg.append((this.type == Instance.SESSION) ? " sessions" : " users");
            con.getLogger().error(msg.toString(), e);
        }
    }

}
