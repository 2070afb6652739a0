package solvitix;

import java.util.HashMap;
import java.util.Map;

/**
 * The start parameters of the application, read from the system properties of the same names:
 * <ul>
 * <li><code>application.mode</code>: <code>multiple-sites</code> (the default: closing the main frame
 * exits, a login blocks the main frame), <code>run_test</code> (runs <code>debug.test_base_class</code>
 * after a login), or any other value (closing the main frame hides it);</li>
 * <li><code>debug.test_base_class</code>: a Runnable class run in the <code>run_test</code> mode.</li>
 * </ul>
 */
public class Globals {

    /**
     * Each entry is a property name and its default; a null default leaves the parameter null when
     * the property is unset.
     */
    private static final String[][] PARAMETERS = {
        { "application.mode", "multiple-sites" },
        { "debug.test_base_class", null },
    };

    private static final Map<String, String> parameters = new HashMap<String, String>();

    /**
     * Must run before getStringParameter. Values are read once here, so later property changes are
     * not seen.
     */
    public static void initParameters() {
        for (String[] parameter : PARAMETERS)
            parameters.put(parameter[0], System.getProperty(parameter[0], parameter[1]));
    }

    /**
     * Null for names not listed in PARAMETERS, and for every name before initParameters.
     */
    public static String getStringParameter(String name) {
        return parameters.get(name);
    }
}
