package palio.application.session;

/**
 * Listener of the workspace: sessions added to it, removed from it, and the change of the active one.
 */
public interface WorkspaceListener {

  void sessionAdded(CommonsSession session);

  void sessionRemoved(CommonsSession session);

  /**
   * Either session may be null, when there was no active session before or none is set now.
   */
  void activeSessionChanged(CommonsSession oldSession, CommonsSession newSession);
}
