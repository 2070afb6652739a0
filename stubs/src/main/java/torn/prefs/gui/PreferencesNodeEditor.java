// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.prefs.gui;

import java.awt.Component;

import torn.prefs.Preferences;
import torn.util.ValidationException;

/** Edits the values of a preferences node (in a TreeBasedPreferencesEditor). */
public interface PreferencesNodeEditor {

    Component getPane();

    /** Shows the values of the node. */
    void load(Preferences node);

    /** Refuses values shown that the node cannot take. */
    void validate() throws ValidationException;

    /** Puts the values shown into the node. */
    void store(Preferences node);
}
