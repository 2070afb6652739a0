package palio.application.session;

import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import palio.application.util.CommonsLanguage;
import palio.application.util.Messages;

import torn.omea.net.Client;
import torn.stdframe.LoginDialog;
import torn.util.process.ProcessMonitor;

/**
 * Logs a user in: shows a {@link LoginDialog}; each "login" of the dialog creates a client session
 * with the typed login and password ({@link #createSession}) and initializes it
 * ({@link #initializeSession}), in a {@link ProcessMonitor} when the process is monitored. A failed
 * attempt shows its error ({@link #showErrorMessage}) and leaves the dialog open for another try
 * (or closes it when the process does not retry); a successful one closes the dialog. After each
 * attempt {@link #loginAttemptFinished()} is called; {@link #getSession()} then gives the logged-in
 * client, or null.
 */
public abstract class LoginProcess {
  private final boolean retryOnFailure;
  private final boolean monitored;
  private final Frame dialogParent;
  private String loginDialogTitle = CommonsLanguage.getText("login.title");
  private Image loginDialogIcon;
  private Client session;

  /**
   * @param retryOnFailure whether the dialog stays open after a failed attempt
   * @param monitored whether an attempt runs in a process monitor (with a wait dialog)
   * @param dialogParent the owner of the login dialog, or null
   */
  public LoginProcess(boolean retryOnFailure, boolean monitored, Frame dialogParent) {
    this.retryOnFailure = retryOnFailure;
    this.monitored = monitored;
    this.dialogParent = dialogParent;
  }

  /** Creates a client session of the user; it is authorised by {@link #initializeSession}. */
  protected abstract Client createSession(String login, String password) throws Exception;

  protected void initializeSession(Client session) throws Exception {
  }

  protected void loginAttemptFinished() {
  }

  protected void showErrorMessage(Exception ex) {
    Messages.showErrorMessage(CommonsLanguage.getText("login.failed"), ex);
  }

  protected ProcessMonitor createLoginMonitor(Runnable process) {
    ProcessMonitor monitor = new ProcessMonitor(500, process);
    monitor.setWaitDialogTitle(getLoginDialogTitle());
    monitor.setWaitDialogText(CommonsLanguage.getText("login.wait"));
    monitor.setWaitDialogStopButtonText(CommonsLanguage.getText("generics.cancel"));
    return monitor;
  }

  protected LoginDialog createLoginDialog() {
    LoginDialog dialog = new LoginDialog(dialogParent, getLoginDialogTitle());
    if (loginDialogIcon != null)
      dialog.setIconImage(loginDialogIcon);
    return dialog;
  }

  /** The client of the last successful attempt, or null. */
  public Client getSession() {
    return session;
  }

  public void setLoginDialogIcon(Image icon) {
    this.loginDialogIcon = icon;
  }

  public void setLoginDialogTitle(String title) {
    this.loginDialogTitle = title;
  }

  public String getLoginDialogTitle() {
    return loginDialogTitle;
  }

  /** Shows the login dialog; returns when it is closed (logged in or cancelled). */
  @SuppressWarnings("deprecation")
  public void start() {
    final LoginDialog dialog = createLoginDialog();
    dialog.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Other commands of the dialog are left to the dialog itself.
        if (LoginDialog.LOGIN.equals(e.getActionCommand()))
          attempt(dialog);
      }
    });
    dialog.show();
  }

  private void attempt(LoginDialog dialog) {
    final String login = dialog.getLogin();
    final String password = dialog.getPassword();
    // One-element arrays let the Runnable pass its result out; they are read after the process has
    // run.
    final Exception[] error = new Exception[1];
    final Client[] created = new Client[1];
    Runnable process = new Runnable() {
      public void run() {
        Client client = null;
        try {
          client = createSession(login, password);
          initializeSession(client);
          // the session is ready when its client operates (its notification connection is up)
          for (int i = 0; i < 100 && !client.isOperating(); i++)
            Thread.sleep(50);
          // Set only after initialization succeeded. A client not operating within about 5 seconds
          // (100 × 50 ms) is still accepted.
          created[0] = client;
        } catch (Exception ex) {
          // A half-made client is shut down so that a failed attempt leaves no connection behind.
          if (client != null)
            client.shutdown();
          error[0] = ex;
        }
      }
    };
    if (monitored)
      createLoginMonitor(process).start();
    else
      process.run();
    // A failed attempt clears the client of an earlier successful one.
    session = created[0];
    if (session != null) {
      dialog.accept();
    } else {
      // With no client and no error, the attempt is reported as cancelled.
      showErrorMessage(error[0] != null ? error[0] : new InterruptedException(CommonsLanguage.getText("login.cancelled")));
      if (!retryOnFailure)
        dialog.dispose();
    }
    loginAttemptFinished();
  }
}
