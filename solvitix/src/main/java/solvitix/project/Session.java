/*
 * Manages one connection to a server instance and the three data environments that read through
 * it. startLogon runs a LoginProcess whose createSession builds a DesignerClient from the typed
 * credentials and whose initializeSession loads the authorized user; on success openSession stores
 * the connection, connects the environments, attaches every registered notification consumer and
 * fires the opened event. Request methods all go through getConnection, so they fail before a
 * login, and most turn a Throwable returned by the server into an OmeaException. closeSession
 * disconnects the environments, shuts the connection down and fires the closed event.
 */
package solvitix.project;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import solvitix.Globals;
import solvitix.main.MainFrame;
import solvitix.prefs.TimeoutsManager;
import solvitix.types.VersionerEnvironment;
import solvitix.util.DesignerLogger;
import solvitix.util.Language;

import palio.application.log.Reports;
import palio.application.session.CommonsSession;
import palio.application.session.DefaultSessionSource;
import palio.application.session.LoginProcess;
import palio.application.session.SessionSource;
import palio.connectors.SQLConnector;
import palio.services.ServiceCenter;
import palio.services.modules.PalioFunctionEntry;
import palio.services.modules.PalioModuleEntry;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;
import palio.services.users.PalioUser;

import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallCases;
import torn.omea.net.CallParts;
import torn.omea.net.Client;
import torn.omea.net.DefaultClient;
import torn.omea.net.GenericClient;
import torn.omea.net.NotificationConsumer;
import torn.stdframe.LoginDialog;
import torn.util.ResourceManager;
import torn.util.process.ProcessMonitor;

/**
 * Represents the application session (connection to one server instance).
 */
public class Session extends CommonsSession {
	
	/**
	 * Each environment is bound to its own service name; the two versioner environments differ
	 * only in that name and in the boolean third argument.
	 */
	private final PalioEnvironment palioEnvironment = new PalioEnvironment("palio.designer-sql", this);
	private final VersionerEnvironment versionerEnvironment = new VersionerEnvironment("palio.versioner-sql", this, false);
	private final VersionerEnvironment versionerSourceEnvironment = new VersionerEnvironment("palio.versioner-source-sql", this, true);
	/**
	 * Consumers are kept here, keyed by service name, so that they outlive a single connection and
	 * are reattached by openSession each time a new one opens; registering the same service again
	 * replaces the earlier consumer.
	 */
	private final Map<String, NotificationConsumer> consumers = new HashMap<String, NotificationConsumer>(7);
	
	/**
	 * Storing first and then attaching to a live connection lets a consumer registered before
	 * login wait for openSession, while one registered after login takes effect at once.
	 */
	public void registerConsumer(String service, NotificationConsumer consumer) {
		synchronized(consumers) { consumers.put(service, consumer); }
		if(connection != null) { connection.setReaderForService(service, consumer); }
	}
	
	/**
	 * Receives the outcome of startExecution; the message is expected to be an Object[] holding
	 * the object id (Long) at index 0 and the response text at index 1.
	 */
	private final NotificationConsumer executionResults = new NotificationConsumer() {
		public void subscriptionStarted() {}
		public void subscriptionStoped() {}
		public void consumeNotification(Object message) {
			Long objectId = (Long) ((Object[]) message)[0];
			String response = (String) ((Object[]) message)[1];
			DesignerLogger.getLogger("solvitix.services.executor").log(
				Level.INFO,
				Language.getText("objects.executor.successful-background", objectId.toString()),
				Reports.createStaticReport(response)
			);
		}
	};
	
	/**
	 * A Throwable message reports a failed file creation; any other message counts as success and
	 * its content is not read.
	 */
	private final NotificationConsumer versionerResults = new NotificationConsumer() {
		public void subscriptionStarted() {}
		public void subscriptionStoped() {}
		public void consumeNotification(Object message) {
			if(message instanceof Throwable) {
				DesignerLogger.getLogger("solvitix.services.versioner")
					.log(Level.SEVERE, Language.getText("versions.cannot-create-file"), (Throwable) message);
			}
			else {
				DesignerLogger.getLogger("solvitix.services.versioner")
					.log(Level.INFO, Language.getText("versions.file-created"));
			}
		}
	};
	
	/**
	 * Same convention as versionerResults: a Throwable means failure, anything else means
	 * completion.
	 */
	private final NotificationConsumer portalFileResults = new NotificationConsumer() {
		public void subscriptionStarted() {}
		public void subscriptionStoped() {}
		public void consumeNotification(Object message) {
			if(message instanceof Throwable) {
				DesignerLogger.getLogger("solvitix.portal-files")
					.log(Level.SEVERE, Language.getText("portal-files.execute-failed"), (Throwable) message);
			}
			else {
				DesignerLogger.getLogger("solvitix.portal-files")
					.log(Level.INFO, Language.getText("portal-files.execute-completed"));
			}
		}
	};
	
	/**
	 * Null until openSession runs and again after closeSession; getConnection and isConnected both
	 * depend on it.
	 */
	private DesignerClient connection;
	/**
	 * Filled by DesignerClient.initialize during login; null before that.
	 */
	private PalioUser user;
	/**
	 * Set by the client delegate when a subscription fails and cleared when one starts.
	 */
	private Exception connectionError;
	
	public PalioEnvironment palio() { return palioEnvironment; }
	public VersionerEnvironment versioner() { return versionerEnvironment; }
	public VersionerEnvironment versionerSource() { return versionerSourceEnvironment; }
	
	public Session(SessionSource source) {
		super(source);
		registerConsumer("palio.executor", executionResults);
		registerConsumer("palio.versioner-files", versionerResults);
		registerConsumer("palio.portal-files", portalFileResults);
	}
	
	public boolean isJPalio() { return true; }
	
	/**
	 * Throwing here rather than returning null makes every request method below fail with a
	 * not-connected error before any login.
	 */
	public synchronized DesignerClient getConnection() throws OmeaException {
		if(connection == null) { throw OmeaErrors.contextNotConnected(); }
		return connection;
	}
	
	public PalioUser getUser() { return user; }
	/**
	 * Only a DesignerUser carries roles; an admin user, or a null user before login, yields an
	 * empty set.
	 */
	public Set<String> getRoles() { return (user instanceof DesignerUser) ? ((DesignerUser) user).getRoles() : Collections.<String>emptySet(); }
	
	public boolean isAdminUser() { return user instanceof AdminUser; }
	/**
	 * Any user that is not a DesignerUser, including null before login, is shown with the
	 * localized admin label.
	 */
	public String getUserName() { return (user instanceof DesignerUser) ? ((DesignerUser) user).getName() : Language.getText("sessions.admin-user"); }
	
	/**
	 * The connection is stored before the environments connect, and the opened event fires last,
	 * so listeners already see a connected session. Admin users get only the palio environment;
	 * others also get both versioner environments.
	 */
	private void openSession(DesignerClient connection) {
		//setup the connection
		this.connection = connection;
		//connect the environment for the specified facility (admin or user)
		if(isAdminUser()) {
			palioEnvironment.connect(connection);
		}
		else {
			palioEnvironment.connect(connection);
			versionerEnvironment.connect(connection);
			versionerSourceEnvironment.connect(connection);
		}
		//initialize the consumers
		synchronized(consumers) {
			for(Map.Entry<String, NotificationConsumer> entry : consumers.entrySet()) {
				connection.setReaderForService(entry.getKey(), entry.getValue());
			}
		}
		//finally - fire the event of opening the session
		fireSessionOpened();
	}
	
	/**
	 * Disconnects all three environments whatever the user type; when no connection exists the
	 * shutdown is skipped, but the closed event still fires.
	 */
	public void closeSession() {
		palioEnvironment.disconnect();
		versionerEnvironment.disconnect();
		versionerSourceEnvironment.disconnect();
		if(connection != null) {
			connection.shutdown();
			connection = null;
		}
		fireSessionClosed();
	}
	
	@Override
	public boolean isConnected() { return connection != null && connection.isOperating(); }
	public Exception getConnectionError() { return connectionError; }
	
	/**
	 * Reloads environment data by disconnecting and reconnecting each environment over the same
	 * connection; does nothing before a login.
	 */
	public void refreshData() {
		if(connection == null) { return; }
		if(isAdminUser()) {
			palioEnvironment.disconnect();
			palioEnvironment.connect(connection);
		}
		else {
			palioEnvironment.disconnect();
			palioEnvironment.connect(connection);
			versionerEnvironment.disconnect();
			versionerEnvironment.connect(connection);
			versionerSourceEnvironment.disconnect();
			versionerSourceEnvironment.connect(connection);
		}
	}
	
	/**
	 * Static, keyed by session, so at most one login dialog per session is open; an entry is added
	 * in createLoginDialog and removed when that dialog closes.
	 */
	private static final HashMap<CommonsSession, LoginDialog> existingLoginDialogs = new HashMap<CommonsSession, LoginDialog>();
	
	public void startLogon() {
		if(isConnected()) { return; }
		//check for an existing login dialog
		final LoginDialog existingDialog = existingLoginDialogs.get(this);
		// A second logon request brings back the open dialog instead of starting another login
		// process.
		if(existingDialog != null) {
			existingDialog.show();
			return;
		}
		// Captured now because createSession replaces source with the typed credentials.
		final String defaultLogin = source.getDefaultLogin();
		final String defaultPassword = source.getDefaultPassword();
		//create a new login process
		final LoginProcess loginProcess = new LoginProcess(true, true, null) {
			private ProcessMonitor processMonitor;
			protected void showErrorMessage(Exception ex) {
				DesignerLogger.getLogger("solvitix.session").log(Level.SEVERE, "cannot-start-session", ex);
			}
			// Loads the user; openSession later reads it through isAdminUser to choose which
			// environments to connect.
			protected void initializeSession(Client session) throws OmeaException {
				((DesignerClient) session).initialize();
			}
			// A null session means the attempt did not produce a connection, so nothing is opened.
			protected void loginAttemptFinished() {
				//check for success
				if(getSession() != null) { Session.this.openSession((DesignerClient) getSession()); }
			}
			//create a new session with the given login and password
			protected Client createSession(String login, String password) {
				// Keeps host, port and instance but records the typed login and password, so later
				// getDefaultLogin calls return the login actually used and DesignerClient reads
				// the same host and port.
				Session.this.source = new DefaultSessionSource(login, password, Session.this.source.getHost(), Session.this.source.getPort(), Session.this.source.getInstance());
				return new DesignerClient(login, password);
			}
			//create a monitor that will block the users workspace
			@Override
			protected ProcessMonitor createLoginMonitor(Runnable process) {
				processMonitor = super.createLoginMonitor(process);
				//in multiple-sites mode, block the whole application
				final String applicationMode = Globals.getStringParameter("application.mode");
				// Only in multiple-sites mode is the wait dialog parented to the main frame,
				// blocking the whole application during login.
				if("multiple-sites".equals(applicationMode)) { processMonitor.setWaitDialogParent(MainFrame.getInstance()); }
				return processMonitor;
			}
			//override and fill the dialog with the default login and password
			@Override
			protected LoginDialog createLoginDialog() {
				final LoginDialog dialog = super.createLoginDialog();
				// Registered before it is shown so that startLogon finds it on a repeated call;
				// the window listener removes it on close.
				existingLoginDialogs.put(Session.this, dialog);
				dialog.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosed(WindowEvent e) { existingLoginDialogs.remove(Session.this); }
				});
				dialog.setLogin(defaultLogin);
				dialog.setPassword(defaultPassword);
				return dialog;
			}
		};
		loginProcess.setLoginDialogIcon(ResourceManager.getIcon("icon/designer16x16.gif").getImage());
		loginProcess.setLoginDialogTitle(loginProcess.getLoginDialogTitle() + " : " + source.getName());
		loginProcess.start();
	}
	
	/**
	 * Network client whose delegate ties subscription events to this session: a started
	 * subscription clears connectionError and reports the connection established, a failed one
	 * stores the error and reports it lost.
	 */
	class DesignerClient extends DefaultClient {
		
		public DesignerClient(final String login, final String password) {
			super(
				Session.this.source.getHost(), Session.this.source.getPort(), 2,
				new GenericClient.Delegate() {
					public void subscriptionStarted() {
						connectionError = null;
						fireConnectionEstablished();
					}
					public void subscriptionFailed(OmeaException ex) {
						//store the exception
						DesignerLogger.getLogger("solvitix.session").log(Level.FINE, "subscription-failed", ex);
						connectionError = ex;
						//inform about lost of connection
						fireConnectionLost(ex);
					}
					public void authorization(Call call) throws OmeaException {
						// Credentials are sent as an array of instance, login and password, in
						// that order.
						call.say(new Object[] { Session.this.source.getInstance(), login, password });
					}
				},
				TimeoutsManager.getInstance()
			);
		}
		
		private void initialize() throws OmeaException {
			user = (PalioUser) CallCases.getAuthorizedUser(this).call();
		}
		
	}
	
	//module calls
	
	public PalioModuleEntry[] getAllModules() throws OmeaException {
		// The same service answers both module calls: a null argument returns all modules, a
		// module name returns that module's functions.
		return (PalioModuleEntry[]) CallCases.query(getConnection(), "palio.modules", null).call();
	}
	
	public PalioFunctionEntry[] getFunctions(String module) throws OmeaException {
		return (PalioFunctionEntry[]) CallCases.query(getConnection(), "palio.modules", module).call();
	}
	
	//compiler calls
	
	public String[] getAllObjectsCompilationLog() throws OmeaException {
		final Object result = CallCases.query(getConnection(), "palio.compiler", null).call();
		// The server reports failures by returning a Throwable as the result, so it is rethrown
		// here wrapped in an OmeaException; the same pattern repeats in the methods below.
		if(result instanceof Throwable) { throw new OmeaException((Throwable) result); }
		return (String[]) result;
	}
	
	public String[] getCompilationLog(String fullCode) throws OmeaException {
		final Object result = CallCases.query(getConnection(), "palio.compiler", fullCode).call();
		if(result instanceof Throwable) { throw new OmeaException((Throwable) result); }
		return (String[]) result;
	}
	
	//executor calls
	
	public String getExecutionResult(Long objectId) throws OmeaException {
		final Object result = CallCases.query(getConnection(), "palio.executor", objectId).call();
		if(result instanceof Throwable) { throw new OmeaException((Throwable) result); }
		return (String) result;
	}
	
	/**
	 * Only sends a one-way message; the result arrives later through the executionResults
	 * consumer, which logs it.
	 */
	public void startExecution(Long objectId) throws OmeaException {
		DesignerLogger.getLogger("solvitix.services.executor").log(
			Level.INFO,
			Language.getText("objects.executor.background-execution-started", objectId.toString())
		);
		CallCases.message(getConnection(), "palio.executor", new Object[] { objectId }).call();
	}
	
	//versioner calls
	
	public void startVersionFileCreation(Long version, Long diffVersion, String name) throws OmeaException {
		// The first array element selects the versioner-files action; the outcome is reported
		// through the versionerResults consumer.
		CallCases.message(getConnection(), "palio.versioner-files", new Object[] { "palio.versioner-files.create", version, diffVersion }).call();
	}
	
	public void dropVersionFile(Long versionFile) throws OmeaException {
		CallCases.message(getConnection(), "palio.versioner-files", new Object[] { "palio.versioner-files.drop", versionFile }).call();
	}
	
	public void executeVersionFile(Long versionFile, String[] options) throws OmeaException {
		CallCases.message(getConnection(), "palio.versioner-files", new Object[] { "palio.versioner-files.execute", versionFile, options }).call();
	}
	
	public void executeSourceVersionFile(Long versionFile, String[] options) throws OmeaException {
		CallCases.message(getConnection(), "palio.versioner-files", new Object[] { "palio.versioner-files.source-execute", versionFile, options }).call();
	}
	
	//admin calls
	
	public Long createDesignerUser(String login, String firstName, String lastName, String password, String description) throws OmeaException {
		// Returns the id of the created designer user.
		final Object result = CallCases.query(getConnection(), "palio.admin-users", new Object [] {
			"palio.admin-users.create",
			login,
			firstName,
			lastName,
			password,
			description
		}).call();
		if(result instanceof Throwable) { throw new OmeaException((Throwable) result); }
		return (Long) result;
	}
	
	//common calls
	
	public void changeUserPassword(String login, String oldPassword, String newPassword) throws OmeaException {
		// Identifies the user by login and the current source's instance only; the remaining
		// DesignerUser fields are null.
		final Object result = CallCases.query(getConnection(), "palio.commons", new Object[] {
			ServiceCenter.COMMONS_PASSWD, new DesignerUser(null, login, source.getInstance(), null, null), oldPassword, newPassword
		}).call();
		if(result instanceof Throwable) { throw new OmeaException((Throwable) result); }
		// The confirmation check runs only when Java assertions are enabled.
		assert CallParts.CONFIRMATION.equals(result);
	}
	
	//connector calls
	
	public Map<String, String> getConnectors() throws OmeaException {
		// Passing the service name as the argument asks for the map of available connectors.
		final Object result = CallCases.query(getConnection(), "palio.connectors", "palio.connectors").call();
		if(result instanceof Throwable) { throw new OmeaException((Throwable) result); }
		return (Map<String, String>) result;
	}
	
	public SQLConnector.QueryResult executeSQLquery(
		String connector,
		String query,
		long offset, int numberOfRecords
	) throws OmeaException {
		// offset and numberOfRecords select the page of rows to return from the query.
		final Object result = CallCases.query(getConnection(), "palio.connectors", new Object[] { connector, query, offset, numberOfRecords }).call();
		if(result instanceof Throwable) { throw new OmeaException((Throwable) result); }
		return (SQLConnector.QueryResult) result;
	}
	
}
