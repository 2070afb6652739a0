// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.omea.framework.net;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import torn.omea.framework.core.ChangeSet;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.utils.ListQueryResult;
import torn.omea.net.Call;
import torn.omea.net.Client;
import torn.omea.net.NotificationConsumer;

/**
 * An OmeaContext served by an {@link OmeaServiceAgent} of the client's server under the service name.
 * A thread's transaction keeps its call open, so that the server serves it in one thread.
 * The server's notices reach this context's listeners; the notification connection coming up or going
 * down opens or closes the context for them.
 */
public class OmeaServiceClient implements OmeaContext {
    private final Client client;
    private final String service;
    private final ContextMetaData metadata;
    private final List<ContextListener> listeners = new CopyOnWriteArrayList<ContextListener>();

    /** The call that carries the open transaction of a thread. */
    private final ThreadLocal<Call> transaction = new ThreadLocal<Call>();

    public OmeaServiceClient(Client client, String service, ContextMetaData metadata) {
        this.client = client;
        this.service = service;
        this.metadata = metadata;
        client.setReaderForService(service, new NotificationConsumer() {
            public void subscriptionStarted() {
                for (ContextListener listener : listeners)
                    listener.contextOpened();
            }

            public void subscriptionStoped() {
                for (ContextListener listener : listeners)
                    listener.contextClosed();
            }

            public void consumeNotification(Object message) {
                if (message instanceof TransactionNotice)
                    for (ContextListener listener : listeners)
                        listener.transactionCommited((TransactionNotice) message);
            }
        });
    }

    public ContextMetaData getMetaData() {
        return metadata;
    }

    public QueryResult select(Query query) {
        try {
            return new ListQueryResult((List<OmeaObject>) request(new Object[] {"select", query}));
        }
        catch (OmeaException e) {
            throw OmeaErrors.unchecked(e);
        }
    }

    public OmeaObject get(OmeaObjectId id) throws OmeaException {
        return get(id, true);
    }

    public OmeaObject get(OmeaObjectId id, boolean mustExist) throws OmeaException {
        return (OmeaObject) request(new Object[] {"get", id, mustExist});
    }

    public OmeaObjectId createObjectId(OmeaPool pool) throws OmeaException {
        return (OmeaObjectId) request(new Object[] {"createObjectId", pool});
    }

    public void write(ChangeSet changes, boolean commit) throws OmeaException {
        request(new Object[] {"write", changes, commit});
    }

    public void rollback() throws OmeaException {
        request(new Object[] {"rollback"});
    }

    public void addContextListener(ContextListener listener) {
        listeners.add(listener);
    }

    public void removeContextListener(ContextListener listener) {
        listeners.remove(listener);
    }

    /** Sends the request in the thread's transaction, or in a call of its own; gives the answer or throws the error. */
    private Object request(Object[] request) throws OmeaException {
        boolean write = "write".equals(request[0]);
        boolean ends = "rollback".equals(request[0]) || write && Boolean.TRUE.equals(request[2]);
        Call call = transaction.get();
        Object answer;
        try {
            if (call == null) {
                call = client.openCall(service, request);
                answer = call.listenTo();
                if (write && !ends && !(answer instanceof Throwable))
                    transaction.set(call);
                else
                    call.close();
            }
            else {
                call.say(request);
                answer = call.listenTo();
                if (ends || write && answer instanceof Throwable) {
                    transaction.remove();
                    call.close();
                }
            }
        }
        catch (OmeaException e) {
            if (call != null) {
                transaction.remove();
                call.close();
            }
            throw e;
        }
        if (answer instanceof OmeaException)
            throw (OmeaException) answer;
        if (answer instanceof Throwable)
            throw new OmeaException((Throwable) answer);
        return answer;
    }
}
