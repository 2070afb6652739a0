/*
 * Runs ordered tests against designer services started in this JVM on a free port for one
 * instance: the admin logs in through the new-connection dialog, creates a designer who logs in,
 * changes his password, and is disconnected and reconnected. The static admin and designer
 * sessions carry from one test to the next, so the tests must run in their @Order sequence.
 * Designers whose logins match "sessions-%" are deleted before and after the class, so each run
 * starts without them. Dialogs are found and answered by title through the fixture's window, click
 * and answer helpers.
 */
package solvitix.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solvitix.ClientFixture.answer;
import static solvitix.ClientFixture.buttonTexts;
import static solvitix.ClientFixture.click;
import static solvitix.ClientFixture.components;
import static solvitix.ClientFixture.isShowing;
import static solvitix.ClientFixture.logIn;
import static solvitix.ClientFixture.onEdt;
import static solvitix.ClientFixture.pause;
import static solvitix.ClientFixture.window;

import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import palio.application.session.WorkspaceManager;
import palio.listeners.DesignerService;

import solvitix.Application;
import solvitix.ClientFixture;
import solvitix.main.MainFrame;
import solvitix.main.Navigation;
import solvitix.modules.start.SessionsPane;
import torn.debug.BugReport;
import torn.stdframe.LoginDialog;

/**
 * Sessions of the client with the designer services of the instance "sessionstest" (on the local PostgreSQL
 * repository), started in this JVM on a free port. Test users: logins "sessions-*".
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SessionsTest {

    /**
     * Instance name used to start the instance, to open sessions, in the expected titles and
     * messages, and when deleting test designers.
     */
    private static final String INSTANCE = "sessionstest";
    private static int port;
    private static DesignerService service;
    /**
     * admin is set by the first test and designer by the second; later tests reuse them.
     */
    private static Session admin, designer;

    @BeforeAll
    static void startServer() throws Exception {
        // The server side is started and cleaned before the client fixture starts.
        port = ClientFixture.freePort();
        ClientFixture.startInstance(INSTANCE, "sessionsadmin", "adminpw", "");
        service = ClientFixture.startDesignerServices(port);
        cleanUp();
        ClientFixture.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        // Closes every open session on the EDT before the services stop.
        onEdt(WorkspaceManager::closeAll);
        service.close();
        cleanUp();
    }

    private static void cleanUp() throws Exception {
        // Deletes the designers whose logins match the pattern, which covers every login these
        // tests create.
        ClientFixture.deleteDesigners(INSTANCE, "sessions-%");
    }

    /**
     * Texts of the main window's buttons, i.e. the modules offered to the active session.
     */
    private static List<String> moduleButtons() {
        return buttonTexts(MainFrame.getInstance().getContentPane());
    }

    @Test
    @Order(1)
    void adminLogsInFromTheServersTabAfterAWrongPassword() {
        // Shown later on the EDT so this thread can go on to find the dialog by its title and fill
        // it.
        SwingUtilities.invokeLater(SessionsPane::showNewConnectionDialog);
        java.awt.Window dialog = window("New connection");
        onEdt(() -> {
            // Second tab; its text fields are filled in order as host, port, instance and login.
            components(dialog, JTabbedPane.class).get(0).setSelectedIndex(1);
            List<JTextField> fields = components(dialog, JTextField.class);
            fields.get(0).setText("localhost");
            fields.get(1).setText(Integer.toString(port));
            fields.get(2).setText(INSTANCE);
            fields.get(3).setText("sessionsadmin");
            return null;
        });
        click(dialog, "Connect");
        LoginDialog login = (LoginDialog) window("Login : ");
        assertEquals("sessionsadmin", onEdt(login::getLogin));
        onEdt(() -> { login.setPassword("wrong"); return null; });
        click(login, "OK");
        // A wrong password is reported with the login, and the login dialog stays up for another
        // try.
        assertEquals("Cannot start the session\nWrong login or password: sessionsadmin", answer("Error", "OK"));
        assertTrue(isShowing("Login : "));

        // The title then ends with "[login@host:port/instance]", e.g. "[sessionsadmin@localhost:"
        // + port + "/sessionstest]".
        admin = logIn("sessionsadmin", "adminpw");
        assertTrue(admin.isAdminUser());
        assertFalse(isShowing("New connection"));
        assertTrue(MainFrame.getInstance().getTitle().endsWith("[sessionsadmin@localhost:" + port + "/" + INSTANCE + "]"));
        assertTrue(moduleButtons().containsAll(Arrays.asList("Designer users", "Sessions", "Preferences")));
        assertFalse(moduleButtons().contains("Objects"));
    }

    @Test
    @Order(2)
    void designerMadeByTheAdminLogsInAndSessionsSwitch() throws Exception {
        // The designer is created through the admin session, then a second session is opened to
        // the same instance.
        ClientFixture.createDesigner(admin, "sessions-designer", "First", "pw1");
        SwingUtilities.invokeLater(() -> Application.openSession("localhost", port, INSTANCE));
        designer = logIn("sessions-designer", "pw1");
        assertEquals("First Designer", designer.getUserName());
        assertTrue(moduleButtons().containsAll(Arrays.asList("Processes", "Objects", "Tasks", "Connectors")));
        assertFalse(moduleButtons().contains("Designer users"));

        // Switching the active context swaps the module buttons to those of that session.
        onEdt(() -> { WorkspaceManager.setActiveContext(admin); return null; });
        assertTrue(moduleButtons().contains("Designer users"));
        assertFalse(moduleButtons().contains("Objects"));
        onEdt(() -> { WorkspaceManager.setActiveContext(designer); return null; });
        assertTrue(moduleButtons().contains("Objects"));

        // The button is placed at (40, 10) with height 20 in a null-layout panel and never shown;
        // the frame is expected at x 40, y 10 + 20 = 30, just below it.
        JPanel bar = new JPanel(null);
        JButton button = new JButton("Sessions");
        button.setBounds(40, 10, 80, 20);
        bar.add(button);
        Point location = onEdt(() -> { // asked again while shown: the window system may move a window it maps
            SessionsPane.getSessionsAction().actionPerformed(new ActionEvent(button, 0, null));
            SessionsPane.getSessionsAction().actionPerformed(new ActionEvent(button, 0, null));
            Point shown = null;
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w instanceof JFrame && w.isShowing() && "Sessions".equals(((JFrame) w).getTitle())) {
                    shown = w.getLocation();
                    // Hides the frame so it does not stay open for the later tests.
                    w.setVisible(false);
                }
            return shown;
        });
        assertEquals(new Point(40, 30), location, "the sessions are listed below the button");
    }

    @Test
    @Order(3)
    void designerChangesHisPasswordAndLogsInWithTheNewOne() {
        SwingUtilities.invokeLater(() -> UserManager.changePassword(designer));
        java.awt.Window frame = window("Change password");
        onEdt(() -> {
            List<JPasswordField> fields = components(frame, JPasswordField.class);
            // Fields in order: old password, new password, its repetition.
            fields.get(0).setText("wrong");
            fields.get(1).setText("pw2");
            fields.get(2).setText("pw2");
            return null;
        });
        click(frame, "OK");
        assertTrue(answer("Error", "OK").contains("password"), "the old password is checked");
        onEdt(() -> { components(frame, JPasswordField.class).get(0).setText("pw1"); return null; });
        click(frame, "OK");
        // Waits up to 50 × 100 ms, about five seconds, for the frame to close after the accepted
        // change.
        for (int i = 0; i < 50 && isShowing("Change password"); i++)
            pause(100);
        assertFalse(isShowing("Change password"));

        SwingUtilities.invokeLater(() -> Application.openSession("localhost", port, INSTANCE));
        LoginDialog login = (LoginDialog) window("Login : ");
        onEdt(() -> { login.setLogin("sessions-designer"); login.setPassword("pw1"); return null; });
        click(login, "OK");
        // The old password pw1 is refused after the change, and pw2 opens a new connected session
        // distinct from designer.
        assertTrue(answer("Error", "OK").endsWith("Wrong login or password: sessions-designer"));
        Session again = logIn("sessions-designer", "pw2");
        assertTrue(again != designer && again.isConnected());
    }

    @Test
    @Order(4)
    void hotKeyAsksForAnIdAndOnlyNavigableModulesShowItems() {
        // Brings the main frame forward and waits up to about five seconds for a focus owner,
        // which receives the posted key event.
        java.awt.Component owner = onEdt(() -> {
            MainFrame.getInstance().toFront();
            MainFrame.getInstance().requestFocus();
            return null;
        });
        for (int i = 0; i < 50 && (owner = onEdt(() -> KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner())) == null; i++)
            pause(100);
        java.awt.Component target = owner;
        // Ctrl+M posted to the system event queue opens the "Media ID:" prompt, which is
        // cancelled.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED,
            System.currentTimeMillis(), KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_M, 'm'));
        click(window("Media ID:"), "Cancel");

        // Showing an item of a module that is not navigable throws; BugReport.getSourceCause
        // reaches the exception carrying the message.
        RuntimeException error = assertThrows(RuntimeException.class,
            () -> onEdt(() -> { Navigation.showItem("PROJECT_MANAGER", null); return null; }));
        assertEquals("Module not navigable : PROJECT_MANAGER", BugReport.getSourceCause(error).getMessage());
    }

    @Test
    @Order(5)
    void sessionIsRefreshedDisconnectedWithConfirmAndOpenedAgain() {
        onEdt(() -> { designer.refreshData(); return null; });
        assertTrue(designer.palio().isConnected());

        SwingUtilities.invokeLater(() -> Application.closeSessionWithConfirm(null, designer));
        // Answering No keeps the session connected; the second request answered Yes disconnects
        // it, waited on for up to about five seconds.
        assertEquals("Disconnect the session sessions-designer@localhost:" + port + "/" + INSTANCE + "?", answer("Question", "No"));
        assertTrue(designer.isConnected());
        SwingUtilities.invokeLater(() -> Application.closeSessionWithConfirm(null, designer));
        answer("Question", "Yes");
        for (int i = 0; i < 50 && designer.isConnected(); i++)
            pause(100);
        assertFalse(designer.isConnected());

        // Logs the same session object on again with the password set in the third test.
        SwingUtilities.invokeLater(designer::startLogon);
        LoginDialog login = (LoginDialog) window("Login : ");
        onEdt(() -> { login.setPassword("pw2"); return null; });
        click(login, "OK");
        for (int i = 0; i < 50 && !designer.isConnected(); i++)
            pause(100);
        assertTrue(designer.isConnected());
    }
}
