/*
 * MainFrame is the single top-level window that always carries the application menu and shows
 * module frames in one of two ways: inside a shared desktop pane (MDI), or as standalone frames
 * stacked under a menu-only strip. The boolean preference "mdi" under /gui/general chooses the
 * way, and it defaults to true. Each workspace session gets an Environment that records which
 * modules it opened and which of their frames are open. When the active session changes, the
 * handler hides the old environment, fetches or creates the new one from a cache and shows it.
 * Modules opened as global are kept across sessions.
 */
package solvitix.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

import solvitix.Application;
import solvitix.Globals;

import palio.application.Home;
import palio.application.gui.CommonFrame;
import palio.application.gui.CommonUIManager;
import palio.application.session.CommonsSession;
import palio.application.session.WorkspaceListener;
import palio.application.session.WorkspaceManager;

import torn.gui.GUIUtils;
import torn.gui.frame.TornFrame;
import torn.prefs.PreferenceChangeEvent;
import torn.prefs.PreferenceChangeListener;
import torn.prefs.Preferences;
import torn.util.CollectionUtils;
import torn.util.ResourceManager;

/**
 * Main application frame. It can operate in two modes: Tabbed/MDI.
 * <ul>
 * <li>Tabbed view is a collection of standalone frame, one for every module opened. 
 * Frames are positioned just below of the menu frame.</li>
 * <li>MDI view is a classic Multiple-Document-Interface. All modules (their internal frames to be 
 * more specific) are presented inside a JDesktopPane area.</li> 
 * </ul>
 */
public class MainFrame extends CommonFrame {

    /** Global GUI preferences. */    
    private static final Preferences guiPreferencesNode = Preferences
            .getGlobalInstance().node("/gui/general");       

    /**
     * Placed at NORTH in both modes; in standalone mode its preferred height also sets the height
     * of the whole frame.
     */
    private final ApplicationMenu applicationMenu = new ApplicationMenu();
    
    // ==================================================================
    // Constructor
    // ==================================================================

    private MainFrame() {
        super(Home.getApplicationTitle());
        setContentPane(new JPanel(new BorderLayout()));
        // Packing first makes the frame displayable, so getInsets() returns real border sizes when
        // updateFrameContent sizes the menu-only strip during installEnvironmentHandler.
        pack();
        installTitleUpdater();
        // Creates the environment for the active session and fills the content pane, so the
        // environment field is non-null once the constructor returns.
        installEnvironmentHandler();
        CommonUIManager.installLookAndFeelHandler(this, null);
        // Close requests from the window system do nothing here; whether to hide the frame or exit
        // is left to close().
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    }
    
    /**
     * Rebuilds the content pane for the given mode. MDI puts the desktop under the menu and
     * maximizes the frame. Standalone keeps only the menu, in a strip at the top of the screen;
     * standalone module frames are later placed just below it.
     */
    private void updateFrameContent(boolean mdi) {
        Container pane = getContentPane();
        pane.removeAll();
        if (mdi) {
            // A new wrapper is made on each switch, but getDesktopPane returns the same desktop
            // every time, so internal frames already added survive the switch.
            JComponent mdiPane = new DesktopBackground(getDesktopPane());
            SwingUtilities.updateComponentTreeUI(mdiPane); // the look may have changed while in SDI
            pane.add(applicationMenu, BorderLayout.NORTH);
            pane.add(mdiPane, BorderLayout.CENTER);    
            GUIUtils.maximize(this);
        } else {
            pane.add(applicationMenu, BorderLayout.NORTH);
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Insets insets = getInsets();
            // Height is the menu plus the window borders. For example, a menu 30 high with insets
            // top 25 and bottom 4 gives a strip 59 pixels high at y 0.
            this.setBounds(0, 0, screenSize.width, applicationMenu.getPreferredSize().height + insets.top + insets.bottom);
            GUIUtils.maximizeHorizontally(this);
        }
    }
          
    /**
     * Used by {@link MainFrame} to implement background image in the MDI mode.
     */
    private static final class DesktopBackground extends JComponent {
        
        /**
         * Tiles this icon behind the desktop. paintComponent takes the clip modulo its width and
         * height, so a zero-sized icon would throw ArithmeticException.
         */
        private final Icon icon;
        private final int iconWidth;
        private final int iconHeight;
        final Component desktop;
        
        public DesktopBackground(Component desktop) {
            this.desktop = desktop;
            icon = ResourceManager.getIcon("background/lines.gif");
            iconWidth = icon.getIconWidth();
            iconHeight = icon.getIconHeight();
            setBackground(Color.white);
            setDoubleBuffered(false);
            add(desktop);
        }
        
        /**
         * Draws only the tiles that touch the clip rectangle, not the whole component.
         */
        public void paintComponent(Graphics g) {
            // compute where we should draw icons
            Rectangle clip = g.getClipBounds();
            // Each edge is snapped down to the tile grid. With iconWidth 16, clip.x 37 and width
            // 100, start_x is 32 and end_x is 128; the loop paints x = 32, 48, … 128, and the last
            // tile reaches 143, covering the clip edge at 137.
            int start_x = clip.x - clip.x % iconWidth;
            int start_y = clip.y - clip.y % iconHeight;
            int end_x = (clip.x + clip.width) - (clip.x + clip.width) % iconWidth;
            int end_y = (clip.y + clip.height) - (clip.y + clip.height) % iconHeight;
                         
            // The inclusive bound paints the partly visible tile at the far edge.
            for (int x=start_x; x <= end_x; x=x+iconWidth) {
                for (int y=start_y; y <= end_y; y=y+iconHeight) {
                    icon.paintIcon(this, g, x, y);
                }
            }
        }
        
        public void doLayout() {
            // The desktop always fills the whole background area, whatever its own preferred size.
            desktop.setBounds(0,0,getWidth(), getHeight());
        }
        
        /**
         * Revalidation that starts inside the desktop stops here instead of climbing to the frame.
         */
        public boolean isValidateRoot() {
            return true;
        }

        /**
         * The tiles cover every clipped pixel, so Swing need not paint anything behind this
         * component.
         */
        public boolean isOpaque() {
            return true;
        }
        
    }

   
    public void close() {
        // In "multiple-sites" mode closing goes through Application.maybeExit. Otherwise the frame
        // is only hidden, and its sessions, environments and modules stay alive.
        String applicationMode = Globals.getStringParameter("application.mode");
        if ("multiple-sites".equals(applicationMode)) {
            Application.maybeExit();
        } else {
            setVisible(false);      
        }
    }
    

    // ==================================================================
    // Frame title updater
    // ==================================================================
    
    private void installTitleUpdater() {
        WorkspaceManager.addWorkspaceListener(new WorkspaceListener() {
            public void sessionAdded(CommonsSession context) {}
            public void sessionRemoved(CommonsSession context) {}
            // For example, a session named alpha gives "<title> [alpha]"; with no active session
            // the plain application title is used.
            public void activeSessionChanged(CommonsSession oldContext, CommonsSession newContext) {
                String title = Home.getApplicationTitle();
                MainFrame.this.setTitle(newContext == null ? title : title + " [" + newContext.getName() + "]");
            }
        });        
    }
    
    
    // ==================================================================
    // GUI Environments
    // ==================================================================
    
    private final static VetoableChangeListener doNotSelect = new VetoableChangeListener() {
        // Vetoes only changes to isSelected, so a frame can be shown and raised without being
        // selected; every other property passes through.
        public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
            if (evt.getPropertyName().equals(JInternalFrame.IS_SELECTED_PROPERTY)) {
                throw new PropertyVetoException(null, evt);
            }
        }        
    };
    
    
    /**
     * Shows a module's internal frame on the shared desktop. A frame not yet on the desktop is
     * first sized to the desktop's current size and maximized; if maximizing is vetoed, it keeps
     * that size.
     */
    private void showInternalFrame(JInternalFrame frame) {
        JDesktopPane desktopPane = getDesktopPane();
        if (!CollectionUtils.contains(desktopPane.getAllFrames(), frame)) {
            Dimension desktopSize = desktopPane.getSize();
            Dimension frameSize = new Dimension(desktopSize.width, desktopSize.height);
            frame.setPreferredSize(frameSize);
            frame.setSize(frameSize);
            desktopPane.add(frame);
            if (frameSize.width >= desktopSize.width) {
                try {
                    frame.setMaximum(true);
                } catch (PropertyVetoException ex) {
                    // ignore
                }
            }
        }
        // The veto is in force only while showing and raising; finally removes it even if showing
        // throws, so the user can still select the frame later.
        frame.addVetoableChangeListener(doNotSelect);
        try {
            frame.setVisible(true);
            frame.moveToFront();
        } finally {
            frame.removeVetoableChangeListener(doNotSelect);
        }
    }
    
    
    /**
     * Places a frame only the first time it is shown, later showings keep whatever bounds the user
     * gave it. Width comes from the packed preferred size; height is the screen height minus this
     * frame's height. For example, with a screen 1024 high and a 59-pixel strip, the frame gets y
     * 59 and height 965.
     */
    private void showStandaloneFrame(TornFrame frame) {
        if (frame.isShownFirstTime()) {
            frame.pack();            
            Dimension frameSize = frame.getPreferredSize();
            Dimension desktopSize = getToolkit().getScreenSize();
            desktopSize.height -= getHeight();
            
            frameSize = new Dimension(frameSize.width, desktopSize.height);
            frame.setParentFrame(this);
            frame.setBounds(0, getY() + getHeight(), frameSize.width, frameSize.height);
        }
        frame.show();
    }
      
    
    /**
     * Returns the active session's environment; it is replaced on each session switch.
     */
    GUIEnvironment getEnvironment() {
        return environment;
    }
        
    
    private Environment environment;
    /**
     * Modules opened as global, shared by every session. Environment.dispose never disposes them,
     * and only disposing the active environment empties this list.
     */
    private final ArrayList global_openModules = new ArrayList();
    
    
    /**
     * Per-session record of modules. openModules keeps open order. visibleModules holds modules
     * whose frames are open, most recently opened or activated last. observedFrames stops a frame
     * from getting a second listener. While hidden is true, frame events leave visibleModules
     * alone, so hiding frames during a switch doesn't erase what must be restored.
     */
    final class Environment extends GUIEnvironment {
        
        final ArrayList openModules = new ArrayList();
        final ArrayList visibleModules = new ArrayList();
        final ArrayList observedFrames = new ArrayList();
       
        private boolean mdi;
        /**
         * Starts hidden, so nothing is recorded until the first show.
         */
        private boolean hidden = true;

        
        /**
         * Runs on every session switch and every mode change; the observedFrames check turns
         * repeat calls into no-ops for frames already observed.
         */
        public void setMDI(boolean newMdi) {
            this.mdi = newMdi;
            // the open modules are shown in the frames of the new mode from now on: observe them too
            for (int i = 0; i < openModules.size(); i++) {
                Module module = (Module) openModules.get(i);
                if (mdi) {
                    addWindowObserver(module.getInternalFrame(), module);
                } else {
                    addWindowObserver(module.getStandaloneFrame(), module);
                }
            }
        }
        
        /**
         * Disposes only this session's own modules. hidden is set first, so frames closing as a
         * result don't edit visibleModules while the lists are being cleared.
         */
        public void dispose() {
            hidden = true;
            int n = openModules.size(); 
            for (int i = 0; i < n; i++) {
                Module module = (Module) openModules.get(i);
                if (!global_openModules.contains(module)) { // a global module is shared by all sessions
                    module.dispose();
                }
            }
            openModules.clear();
            visibleModules.clear();
            if (environment == this) { // the desktop and the global modules shown on it are the active session's
                global_openModules.clear();            
                clearDesktopPane();
            }
        }
        
        /**
         * Sets hidden before closing anything, so the close events don't remove modules from
         * visibleModules. Hides every open module in the current mode, visible or not.
         */
        public void hide() {
            hidden = true;
            int n = openModules.size(); 
            for (int i = 0; i < n; i++) {
                Module module = (Module) openModules.get(i);
                if (mdi) {                    
                    module.getInternalFrame().setVisible(false);
                } else {
                    module.getStandaloneFrame().close();
                }
            }
        }
        
        /**
         * previous is null after a mode change or at start-up, and then global modules get no
         * special pass.
         */
        public void show(Environment previous) {
        	if (previous != null) {
	            int n = global_openModules.size();
	            for (int i = 0; i < n; i++) {
	                Module module = (Module) global_openModules.get(i);
	                // A global module that was on screen in the previous session stays on screen
	                // after the switch, even if this session never showed it.
	                if (previous.visibleModules.contains(module)) {
	                    if (mdi) {
	                        showInternalFrame(module.getInternalFrame());    
	                    } else {
	                        showStandaloneFrame(module.getStandaloneFrame());
	                    }
	                }
	            }
        	}
            
            // Iterates a snapshot, so listeners that change visibleModules while frames are shown
            // can't disturb the loop. hidden is cleared only after both loops.
            Object[] modules = visibleModules.toArray();
            for (int i = 0; i < modules.length; i++) {
                Module module = (Module) modules[i];
                if (mdi) {
                    showInternalFrame(module.getInternalFrame());    
                } else {
                    showStandaloneFrame(module.getStandaloneFrame());
                }
            }
            
            hidden = false;
        }
        
        /**
         * Repeat calls for the same module add nothing to the lists; each call shows the frame
         * again, so an open module is brought to the front.
         */
        public void openModule(Module module, boolean global) {
            if (global && !global_openModules.contains(module)) {
                global_openModules.add(module);
            }
            if (mdi) {
                JInternalFrame frame = module.getInternalFrame();
                if (!openModules.contains(module)) {
                    openModules.add(module);
                    addWindowObserver(frame, module);
                }
                showInternalFrame(frame);
            } else {
                TornFrame frame = module.getStandaloneFrame();
                if (!openModules.contains(module)) {
                    openModules.add(module);
                    addWindowObserver(frame, module);
                }
                showStandaloneFrame(frame);
            }
        }
      
        /**
         * Opening or activating a frame moves its module to the end of visibleModules, and
         * remove-then-add keeps it there just once. Closing the frame removes the module.
         */
        void addWindowObserver(JInternalFrame frame, final Module module) {
            if (observedFrames.contains(frame)) {
                return;
            }
            observedFrames.add(frame);
            frame.addInternalFrameListener(new InternalFrameAdapter() {
                public void internalFrameActivated(InternalFrameEvent e) {
                    internalFrameOpened(e);
                }
                public void internalFrameOpened(InternalFrameEvent e) {
                    if (!hidden) {
	                    visibleModules.remove(module);
	                    visibleModules.add(module);
                    }
                }
                public void internalFrameClosed(InternalFrameEvent e) {
                    if (!hidden) {
                    	visibleModules.remove(module);
                    }
                }
            });
        }
        
        /**
         * Standalone counterpart of the listener above: windowOpened moves the module to the end
         * of visibleModules and windowClosed removes it, both only while not hidden.
         */
        void addWindowObserver(TornFrame frame, final Module module) {
            if (observedFrames.contains(frame)) {
                return;
            }
            observedFrames.add(frame);
            frame.addWindowListener(new WindowAdapter() {
                public void frameActivated(WindowEvent e) {
                    windowOpened(e);
                }
                public void windowOpened(WindowEvent e) {
                    if (!hidden) {
	                    visibleModules.remove(module);
	                    visibleModules.add(module);
                    }
                }                
                public void windowClosed(WindowEvent e) {
                    if (!hidden) {
                    	visibleModules.remove(module);
                    }
                }
            });            
        }
        
        /**
         * Only hides the frame; the module stays in openModules, so opening it again reuses the
         * same frame and content.
         */
        public void closeModule(Module module) {
            if (mdi) {
                module.getInternalFrame().setVisible(false);
            } else {
                module.getStandaloneFrame().close();
            }
        }
        
        public CommonFrame getFrameForModule(Module module) {
            if (mdi) {
                return MainFrame.getInstance();
            } else {
                // Module creates its standalone frames as CommonFrame, which makes this cast hold.
                return (CommonFrame) module.getStandaloneFrame();
            }
        }

    }
    
    
    private void installEnvironmentHandler() {
              
        // Keeps one Environment per session and reacts both to mode preference changes and to
        // session changes.
        class EnvironmentHandler implements PreferenceChangeListener, WorkspaceListener {

            /**
             * Keyed by session and filled lazily on first activation; entries leave only through
             * sessionRemoved.
             */
            final HashMap environmentCache = new HashMap(17);
            boolean mdi = guiPreferencesNode.getBoolean("mdi", true);
           
            /**
             * Fires for any change in the node but acts only when mdi flips. hide() runs while the
             * environment still has the old mode, so it closes frames of the old kind before
             * setMDI switches and show() reopens them in the new kind.
             */
            public void preferenceChange(PreferenceChangeEvent e) {                
                boolean newMdi = guiPreferencesNode.getBoolean("mdi", true);
                if (mdi != newMdi) {
                    mdi = newMdi;
                    updateFrameContent(mdi);
                    environment.hide();
                    environment.setMDI(mdi);
                    environment.show(null);
                }
            }
            
            public void sessionAdded(CommonsSession context) { }
            
            /**
             * A session never activated has no entry, and then nothing happens.
             */
            public void sessionRemoved(CommonsSession context) {
                Environment environment = (Environment) environmentCache.get(context);
                if (environment != null) {
                    environment.dispose();
                    environmentCache.remove(context);
                }
            }
            
            /**
             * setMDI runs on every switch because the mode may have changed while this session was
             * inactive; the previous environment is passed so its visible global modules carry
             * over.
             */
            public void activeSessionChanged(CommonsSession oldContext, CommonsSession newContext) {
                Environment previous = environment; 
                if (previous != null) {
                    previous.hide();
                }
                environment = (Environment) environmentCache.get(newContext);
                if (environment == null) {
                    environment = new Environment();
                    environmentCache.put(newContext, environment);
                }                
                environment.setMDI(mdi);
                environment.show(previous);
            }
            
            /**
             * Builds the environment for the session active at construction and fills the frame
             * before anything is shown.
             */
            void init() {                
                CommonsSession context = WorkspaceManager.getActiveSession();
               
                environment = new Environment();
                environmentCache.put(context, environment);
                environment.setMDI(mdi);               
                updateFrameContent(mdi);
                environment.show(null);
            }
            
        }
        
        EnvironmentHandler environmentHandler = new EnvironmentHandler();
        // init runs before the listeners are registered, so the handler has a current environment
        // before any event reaches it.
        environmentHandler.init();
        // register handler
        guiPreferencesNode.addPreferenceChangeListener(environmentHandler);
        WorkspaceManager.addWorkspaceListener(environmentHandler);        
        
    }
    
    
    // ======================================================================  
    // Desktop Pane
    // ======================================================================
    
    
    private JDesktopPane desktopPane;

    
    /**
     * JDesktopPane which is transparent. 
     */
    final class Desktop extends JDesktopPane {        
        /**
         * Transparent, so the tiled DesktopBackground shows through around the internal frames.
         */
        public boolean isOpaque() {
            return false;
        }
    }
    

    /**
     * Does nothing if the desktop was never created, for instance when only standalone mode has
     * been used.
     */
    private void clearDesktopPane() {
        if (desktopPane != null) {
            desktopPane.removeAll();
        }
    }
      
    
    /**
     * Created on first use and kept for the frame's lifetime; every session's internal frames
     * share this one desktop.
     */
    private JDesktopPane getDesktopPane() {
        if (desktopPane == null) {       
            desktopPane = new Desktop();
            bugWorkaround_4748141(desktopPane);
            CommonUIManager.installLookAndFeelHandler(desktopPane, null);
        }                    
        return desktopPane;
    }    

    
    /*
     * Work around of bug #4748141 on Java 1.4.
     */
    private static void bugWorkaround_4748141(JDesktopPane desktopPane) {
        // Acts only when the java.version property starts with "1.4"; then it adds one empty
        // internal frame to the new desktop.
        String javaVersion = System.getProperty("java.version");
        if (javaVersion.startsWith("1.4")) {
            desktopPane.add(new JInternalFrame());
        }                   
    }
    
    
    // ======================================================================
    // Singleton
    // ======================================================================
    
    
    private static MainFrame instance;

    /** Returns singleton to this class. */    
    public static MainFrame getInstance() {
        // Created on the first call; construction builds the first environment and the frame
        // content.
        if (instance == null) {
            instance = new MainFrame();
        }
        return instance;
    }

}
