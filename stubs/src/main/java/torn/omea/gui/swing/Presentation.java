/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.swing;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;

/**
 * How the renderers show an object: by the first content whose space holds it, its "icon" (with the
 * "flag" beside it), its "title" (else its text) followed by "info" in brackets, and "hint" as tool tip.
 */
class Presentation {
    final String text;
    final Icon icon;
    final String hint;

    private Presentation(String text, Icon icon, String hint) {
        this.text = text;
        this.icon = icon;
        this.hint = hint;
    }

    static Presentation of(ObjectContentModel[] contents, Object value) {
        ObjectContentModel content = null;
        for (ObjectContentModel c : contents)
            if (c != null && (c.getSpace() == null || c.getSpace().contains(value))) {
                content = c;
                break;
            }
        if (content == null)
            return new Presentation(value == null ? "" : value.toString(), null, null);
        Object title = slot(content, "title", value);
        Object info = slot(content, "info", value);
        Object hint = slot(content, "hint", value);
        String text = title != null ? title.toString() : value == null ? "" : value.toString();
        if (info != null && info.toString().length() > 0 && !info.equals(title))
            text += "  (" + info + ")";
        return new Presentation(text, icon(slot(content, "icon", value), slot(content, "flag", value)),
            hint == null ? null : hint.toString());
    }

    /** The value of the content's slot for the object (null when there is no such slot or it fails). */
    @SuppressWarnings("unchecked")
    static Object slot(ObjectContentModel content, String slot, Object value) {
        ObjectFunctionModel function = content.extractSlot(slot);
        if (function == null)
            return null;
        try {
            return function.getResult(value);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Icon icon(Object icon, Object flag) {
        Icon first = icon instanceof Icon ? (Icon) icon : null;
        Icon second = flag instanceof Icon ? (Icon) flag : null;
        if (first == null || second == null)
            return first != null ? first : second;
        return new PairIcon(first, second);
    }

    /** Two icons side by side. */
    private static class PairIcon implements Icon {
        private final Icon first;
        private final Icon second;

        PairIcon(Icon first, Icon second) {
            this.first = first;
            this.second = second;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            first.paintIcon(c, g, x, y + (getIconHeight() - first.getIconHeight()) / 2);
            second.paintIcon(c, g, x + first.getIconWidth() + 1, y + (getIconHeight() - second.getIconHeight()) / 2);
        }

        public int getIconWidth() {
            return first.getIconWidth() + 1 + second.getIconWidth();
        }

        public int getIconHeight() {
            return Math.max(first.getIconHeight(), second.getIconHeight());
        }
    }
}
