// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.omea.net;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;

/**
 * The client side of {@link GenericServer}: up to a given number of connections for calls, opened when needed
 * and kept, and one connection, kept open in the background, that carries the notifications.
 * Every connection is authorised through the delegate.
 */
public abstract class GenericClient implements Client {

    /** Authorises the connections and hears about the notification connection. */
    public static abstract class Delegate {
        /** Says to the server who the client is. */
        public abstract void authorization(Call call) throws OmeaException;

        /** The notification connection is up. */
        public abstract void subscriptionStarted();

        /** The notification connection is lost or was refused. */
        public abstract void subscriptionFailed(OmeaException e);
    }

    private final Delegate delegate;
    protected final DefaultTimeouts timeouts;
    private final Semaphore slots;
    private final LinkedList<Channel> idle = new LinkedList<Channel>();
    private final Map<String, NotificationConsumer> readers = new HashMap<String, NotificationConsumer>();
    private Channel subscription;
    private volatile User user;
    private volatile boolean operating;
    private volatile boolean shutdown;

    protected GenericClient(int connections, Delegate delegate, DefaultTimeouts timeouts) {
        this.delegate = delegate;
        this.timeouts = timeouts;
        this.slots = new Semaphore(Math.max(1, connections), true);
    }

    /** Opens a socket to the server. */
    protected abstract Socket openSocket() throws IOException;

    /** Starts the notification connection; subclasses call it once they are set up. */
    protected void start() {
        Thread subscriber = new Thread("torn.omea.net notifications") {
            public void run() {
                subscribe();
            }
        };
        subscriber.setDaemon(true);
        subscriber.start();
    }

    public boolean isOperating() {
        return operating && !shutdown;
    }

    public void shutdown() {
        List<Channel> closing;
        synchronized (this) {
            shutdown = true;
            closing = new ArrayList<Channel>(idle);
            idle.clear();
            if (subscription != null)
                closing.add(subscription);
        }
        for (Channel channel : closing)
            channel.close();
    }

    public void setReaderForService(String service, NotificationConsumer consumer) {
        Channel channel;
        synchronized (this) {
            readers.put(service, consumer);
            channel = subscription;
        }
        if (channel != null) {
            try {
                channel.write(new Object[] {"SUBSCRIBE", service});
            }
            catch (IOException e) {
                channel.close();
            }
        }
    }

    public User getAuthorizedUser() throws OmeaException {
        if (user == null)
            release(acquire());
        return user;
    }

    public Call openCall(String service, Object what) throws OmeaException {
        Channel channel = acquire();
        try {
            channel.write(new Object[] {service, what});
        }
        catch (IOException e) {
            channel.close();
            release(channel);
            throw new OmeaIOException(e);
        }
        return new Call(channel, user, this);
    }

    /** Takes a free call connection, opening one when none is idle. */
    private Channel acquire() throws OmeaException {
        if (shutdown)
            throw new OmeaIOException(new IOException("The client is shut down"));
        try {
            slots.acquire();
        }
        catch (InterruptedException e) {
            throw new OmeaIOException(e);
        }
        synchronized (this) {
            if (!idle.isEmpty())
                return idle.removeFirst();
        }
        try {
            return open("CALL");
        }
        catch (OmeaException e) {
            slots.release();
            throw e;
        }
    }

    /** Gives a call connection back after its call. */
    void release(Channel channel) {
        synchronized (this) {
            if (!shutdown && !channel.isClosed())
                idle.addLast(channel);
            else
                channel.close();
        }
        slots.release();
    }

    /** Connects and passes the authorization. */
    private Channel open(String kind) throws OmeaException {
        Channel channel;
        try {
            channel = new Channel(openSocket());
            channel.setTimeout(timeouts.getCallTimeout());
            channel.write(kind);
        }
        catch (IOException e) {
            throw new OmeaIOException(e);
        }
        Object answer;
        try {
            delegate.authorization(new Call(channel, null, null));
            answer = channel.read();
        }
        catch (IOException e) {
            channel.close();
            throw new OmeaIOException(e);
        }
        catch (OmeaException e) {
            channel.close();
            throw e;
        }
        if (answer instanceof User) {
            user = (User) answer;
            return channel;
        }
        channel.close();
        if (answer instanceof OmeaException)
            throw (OmeaException) ((OmeaException) answer).fillInStackTrace();
        throw new OmeaException("Authorization refused: " + answer);
    }

    /** Keeps the notification connection open until shutdown; a refused authorization ends it. */
    private void subscribe() {
        while (!shutdown) {
            Channel channel = null;
            try {
                channel = open("SUBSCRIBE");
                channel.setTimeout(0);
                List<String> services;
                synchronized (this) {
                    if (shutdown) {
                        channel.close();
                        return;
                    }
                    subscription = channel;
                    services = new ArrayList<String>(readers.keySet());
                }
                operating = true;
                delegate.subscriptionStarted();
                for (String service : services)
                    channel.write(new Object[] {"SUBSCRIBE", service});
                while (true) {
                    Object[] frame = (Object[]) channel.read();
                    NotificationConsumer consumer;
                    synchronized (this) {
                        consumer = readers.get(frame[0]);
                    }
                    if (consumer == null)
                        continue;
                    try {
                        if (CallParts.SUBSCRIBED.equals(frame[1]))
                            consumer.subscriptionStarted();
                        else
                            consumer.consumeNotification(frame[1]);
                    }
                    catch (RuntimeException e) {
                        // a failing consumer does not end the connection
                    }
                }
            }
            catch (OmeaIOException e) {
                lost(channel, e);
            }
            catch (IOException e) {
                lost(channel, new OmeaIOException(e));
            }
            catch (OmeaException e) {
                operating = false;
                delegate.subscriptionFailed(e);
                return;
            }
            if (shutdown)
                return;
            try {
                Thread.sleep(timeouts.getReconnectDelay());
            }
            catch (InterruptedException e) {
                return;
            }
        }
    }

    private void lost(Channel channel, OmeaIOException e) {
        boolean wasOperating = operating;
        operating = false;
        List<NotificationConsumer> consumers;
        List<Channel> stale;
        synchronized (this) {
            subscription = null;
            consumers = new ArrayList<NotificationConsumer>(readers.values());
            stale = new ArrayList<Channel>(idle);
            idle.clear();
        }
        if (channel != null)
            channel.close();
        for (Channel c : stale)
            c.close();
        if (wasOperating)
            for (NotificationConsumer consumer : consumers)
                consumer.subscriptionStoped();
        if (!shutdown)
            delegate.subscriptionFailed(e);
    }
}
