package palio.application.session;

import java.util.ArrayList;
import java.util.List;

/**
 * A session of the application: a connection to one server instance, made from a {@link SessionSource}.
 * Listeners hear when it starts and finishes and when its connection is established or lost.
 */
public abstract class CommonsSession {
  protected SessionSource source;
  private final List<SessionListener> listeners = new ArrayList<SessionListener>();

  public CommonsSession(SessionSource source) {
    this.source = source;
  }

  public SessionSource getSource() {
    return source;
  }

  public String getName() {
    // Needs a source; toString relies on this too.
    return source.getName();
  }

  public abstract boolean isConnected();

  public abstract void closeSession();

  public synchronized void addSessionListener(SessionListener listener) {
    listeners.add(listener);
  }

  public synchronized void removeSessionListener(SessionListener listener) {
    listeners.remove(listener);
  }

  /**
   * A copy taken under the lock, so listeners run without it and may add or remove listeners while
   * an event is fired.
   */
  private synchronized SessionListener[] listeners() {
    return listeners.toArray(new SessionListener[listeners.size()]);
  }

  protected void fireSessionOpened() {
    for (SessionListener listener : listeners())
      listener.sessionStarted(this);
  }

  protected void fireSessionClosed() {
    for (SessionListener listener : listeners())
      listener.sessionFinished(this);
  }

  protected void fireConnectionEstablished() {
    for (SessionListener listener : listeners())
      listener.connectionEstablished(this);
  }

  protected void fireConnectionLost(Exception reason) {
    for (SessionListener listener : listeners())
      listener.connectionLost(this, reason);
  }

  public String toString() {
    return getName();
  }
}
