/*
 * Replicates session, user and module changes among the nodes of an instance over plain sockets.
 * The constructor starts a daemon listener thread on the port. The send methods wrap their
 * arguments in ClusterMessage subclasses and pass them to the Dispatcher, whose single sender
 * thread delivers each one to every configured server. querySessionParams instead runs on the
 * calling thread, asking the servers in turn until one gives a non-null answer. exchange and
 * handle share one wire format: the password in UTF, then one serialized object each way.
 */
package palio.cluster;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import palio.Instance;
import palio.Logger;
import palio.cluster.messages.ClusterModuleMessage;
import palio.cluster.messages.DesignerClusterMessage;
import palio.cluster.messages.RoleAuthorizationMessage;
import palio.cluster.messages.SessionActivatedMessage;
import palio.cluster.messages.SessionAuthorizedMessage;
import palio.cluster.messages.SessionLogoutMessage;
import palio.cluster.messages.SessionOpenMessage;
import palio.cluster.messages.SessionParameterMessage;
import palio.cluster.messages.SessionParamsQuery;
import palio.cluster.messages.UserParameterMessage;

import torn.omea.framework.transaction.TransactionNotice;

/**
 * Node of an instance in a cluster (<code>&lt;cluster port password&gt;&lt;server host port/&gt;</code>).
 * <br>Changes of sessions, users and cluster modules are sent to the other nodes, which perform
 * them on their copies. Each node listens on its port; a peer is accepted when it sends the
 * cluster password, then one message (answered by <code>TRUE</code>) or one query (answered by
 * its result) is exchanged per connection.
 */
public class Cluster
{
  /**
   * Milliseconds allowed for opening a connection to a peer.
   */
  private static final int CONNECT_TIMEOUT = 3000;
  /**
   * Both sides apply this read timeout, so a stalled peer blocks a sender or handler thread for at
   * most 10 seconds per read.
   */
  private static final int READ_TIMEOUT = 10000;
  // classes the messages, queries and answers carry (with session and module values); others are refused
  private static final ObjectInputFilter CLASSES = ObjectInputFilter.Config.createFilter(
    "palio.cluster.**;torn.omea.framework.**;java.lang.*;java.util.*;java.math.*;java.sql.*;!*");

  private final Instance instance;
  private final String password;
  private final Dispatcher dispatcher = new Dispatcher();

  public Cluster(Instance instance, int port, String password)
  {
    this.instance = instance;
    // Null becomes "", so that writeUTF in exchange and equals in handle both get a string.
    this.password = password != null ? password : "";
    try
    {
      // If the port cannot be bound, the error is logged and the node can still send but never
      // receives.
      Thread listener = new Thread(new Listener(new ServerSocket(port)),
                                   "jPALIO - " + instance.getName() + " - Cluster listener");
      listener.setDaemon(true);
      listener.start();
    }
    catch (IOException e)
    {
      getLogger().error("Cannot listen on cluster port " + port, e);
    }
  }

  public Instance getInstance() { return instance; }

  public org.apache.log4j.Logger getLogger()
  {
    return Logger.getLogger(instance, "cluster");
  }

  public Dispatcher getDispatcher() { return dispatcher; }

  public void sendSessionOpen(Long sessionId)
  {
    dispatcher.send(new SessionOpenMessage(sessionId));
  }

  public void sendSessionAuthorized(Long sessionId, Long userId)
  {
    dispatcher.send(new SessionAuthorizedMessage(sessionId, userId));
  }

  public void sendSessionActivated(Long sessionId, Date lastActivated)
  {
    dispatcher.send(new SessionActivatedMessage(sessionId, lastActivated));
  }

  public void sendSessionLogout(Long sessionId, Date logoutDate)
  {
    dispatcher.send(new SessionLogoutMessage(sessionId, logoutDate));
  }

  public void sendSessionParameter(Long sessionId, String name, Object value)
  {
    dispatcher.send(new SessionParameterMessage(sessionId, name, value));
  }

  public void sendUserParameter(Long userId, String name, Object value)
  {
    dispatcher.send(new UserParameterMessage(userId, name, value));
  }

  /**
   * @param type {@link Instance#USER} for a user, {@link Instance#SESSION} for a session
   */
  public void sendAddOrRemoveRoleAuthorization(boolean add, int type, Long id, Long roleId, Long regionId)
  {
    dispatcher.send(new RoleAuthorizationMessage(add, type, id, roleId, regionId));
  }

  public void sendClusterModuleMessage(String module, Object[] message)
  {
    dispatcher.send(new ClusterModuleMessage(module, message));
  }

  /**
   * Changes committed through the designer, so that the other nodes clear their caches too
   */
  public void sendDesignerChanges(TransactionNotice notice)
  {
    dispatcher.send(new DesignerClusterMessage(notice));
  }

  /**
   * Parameters of the session held by another node, or null
   */
  public HashMap querySessionParams(Long sessionId)
  {
    return (HashMap) dispatcher.query(new SessionParamsQuery(sessionId));
  }

  /**
   * The other nodes of the cluster; messages go to them in the order they were sent.
   */
  public class Dispatcher implements Runnable
  {
    /**
     * Guarded by its own lock rather than the Dispatcher monitor, so addServer never waits on send
     * or on the sender loop.
     */
    private final List<InetSocketAddress> servers = new ArrayList<InetSocketAddress>();
    private final LinkedList<ClusterMessage> queue = new LinkedList<ClusterMessage>();
    /**
     * Set on the first send and never replaced, so at most one sender thread runs per dispatcher.
     */
    private Thread sender;

    public void addServer(String host, int port)
    {
      synchronized (servers)
      {
        servers.add(new InetSocketAddress(host, port));
      }
    }

    private List<InetSocketAddress> servers()
    {
      synchronized (servers)
      {
        // Returns a copy, so that the network loops iterate outside the lock while addServer stays
        // usable.
        return new ArrayList<InetSocketAddress>(servers);
      }
    }

    synchronized void send(ClusterMessage message)
    {
      queue.addLast(message);
      if (sender == null)
      {
        sender = new Thread(this, "jPALIO - " + instance.getName() + " - Cluster sender");
        sender.setDaemon(true);
        sender.start();
      }
      // Wakes the sender thread waiting in run.
      notifyAll();
    }

    public void run()
    {
      while (true)
      {
        ClusterMessage message;
        synchronized (this)
        {
          // The loop re-checks after each wakeup; an interrupt ends the thread and leaves the
          // remaining messages queued.
          while (queue.isEmpty())
            try
            {
              wait();
            }
            catch (InterruptedException e)
            {
              return;
            }
          // The message is taken under the lock but sent outside it, so send never waits on
          // network I/O, and messages leave one at a time in queue order.
          message = queue.removeFirst();
        }
        for (InetSocketAddress server : servers())
          try
          {
            // A failure with one server is logged and does not stop delivery to the others; the
            // message is not sent again.
            exchange(server, message);
          }
          catch (Exception e)
          {
            getLogger().error("Cannot send " + message.getClass().getName() + " to " + server, e);
          }
      }
    }

    /**
     * Not queued: it runs on the caller's thread, so it can reach a server before messages still
     * waiting in the queue.
     */
    Object query(ClusterQuery query)
    {
      for (InetSocketAddress server : servers())
        try
        {
          // Example: with servers A, B and C, if A answers null and B answers a map, B's map is
          // returned and C is never asked.
          Object answer = exchange(server, query);
          if (answer != null)
            return answer;
        }
        catch (Exception e)
        {
          getLogger().error("Cannot query " + server, e);
        }
      return null;
    }

    private Object exchange(InetSocketAddress server, Object request) throws IOException, ClassNotFoundException
    {
      Socket socket = new Socket();
      try
      {
        socket.connect(server, CONNECT_TIMEOUT);
        socket.setSoTimeout(READ_TIMEOUT);
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // The password is written before the object stream is created, so the ObjectOutputStream
        // header follows it, in the order handle reads.
        out.writeUTF(password);
        ObjectOutputStream objects = new ObjectOutputStream(out);
        objects.writeObject(request);
        objects.flush();
        // The input stream is created only after the flush, because its constructor blocks reading
        // the peer's stream header, which the peer writes only after handling the request.
        ObjectInputStream answer = new ObjectInputStream(socket.getInputStream());
        answer.setObjectInputFilter(CLASSES);
        return answer.readObject();
      }
      finally
      {
        socket.close();
      }
    }
  }

  // receives the messages and queries of the other nodes
  private class Listener implements Runnable
  {
    private final ServerSocket serverSocket;

    Listener(ServerSocket serverSocket)
    {
      this.serverSocket = serverSocket;
    }

    public void run()
    {
      // An accept failure is logged and the loop tries again; it ends only once the server socket
      // is closed.
      while (!serverSocket.isClosed())
      {
        try
        {
          final Socket socket = serverSocket.accept();
          // Each connection gets its own thread, so a slow peer does not hold up accept.
          Thread handler = new Thread("jPALIO - " + instance.getName() + " - Cluster message")
          {
            public void run()
            {
              handle(socket);
            }
          };
          handler.setDaemon(true);
          handler.start();
        }
        catch (IOException e)
        {
          getLogger().error("Cluster listener", e);
        }
      }
    }

    private void handle(Socket socket)
    {
      try
      {
        socket.setSoTimeout(READ_TIMEOUT);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // On a wrong password the connection is closed without any reply, so the sender's
        // readObject fails and the sender logs an error.
        if (!password.equals(in.readUTF()))
        {
          getLogger().error("Wrong cluster password from " + socket.getRemoteSocketAddress());
          return;
        }
        ObjectInputStream objects = new ObjectInputStream(in);
        objects.setObjectInputFilter(CLASSES);
        Object request = objects.readObject();
        Object answer;
        // A request that is neither a query nor a message fails the cast below; the failure is
        // logged and no answer is written.
        if (request instanceof ClusterQuery)
          answer = ((ClusterQuery) request).query(Cluster.this);
        else
        {
          ((ClusterMessage) request).execute(Cluster.this);
          // TRUE is written only after execute returns, so the sending thread waits for the remote
          // execution, within its read timeout.
          answer = Boolean.TRUE;
        }
        // This stream is created after the request is handled, matching the sender, which opens
        // its input stream only after it has flushed.
        ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
        out.writeObject(answer);
        out.flush();
      }
      catch (Exception e)
      {
        getLogger().error("Cannot handle cluster message from " + socket.getRemoteSocketAddress(), e);
      }
      finally
      {
        try
        {
          socket.close();
        }
        catch (IOException ignored)
        {
        }
      }
    }
  }
}
