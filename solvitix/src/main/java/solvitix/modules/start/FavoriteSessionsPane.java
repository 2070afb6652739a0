package solvitix.modules.start;

import java.awt.Component;
import java.util.prefs.Preferences;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import solvitix.Application;
import solvitix.gui.BeanFunction;
import solvitix.gui.MenuFactory;
import solvitix.util.Language;

import palio.application.gui.CommonTree;
import palio.application.session.CommonsSession;
import palio.application.session.DefaultSessionSource;
import palio.application.session.SessionSource;
import palio.application.util.ActionBuilder;
import palio.application.util.Messages;

import torn.dynamic.StaticInvocation;
import torn.gui.GUIUtils;
import torn.omea.framework.models.DefaultContentModel;
import torn.omea.gui.Sorters;
import torn.omea.gui.models.FixedFunction;
import torn.omea.gui.models.ObjectContentModel;
import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.ObjectTreeModel;
import torn.omea.gui.models.Spaces;
import torn.omea.gui.models.StaticTreeModel;
import torn.omea.gui.selectors.TreeSelector;
import torn.omea.gui.swing.SwingModels;
import torn.util.ResourceManager;

/**
 * Panel for adding and connecting favorite servers.
 */
public class FavoriteSessionsPane {

    //----------------------------------------------------------
    //--  Model
    //----------------------------------------------------------

    private static StaticTreeModel sessions;

    /**
     * Static: one tree and selector shared by every caller of getPane.
     */
    private static TreeSelector selector;



    //----------------------------------------------------------
    //--  Component
    //----------------------------------------------------------

    private static Component pane;



    /**
     * Returning panel for adding and removing favorites servers.
     *
     * @return the favorites servers panel.
     */
    public static Component getPane() {
        // Built on the first call; later calls return the same pane.
        if (pane==null) initialize();

        return pane;
    }



    /**
     * Initializing this GUI component.
     */
    @SuppressWarnings("unchecked")
    private static void initialize() {
        // sessionContent is declared below, but as a static field it is set during class
        // initialization, before initialize can run. The tree is sorted by title.
        sessions = new StaticTreeModel(Sorters.function(sessionContent.extractSlot("title")));

        // Must run before the selector exists. addSession reads the selector only when
        // savePreferences is true, and loading passes false, which also avoids writing the list
        // back.
        loadSessionsFromPreferences();

        CommonTree jTree = new CommonTree(sessions, null);
          jTree.setRootVisible(false);
          jTree.setShowsRootHandles(false);
          jTree.setCellRenderer(SwingModels.createTreeRenderer(new ObjectContentModel[] {sessionContent}));

        selector = new TreeSelector(jTree, new JScrollPane(jTree), sessions, null);

        setupTree(jTree);

        pane = MenuFactory
               .appendSmallTopMenu(selector, Language.getText("sessions.favorites.title"), null, null)
               .getPane();
    }



    //----------------------------------------------------------
    //--  Model access methods
    //----------------------------------------------------------

    private static final DefaultContentModel<SessionSource> sessionContent = sessionContent();

    @SuppressWarnings("unchecked")
    private static DefaultContentModel<SessionSource> sessionContent() {
        DefaultContentModel<SessionSource> content = new DefaultContentModel(Spaces.javaClass(SessionSource.class));
        content.add("title", new BeanFunction<>(SessionSource.class, "getName"));
        content.add("icon", (ObjectFunctionModel)new FixedFunction(ResourceManager.getIcon("small/favorite.gif")));
        return content;
    }



    //----------------------------------------------------------
    //--  Profiles tree access methods
    //----------------------------------------------------------

    private static void setupTree(Component comp) {
        // The menu is only for session nodes. A double click on one starts its logon.
        comp.addMouseListener(new MenuFactory.TreeMenuHandler(selector) {
            protected JPopupMenu createMenuForObject(Object object) {
                if (object instanceof SessionSource) return menu();
                return null;
            }

            protected void performDoubleClick(Object object) {
                if (object instanceof SessionSource) Application.startLogon((SessionSource)object);
            }
        });
    }



    /**
     * Menu handler.
     */
    private static JPopupMenu menu = null;

    /**
     * Built once and shared. Its actions act on the selector's current selection.
     */
    private static JPopupMenu menu() {
        if (menu==null) {
            menu = new JPopupMenu();

            // StaticInvocation finds startLogon and dropFavorite by name, so renaming either
            // breaks these menu items.
            menu.add(GUIUtils.createMenuItem(ActionBuilder.action_generic(Language.getText("sessions.favorites.open"), "small/plug.gif", selector, new StaticInvocation(Application.class, "startLogon"))));

            menu.add(GUIUtils.createMenuItem(ActionBuilder.action_generic(Language.getText("sessions.favorites.delete"), "small/favorite-remove.gif", selector, new StaticInvocation(FavoriteSessionsPane.class, "dropFavorite"))));
        }

        return menu;
    }



    /**
     * Adding a session to the list of favorite servers.
     */
    public static void addToFavorites(CommonsSession session) {
        // Makes sure the tree and selector exist before adding.
        getPane();
        addSession(session.getSource(),true);
    }



    /**
     * Removing a session from the list of favorite servers.
     */
    public static void dropFavorite(SessionSource source) {
        removeSession(source,true);
    }



    //----------------------------------------------------------
    //--  Preferences
    //----------------------------------------------------------

    private static final Preferences prefs = Preferences.userRoot().node("solviTix/start");



    /**
     * Method gathering information about all favorite sessions. A user
     * can specify favorite sessions in his/hers preferences subtree in
     * a specific way. Each session should be separated by '|' character.
     * Each session should look like this:
     * <user>@<server>:<port>/<instance> where <user>, <server> and
     * <instance> are text values specifying default login, name of the
     * server and instance.
     * Standard <port> should be omitted (5465).
     */
    private static void loadSessionsFromPreferences() {
        String favoriteText = prefs.get("favorite-sessions",null);

        // A missing or empty preference leaves the list empty.
        if (favoriteText==null || favoriteText.length()<=0) return;

        // Each entry is login@host:port/instance. Example: "u@h:6000/i" gives ["u", "h", "6000",
        // "i"]. None of the separators may occur inside a part.
        for (String session : favoriteText.split("\\|")) {
            String[] params = session.split("@|:|/", -1); // keeps an empty instance

            // An empty port means ServerInstancesPane.DEFAULT_PORT, e.g. "u@h:/i". An entry with
            // fewer than four parts or a non-numeric port throws.
            int port = (params[2]==null || params[2].length()==0 ? ServerInstancesPane.DEFAULT_PORT : Integer.parseInt(params[2]));

            addSession(new DefaultSessionSource(params[0],null,params[1],port,params[3]),false);
        }
    }



    /**
     * Method saving information about all favorite sessions in user's
     * preferences subtree.
     */
    private static void storeServersToPreferences() {
        StringBuffer buffer = new StringBuffer(256);

        for (int i=0,count=sessions.getChildCount(ObjectTreeModel.ROOT); i<count; i++) {
            SessionSource source = (SessionSource)sessions.getChild(ObjectTreeModel.ROOT,i);

            // '|' goes only between entries, matching the split in loadSessionsFromPreferences.
            if (buffer.length()>0) buffer.append('|');

            // Mirrors the format read by loadSessionsFromPreferences. A null login or host is
            // written empty, and the default port is left out.
            buffer
                .append(empty(source.getDefaultLogin())).append('@')
                .append(empty(source.getHost())).append(':')
                .append(ServerInstancesPane.DEFAULT_PORT==source.getPort() ? "" : Integer.toString(source.getPort())).append('/')
                .append(source.getInstance());
        }

        // The whole list is rewritten on every change.
        prefs.put("favorite-sessions",buffer.toString());
    }



    /**
     * Adds new session to the list of favorite servers.
     */
    private static void addSession(SessionSource source, boolean savePreferences) {
        for (int i=0,count=sessions.getChildCount(ObjectTreeModel.ROOT); i<count; i++) {
            SessionSource existing = (SessionSource)sessions.getChild(ObjectTreeModel.ROOT,i);

            // Favorites are unique by name. A duplicate is not added; when the user added it, the
            // existing one is selected instead.
            if (existing.getName().equals(source.getName())) {
                if (savePreferences) { // added by the user, not read from the preferences
                    selector.setSelectedItem(existing);
                    Messages.showWarningMessage(getPane(),Language.getText("sessions.favorites.already-exists"));
                }
                return;
            }
        }

        sessions.addChild(ObjectTreeModel.ROOT,source);

        if (savePreferences) storeServersToPreferences();
    }



    /**
     * Method removes given session from the list of favorite
     * servers and updates user's preferences.
     */
    private static void removeSession(SessionSource source, boolean savePreferences) {
        // Removal is also written to the preferences when savePreferences is true.
        sessions.remove(source);

        if (savePreferences) storeServersToPreferences();
    }



    private static String empty(String text) {
        return (text==null ? "" : text);
    }


}
