// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/**
 * The usual short calls of a client, each made when its {@link Case#call()} is invoked.
 */
public final class CallCases {

    /** A prepared call. */
    public static abstract class Case {
        public abstract Object call() throws OmeaException;
    }

    private CallCases() {
    }

    /** Asks the service and gives its answer (which may be a Throwable the service said). */
    public static Case query(final Client client, final String service, final Object what) {
        return new Case() {
            public Object call() throws OmeaException {
                Call call = client.openCall(service, what);
                try {
                    return call.listenTo();
                }
                finally {
                    call.close();
                }
            }
        };
    }

    /** Tells the service something; its answer must be the confirmation, an error is thrown. */
    public static Case message(final Client client, final String service, final Object what) {
        return new Case() {
            public Object call() throws OmeaException {
                Object answer = query(client, service, what).call();
                if (answer instanceof OmeaException)
                    throw (OmeaException) answer;
                if (answer instanceof Throwable)
                    throw new OmeaException((Throwable) answer);
                if (!CallParts.CONFIRMATION.equals(answer))
                    throw new OmeaException("Unexpected answer of " + service + ": " + answer);
                return answer;
            }
        };
    }

    /** Gives the user the server authorised the client as. */
    public static Case getAuthorizedUser(final Client client) {
        return new Case() {
            public Object call() throws OmeaException {
                return client.getAuthorizedUser();
            }
        };
    }
}
