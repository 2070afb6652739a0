// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Holds a component (a button bar) that may be wider than the space given to it: the component
 * then slides horizontally under a scroll bar instead of being cut off.
 */
public class SlidePane extends JPanel {

    private final Component content;
    private final JScrollPane scroll;

    public SlidePane(Component content) {
        super(new BorderLayout());
        this.content = content;
        scroll = new JScrollPane(content, JScrollPane.VERTICAL_SCROLLBAR_NEVER,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.setViewportBorder(null);
        add(scroll, BorderLayout.CENTER);
    }

    public Dimension getPreferredSize() {
        Dimension size = content.getPreferredSize();
        if (getWidth() > 0 && getWidth() < size.width)
            size = new Dimension(size.width, size.height + scroll.getHorizontalScrollBar().getPreferredSize().height);
        return size;
    }

    public Dimension getMinimumSize() {
        return new Dimension(0, getPreferredSize().height);
    }
}
