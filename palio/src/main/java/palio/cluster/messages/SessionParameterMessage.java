/*
 * Propagates one session parameter assignment by name and value to the copy of that session held
 * in the receiving node's cache.
 */
package palio.cluster.messages;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PSession;

public class SessionParameterMessage extends ClusterMessage {

    private final Long sessionId;
    private final String name;
    private final Object value;
    
    public SessionParameterMessage(Long sessionId, String name, Object value) {
        this.sessionId = sessionId;
        this.name = name;
        this.value = value;
    }

    public void execute(Cluster con) {
        PSession session = con.getInstance().getCachedSession(sessionId);
        // Sessions not cached here are skipped.
        if (session != null) {
            session.setParamExternal(name, value);
        }
    }

}
