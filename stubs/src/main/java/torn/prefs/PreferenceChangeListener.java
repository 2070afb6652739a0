// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.prefs;

/** Listens to changes of preference values. */
public interface PreferenceChangeListener {

    void preferenceChange(PreferenceChangeEvent e);
}
