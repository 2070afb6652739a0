package palio.connectors;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import palio.Logger;
import palio.PalioException;

/**
 *  Connector keeping a pool of free, busy and dedicated connections.
 */
abstract
class PooledConnector extends Connector {

  /**
   * Free connections shared by all threads. Every change holds this list's monitor, and getters
   * wait on the same monitor when the pool is full.
   */
  private final LinkedList freeList = new LinkedList();

  /**
   * Busy connections keyed by the thread that took them. The checker hands back entries whose
   * thread has died.
   */
  private final Map busyMap = new HashMap(51);

  /**
   * Connections kept across a transaction, keyed by the owning thread. That thread gets the same
   * connection back until its nesting level drops to zero.
   */
  private final Map dedicatedMap = new HashMap(51);

  private int maxConnections;

  private PooledChecker checker;


  /**
   *  Constructor for the PooledConnector object
   */
  public PooledConnector(String url, Properties properties) {
    super(url, properties);
    String maxConProp = properties.getProperty("maxConnections");
    if (maxConProp != null) maxConnections = Integer.parseInt(maxConProp);
    // A missing, zero or negative maxConnections means no limit (for example "0" becomes
    // Integer.MAX_VALUE). A non-numeric value throws NumberFormatException out of the constructor.
    if (maxConnections <= 0) maxConnections = Integer.MAX_VALUE;
  }


  public void init() {
    super.init();
    (checker = new PooledChecker()).start();
  }


  /**
   * con is the failed connection being replaced, or null when the pool grows. An implementation
   * may reuse a non-null con in place.
   */
  protected abstract PooledConnection newConnection(PooledConnection con) throws Exception;

  abstract void refreshConnection(PooledConnection con) throws Exception;


  /**
   * Tries each other connector of the cluster in turn, starting after this one, and stops when the
   * cluster hands back this connector. If none succeeds, the original failure t is thrown, not the
   * cluster errors.
   */
  private PooledConnection getClusterConnection(Throwable t) throws PalioException {
    PooledConnector cCon = (PooledConnector) cluster.nextConnector(this);
    while (cCon != this) {
      try {
        return cCon.getConnection();
      }
      catch (Throwable ct) {
        cCon = (PooledConnector) cluster.nextConnector(cCon);
      }
    }
    throw PalioException.putException(nameForLog, t);
  }


  /**
   * Order: refresh the given connection; if that fails, close it. A dedicated connection is not
   * rebuilt, so the caller always gets an exception. An ordinary one is rebuilt through
   * newConnection(con), then the cluster is tried.
   */
  protected final PooledConnection reconnect(PooledConnection con, Throwable t) throws PalioException {
    // If connection setted
    if (con != null) {
      try {
        con.refresh();
        // If refreshConnection fail
      }
      catch (Throwable ct1) {
        con.close();
        // If is dedicated
        if (con.isDedicated()) {
          if (cluster != null) this.putConnection(this.getClusterConnection(ct1));
          throw new PalioException(1, nameForLog, ct1);
        }
        try {
          return this.newConnection(con);
          // If newConnection fail
        }
        catch (Throwable ct0) {
          // When rebuilding fails, the caller sees the original failure t, not ct0.
          if (cluster != null) return this.getClusterConnection(t);
          throw PalioException.putException(nameForLog, t);
        }
      }
    }
    // If connection not setted
    else {
      try {
        return this.newConnection(con);
        // If newConnection fail
      }
      catch (Throwable t0) {
        // No earlier failure exists here, so the newConnection error is reported.
        if (cluster != null) return this.getClusterConnection(t0);
        throw PalioException.putException(nameForLog, t0);
      }
    }
    // Reached only when refresh succeeded; the connection is alive, so the original failure t goes
    // to the caller.
    throw PalioException.putException(nameForLog, t);
  }


  /**
   *  Gets the connection attribute of the PooledConnector object
   *
   * @return                         The connection value
   */
  protected final PooledConnection getConnection() throws PalioException {
    // If thread is dedicated connection.
    PooledConnection dedicated = null;
    // The dedicated lookup comes first so that nested calls inside a transaction keep using one
    // connection.
    synchronized (dedicatedMap) { dedicated = (PooledConnection) dedicatedMap.get(Thread.currentThread()); }
    // Put connection (busy or dedicated) if null;
    // If thread not dedicated connection
    if (dedicated == null) return getConnection(busyMap, dedicatedMap);
    // If thread dedicated connection
    else return dedicated;
  }


  /**
   *  Gets the connection attribute of the PooledConnector object
   *
   * @return                       The connection value
   */
  private PooledConnection getConnection(Map old, Map pref) throws PalioException {
    // old is the map the connection is recorded in; pref is the other one. Both count toward
    // maxConnections; free connections do not. Loops until a connection is taken or created.
    PooledConnection con = null;
    // The size() read without the lock is only a hint. Emptiness is rechecked under the lock, and
    // the loop retries if another thread took the last one.
    while (true) {
      // check if free connection exist
      if (freeList.size() > 0) {
        // give free connection
        synchronized (freeList) { if (freeList.isEmpty()) continue; con = (PooledConnection) freeList.remove(0); }
        synchronized (old) { old.put(Thread.currentThread(), con); }
        return con;
      }
      // If free connection not exist
      // If max connection reached
      if ((old.size() + pref.size()) >= maxConnections) {
        // The limit is rechecked under the lock because a put may land between the check and the
        // wait. An interrupt ends the wait silently and the loop tries again.
        synchronized (freeList) {
          // unless a connection came back or was dropped since the check
          try { if (freeList.isEmpty() && (old.size() + pref.size()) >= maxConnections) freeList.wait(); } catch (InterruptedException ie) {}
        }
      }
      // If max connection not reached
      else {
        try {
          con = this.reconnect(null, null);
          // A connection borrowed from another cluster connector is still recorded here;
          // putConnection later forwards it to its owner.
          synchronized (old) { old.put(Thread.currentThread(), con); }
          return con;
        }
        // Reconnect was fall. PANIC!!!
        catch (Exception ex) { throw new PalioException(nameForLog, ex); }
      }
    }
  }


  /**
   * Always clears the calling thread's busy entry, even for null. Dedicated connections stay with
   * the thread until unsetDedicated. A closed connection is dropped but still wakes one waiter,
   * since a new one may now be opened.
   */
  protected final void putConnection(PooledConnection con) {
    // Remove connection from usages
    synchronized (busyMap) { busyMap.remove(Thread.currentThread()); }
    // If connection exist
    if (con != null) {
      // If connection dedicated
      if (con.isDedicated()) return;
      // If connection of other conector
      if (con.getConnector() != this) con.getConnector().putConnection(con);
      // If connection free (a closed one leaves room for a new one)
      else synchronized (freeList) { if (con.isOpen()) freeList.add(con); freeList.notify(); }
    }
  }


  /**
   * The first call per thread takes a connection into dedicatedMap; nested calls only raise the
   * level. Each call needs a matching unsetDedicated.
   */
  protected final void setDedicated(String startLog, String nestedLog) throws PalioException {
    PooledConnection con = null;
    // If connection for thread not exist.
    synchronized (dedicatedMap) { con = (PooledConnection) dedicatedMap.get(Thread.currentThread()); }
    // Put connection for dedicated;
    // If connection not alocated by thread
    if (con == null) { con = this.getConnection(dedicatedMap, busyMap); if (traceWrite) this.log(startLog); }
    // If connection alocated by thread (this is nested transacions)
    else if (traceWrite) this.log(nestedLog);
    // Increme number of nesteds.
    con.increaseDedicated();
  }


  /**
   * A closed or missing connection leaves the thread with no dedicated entry, whatever its nesting
   * level.
   */
  protected final void unsetDedicated(String stopLog, String nestedLog) {
    PooledConnection con = null;
    // Remove connection from dedicated.
    synchronized (dedicatedMap) { con = (PooledConnection) dedicatedMap.remove(Thread.currentThread()); }
    // If free connection exist
    if (con != null && con.isOpen()) {
      // Unsed dedicated
      // If nested level is 0
      if (con.decreseDedicated() <= 0) {
        // Level zero: the connection rejoins the free pool and one waiter is woken.
        synchronized (freeList) { freeList.add(con); freeList.notify(); }
        if (traceWrite) this.log(stopLog);
      }
      // If nested level is more then 0
      else {
        synchronized (dedicatedMap) { dedicatedMap.put(Thread.currentThread(), con); }
        if (traceWrite) this.log(nestedLog);
      }
    }
  }


  /**
   *  Gets the dedicatedLevel attribute of the PooledConnector object
   *
   * @return    The dedicatedLevel value
   */
  protected final int getDedicatedLevel() {
    PooledConnection dedicated = null;
    synchronized (dedicatedMap) { dedicated = (PooledConnection) dedicatedMap.get(Thread.currentThread()); }
    // 0 means the thread holds no dedicated connection.
    if (dedicated != null) return dedicated.dedicatedLevel();
    else return 0;
  }


  public final void close() {
    super.close();
    if (checker != null) checker.interrupt();
    // Only free connections are closed; busy and dedicated ones stay with their threads.
    if (freeList.size() > 0) {
      // Copy connections
      final LinkedList trash = new LinkedList();
      // The copy is taken under the lock so the closing work runs without holding freeList.
      // notifyAll wakes every waiting getter to recheck.
      synchronized (freeList) { trash.addAll(freeList); freeList.clear(); freeList.notifyAll(); }
      // Close connections
      final Iterator iter = trash.iterator();
      Thread closeThread = new Thread("jPALIO - " + instance.getName() + " - Connector " + name + " - " + "PooledConnector closing") {
        public void run() {
          while (iter.hasNext())
            ((PooledConnection)iter.next()).close();
        }
      };
      // run() executes on the calling thread, so close returns after every free connection is
      // closed.
      closeThread.run();
    }
  }


  /**
   * Refreshes only free connections and holds freeList throughout, so getters block meanwhile. A
   * connection that fails is closed and removed from the pool.
   */
  protected final void refresh() throws PalioException {
    Iterator iter;
    PooledConnection con = null;
    // for each free connection
    synchronized (freeList) {
      iter = freeList.iterator();
      while (iter.hasNext()) {
        try {
          con = (PooledConnection) iter.next();
          con.refresh();
          Logger.info(instance, "Connection refreshed.");
        }
        catch (Throwable ct0) {
          Logger.error(instance, "Can't refresh.", ct0);
          // Close errors are ignored so the remaining connections still get refreshed.
          try { con.close(); } catch (Throwable ct1) {}
          iter.remove();
        }
      }
    }
  }


  public String info() {
    String str = super.info();
    return new StringBuffer(128).
        append(str).
        append(" | dedicated: <b>").append(dedicatedMap.size()).
        append("</b>, busy: <b>").append(busyMap.size()).
        append("</b>, free: <b>").append(freeList.size()).
        append("</b>").toString();
  }


  /**
   * Daemon thread that every 60 seconds returns connections of dead threads to the pool. close()
   * stops it by interrupting its sleep.
   */
  private class PooledChecker extends Thread {

    public PooledChecker() {
      super("jPALIO - " + instance.getName() + " - Connector " + name + " - "+ "Pool Checker");
      // Thread is DAEMON
      setDaemon(true);
    }

    /**
     * Dead-thread entries are removed under the map lock. Open connections are reset outside it,
     * then added to freeList together with notifyAll. Closed ones are only dropped, which frees
     * room under the limit.
     */
    private void check(Map checkMap, String mapName) {
      LinkedList aliveifies = new LinkedList();
      // get connections which were pulled out by die thread.
      synchronized (checkMap) {
        Iterator iter = checkMap.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry e = (Map.Entry) iter.next();
          if (!((Thread) e.getKey()).isAlive()) {
            PooledConnection con = (PooledConnection) e.getValue();
            iter.remove();
            // If not closed
            if (con.isOpen()) aliveifies.add(con);
          }
        }
      }
      // free getted connections
      Iterator miter = aliveifies.iterator();
      while (miter.hasNext()) {
        PooledConnection con = (PooledConnection) miter.next();
        con.reset();
        if (traceWrite) log("RESET " + mapName);
      }
      synchronized (freeList) { freeList.addAll(aliveifies); freeList.notifyAll(); }
    }

    public void run() {
      while (true) {
        try { sleep(60000); } catch (InterruptedException ie) { return; } // the connector is closed
        // Each check has its own catch, so one failing neither skips the other nor ends the
        // thread.
        try { this.check(dedicatedMap, "dedicated connection"); }
        catch (Throwable te1) { Logger.fatal(instance, "DedicateChecker:", te1); }
        try { this.check(busyMap, "busy connection"); }
        catch (Throwable te2) { Logger.fatal(instance, "BusyChecker:", te2); }
      }
    }
  }

}
