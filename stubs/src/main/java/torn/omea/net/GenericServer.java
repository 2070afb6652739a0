// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.omea.net;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;

/**
 * Serves named services to authorised clients over sockets.
 * A client opens a connection for calls ("CALL": requests {service, what} answered one after another)
 * or one for notifications ("SUBSCRIBE": it names services, the server pushes {service, message}).
 * Each connection first passes the delegate's authorization, which gives its user.
 */
public abstract class GenericServer extends Server {

    /** Authorises a new connection: listens to what the client says and gives its user. */
    public static abstract class Delegate {
        public abstract User performAuthorization(Call call) throws OmeaException;
    }

    /** A client connection that listens to notifications. */
    private static final class Subscriber {
        final Channel channel;
        final User user;
        final Set<String> services = new HashSet<String>();

        Subscriber(Channel channel, User user) {
            this.channel = channel;
            this.user = user;
        }
    }

    private final Delegate delegate;
    private final Map<String, ServiceAgent> services = new HashMap<String, ServiceAgent>();
    private final List<Subscriber> subscribers = new ArrayList<Subscriber>();
    private final Set<Channel> channels = new HashSet<Channel>();
    private final AtomicInteger callCount = new AtomicInteger();
    private volatile boolean shutdown;

    protected GenericServer(Delegate delegate) {
        this.delegate = delegate;
    }

    public void setServiceProvider(String service, ServiceAgent agent) {
        synchronized (services) {
            services.put(service, agent);
        }
    }

    private ServiceAgent getServiceProvider(String service) {
        synchronized (services) {
            return services.get(service);
        }
    }

    /** Number of calls served so far. */
    public int getCallCount() {
        return callCount.get();
    }

    protected boolean isShutdown() {
        return shutdown;
    }

    /** Closes every connection; no more calls are served. */
    public void shutdown() {
        shutdown = true;
        synchronized (channels) {
            for (Channel channel : channels)
                channel.close();
            channels.clear();
        }
    }

    public void sendToUser(String service, User user, Object message) throws OmeaException {
        List<Subscriber> targets = new ArrayList<Subscriber>();
        synchronized (subscribers) {
            for (Subscriber s : subscribers)
                if (s.user.equals(user) && s.services.contains(service))
                    targets.add(s);
        }
        if (targets.isEmpty())
            throw new OmeaException("No client of " + user + " listens to " + service);
        IOException failure = null;
        int sent = 0;
        for (Subscriber s : targets) {
            try {
                s.channel.write(new Object[] {service, message});
                sent++;
            }
            catch (IOException e) {
                s.channel.close();
                failure = e;
            }
        }
        if (sent == 0)
            throw new OmeaIOException(failure);
    }

    /** Serves one accepted connection until it closes; runs in the connection's own thread. */
    protected void serve(Socket socket) {
        Channel channel = null;
        try {
            channel = new Channel(socket);
            synchronized (channels) {
                if (shutdown)
                    return;
                channels.add(channel);
            }
            Object kind = channel.read();
            User user;
            try {
                user = delegate.performAuthorization(new Call(channel, null, null));
                if (user == null)
                    throw new OmeaException("Authorization failed");
            }
            catch (OmeaIOException e) {
                return;
            }
            catch (OmeaException e) {
                channel.write(e);
                return;
            }
            catch (RuntimeException e) {
                channel.write(new OmeaException(e));
                return;
            }
            channel.write(user);
            if ("SUBSCRIBE".equals(kind))
                serveSubscriber(new Subscriber(channel, user));
            else
                serveCalls(channel, user);
        }
        catch (IOException | OmeaIOException e) {
            // the client went away
        }
        finally {
            if (channel != null) {
                channel.close();
                synchronized (channels) {
                    channels.remove(channel);
                }
            }
            else {
                try {
                    socket.close();
                }
                catch (IOException e) {
                    // already gone
                }
            }
        }
    }

    private void serveCalls(Channel channel, User user) throws IOException, OmeaIOException {
        while (!shutdown) {
            Object[] request = (Object[]) channel.read();
            callCount.incrementAndGet();
            ServiceAgent agent = getServiceProvider((String) request[0]);
            Call call = new Call(channel, user, null);
            ServerUtils.setUser(user);
            try {
                if (agent == null)
                    call.say(new OmeaException("No such service: " + request[0]));
                else
                    agent.handleCall(request[1], call);
            }
            catch (OmeaIOException e) {
                throw e;
            }
            catch (OmeaException e) {
                call.say(e);
            }
            catch (RuntimeException | Error e) {
                call.say(new OmeaException(e));
            }
            finally {
                ServerUtils.setUser(null);
            }
            channel.write(CallParts.END);
        }
    }

    private void serveSubscriber(Subscriber subscriber) throws IOException {
        synchronized (subscribers) {
            subscribers.add(subscriber);
        }
        try {
            while (!shutdown) {
                Object[] request = (Object[]) subscriber.channel.read();
                String service = (String) request[1];
                boolean added;
                synchronized (subscribers) {
                    added = subscriber.services.add(service);
                }
                ServiceAgent agent = getServiceProvider(service);
                if (added && agent != null)
                    listen(agent, subscriber.user, true);
                subscriber.channel.write(new Object[] {service, CallParts.SUBSCRIBED});
            }
        }
        finally {
            List<String> names;
            synchronized (subscribers) {
                subscribers.remove(subscriber);
                names = new ArrayList<String>(subscriber.services);
            }
            for (String service : names) {
                ServiceAgent agent = getServiceProvider(service);
                if (agent != null)
                    listen(agent, subscriber.user, false);
            }
        }
    }

    private static void listen(ServiceAgent agent, User user, boolean add) {
        ServerUtils.setUser(user);
        try {
            if (add)
                agent.addNotificationListener(user);
            else
                agent.removeNotificationListener(user);
        }
        catch (RuntimeException e) {
            // a failing agent does not end the subscription
        }
        finally {
            ServerUtils.setUser(null);
        }
    }
}
