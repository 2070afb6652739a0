/*
 * Exercises the managers through the UI against a live server. @BeforeAll starts the instance and
 * the designer services, clears earlier test data, and logs in an admin; once the admin has
 * created a designer user, that user is logged in as a second session. Tests set up data through a
 * session's shared context (create) or by driving forms, and they check the database with rows,
 * which polls until the rows match instead of reading once. field, type and choose find controls
 * by their label text, and each test opens and closes the modules it uses on the shared main
 * frame, in the order @Order gives.
 */
package solvitix.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solvitix.ClientFixture.answer;
import static solvitix.ClientFixture.click;
import static solvitix.ClientFixture.components;
import static solvitix.ClientFixture.logIn;
import static solvitix.ClientFixture.onEdt;
import static solvitix.ClientFixture.pause;
import static solvitix.ClientFixture.window;

import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import palio.Instance;
import palio.application.session.WorkspaceManager;
import palio.application.util.BOLikeContext;
import palio.connectors.SQLConnector;
import palio.listeners.DesignerService;

import solvitix.Application;
import solvitix.ClientFixture;
import solvitix.main.MainFrame;
import solvitix.main.ModuleManager;
import solvitix.main.Navigation;
import solvitix.project.Session;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.queries.Queries;

/**
 * The managers of the client with the designer services of the instance "managerstest" (on the local PostgreSQL
 * repository), started in this JVM on a free port. Test users and objects: names "managers-*", and the designer
 * user "ctester".
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ManagersTest {

    private static final String INSTANCE = "managerstest";
    private static int port;
    private static DesignerService service;
    /**
     * Two sessions stay open side by side; open() makes one of them active before opening a module
     * for it.
     */
    private static Session admin, designer;

    @BeforeAll
    static void startServer() throws Exception {
        port = ClientFixture.freePort();
        ClientFixture.startInstance(INSTANCE, "managersadmin", "adminpw", "");
        service = ClientFixture.startDesignerServices(port);
        cleanUp();
        ClientFixture.start();
        // Each openSession is queued on the event thread, so the test thread can answer its login
        // dialog through logIn.
        SwingUtilities.invokeLater(() -> Application.openSession("localhost", port, INSTANCE));
        admin = logIn("managersadmin", "adminpw");
        // The designer is created by the admin session before it can log in.
        ClientFixture.createDesigner(admin, "managers-designer", "Test", "pw");
        SwingUtilities.invokeLater(() -> Application.openSession("localhost", port, INSTANCE));
        designer = logIn("managers-designer", "pw");
    }

    @AfterAll
    static void stopServer() throws Exception {
        onEdt(WorkspaceManager::closeAll);
        service.close();
        cleanUp();
    }

    private static void cleanUp() throws Exception {
        ClientFixture.deleteDesigners(INSTANCE, "managers-%");
        // ctester is deleted separately because its login doesn't follow the managers- pattern.
        ClientFixture.deleteDesigners(INSTANCE, "ctester");
        // Pair tables are filtered by the ids of privileges named managers-%, and entries
        // containing a space carry their own WHERE clause. Every other table is filtered by NAME.
        // Pair rows are deleted before the privileges, roles and pages they name.
        String privs = " where P_PRIV_ID in (select ID from P_PRIVS where NAME like 'managers-%')";
        for (String table : new String[] { "P_TASK_GROUPS", "P_PAGES_PRIVS" + privs, "P_PRIVS_ROLES" + privs, "P_PRIVS", "P_ROLES",
                "P_PAGES", "P_OBJECTS", "P_TREE_TYPES" })
            db().write("delete from " + table + (table.contains(" ") ? "" : " where NAME like 'managers-%'"));
    }

    private static SQLConnector db() {
        // The instance is looked up by name on each call.
        return (SQLConnector) Instance.getInstance(INSTANCE).getPalioConnector();
    }

    /** The value, once the test holds for it (or after 10 s; a control not shown yet is waited for too). */
    private static <T> T await(Callable<T> value, Predicate<T> test) throws Exception {
        // Up to 100 tries, 100 ms apart; the pause sits in the loop's update step, so it follows
        // each try that doesn't return. On the last try the value is returned even if the test
        // fails, so the caller's assertEquals shows it. An AssertionError, such as field's 'no
        // field', is retried and rethrown only on the last try.
        for (int i = 0; i < 100; i++, pause(100)) {
            try {
                T last = value.call();
                if (test.test(last) || i == 99)
                    return last;
            } catch (AssertionError ex) {
                if (i == 99)
                    throw ex;
            }
        }
        return null;
    }

    /** The rows the query reads (each as a list), once they are the expected ones (or after 10 s). */
    private static String rows(String sql, String expected) throws Exception {
        // Each row becomes Arrays.toString, and the list of rows its own toString; two rows give
        // e.g. [[managers-first, pagetype.first], [managers-second, pagetype.]].
        return await(() -> db().read(sql).stream().map(row -> Arrays.toString((Object[]) row)).toList().toString(),
            expected::equals);
    }

    /** Creates an object of the pool with the slots (name, value, ...) through the session's context. */
    private static OmeaObjectId create(Session session, String pool, Object... slots) {
        // Slots alternate name and value: a value that is an OmeaObjectId is set as a reference,
        // anything else as an attribute, and an odd count fails on slots[i + 1]. The object is
        // made permanent, filled, committed, and then its id is returned.
        return onEdt(() -> {
            BOLikeContext context = session.palio().sharedLocalContext();
            OmeaObject object = context.newTransitoryObject(Queries.all(session.palio().pool(pool)));
            object.makePermanent();
            for (int i = 0; i < slots.length; i += 2)
                if (slots[i + 1] instanceof OmeaObjectId)
                    object.setReference((String) slots[i], (OmeaObjectId) slots[i + 1]);
                else
                    object.setAttribute((String) slots[i], slots[i + 1]);
            context.commitChanges();
            return object.getId();
        });
    }

    private static Object key(OmeaObjectId id) {
        // Gives the database key of a SimplePool id, as used in the expected rows; any other kind
        // of id fails the cast.
        return ((SimplePool.Id) id).getKey();
    }

    /** The texts the combo's renderer shows for its items, once they hold the expected ones (or after 10 s). */
    private static List<String> shownItems(JComboBox combo, String... expected) throws Exception {
        // Renders each item with the combo's own renderer into a new JList, so the texts are what
        // the user sees rather than the items' values; the renderer must return a JLabel.
        return await(() -> onEdt(() -> {
            List<String> shown = new ArrayList<>();
            for (int j = 0; j < combo.getItemCount(); j++)
                shown.add(((JLabel) combo.getRenderer().getListCellRendererComponent(new JList(), combo.getItemAt(j), j,
                    false, false)).getText());
            return shown;
        }), shown -> shown.containsAll(Arrays.asList(expected)));
    }

    /** The showing control of the type labelled with the text (in its scroll pane, if any). */
    private static <T> T field(Container container, String label, Class<T> type) {
        return onEdt(() -> {
            for (JLabel l : components(container, JLabel.class)) {
                // A label whose target is a scroll pane is looked through to its view. Only
                // showing labels count and the first match wins; if none matches, an
                // AssertionError is thrown, which await retries.
                Object control = l.getLabelFor() instanceof JScrollPane ? ((JScrollPane) l.getLabelFor()).getViewport().getView() : l.getLabelFor();
                if (l.isShowing() && label.equals(l.getText()) && type.isInstance(control))
                    return type.cast(control);
            }
            throw new AssertionError("no field " + label);
        });
    }

    /** Types the text into the field labelled so, as the user would. */
    private static void type(Container container, String label, String text) {
        JTextComponent control = field(container, label, JTextComponent.class);
        onEdt(() -> { control.setText(text); return null; });
    }

    private static void choose(Container container, String label, Object item) throws Exception {
        JComboBox combo = field(container, label, JComboBox.class);
        // Waits until the item, compared by equals, is among the combo's items before selecting
        // it.
        await(() -> onEdt(() -> indexOf(combo, item) >= 0), found -> found);
        onEdt(() -> { combo.setSelectedItem(item); return null; });
    }

    private static int indexOf(JComboBox combo, Object item) {
        for (int i = 0; i < combo.getItemCount(); i++)
            if (item.equals(combo.getItemAt(i)))
                return i;
        // -1 when the item is absent.
        return -1;
    }

    /** Opens the module of the session (made active). */
    private static void open(Session session, String module) {
        // The session made active decides which session the module opens for.
        onEdt(() -> { WorkspaceManager.setActiveContext(session); ModuleManager.openModule(module); return null; });
    }

    private static void close(String module) {
        onEdt(() -> { ModuleManager.closeModule(module); return null; });
    }

    @Test
    @Order(1)
    void taskFormChoosesTheGroupByName() throws Exception {
        // The designer creates two task groups, and the task form's first combo must render both
        // by name.
        create(designer, "tasks-groups", "name", "managers-group A");
        create(designer, "tasks-groups", "name", "managers-group B");
        StandardForm form = onEdt(() -> (StandardForm) designer.palio().tasks().createForm(true));
        JComboBox combo = onEdt(() -> components(form.getPane(), JComboBox.class).get(0));
        List<String> shown = shownItems(combo, "managers-group A", "managers-group B");
        assertTrue(shown.containsAll(Arrays.asList("managers-group A", "managers-group B")), shown.toString());
    }

    @Test
    @Order(2)
    void pagesOfATypeAreCreatedProtectedPairedEditedAndDeleted() throws Exception {
        // Sets up a page type with code pagetype, a body object of that type, a privilege and a
        // first page of the type.
        OmeaObjectId type = create(designer, "types", "name", "managers-type", "code", "pagetype");
        OmeaObjectId body = create(designer, "objects", "name", "managers-body", "code", "pagebody", "type", type);
        OmeaObjectId priv = create(designer, "privs", "name", "managers-page priv");
        OmeaObjectId first = create(designer, "pages", "name", "managers-first", "code", "pagetype.first", "type", type);
        open(designer, "PAGE_MANAGER");
        Container frame = MainFrame.getInstance();
        onEdt(() -> { Navigation.showItem("PAGE_MANAGER", first); return null; });
        // Waits for the form to show the page picked by showItem.
        assertEquals("managers-first", await(() -> field(frame, "Name", JTextComponent.class).getText(), "managers-first"::equals));

        click(frame, "New page");
        Window form = window("New page");
        // For the type of the page shown, the New page form proposes the type's code followed by a
        // dot.
        assertEquals("pagetype.", field(form, "Code", JTextComponent.class).getText());
        click(form, "OK");
        // OK with no name must warn and leave the form open, so the name typed afterwards can
        // still be saved.
        assertTrue(answer("Warning", "OK").contains("Name"), "a page needs a name");
        type(form, "Name", "managers-second");
        click(form, "OK");
        String where = " from P_PAGES where NAME like 'managers-%' order by NAME";
        assertEquals("[[managers-first, pagetype.first], [managers-second, pagetype.]]", rows("select NAME, CODE" + where, "[[managers-first, pagetype.first], [managers-second, pagetype.]]"));

        onEdt(() -> { Navigation.showItem("PAGE_MANAGER", first); return null; });
        await(() -> field(frame, "Name", JTextComponent.class).getText(), "managers-first"::equals);
        choose(frame, "Body", body);
        JToggleButton protect = field(frame, "Protected", JToggleButton.class);
        onEdt(() -> { protect.setSelected(true); return null; });
        click(frame, "Save");
        // Ordered by NAME with limit 1, only the row of managers-first is read.
        assertEquals("[[managers-first, Y, " + key(body) + "]]", rows("select NAME, IS_PROTECTED, P_OBJECT_ID_BODY" + where + " limit 1",
            "[[managers-first, Y, " + key(body) + "]]"));
        click(frame, "New page privilege");
        Window pair = window("New page privilege");
        choose(pair, "Accessible with privileges", priv);
        click(pair, "OK");
        assertEquals("[[" + key(first) + ", " + key(priv) + "]]", rows("select P_PAGE_ID, P_PRIV_ID from P_PAGES_PRIVS where P_PRIV_ID = "
            + key(priv), "[[" + key(first) + ", " + key(priv) + "]]"));

        // Delete page acts on the page shown, managers-first, and its P_PAGES_PRIVS rows must be
        // removed with it.
        click(frame, "Delete page");
        answer("Question", "Yes");
        assertEquals("[[managers-second]]", rows("select NAME" + where, "[[managers-second]]"));
        assertEquals("[]", rows("select P_PAGE_ID from P_PAGES_PRIVS where P_PRIV_ID = " + key(priv), "[]"), "its pairs go with the page");
        close("PAGE_MANAGER");
    }

    @Test
    @Order(3)
    void privilegesAndRolesAreCreatedPairedAndUnpaired() throws Exception {
        open(designer, "PRIVILEDGES_MANAGER");
        Container frame = MainFrame.getInstance();
        click(frame, "New privilege");
        Window form = window("New privilege");
        type(form, "Name", "managers-read");
        click(form, "OK");
        assertEquals("[[managers-read]]", rows("select NAME from P_PRIVS where NAME = 'managers-read'", "[[managers-read]]"));
        // The description is typed into the manager's form for the privilege just created, then
        // saved.
        type(frame, "Description", "Reads");
        click(frame, "Save");
        assertEquals("[[Reads]]", rows("select DESCRIPTION from P_PRIVS where NAME = 'managers-read'", "[[Reads]]"));
        Object priv = db().readLine("select ID from P_PRIVS where NAME = 'managers-read'")[0];
        // The ID field must show the database id.
        assertEquals(priv.toString(), field(frame, "ID", JTextComponent.class).getText());
        close("PRIVILEDGES_MANAGER");

        open(designer, "ROLES_MANAGER");
        click(frame, "New role");
        form = window("New role");
        type(form, "Name", "managers-reader");
        type(form, "Display name", "Reader");
        click(form, "OK");
        String pairs = "select P_PRIV_ID from P_PRIVS_ROLES where P_ROLE_ID = (select ID from P_ROLES where NAME = 'managers-reader')";
        await(() -> field(frame, "Name", JTextComponent.class).getText(), "managers-reader"::equals);
        click(frame, "New role privilege");
        Window pair = window("New role privilege");
        // The combo's items are object ids of the privs pool, so the database id is turned into
        // one first.
        choose(pair, "Privileges", ((SimplePool) designer.palio().pool("privs")).getObjectId(priv));
        click(pair, "OK");
        assertEquals("[[" + priv + "]]", rows(pairs, "[[" + priv + "]]"));
        // Waits until the role's privilege list holds its single pair before selecting it for
        // deletion.
        JList list = await(() -> onEdt(() -> components(frame, JList.class).get(0)), l -> onEdt(l.getModel()::getSize) == 1);
        onEdt(() -> { list.setSelectedIndex(0); return null; });
        click(frame, "Delete role privilege");
        answer("Question", "Yes");
        assertEquals("[]", rows(pairs, "[]"));
        close("ROLES_MANAGER");
    }

    @Test
    @Order(4)
    void adminCreatesADesignerUserWithRoleTypeAndPassword() throws Exception {
        // The type is created by the designer, while the user manager is opened by the admin.
        OmeaObjectId type = create(designer, "types", "name", "managers-user type", "code", "usertype");
        open(admin, "DS_USERS_MANAGER");
        Container frame = MainFrame.getInstance();
        click(frame, "New designer user");
        Window form = window("New designer user");
        type(form, "First name", "Carl");
        type(form, "Last name", "Tester");
        // The login is filled in from the names, as the check shows: Carl Tester gives ctester.
        assertEquals("ctester", field(form, "Login", JTextComponent.class).getText());
        // Clearing the last name then checks that OK is refused with a warning naming Last name.
        type(form, "Last name", "");
        type(form, "New password", "pw1");
        type(form, "Repeat the new password", "pw1");
        click(form, "OK");
        assertTrue(answer("Warning", "OK").contains("Last name"), "a user needs a last name");
        type(form, "Last name", "Tester");
        click(form, "OK");
        String user = "from DS_USERS where LOGIN = 'ctester'";
        assertEquals("[[Carl, Tester]]", rows("select FIRST_NAME, LAST_NAME " + user, "[[Carl, Tester]]"));
        await(() -> field(frame, "Login", JTextComponent.class).getText(), "ctester"::equals);

        click(frame, "New role");
        Window role = window("New role");
        choose(role, "Role", "designer");
        click(role, "OK");
        assertEquals("[[designer]]", rows("select SYSTEM_ID from DS_ROLES where DS_USER_ID = (select ID " + user + ")", "[[designer]]"));
        click(frame, "New allowed type");
        Window allowed = window("New allowed type");
        choose(allowed, "Types", type);
        click(allowed, "OK");
        assertEquals("[[" + key(type) + "]]", rows("select P_TREE_TYPE_ID from DS_USERS_TYPES where DS_USER_ID = (select ID " + user + ")",
            "[[" + key(type) + "]]"));
        click(frame, "Set password...");
        Window password = window("Change password");
        type(password, "New password", "pw2");
        type(password, "Repeat the new password", "pw2");
        click(password, "OK");
        // Waiting for the dialog to close makes sure the new password is set before the login
        // below.
        await(() -> ClientFixture.isShowing("Change password"), showing -> !showing);
        close("DS_USERS_MANAGER");

        // A new session logged in with pw2 shows that the password change took effect, and that
        // session must report the names and the role set here.
        SwingUtilities.invokeLater(() -> Application.openSession("localhost", port, INSTANCE));
        Session tester = logIn("ctester", "pw2");
        assertEquals("Carl Tester", tester.getUserName());
        assertTrue(tester.getRoles().contains("designer"));
    }
}
