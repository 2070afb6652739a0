// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.editor.sticky;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

/**
 * Shows the sticky notes of a text component's document over the text, right of their position. A
 * note's text is edited in place; dragging it by its border moves it to the text position it is dropped at;
 * a note left empty is removed when it loses the focus.
 */
public class StickyNotesManager implements StickyNotesListener, PropertyChangeListener {

    private final JTextComponent text;
    private final StickyNotes stickyNotes = new StickyNotes();
    private final Map<StickyNote, JTextArea> views = new HashMap<StickyNote, JTextArea>();
    private boolean visible = true;

    public StickyNotesManager(JTextComponent text) {
        this.text = text;
        stickyNotes.addStickyNotesListener(this);
        text.addPropertyChangeListener("document", this);
        text.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                update();
            }
        });
    }

    public StickyNotes getStickyNotes() {
        return stickyNotes;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        update();
    }

    /** Adds an empty note at the caret (shown, to be written in). */
    public StickyNote addNote(String color) {
        StickyNote note = new StickyNote("", text.getCaretPosition(), color);
        setVisible(true);
        stickyNotes.add(text.getDocument(), note);
        views.get(note).requestFocusInWindow();
        return note;
    }

    public void stickyNoteAdded(StickyNotesEvent e) {
        update();
    }

    public void stickyNoteRemoved(StickyNotesEvent e) {
        update();
    }

    public void contentChanged(StickyNotesEvent e) {
        update();
    }

    public void propertyChange(PropertyChangeEvent e) {
        if (!"text".equals(e.getPropertyName()))
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    update();
                }
            });
    }

    /** Shows a view of each note of the document (none when hidden) at its place. */
    void update() {
        List<StickyNote> notes = Arrays.asList(visible ? stickyNotes.getAll(text.getDocument()) : new StickyNote[0]);
        for (Iterator<Map.Entry<StickyNote, JTextArea>> it = views.entrySet().iterator(); it.hasNext();) {
            Map.Entry<StickyNote, JTextArea> entry = it.next();
            if (!notes.contains(entry.getKey())) {
                text.remove(entry.getValue());
                entry.getKey().removePropertyChangeListener(this);
                it.remove();
            }
        }
        for (StickyNote note : notes) {
            JTextArea view = views.get(note);
            if (view == null) {
                views.put(note, view = createView(note));
                text.add(view);
                note.addPropertyChangeListener(this);
            }
            try {
                Rectangle place = text.modelToView(Math.min(note.getPosition(), text.getDocument().getLength()));
                Dimension size = view.getPreferredSize();
                if (place != null)
                    view.setBounds(place.x + 12, place.y, Math.max(size.width, 120), Math.max(size.height, 20));
            } catch (BadLocationException ex) {
                // the note is placed again after the next change
            }
        }
        text.repaint();
    }

    private JTextArea createView(final StickyNote note) {
        final JTextArea view = new JTextArea(note.getText());
        try {
            view.setBackground(Color.decode(note.getColor()));
        } catch (RuntimeException ex) {
            view.setBackground(new Color(255, 255, 160));
        }
        view.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.gray),
            BorderFactory.createEmptyBorder(6, 4, 2, 4)));
        view.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                note.setText(view.getText());
            }

            public void removeUpdate(DocumentEvent e) {
                note.setText(view.getText());
            }

            public void changedUpdate(DocumentEvent e) {
            }
        });
        view.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                if (view.getText().length() == 0 && stickyNotes.contains(text.getDocument(), note))
                    stickyNotes.remove(text.getDocument(), note);
            }
        });
        MouseAdapter mover = new MouseAdapter() {
            Point grip;

            public void mousePressed(MouseEvent e) {
                Insets border = view.getInsets();
                grip = e.getX() < border.left || e.getY() < border.top || e.getX() >= view.getWidth() - border.right
                    || e.getY() >= view.getHeight() - border.bottom ? e.getPoint() : null;
            }

            public void mouseDragged(MouseEvent e) {
                if (grip != null)
                    view.setLocation(view.getX() + e.getX() - grip.x, view.getY() + e.getY() - grip.y);
            }

            public void mouseReleased(MouseEvent e) {
                if (grip == null)
                    return;
                int position = text.viewToModel(new Point(view.getX() - 12, view.getY() + 4));
                if (position >= 0 && position != note.getPosition())
                    note.setPosition(position);
                grip = null;
            }
        };
        view.addMouseListener(mover);
        view.addMouseMotionListener(mover);
        return view;
    }
}
