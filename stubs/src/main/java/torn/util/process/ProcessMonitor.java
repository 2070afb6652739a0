// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.util.process;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.SecondaryLoop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import torn.gui.GUIUtils;

/**
 * Runs a process in its own thread and waits for it, showing a wait dialog when the process takes
 * longer than <code>delay</code> milliseconds. The dialog's stop button calls {@link #stopProcess}.
 * With a parent frame the dialog is modal (it blocks the application); without one it is not.
 * Called on the event thread, {@link #start()} keeps dispatching events while it waits.
 */
public class ProcessMonitor {

    private final int delay;
    private final Runnable process;
    private String title = "";
    private String text = "";
    private String stopButtonText = UIManager.getString("OptionPane.cancelButtonText");
    private Frame parent;

    private Thread thread;
    private volatile Throwable failure;

    public ProcessMonitor(int delay, Runnable process) {
        this.delay = delay;
        this.process = process;
    }

    public void setWaitDialogTitle(String title) {
        this.title = title;
    }

    public void setWaitDialogText(String text) {
        this.text = text;
    }

    public void setWaitDialogParent(Frame parent) {
        this.parent = parent;
    }

    public void setWaitDialogStopButtonText(String text) {
        this.stopButtonText = text;
    }

    /** Asks the running process to stop; by default interrupts its thread. */
    protected void stopProcess(Thread processThread) {
        processThread.interrupt();
    }

    /**
     * Runs the process and returns when it has ended. What the process throws is thrown again here.
     */
    public void start() {
        final boolean onEventThread = EventQueue.isDispatchThread();
        final SecondaryLoop loop = onEventThread
            ? Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop() : null;
        final JDialog[] dialog = new JDialog[1];
        final boolean[] done = { false };
        final Timer timer = new Timer(delay, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (!done[0]) {
                    dialog[0] = createWaitDialog();
                    dialog[0].setVisible(true);
                }
            }
        });
        timer.setRepeats(false);
        thread = new Thread(new Runnable() {
            public void run() {
                try {
                    process.run();
                } catch (Throwable t) {
                    failure = t;
                } finally {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            done[0] = true;
                            timer.stop();
                            if (dialog[0] != null)
                                dialog[0].dispose();
                            if (loop != null)
                                loop.exit();
                        }
                    });
                }
            }
        }, "ProcessMonitor");
        timer.start();
        thread.start();
        if (onEventThread) {
            if (!done[0])
                loop.enter();
        } else {
            try {
                thread.join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        if (failure instanceof RuntimeException)
            throw (RuntimeException) failure;
        if (failure instanceof Error)
            throw (Error) failure;
    }

    private JDialog createWaitDialog() {
        final JDialog dialog = new JDialog(parent, title, parent != null);
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        final JButton stop = new JButton(stopButtonText);
        stop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stop.setEnabled(false);
                stopProcess(thread);
            }
        });
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        buttons.add(stop);
        JPanel pane = new JPanel(new BorderLayout(0, 8));
        pane.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        pane.add(new JLabel(text), BorderLayout.NORTH);
        pane.add(bar, BorderLayout.CENTER);
        pane.add(buttons, BorderLayout.SOUTH);
        dialog.setContentPane(pane);
        dialog.pack();
        GUIUtils.centerOn(dialog, parent);
        return dialog;
    }
}
