// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.omea.framework.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import torn.omea.framework.core.ChangeSet;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * Serves an OmeaContext as a service, for {@link OmeaServiceClient}.
 * A call is a request {operation, arguments...}: "select" query, "get" id mustExist, "createObjectId" pool,
 * "write" changes commit, "rollback"; the answer is the result or the OmeaException.
 * A write that does not commit opens a transaction: the call goes on, its further requests are served in
 * the same thread (where the context keeps the transaction) until a commit, a rollback or a failed write.
 * The context's committed transactions are pushed as notices to the users that listen to the service.
 */
public class OmeaServiceAgent implements ServiceAgent {
    private final OmeaContext context;
    private final Server server;
    private final String service;

    /** Listening users, with the number of their subscriptions. */
    private final Map<User, Integer> listeners = new HashMap<User, Integer>();

    public OmeaServiceAgent(OmeaContext context, Server server, String service) {
        this.context = context;
        this.server = server;
        this.service = service;
        if (context != null)
            context.addContextListener(new ContextListener() {
                public void contextOpened() {
                }

                public void contextClosed() {
                }

                public void transactionCommited(TransactionNotice notice) {
                    forward(notice);
                }
            });
    }

    public void addNotificationListener(User user) {
        synchronized (listeners) {
            Integer count = listeners.get(user);
            listeners.put(user, count == null ? 1 : count + 1);
        }
    }

    public void removeNotificationListener(User user) {
        synchronized (listeners) {
            Integer count = listeners.get(user);
            if (count == null || count <= 1)
                listeners.remove(user);
            else
                listeners.put(user, count - 1);
        }
    }

    private void forward(TransactionNotice notice) {
        List<User> users;
        synchronized (listeners) {
            users = new ArrayList<User>(listeners.keySet());
        }
        for (User user : users) {
            try {
                server.sendToUser(service, user, notice);
            }
            catch (OmeaException e) {
                // the user's client is gone; it stops listening when its connection closes
            }
        }
    }

    public void handleCall(Object what, Call call) throws OmeaException {
        Object[] request = (Object[]) what;
        Object answer = perform(request);
        call.say(answer);
        if (!"write".equals(request[0]) || Boolean.TRUE.equals(request[2]) || answer instanceof Throwable)
            return;
        // the transaction is open: serve it here until it ends
        try {
            while (true) {
                request = (Object[]) call.listenTo();
                answer = perform(request);
                call.say(answer);
                if ("rollback".equals(request[0]))
                    return;
                if ("write".equals(request[0]) && (Boolean.TRUE.equals(request[2]) || answer instanceof Throwable))
                    return;
            }
        }
        catch (OmeaIOException e) {
            context.rollback();
            throw e;
        }
    }

    /** Performs one request; its result, or the error as an OmeaException. */
    private Object perform(Object[] request) {
        try {
            if (context == null)
                throw new OmeaException("The service " + service + " has no context");
            String operation = (String) request[0];
            if ("select".equals(operation)) {
                QueryResult result = context.select((Query) request[1]);
                ArrayList objects = new ArrayList();
                while (result.hasNext())
                    objects.add(result.next());
                return objects;
            }
            if ("get".equals(operation))
                return context.get((OmeaObjectId) request[1], Boolean.TRUE.equals(request[2]));
            if ("createObjectId".equals(operation))
                return context.createObjectId((OmeaPool) request[1]);
            if ("write".equals(operation)) {
                context.write((ChangeSet) request[1], Boolean.TRUE.equals(request[2]));
                return CallParts.CONFIRMATION;
            }
            if ("rollback".equals(operation)) {
                context.rollback();
                return CallParts.CONFIRMATION;
            }
            throw new OmeaException("Unknown request: " + operation);
        }
        catch (OmeaException e) {
            return e;
        }
        catch (RuntimeException e) {
            return OmeaErrors.unwrap(e);
        }
    }
}
