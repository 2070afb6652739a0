package solvitix.editor.features;

import java.awt.Color;

import javax.swing.text.EditorKit;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledEditorKit;

import torn.editor.syntax.Tokenizer;
import torn.prefs.PreferenceChangeEvent;
import torn.prefs.PreferenceChangeListener;
import torn.prefs.Preferences;
import torn.util.Disposable;
import torn.util.Disposables;

/**
 * The styles of highlighted text, from the editor's preferences: the default style has the font of
 * <code>/gui/editor/text-appeareance</code>, and each key of its <code>syntax</code> node (keyword,
 * comment, string, number, palio) is a style of that name in its colour. The tokenizers name these styles.
 */
public class SyntaxHighlightingFeature {

    /**
     * The PL/SQL tokenizer matches these as whole words in any case.
     */
    private static final String[] SQL_KEYWORDS = {
        "select", "from", "where", "and", "or", "not", "in", "is", "null", "like", "between", "exists", "as",
        "order", "group", "by", "having", "asc", "desc", "distinct", "union", "all", "join", "inner", "left",
        "right", "outer", "on", "insert", "into", "values", "update", "set", "delete", "create", "alter", "drop",
        "table", "view", "index", "sequence", "begin", "end", "declare", "if", "then", "else", "elsif", "loop",
        "for", "while", "return", "function", "procedure", "case", "when", "commit", "rollback", "grant",
        "primary", "key", "default", "true", "false"
    };

    /** Creates the styles and keeps them up to date with the preferences until <code>disposables</code> are disposed. */
    public static StyleContext createStyleContext(final Preferences syntax, final Preferences text, Disposables disposables) {
        // Both nodes are followed, and any change to either reapplies all styles.
        final StyleContext context = new StyleContext();
        final PreferenceChangeListener listener = new PreferenceChangeListener() {
            public void preferenceChange(PreferenceChangeEvent event) {
                applyPreferences(context, syntax, text);
            }
        };
        applyPreferences(context, syntax, text);
        syntax.addPreferenceChangeListener(listener);
        text.addPreferenceChangeListener(listener);
        disposables.add(new Disposable() {
            public void dispose() {
                syntax.removePreferenceChangeListener(listener);
                text.removePreferenceChangeListener(listener);
            }
        });
        return context;
    }

    private static void applyPreferences(StyleContext context, Preferences syntax, Preferences text) {
        // The other styles are children of the default one. They take its font family and size and
        // differ only in colour.
        Style base = context.getStyle(StyleContext.DEFAULT_STYLE);
        StyleConstants.setFontFamily(base, (String) text.get("font-name"));
        StyleConstants.setFontSize(base, ((Number) text.get("font-size")).intValue());
        for (String kind : syntax.keys()) {
            // An existing style is updated in place rather than replaced, so text already using it
            // changes colour. A style whose key is removed keeps its last colour.
            Style style = context.getStyle(kind);
            if (style == null)
                style = context.addStyle(kind, base);
            // Values go through Color.decode, for example #ff0000 or 0xff0000.
            StyleConstants.setForeground(style, Color.decode((String) syntax.get(kind)));
        }
    }

    /** SQL and PL/SQL: comments, strings, numbers and keywords. */
    public static Tokenizer getPLSQLTokenizer() {
        // An unclosed block comment or string runs to the end of the text (\z).
        return new Tokenizer(
            "comment", "--[^\\n]*|/\\*[\\s\\S]*?(?:\\*/|\\z)",
            "string", "'[^']*(?:'|\\z)",
            "number", "\\b\\d+(?:\\.\\d+)?\\b",
            "keyword", "(?i:\\b(?:" + String.join("|", SQL_KEYWORDS) + ")\\b)"
        );
    }

    /** Palio page text: comments ($// and $/* $*&#47;), quoted strings and references ($module.function, $*CODE, $@local, $#params). */
    public static Tokenizer getPalioTokenizer() {
        // A string stops at a line break and may lack its closing quote. A backslash escapes the
        // next character.
        return new Tokenizer(
            "comment", "\\$//[^\\n]*|\\$/\\*[\\s\\S]*?(?:\\$\\*/|\\z)",
            "palio", "\\$(?:\\*\\w+|[@#]?\\w+(?:\\.\\w+)*)",
            "string", "\"(?:[^\"\\\\\\n]|\\\\.)*\"?"
        );
    }

    /** A kit that shows the attributes of a styled (syntax) document. */
    public static EditorKit createEditorKit() {
        return new StyledEditorKit();
    }
}
