package palio.application.log;

import java.awt.BorderLayout;
import java.util.logging.LogRecord;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import palio.application.gui.Borders;
import palio.application.gui.CommonFrame;
import palio.application.gui.Swing;
import palio.application.util.CommonsLanguage;
import palio.application.util.Utils;

import torn.dynamic.MethodInvocation;
import torn.gui.GUIUtils;
import torn.gui.GenericAction;

/**
 * The frame of the log history: the records of the application's loggers (errors with their
 * details), newest first, with an HTML report of the selected one.
 */
public class LogFrame extends CommonFrame {

  private static LogFrame instance;

  /** Shows the log frame (created on first use). */
  @SuppressWarnings("deprecation")
  public static void showLogFrame() {
    // A single frame serves the whole application; closing it only hides it.
    if (instance == null)
      instance = new LogFrame();
    instance.show();
    instance.toFront();
  }

  private final LogViewer viewer = new LogViewer(CommonsLogger.HISTORY_SIZE);

  private LogFrame() {
    super(CommonsLanguage.getText("log-history.title"));
    // The records logged so far are loaded first; the listener then follows the new ones.
    for (LogRecord record : CommonsLogger.getHistory())
      viewer.addLogRecord(record);
    CommonsLogger.addHistoryListener(new CommonsLogger.HistoryListener() {
      public void recordAdded(final LogRecord record) {
        // Records may come from any thread, but the tree is changed only on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            viewer.addLogRecord(record);
          }
        });
      }
    });
    JPanel pane = new JPanel(new BorderLayout(0, 4));
    pane.setBorder(Borders.empty4Pixels);
    pane.add(Swing.scrollable(viewer, 640, 400), BorderLayout.CENTER);
    pane.add(Utils.createMainButtonBar(new Object[] { viewer.createReportAction(),
        new GenericAction(CommonsLanguage.getText("log-history.clear"), new MethodInvocation(viewer, "clear")) }),
        BorderLayout.SOUTH);
    setContentPane(pane);
    pack();
    GUIUtils.centerOnScreen(this);
  }

  /** Hides the frame (the history is kept). */
  public void close() {
    // Hides instead of disposing, so showLogFrame shows the same instance again, with its viewer
    // and listener.
    setVisible(false);
  }
}
