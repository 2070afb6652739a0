/*
 * A cluster query that returns the parameters of a session as held in the answering node's cache.
 */
package palio.cluster.messages;

import palio.cluster.Cluster;
import palio.cluster.ClusterQuery;
import palio.pelements.PSession;

public class SessionParamsQuery extends ClusterQuery {

    private final Long sessionID;

    public SessionParamsQuery(Long sessionID) {
        this.sessionID = sessionID;
    }

    public Object query(Cluster con) {
        PSession session = con.getInstance().getCachedSession(sessionID);
        // Null means this node does not cache the session.
        if (session == null) return null;
        return session.getParams();
    }

}
