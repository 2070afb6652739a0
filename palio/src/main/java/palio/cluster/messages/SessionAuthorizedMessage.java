/*
 * Replays a user login into a session on a receiving node. If either the user or the session is
 * cached locally, the missing one is loaded through the instance so that loginExternal can link
 * them.
 */
package palio.cluster.messages;

import palio.Instance;
import palio.PalioException;
import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PSession;
import palio.pelements.PUser;

public class SessionAuthorizedMessage extends ClusterMessage {

    private final Long sessionId;
    private final Long userId;
    
    public SessionAuthorizedMessage(Long sessionId, Long userId) {
        this.sessionId = sessionId;
        this.userId = userId;
    }

    public void execute(Cluster con) {
        Instance inst = con.getInstance();
        PUser user = inst.getCachedUser(userId);
        PSession session = inst.getCachedSession(sessionId);
        // When neither is cached this node holds no state to update, so it avoids loading both.
        if (user == null && session == null) return;
        try {
            if (user == null) {
                user = inst.getUser(userId);
            }
            if (session == null) {
                session = inst.getSession(sessionId);
            }
            // getUser or getSession failing throws PalioException, which is logged below instead
            // of propagating.
            user.loginExternal(session);
        } catch(PalioException e) {
            con.getLogger().error("Cannot authorize session", e);
        }
    }

}
