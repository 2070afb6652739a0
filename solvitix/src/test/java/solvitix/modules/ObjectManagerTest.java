/*
 * End-to-end Swing tests of a designer's object manager. Class setup starts designer services and
 * an instance on one free port, seeds a designer login, a tree type, one object and one media row,
 * logs in and keeps the showing "Objects" internal frame. The ten tests run in @Order sequence and
 * build on each other's saved state: the second object created in test 1, the first object's name
 * and content as saved later, and its sticky note. The helpers find components by type and index
 * inside that frame or in open windows, and the tests check the database afterwards. Teardown
 * disposes extra windows, closes workspaces and the service, and deletes the seeded rows by their
 * code prefix.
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

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JEditorPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.MenuElement;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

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
import palio.services.designer.PalioMetaData;
import palio.util.Passwords;

import solvitix.Application;
import solvitix.ClientFixture;
import solvitix.main.MainFrame;
import solvitix.editor.features.ToolTipResolver;
import solvitix.main.Navigation;
import solvitix.modules.object.AvailableObjectList;
import solvitix.tools.relgraph.GraphView;
import torn.editor.features.CaretPositionPane;
import torn.editor.sticky.StickyNotesManager;
import torn.editor.syntax.SyntaxDocument;
import torn.omea.framework.core.std.SimplePool;
import torn.prefs.Preferences;

/**
 * The object manager of a designer, on the designer services of the instance "objectstest" started in this JVM
 * on a free port. Test data: the type "OBJTEST", objects of codes "OBJTEST.*".
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ObjectManagerTest {

    /**
     * Used to start the instance, to open the client session and as the instance whose designers
     * with the login prefix "objects-" are deleted in cleanUp.
     */
    private static final String INSTANCE = "objectstest";
    private static Instance instance;
    private static DesignerService service;
    private static SQLConnector db;
    /**
     * Sequence ids assigned in setup. first is the object nearly every test returns to, and its
     * expected name and content depend on what earlier tests saved.
     */
    private static Long type, first, media;
    /**
     * Set once in setup. Every index-based lookup such as fields(frame).get(0) searches inside it,
     * so its component order decides which text field is the name field.
     */
    private static Container frame;

    @BeforeAll
    static void startServer() throws Exception {
        // The same port is passed to the designer services and to the session opened on the event
        // thread below.
        int port = ClientFixture.freePort();
        service = ClientFixture.startDesignerServices(port);
        instance = ClientFixture.startInstance(INSTANCE, "objectsadmin", "adminpw", "");
        db = (SQLConnector) instance.getPalioConnector();
        // Runs before the inserts so that rows matching the OBJTEST prefix from an earlier aborted
        // run cannot clash with the new codes.
        cleanUp();
        Long user = db.getSequence("DS_USERS_S");
        // The password is stored through Passwords.maskPassword for this instance, while the login
        // below types the plain "pw".
        db.write("insert into DS_USERS (ID, LOGIN, FIRST_NAME, PASSWORD, LOCKED) values (?, 'objects-designer', 'Test', ?, 'N')",
            new Object[] { user, Passwords.maskPassword("pw", instance) });
        // Insert without a column list, so the values follow DS_ROLES column order: id, user id,
        // then the role name.
        db.write("insert into DS_ROLES values (?, ?, 'designer')", new Object[] { db.getSequence("DS_ROLES_S"), user });
        db.write("insert into P_TREE_TYPES (ID, NAME, CODE) values (?, 'Test type', 'OBJTEST')", new Object[] { type = db.getSequence("P_TREE_TYPES_S") });
        // TAG holds the object's content as the editor shows it. Test 2 waits for the editor text
        // "first", and saved content is checked by reading TAG back.
        db.write("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, CODE, TAG, COMPRESSION) values (?, ?, 'first object', 'OBJTEST.FIRST', 'first', 'N')",
            new Object[] { first = db.getSequence("P_OBJECTS_S"), type });
        db.write("insert into P_MEDIA (ID, NAME, CODE) values (?, 'test media', 'OBJTEST.MEDIA')", new Object[] { media = db.getSequence("P_MEDIA_S") });
        ClientFixture.start();
        // The session is opened through invokeLater rather than inline, so the test thread is free
        // to go on to the login step.
        SwingUtilities.invokeLater(() -> Application.openSession("localhost", port, INSTANCE));
        ClientFixture.logIn("objects-designer", "pw");
        click(MainFrame.getInstance().getContentPane(), "Objects");
        // The loop keeps the last showing internal frame titled "Objects". The condition stays
        // false, and is checked again, until such a frame exists.
        waitFor(() -> {
            for (JInternalFrame f : components(MainFrame.getInstance().getContentPane(), JInternalFrame.class))
                if (f.isShowing() && "Objects".equals(f.getTitle()))
                    frame = f;
            return frame != null;
        });
    }

    @AfterAll
    static void stopServer() throws Exception {
        // Disposes every window except the main frame, such as graph, chooser and view windows
        // that a test left open.
        onEdt(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w != MainFrame.getInstance())
                    w.dispose();
            return null;
        });
        onEdt(WorkspaceManager::closeAll);
        service.close();
        // cleanUp runs again after the service is closed, removing the rows the tests created,
        // including imported copies whose codes share the prefix.
        cleanUp();
    }

    private static void cleanUp() throws Exception {
        ClientFixture.deleteDesigners(INSTANCE, "objects-%");
        // Sticky notes go first: their subselect finds the objects by code, so it must run while
        // those objects still exist.
        db.write("delete from P_STICKY_NOTES where P_OBJECT_ID in (select ID from P_OBJECTS where CODE like 'OBJTEST.%')");
        // The pattern has no dot, so it also matches the type code "OBJTEST" and the media code
        // "OBJTEST.MEDIA".
        for (String table : new String[] { "P_OBJECTS", "P_TREE_TYPES", "P_MEDIA" })
            db.write("delete from " + table + " where CODE like 'OBJTEST%'");
    }

    private static void show(Long id) {
        // Navigation takes the "objects" pool's object id, so the database id is first mapped
        // through that SimplePool.
        onEdt(() -> { Navigation.showItem("OBJECT_MANAGER", ((SimplePool) PalioMetaData.getInstance().getPool("objects")).getObjectId(id)); return null; });
    }

    private static Long id(String code) throws Exception {
        // readLine returns the first row's columns, and element 0 is the ID.
        return (Long) db.readLine("select ID from P_OBJECTS where CODE = ?", new Object[] { code })[0];
    }

    private static String tag(String code) throws Exception {
        // Used after Save to check that the editor content reached the database.
        return (String) db.readLine("select TAG from P_OBJECTS where CODE = ?", new Object[] { code })[0];
    }

    /** The object editor (the one of the Edition tab). */
    private static JEditorPane editor() {
        return onEdt(() -> {
            // Returns the first pane whose document is a SyntaxDocument, or null when none is in
            // the frame.
            for (JEditorPane pane : components(frame, JEditorPane.class))
                if (pane.getDocument() instanceof SyntaxDocument)
                    return pane;
            return null;
        });
    }

    /** Shows the object; gives the editor once it edits it. */
    private static JEditorPane edit(Long id) {
        show(id);
        JEditorPane editor = editor();
        // The editor stays disabled while the object is not yet editable; test 3 also expects it
        // disabled after a failed save.
        waitFor(() -> editor.isEnabled());
        return editor;
    }

    /** Performs the editor's action (later, on the event thread). */
    private static void act(JEditorPane editor, String action) {
        // The action runs later on the event thread with a null event, so a modal dialog it opens
        // does not block the test thread. The pause gives the queued action time to start.
        SwingUtilities.invokeLater(() -> editor.getActionMap().get(action).actionPerformed(null));
        pause(100);
    }

    /** Chooses the item of the module's menu bar. */
    private static void menu(String... path) {
        onEdt(() -> {
            // Starts at the frame's first menu bar. For each text in the path it scans the current
            // element's children, expanding a JPopupMenu into its items, and moves to the item
            // with that text. For example, ("Tools", "Object references", "Partial reference
            // graph") goes menu bar, Tools, then that menu's popup items twice.
            MenuElement element = components(frame, JMenuBar.class).get(0);
            for (String text : path)
                for (MenuElement child : element.getSubElements())
                    for (MenuElement item : child instanceof JPopupMenu ? child.getSubElements() : new MenuElement[] { child })
                        if (text.equals(((AbstractButton) item).getText()))
                            element = item;
            // doClick is queued rather than called inside onEdt, so a modal dialog opened by the
            // item cannot hold up onEdt's return.
            SwingUtilities.invokeLater(((AbstractButton) element)::doClick);
            return null;
        });
        pause(200);
    }

    private static List<JTextField> fields(Container container) {
        return components(container, JTextField.class);
    }

    @Test
    @Order(1)
    void objectIsCreatedUnderTheTypeWithItsCodePrefilledButNotWithoutAName() throws Exception {
        show(first);
        // Index 0 of the frame's text fields is the name property. The test waits until the first
        // object is shown before acting.
        waitFor(() -> "first object".equals(fields(frame).get(0).getText()));
        click(frame, "New object");
        Container form = window("New object");
        // In the form, index 1 is the code field. It is expected to hold the type code followed by
        // a dot.
        assertEquals("OBJTEST.", onEdt(() -> fields(form).get(1).getText()));
        click(form, "OK");
        // A blank name is refused with a warning and the form stays open, so its fields can be
        // filled and OK pressed again.
        assertEquals("Field \"Name\" must not be empty.", answer("Warning", "OK"));
        onEdt(() -> { fields(form).get(0).setText("second object"); fields(form).get(1).setText("OBJTEST.SECOND"); return null; });
        click(form, "OK");
        // After a successful create, the manager is expected to show the new object.
        waitFor(() -> "second object".equals(fields(frame).get(0).getText()));
        assertEquals("second object", db.readLine("select NAME from P_OBJECTS where CODE = 'OBJTEST.SECOND'")[0]);
    }

    /** Clicks the showing menu item (of a popup) of the text. */
    private static void popupItem(String text) {
        // Every window is searched. The first showing item with the text is clicked later on the
        // event thread, and the search repeats until one appears.
        waitFor(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                for (JMenuItem item : components(w, JMenuItem.class))
                    if (item.isShowing() && text.equals(item.getText())) {
                        SwingUtilities.invokeLater(item::doClick);
                        return true;
                    }
            return false;
        });
        pause(200);
    }

    private static void chooseFile(String title, File file) {
        JFileChooser chooser = components(window(title), JFileChooser.class).get(0);
        onEdt(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); return null; });
        pause(300);
    }

    private static void doubleClick(JComponent list) {
        onEdt(() -> {
            // A synthetic MOUSE_CLICKED with a click count of 2 at (5,5), near the top-left of the
            // component.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 2, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    /** The name field of the properties (on the event thread). */
    private static String name() {
        return fields(frame).get(0).getText();
    }

    @Test
    @Order(2)
    void propertiesAndContentAreEditedMarkedSavedAndCancelled() throws Exception {
        show(first);
        waitFor(() -> "first object".equals(name()));
        // The name is changed before the content so that one Save later stores both the property
        // and the content.
        onEdt(() -> { fields(frame).get(0).setText("first object renamed"); return null; });
        JEditorPane editor = editor();
        waitFor(() -> editor.isEnabled() && "first".equals(editor.getText()));
        // Offset 5 is the end of "first", so the content becomes "first call". It is then undone
        // twice and redone twice, with "first" and then "first call" expected.
        onEdt(() -> { editor.setCaretPosition(5); editor.replaceSelection(" call"); return null; });
        act(editor, "undo");
        act(editor, "undo");
        waitFor(() -> "first".equals(editor.getText()));
        act(editor, "redo");
        act(editor, "redo");
        waitFor(() -> "first call".equals(editor.getText()));
        // The note is anchored at offset 0 through the manager stored in the editor's
        // "sticky-notes" client property.
        onEdt(() -> { editor.setCaretPosition(0); ((StickyNotesManager) editor.getClientProperty("sticky-notes")).addNote("#ffffa0").setText("test note"); return null; });
        JTextArea note = onEdt(() -> components(editor, JTextArea.class).get(0));
        onEdt(() -> {
            // x is the pixel width of the first five characters. Pressing at x 3 and dragging to 3
            // + x moves the note by five characters, which matches the saved NOTE_POSITION of 5
            // checked below.
            int x = editor.modelToView(5).x - editor.modelToView(0).x;
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_DRAGGED, MouseEvent.MOUSE_RELEASED })
                note.dispatchEvent(new MouseEvent(note, id, 0, 0, id == MouseEvent.MOUSE_PRESSED ? 3 : 3 + x, 2, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        click(frame, "Modified objects");
        // The popup entries read "<id> <name>". The first object still carries its old name
        // because it is not yet saved.
        popupItem(first + " first object");
        menu("Object", "Save");
        // Save is complete once TAG holds the new content. Name and sticky note are then checked
        // in their own tables.
        waitFor(() -> "first call".equals(tag("OBJTEST.FIRST")));
        assertEquals("first object renamed", db.readLine("select NAME from P_OBJECTS where CODE = 'OBJTEST.FIRST'")[0]);
        assertEquals(Arrays.asList("test note", 5), Arrays.asList(db.readLine("select NOTE_TEXT, NOTE_POSITION from P_STICKY_NOTES where P_OBJECT_ID = ?", new Object[] { first })));

        // "lost " is left unsaved. Cancel plus Yes must bring the editor back to the saved "first
        // call".
        onEdt(() -> { editor.setCaretPosition(0); editor.replaceSelection("lost "); return null; });
        menu("Object", "Cancel");
        assertEquals("Cancel the changes of the current object?", answer("Question", "Yes"));
        waitFor(() -> "first call".equals(editor.getText()));
    }

    @Test
    @Order(3)
    void storageErrorIsReportedAndTheChangesKept() throws Exception {
        // A PostgreSQL plpgsql trigger function that raises on every row it fires for. The trigger
        // below fires only when the new NAME is 'refused name', so other updates still pass.
        db.write("create or replace function refuse_name() returns trigger as $$ begin raise exception 'name refused'; end $$ language plpgsql");
        db.write("create trigger refuse_name before update on P_OBJECTS for each row when (new.NAME = 'refused name') execute function refuse_name()");
        try {
            show(first);
            waitFor(() -> "first object renamed".equals(name()));
            onEdt(() -> { fields(frame).get(0).setText("refused name"); return null; });
            menu("Object", "Save");
            // The error message starts with the object id and a newline.
            assertTrue(answer("Error", "OK").startsWith("Cannot save object " + first + "\n"));
            assertFalse(editor().isEnabled(), "the editors stopped");
        } finally {
            db.write("drop trigger refuse_name on P_OBJECTS");
            db.write("drop function refuse_name()");
        }
        // The change kept in the client is saved again once the trigger is gone. From here on the
        // first object's name is "refused name", which later tests wait for.
        menu("Object", "Save all");
        waitFor(() -> "refused name".equals(db.readLine("select NAME from P_OBJECTS where CODE = 'OBJTEST.FIRST'")[0]));
        show(id("OBJTEST.SECOND"));
    }

    @Test
    @Order(4)
    void objectIsCompiledWithItsErrorsListedAndExecuted() throws Exception {
        show(first);
        JEditorPane editor = editor();
        waitFor(() -> editor.isEnabled() && "first call".equals(editor.getText()));
        onEdt(() -> {
            JTabbedPane tabs = components(frame, JTabbedPane.class).get(0);
            tabs.setSelectedIndex(tabs.indexOfTab("Edition"));
            editor.setText("first\n$text.nosuch(\"x\")");
            return null;
        });
        click(frame, "Compile the current object (Ctrl+D)");
        JList<?> errors = components(frame, JList.class).get(0);
        waitFor(() -> errors.getModel().getSize() == 1);
        assertTrue(onEdt(() -> errors.getModel().getElementAt(0).toString()).contains(" line 2, column 1 : Cannot find method text.nosuch"));
        onEdt(() -> {
            errors.dispatchEvent(new MouseEvent(errors, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        assertEquals(6, onEdt(editor::getCaretPosition));

        onEdt(() -> { editor.setText("Hello $text.toUpper(\"world\")"); return null; });
        click(frame, "Compile the current object (Ctrl+D)");
        // After a clean compile, the list's first element is the string "No errors".
        waitFor(() -> "No errors".equals(errors.getModel().getElementAt(0)));
        // Saved so that "Hello $text.toUpper(\"world\")" becomes the stored content. Test 9 relies
        // on it when it expects text starting with "Hello" after cancelling.
        menu("Object", "Save");
        click(frame, "Execute the current object (Ctrl+E)");
        // The execution output is the pane whose content type is text/html.
        JEditorPane output = components(frame, JEditorPane.class).stream().filter(p -> "text/html".equals(p.getContentType())).findFirst().get();
        waitFor(() -> output.getText().contains("Hello WORLD"));
        // Only log records at or after this moment count, so a matching message logged earlier
        // cannot satisfy the wait.
        Date start = new Date();
        click(frame, "Execute the current object in background");
        waitFor(() -> CommonsLogger.getHistory().stream().anyMatch(r -> r.getMillis() >= start.getTime()
            && ("Background execution of object " + first + " finished").equals(r.getMessage())));
    }

    /** Chooses the item in the list of the insert frame and inserts it. */
    private static void insert(String menuItem, Object item) {
        menu("Insert", menuItem);
        Container chooser = window(menuItem);
        JList<?> list = components(chooser, JList.class).get(0);
        waitFor(() -> {
            // Selects the element whose toString equals the item, and keeps checking until the
            // list has loaded and that element is selected.
            for (int i = 0; i < list.getModel().getSize(); i++)
                if (item.equals(list.getModel().getElementAt(i).toString()))
                    list.setSelectedIndex(i);
            return item.equals(String.valueOf(list.getSelectedValue()));
        });
        click(chooser, "Insert");
        // Insert adds the text to the editor; Cancel then closes the chooser.
        click(chooser, "Cancel");
    }

    @Test
    @Order(5)
    void functionsAndObjectsAreInsertedBrowsedAndFound() throws Exception {
        JEditorPane editor = edit(first);
        onEdt(() -> { editor.setText(""); return null; });
        insert("Insert a function call", "text.toUpper");
        waitFor(() -> "$text.toUpper()".equals(editor.getText()));
        onEdt(() -> { editor.setCaretPosition(editor.getDocument().getLength()); return null; });
        // The object chooser lists ids. Choosing the second object's id inserts "$*" followed by
        // its code.
        insert("Insert an object reference", id("OBJTEST.SECOND").toString());
        waitFor(() -> "$text.toUpper()$*OBJTEST.SECOND".equals(editor.getText()));
        // Showing a media item while an object is being edited is expected to open the "Insert a
        // media URL" chooser with that media selected.
        onEdt(() -> { Navigation.showItem("OBJECT_MANAGER", ((SimplePool) PalioMetaData.getInstance().getPool("media")).getObjectId(media)); return null; });
        java.awt.Window medias = window("Insert a media URL");
        waitFor(() -> media.toString().equals(String.valueOf(components(medias, JList.class).get(0).getSelectedValue())));
        click(medias, "Insert");
        waitFor(() -> editor.getText().endsWith("$*OBJTEST.SECOND$page.mediaURL(" + media + ")"));

        // "$text.toUpper()" spans offsets 0 to 14, so offset 20 falls inside "$*OBJTEST.SECOND".
        // Browsing there shows the second object, while offset 3 inside "$text.toUpper" opens the
        // function chooser instead.
        onEdt(() -> { editor.setCaretPosition(20); return null; });
        act(editor, "browse-symbol-at-cursor");
        waitFor(() -> "second object".equals(name()));
        show(first);
        waitFor(() -> editor.isEnabled());
        onEdt(() -> { editor.setCaretPosition(3); return null; });
        act(editor, "browse-symbol-at-cursor");
        JList<?> functions = components(window("Insert a function call"), JList.class).get(0);
        assertEquals("text.toUpper", onEdt(() -> functions.getSelectedValue().toString()));
        // Discards the inserted calls so the first object keeps its saved content.
        menu("Object", "Cancel");
        answer("Question", "Yes");

        menu("Search", "Find objects...");
        java.awt.Window finder = window("Find objects...");
        onEdt(() -> {
            // "t.sec" is part of the code OBJTEST.SECOND. With the second radio button selected,
            // exactly one match is expected.
            fields(finder).get(0).setText("t.sec");
            components(finder, JRadioButton.class).get(1).setSelected(true);
            return null;
        });
        click(finder, "Find");
        JList<?> found = components(finder, JList.class).get(0);
        waitFor(() -> found.getModel().getSize() == 1);
        onEdt(() -> { found.setSelectedIndex(0); return null; });
        doubleClick(found);
        waitFor(() -> "second object".equals(name()));
        onEdt(() -> { finder.dispose(); return null; });
    }

    /** The showing window of the title whose content has a component of the type. */
    private static <T> T inWindow(String title, Class<T> type) {
        // A one-element array lets the lambda store its result. Only showing Frames with the exact
        // title count, and the last one that contains the type wins.
        Object[] found = new Object[1];
        waitFor(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w.isShowing() && w instanceof java.awt.Frame && ((java.awt.Frame) w).getTitle().equals(title)
                        && !components(w, type).isEmpty())
                    found[0] = components(w, type).get(0);
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    @Test
    @Order(6)
    void referencedAndRefereeObjectsAndBothGraphsAreShown() throws Exception {
        Long second = id("OBJTEST.SECOND");
        JEditorPane editor = edit(first);
        // The reference to the second object exists only in the unsaved editor text when the
        // referenced objects are listed.
        onEdt(() -> { editor.setText("uses $*" + second); return null; });
        menu("Tools", "Referenced objects");
        JList<?> referenced = inWindow("Objects referred to by " + first, JList.class);
        assertEquals(second.toString(), onEdt(() -> referenced.getModel().getElementAt(0).toString()));
        show(second);
        waitFor(() -> "second object".equals(name()));
        // LONGER's content refers to the id of the second object followed by "1", which is a
        // different id. It must not appear among the objects referring to the second one.
        db.write("insert into P_OBJECTS (ID, P_TREE_TYPE_ID, NAME, CODE, TAG, COMPRESSION) values (?, ?, 'longer id caller', 'OBJTEST.LONGER', ?, 'N')",
            new Object[] { db.getSequence("P_OBJECTS_S"), type, "calls another id: $*" + second + "1" });
        menu("Tools", "Referring objects");
        JList<?> referees = inWindow("Objects referring to " + second, JList.class);
        assertEquals(first.toString(), onEdt(() -> referees.getModel().getElementAt(0).toString()));
        assertEquals(1, onEdt(() -> referees.getModel().getSize()), "not the object calling a longer id");
        db.write("delete from P_OBJECTS where CODE = 'OBJTEST.LONGER'");

        show(first);
        // The name "refused name" was saved by test 3.
        waitFor(() -> "refused name".equals(name()));
        menu("Tools", "Object references", "Partial reference graph");
        GraphView graph = inWindow("Object references", GraphView.class);
        assertEquals(new Dimension(200, 138), onEdt(graph::getPreferredSize), "two objects, one below the other");
        onEdt(() -> {
            // (30,100) is expected to fall on the lower of the two graph nodes, which is the
            // second object.
            graph.dispatchEvent(new MouseEvent(graph, MouseEvent.MOUSE_CLICKED, 0, 0, 30, 100, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        waitFor(() -> "second object".equals(name()));
        onEdt(() -> { SwingUtilities.getWindowAncestor(graph).dispose(); return null; });
        menu("Tools", "Object references", "Full reference graph");
        GraphView full = inWindow("Object references", GraphView.class);
        // The full graph covers every object, so only a minimum width is checked.
        assertTrue(onEdt(full::getPreferredSize).width >= 160);
        onEdt(() -> { SwingUtilities.getWindowAncestor(full).dispose(); return null; });
    }

    @Test
    @Order(7)
    void historyFavouritesAndTheElementHistoryAreBrowsed() throws Exception {
        Long second = id("OBJTEST.SECOND");
        show(first);
        waitFor(() -> "refused name".equals(name()));
        click(frame, "Add to favorites");
        show(second);
        waitFor(() -> "second object".equals(name()));
        // Back and Forward move through the objects shown, in the order they were shown.
        click(frame, "Back");
        waitFor(() -> "refused name".equals(name()));
        click(frame, "Forward");
        waitFor(() -> "second object".equals(name()));

        click(frame, "Favorite objects");
        // The favourites list is looked up in the frame whose title matches the window holding the
        // Objects frame.
        JList<?> favourites = inWindow(onEdt(() -> ((java.awt.Frame) SwingUtilities.getWindowAncestor(frame)).getTitle()), AvailableObjectList.class);
        onEdt(() -> {
            favourites.setSelectedIndex(0);
            // A press after selecting row 0 is expected to show the favourite added above, the
            // first object.
            favourites.dispatchEvent(new MouseEvent(favourites, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        waitFor(() -> "refused name".equals(name()));
        Preferences facilities = Preferences.getGlobalInstance().node("/gui/facilities");
        // Turning the preference off removes the "Favorite objects" button. It is turned back on
        // so later tests see the usual toolbar.
        onEdt(() -> { facilities.put("favorite-objects-fast-access-enabled", false); return null; });
        assertFalse(ClientFixture.buttonTexts(frame).contains("Favorite objects"));
        onEdt(() -> { facilities.put("favorite-objects-fast-access-enabled", true); return null; });

        JTable table = components(frame, JTable.class).get(0);
        onEdt(() -> {
            // A release of button 3 with popupTrigger true opens the table's context menu.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
            return null;
        });
        popupItem("Show history");
        // Done once the "Processes" internal frame shows a table with at least one row.
        waitFor(() -> {
            for (JInternalFrame f : components(MainFrame.getInstance().getContentPane(), JInternalFrame.class))
                if (f.isShowing() && "Processes".equals(f.getTitle()))
                    for (JTable history : components(f, JTable.class))
                        if (history.getRowCount() > 0)
                            return true;
            return false;
        });
        // Brings the Objects frame back to the front so later tests find its components showing.
        click(MainFrame.getInstance().getContentPane(), "Objects");
    }

    /** Answers the input dialog of the title with the text. */
    private static void input(String title, String... texts) {
        java.awt.Window dialog = window(title);
        onEdt(() -> {
            // The i-th text goes into the i-th text field of the dialog, in component order.
            for (int i = 0; i < texts.length; i++)
                fields(dialog).get(i).setText(texts[i]);
            return null;
        });
        click(dialog, "OK");
    }

    @Test
    @Order(8)
    void editorSearchesReplacesAndEditsLines() throws Exception {
        JEditorPane editor = edit(first);
        // "one two\n" is 8 characters, so "two" is found at offset 4 and "(two)" puts the next
        // "two" at 8 + 7 = 15. The search for "TWO" is expected to ignore case.
        onEdt(() -> { editor.setText("one two\nthree (two)\n"); editor.setCaretPosition(0); return null; });
        act(editor, "find-text");
        input("Find...", "TWO");
        assertEquals(4, onEdt(editor::getSelectionStart));
        act(editor, "find-next");
        assertEquals(15, onEdt(editor::getSelectionStart));
        act(editor, "search-and-replace");
        // Both occurrences are replaced, which leaves "one 2\nthree (2)\n".
        input("Search and replace...", "two", "2");
        assertEquals("Occurrences replaced: 2", answer("Information", "OK"));
        act(editor, "go-to-line");
        input("Go to line...", "2");
        assertEquals(6, onEdt(editor::getCaretPosition));
        JLabel caret = onEdt(() -> components(frame, CaretPositionPane.class).get(0));
        assertEquals("2:1", onEdt(caret::getText));
        act(editor, "comment");
        act(editor, "shift-line-right");
        // The line comment marker is "$//", and shifting right adds a tab before it. Both are
        // undone next.
        assertEquals("one 2\n\t$//three (2)\n", onEdt(editor::getText));
        act(editor, "shift-line-left");
        act(editor, "comment");
        // In "three (2)" starting at offset 6, "(" is at 12 and ")" at 14. Jumping from 14 is
        // expected to reach the matching 12.
        onEdt(() -> { editor.setCaretPosition(14); return null; });
        act(editor, "jump-to-related-token");
        assertEquals(12, onEdt(editor::getCaretPosition));
        onEdt(() -> { editor.select(0, 3); return null; });
        act(editor, "commentBlock");
        menu("Edition", "Transform", "Upper case");
        assertEquals("$/*ONE$*/ 2\nthree (2)\n", onEdt(editor::getText));

        onEdt(() -> { editor.setCaretPosition(0); editor.getActionMap().get("switch-text-insertion-mode").actionPerformed(null); return null; });
        assertTrue(onEdt(() -> components(frame, JLabel.class).stream().anyMatch(l -> "OVR".equals(l.getText()))));
        // In overwrite mode, "ab" typed at offset 0 replaces "$/", which gives "ab*ONE...". The
        // second toggle restores insert mode.
        onEdt(() -> { editor.replaceSelection("ab"); editor.getActionMap().get("switch-text-insertion-mode").actionPerformed(null); return null; });
        assertEquals("ab*ONE$*/ 2\nthree (2)\n", onEdt(editor::getText));
        onEdt(() -> { editor.setText("$text.toUpper(x)"); return null; });
        String tip = onEdt(() -> ((ToolTipResolver) editor.getClientProperty("tool-tip-resolver")).getToolTipText(
            new MouseEvent(editor, MouseEvent.MOUSE_MOVED, 0, 0, editor.modelToView(3).x, editor.modelToView(3).y + 2, 0, false)));
        assertTrue(tip.contains("<b>$text.toUpper</b>(String) : String"), tip);
        menu("Object", "Cancel");
        answer("Question", "Yes");
    }

    @Test
    @Order(9)
    void editorViewIsClonedCustomizedAndItsContentExportedAndImported() throws Exception {
        JEditorPane editor = edit(first);
        act(editor, "clone-view");
        // The clone window is titled with the object's name and shares the editor's document, so
        // text typed in the clone shows in the editor.
        JEditorPane clone = inWindow("View of refused name", JEditorPane.class);
        assertTrue(onEdt(() -> clone.getDocument() == editor.getDocument()));
        onEdt(() -> { clone.setCaretPosition(0); clone.replaceSelection("cloned "); return null; });
        assertTrue(onEdt(editor::getText).startsWith("cloned Hello"));
        onEdt(() -> { SwingUtilities.getWindowAncestor(clone).dispose(); return null; });

        act(editor, "customize");
        java.awt.Window settings = window("Editor settings");
        // Index 1 of the settings dialog's text fields is expected to be the font size.
        onEdt(() -> { fields(settings).get(1).setText("16"); return null; });
        click(settings, "OK");
        assertEquals(16, onEdt(() -> editor.getFont().getSize()));
        menu("Customize", "Line numbers");
        assertFalse(Preferences.getGlobalInstance().node("/gui/editor/misc").getBoolean("line-numbering", true));
        // The first toggle turns line numbering off and the second turns it back on. The font size
        // preference is then reset to 12.
        menu("Customize", "Line numbers");
        onEdt(() -> { Preferences.getGlobalInstance().node("/gui/editor/text-appeareance").put("font-size", 12); return null; });

        File file = File.createTempFile("object-content", ".txt");
        menu("Object", "Export content to file...");
        chooseFile("Save", file);
        // The export is the editor text exactly, read back from the file with the platform's
        // default encoding.
        assertEquals(onEdt(editor::getText), new String(Files.readAllBytes(file.toPath())));
        Files.write(file.toPath(), "from a file".getBytes());
        menu("Object", "Import content from file...");
        chooseFile("Open", file);
        waitFor(() -> "from a file".equals(editor.getText()));
        file.delete();
        // Cancel all drops the imported text, so the editor returns to the saved "Hello ..."
        // content.
        menu("Object", "Cancel all");
        assertEquals("Cancel the changes of all objects?", answer("Question", "Yes"));
        waitFor(() -> editor.getText().startsWith("Hello"));
    }

    /** Imports the file into the type OBJTEST, modifying the objects of the same ids or not. */
    private static void importObjects(File file, boolean modifyExisting) {
        menu("Object", "Import objects...");
        java.awt.Window dialog = window("Import objects");
        // Radio 0 modifies objects that have the same ids; radio 1 imports them without modifying
        // existing ones.
        onEdt(() -> { components(dialog, JRadioButton.class).get(modifyExisting ? 0 : 1).setSelected(true); return null; });
        click(dialog, "OK");
        chooseFile("Open", file);
    }

    @Test
    @Order(10)
    void objectsAreExportedDeletedAndImportedBackButNotFromAnotherFile() throws Exception {
        Long second = id("OBJTEST.SECOND");
        show(second);
        JEditorPane editor = editor();
        waitFor(() -> editor.isEnabled() && "second object".equals(name()));
        onEdt(() -> { editor.setText("second"); return null; });
        menu("Object", "Save");
        // The second object gets content of its own so that the re-import below can be checked
        // through its TAG.
        waitFor(() -> "second".equals(tag("OBJTEST.SECOND")));
        show(first);
        JTable table = components(frame, JTable.class).get(0);
        // The table lists the type's two objects, first and second. Both are selected for export.
        waitFor(() -> table.getRowCount() == 2);
        onEdt(() -> { table.selectAll(); return null; });
        File file = File.createTempFile("objects-export", ".xml");
        menu("Object", "Export", "Export selected objects...");
        chooseFile("Save", file);
        String export = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertTrue(export.contains("<field name=\"code\">OBJTEST.SECOND</field>") && export.contains("test note"), export);

        show(second);
        waitFor(() -> "second object".equals(name()));
        click(frame, "Delete object");
        answer("Question", "Yes");
        waitFor(() -> table.getRowCount() == 1);
        // With no matching row, readLine returns null.
        assertEquals(null, db.readLine("select ID from P_OBJECTS where ID = ?", new Object[] { second }));
        // Importing while modifying existing objects brings back the deleted second object with
        // its content, and keeps the first object's sticky note.
        importObjects(file, true);
        waitFor(() -> table.getRowCount() == 2);
        assertEquals("second", tag("OBJTEST.SECOND"));
        assertEquals("test note", db.readLine("select NOTE_TEXT from P_STICKY_NOTES where P_OBJECT_ID = ?", new Object[] { first })[0]);
        // Importing without modifying adds copies of both objects, so there are 4 rows and two
        // with code OBJTEST.SECOND. The copy of the first object has the highest id and its own
        // note.
        importObjects(file, false);
        waitFor(() -> table.getRowCount() == 4);
        assertEquals(2L, ((Number) db.readLine("select count(*) from P_OBJECTS where CODE = 'OBJTEST.SECOND'")[0]).longValue());
        assertEquals(1L, ((Number) db.readLine("select count(*) from P_STICKY_NOTES where P_OBJECT_ID = "
            + "(select max(ID) from P_OBJECTS where CODE = 'OBJTEST.FIRST')")[0]).longValue(), "the copy's sticky note");

        Files.write(file.toPath(), "not an export".getBytes());
        importObjects(file, true);
        assertEquals("The file is not an export of objects.", answer("Error", "OK"));
        File other = File.createTempFile("other-entity", ".txt");
        // A valid export gets a DOCTYPE declaring an external entity that points at another temp
        // file, used in place of the content "second". The same error as for a non-export file is
        // expected.
        Files.write(file.toPath(), export.replace("<solvitix-export>", "<!DOCTYPE solvitix-export [<!ENTITY other SYSTEM \""
            + other.toURI() + "\">]><solvitix-export>").replace(">second<", ">&other;<").getBytes("UTF-8"));
        importObjects(file, true);
        assertEquals("The file is not an export of objects.", answer("Error", "OK"), "a document type is not read");
        other.delete();
        file.delete();
    }
}
