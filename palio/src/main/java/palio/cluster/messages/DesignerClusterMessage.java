/*
 * Carries a transaction notice to other nodes and, on execution, passes it with the local instance
 * to InstanceCacheUpdater so that node's caches follow the change.
 */
package palio.cluster.messages;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.services.designer.InstanceCacheUpdater;

import torn.omea.framework.transaction.TransactionNotice;

public class DesignerClusterMessage extends ClusterMessage {

    private final TransactionNotice notice;

    public DesignerClusterMessage(TransactionNotice notice) {
        this.notice = notice;
    }

    public void execute(Cluster con) {
        InstanceCacheUpdater.performUpdate(con.getInstance(), notice);
    }

}
