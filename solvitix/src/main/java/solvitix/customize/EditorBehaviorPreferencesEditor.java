/*
 * Supplies only the node path; the parent builds a field per key.
 */
package solvitix.customize;

/** Edits the preferences <code>/gui/editor/behavior</code>. */
public class EditorBehaviorPreferencesEditor extends KeysPreferencesEditor {

    public EditorBehaviorPreferencesEditor() {
        super("/gui/editor/behavior");
    }
}
