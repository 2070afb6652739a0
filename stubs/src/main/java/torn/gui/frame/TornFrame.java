// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.gui.frame;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import torn.util.Disposable;

/**
 * An application frame. Closing it from the window system calls {@link #close()}, which subclasses
 * may override (by default the frame is disposed, and may be shown again later). A frame may have
 * a parent frame; a modal frame disables its parent while it is shown.
 */
public class TornFrame extends JFrame implements Disposable {

    private static Image defaultImage;

    private Frame parentFrame;
    private boolean modal;
    private boolean shown;

    /** Sets the icon image of the frames created from now on. */
    public static void setDefaultImageIcon(Image image) {
        defaultImage = image;
    }

    public TornFrame(String title) {
        super(title);
        if (defaultImage != null)
            setIconImage(defaultImage);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
    }

    /** Closes this frame (called when the user closes it); by default disposes it. */
    public void close() {
        dispose();
    }

    /** True until the frame has been shown for the first time. */
    public boolean isShownFirstTime() {
        return !shown;
    }

    public void setParentFrame(Frame parent) {
        this.parentFrame = parent;
    }

    /** Makes the frame of the window that contains <code>component</code> the parent of this frame. */
    public void setParentFrameFromComponent(Component component) {
        Window window = component == null ? null
            : component instanceof Window ? (Window) component : SwingUtilities.getWindowAncestor(component);
        while (window != null && !(window instanceof Frame))
            window = window.getOwner();
        setParentFrame((Frame) window);
    }

    /** A modal frame disables its parent frame while it is shown. */
    public void setModal(boolean modal) {
        this.modal = modal;
    }

    @SuppressWarnings("deprecation")
    public void show() {
        shown = true;
        if (modal && parentFrame != null && parentFrame != this)
            parentFrame.setEnabled(false);
        super.show();
    }

    @SuppressWarnings("deprecation")
    public void hide() {
        super.hide();
        if (modal && parentFrame != null && parentFrame != this) {
            parentFrame.setEnabled(true);
            parentFrame.toFront();
        }
    }
}
