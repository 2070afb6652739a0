// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/**
 * The server as the service agents see it: it pushes notifications to the clients of a user.
 */
public abstract class Server {

    /**
     * Sends the message to every client of the user that listens to the service.
     * Fails when no client of the user listens to it.
     */
    public abstract void sendToUser(String service, User user, Object message) throws OmeaException;
}
