/*
 * Propagates a session logout and its time to other nodes, changing only a session the receiving
 * node already holds in cache.
 */
package palio.cluster.messages;

import java.util.Date;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PSession;

public class SessionLogoutMessage extends ClusterMessage {

    private final Long sessionId;
    private final Date logoutDate;

    public SessionLogoutMessage(Long sessionId, Date logoutDate) {
        this.sessionId = sessionId;
        this.logoutDate = logoutDate;
    }

    public void execute(Cluster con) {
        PSession session = con.getInstance().getCachedSession(sessionId);
        if (session != null) {
            session.logoutExternal(logoutDate);
        }
    }

}
