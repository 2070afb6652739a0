// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A row of buttons. The row is aligned as given by a SwingConstants value (CENTER, LEFT/LEADING,
 * RIGHT/TRAILING) and has <code>gap</code> pixels between buttons; buttons may share one width.
 */
public class ButtonPane extends JPanel {

    private final int alignment;
    private final int gap;
    private boolean equalSize;
    private int minimumButtonWidth;
    private Insets buttonMargin;

    public ButtonPane(int alignment, int gap) {
        this.alignment = alignment;
        this.gap = gap;
        setLayout(new RowLayout());
    }

    public void setAllButtonsHaveEqualSize(boolean equalSize) {
        this.equalSize = equalSize;
        revalidate();
    }

    public void setMinimumButtonWidth(int width) {
        this.minimumButtonWidth = width;
        revalidate();
    }

    /** Sets the margin of the buttons in this pane; null keeps their own margins. */
    public void setButtonMargin(Insets margin) {
        this.buttonMargin = margin;
        if (margin != null)
            for (Component c : getComponents())
                if (c instanceof AbstractButton)
                    ((AbstractButton) c).setMargin(margin);
    }

    protected void addImpl(Component component, Object constraints, int index) {
        if (buttonMargin != null && component instanceof AbstractButton)
            ((AbstractButton) component).setMargin(buttonMargin);
        super.addImpl(component, constraints, index);
    }

    private int width(Component c, int equalWidth) {
        int w = Math.max(c.getPreferredSize().width, minimumButtonWidth);
        return equalSize && c instanceof AbstractButton ? Math.max(w, equalWidth) : w;
    }

    private final class RowLayout implements LayoutManager {

        public void addLayoutComponent(String name, Component comp) {
        }

        public void removeLayoutComponent(Component comp) {
        }

        private int equalWidth(Container parent) {
            int w = 0;
            for (Component c : parent.getComponents())
                if (c.isVisible() && c instanceof AbstractButton)
                    w = Math.max(w, Math.max(c.getPreferredSize().width, minimumButtonWidth));
            return w;
        }

        public Dimension preferredLayoutSize(Container parent) {
            int equalWidth = equalWidth(parent);
            int width = 0, height = 0, count = 0;
            for (Component c : parent.getComponents()) {
                if (!c.isVisible())
                    continue;
                width += width(c, equalWidth);
                height = Math.max(height, c.getPreferredSize().height);
                count++;
            }
            Insets insets = parent.getInsets();
            width += Math.max(0, count - 1) * gap + insets.left + insets.right;
            return new Dimension(width, height + insets.top + insets.bottom);
        }

        public Dimension minimumLayoutSize(Container parent) {
            return preferredLayoutSize(parent);
        }

        public void layoutContainer(Container parent) {
            Insets insets = parent.getInsets();
            Dimension preferred = preferredLayoutSize(parent);
            int extra = parent.getWidth() - preferred.width;
            int x = insets.left;
            if (alignment == SwingConstants.CENTER)
                x += Math.max(0, extra / 2);
            else if (alignment == SwingConstants.RIGHT || alignment == SwingConstants.TRAILING)
                x += Math.max(0, extra);
            int height = preferred.height - insets.top - insets.bottom;
            int y = insets.top + Math.max(0, (parent.getHeight() - insets.top - insets.bottom - height) / 2);
            int equalWidth = equalWidth(parent);
            for (Component c : parent.getComponents()) {
                if (!c.isVisible())
                    continue;
                int w = width(c, equalWidth);
                c.setBounds(x, y, w, height);
                x += w + gap;
            }
        }
    }
}
