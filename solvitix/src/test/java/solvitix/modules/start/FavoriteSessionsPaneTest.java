package solvitix.modules.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solvitix.ClientFixture.answer;
import static solvitix.ClientFixture.onEdt;

import java.util.prefs.Preferences;

import javax.swing.JTree;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import palio.application.session.DefaultSessionSource;

import solvitix.ClientFixture;
import solvitix.project.Session;

/** First of the test classes: the favorites are read when the new-connection dialog is first needed. */
@Order(1)
class FavoriteSessionsPaneTest {

    private static Preferences prefs;

    @BeforeAll
    static void start() {
        ClientFixture.start();
        prefs = Preferences.userRoot().node("solviTix/start"); // in the fixture's folder, not the user's
        // favorites kept by an earlier run (one twice, one with no instance), read when the favorites are first needed
        prefs.put("favorite-sessions", "kept@server:6000/portal|kept@server:6000/portal|empty@server:/");
    }

    @Test
    void favoritesAreReadAddedAndKeptWithTheDefaultPortLeftOut() throws Exception {
        // added from the sessions list before the new-connection dialog was ever opened
        Session session = new Session(new DefaultSessionSource("designer", "secret", "localhost", 5465, "palio"));
        onEdt(() -> { FavoriteSessionsPane.addToFavorites(session); return null; });
        // The duplicate kept entry is stored only once, the entries come out sorted, and port 5465
        // is left out of the new entry.
        assertEquals("designer@localhost:/palio|empty@server:/|kept@server:6000/portal", prefs.get("favorite-sessions", null));
        JTree tree = onEdt(() -> ClientFixture.components((java.awt.Container) FavoriteSessionsPane.getPane(), JTree.class).get(0));
        // The tree shows one row for each stored favourite.
        assertEquals(3, (int) onEdt(() -> tree.getRowCount()));

        // Adding the favourite again opens a modal warning. It runs on another thread so that this
        // thread stays free to answer it.
        new Thread(() -> onEdt(() -> { FavoriteSessionsPane.addToFavorites(session); return null; })).start();
        assertTrue(answer("Warning", "OK").contains("already among the favorites"));
        assertEquals("designer@localhost:/palio|empty@server:/|kept@server:6000/portal", prefs.get("favorite-sessions", null));

        onEdt(() -> { FavoriteSessionsPane.dropFavorite(session.getSource()); return null; });
        // Dropping by source removes only that entry and keeps the others in order.
        assertEquals("empty@server:/|kept@server:6000/portal", prefs.get("favorite-sessions", null));
    }
}
