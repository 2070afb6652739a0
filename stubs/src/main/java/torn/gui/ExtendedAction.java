// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui;

import javax.swing.AbstractAction;

import torn.util.Property;

/**
 * An AbstractAction built from a name (or a first property) and further properties, e.g.
 * ("SmallIcon", icon), ("AcceleratorKey", keyStroke), ("MenuItemIcon", icon). Subclasses
 * implement <code>actionPerformed</code>.
 */
public abstract class ExtendedAction extends AbstractAction {

    /** Action key of the icon shown by menu items created with {@link GUIUtils#createMenuItem}. */
    public static final String MENU_ITEM_ICON = "MenuItemIcon";

    public ExtendedAction(Object nameOrProperty, Property... properties) {
        setup(this, nameOrProperty, properties);
    }

    public void putProperty(Property property) {
        putValue(property.getKey(), property.getValue());
    }

    static void setup(AbstractAction action, Object nameOrProperty, Property[] properties) {
        if (nameOrProperty instanceof Property)
            action.putValue(((Property) nameOrProperty).getKey(), ((Property) nameOrProperty).getValue());
        else
            action.putValue(NAME, nameOrProperty);
        for (Property property : properties)
            action.putValue(property.getKey(), property.getValue());
    }
}
