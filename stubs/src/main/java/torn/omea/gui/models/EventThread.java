/* Stand-in for the maker's absent torn framework, written from the project's calls. */
package torn.omea.gui.models;

import javax.swing.SwingUtilities;

/**
 * The models change and tell their listeners on the event thread only: a change asked for on another
 * thread (a loader, a network notice) is passed to the event thread.
 */
public class EventThread {
    private EventThread() {
    }

    /** Runs the task now when on the event thread, else queues it there. */
    public static void run(Runnable task) {
        if (SwingUtilities.isEventDispatchThread())
            task.run();
        else
            SwingUtilities.invokeLater(task);
    }
}
