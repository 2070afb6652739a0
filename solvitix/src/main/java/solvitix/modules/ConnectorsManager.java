/*
 * Provides a module for running SQL against the session's connectors. A ConnectorSet downloads
 * connector names and class names on a background thread when the module is built. The toolbar
 * button's popup lists them sorted by name, and picking one adds a tab holding an SQL console.
 * Each console has a syntax-highlighted editor, a result table and a status label. Its execute
 * action runs the editor text on a MonitoredBackgroundProcess and installs a table model built
 * from the result on the event thread. Only one query runs at a time across all tabs, because
 * every console shares the executeQuery field.
 */
package solvitix.modules;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.StyleContext;

import solvitix.editor.features.SyntaxHighlightingFeature;
import solvitix.gui.BeanFunction;
import solvitix.main.CommonActions;
import solvitix.main.Module;
import solvitix.project.Session;
import solvitix.util.DefaultActionLocale;
import solvitix.util.Language;

import palio.application.gui.Borders;
import palio.application.gui.CommonList;
import palio.application.gui.CommonTable;
import palio.application.gui.ObjectTransferBorder;
import palio.application.gui.Swing;
import palio.application.util.ActionBuilder;
import palio.application.util.Messages;
import palio.application.util.MonitoredBackgroundProcess;
import palio.connectors.SQLConnector;

import torn.dynamic.MethodInvocation;
import torn.editor.syntax.SyntaxDocument;
import torn.editor.syntax.Tokenizer;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.PopupList;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.framework.models.OmeaModels;
import torn.omea.gui.Comparators;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.StaticSetModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.swing.SwingModels;
import torn.omea.net.NotificationConsumer;
import torn.omea.utils.BackgroundProcess;
import torn.omea.utils.TraceableThread;
import torn.prefs.Preferences;
import torn.util.Property;
import torn.util.ResourceManager;

public class ConnectorsManager extends Module {

  // ------------------------------------------------------------------------------------------------
  private final ObjectSetModel<ConnectorInfo> connectorSet;

  /**
   * Toolbar button wrapped in an ObjectTransferBorder tied to connectorSet; showPopup places the
   * popup just below it.
   */
  private final JComponent newPaneButton;
  /**
   * Holds one tab per console; the same connector can appear in several tabs.
   */
  private final JTabbedPane panes;

  // ------------------------------------------------------------------------------------------------
  public ConnectorsManager(Session session)
  {
    super(session, "CONNECTORS_MANAGER", Language.getText("connectors.module-title"));
    // The action calls showPopup by reflection through its name, so renaming or removing that
    // method breaks the button without a compile error.
    final Action newPaneAction = ActionBuilder.action_create(null, new MethodInvocation(this, "showPopup"), new DefaultActionLocale("connectors"));
    // Built after super so that the session field used by ConnectorSet is set; the download starts
    // from the ConnectorSet constructor.
    connectorSet = new ConnectorSet().getConnectors();
    newPaneButton = new ObjectTransferBorder(GUIUtils.createToolBarButton(newPaneAction), connectorSet);
    panes = new JTabbedPane();
  }

  /** {@inheritDoc } */
  public Container createContentPane()
  {
    // Button row on top with 8-pixel spacing, with the tabbed consoles filling the rest.
    return Swing.borderVertical(8, Swing.borderHorizontal(8, newPaneButton, null, null), panes, null);
  }

  /** {@inheritDoc } */
  public JMenuBar createMenuBar()
  {
    return CommonActions.createMenuBar(session);
  }

  /** {@inheritDoc } */
  public void requestFocus()
  {
  }

  /** {@inheritDoc } */
  public void showItem(Object item)
  {
  }

  /**
   * Holds a connector's name and class name, which the popup reads through BeanFunctions on
   * getName and getClassName.
   */
  public class ConnectorInfo {
    private String name, className;

    public String getName()
    {
      return name;
    }

    public String getClassName()
    {
      return className;
    }

    public ConnectorInfo(String name, String className)
    {
      this.name = name;
      this.className = className;
    }
  }

  private class ConnectorSet implements NotificationConsumer {

    private final StaticSetModel<ConnectorInfo> connectors;
    /**
     * Set while a download thread runs and cleared by that thread when it finishes; guarded by
     * this ConnectorSet's monitor.
     */
    private Thread downloader = null;

    public StaticSetModel<ConnectorInfo> getConnectors()
    {
      return connectors;
    }

    public ConnectorSet()
    {
      connectors = new StaticSetModel(Spaces.javaClass(ConnectorInfo.class));
      session.registerConsumer("palio.connectors", this);
      // Called directly so that the first download starts from the constructor.
      subscriptionStarted();
    }

    /**
     * {@inheritDoc}
     */
    public void subscriptionStarted()
    {
      synchronized (this) {
        // A call made while a download is running is ignored rather than starting a second thread.
        if (downloader != null)
          return;
        downloader = new TraceableThread() {
           public void run()
           {
             connectors.transferStarted();
             try {
               Map<String, String> result = session.getConnectors();
               // The set is cleared only after getConnectors returns, so a failed download keeps
               // the previous entries, and a repeated download replaces them instead of adding
               // duplicates.
               connectors.setEmptyContent();

               for (Map.Entry<String, String> entry : result.entrySet())
                 connectors.addObject(new ConnectorInfo(entry.getKey(), entry.getValue()));

               connectors.transferCompleted();

             } catch (OmeaException e) {
               connectors.transferError(e);
               connectors.transferFailed();
             }
             // Locks ConnectorSet.this rather than the thread, so the clearing uses the same
             // monitor as the check in subscriptionStarted.
             synchronized (ConnectorSet.this) {
               downloader = null;
             }
           }

        };
        downloader.start();
      }
    }

    /**
     * {@inheritDoc}
     */
    public void subscriptionStoped()
    {
      // do nothing
    }

    /**
     * {@inheritDoc}
     */
    public void consumeNotification(Object message)
    {
    }
  }

  /**
   * Both stay null until showPopup first builds the popup.
   */
  private JList connectorList;
  private PopupList popup = null;

  public void hidePopup()
  {
    if (popup != null) {
      popup.hide();
    }
  }

  public void showPopup()
  {
    // The button must be showing for getLocationOnScreen. The popup sits directly under it: a
    // button at (100, 40) with height 24 gives (100, 64).
    Point buttonPosition = newPaneButton.getLocationOnScreen();
    Point popupLocation = new Point(buttonPosition.x, buttonPosition.y + newPaneButton.getHeight());

    if (popup == null) {    // haven't been initialized yet
      // The first call only schedules the build for when connectorSet has loaded; the build ends
      // by calling showPopup again, which then takes the else branch.
      OmeaModels.invokeWhenReady(connectorSet, new Runnable() {
        public void run()
        {
          // create an object content model
          BeanFunction<ConnectorInfo, String> getName = new BeanFunction(ConnectorInfo.class, "getName");
          BeanFunction<ConnectorInfo, String> getClassName = new BeanFunction(ConnectorInfo.class, "getClassName");
          DefaultContentModel<ConnectorInfo> content = new DefaultContentModel(Spaces.javaClass(ConnectorInfo.class));
          // Each cell shows the connector name as its title and the class name as its info.
          content.add("title", getName);
          content.add("info", getClassName);
          // create a cell renderer
          ListCellRenderer renderer = SwingModels.createListRenderer(new ObjectContentModel[]{content});
          // create object list model
          ObjectListModel<ConnectorInfo> list = new SetBasedListModel(connectorSet, getName, Comparators.default_ascending);
          // create a list with renderer
          connectorList = new CommonList(SwingModels.createList(list, null));
          connectorList.setCellRenderer(renderer);
          connectorList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent event)
            {
              Object selected = connectorList.getSelectedValue();
              // Requires the release point to lie inside the list, so a press that ends outside it
              // opens no tab.
              if (selected instanceof ConnectorInfo && connectorList.contains(event.getPoint())) {
                newTab(((ConnectorInfo) selected).getName());
                hidePopup();
              }
            }
          });
          connectorList.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent event)
            {
              int keyCode = event.getKeyCode();
              // Space or Enter on a selected entry opens it, just as a mouse release does.
              if (keyCode == KeyEvent.VK_SPACE || keyCode == KeyEvent.VK_ENTER) {
                Object selected = connectorList.getSelectedValue();
                if (selected instanceof ConnectorInfo) {
                  newTab(((ConnectorInfo) selected).getName());
                  hidePopup();
                }
              }
            }
          });
          // create the popup
          popup = new PopupList(newPaneButton, connectorList);
          // and show it
          showPopup();
        }
      }, null);
    } else {
      // With an empty connector set, for example after a failed first download, the popup stays
      // hidden.
      if (connectorSet.getObjectCount() > 0)
        popup.show(popupLocation);
    }
  }

  private void newTab(String connector)
  {
    // Each selection adds a new console tab titled with the connector name, even if one is already
    // open for it.
    panes.addTab(connector, createConsole(connector));
  }

  // ------------------------------------------------------------------------------------------------
  private static final Preferences syntaxPreferences = Preferences.getGlobalInstance().node("/gui/editor/text-appeareance/syntax");
  private static final Preferences textPreferences = Preferences.getGlobalInstance().node("/gui/editor/text-appeareance");

  private StyleContext styleContext;
  private Tokenizer sqlTokenizer;
  private BackgroundProcess executeQuery = null;

  private Component createConsole(final String connector)
  {
    // The style context and tokenizer are built for the first console and reused by all later
    // ones; each console still gets its own SyntaxDocument.
    if (styleContext == null)
      styleContext = SyntaxHighlightingFeature.createStyleContext(syntaxPreferences, textPreferences, disposables);

    if (sqlTokenizer == null)
      sqlTokenizer = SyntaxHighlightingFeature.getPLSQLTokenizer();

    final Document doc = new SyntaxDocument(styleContext, sqlTokenizer);
    JEditorPane editor = new JEditorPane();
    editor.setEditorKit(SyntaxHighlightingFeature.createEditorKit());
    editor.setDocument(doc);

    // Final because the event-thread runnable of the query updates the table and the label.
    final JTable table = new CommonTable(null, true);
    final JLabel status = new JLabel();

    // Ctrl+Enter runs this console's editor text against this console's connector.
    Action action_executeQuery = new ExtendedAction(Language.getText("connectors.execute-query"),
                                                    new Property(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_MASK)),
                                                    new Property(Action.SHORT_DESCRIPTION, Language.getText("connectors.execute-query-description")),
                                                    new Property(Action.SMALL_ICON, ResourceManager.getIcon("small/search-in-database.gif")))
    {
      public void actionPerformed(ActionEvent e)
      {
        // cancel the previously started query (shared by all consoles of this module)
        if (executeQuery != null)
          executeQuery.cancel();
        executeQuery = null;

        // get command from editor
        final String query;
        try {
          // The whole editor text is sent as one query; a BadLocationException ends the run with
          // the previous query already cancelled.
          query = doc.getText(0, doc.getLength());
        } catch (BadLocationException e1) {
          return;
        }
        // and then execute it
        executeQuery = new MonitoredBackgroundProcess("SQL query execution", false, panes, Language.getText("connectors.execute-query-progress")) {
          public void performProcess() throws CanceledException
          {
            try {
              // The arguments 1 and 100 pass unchanged to executeSQLquery; the status later
              // compares the rows returned with result.allCount.
              final SQLConnector.QueryResult result = session.executeSQLquery(connector, query, 1, 100);
              // A query cancelled while the call was in flight throws here, so its late result
              // never replaces the table.
              if (isCanceled())
                throw new CanceledException();
              final AbstractTableModel model = new AbstractTableModel() {

                public int getRowCount()
                {
                  return result.data.size();
                }

                public int getColumnCount()
                {
                  return result.columnNames.length;
                }

                public Object getValueAt(int rowIndex, int columnIndex)
                {
                  // Each entry in result.data is one row, an array indexed by column.
                  return result.data.get(rowIndex)[columnIndex];
                }

                @Override
                public String getColumnName(int column)
                {
                  return result.columnNames[column];
                }

                @Override
                public Class<?> getColumnClass(int columnIndex)
                {
                  try {
                    // Column types arrive as class names; a name that cannot be loaded is logged
                    // and the column falls back to Object.
                    return Class.forName(result.columnTypes[columnIndex]);
                  } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    return Object.class;
                  }
                }

              };
              // the label and the table are changed on the event thread
              SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                  // The label shows the rows read against result.allCount, for example 100 of
                  // 2500.
                  status.setText(Language.getText("connectors.rows-read", String.valueOf(result.data.size()), String.valueOf(result.allCount)));
                  table.setModel(model);
                }
              });
            } catch (OmeaException e) {
              // An error raised after cancellation is reported as a cancellation rather than shown
              // to the user.
              if (isCanceled())
                throw new CanceledException();
              Messages.showErrorMessage(Language.getText("connectors.execute-query-failed"), e);
            }
          }
        };
        // and execute it. NOTE: the executeQuery is already set up
        executeQuery.start();

      }

    };

    Object[] actions = new Object[]{action_executeQuery};

    // Toolbar with the execute action, above a vertical split of the editor over the results, with
    // the status label at the bottom, all inside an 8-pixel empty border.
    return Swing.border(Swing.borderVertical(8,
                                             Swing.staticToolbar(actions),
                                             Swing.splitVertical(Swing.scrollable(editor, 600, 400), Swing.scrollable(table, 600, 600)),
                                             status),
                        Borders.empty8Pixels);
  }

}
