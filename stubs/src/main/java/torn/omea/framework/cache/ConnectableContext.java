/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.framework.cache;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.utils.DelegatingContext;

/**
 * A context of fixed metadata that can be connected to a source context and disconnected again; calls
 * go to the source (IllegalStateException while not connected). Its listeners stay with it across
 * connections: they hear contextOpened on connect, contextClosed on disconnect and the source's notices.
 */
public class ConnectableContext extends DelegatingContext {
    private final ContextMetaData metaData;
    private final List<ContextListener> listeners = new CopyOnWriteArrayList<ContextListener>();
    private volatile OmeaContext source;

    private final ContextListener forwarder = new ContextListener() {
        public void contextOpened() {
        }

        public void contextClosed() {
            disconnect();
        }

        public void transactionCommited(TransactionNotice notice) {
            for (ContextListener listener : listeners)
                listener.transactionCommited(notice);
        }
    };

    public ConnectableContext(ContextMetaData metaData) {
        this.metaData = metaData;
    }

    /** Connects to the source (after disconnecting from a previous one). */
    public void connect(OmeaContext context) {
        synchronized (this) {
            if (source == context)
                return;
            disconnect();
            source = context;
            context.addContextListener(forwarder);
        }
        for (ContextListener listener : listeners)
            listener.contextOpened();
    }

    public void disconnect() {
        synchronized (this) {
            if (source == null)
                return;
            source.removeContextListener(forwarder);
            source = null;
        }
        for (ContextListener listener : listeners)
            listener.contextClosed();
    }

    public boolean isConnected() {
        return source != null;
    }

    protected OmeaContext target() {
        OmeaContext context = source;
        if (context == null)
            throw OmeaErrors.contextNotConnected();
        return context;
    }

    public ContextMetaData getMetaData() {
        return metaData;
    }

    public void addContextListener(ContextListener listener) {
        listeners.add(listener);
    }

    public void removeContextListener(ContextListener listener) {
        listeners.remove(listener);
    }
}
