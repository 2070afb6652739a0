/*
 * Passes only its node path; the parent builds one field per key.
 */
package solvitix.customize;

/** Edits the preferences <code>/gui/editor/search</code>. */
public class SearchPreferencesEditor extends KeysPreferencesEditor {

    public SearchPreferencesEditor() {
        super("/gui/editor/search");
    }
}
