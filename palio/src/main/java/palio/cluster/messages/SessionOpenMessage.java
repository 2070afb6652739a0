/*
 * Makes a newly opened session known on a receiving node by reading it through the instance and
 * putting it into the local session cache under its id.
 */
package palio.cluster.messages;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PSession;

public class SessionOpenMessage extends ClusterMessage {

    private final Long sessionId;

    public SessionOpenMessage(Long sessionId) {
        this.sessionId = sessionId;
    }

    public void execute(Cluster con) {
        try {
            PSession session = con.getInstance().getSession(sessionId);
            // Unlike the other session messages, this reads via getSession rather than the cache,
            // since a new session cannot be cached yet.
            if (session != null) {
                con.getInstance().addToCache(Instance.SESSION, session, sessionId);
            } else {
                Logger.warn("No session "+sessionId+" in database");
            }
        } catch (PalioException e) {
            // Only the id is logged; the exception itself is not passed to the logger.
            con.getLogger().error("Cannot read session "+sessionId);
        }
    }

}
