// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.omea.net;

/**
 * Fixed parts of a call's conversation.
 */
public final class CallParts {
    /** The answer of a call that only confirms that it was done. */
    public static final Object CONFIRMATION = "torn.omea.net.CONFIRMATION";

    /** Sent by the server after the last part of an answer (internal). */
    static final Object END = "torn.omea.net.END";

    /** Sent by the server when it has taken a subscription (internal). */
    static final Object SUBSCRIBED = "torn.omea.net.SUBSCRIBED";

    private CallParts() {
    }
}
