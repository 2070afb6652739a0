package palio.application.session;

/**
 * Where a session connects to: a server (host and port), an instance on it, and the login and
 * password offered by default in the login dialog.
 */
public interface SessionSource {

  /**
   * Only fills in the login dialog; the user may log in with other values.
   */
  String getDefaultLogin();

  String getDefaultPassword();

  String getHost();

  int getPort();

  String getInstance();

  /** The name of the source, e.g. <code>login@host:port/instance</code>; equal names mean the same source. */
  String getName();
}
