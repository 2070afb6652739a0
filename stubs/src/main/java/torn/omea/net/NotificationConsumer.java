// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.omea.net;

/**
 * Receives on the client the notifications that the server pushes for one service.
 */
public interface NotificationConsumer {

    /** The server has taken the subscription for the service. */
    void subscriptionStarted();

    /** The connection that carried the subscription is gone. */
    void subscriptionStoped();

    void consumeNotification(Object message);
}
