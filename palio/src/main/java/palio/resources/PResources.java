/*
 * Looks up localized message strings from a single resource bundle and fills named placeholders in
 * them. The bundle is loaded once, for the default locale, when the class initializes. The
 * key/value overloads gather their pairs into a map and pass it to the map variant, which renders
 * the template through TemplateRealizer. If the template cannot be parsed, it logs the error and
 * returns the raw template. getArray splits an unfilled message on a separator.
 */
package palio.resources;

import java.text.ParseException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import palio.Logger;

import torn.util.TemplateRealizer;

public class PResources {
    private static ResourceBundle bundle = ResourceBundle.getBundle(
        "palio/resources/properties/PalioResources"
    );

    public static String get(String baseName) {
        return bundle.getString(baseName);
    }

    public static String get(String baseName, String key1, String value1) {
        return get(baseName, Collections.singletonMap(key1, value1));
    }

    public static String get(String baseName, String key1, String value1, String key2, String value2) {
        // The pairs go into a TreeMap, so a repeated key keeps only its last value.
        Map map = new TreeMap();
        map.put(key1, value1);
        map.put(key2, value2);
        return get(baseName, map);
    }

    public static String get(String baseName, String key1, String value1, String key2, String value2, String key3, String value3) {
        Map map = new TreeMap();
        map.put(key1, value1);
        map.put(key2, value2);
        map.put(key3, value3);
        return get(baseName, map);
    }

    public static String get(String baseName, Map args) {
        String template = bundle.getString(baseName);

        try {
            return TemplateRealizer.realizeTemplate(template, args);
        }
        catch (ParseException e) {
            Logger.error("Cannot parse template for base name " + baseName + " in locale " + Locale.getDefault().toString(), e);
            return template;
        }
    }

    public static String[] getArray(String baseName) {
        return getArray(baseName, null);
    }

    public static String[] getArray(String baseName, String separator) {
        if (separator == null)
            separator = ";";

        // The separator is a regular expression for String.split, and trailing empty strings are
        // dropped. For example, "a;b;" becomes ["a", "b"].
        return get(baseName).split(separator);
    }
}
