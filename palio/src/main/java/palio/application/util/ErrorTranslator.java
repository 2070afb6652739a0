package palio.application.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns errors into text for the user: the messages of the error and of its causes, one a line.
 */
public class ErrorTranslator {

	public static String getErrorMessage(Throwable error) {
		List<String> lines = new ArrayList<String>();
		Throwable last = error;
		// Walks the cause chain, outermost first; a throwable that is its own cause ends the walk.
		for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
			String message = t.getLocalizedMessage();
			// Empty messages are skipped.
			if (message != null && message.length() > 0 && !contains(lines, message))
				lines.add(message);
			last = t;
		}
		// No message anywhere: names the class of the last throwable in the chain instead.
		if (lines.isEmpty())
			return CommonsLanguage.getText("error.no-message", last.getClass().getName());
		StringBuilder text = new StringBuilder();
		for (String line : lines)
			text.append(text.length() == 0 ? "" : "\n").append(line);
		return text.toString();
	}

	// a cause's message often repeats in its wrapper's one ("java.io.IOException: refused")
	private static boolean contains(List<String> lines, String message) {
		for (String line : lines)
			if (line.contains(message))
				return true;
		return false;
	}
}
