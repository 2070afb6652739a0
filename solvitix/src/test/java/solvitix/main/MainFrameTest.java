/*
 * Checks the main frame and how modules are laid out in it, through the shared client fixture. It
 * covers the frame's initial buttons, switching the /gui/general mdi preference between a desktop
 * pane and standalone frames while a module is open, a global module staying shown when another
 * session is removed, and the type of a module's standalone frame. It also checks which registered
 * modules each kind of user may see. The tests share the singleton MainFrame and the global
 * preferences, so each disposes what it opens, and the mdi test restores mdi to true in a finally
 * block.
 */
package solvitix.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solvitix.ClientFixture.buttonTexts;
import static solvitix.ClientFixture.components;
import static solvitix.ClientFixture.onEdt;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDesktopPane;
import javax.swing.JPanel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.application.gui.CommonFrame;
import palio.application.session.CommonsSession;
import palio.application.session.DefaultSessionSource;
import palio.application.session.WorkspaceManager;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;
import palio.services.users.PalioUser;

import solvitix.ClientFixture;
import solvitix.project.Session;
import torn.gui.frame.TornFrame;
import torn.prefs.Preferences;

class MainFrameTest {

    @BeforeAll
    static void start() {
        ClientFixture.start();
    }

    @Test
    void startsWithTheSessionsAndGlobalButtons() {
        MainFrame frame = MainFrame.getInstance();
        assertTrue(onEdt(frame::isVisible));
        assertTrue(frame.getTitle().startsWith("SolviTix"));
        // The ApplicationMenu in the content pane holds the global buttons; only containment is
        // checked, so other buttons may be there too.
        List<String> buttons = buttonTexts(components(frame.getContentPane(), ApplicationMenu.class).get(0));
        assertTrue(buttons.containsAll(Arrays.asList("Sessions", "Preferences")), buttons.toString());
    }

    /**
     * A bare module with the id TEST and an empty panel as its content, so layout behaviour can be
     * checked without a real module.
     */
    private static Module testModule() {
        return new Module(null, "TEST", "Test") {
            public Container createContentPane() {
                return new JPanel();
            }
        };
    }

    @Test
    void mdiPreferenceSwitchesTheLayoutLive() {
        MainFrame frame = MainFrame.getInstance();
        Preferences general = Preferences.getGlobalInstance().node("/gui/general");
        Module module = testModule();
        // The module is opened before the switch, so SDI has an open module to move into a
        // standalone frame.
        onEdt(() -> { frame.getEnvironment().openModule(module, false); return null; });
        try {
            onEdt(() -> { general.put("mdi", Boolean.FALSE); return null; });
            assertTrue(components(frame.getContentPane(), JDesktopPane.class).isEmpty());
            // In SDI the frame holds only the menu strip, so its height drops below 100 pixels.
            assertTrue(frame.getHeight() < 100, "SDI: the frame is a strip of the menu");
            assertTrue(onEdt(() -> module.getStandaloneFrame().isShowing()));
            onEdt(() -> { module.getStandaloneFrame().close(); return null; });
        } finally {
            // Restoring mdi in finally keeps the tests that follow, which share the global
            // preferences, in MDI mode even if an assertion above fails.
            onEdt(() -> { general.put("mdi", Boolean.TRUE); return null; });
        }
        assertFalse(components(frame.getContentPane(), JDesktopPane.class).isEmpty());
        // Closing the standalone frame while in SDI must not bring the internal frame back when
        // MDI returns.
        assertFalse(onEdt(() -> module.getInternalFrame().isShowing()), "the module closed in SDI is not shown again");
        onEdt(() -> { module.dispose(); return null; });
    }

    @Test
    void removingAnotherSessionKeepsTheModulesShown() {
        Session other = new Session(new DefaultSessionSource("other", null, "localhost", 1, "other"));
        CommonsSession active = WorkspaceManager.getActiveSession();
        Module global = testModule();
        // The module is opened while the other session is active; after switching back, that
        // session is removed, and the module, opened as global, must stay shown.
        onEdt(() -> {
            WorkspaceManager.addSession(other);
            WorkspaceManager.setActiveContext(other);
            MainFrame.getInstance().getEnvironment().openModule(global, true);
            WorkspaceManager.setActiveContext(active);
            WorkspaceManager.removeSession(other);
            return null;
        });
        assertTrue(onEdt(() -> global.getInternalFrame().isShowing()), "the global module shown goes on showing");
        onEdt(() -> { global.getInternalFrame().dispose(); global.dispose(); return null; });
    }

    @Test
    void standaloneFrameOfAModuleIsACommonFrame() {
        Module module = testModule();
        // getFrame must return the very object that getStandaloneFrame gave, and that object must
        // be a CommonFrame.
        TornFrame frame = onEdt(module::getStandaloneFrame);
        assertTrue(frame instanceof CommonFrame);
        assertSame(frame, onEdt(module::getFrame));
        onEdt(() -> { module.dispose(); return null; });
    }

    /**
     * Collects, in ModuleManager's order, the ids of the registered modules whose canBeShown
     * accepts the user; the assertions below compare lists in that order.
     */
    private static List<String> shownModules(PalioUser user) {
        List<String> ids = new ArrayList<>();
        for (ModuleManager.ModuleProxy module : ModuleManager.getAllModules())
            if (module.canBeShown(user))
                ids.add(module.getId());
        return ids;
    }

    @Test
    void modulesShownFollowTheUsersKindAndRoles() {
        // PREFERENCES_EDITOR appears in every case, even for a null user; an admin adds
        // DS_USERS_MANAGER, and each designer role adds the managers tied to it.
        assertEquals(Arrays.asList("PREFERENCES_EDITOR", "DS_USERS_MANAGER"), shownModules(new AdminUser("admin", "palio")));
        assertEquals(Arrays.asList("PREFERENCES_EDITOR", "TASKS_MANAGER"),
            shownModules(new DesignerUser(1L, "d", "palio", "D", new String[] { "task-manager" })));
        assertEquals(Arrays.asList("PREFERENCES_EDITOR", "VERSION_MANAGER", "VERSION_SOURCE_MANAGER"),
            shownModules(new DesignerUser(1L, "d", "palio", "D", new String[] { "versioner" })));
        assertEquals(Arrays.asList("PREFERENCES_EDITOR"), shownModules(null));
    }
}
