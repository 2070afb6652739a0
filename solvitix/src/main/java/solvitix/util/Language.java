package solvitix.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of SolviTix, read from the bundle <code>solvitix/util/texts.properties</code>. Texts
 * given arguments are {@link MessageFormat} patterns.
 */
public class Language {

    public static final String BUNDLE = "solvitix.util.texts";

    /**
     * Loaded once when the class is first used. A missing bundle makes that first use fail.
     */
    private static final ResourceBundle texts = ResourceBundle.getBundle(BUNDLE);

    /** The text of <code>key</code> (the key itself when the bundle has none). */
    public static String getText(String key, Object... args) {
        String text;
        try {
            text = texts.getString(key);
        } catch (MissingResourceException ex) {
            // A missing key gives the key itself, with the arguments left out.
            return key;
        }
        // Without arguments the text skips MessageFormat, so quotes and braces stay literal. With
        // arguments a literal quote must be written twice.
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }

    public static boolean hasText(String key) {
        return texts.containsKey(key);
    }
}
