// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.prefs.gui;

import torn.prefs.NodeDescription;

/** Gives the editor of a preferences node. */
public interface PreferencesNodeEditorFactory {

    /** An editor for the node of the definition, or null when it has none. */
    PreferencesNodeEditor createEditor(NodeDescription node);
}
