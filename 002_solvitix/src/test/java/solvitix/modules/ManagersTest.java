package solvitix.modules;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static solvitix.ClientFixture.components;
import static solvitix.ClientFixture.logIn;
import static solvitix.ClientFixture.onEdt;
import static solvitix.ClientFixture.pause;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import palio.Instance;
import palio.application.session.WorkspaceManager;
import palio.application.util.BOLikeContext;
import palio.listeners.DesignerService;

import solvitix.Application;
import solvitix.ClientFixture;
import solvitix.project.Session;
import torn.gui.form.StandardForm;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.queries.Queries;

/**
 * The managers of the client with the designer services of the instance "c2test" (on the local PostgreSQL
 * repository), started in this JVM on a free port. Test users and objects: names "c2-*".
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ManagersTest {

    private static final String INSTANCE = "c2test";
    private static int port;
    private static DesignerService service;
    private static Session admin, designer;

    @BeforeAll
    static void startServer() throws Exception {
        port = ClientFixture.freePort();
        service = ClientFixture.startServer(INSTANCE, "c2admin", "c2pw", port);
        cleanUp();
        ClientFixture.start();
        SwingUtilities.invokeLater(() -> Application.openSession("localhost", port, INSTANCE));
        admin = logIn("c2admin", "c2pw");
        ClientFixture.createDesigner(admin, "c2-designer", "C2", "pw");
        SwingUtilities.invokeLater(() -> Application.openSession("localhost", port, INSTANCE));
        designer = logIn("c2-designer", "pw");
    }

    @AfterAll
    static void stopServer() throws Exception {
        onEdt(WorkspaceManager::closeAll);
        service.close();
        cleanUp();
    }

    private static void cleanUp() throws Exception {
        String users = "(select ID from DS_USERS where LOGIN like 'c2-%')";
        for (String delete : new String[] { "DS_ROLES where DS_USER_ID in " + users, "DS_HISTORY where USER_ID in " + users,
                "DS_USERS where LOGIN like 'c2-%'", "P_TASK_GROUPS where NAME like 'c2-%'" })
            Instance.getInstance(INSTANCE).getPalioConnector().write("delete from " + delete);
    }

    /** Creates an object of the pool with the attributes (name, value, ...) through the session's context. */
    private static OmeaObject create(Session session, String pool, Object... attributes) {
        return onEdt(() -> {
            BOLikeContext context = session.palio().sharedLocalContext();
            OmeaObject object = context.newTransitoryObject(Queries.all(session.palio().pool(pool)));
            object.makePermanent();
            for (int i = 0; i < attributes.length; i += 2)
                object.setAttribute((String) attributes[i], attributes[i + 1]);
            context.commitChanges();
            return object;
        });
    }

    /** The texts the combo's renderer shows for its items, once they hold the expected ones (or after 10 s). */
    private static List<String> shownItems(JComboBox combo, String... expected) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 100 && !texts.containsAll(Arrays.asList(expected)); i++, pause(100))
            texts = onEdt(() -> {
                List<String> shown = new ArrayList<>();
                for (int j = 0; j < combo.getItemCount(); j++)
                    shown.add(((JLabel) combo.getRenderer().getListCellRendererComponent(new JList(), combo.getItemAt(j), j,
                        false, false)).getText());
                return shown;
            });
        return texts;
    }

    @Test
    @Order(1)
    void taskFormChoosesTheGroupByName() {
        create(designer, "tasks-groups", "name", "c2-group A");
        create(designer, "tasks-groups", "name", "c2-group B");
        StandardForm form = onEdt(() -> (StandardForm) designer.palio().tasks().createForm(true));
        JComboBox combo = onEdt(() -> components(form.getPane(), JComboBox.class).get(0));
        List<String> shown = shownItems(combo, "c2-group A", "c2-group B");
        assertTrue(shown.containsAll(Arrays.asList("c2-group A", "c2-group B")), shown.toString());
    }
}
