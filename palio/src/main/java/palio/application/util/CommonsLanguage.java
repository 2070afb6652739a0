package palio.application.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts shared by the application's common parts, read from the bundle
 * <code>palio/application/util/commons.properties</code>. Texts given arguments are
 * {@link MessageFormat} patterns.
 */
public class CommonsLanguage {

	public static final String BUNDLE = "palio.application.util.commons";

	/**
	 * Loaded once, with the default locale of that moment; LocaleSelection must install its locale
	 * before this class is first used.
	 */
	private static final ResourceBundle texts = ResourceBundle.getBundle(BUNDLE);

	/** The text of <code>key</code> (the key itself when the bundle has none). */
	public static String getText(String key, Object... args) {
		String text;
		try {
			text = texts.getString(key);
		} catch (MissingResourceException ex) {
			// A missing key yields the key itself, never an exception.
			return key;
		}
		// Without arguments the text comes back as written, so quotes and braces need no
		// MessageFormat escaping; with arguments they do.
		return args.length == 0 ? text : MessageFormat.format(text, args);
	}
}
