// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/**
 * Serves one named service: answers calls and learns which users listen to its notifications.
 */
public interface ServiceAgent {

    void handleCall(Object what, Call call) throws OmeaException;

    void addNotificationListener(User user);

    void removeNotificationListener(User user);
}
