// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui;

import java.awt.Component;

/** Sets up the look of a component created by GUIUtils (tool-bar buttons, button-bar buttons). */
public interface ComponentStyle {

    void setupComponent(Component component);
}
