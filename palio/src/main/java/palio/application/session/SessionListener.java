package palio.application.session;

/**
 * Listener of the life of a session: started (logged in), finished (closed) and the state of its
 * connection to the server.
 */
public interface SessionListener {

  /**
   * Called once the session has logged in.
   */
  void sessionStarted(CommonsSession session);

  void sessionFinished(CommonsSession session);

  void connectionEstablished(CommonsSession session);

  /**
   * reason is the exception that ended the connection.
   */
  void connectionLost(CommonsSession session, Exception reason);
}
