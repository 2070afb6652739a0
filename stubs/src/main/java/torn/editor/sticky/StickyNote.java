// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.editor.sticky;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A note stuck at a position (an offset) of a text; its colour is "#rrggbb". Changes of the properties
 * "text", "position" and "color" go to the property change listeners.
 */
public class StickyNote {

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private String text;
    private int position;
    private String color;

    public StickyNote(String text, int position, String color) {
        this.text = text;
        this.position = position;
        this.color = color;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        String old = this.text;
        this.text = text;
        support.firePropertyChange("text", old, text);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        int old = this.position;
        this.position = position;
        support.firePropertyChange("position", old, position);
    }

    public String getColor() {
        return color;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }
}
