/*
 * Passes only its node path; the parent builds one field per key.
 */
package solvitix.customize;

/** Edits the preferences <code>/gui/facilities</code>. */
public class FacilitiesPreferencesEditor extends KeysPreferencesEditor {

    public FacilitiesPreferencesEditor() {
        super("/gui/facilities");
    }
}
