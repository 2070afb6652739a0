/*
 * Drives the Preferences module through its Swing editor and checks that stored values reach the
 * global preferences, the look of open windows, the saved profile and the global configuration.
 * The helpers open the editor from the main window's button, select a tree node by names, find a
 * control through the label that points at it, and type, pick or tick a value into it. Each test
 * then presses OK or Cancel and reads the stored values back. Every UI call runs through onEdt,
 * and after each test the editor, facility, export and javadoc nodes are reset to their metadata
 * defaults.
 */
package solvitix.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solvitix.ClientFixture.answer;
import static solvitix.ClientFixture.click;
import static solvitix.ClientFixture.components;
import static solvitix.ClientFixture.onEdt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.application.Home;

import solvitix.ClientFixture;
import solvitix.editor.features.SyntaxHighlightingFeature;
import solvitix.main.MainFrame;
import solvitix.prefs.TimeoutsManager;
import solvitix.project.ProfileExchanger;
import torn.prefs.Preferences;
import torn.prefs.PreferencesExchanger;
import torn.prefs.gui.TreeBasedPreferencesEditor;
import torn.util.Disposables;

class PreferencesEditorTest {

    /**
     * The global instance captured once at start; the first test swaps in a fresh instance and
     * puts this one back, so later steps, tests and restoreDefaults keep working on the same tree.
     */
    private static Preferences root;

    @BeforeAll
    static void start() {
        // Runs before the global instance is read, so root is whichever instance the started
        // client is using.
        ClientFixture.start();
        root = Preferences.getGlobalInstance();
    }

    /** The tests of the other modules (in this JVM) read the editor's and the facilities' defaults. */
    @AfterEach
    void restoreDefaults() {
        onEdt(() -> {
            // Writes each key of each listed node back to the default from that node's metadata;
            // /gui/general is not listed, so its interface mode and look stay as the first test
            // leaves them (MDI and Metal).
            for (String path : new String[] { "/gui/editor/text-appeareance", "/gui/editor/text-appeareance/syntax",
                    "/gui/editor/misc", "/gui/editor/search", "/gui/editor/features", "/gui/editor/behavior",
                    "/gui/facilities", "/export-import", "/javadoc" })
                for (String key : root.node(path).keys())
                    root.node(path).put(key, root.node(path).getMetaData().getKey(key).getDefaultValue());
            // The blocks given to onEdt return a value, so blocks with nothing to give back return
            // null.
            return null;
        });
    }

    /** Opens the module from the Preferences button of the main window; its editor. */
    private static TreeBasedPreferencesEditor open() {
        // Searches every window because the editor may sit in its own frame (SDI) or in an
        // internal frame of the main window (MDI); only a showing editor counts, so editors left
        // hidden by earlier opens are skipped.
        click(MainFrame.getInstance().getContentPane(), "Preferences");
        return onEdt(() -> {
            for (Window w : Window.getWindows())
                for (TreeBasedPreferencesEditor editor : components(w, TreeBasedPreferencesEditor.class))
                    if (editor.isShowing())
                        return editor;
            // Fails the test when no editor is showing after the click.
            throw new AssertionError("no preferences editor");
        });
    }

    /** Selects the node of the path (names of the nodes) in the tree. */
    private static void select(TreeBasedPreferencesEditor editor, String... names) {
        onEdt(() -> {
            JTree tree = components(editor, JTree.class).get(0);
            // Walks from the root, and for each name extends the path with the child whose
            // toString matches, e.g. "gui", "editor", "misc" gives root → gui → editor → misc; a
            // name that matches no child leaves the path at its parent.
            TreePath path = new TreePath(tree.getModel().getRoot());
            for (String name : names)
                for (int i = 0; i < tree.getModel().getChildCount(path.getLastPathComponent()); i++)
                    if (tree.getModel().getChild(path.getLastPathComponent(), i).toString().equals(name))
                        path = path.pathByAddingChild(tree.getModel().getChild(path.getLastPathComponent(), i));
            // field() looks only at showing labels, so the fields it finds are those of the node
            // shown after this selection.
            tree.setSelectionPath(path);
            return null;
        });
    }

    /** The control of the shown field of the label. */
    @SuppressWarnings("unchecked")
    private static <T extends Component> T field(Component editor, String label) {
        return onEdt(() -> {
            // Matches the label text exactly and returns the component the label points at; the
            // cast is unchecked, so a caller asking for the wrong type gets a ClassCastException
            // where it assigns the result.
            for (JLabel l : components((java.awt.Container) editor, JLabel.class))
                if (l.isShowing() && label.equals(l.getText()))
                    return (T) l.getLabelFor();
            throw new AssertionError("no field " + label);
        });
    }

    private static void set(Component editor, String label, Object value) {
        Component control = field(editor, label);
        onEdt(() -> {
            // Text fields take the value as a String, combo boxes select the item equal to it, and
            // any other control is treated as a check box and given a Boolean.
            if (control instanceof JTextField)
                ((JTextField) control).setText((String) value);
            else if (control instanceof JComboBox)
                ((JComboBox<?>) control).setSelectedItem(value);
            else
                ((JCheckBox) control).setSelected((Boolean) value);
            return null;
        });
    }

    private static boolean showing(Component c) {
        return onEdt(c::isShowing);
    }

    @Test
    void generalSwitchesSdiAndTheLookOfEveryWindowAndTheProfileKeepsThem() {
        // Held to read the stored values once the editor has applied them.
        Preferences general = root.node("/gui/general");
        TreeBasedPreferencesEditor editor = open();
        // After OK the editor must close, mdi must be false, no desktop pane may remain in the
        // main window, and the first button's UI class must be a Synth one, which Nimbus uses.
        select(editor, "gui", "general");
        set(editor, "Interface", "Separate windows (SDI)");
        set(editor, "Look & feel", "Nimbus");
        click(editor, "OK");
        assertFalse(showing(editor));
        assertEquals(Boolean.FALSE, general.get("mdi"));
        assertTrue(components(MainFrame.getInstance().getContentPane(), JDesktopPane.class).isEmpty());
        AbstractButton button = components(MainFrame.getInstance().getContentPane(), AbstractButton.class).get(0);
        assertTrue(onEdt(() -> button.getUI().getClass().getName()).contains("Synth"));

        // Saves the profile, then replaces the global instance with fresh preferences built from
        // the definition resource, so loadProfile can only restore mdi and the look from the saved
        // profile.
        ProfileExchanger.saveProfile();
        try {
            Preferences.setGlobalInstance(PreferencesExchanger.getGlobalInstance().loadPreferencesMetaData(
                getClass().getResourceAsStream("/solvitix/preferences-definition.xml")).createPreferences());
            ProfileExchanger.loadProfile();
            assertEquals(Boolean.FALSE, Preferences.getGlobalInstance().node("/gui/general").get("mdi"));
            assertEquals("Nimbus", Preferences.getGlobalInstance().node("/gui/general").get("look-and-feel"));
        } catch (Exception ex) {
            // Turns the checked exceptions of loading into a test failure.
            throw new AssertionError(ex);
        } finally {
            // Puts the edited instance back even on failure, so the rest of this test and later
            // tests read the same tree.
            Preferences.setGlobalInstance(root);
        }

        editor = open();
        // In SDI the editor opens in its own window, so none sits in the main content pane;
        // "Interface" is set without select, so the general node must already be shown.
        assertTrue(components(MainFrame.getInstance().getContentPane(), TreeBasedPreferencesEditor.class).isEmpty());
        set(editor, "Interface", "Windows in the main window (MDI)");
        click(editor, "OK");
        assertEquals(Boolean.TRUE, general.get("mdi"));
        editor = open();
        // Once MDI is stored, the editor opens in an internal frame, still drawn with the Synth UI
        // because Nimbus is still set.
        JInternalFrame frame = (JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, editor);
        assertTrue(onEdt(() -> frame.getUI().getClass().getName()).contains("Synth"));
        set(frame, "Look & feel", "Metal");
        click(frame, "OK");
        // The button captured before the switches now has a Metal UI, so the look change reaches
        // components that already exist.
        assertTrue(onEdt(() -> button.getUI().getClass().getName()).contains("Metal"));
    }

    @Test
    void nodeEditorsStoreTheKeysTheEditorsRead() {
        // Built from the same nodes before any edit; reading its styles after OK shows it follows
        // later preference changes.
        StyleContext styles = SyntaxHighlightingFeature.createStyleContext(root.node("/gui/editor/text-appeareance/syntax"),
            root.node("/gui/editor/text-appeareance"), new Disposables());
        TreeBasedPreferencesEditor editor = open();
        select(editor, "gui", "editor", "text-appeareance");
        set(editor, "Font size", "16");
        set(editor, "Colour of keywords", "#ff0000");
        select(editor, "gui", "editor", "misc");
        set(editor, "Wrap long lines", true);
        select(editor, "gui", "editor", "search");
        set(editor, "Whole words only", true);
        select(editor, "gui", "editor", "features");
        set(editor, "Tool tips", false);
        select(editor, "gui", "editor", "behavior");
        set(editor, "Tab size", "8");
        select(editor, "gui", "facilities");
        set(editor, "Selecting a type selects its subtypes", false);
        select(editor, "export-import");
        set(editor, "Encoding", "ISO-8859-2");
        select(editor, "javadoc");
        set(editor, "Javadoc base", "/opt/javadoc");
        click(editor, "OK");
        // "16" typed as the font size becomes 16 in the default style, and "#ff0000" becomes
        // Color.RED for keywords.
        assertEquals(16, StyleConstants.getFontSize(styles.getStyle(StyleContext.DEFAULT_STYLE)));
        assertEquals(Color.RED, StyleConstants.getForeground(styles.getStyle("keyword")));
        assertEquals(true, root.node("/gui/editor/misc").get("line-wrap"));
        assertEquals(true, root.node("/gui/editor/search").get("whole-words"));
        assertEquals(false, root.node("/gui/editor/features").get("tool-tips"));
        // Typed "8" is stored as the integer 8, so text fields are converted to the key's type
        // before storing.
        assertEquals(8, root.node("/gui/editor/behavior").get("tab-size"));
        assertEquals(false, root.node("/gui/facilities").get("selecting-type-selects-subtypes"));
        assertEquals("ISO-8859-2", root.node("/export-import").get("encoding"));
        assertEquals("/opt/javadoc", root.node("/javadoc").get("javadoc-base"));
    }

    @Test
    void lettersInANumberAreRefusedAndCancelKeepsNothing() {
        Preferences text = root.node("/gui/editor/text-appeareance");
        // The stored size before editing, compared after both the refused OK and the Cancel.
        Object size = text.get("font-size");
        TreeBasedPreferencesEditor editor = open();
        select(editor, "gui", "editor", "text-appeareance");
        set(editor, "Font size", "big");
        set(editor, "Colour of comments", "#00ff00");
        // OK with "big" brings up the error and leaves the editor open, and nothing is stored: the
        // valid comment colour typed with it is dropped too, so the node keeps #808080 rather than
        // #00ff00.
        click(editor, "OK");
        assertEquals("Field \"Font size\" must hold a number.", answer("Error", "OK"));
        assertTrue(showing(editor));
        assertEquals(size, text.get("font-size"));
        assertEquals("#808080", text.node("syntax").get("comment"));

        // Cancel resets the fields to the stored values but leaves the editor showing, as the
        // label lookup and the OK that closes it show.
        click(editor, "Cancel");
        JTextField sizeField = field(editor, "Font size");
        assertEquals(String.valueOf(size), onEdt(sizeField::getText));
        click(editor, "OK");
        assertFalse(showing(editor));
        // Neither the refused size nor the colour typed before Cancel reaches the node.
        assertEquals(size, text.get("font-size"));
        assertEquals("#808080", text.node("syntax").get("comment"));
    }

    @Test
    void commonTabKeepsATimeoutInTheGlobalConfiguration() {
        TreeBasedPreferencesEditor editor = open();
        // The editor's parent is a tabbed pane; its second tab holds the common settings with
        // their own tree.
        JTabbedPane tabs = onEdt(() -> (JTabbedPane) editor.getParent());
        onEdt(() -> { tabs.setSelectedIndex(1); return null; });
        Component common = onEdt(() -> tabs.getComponentAt(1));
        JTree tree = components((java.awt.Container) common, JTree.class).get(0);
        // Selects the row labelled "Timeouts", which brings its fields into the tab.
        onEdt(() -> {
            for (int i = 0; i < tree.getRowCount(); i++)
                if (tree.getPathForRow(i).getLastPathComponent().toString().equals("Timeouts"))
                    tree.setSelectionRow(i);
            return null;
        });
        List<JTextField> fields = components((java.awt.Container) common, JTextField.class);
        // Setting the second text field alone, with no OK, already writes "45000" to the global
        // configuration and to TimeoutsManager.
        onEdt(() -> { fields.get(1).setText("45000"); return null; });
        assertEquals("45000", Home.getGlobalConfiguration().get("timeouts.call"));
        assertEquals(45000, TimeoutsManager.getInstance().getCallTimeout());
        // Returns to the editor's tab before closing it with OK.
        onEdt(() -> { tabs.setSelectedIndex(0); return null; });
        click(editor, "OK");
    }
}
