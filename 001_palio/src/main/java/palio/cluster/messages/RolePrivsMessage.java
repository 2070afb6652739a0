package palio.cluster.messages;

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
            role.addPriv(privID);
        }
        con.getInstance().clearPrivsToRolesHierarchy();
    }

}
