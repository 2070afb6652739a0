// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui;

import java.awt.BorderLayout;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

/**
 * A list shown in a popup below a component (the popup closes when the user clicks elsewhere).
 */
public class PopupList {

    private final JComponent owner;
    private final JList list;
    private final JPopupMenu popup = new JPopupMenu();

    public PopupList(JComponent owner, JList list) {
        this.owner = owner;
        this.list = list;
        popup.setLayout(new BorderLayout());
        popup.add(new JScrollPane(list), BorderLayout.CENTER);
    }

    /** Shows the popup at a point of the screen. */
    public void show(Point location) {
        show(location.x, location.y);
    }

    public void show(int x, int y) {
        Point origin = owner.getLocationOnScreen();
        popup.show(owner, x - origin.x, y - origin.y);
        list.requestFocusInWindow();
    }

    public void hide() {
        popup.setVisible(false);
    }
}
