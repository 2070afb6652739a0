/*
 * Passes only its node path; the parent builds one field per key.
 */
package solvitix.customize;

/** Edits the preferences <code>/gui/editor/features</code>. */
public class FeaturesPreferencesEditor extends KeysPreferencesEditor {

    public FeaturesPreferencesEditor() {
        super("/gui/editor/features");
    }
}
