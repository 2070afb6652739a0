/*
 * Drives the console and version modules through the UI against a live server. @BeforeAll starts
 * the designer services and the instance, seeds a user with the designer and versioner roles and
 * two objects tagged 'as made', then logs in through the login dialog; @AfterAll closes the
 * sessions, stops the service and deletes the seed. The tests run in @Order because later ones use
 * what earlier ones leave: the version and file made by the second test are read by the third and
 * dropped by the fourth. Executing a file is detected by changing an object's tag and waiting for
 * the import to set it back.
 */
package solvitix.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solvitix.ClientFixture.answer;
import static solvitix.ClientFixture.click;
import static solvitix.ClientFixture.components;
import static solvitix.ClientFixture.onEdt;
import static solvitix.ClientFixture.pause;
import static solvitix.ClientFixture.waitFor;
import static solvitix.ClientFixture.window;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import palio.Instance;
import palio.application.log.CommonsLogger;
import palio.application.session.WorkspaceManager;
import palio.connectors.SQLConnector;
import palio.listeners.DesignerService;
import palio.services.designer.DesignerServices;
import palio.services.portal.PortalExportProcess;
import palio.services.portal.agents.VersionerMetaData;
import palio.util.Passwords;

import solvitix.Application;
import solvitix.ClientFixture;
import solvitix.main.MainFrame;
import solvitix.main.Navigation;
import torn.prefs.Preferences;
import torn.stdframe.LoginDialog;

/**
 * The SQL console, the version manager with the portal-file upload and the version source manager of a
 * designer with the versioner role, on the designer services of the instance "versionstest" started in this JVM on
 * a free port; the instance's versioner source is itself. Test data: objects "VERSIONS_*", version "versions-v1".
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConsoleAndVersionsTest {

    /**
     * The fields are set once in startServer and shared by every test and by cleanUp.
     */
    private static final String INSTANCE = "versionstest";
    private static Instance instance;
    private static DesignerService service;
    private static SQLConnector db;

    @BeforeAll
    static void startServer() throws Exception {
        int port = ClientFixture.freePort();
        service = ClientFixture.startDesignerServices(port);
        // The versioner source URL uses the same port and instance name, and the seeded login and
        // password, so version data is read back through the services just started.
        instance = ClientFixture.startInstance(INSTANCE, "versionsadmin", "adminpw", "<versioner><source url=\"versions-versioner@localhost:"
            + port + "/" + INSTANCE + "\"><password>pw</password></source></versioner>");
        db = (SQLConnector) instance.getPalioConnector();
        // cleanUp runs before seeding as well, so rows left by an aborted earlier run don't end up
        // seeded twice.
        cleanUp();
        Long user = db.getSequence("DS_USERS_S");
        // The password is stored masked by the instance's own scheme, so the login below with 'pw'
        // matches it.
        db.write("insert into DS_USERS (ID, LOGIN, FIRST_NAME, PASSWORD, LOCKED) values (?, 'versions-versioner', 'Test', ?, 'N')",
            new Object[] { user, Passwords.maskPassword("pw", instance) });
        for (String role : new String[] { "designer", "versioner" })
            db.write("insert into DS_ROLES values (?, ?, ?)", new Object[] { db.getSequence("DS_ROLES_S"), user, role });
        for (String code : new String[] { "VERSIONS_A", "VERSIONS_B" })
            db.write("insert into P_OBJECTS (ID, NAME, CODE, TAG, COMPRESSION) values (?, ?, ?, 'as made', 'N')",
                new Object[] { db.getSequence("P_OBJECTS_S"), code, code });
        ClientFixture.start();
        // openSession is queued with invokeLater rather than run and awaited, so the test thread
        // stays free to fill in the login dialog it shows.
        SwingUtilities.invokeLater(() -> Application.openSession("localhost", port, INSTANCE));
        LoginDialog dialog = (LoginDialog) window("Login : ");
        onEdt(() -> { dialog.setLogin("versions-versioner"); dialog.setPassword("pw"); return null; });
        click(dialog, "OK");
        // Login is complete only once an active session exists and reports being connected.
        waitFor(() -> WorkspaceManager.getActiveSession() != null && WorkspaceManager.getActiveSession().isConnected());
    }

    @AfterAll
    static void stopServer() throws Exception {
        // Sessions are closed on the event thread before the service they talk to is stopped.
        onEdt(WorkspaceManager::closeAll);
        service.close();
        cleanUp();
    }

    private static void cleanUp() throws Exception {
        // Deletes in dependency order: roles before their user, and version files before their
        // version. In LIKE, '_' matches any one character, so 'VERSIONS_%' matches more than the
        // literal prefix.
        db.write("delete from DS_ROLES where DS_USER_ID in (select ID from DS_USERS where LOGIN = 'versions-versioner')");
        db.write("delete from DS_USERS where LOGIN = 'versions-versioner'");
        db.write("delete from P_OBJECTS where CODE like 'VERSIONS_%'");
        db.write("delete from DS_VERSION_FILES where VERSION_ID in (select ID from DS_VERSIONS where NAME = 'versions-v1')");
        db.write("delete from DS_VERSIONS where NAME = 'versions-v1'");
    }

    /** Opens the module by its button; gives its window. */
    private static Container module(String title) {
        // Clicking the module's button opens it; the window is found by polling the main frame's
        // internal frames for a showing one with the title, and the last match wins.
        click(MainFrame.getInstance().getContentPane(), title);
        // A one-element array lets the polling lambda hand the match out.
        Container[] frame = new Container[1];
        waitFor(() -> {
            for (JInternalFrame f : components(MainFrame.getInstance().getContentPane(), JInternalFrame.class))
                if (f.isShowing() && title.equals(f.getTitle()))
                    frame[0] = f;
            return frame[0] != null;
        });
        return frame[0];
    }

    /** Waits for the object of the code to get its tag as made back. */
    private static void awaitTagAsMade(String code) throws Exception {
        String tag = null;
        // Polls up to 100 times at 100 ms, about 10 s. The tag is read and assigned inside the
        // condition, so after the loop it holds the last value read, and the assertion reports it
        // if the wait ran out.
        for (int i = 0; i < 100 && !"as made".equals(tag = (String) db.readLine("select TAG from P_OBJECTS where CODE = ?",
                new Object[] { code })[0]); i++)
            pause(100);
        assertEquals("as made", tag);
    }

    /** Executes the first file of the list with no import options over a change of VERSIONS_A, which is undone. */
    private static void executeFirstFile(Container frame, JList<?> files) throws Exception {
        // Setting the tag to 'changed' first means only a real execution of the file, restoring
        // 'as made', ends the wait.
        db.write("update P_OBJECTS set TAG = 'changed' where CODE = 'VERSIONS_A'");
        onEdt(() -> { files.setSelectedIndex(0); return null; });
        click(frame, "Execute the version file");
        click(window("Import options"), "OK");
        awaitTagAsMade("VERSIONS_A");
    }

    private static void runStatement(JEditorPane editor, String statement) {
        onEdt(() -> {
            editor.setText(statement);
            // A Ctrl+Enter key press dispatched to the editor is what runs the statement in the
            // console.
            editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
                InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
    }

    @Test
    @Order(1)
    void consoleRunsStatementsOfAConnectorAndShowsTheErrorOfABadOne() {
        Container frame = module("Connectors");
        // Opens two connector tabs. Each New connector shows a popup list whose first item is
        // picked with Enter, and the loop waits until the number of editors equals the tab count.
        for (int tab = 1; tab <= 2; tab++) {
            click(frame, "New connector");
            JList<?>[] popup = new JList<?>[1];
            // Any showing JList in any window is taken as the popup.
            waitFor(() -> {
                for (java.awt.Window w : java.awt.Window.getWindows())
                    for (JList<?> l : components(w, JList.class))
                        if (l.isShowing())
                            popup[0] = l;
                return popup[0] != null;
            });
            JList<?> list = popup[0];
            onEdt(() -> {
                list.setSelectedIndex(0);
                list.dispatchEvent(new KeyEvent(list, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
                return null;
            });
            // tab is copied to a local that doesn't change, so the lambda can use it.
            int tabs = tab;
            waitFor(() -> components(frame, JEditorPane.class).size() == tabs);
        }
        JEditorPane editor = components(frame, JEditorPane.class).get(0);
        JTable table = components(frame, JTable.class).get(0);
        boolean[] modelSetOffTheEventThread = new boolean[1];
        // The listener is added on the event thread and ORs into the flag, so a single change of
        // the model made off the event thread stays recorded.
        onEdt(() -> { table.addPropertyChangeListener("model", e -> modelSetOffTheEventThread[0] |= !SwingUtilities.isEventDispatchThread()); return null; });
        runStatement(editor, "select ID, CODE from P_OBJECTS where CODE like 'VERSIONS%' order by ID");
        waitFor(() -> table.getRowCount() == 2);
        assertFalse(modelSetOffTheEventThread[0], "the result is shown on the event thread");
        assertEquals("VERSIONS_B", onEdt(() -> table.getValueAt(1, 1)));
        // Column names come back in lower case: CODE is shown as 'code'.
        assertEquals("code", onEdt(() -> table.getColumnName(1)));
        // Reads the foreground colour of the first character, which belongs to the keyword
        // 'select'.
        Callable<Color> keyword = () -> StyleConstants.getForeground(
            ((StyledDocument) editor.getDocument()).getCharacterElement(0).getAttributes());
        assertEquals(Color.decode("#000080"), onEdt(keyword));
        Preferences syntax = Preferences.getGlobalInstance().node("/gui/editor/text-appeareance/syntax");
        // Changing the keyword preference must recolour the open editor at once; the value is put
        // back afterwards for the steps that follow.
        onEdt(() -> { syntax.put("keyword", "#ff0000"); return null; });
        assertEquals(Color.RED, onEdt(keyword), "the colour follows the preference");
        onEdt(() -> { syntax.put("keyword", "#000080"); return null; });

        // A misspelt statement must raise an Error dialog starting with the failure text, and a
        // valid statement run after it must still replace the result.
        runStatement(editor, "selec ID from P_OBJECTS");
        assertTrue(answer("Error", "OK").startsWith("The SQL query failed\n"));
        runStatement(editor, "select NAME from P_OBJECTS where CODE = 'VERSIONS_A'");
        waitFor(() -> table.getRowCount() == 1 && "name".equals(table.getColumnName(0)));
    }

    @Test
    @Order(2)
    void versionFileIsCreatedAndExecuted() throws Exception {
        Container frame = module("Versions");
        // A version named versions-v1 is created, and the first list must show a selection before
        // a file can be created into the second list.
        click(frame, "New version");
        Container form = window("New version");
        onEdt(() -> { components(form, JTextField.class).get(0).setText("versions-v1"); return null; });
        click(form, "OK");
        JList<?> files = components(frame, JList.class).get(1);
        waitFor(() -> components(frame, JList.class).get(0).getSelectedValue() != null);
        click(frame, "Create a version file");
        waitFor(() -> files.getModel().getSize() == 1);
        executeFirstFile(frame, files);
    }

    @Test
    @Order(3)
    void sourceVersionFileIsExecuted() throws Exception {
        Container frame = module("Source versions");
        JList<?> files = components(frame, JList.class).get(1);
        Long version = (Long) db.readLine("select ID from DS_VERSIONS where NAME = 'versions-v1'")[0];
        // showItem picks the version by the object id that the versioner metadata builds from its
        // database id; the file made by the previous test must appear.
        onEdt(() -> { Navigation.showItem("VERSION_SOURCE_MANAGER", VersionerMetaData.versions().getObjectId(version)); return null; });
        waitFor(() -> files.getModel().getSize() == 1);
        executeFirstFile(frame, files);
    }

    @Test
    @Order(4)
    void versionFileIsDropped() {
        Container frame = module("Versions");
        JList<?> files = components(frame, JList.class).get(1);
        onEdt(() -> { files.setSelectedIndex(0); return null; });
        // Dropping asks for confirmation, and answering Yes must empty the file list.
        click(frame, "Drop the version file");
        answer("Question", "Yes");
        waitFor(() -> files.getModel().getSize() == 0);
    }

    /** Uploads the file from the version manager's tool bar with no import options. */
    private static void upload(File file) {
        click(module("Versions"), "Upload and execute a portal file");
        JFileChooser chooser = components(window("Open"), JFileChooser.class).get(0);
        // Setting the file and approving the chooser does what the user's choice would.
        onEdt(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); return null; });
        click(window("Import options"), "OK");
    }

    @Test
    @Order(5)
    void portalFileIsUploadedAndExecuted() throws Exception {
        // A real portal file is exported from the instance itself, then VERSIONS_B's tag is
        // changed, so its execution shows as the tag coming back. The log history is also searched
        // for the success message at or after the upload's start time.
        File zip = PortalExportProcess.doExport(DesignerServices.getPalioDesignerServer(instance), "versions-portal", null);
        db.write("update P_OBJECTS set TAG = 'changed' where CODE = 'VERSIONS_B'");
        Date start = new Date();
        upload(zip);
        awaitTagAsMade("VERSIONS_B");
        waitFor(() -> CommonsLogger.getHistory().stream().anyMatch(r -> r.getMillis() >= start.getTime()
            && "The portal file was executed".equals(r.getMessage())));
        zip.delete();
    }

    @Test
    @Order(6)
    void fileThatIsNotAPortalIsReportedFailed() throws Exception {
        // A temporary file of plain text with a .zip name must fail, with an Error dialog starting
        // with the failure text.
        File file = File.createTempFile("not-a-portal", ".zip");
        Files.write(file.toPath(), "not a zip".getBytes());
        upload(file);
        assertTrue(answer("Error", "OK").startsWith("The portal file failed\n"));
        file.delete();
    }
}
