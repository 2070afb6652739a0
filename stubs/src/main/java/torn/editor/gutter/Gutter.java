// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.editor.gutter;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

/**
 * A strip beside a text component (outside its scroll pane) showing the numbers of the lines in sight,
 * level with them; without line numbers it is a narrow margin.
 */
public class Gutter extends JComponent implements DocumentListener, PropertyChangeListener, ChangeListener {

    private final JTextComponent text;
    private boolean lineNumbersVisible = true;

    public Gutter(JTextComponent text) {
        this.text = text;
        text.getDocument().addDocumentListener(this);
        text.addPropertyChangeListener(this);
    }

    public void setLineNumbersVisible(boolean visible) {
        lineNumbersVisible = visible;
        revalidate();
        repaint();
    }

    public Dimension getPreferredSize() {
        int lines = text.getDocument().getDefaultRootElement().getElementCount();
        int digits = Math.max(3, Integer.toString(lines).length());
        return new Dimension(lineNumbersVisible ? getFontMetrics(text.getFont()).charWidth('0') * digits + 10 : 6, 0);
    }

    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        if (!lineNumbersVisible)
            return;
        int top = -SwingUtilities.convertPoint(text, 0, 0, this).y;
        g.setFont(text.getFont());
        g.setColor(getForeground());
        Element root = text.getDocument().getDefaultRootElement();
        int ascent = g.getFontMetrics().getAscent();
        for (int line = root.getElementIndex(text.viewToModel(new Point(0, top))); line < root.getElementCount(); line++) {
            try {
                Rectangle place = text.modelToView(root.getElement(line).getStartOffset());
                if (place == null || place.y - top > getHeight())
                    break;
                String number = Integer.toString(line + 1);
                g.drawString(number, getWidth() - 5 - g.getFontMetrics().stringWidth(number), place.y - top + ascent);
            } catch (BadLocationException ex) {
                break;
            }
        }
    }

    public void insertUpdate(DocumentEvent e) {
        revalidate();
        repaint();
    }

    public void removeUpdate(DocumentEvent e) {
        revalidate();
        repaint();
    }

    public void changedUpdate(DocumentEvent e) {
    }

    /** Follows the text component's document, font and viewport. */
    public void propertyChange(PropertyChangeEvent e) {
        if ("document".equals(e.getPropertyName())) {
            if (e.getOldValue() != null)
                ((Document) e.getOldValue()).removeDocumentListener(this);
            text.getDocument().addDocumentListener(this);
        } else if ("ancestor".equals(e.getPropertyName()) && text.getParent() instanceof JViewport) {
            ((JViewport) text.getParent()).removeChangeListener(this);
            ((JViewport) text.getParent()).addChangeListener(this);
        }
        revalidate();
        repaint();
    }

    public void stateChanged(ChangeEvent e) {
        repaint();
    }
}
