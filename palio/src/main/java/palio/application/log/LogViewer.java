/*
 * Shows logged records in a Swing tree, newest first, and can write a selected record out as an
 * HTML page opened in the browser. Each accepted record becomes a child of a hidden root, labelled
 * with its time and formatted message, and a record carrying a throwable gets one child per line
 * of its translated error text. The selection listener added by createReportAction keeps
 * currentRecord up to date, and report reads it to pick between an error page and a page built
 * from a Report passed as the record's first log parameter.
 */
package palio.application.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.swing.Action;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreePath;

import palio.application.util.BrowserLauncher;
import palio.application.util.CommonsLanguage;
import palio.application.util.DataFormats;
import palio.application.util.ErrorTranslator;
import palio.application.util.Messages;
import palio.application.util.Utils;

import torn.dynamic.MethodInvocation;
import torn.gui.GenericAction;
import torn.util.Property;
import torn.util.ResourceManager;

public class LogViewer extends JTree {
  private final SimpleFormatter logFormatter = new SimpleFormatter();  
  /**
   * Upper bound on top-level entries; once it is reached, each new record evicts the oldest one.
   */
  private final int maxErrors;
  private final DefaultMutableTreeNode root;
  private final DefaultTreeModel logs;
  /**
   * Record owning the selected node, set by the selection listener of createReportAction and read
   * by report and both page writers; it stays null while nothing is selected or before any action
   * is created.
   */
  private LogRecord currentRecord = null;

  public LogViewer(int maxErrors) {
    super(new DefaultMutableTreeNode());
    this.logs = (DefaultTreeModel) getModel();
    this.root = (DefaultMutableTreeNode) logs.getRoot();
    this.maxErrors = maxErrors;
    setShowsRootHandles(false);
    setRootVisible(false);
    Utils.expandAllAfterFirstExposition(this);
  }

  public void addLogRecord(LogRecord record) {
    // Records without a message are only echoed to standard output, with their stack trace if any,
    // and never enter the tree.
    if (record.getMessage() == null) {
      System.out.println("Null log message!");
      if (record.getThrown() != null) record.getThrown().printStackTrace();
    } else {
      // Eviction happens before insertion so the count stays at maxErrors: with maxErrors 3 and
      // three entries, the entry at index 2, the oldest, is removed and the new one takes index 0.
      if (logs.getChildCount(root) >= maxErrors) {
        logs.removeNodeFromParent(
            (MutableTreeNode) logs.getChild(root, 
                logs.getChildCount(root) - 1));
      }
      // The label is the record's time in DataFormats.timeFormat, a space, then the message with
      // its parameters substituted by the formatter; MyLogRecord keeps the original record for
      // reporting.
      MyLogRecord myRecord = new MyLogRecord(record,
          DataFormats.timeFormat.format(new Date(record.getMillis())) + ' ' +
              logFormatter.formatMessage(record));
      DefaultMutableTreeNode node = new DefaultMutableTreeNode(myRecord); 
      logs.insertNodeInto(node, root, 0);
      Throwable thrown = record.getThrown();
      if (thrown != null) {
        // StringTokenizer skips empty tokens, so blank lines in the translated error text add no
        // child nodes.
        StringTokenizer t = new StringTokenizer(
            ErrorTranslator.getErrorMessage(thrown), "\n");
        while (t.hasMoreTokens()) {
          node.add(new DefaultMutableTreeNode(t.nextToken()));
        }
      }
      // Expanding both the root and the new node makes the entry and its error lines visible at
      // once.
      expandPath(new TreePath(root.getPath()));
      expandPath(new TreePath(node.getPath()));
    }
  }
  
  /**
   * Removes through the model so tree listeners are told, walking from the last child down so the
   * indices still to be visited stay valid.
   */
  public void clear() {
    for (int i = root.getChildCount() - 1; i >= 0; i--) {
      logs.removeNodeFromParent((MutableTreeNode) root.getChildAt(i));
    }
  }
  
  /**
   * The action calls report by name and starts disabled; every call adds one more selection
   * listener, each updating currentRecord and the enabled state of its own action.
   */
  public Action createReportAction() {
    final Action action = new GenericAction(
        CommonsLanguage.getText("log-history.report"),
        new Property("MenuItemIcon", ResourceManager.getIcon("small/blank.gif")),
        new MethodInvocation(this, "report"));
    getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
      @Override
      public void valueChanged(TreeSelectionEvent e) {
        TreePath path = getSelectionPath();
        currentRecord = null;
        if (path != null) {
          Object object = path.getLastPathComponent();
          // Climbs from the selected node toward the root until a node holding a MyLogRecord is
          // found, so choosing an error detail line selects its parent record; the walk ends at
          // the root, whose user object is null and whose parent is null.
          rec: while (true) {
            if (object instanceof DefaultMutableTreeNode) {
              Object userObject = ((DefaultMutableTreeNode) object).getUserObject();
              if (userObject instanceof MyLogRecord) {
                currentRecord = ((MyLogRecord) userObject).record;
                break rec;
              } else {
                object = ((DefaultMutableTreeNode) object).getParent();
              }
            } else {
              break rec;
            }
          }
        }
        // Enabled only when report would do something: the record has a throwable or its first
        // parameter is a Report.
        if (currentRecord == null) {
          action.setEnabled(false);
        } else if (currentRecord.getThrown() != null) {
          action.setEnabled(true);
        } else {
          Object[] params = currentRecord.getParameters();
          action.setEnabled(params != null && params.length > 0 && params[0] instanceof Report); 
        }
      }
    });
    action.setEnabled(false);
    return action;
  }
  
  /**
   * A throwable takes precedence, so a record with both a throwable and a Report parameter gets
   * the error page.
   */
  public void report() {
    if (currentRecord == null)
      return;
    Throwable thrown = currentRecord.getThrown();
    if (thrown != null) {
      reportError(thrown);
    } else {
      Object[] params = currentRecord.getParameters();
      if (params != null && params.length > 0 && params[0] instanceof Report) {
        reportReport((Report)params[0]);
      }
    }
  }
  
  private void reportReport(Report report) {
    if (!BrowserLauncher.checkBrowserConfigured(this))
      return;
    try {
      // Each report goes to a new temporary file removed when the JVM exits, so it outlives this
      // method long enough for the browser to read it.
      File file = File.createTempFile("report-", ".html");
      file.deleteOnExit();
      final String encoding = "UTF-8";
      Writer writer = new OutputStreamWriter(new FileOutputStream(file), encoding);
      try {
        // Closing the PrintWriter closes the chain down to the file; the outer finally still
        // closes the writer if the inner setup fails.
        PrintWriter out = new PrintWriter(new BufferedWriter(writer, 4096));
        try {
          // The page is stamped with the record's own time, not the time the report is made.
          Date now = new Date(currentRecord.getMillis());
          out.append("<html>");
          out.append("<head>");
          out.append("<meta http-eqiv=\"Content-Type\" content=\"text/html\" charset=\"" + encoding + "\">");
          out.append("<title>Report, generated " +  now + "</title>");
          out.append("</head>");
          out.append("<body>");
          out.append("<h2 align=\"center\">Report, generated " + now + "</h2><p>");
          out.append(report.getHTML());
          out.append("</body>");
          out.append("</html>");
        } finally {
          out.flush();
          out.close();
        }
      } finally {
        writer.close();
      }
      // The browser is pointed at the file only after it has been fully written and closed.
      BrowserLauncher.openURL(file.toURL().toString());
    } catch (IOException e) {
      // Failures creating or writing the file are shown in an error dialog with no parent
      // component.
      Messages.showErrorMessage(null, e);
    }
  }
  
  private void reportError(Throwable e) {
    if (!BrowserLauncher.checkBrowserConfigured(this))
      return;
    try {
      File file = File.createTempFile("report-", ".html");
      file.deleteOnExit();
      final String encoding = "UTF-8";
      Writer writer = new OutputStreamWriter(new FileOutputStream(file), encoding);
      try {
        PrintWriter out = new PrintWriter(new BufferedWriter(writer, 4096));
        try {
          Date now = new Date(currentRecord.getMillis());
          out.append("<html>");
          out.append("<head>");
          out.append("<meta http-eqiv=\"Content-Type\" content=\"text/html\" charset=\"" + encoding + "\">");
          out.append("<title>Error report, generated " +  now + "</title>");
          out.append("</head>");
          out.append("<body>");
          out.append("<h2 align=\"center\">Error report, generated " + now + "</h2>");
          out.append("<p><strong>General message</strong> :<br>");
          // The general message is the record's message with parameters substituted, the same text
          // as the tree label without its time.
          out.println(logFormatter.formatMessage(currentRecord));
          out.append("<p><strong>Detail message</strong> :<br>");
          // These detail lines match the children added in addLogRecord, one per non-empty line of
          // the translated error.
          StringTokenizer tokenizer = new StringTokenizer(
              ErrorTranslator.getErrorMessage(e), "\n");
          while (tokenizer.hasMoreTokens()) {
            out.println(tokenizer.nextToken());
          }
          out.append("<p><strong>Stack trace</strong> :" );
          out.append("<pre>");
          // The stack trace goes inside pre so its line breaks and indentation survive in the
          // page.
          e.printStackTrace(out);
          out.append("</pre>");
          out.append("</body>");
          out.append("</html>");
        } finally {
          out.flush();
          out.close();
        }
      } finally {
        writer.close();
      }
      BrowserLauncher.openURL(file.toURL().toString());
    } catch (IOException ex) {
      Messages.showErrorMessage(null, ex);
    }
  }

  /**
   * Tree user object pairing a log record with its display label; toString supplies the text the
   * tree shows for the node.
   */
  private class MyLogRecord {
    private final LogRecord record;
    private final String message;
    
    public MyLogRecord(LogRecord record, String message) {
      this.record = record;
      this.message = message;
    }
    
    @Override
    public String toString() {
      return message;
    }    
  }
}
