/*
 * Propagates a session's last-activation time to other nodes, updating only a session already
 * present in the receiving node's cache.
 */
package palio.cluster.messages;

import java.util.Date;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PSession;

public class SessionActivatedMessage extends ClusterMessage {

    private final Long sessionId;
    private final Date lastActivated;
    
    public SessionActivatedMessage(Long sessionId, Date lastActivated) {
        this.sessionId = sessionId;
        this.lastActivated = lastActivated;
    }
    
    public void execute(Cluster con) {
        PSession session = con.getInstance().getCachedSession(sessionId);
        // Uncached sessions are skipped; nothing is read from storage.
        if (session != null) {
            session.activateExternal(lastActivated);
        }
    }
    
}
