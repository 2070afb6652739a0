/*
 * Boots and shuts down the desktop application and tracks which session is active. init sets up
 * parameters, preferences, look and feel and global hot keys, and must run before start. start
 * registers a workspace listener and then shows the main frame. Sessions enter through openSession
 * or startLogon, and the listener makes each started session the active context. exit closes all
 * workspaces and saves state only if every workspace agrees to close.
 */
package solvitix;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;

import javax.swing.SwingUtilities;

import solvitix.main.GlobalHotKeys;
import solvitix.main.MainFrame;
import solvitix.project.ProfileExchanger;
import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.Home;
import palio.application.gui.CommonUIManager;
import palio.application.session.CommonsSession;
import palio.application.session.DefaultSessionSource;
import palio.application.session.SessionListener;
import palio.application.session.SessionSource;
import palio.application.session.WorkspaceListener;
import palio.application.session.WorkspaceManager;
import palio.application.util.Messages;

import torn.dynamic.Dynamic;
import torn.prefs.Preferences;
import torn.prefs.PreferencesExchanger;
import torn.util.FileFormatException;

public class Application {

    /**
     * Reads the preference metadata from the bundled XML definition in lenient mode and installs
     * the resulting Preferences as the global instance. A malformed or unreadable definition is
     * turned into an InternalError, so startup stops instead of running without preferences.
     */
    private static void initPreferences() {
        try {
            URL definition = Main.class.getResource("/solvitix/preferences-definition.xml");
            PreferencesExchanger exchanger = PreferencesExchanger.getGlobalInstance();
            exchanger.setLenient(true);
            Preferences preferences = exchanger
                    .loadPreferencesMetaData(definition.openStream())
                    .createPreferences();
            Preferences.setGlobalInstance(preferences);
        } catch (FileFormatException ex) {
            throw new InternalError("Loading preferences definition failed : " + ex);
        } catch (IOException ex) {
            throw new InternalError("Loading preferences definition failed : " + ex);
        }
        // The saved profile is loaded only after the global preferences have been installed.
        ProfileExchanger.loadProfile();
    }

    /**
     * The steps run in a fixed order: parameters first, then preferences, then the common GUI, the
     * look and feel and hot keys.
     */
    public static void init() {
        Globals.initParameters();
        initPreferences();
        CommonUIManager.initGUI();
        LookAndFeelHandler.installLookAndFeel();
        GlobalHotKeys.installFeatures();
    }

    public static void start() {
        // The listener is registered before the frame is shown, so sessions added from then on are
        // tracked.
        manageSessionSwitching();
        MainFrame.getInstance().show();
    }

    public static void maybeExit() {
        if (Messages.confirm(null, Language.getText("app.confirm-exit")))
            exit();
    }

    public static void exit() {
        // If closeAll returns false, nothing is saved and the process keeps running.
        if (WorkspaceManager.closeAll()) {
            ProfileExchanger.saveProfile();
            Home.saveAll();
            System.exit(0);
        }
    }

    /**
     *  The method registers as a workspace listener and handles session
     *  switching (i.e. switching user-visible current session).
     */
    private static void manageSessionSwitching() {
        class Handler implements WorkspaceListener, SessionListener {

            public void sessionAdded(CommonsSession session) {
                // Sessions that are already connected when added get no new start event, so they
                // are handled here as if they had just started.
                session.addSessionListener(this);
                if (session.isConnected())
                    sessionStarted(session);
            }

            public void sessionRemoved(CommonsSession session) {
                session.removeSessionListener(this);
            }

            public void activeSessionChanged(CommonsSession oldContext, CommonsSession newContext) {}

            public void sessionStarted(final CommonsSession project) {
                // The active context is set later on the Swing event thread, while the code below
                // runs on the caller's thread.
                SwingUtilities.invokeLater(new Runnable() {
                                               public void run() {
                                                   WorkspaceManager.setActiveContext(project);
                                               }
                                           }
                                          );
                // In "run_test" mode the class named by "debug.test_base_class" is created as a
                // Runnable and run right away, in place of showing the frame.
                if ("run_test".equals(Globals.getStringParameter("application.mode"))) {
                    Runnable test = (Runnable) Dynamic.instantiate(
                                        Globals.getStringParameter("debug.test_base_class"), Runnable.class);
                    test.run();
                } else {
                    MainFrame frame = MainFrame.getInstance();
                    if (!frame.isVisible())
                        frame.show();
                }
            }

            public void connectionEstablished(CommonsSession project) {}

            public void connectionLost(CommonsSession project, Exception cause) {}

            /**
             * When any session finishes, the active context is cleared, whichever session was
             * active.
             */
            public void sessionFinished(CommonsSession project) {
                WorkspaceManager.setActiveContext(null);
            }

        }
        WorkspaceManager.addWorkspaceListener(new Handler());
    }

    public static void closeSessionWithConfirm(Component context, Session session) {
        if (Messages.confirm(context, Language.getText("sessions.close-confirm", session.getName()))) {
            session.closeSession();
        }
    }

    public static void openSession(String host, int port, String instance) {
        // Passes the host, port and instance to a new DefaultSessionSource, leaving the first two
        // arguments null.
        startLogon(new DefaultSessionSource(null, null, host, port, instance));
    }

    public static void startLogon(SessionSource source) {
        Session openedProject;

        // If building the Session throws, the error is shown to the user and logon is never
        // started.
        try {
            openedProject = new Session(source);
        } catch (Exception e) {
            Messages.showErrorMessage(null, e);
            return;
        }

        // The listener is attached before startLogon, so it is already in place when logon begins.
        openedProject.addSessionListener(WorkspaceManager.registerOnFirstLogin);
        openedProject.startLogon();
    }

}
