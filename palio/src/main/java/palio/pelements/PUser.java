/*
 * Keeps a system user account's expiry, session limits, session timeout and status in memory, and
 * writes each setter's change to storage through the connector and, when a cluster exists, to peer
 * nodes. Every setter follows one pattern: update the field, call updateUser with a column-style
 * key, then sendUserParameter with the same key. updateExternal applies those same keys when a
 * peer's change arrives. Login checks the password, expiry, status and open-session limit, then
 * creates or attaches a PSession and records its ID. The open session IDs are kept in login order
 * and are used by the kill methods to log sessions out.
 */
package palio.pelements;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import palio.Instance;
import palio.PalioException;
import palio.cluster.Cluster;
import palio.connectors.PalioConnectable;
import palio.util.Passwords;

/**
 * Пользователь системы.
 * Содержит параметры для управления сроком действия учётной записи, числом
 * сессий и таймаутом сессий.
 */
public class PUser extends Authorization 
  implements Serializable, PNamedElement {

  private Long ID;
  private String userName;
  private Date expireDate;
  private Date lastLogin;
  private Date lastWrongLogin;
  private byte[] password;
  private long expireTime; // Время истечения учётной записи
  // Число оставшихся входов, после которых учётная запись считается
  // истекшей; -1 - без ограничения.
  private int expireSessions;
  /**
   * Upper bound on sessions open at once; -1 means no limit, and login refuses once the open count
   * reaches it.
   */
  private int maxSessions;
  private Long sessionTimeout; // В минутах
  private long _sessionTimeout; // В миллисекундах
  // "N" - ok, "L" - Locked, "D" - deleted
  private String status;
  /**
   * IDs of this user's open sessions, oldest first; the add, remove and kill methods synchronize
   * on this list itself.
   */
  private LinkedList sessions = new LinkedList();

  /**
   * Null limits become the -1 sentinel, and the timeout is converted from minutes to milliseconds,
   * e.g. 30 becomes 1,800,000. expireTime is -1 when there is no expiry date.
   */
  private void init (Long ID, String userName, byte[] password, 
                     Date expireDate, Long expireSessions, Long maxSessions,
                     Long sessionTimeout, Date lastLogin, Date lastWrongLogin,
                     String status) {
    this.ID = ID;
    this.userName = userName;
    this.password = password;
    this.expireSessions = (expireSessions != null ? 
                           expireSessions.intValue() : -1);
    this.maxSessions = (maxSessions != null ? maxSessions.intValue() : -1);
    this.sessionTimeout = sessionTimeout;
    this._sessionTimeout = (sessionTimeout != null ? 
                            60000L*sessionTimeout.longValue() : -1);
    this.expireDate = expireDate;
    this.expireTime = (expireDate != null ? expireDate.getTime() : -1);
    this.lastLogin = lastLogin;
    this.lastWrongLogin  = lastWrongLogin;
    this.status = status;
  }

  public final byte[] hashPassword (String password) {
    return Passwords.maskPassword(password, instance);
  }

  public PUser (Instance instance, String userName, String password) 
    throws PalioException {
    // Shortcut for a new active user ("N") with no expiry, limits or timeout.
    this(instance, userName, password, null, null, null, null, "N");
  }

  public PUser (Instance instance, String userName, String password, String status) 
    throws PalioException {
    this(instance, userName, password, null, null, null, null, status);
  }

  public PUser (Instance instance, String userName, String password, 
                Date expireDate, Long expireSessions, Long maxSessions,
                Long sessionTimeout, String status) 
    throws PalioException {
    // Creates a brand-new user: takes a free ID from the connector, hashes the password, stores
    // the record and caches the object under both its ID and its name.
    super(instance);
    PalioConnectable connector = instance.getPalioConnector();
    Long ID = connector.getFreeUserID();
    init(ID, userName, hashPassword(password), expireDate,
         expireSessions, maxSessions, sessionTimeout, null, null, status);
    connector.addUser(ID, userName, this.password, expireDate,
                      expireSessions, sessionTimeout);
    instance.addToCache(Instance.USER, this, ID, userName);
  }

  public PUser (Instance instance, Long ID, String userName, byte[] password, 
                Date expireDate, Long expireSessions, Long maxSessions,
                Long sessionTimeout, Date lastLogin, Date lastWrongLogin,
                String status, LinkedList roles) 
    throws PalioException {
    // Rebuilds a user from already-stored data; the password must already be hashed, and nothing
    // is written to storage or the cache.
    super(instance, roles);
    init(ID, userName, password, expireDate, expireSessions, maxSessions,
         sessionTimeout, lastLogin, lastWrongLogin, status);
  }

  public PSession login (String password, String IP, HashMap clientData, 
                         PSession session)
    throws PalioException {
    // A wrong password records the failure time, persisted and broadcast, before throwing
    // "BadLogin"; a correct one goes on to the checks without a password.
    if (!checkPassword(password)) {
      setLastWrongLogin(new Date());
      throw new PalioException("BadLogin");
    }
    return login(IP, clientData, session);
  }

  /** Если сессия уже авторизована, то возвращает null */
  public PSession login (String IP, HashMap clientData, PSession session)
    throws PalioException {
    // A session that already has a user is left untouched, and the caller gets null instead of an
    // exception.
    if (session != null && session.getUserID() != null)
      return null;
    // isExpired consumes one remaining login as soon as it passes, so the count drops even when
    // the locked, deleted or session-limit check below then rejects the login.
    if (isExpired())
      throw new PalioException("Expired");
    if (isLocked())
      throw new PalioException("Locked");
    if (isDeleted())
      throw new PalioException("Deleted");
    // Example: maxSessions 2 with two sessions open throws "MaxSessions"; -1 skips the check
    // entirely.
    if (maxSessions > -1 && maxSessions <= sessions.size())
      throw new PalioException("MaxSessions");
    Cluster cluster = instance.getCluster();
    // A new session is announced to the cluster as opened; an existing anonymous session gets this
    // user and is announced as authorized with the user's ID.
    if (session == null) {
      session = new PSession(instance, this, IP, clientData);
      if (cluster != null)
        cluster.sendSessionOpen(session.getID());
    } else {
      session.setUser(this);
      if (cluster != null)
        cluster.sendSessionAuthorized(session.getID(), ID);
    }
    addSession(session.getID());
    return session;
  }

  public void loginExternal (PSession session) throws PalioException {
    // Attaches the user without password, expiry, status or limit checks and sends no cluster
    // message; an already authorized session stays as it is.
    if (session.getUserID() != null)
      return;
    session.setUser(this);
    addSession(session.getID());
  }

  protected void addDBRole (Long roleID, Long regionID) throws PalioException {
    // Role grants and revocations for this user's ID are written to storage here and announced to
    // the cluster below, where true means add and false means remove.
    instance.getPalioConnector().addRoleToUser(this.ID, roleID, regionID);
  }

  protected void removeDBRole (Long roleID, Long regionID) 
    throws PalioException {
    instance.getPalioConnector().removeRoleFromUser(this.ID, roleID, regionID);
  }

  protected void addClusterRole (Cluster cluster, Long roleID, Long regionID)
    throws PalioException {
    cluster.sendAddOrRemoveRoleAuthorization(true, Instance.USER, this.ID,
                                             roleID, regionID);
  }

  protected void removeClusterRole (Cluster cluster, Long roleID,
                                    Long regionID)
    throws PalioException {
    cluster.sendAddOrRemoveRoleAuthorization(false, Instance.USER, this.ID,
                                             roleID, regionID);
  }

  public final Long getID() {return ID;}

  public final String getName() {return userName;}

  public final Date getExpireDate() {return expireDate;}

  public final Long getExpireSessions() {
    // The -1 sentinel is reported as null, meaning unlimited; other values are boxed.
    return (expireSessions < 0) ? null : new Long(expireSessions);
  }

  public final Long getMaxSessions() {
    return (maxSessions < 0) ? null : new Long(maxSessions);
  }

  public Long getSessionTimeout() {
    return sessionTimeout;
  }

  long _getSessionTimeout() {
    // Package-private millisecond form of the timeout, -1 when none is set.
    return _sessionTimeout;
  }

  void setLastLogin (Date d) throws PalioException {
    lastLogin = d;
    PalioConnectable connector = instance.getPalioConnector();
    // The login time is persisted and broadcast under the same "last_login" key that
    // updateExternal handles.
    connector.updateUser(ID, "last_login", d);
    Cluster cluster = instance.getCluster();
    if (cluster != null)
      cluster.sendUserParameter(ID, "last_login", d);
  }

  private void setLastWrongLogin (Date d) throws PalioException {
    lastWrongLogin = d;
    PalioConnectable connector = instance.getPalioConnector();
    connector.updateUser(ID, "last_wrong_login", d);
    Cluster cluster = instance.getCluster();
    if (cluster != null)
      cluster.sendUserParameter(ID, "last_wrong_login", d);
  }

  public final void setExpireDate (Date d) throws PalioException {
    expireDate = d;
    // expireTime is recalculated so that isExpired compares against the new date; null clears the
    // expiry.
    expireTime = (expireDate != null ? expireDate.getTime() : -1);
    PalioConnectable connector = instance.getPalioConnector();
    connector.updateUser(ID, "expire_date", expireDate);
    Cluster cluster = instance.getCluster();
    if (cluster != null)
      cluster.sendUserParameter(ID, "expire_date", expireDate);
  }

  public final void setExpireSessions (Long e) throws PalioException {
    expireSessions = e != null ? e.intValue() : -1;
    PalioConnectable connector = instance.getPalioConnector();
    connector.updateUser(ID, "expire_sessions", e);
    Cluster cluster = instance.getCluster();
    if (cluster != null)
      cluster.sendUserParameter(ID, "expire_sessions", e);
  }

  public final void setMaxSessions (Long m) throws PalioException {
    maxSessions = m != null ? m.intValue() : -1;
    PalioConnectable connector = instance.getPalioConnector();
    connector.updateUser(ID, "max_sessions", m);
    Cluster cluster = instance.getCluster();
    if (cluster != null)
      cluster.sendUserParameter(ID, "max_sessions", m);
  }

  public final void setSessionTimeout (Long s) throws PalioException {
    sessionTimeout = s;	
    // Both forms are kept in step: the minutes for storage and getters, the milliseconds for
    // internal use.
    _sessionTimeout = s != null ? 60000L*s.longValue() : -1L;
    PalioConnectable connector = instance.getPalioConnector();
    connector.updateUser(ID, "session_timeout", s);
    Cluster cluster = instance.getCluster();
    if (cluster != null)
      cluster.sendUserParameter(ID, "session_timeout", sessionTimeout);
  }

  private void setStatus (String status) throws PalioException {
    this.status = status;
    PalioConnectable connector = instance.getPalioConnector();
    connector.updateUser(ID, "status", this.status);
    Cluster cluster = instance.getCluster();
    if (cluster != null)
      cluster.sendUserParameter(ID, "status", this.status);
  }

  public final Date getLastLogin() {return lastLogin;}

  public final Date getLastWrongLogin() {return lastWrongLogin;}

  public int getSessionsCount() {return sessions.size();}

  void addSession (Long sessionID) {
    synchronized(sessions) {
      // Duplicates are ignored, so one session logged in twice is counted once toward maxSessions.
      if (!sessions.contains(sessionID))
        sessions.add(sessionID); // Добавить в конец списка
    }
  }

  void removeSession (Long sessionID) {
    synchronized(sessions) {
      sessions.remove(sessionID);
    }
  }

  public void killOtherSessions (Long sessionID)
    throws PalioException {
    synchronized(sessions) {
      Iterator iter = sessions.iterator();
      while (iter.hasNext()) {
        Long sID = (Long) iter.next();
        // The given session is kept. Every other one is logged out and removed while the lock is
        // held; if a logout throws, iteration stops and later entries stay listed.
        if (!sID.equals(sessionID)) {
          instance.getSession(sID).logout(false);
          iter.remove();
        }
      }
    }
  }

  public void killOldestSession ()
    throws PalioException {
    // The first ID, which was the earliest added, is taken under the lock, but its logout runs
    // after the lock is released.
    Long sID = null;
    synchronized(sessions) {
      // Взять первую сессию
      sID = sessions.isEmpty() ? null : (Long) sessions.removeFirst();
    }
    if (sID != null)
      instance.getSession(sID).logout(false);
  }

  public void killAllSessions ()
    throws PalioException {
    synchronized(sessions) {
      Iterator iter = sessions.iterator();
      // Each session is logged out before the list is cleared; if one logout throws, clear is not
      // reached and the list is unchanged.
      while (iter.hasNext())
        instance.getSession((Long)iter.next()).logout(false);
      sessions.clear();
    }
  }

  public final boolean checkPassword (String password) {
    return Passwords.testPassword(this.password, password, instance);
  }

  public final boolean isExpired () throws PalioException {
    // Zero remaining logins means expired, even with no date set.
    if (expireSessions == 0)
      return true;
    // A date counts only when set (positive) and already passed.
    if (expireTime > 0 && expireTime < System.currentTimeMillis())
      return true;
    // Not a pure check: each passing call spends one remaining login and persists it, e.g. 3
    // becomes 2. Negative counts mean unlimited and are not touched.
    if (expireSessions > 0)
      setExpireSessions(new Long(expireSessions - 1));
    return false;
  }

  public boolean isLocked () {
    // Only "L" counts as locked; other values, including "N", do not.
    return status.equals("L");
  }

  public boolean isDeleted () {
    return status.equals("D");
  }

  public final void changePassword (String password) throws PalioException {
    // Only the hash is kept, stored and broadcast to peers, never the plain password.
    this.password = hashPassword(password);
    PalioConnectable connector = instance.getPalioConnector();
    connector.updateUser(ID, "password", this.password);
    Cluster cluster = instance.getCluster();
    if (cluster != null)
      cluster.sendUserParameter(ID, "password", this.password);
  }

  public final void changeLogin (String login) throws PalioException {
    userName = login;
    PalioConnectable connector = instance.getPalioConnector();
    connector.updateUser(ID, "login", userName);
    Cluster cluster = instance.getCluster();
    if (cluster != null)
      cluster.sendUserParameter(ID, "login", userName);
  }

  public final byte[] getPassword () {return password;}

  public void lockUser () throws PalioException {
    setStatus("L");
  }

  public void unlockUser () throws PalioException {
    setStatus("N");
  }

  public void deleteUser () throws PalioException {
    setStatus("D");
  }

  //------ Реализация Serializable -------------------------------------------

  private void writeObject (ObjectOutputStream out) throws IOException {
    // Fields must be written in exactly the order readObject reads them. _sessionTimeout is not
    // written because it is derived from sessionTimeout.
    out.writeObject(ID);
    out.writeObject(userName);
    out.writeObject(expireDate);
    out.writeObject(password);
    out.writeLong(expireTime);
    out.writeInt(expireSessions);
    out.writeInt(maxSessions);
    out.writeObject(sessionTimeout);
    out.writeObject(lastLogin);
    out.writeObject(lastWrongLogin);
    out.writeObject(status);
    out.writeObject(sessions);
  }

  private void readObject (ObjectInputStream in)
   throws IOException, ClassNotFoundException {
    ID = (Long) in.readObject();
    userName = (String) in.readObject();
    expireDate = (Date) in.readObject();
    password = (byte[]) in.readObject();
    expireTime = in.readLong();
    expireSessions = in.readInt();
    maxSessions = in.readInt();
    sessionTimeout = (Long) in.readObject();
    // Rebuilt from the minutes value, the same way as in init.
    _sessionTimeout = sessionTimeout != null ?
                      60000L*sessionTimeout.longValue() : -1;
    lastLogin = (Date) in.readObject();
    lastWrongLogin = (Date) in.readObject();
    status = (String) in.readObject();
    sessions = (LinkedList) in.readObject();
  }

  public void updateExternal (String field, Object value) {
    // Applies a change received from another node using the same keys the setters send. It sets
    // memory only, with no storage write or cluster message, so the change is not echoed back.
    // Unknown keys are ignored, and each value must have the type that its key's setter sends.
    if (field.equals("last_wrong_login"))
      lastWrongLogin = (Date) value;
    else if (field.equals("last_login"))
      lastLogin = (Date) value;
    else if (field.equals("expire_date")) {
      expireDate = (Date) value;
      expireTime = (expireDate != null ? expireDate.getTime() : -1);
    } else if (field.equals("expire_sessions"))
      expireSessions = value != null ? ((Long)value).intValue() : -1;
    else if (field.equals("max_sessions"))
      maxSessions = value != null ? ((Long)value).intValue() : -1;
    else if (field.equals("session_timeout")) {
      sessionTimeout = (Long) value;
      _sessionTimeout = sessionTimeout != null ?
                        60000L*sessionTimeout.longValue() : -1;
    } else if (field.equals("status"))
      status = (String) value;
    else if (field.equals("password"))
      password = (byte[]) value;
    else if (field.equals("login"))
      userName = (String) value;
  }

}
