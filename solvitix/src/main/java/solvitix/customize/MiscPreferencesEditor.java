/*
 * Passes only its node path; the parent builds one field per key.
 */
package solvitix.customize;

/** Edits the preferences <code>/gui/editor/misc</code>. */
public class MiscPreferencesEditor extends KeysPreferencesEditor {

    public MiscPreferencesEditor() {
        super("/gui/editor/misc");
    }
}
