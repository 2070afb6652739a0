/*
 * Wires the editing features into one editor pane. The follow helper applies a preference setting
 * at once and again on each change, adding its listener to the given disposables. The action
 * helper puts a command in the action map under a name and binds its key to that name. Menus are
 * client properties holding factories that build new items on each call. The preference nodes and
 * the searched text are static, so all editors share them.
 */
package solvitix.editor.features;

import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.math.BigInteger;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.ParagraphView;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;
import javax.swing.text.ViewFactory;
import javax.swing.undo.UndoManager;

import solvitix.project.Session;
import solvitix.util.DescriptionResolver;
import solvitix.util.Disposal;
import solvitix.util.Language;
import solvitix.util.Utils;

import palio.application.util.MenuCapable;
import palio.application.util.Messages;

import torn.editor.gutter.Gutter;
import torn.gui.GUIUtils;
import torn.editor.sticky.StickyNotesManager;
import torn.omea.framework.core.std.SimplePool;
import torn.prefs.PreferenceChangeListener;
import torn.prefs.Preferences;
import torn.util.Disposables;
import torn.util.ResourceManager;

/**
 * The features of the object editor, installed in its action map (undo, redo, search, go to line,
 * shifts, comments, sticky notes, related token, clipboard) and as its client properties (the menus
 * of sticky notes, font size, HTML conversion, line numbering and line wrap; the tool tip resolver; the
 * sticky notes manager). They follow the editor preferences (/gui/editor/...).
 */
public class Features {

    private static final Preferences editorPreferences = Preferences.getGlobalInstance().node("/gui/editor");
    private static final Preferences text = editorPreferences.node("text-appeareance");
    private static final Preferences misc = editorPreferences.node("misc");
    private static final Preferences search = editorPreferences.node("search");
    private static final Preferences features = editorPreferences.node("features");
    private static final Preferences behavior = editorPreferences.node("behavior");

    /**
     * The last searched text, shared by find-text, find-next and search-and-replace in every
     * editor; while it is empty, find-next does nothing.
     */
    private static String searched = "";

    public static void installAllFeatures(final Session session, final JEditorPane editor, final StyleContext styleContext,
                                          final Gutter gutter, final DescriptionResolver describer, Disposables disposables) {
        // The tab width is the width of a space times tab-size, for example 7 pixels × 4 = 28,
        // with stops at 28, 56 and so on up to 100 stops. It is written into the default style of
        // the style context.
        Runnable tabs = () -> {
            int width = editor.getFontMetrics(editor.getFont()).charWidth(' ') * ((Number) behavior.get("tab-size")).intValue();
            TabStop[] stops = new TabStop[100];
            for (int i = 0; i < stops.length; i++)
                stops[i] = new TabStop((i + 1) * width);
            StyleConstants.setTabSet(styleContext.getStyle(StyleContext.DEFAULT_STYLE), new TabSet(stops));
        };
        // A change to any key of the text node resets the font and then the tabs; the tabs come
        // second because their width depends on the new font's metrics.
        follow(text, null, () -> {
            editor.setFont(new Font((String) text.get("font-name"), Font.PLAIN, ((Number) text.get("font-size")).intValue()));
            tabs.run();
        }, disposables);
        follow(behavior, "tab-size", tabs, disposables);
        follow(misc, "line-numbering", () -> gutter.setLineNumbersVisible(misc.getBoolean("line-numbering", true)), disposables);
        follow(misc, "line-wrap", () -> {
            // setEditorKit installs a fresh document from the new kit, so the old one is kept and
            // put back, with its text and undo history, after switching between wrapping and not
            // wrapping.
            Document document = editor.getDocument();
            editor.setEditorKit(misc.getBoolean("line-wrap", false) ? SyntaxHighlightingFeature.createEditorKit() : new UnwrappedKit());
            editor.setDocument(document);
        }, disposables);
        // There is one UndoManager per document, kept as a document property, so all views of a
        // shared document share it. The property listener gives any later document, such as one
        // set by another view, its own manager, and keeps an existing one.
        Runnable undoSetup = () -> {
            Document document = editor.getDocument();
            if (document.getProperty(UndoManager.class) == null) {
                UndoManager undo = new UndoManager();
                document.putProperty(UndoManager.class, undo);
                document.addUndoableEditListener(undo);
            }
        };
        undoSetup.run();
        editor.addPropertyChangeListener("document", e -> undoSetup.run());

        action(editor, "undo", "small/undo.gif", KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK), () -> {
            UndoManager undo = (UndoManager) editor.getDocument().getProperty(UndoManager.class);
            // Checking first makes undo or redo with an empty history do nothing.
            if (undo.canUndo())
                undo.undo();
        });
        action(editor, "redo", "small/redo.gif", KeyStroke.getKeyStroke(KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK), () -> {
            UndoManager undo = (UndoManager) editor.getDocument().getProperty(UndoManager.class);
            if (undo.canRedo())
                undo.redo();
        });
        action(editor, "find-text", "small/binocular.gif", KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), () -> {
            Object input = Messages.showInputDialog(editor, Language.getText("editor.find-text.prompt"),
                Language.getText("editor.find-text"), null, searched);
            // A cancelled dialog or empty input leaves the searched text unchanged.
            if (input != null && input.toString().length() > 0) {
                searched = input.toString();
                findNext(editor);
            }
        });
        action(editor, "find-next", null, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), () -> findNext(editor));
        action(editor, "search-and-replace", "small/replace.gif", KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK),
            () -> searchAndReplace(editor));
        action(editor, "go-to-line", "small/go-to-line.gif", KeyStroke.getKeyStroke(KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK), () -> {
            Object input = Messages.showInputDialog(editor, Language.getText("editor.go-to-line.prompt"),
                Language.getText("editor.go-to-line"), null, null);
            Element root = editor.getDocument().getDefaultRootElement();
            if (input != null && input.toString().trim().matches("[0-9]+")) {
                int line = Math.max(1, new BigInteger(input.toString().trim()).min(BigInteger.valueOf(root.getElementCount())).intValue());
                editor.setCaretPosition(root.getElement(line - 1).getStartOffset());
            }
        });
        // This removes one leading tab, or otherwise up to tab-size leading spaces. With tab-size
        // 4, six spaces become two.
        action(editor, "shift-line-left", "small/shift-left.gif", null, () -> editLines(editor, line ->
            line.startsWith("\t") ? line.substring(1) : line.replaceFirst("^ {1," + behavior.get("tab-size") + "}", "")));
        action(editor, "shift-line-right", "small/shift-right.gif", null, () -> editLines(editor, line -> "\t" + line));
        // A null change makes editLines switch the line comments.
        action(editor, "comment", "small/comment.gif", KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, InputEvent.CTRL_DOWN_MASK),
            () -> editLines(editor, null));
        action(editor, "commentBlock", "small/comment-block.gif", null, () -> {
            String selected = editor.getSelectedText();
            if (selected == null)
                return;
            int start = editor.getSelectionStart();
            String result = selected.startsWith("$/*") && selected.endsWith("$*/")
                ? selected.substring(3, selected.length() - 3) : "$/*" + selected + "$*/";
            editor.replaceSelection(result);
            editor.select(start, start + result.length());
        });
        action(editor, "jump-to-related-token", null, KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, InputEvent.CTRL_DOWN_MASK),
            () -> jumpToRelatedToken(editor));
        // These rebind the usual keys to plain clipboard calls under the names used in the action
        // map.
        action(editor, "copy-to-clipboard", null, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK), editor::copy);
        action(editor, "cut-to-clipboard", null, KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK), editor::cut);
        action(editor, "paste-from-clipboard", null, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK), editor::paste);
        // Enter copies the spaces and tabs at the start of the current line, up to the caret. For
        // "\t  if x" with the caret at its end, the new line starts with "\t  ". With auto-indent
        // off, a plain newline replaces the selection.
        action(editor, "auto-indent", null, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), () -> {
            String indent = "";
            if (behavior.getBoolean("auto-indent", true)) {
                Element root = editor.getDocument().getDefaultRootElement();
                Element line = root.getElement(root.getElementIndex(editor.getCaretPosition()));
                String text = Utils.getText(editor.getDocument()).substring(line.getStartOffset(), editor.getCaretPosition());
                indent = text.substring(0, text.length() - text.replaceFirst("^[ \t]+", "").length());
            }
            editor.replaceSelection("\n" + indent);
        });

        final StickyNotesManager stickyNotes = new StickyNotesManager(editor);
        editor.putClientProperty("sticky-notes", stickyNotes);
        follow(features, "sticky-notes-visible", () -> stickyNotes.setVisible(features.getBoolean("sticky-notes-visible", true)), disposables);
        // The switch changes the preference rather than the manager, so every editor that follows
        // the key updates.
        action(editor, "sticky-notes-switch-visible", "small/sticky-notes.gif", null,
            () -> features.put("sticky-notes-visible", !features.getBoolean("sticky-notes-visible", true)));
        action(editor, "new-sticky-note", "small/sticky-notes.gif", null, () -> {
            // The notes are made visible first so that the new note can be seen.
            features.put("sticky-notes-visible", true);
            stickyNotes.addNote("#ffffa0");
        });

        editor.putClientProperty("sticky-notes-visible-menu", switchMenu(features, "sticky-notes-visible", "editor.sticky-notes-visible"));
        editor.putClientProperty("line-numbering-menu", switchMenu(misc, "line-numbering", "editor.line-numbering"));
        editor.putClientProperty("line-wrap-menu", switchMenu(misc, "line-wrap", "editor.line-wrap"));
        editor.putClientProperty("html-text-conversion-menu", (MenuCapable) () ->
            GUIUtils.createMenu(Language.getText("editor.html.title"), TextTransformFeature.createHtmlConversionActions(editor)));
        // Offers sizes 8 to 24 in steps of 2, nine items, with the current size selected; an odd
        // size such as 13 leaves none selected. A choice writes the preference, and the follow of
        // the text node then changes the font.
        editor.putClientProperty("quick-font-size-adjust-menu", (MenuCapable) () -> {
            JMenu menu = new JMenu(Language.getText("editor.font-size"));
            ButtonGroup group = new ButtonGroup();
            for (int size = 8; size <= 24; size += 2) {
                final int value = size;
                JMenuItem item = menu.add(new JRadioButtonMenuItem(Integer.toString(size), value == ((Number) text.get("font-size")).intValue()));
                group.add(item);
                item.addActionListener(e -> text.put("font-size", value));
            }
            return menu;
        });

        // The tool tip manager only asks a component for tips once the component is registered.
        ToolTipManager.sharedInstance().registerComponent(editor);
        // Returns null, meaning no tip, when tips are turned off, when there is no symbol under
        // the mouse, or when no object matches. Functions are described by name. Objects are
        // looked up by code first and then by numeric id, as in BrowseObjectByCode.
        editor.putClientProperty("tool-tip-resolver", (ToolTipResolver) e -> {
            if (!features.getBoolean("tool-tips", true))
                return null;
            String[] symbol = BrowseSymbolAtCursor.symbolAt(Utils.getText(editor.getDocument()), editor.viewToModel(e.getPoint()));
            if (symbol == null)
                return null;
            if ("function".equals(symbol[0]))
                return describer.describe("function", symbol[1]);
            Object object = session.palio().codeToObject().get(symbol[1]);
            if (object == null && symbol[1].matches("-?[0-9]{1,18}")) // a longer one may not fit a long
                object = ((SimplePool) session.palio().pool("objects")).getObjectId(Long.valueOf(symbol[1]));
            return object == null ? null : describer.describe("object", object);
        });
    }

    /** The styled kit whose paragraphs are laid out each on one line (scrolled sideways), not wrapped. */
    private static class UnwrappedKit extends StyledEditorKit {
        /**
         * Each paragraph is laid out as if Short.MAX_VALUE wide, so it never breaks. Its minimum
         * span is its preferred span, so the pane cannot shrink it below the length of its longest
         * line.
         */
        public ViewFactory getViewFactory() {
            final ViewFactory base = super.getViewFactory();
            return element -> !AbstractDocument.ParagraphElementName.equals(element.getName()) ? base.create(element)
                : new ParagraphView(element) {
                    public void layout(int width, int height) {
                        super.layout(Short.MAX_VALUE, height);
                    }

                    public float getMinimumSpan(int axis) {
                        return super.getPreferredSpan(axis);
                    }
                };
        }
    }

    /** Runs the change now and whenever the key (any key of the node when null) changes. */
    private static void follow(Preferences node, String key, final Runnable change, Disposables disposables) {
        PreferenceChangeListener listener = e -> change.run();
        // The change runs once before the listener is added, so the current value is applied at
        // install time.
        change.run();
        if (key == null)
            node.addPreferenceChangeListener(listener);
        else
            node.addPreferenceChangeListener(key, listener);
        // The listener stays on the static node unless the disposables entry made from node, key
        // and listener takes it off.
        disposables.add(Disposal.preferenceChangeListenerDisposal(node, key, listener));
    }

    /** An action of the editor's action map, bound to its key (if any). */
    private static Action action(JEditorPane editor, String name, String icon, KeyStroke key, final Runnable body) {
        // The label is the text editor.<name>. The icon is stored both as the small icon and under
        // "MenuItemIcon".
        Action action = new AbstractAction(Language.getText("editor." + name)) {
            public void actionPerformed(ActionEvent e) {
                body.run();
            }
        };
        if (icon != null) {
            action.putValue(Action.SMALL_ICON, ResourceManager.getIcon(icon));
            action.putValue("MenuItemIcon", ResourceManager.getIcon(icon));
        }
        // The key is both shown as the accelerator and bound in the input map to the action's
        // name; actions without a key can only be run from the action map.
        if (key != null) {
            action.putValue(Action.ACCELERATOR_KEY, key);
            editor.getInputMap().put(key, name);
        }
        editor.getActionMap().put(name, action);
        return action;
    }

    /** A check box menu item switching the boolean preference (showing its value when shown). */
    private static MenuCapable switchMenu(final Preferences node, final String key, final String textKey) {
        // Each call makes a new item. Its check mark is read from the preference when the item is
        // created and again each time it is added to a shown hierarchy, so a reused menu shows
        // values changed elsewhere.
        return () -> {
            final JCheckBoxMenuItem item = new JCheckBoxMenuItem(Language.getText(textKey));
            item.addActionListener(e -> node.put(key, item.isSelected()));
            item.addAncestorListener(new AncestorListener() {
                public void ancestorAdded(AncestorEvent e) {
                    item.setSelected(node.getBoolean(key, false));
                }

                public void ancestorRemoved(AncestorEvent e) {
                }

                public void ancestorMoved(AncestorEvent e) {
                }
            });
            item.setSelected(node.getBoolean(key, false));
            return item;
        };
    }

    private static Pattern searchPattern(String text) {
        boolean wholeWords = search.getBoolean("whole-words", false);
        // Quoting makes the text match literally, so "a.b" is not a pattern. Whole words wraps the
        // text in \b on both sides. Case-insensitive matching also covers non-ASCII letters.
        return Pattern.compile((wholeWords ? "\\b" : "") + Pattern.quote(text) + (wholeWords ? "\\b" : ""),
            search.getBoolean("case-sensitive", false) ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /** Selects the next occurrence of the searched text after the selection (from the start after the last one). */
    static void findNext(JTextComponent editor) {
        if (searched.length() == 0)
            return;
        Matcher matcher = searchPattern(searched).matcher(Utils.getText(editor.getDocument()));
        // The search starts at the end of the selection and wraps to the start when nothing
        // follows, so a match only before the caret is still found. Focus goes back to the editor
        // to show the selection.
        if (matcher.find(editor.getSelectionEnd()) || matcher.find(0)) {
            editor.select(matcher.start(), matcher.end());
            editor.requestFocusInWindow();
        } else
            Messages.showInfoMessage(editor, Language.getText("editor.text-not-found", searched));
    }

    /** Asks for a text and its replacement; replaces all occurrences and tells how many. */
    static void searchAndReplace(JTextComponent editor) {
        JTextField what = new JTextField(searched, 20), with = new JTextField(20);
        JPanel pane = new JPanel(new GridLayout(0, 1));
        pane.add(new JLabel(Language.getText("editor.find-text.prompt")));
        pane.add(what);
        pane.add(new JLabel(Language.getText("editor.replace-with")));
        pane.add(with);
        // Cancelling, or leaving the search text empty, stops without changing the searched text.
        if (JOptionPane.showConfirmDialog(editor, pane, Language.getText("editor.search-and-replace"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION || what.getText().length() == 0)
            return;
        searched = what.getText();
        // The matcher works on a copy of the text taken before any replacement. Its offsets are
        // therefore moved by the accumulated length change: replacing "ab" with "xyz" at 0 and 5
        // gives a shift of +1, so the second match is removed at 6. The replacement is inserted
        // literally, and each occurrence makes two document edits.
        Matcher matcher = searchPattern(searched).matcher(Utils.getText(editor.getDocument()));
        int count = 0, shift = 0;
        try {
            while (matcher.find()) {
                editor.getDocument().remove(matcher.start() + shift, matcher.end() - matcher.start());
                editor.getDocument().insertString(matcher.start() + shift, with.getText(), null);
                shift += with.getText().length() - (matcher.end() - matcher.start());
                count++;
            }
        } catch (BadLocationException ex) {
            // BadLocationException is checked, so it is wrapped in an unchecked exception.
            throw new IllegalStateException(ex);
        }
        Messages.showInfoMessage(editor, Language.getText("editor.replaced", count));
    }

    /** Changes each line of the selection (or the caret's line); null switches the line comments ($//). */
    static void editLines(JTextComponent editor, UnaryOperator<String> change) {
        Document document = editor.getDocument();
        Element root = document.getDefaultRootElement();
        int first = root.getElementIndex(editor.getSelectionStart());
        int last = root.getElementIndex(Math.max(editor.getSelectionStart(), editor.getSelectionEnd() - 1));
        // The end offset minus one leaves out the newline of the last line.
        int start = root.getElement(first).getStartOffset(), end = root.getElement(last).getEndOffset() - 1;
        // The -1 limit keeps trailing empty lines in the array.
        String[] lines = Utils.getText(document).substring(start, end).split("\n", -1);
        if (change == null) {
            boolean commented = true;
            for (String line : lines)
                commented &= line.startsWith("$//");
            // Lines are uncommented only when every one starts with $//; otherwise all of them get
            // $//, even the lines that already have it.
            final boolean uncomment = commented;
            change = line -> uncomment ? line.substring(3) : "$//" + line;
        }
        for (int i = 0; i < lines.length; i++)
            lines[i] = change.apply(lines[i]);
        String result = String.join("\n", lines);
        editor.select(start, end);
        editor.replaceSelection(result);
        // The changed lines stay selected, so the next shift or comment acts on the same lines.
        editor.select(start, start + result.length());
    }

    /** Moves the caret to the bracket matching the one at (or before) the caret. */
    static void jumpToRelatedToken(JTextComponent editor) {
        String text = Utils.getText(editor.getDocument()), brackets = "()[]{}";
        int position = editor.getCaretPosition();
        // When the character at the caret is not a bracket, the one before it is tried.
        if (position >= text.length() || brackets.indexOf(text.charAt(position)) < 0)
            position--;
        if (position < 0 || brackets.indexOf(text.charAt(position)) < 0)
            return;
        // An even index is an opening bracket and the scan goes forward; an odd one is closing and
        // the scan goes back. kind - kind % 2 gives the pair. For "f(a(b))" from index 1, depth
        // goes 1, 2, 1, 0 and stops at 6. With no match, the caret does not move. Brackets inside
        // strings or comments count too.
        int kind = brackets.indexOf(text.charAt(position)), step = kind % 2 == 0 ? 1 : -1, depth = 0;
        char open = brackets.charAt(kind - kind % 2), close = brackets.charAt(kind - kind % 2 + 1);
        for (int i = position; i >= 0 && i < text.length(); i += step) {
            if (text.charAt(i) == open)
                depth += step;
            else if (text.charAt(i) == close)
                depth -= step;
            if (depth == 0) {
                editor.setCaretPosition(i);
                return;
            }
        }
    }
}
