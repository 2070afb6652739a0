// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui.form;

import java.awt.Component;

/**
 * Sets up the look of a form control; <code>flags</code> are the field's StandardForm flags
 * (e.g. {@link StandardForm#READ_ONLY}).
 */
public interface ControlStyle {

    void setupComponent(Component component, int flags);
}
