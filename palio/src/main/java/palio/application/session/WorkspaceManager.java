/*
 * Keeps a process-wide registry of open sessions and of the one active session, all in static
 * fields, and tells registered WorkspaceListener objects about each change. Sessions enter through
 * addSession directly or via registerOnFirstLogin, which adds a session when it first starts.
 * closeAll empties the registry by closing and removing every session in turn.
 */
package palio.application.session;

import java.util.ArrayList;
import java.util.LinkedList;

public class WorkspaceManager {
  /**
   * Listener to attach to a session; on the first start it detaches itself before registering the
   * session, so later starts of that session do not add it again.
   */
  public static final SessionListener registerOnFirstLogin = new SessionListener() {
    @Override
    public void sessionStarted(CommonsSession session) {
      session.removeSessionListener(this);
      WorkspaceManager.addSession(session);
    }

    @Override
    public void sessionFinished(CommonsSession session) {
    }

    @Override
    public void connectionEstablished(CommonsSession session) {
    }

    @Override
    public void connectionLost(CommonsSession session, Exception reason) {
    }
  };

  private static CommonsSession activeContext = null;

  private static final ArrayList<CommonsSession> availableContexts = new ArrayList<CommonsSession>(2);

  private static final LinkedList<WorkspaceListener> workspaceListeners = new LinkedList<WorkspaceListener>();

  /**
   * Gets the activeContext.
   * 
   * @return Returns the activeContext.
   */
  public static CommonsSession getActiveSession() {
    return activeContext;
  }

  /**
   * Sets the activeContext.
   * 
   * @param activeContext
   *          The activeContext to set.
   */
  public static void setActiveContext(CommonsSession activeContext) {
    // Listeners hear only real changes; setting the same session again, or null when already null,
    // fires nothing.
    if (WorkspaceManager.activeContext != activeContext) {
      CommonsSession oldContext = WorkspaceManager.activeContext;
      WorkspaceManager.activeContext = activeContext;
      fireActiveSessionChanged(oldContext, activeContext);
    }
  }

  /**
   * Gets the number of availableContexts.
   * 
   * @return Returns the number of availableContexts.
   */
  public static int getAvailableContextCount() {
    return availableContexts.size();
  }

  /**
   * No duplicate check is made, so adding a session twice lists it and counts it twice.
   */
  public static void addSession(CommonsSession context) {
    availableContexts.add(context);
    fireSessionAdded(context);
  }

  public static void removeSession(CommonsSession context) {
    // Listeners are notified even when the session was not in the list.
    availableContexts.remove(context);
    fireSessionRemoved(context);
  }
  
  public static void addWorkspaceListener(WorkspaceListener listener) {
    workspaceListeners.add(listener);
  }
  
  public static void removeWorkspaceListener(WorkspaceListener listener) {
    workspaceListeners.remove(listener);
  }
  
  private static void fireSessionAdded(CommonsSession context) {
    // Listeners are called in registration order on the calling thread.
    for (WorkspaceListener listener : workspaceListeners) {
      listener.sessionAdded(context);
    }
  }
  
  private static void fireSessionRemoved(CommonsSession context) {
    for (WorkspaceListener listener : workspaceListeners) {
      listener.sessionRemoved(context);
    }
  }

  private static void fireActiveSessionChanged(CommonsSession oldSession, CommonsSession newSession) {
    for (WorkspaceListener listener : workspaceListeners) {
      listener.activeSessionChanged(oldSession, newSession);
    }    
  }

  public static boolean closeAll() {
    // Repeatedly closes and then removes the first session until the list is empty; the result is
    // always true.
    while (!availableContexts.isEmpty()) {
      CommonsSession context = availableContexts.get(0);
      context.closeSession();
      removeSession(context);
    }
    return true;
  }
  
  public static CommonsSession getDefaultProject() {
    // A default exists only when exactly one session is open; with none or several, null is
    // returned.
    if (availableContexts.size() == 1)
      return availableContexts.get(0);
    else
      return null;
  }
}
