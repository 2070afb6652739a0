/*
 * Test support that starts the SolviTix client once per JVM and drives it like a user: it starts
 * instances and designer services, creates and deletes designer users, logs in through the login
 * dialog, finds windows, buttons and option panes, and presses buttons. The home and preference
 * directories are set in the static initializer before any test can start the client. Swing state
 * is read and changed only through onEdt, and waiting is done by polling with pause on the calling
 * thread. Because invokeAndWait fails on the event thread, these helpers must be called from a
 * test thread.
 */
package solvitix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import palio.Instance;
import palio.application.session.WorkspaceManager;
import palio.application.util.BOLikeContext;
import palio.config.InstancesConfiguration;
import palio.listeners.DesignerService;

import solvitix.project.Session;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.queries.Queries;
import torn.stdframe.LoginDialog;

/**
 * The client the tests drive: started once per test JVM as Main starts it (on a display: Xvfb in CI),
 * with its home and the user's java.util.prefs in a temporary directory.
 */
public final class ClientFixture {

    public static final java.io.File DIR;

    static {
        try {
            DIR = Files.createTempDirectory("solvitix-test").toFile();
        } catch (IOException ex) {
            // If the directory cannot be created, class initialization fails and every later use
            // of the class fails too.
            throw new ExceptionInInitializerError(ex);
        }
        // Both properties are set before any test can call start, which puts the client's home and
        // the user's java.util.prefs inside the temporary directory.
        System.setProperty("palio.application.home", new java.io.File(DIR, "home").getPath());
        System.setProperty("java.util.prefs.userRoot", new java.io.File(DIR, "prefs").getPath());
    }

    private static boolean started;

    /**
     * Being synchronized with the started flag means only the first call initializes and starts
     * the Application on the event thread; later calls return at once.
     */
    public static synchronized void start() {
        if (!started) {
            onEdt(() -> {
                Application.init();
                Application.start();
                return null;
            });
            started = true;
        }
    }

    public static int freePort() throws IOException {
        // Port 0 lets the operating system pick a free port, but the socket is closed before
        // returning, so the port is only likely to be free when the caller binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the instance on the test database with its admin and the further elements of its configuration. */
    public static Instance startInstance(String name, String admin, String password, String more) throws Exception {
        // The database URL comes from the palio.test.url property, with a local PostgreSQL
        // database as the default; admin, password and more are pasted into the XML as they are,
        // so they must be valid inside it.
        String config = "<instance><connector name=\"palio\" url=\"" + System.getProperty("palio.test.url",
            "jdbc:postgresql://localhost:5432/palio") + "\"><user>palio</user><password>palio</password></connector>"
            + "<admin user=\"" + admin + "\" password=\"" + password + "\"/>" + more + "</instance>";
        InstancesConfiguration.startInstanceFromDOM(DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(config.getBytes("UTF-8"))).getDocumentElement(), name, "test");
        Instance instance = null;
        // Polls up to 300 times at 100 ms, about 30 s, until the instance exists and accepts the
        // admin; nothing fails on timeout, so the result may be null or may not yet accept the
        // admin.
        for (int i = 0; i < 300 && ((instance = Instance.getInstance(name)) == null || !instance.isAdminUser(admin, password)); i++)
            pause(100);
        return instance;
    }

    /** Starts the designer services in this JVM on the port. */
    public static DesignerService startDesignerServices(int port) throws Exception {
        Properties properties = new Properties();
        properties.setProperty("port", Integer.toString(port));
        return new DesignerService("designer", properties);
    }

    /** Deletes the designer users of the instance whose logins are like the pattern, with their roles, types and history. */
    public static void deleteDesigners(String instance, String pattern) throws Exception {
        // The other tables find the users through this subquery on DS_USERS, so their rows are
        // deleted first and DS_USERS last; the pattern is an SQL LIKE pattern pasted in as it is.
        String users = "(select ID from DS_USERS where LOGIN like '" + pattern + "')";
        for (String delete : new String[] { "DS_ROLES where DS_USER_ID in " + users, "DS_HISTORY where USER_ID in " + users,
                "DS_USERS_TYPES where DS_USER_ID in " + users, "DS_USERS where LOGIN like '" + pattern + "'" })
            Instance.getInstance(instance).getPalioConnector().write("delete from " + delete);
    }

    /** Logs in at the login dialog; returns the active session once it has started. */
    public static Session logIn(String login, String password) {
        // Waits up to 20 s for a showing window whose title contains "Login : ".
        LoginDialog dialog = (LoginDialog) window("Login : ");
        onEdt(() -> { dialog.setLogin(login); dialog.setPassword(password); return null; });
        click(dialog, "OK");
        // Polls up to 10 s until the active session's default login is this login; on timeout the
        // returned session may be null or belong to another user.
        for (int i = 0; i < 100 && (WorkspaceManager.getActiveSession() == null
                || !login.equals(WorkspaceManager.getActiveSession().getSource().getDefaultLogin())); i++)
            pause(100);
        return (Session) WorkspaceManager.getActiveSession();
    }

    /** The admin creates the designer user "firstName Designer" with the role "designer". */
    public static void createDesigner(Session admin, String login, String firstName, String password) throws Exception {
        // The user is created through the admin's session first, and only then is a
        // "designer-roles" object pointing to the new user's id made and committed in the shared
        // local context on the event thread.
        Long id = admin.createDesignerUser(login, firstName, "Designer", password, "test");
        onEdt(() -> {
            BOLikeContext context = admin.palio().sharedLocalContext();
            OmeaObject role = context.newTransitoryObject(Queries.all(admin.palio().pool("designer-roles")));
            role.makePermanent();
            role.setReference("user", ((SimplePool) admin.palio().pool("designer-users")).getObjectId(id));
            role.setAttribute("systemId", "designer");
            context.commitChanges();
            return null;
        });
    }

    /** Waits (up to 15 s) until the condition holds on the event thread; fails if it does not. */
    public static void waitFor(Callable<Boolean> condition) {
        // Checks on the event thread up to 150 times with 100 ms pauses, then once more for the
        // assertion, so a condition that becomes true at the last moment still passes.
        for (int i = 0; i < 150 && !onEdt(condition); i++)
            pause(100);
        assertTrue(onEdt(condition));
    }

    public static <T> T onEdt(Callable<T> task) {
        // The result leaves the lambda through a list because the lambda can only capture
        // effectively final locals.
        List<Object> result = new ArrayList<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.add(task.call());
                } catch (Exception ex) {
                    // Checked exceptions from the task are wrapped here, and invokeAndWait's own
                    // exceptions are wrapped below, so callers see only unchecked exceptions.
                    throw new RuntimeException(ex);
                }
            });
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        @SuppressWarnings("unchecked") T value = (T) result.get(0);
        return value;
    }

    static String title(Window w) {
        // Only frames and dialogs have titles; other windows yield null and the searches skip
        // them.
        return w instanceof Frame ? ((Frame) w).getTitle() : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
    }

    /** Waits (up to 20 s) for a showing window whose title contains the text. */
    public static Window window(String title) {
        return window(title, false);
    }

    /**
     * With exactly set, the whole title must match, so answer does not pick a different dialog
     * whose title only contains the text. Polls 200 times at 100 ms, then fails with an
     * AssertionError.
     */
    private static Window window(String title, boolean exactly) {
        for (int i = 0; i < 200; i++) {
            Window found = onEdt(() -> {
                for (Window w : Window.getWindows())
                    if (w.isShowing() && title(w) != null && (exactly ? title(w).equals(title) : title(w).contains(title)))
                        return w;
                return null;
            });
            if (found != null)
                return found;
            pause(100);
        }
        throw new AssertionError("no window " + title);
    }

    public static boolean isShowing(String title) {
        return onEdt(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && title(w) != null && title(w).contains(title))
                    return true;
            return false;
        });
    }

    /** The message of the option pane in the showing dialog of the title, after which the button is pressed. */
    public static String answer(String title, String button) {
        Window dialog = window(title, true);
        // The first JOptionPane in the dialog supplies the message, and it is read before the
        // click closes the dialog.
        String message = onEdt(() -> String.valueOf(components(dialog, JOptionPane.class).get(0).getMessage()));
        click(dialog, button);
        return message;
    }

    public static <T> List<T> components(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (java.awt.Component c : container.getComponents()) {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Container)
                found.addAll(components((Container) c, type));
        }
        return found;
    }

    /** Presses (later, on the event thread) the showing button of the text or tool tip. */
    public static void click(Container container, String text) {
        AbstractButton button = onEdt(() -> {
            for (AbstractButton b : components(container, AbstractButton.class))
                if (b.isShowing() && (text.equals(b.getText()) || text.equals(b.getToolTipText())))
                    return b;
            throw new AssertionError("no button " + text);
        });
        // The click is queued with invokeLater instead of being run through onEdt, so a modal
        // dialog it opens cannot block the test thread; the 200 ms pause gives the click time to
        // run.
        SwingUtilities.invokeLater(button::doClick);
        pause(200);
    }

    public static List<String> buttonTexts(Container container) {
        return onEdt(() -> {
            List<String> texts = new ArrayList<>();
            for (AbstractButton b : components(container, AbstractButton.class))
                if (b.isShowing())
                    texts.add(b.getText());
            return texts;
        });
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            // The interrupt flag is set again so callers can still see it; the pause just ends
            // early.
            Thread.currentThread().interrupt();
        }
    }
}
