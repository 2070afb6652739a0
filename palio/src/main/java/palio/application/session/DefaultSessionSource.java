/*
 * Holds fixed connection values and derives from them the source's display name.
 */
package palio.application.session;

/**
 * A session source given by its values.
 */
public class DefaultSessionSource implements SessionSource {
  private final String login;
  private final String password;
  private final String host;
  private final int port;
  private final String instance;

  public DefaultSessionSource(String login, String password, String host, int port, String instance) {
    this.login = login;
    this.password = password;
    this.host = host;
    this.port = port;
    this.instance = instance;
  }

  public String getDefaultLogin() {
    return login;
  }

  public String getDefaultPassword() {
    return password;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public String getInstance() {
    return instance;
  }

  public String getName() {
    // A null or empty login drops the prefix with its '@': login "u", host "h", port 80, instance
    // "i" give "u@h:80/i", and no login gives "h:80/i".
    return (login == null || login.length() == 0 ? "" : login + '@') + host + ':' + port + '/' + instance;
  }

  public String toString() {
    return getName();
  }
}
