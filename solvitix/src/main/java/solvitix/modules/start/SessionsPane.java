/*
 * Keeps a static, lazily built list that mirrors the sessions WorkspaceManager reports: an inner
 * handler adds and removes sessions, subscribes to each session's connection events and marks
 * changed rows through the shared ObjectChangesSupport so the list redraws them. Selecting a row
 * makes that session the active context, and changes to the active session are fed back into the
 * list selection and the action icon. getSessionsAction is the only caller of initialize, so the
 * model, list, selector and handler exist only after it runs. The action opens the connections
 * dialog below the clicked component, or the new connection dialog (favorites and servers tabs)
 * when no sessions are listed.
 */
package solvitix.modules.start;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import solvitix.Application;
import solvitix.gui.BeanFunction;
import solvitix.gui.MenuFactory;
import solvitix.project.Session;
import solvitix.project.UserManager;
import solvitix.util.Language;

import palio.application.Home;
import palio.application.gui.Borders;
import palio.application.gui.CommonList;
import palio.application.session.CommonsSession;
import palio.application.session.SessionListener;
import palio.application.session.WorkspaceListener;
import palio.application.session.WorkspaceManager;
import palio.application.util.ActionBuilder;
import palio.application.util.CommonsLanguage;
import palio.application.util.ErrorTranslator;

import torn.debug.BugReport;
import torn.dynamic.MethodInvocation2;
import torn.dynamic.StaticInvocation;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.GenericAction;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.gui.Comparators;
import torn.omea.gui.functions.StaticFunction;
import torn.omea.gui.models.ChoiceFunction;
import torn.omea.gui.models.FixedFunction;
import torn.omea.gui.models.ObjectChangesSupport;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.StaticSetModel;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.models.lists.SetBasedListModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.SelectedObjectListener;
import torn.omea.gui.swing.SwingModels;
import torn.util.GenericActionListener;
import torn.util.Property;
import torn.util.ResourceManager;

/**
 * GUI component for handling sessions. It is regular list, but
 * selecting an item in it also switches the active session.
 */
public class SessionsPane {

    //----------------------------------------------------------
    //--  List, selector and change support
    //----------------------------------------------------------

    private static StaticSetModel<CommonsSession> sessions;

    /**
     * Created in initialize and later placed inside the connections dialog's scroll pane; popup
     * menus and menu actions act on its selection through sessionSelector.
     */
    private static JList sessionList;

    /**
     * Binds the list to the session set; its selection drives the active context and supplies the
     * target of every menu action built from it.
     */
    private static ListSelector sessionSelector;

    /**
     * Assigned in initialize; firing an object here makes the list redraw that row (icon, flag,
     * hint) without rebuilding the model.
     */
    private static ObjectChangesSupport changes;



    //----------------------------------------------------------
    //--  Actions
    //----------------------------------------------------------

    private static ExtendedAction sessionsAction;



    /**
     * Method returns sessions action used to show
     * sessions lists in popup dialog.
     */
    public static Action getSessionsAction() {
        // Until this first call the list, selector, change support and workspace listener stay
        // null.
        if (sessionsAction==null) initialize();

        return sessionsAction;
    }



    /**
     * Method returning proper icon for sessions; a missing or
     * disconnected session gets the unplugged icon.
     */
    private static Icon getIconForSession(Session session) {
        // The checks run in order, so a session without a connection gets the unplugged icon even
        // if it also carries a connection error.
        if (session==null) return ResourceManager.getIcon("small/unplug.gif");

        if (!session.isConnected()) return ResourceManager.getIcon("small/unplug.gif");

        // Only a connected session reaches this test: with an error it shows the caution icon,
        // otherwise the plug icon.
        if (session.getConnectionError()!=null) return ResourceManager.getIcon("small/caution.gif");
        else return ResourceManager.getIcon("small/plug.gif");
    }



    /**
     * Method called when sessions actions should be updated, because of
     * some change in sessions states.
     */
    private static void updateSessionsActionIcon() {
        // The workspace listener is registered before sessionsAction is assigned, so this null
        // check skips events arriving in between; a null active session yields the unplugged icon.
        if (sessionsAction!=null) sessionsAction.putProperty(new Property("SmallIcon",getIconForSession((Session)WorkspaceManager.getActiveSession())));
    }



    /**
     * Initializing this GUI component.
     */
    private static void initialize() {
        // The renderer reads the title, icon, flag and hint slots defined in sessionContent.
        ListCellRenderer renderer = SwingModels.createListRenderer(new ObjectContentModel[] {sessionContent});

        // Sessions are kept in a flat set and listed in title order.

        sessions = new StaticSetModel(Spaces.javaClass(CommonsSession.class));

        // Orders the set's members by their title slot ascending, so a newly added session appears
        // at its sorted position rather than at the end.
        ObjectListModel<CommonsSession> list = (ObjectListModel)new SetBasedListModel(sessions,sessionContent.extractSlot("title"),Comparators.default_ascending);

        // changes is assigned inline here, before any handler method can use it.
        sessionList = new CommonList(SwingModels.createList(list,changes = new ObjectChangesSupport()));
          sessionList.setCellRenderer(renderer);

        sessionSelector = new ListSelector(sessionList,sessionList,list,sessions);


        // One local class receives mouse, selection, workspace and per-session events so they all
        // work on the same static list state.
        class ActionHandler extends MouseAdapter implements SelectedObjectListener, WorkspaceListener, SessionListener {

            // SelectedObjectListener implementation

            public void selectedObjectChanged(Object previous, Object next) {
                WorkspaceManager.setActiveContext((CommonsSession)next);
            }

            // MouseListener implementation

            public void mouseReleased(MouseEvent e) {
                // A double left click closes the dialog; the single click before it has already
                // changed the selection and therefore the active context.
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount()==2) connectionsDialog.setVisible(false);
            }

            // WorkspaceListener implementation

            public void sessionAdded(CommonsSession context) {
                sessions.addObject(context);
                // Subscribing here lets connection events for this session mark its row as
                // changed.
                context.addSessionListener(this);

                // Only the workspace's active session is selected and reflected in the action
                // icon; other added sessions just join the list.
                if (WorkspaceManager.getActiveSession()==context) {
                    sessionSelector.setSelectedItem(context);
                    updateSessionsActionIcon();
                }
            }

            public void sessionRemoved(CommonsSession context) {
                sessions.removeObject(context);
                // Unsubscribing stops a removed session from firing changes for a row that no
                // longer exists.
                context.removeSessionListener(this);
            }

            public void activeSessionChanged(CommonsSession oldContext, CommonsSession newContext) {
                // Both the previous and the new active session are marked changed so both rows are
                // redrawn.
                if (oldContext!=null) changes.fireObjectChanged(oldContext);
                if (newContext!=null) changes.fireObjectChanged(newContext);

                // Keeps the list selection in step with the workspace when the active session
                // changes elsewhere.
                sessionSelector.setSelectedItem(newContext);

                updateSessionsActionIcon();
            }

            // SessionListener implementation

            public void sessionStarted(CommonsSession project) {
                // Each session event below follows the same pattern: redraw the row, and refresh
                // the action icon only when the event concerns the active session.
                changes.fireObjectChanged(project);

                if (WorkspaceManager.getActiveSession()==project) updateSessionsActionIcon();
            }

            public void sessionFinished(CommonsSession project) {
                changes.fireObjectChanged(project);

                if (WorkspaceManager.getActiveSession()==project) updateSessionsActionIcon();
            }

            public void connectionEstablished(CommonsSession project) {
                changes.fireObjectChanged(project);

                if (WorkspaceManager.getActiveSession()==project) updateSessionsActionIcon();
            }

            public void connectionLost(CommonsSession project, Exception cause) {
                // The cause is not used here; the hint slot reads the error from the session
                // itself.
                changes.fireObjectChanged(project);

                if (WorkspaceManager.getActiveSession()==project) updateSessionsActionIcon();
            }
        };

        // The same instance serves as mouse, selection and workspace listener, and is attached as
        // session listener to each added session.
        ActionHandler handler = new ActionHandler();

        // Setting up handler of various events sent and fired by model.

        sessionList.addMouseListener(handler);

        sessionSelector.addObjectSelectionListener(handler);

        WorkspaceManager.addWorkspaceListener(handler);

        // Main action: shows the connections dialog below the invoking
        // component, or the new connection dialog when no sessions exist.

        sessionsAction = new ExtendedAction(
            new Property("Name",Language.getText("sessions.title")),
            new Property("ShortDescription",Language.getText("sessions.description")),
            new Property("SmallIcon",ResourceManager.getIcon("small/unplug.gif")),
            new Property("AcceleratorKey",KeyStroke.getKeyStroke(KeyEvent.VK_9,InputEvent.ALT_DOWN_MASK))
        ) {

            public void actionPerformed(ActionEvent e) {
                // An empty list means there is nothing to choose, so the user is sent straight to
                // creating a connection.
                if (sessionList.getModel().getSize()!=0) {
                    // Assumes the event source is the clicked component, such as a toolbar button.
                    Component owner = (Component)e.getSource();

                    Point location = owner.getLocation();
                      // Converts from the parent's coordinates to screen coordinates: a button at
                      // (100,20) in a parent at screen (50,60) gives (150,80).
                      SwingUtilities.convertPointToScreen(location,owner.getParent());

                    // With a 24-pixel-high button the dialog then opens at (150,104), just under
                    // it.
                    showConnectionsDialog(location.x,location.y+owner.getHeight());
                } else showNewConnectionDialog();
            }
        };

    }



    //----------------------------------------------------------
    //--  Model access methods
    //----------------------------------------------------------

    private static final DefaultContentModel<Session> sessionContent = sessionContent();

    private static DefaultContentModel<Session> sessionContent() {
        DefaultContentModel<Session> content = new DefaultContentModel(Spaces.javaClass(Session.class));
        content.add("title", new BeanFunction<>(Session.class,"getName"));
        content.add("icon", new StaticFunction<Session,Icon>(Spaces.javaClass(Session.class),Spaces.javaClass(Icon.class)) {
            public Icon getResult(Session object) {
                return getIconForSession(object);
            }
        });
        // Shows a key icon for sessions whose isAdminUser is true and a null icon for all others.
        content.add("flag", (ObjectFunctionModel)new ChoiceFunction(new BeanFunction<>(Session.class,"isAdminUser"),new FixedFunction(ResourceManager.getIcon("cool/key.gif")),new FixedFunction(null,Spaces.javaClass(Icon.class))));
        content.add("hint", new StaticFunction<Session,String>(Spaces.javaClass(Session.class),Spaces.javaClass(String.class)) {
            public String getResult(Session object) {
                // The hint is null for sessions without an error; otherwise it is the translated
                // message of the error's root cause.
                Exception error = object.getConnectionError();
                if (error==null) return null;
                else return ErrorTranslator.getErrorMessage(BugReport.getSourceCause(error));
            }
        });
        return content;
    }



    //----------------------------------------------------------
    //--  Popup list menu.
    //----------------------------------------------------------

    private static void setupPopupMenu(ListSelector selector) {
        // Called once, when the connections dialog is first built, so the list has no context menu
        // before that.
        selector.getControl().addMouseListener(new MenuFactory.ListMenuHandler(selector) {
            protected JPopupMenu createMenuForObject(Object object) {
                return getMenuForObject(object);
            }
        });
    }



    /**
     * Returning menu for given object.
     */
    private static JPopupMenu getMenuForObject(Object object) {
        if (object instanceof CommonsSession) {
            // The menu is chosen by the session's connection state at the moment of the click;
            // both menus are built once and reused.
            return (((Session)object).isConnected() ? connectedMenu() : disconnectedMenu());
        } else return null;
    }



    /**
     * Menu for connected session nodes.
     */
    private static JPopupMenu connectedMenu = null;

    private static JPopupMenu connectedMenu() {
        if (connectedMenu==null) {
            connectedMenu = new JPopupMenu();

            Action disconnectAction = new ExtendedAction(Language.getText("sessions.disconnect"),
                                                         new Property("MenuItemIcon",   ResourceManager.getIcon("small/unplug.gif")),
                                                         new Property("SmallIcon",      ResourceManager.getIcon("small/unplug.gif"))
            ) {
                public void actionPerformed(ActionEvent e) {
                    // Acts on the current selection rather than the clicked object; the close goes
                    // through a confirmation owned by the list.
                    Object selection = sessionSelector.getSelectedItem();
                    if (selection!=null) Application.closeSessionWithConfirm(sessionList,(Session)selection);
                }
            };

            // Keeps the disconnect item enabled only while something is selected.
            ActionBuilder.enableWhenItemSelected(sessionSelector,disconnectAction);

            connectedMenu.add(GUIUtils.createMenuItem(disconnectAction));

            connectedMenu.addSeparator();

            // These generic actions pass the selected item to the named static method.
            connectedMenu.add(GUIUtils.createMenuItem(ActionBuilder.action_generic(Language.getText("sessions.change-password"), "cool/key.gif", sessionSelector, new StaticInvocation(UserManager.class,"changePassword"))));
            connectedMenu.add(GUIUtils.createMenuItem(ActionBuilder.action_generic(Language.getText("sessions.your-account.action-title"), "cool/roles.gif", sessionSelector, new StaticInvocation(UserManager.class,"yourAccount"))));

            connectedMenu.addSeparator();

            // Duplicates are caught by FavoriteSessionsPane, which warns when a favorite with the
            // same name exists.
            connectedMenu.add(GUIUtils.createMenuItem(ActionBuilder.action_generic(Language.getText("sessions.add-to-favorites"), "small/favorite-add.gif", sessionSelector, new StaticInvocation(FavoriteSessionsPane.class,"addToFavorites"))));
        }

        return connectedMenu;
    }



    /**
     * Menu for disconnected nodes.
     */
    private static JPopupMenu disconnectedMenu = null;

    private static JPopupMenu disconnectedMenu() {
        if (disconnectedMenu==null) {
            disconnectedMenu = new JPopupMenu();

            // Unlike the other entries, this uses a MethodInvocation2 on Session rather than a
            // static call.
            disconnectedMenu.add(GUIUtils.createMenuItem(ActionBuilder.action_generic(Language.getText("sessions.open"), "small/plug.gif", sessionSelector, new MethodInvocation2(Session.class,"startLogon"))));
        }

        return disconnectedMenu;
    }



    //----------------------------------------------------------
    //--  Connection dialog
    //----------------------------------------------------------

    /**
     * Dialog with list of sessions. User can use this simple dialog
     * to choose the active session.
     */
    private static JFrame connectionsDialog = null;

    /**
     * Built on the first call only; later calls just move and show the same frame.
     */
    public static void showConnectionsDialog(int x, int y) {
        if (connectionsDialog==null) {
            connectionsDialog = new JFrame(Language.getText("sessions.frame-title"));

            setupPopupMenu(sessionSelector);

            JButton newConnection = new JButton(action_newConnection);
            JButton closeButton   = new JButton(CommonsLanguage.getText("generics.close"));

            JPanel gridButtons = new JPanel(new GridLayout(1,2,6,0));
                gridButtons.add(newConnection);
                gridButtons.add(closeButton);

            JPanel buttonsPanel = new JPanel(new BorderLayout());
                buttonsPanel.add(gridButtons,"East");
                buttonsPanel.setBorder(new EmptyBorder(6,0,0,0));

            JPanel pane = new JPanel(new BorderLayout());
              // The one session list instance is moved into this dialog.
              pane.add(new JScrollPane(sessionList),"Center");
              pane.add(buttonsPanel,"South");
              pane.setBorder(Borders.empty6Pixels);

            connectionsDialog.getContentPane().add(pane);
            connectionsDialog.pack();
            connectionsDialog.validate();

            // The close button hides the frame, keeping it for reuse.
            closeButton.addActionListener(new GenericActionListener(connectionsDialog,"hide"));
        }

        connectionsDialog.setLocation(x,y);
        // Called after setLocation so a position near the screen edge is pulled back onto the
        // screen.
        GUIUtils.adjustOnScreen(connectionsDialog);
        connectionsDialog.setVisible(true);
    }



    //----------------------------------------------------------
    //--  New connection dialog
    //----------------------------------------------------------


    private static Action action_newConnection = new GenericAction(
        new Property("Name",Language.getText("sessions.new-session.action-title")),
        new StaticInvocation(SessionsPane.class,"showNewConnectionDialog")
    );


    private static JFrame newConnectionDialog = null;

    public static void showNewConnectionDialog() {
        if (newConnectionDialog==null) {
            newConnectionDialog = new JFrame(Language.getText("sessions.new-session.frame-title"));

            JTabbedPane tabs = new JTabbedPane();
                // Both tabs show the shared, lazily created panes of the favorites and server
                // classes.
                tabs.add(Language.getText("sessions.favorites.tab-title"),FavoriteSessionsPane.getPane());
                tabs.add(Language.getText("sessions.servers.tab-title"),ServerInstancesPane.getPane());

            JButton cancelButton = new JButton(CommonsLanguage.getText("generics.cancel"));

            JPanel buttonsPanel = new JPanel(new BorderLayout());
                buttonsPanel.add(cancelButton,"East");
                buttonsPanel.setBorder(new EmptyBorder(6,0,0,0));

            JPanel pane = new JPanel(new BorderLayout());
              pane.add(tabs,"Center");
              pane.add(buttonsPanel,"South");
              pane.setBorder(Borders.empty6Pixels);

            newConnectionDialog.getContentPane().add(pane);

            // Binds the frame to the global configuration under this key.
            Home.getGlobalConfiguration().connect(newConnectionDialog,"application.new-connection.frame");

            // Closes the dialog either when the cancel button is pressed or when the workspace
            // reports a new session, such as after a logon started from either tab.
            class Handler implements WorkspaceListener, ActionListener {
                // WorkspaceListener implementation

                public void sessionAdded(CommonsSession context) {
                    newConnectionDialog.setVisible(false);
                }

                public void sessionRemoved(CommonsSession context) {}
                public void activeSessionChanged(CommonsSession oldContext, CommonsSession newContext) {}

                // ActionListener implementation

                public void actionPerformed(ActionEvent e) {
                    newConnectionDialog.setVisible(false);
                }
            };

            Handler handler = new Handler();

            // Registered only once, since the whole block runs only while the frame is null.
            WorkspaceManager.addWorkspaceListener(handler);

            cancelButton.addActionListener(handler);
        }

        // Shown on every call, including when the frame already exists but is hidden.
        newConnectionDialog.setVisible(true);
    }



}
