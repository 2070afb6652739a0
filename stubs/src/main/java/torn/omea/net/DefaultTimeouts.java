// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.omea.net;

/**
 * The timeouts a client uses (milliseconds); subclasses may read them from preferences.
 */
public class DefaultTimeouts {

    /** How long opening a connection may take. */
    public int getConnectTimeout() {
        return 10000;
    }

    /** How long a call may wait for the next part of an answer. */
    public int getCallTimeout() {
        return 300000;
    }

    /** How long the client waits before it connects again after a lost connection. */
    public int getReconnectDelay() {
        return 5000;
    }
}
