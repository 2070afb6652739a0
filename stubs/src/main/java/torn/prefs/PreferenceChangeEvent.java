// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.prefs;

import java.util.EventObject;

/** A preference value changed; the source is the preferences node that holds it. */
public class PreferenceChangeEvent extends EventObject {

    private final String key;
    private final Object oldValue;
    private final Object newValue;

    public PreferenceChangeEvent(Preferences node, String key, Object oldValue, Object newValue) {
        super(node);
        this.key = key;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Preferences getNode() {
        return (Preferences) getSource();
    }

    public String getKey() {
        return key;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
