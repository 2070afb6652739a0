/*
 * Builds Swing actions that replace a text component's selection with a string function of it and
 * then reselect the new text. One group changes letter case; the other escapes or unescapes four
 * HTML characters.
 */
package solvitix.editor.features;

import java.awt.event.ActionEvent;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.text.JTextComponent;

import solvitix.util.Language;

/** Actions transforming the selected text of a text component (the result stays selected). */
public class TextTransformFeature {

    /** Upper case, lower case, capitalized words. */
    public static Object[] createTextTransformActions(JTextComponent text) {
        return new Object[] {
            transform(text, "editor.transform.upper-case", String::toUpperCase),
            transform(text, "editor.transform.lower-case", String::toLowerCase),
            transform(text, "editor.transform.capitalize", TextTransformFeature::capitalize)
        };
    }

    /** To HTML entities (of &amp; &lt; &gt; &quot;) and back. */
    public static Object[] createHtmlConversionActions(JTextComponent text) {
        // Encoding replaces & first, so the ampersands of the entities added later are not escaped
        // again. Decoding replaces &amp; last, so "&amp;lt;" becomes "&lt;" rather than "<".
        return new Object[] {
            transform(text, "editor.html.encode",
                s -> s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")),
            transform(text, "editor.html.decode",
                s -> s.replace("&quot;", "\"").replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&"))
        };
    }

    /**
     * Each run of letters gets its first letter upper-cased and the rest lower-cased. Anything
     * else, such as digits and apostrophes, separates words and is copied unchanged, so "o'NEIL"
     * gives "O'Neil".
     */
    static String capitalize(String text) {
        Matcher words = Pattern.compile("\\p{L}+").matcher(text);
        StringBuffer result = new StringBuffer();
        while (words.find())
            words.appendReplacement(result, words.group().substring(0, 1).toUpperCase() + words.group().substring(1).toLowerCase());
        return words.appendTail(result).toString();
    }

    private static Action transform(final JTextComponent text, String key, final UnaryOperator<String> operator) {
        return new AbstractAction(Language.getText(key)) {
            public void actionPerformed(ActionEvent e) {
                int start = text.getSelectionStart();
                // An empty selection does nothing.
                if (start == text.getSelectionEnd())
                    return;
                String result = operator.apply(text.getSelectedText());
                text.replaceSelection(result);
                // The start is read before the replacement, and the new selection spans the
                // result's own length, which may differ from the old one: encoding a selected
                // "a<b" (3 chars) selects the 6 chars of "a&lt;b".
                text.select(start, start + result.length());
            }
        };
    }
}
