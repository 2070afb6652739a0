/*
 * Propagates one user attribute change, by name and value, to the copy of that user already held
 * in the receiving node's cache; uncached users are skipped.
 */
package palio.cluster.messages;

import palio.cluster.Cluster;
import palio.cluster.ClusterMessage;
import palio.pelements.PUser;

public class UserParameterMessage extends ClusterMessage {

    private final Long userId;
    private final String name;
    private final Object value;
    
    public UserParameterMessage(Long userId, String name, Object value) {
        this.userId = userId;
        this.name = name;
        this.value = value;
    }
    
    public void execute(Cluster con) {
        PUser user = con.getInstance().getCachedUser(userId);
        if (user != null) {
            user.updateExternal(name, value);
        }
    }

}
