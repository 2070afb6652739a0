// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

/**
 * Swing helpers. Item arrays for menus, tool bars and button bars hold Actions, ready components
 * and "-" (a separator; in a menu bar, the gap that pushes the following menus to the right);
 * null items are skipped. Menu items show an action's "MenuItemIcon" when it has one.
 */
public class GUIUtils {

    private static ComponentStyle toolBarButtonStyle;
    private static ComponentStyle buttonBarButtonStyle;

    public static void setToolBarButtonStyle(ComponentStyle style) {
        toolBarButtonStyle = style;
    }

    public static void setButtonBarButtonStyle(ComponentStyle style) {
        buttonBarButtonStyle = style;
    }

    // ---------------------------------------------------------------- menus

    public static JMenuItem createMenuItem(Action action) {
        return new ActionMenuItem(action);
    }

    public static JMenu createMenu(String title, Object[] items) {
        JMenu menu = new JMenu(title);
        addItems(menu.getPopupMenu(), items);
        return menu;
    }

    public static JPopupMenu createPopupMenu(Object[] items) {
        JPopupMenu menu = new JPopupMenu();
        addItems(menu, items);
        return menu;
    }

    private static void addItems(JPopupMenu menu, Object[] items) {
        for (Object item : items) {
            if ("-".equals(item))
                menu.addSeparator();
            else if (item instanceof Action)
                menu.add(createMenuItem((Action) item));
            else if (item != null)
                menu.add((Component) item);
        }
    }

    public static JMenuBar createMenuBar(Object[] items) {
        JMenuBar bar = new JMenuBar();
        for (Object item : items) {
            if ("-".equals(item))
                bar.add(Box.createHorizontalGlue());
            else if (item != null)
                bar.add((Component) item);
        }
        return bar;
    }

    /** A menu item of an action, showing the action's "MenuItemIcon" instead of its "SmallIcon". */
    private static final class ActionMenuItem extends JMenuItem {

        ActionMenuItem(Action action) {
            super(action);
        }

        protected void configurePropertiesFromAction(Action action) {
            super.configurePropertiesFromAction(action);
            useMenuItemIcon(action);
        }

        protected void actionPropertyChanged(Action action, String key) {
            super.actionPropertyChanged(action, key);
            useMenuItemIcon(action);
        }

        private void useMenuItemIcon(Action action) {
            Object icon = action == null ? null : action.getValue(ExtendedAction.MENU_ITEM_ICON);
            if (icon instanceof Icon)
                setIcon((Icon) icon);
        }
    }

    // ---------------------------------------------------------------- buttons, tool bars

    public static JButton createToolBarButton(Action action) {
        return createToolBarButton(action, false);
    }

    /**
     * A tool-bar button of an action (its "SmallIcon"; its name only when <code>showText</code>); the
     * action's accelerator key works in the button's window while the button is showing.
     */
    public static JButton createToolBarButton(Action action, boolean showText) {
        JButton button = new JButton(action);
        if (action.getValue(Action.ACCELERATOR_KEY) != null) {
            button.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put((KeyStroke) action.getValue(Action.ACCELERATOR_KEY), action);
            button.getActionMap().put(action, action);
        }
        button.setHideActionText(!showText);
        button.setFocusable(false);
        if (button.getToolTipText() == null && !showText)
            button.setToolTipText((String) action.getValue(Action.NAME));
        if (toolBarButtonStyle != null)
            toolBarButtonStyle.setupComponent(button);
        return button;
    }

    public static JToolBar createToolBar(boolean floatable, Object[] items) {
        JToolBar bar = new JToolBar();
        bar.setFloatable(floatable);
        for (Object item : items) {
            if ("-".equals(item))
                bar.addSeparator();
            else if (item instanceof Action)
                bar.add(createToolBarButton((Action) item, false));
            else if (item != null)
                bar.add((Component) item);
        }
        return bar;
    }

    /**
     * A row of buttons (see {@link ButtonPane}) with the given alignment and gap; buttons made from
     * actions get <code>margin</code> (unless null) and the button-bar style.
     */
    public static ButtonPane createButtonBar(int alignment, int gap, boolean equalSize, Insets margin,
                                             Object[] items) {
        ButtonPane pane = new ButtonPane(alignment, gap);
        pane.setAllButtonsHaveEqualSize(equalSize);
        for (Object item : items) {
            if (item instanceof Action) {
                JButton button = new JButton((Action) item);
                if (margin != null)
                    button.setMargin(margin);
                if (buttonBarButtonStyle != null)
                    buttonBarButtonStyle.setupComponent(button);
                pane.add(button);
            } else if (item != null) {
                pane.add((Component) item);
            }
        }
        return pane;
    }

    // ---------------------------------------------------------------- panels, trees

    public static JPanel createVerticalPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    public static JPanel createHorizontalPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        return panel;
    }

    /** Returns a panel that shows <code>component</code> inside <code>border</code>. */
    public static JComponent borderComponent(JComponent component, Border border) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(border);
        panel.add(component, BorderLayout.CENTER);
        return panel;
    }

    public static void expandAll(JTree tree) {
        for (int row = 0; row < tree.getRowCount(); row++)
            tree.expandRow(row);
    }

    // ---------------------------------------------------------------- window placement

    private static Rectangle screen() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    }

    public static void centerOnScreen(Window window) {
        Rectangle screen = screen();
        window.setLocation(screen.x + (screen.width - window.getWidth()) / 2,
                           screen.y + (screen.height - window.getHeight()) / 2);
        adjustOnScreen(window);
    }

    public static void centerOn(Window window, Component component) {
        if (component == null || !component.isShowing()) {
            centerOnScreen(window);
            return;
        }
        Point p = component.getLocationOnScreen();
        window.setLocation(p.x + (component.getWidth() - window.getWidth()) / 2,
                           p.y + (component.getHeight() - window.getHeight()) / 2);
        adjustOnScreen(window);
    }

    /** Moves (and if needed shrinks) the window so that it lies wholly on the screen. */
    public static void adjustOnScreen(Window window) {
        Rectangle screen = screen();
        Rectangle bounds = window.getBounds();
        bounds.width = Math.min(bounds.width, screen.width);
        bounds.height = Math.min(bounds.height, screen.height);
        bounds.x = Math.max(screen.x, Math.min(bounds.x, screen.x + screen.width - bounds.width));
        bounds.y = Math.max(screen.y, Math.min(bounds.y, screen.y + screen.height - bounds.height));
        window.setBounds(bounds);
    }

    public static void maximize(Frame frame) {
        frame.setBounds(screen());
        if (frame.getToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH))
            frame.setExtendedState(Frame.MAXIMIZED_BOTH);
    }

    /** Stretches the frame over the screen's width, keeping its vertical position and height. */
    public static void maximizeHorizontally(Frame frame) {
        if ((frame.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0)
            frame.setExtendedState(Frame.NORMAL);
        Rectangle screen = screen();
        frame.setBounds(screen.x, frame.getY(), screen.width, frame.getHeight());
    }
}
