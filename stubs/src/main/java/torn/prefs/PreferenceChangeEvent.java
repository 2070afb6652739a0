// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.prefs;

import java.util.EventObject;

/** A preference value changed; the source is the preferences node that holds it. */
public class PreferenceChangeEvent extends EventObject {

    private final String key;

    public PreferenceChangeEvent(Preferences node, String key) {
        super(node);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
