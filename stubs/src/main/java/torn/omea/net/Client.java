// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/**
 * A connection of one user to a server: calls to its services and notifications from them.
 */
public interface Client {

    /** Starts a call of the service with its first part; the caller closes the returned call. */
    Call openCall(String service, Object what) throws OmeaException;

    /** The user the server authorised this client as. */
    User getAuthorizedUser() throws OmeaException;

    /** Hands the notifications of the service to the consumer. */
    void setReaderForService(String service, NotificationConsumer consumer);

    boolean isOperating();

    void shutdown();
}
