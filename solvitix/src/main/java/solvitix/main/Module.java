package solvitix.main;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;

import solvitix.project.Session;
import solvitix.util.Disposal;
import solvitix.util.Utils;

import palio.application.gui.Borders;
import palio.application.gui.CommonFrame;
import palio.application.gui.CommonUIManager;

import torn.gui.frame.TornFrame;
import torn.util.Disposable;
import torn.util.Disposables;
import torn.util.ResourceManager;

/*
 * Module is an object which inserts a content pane into the application GUI,
 * shown either in an internal frame or in a standalone frame.
 */
public abstract class Module implements Disposable {
    
    // ======================================================================
    // Frame and content pane
    // ======================================================================
    
    /**
     * Disposable container for data and resources which are connected with this
     * module.
     */
    protected final Disposables disposables = new Disposables();
    
    /** Module Title is a module title text that is displayed in the title bar of a module. */
    private final String title;
    
    /** An unique identifier of this module. */
    private final String id;
    
    protected final Session session;
    private String iconName;
    
    private JMenuBar menuBar;
    private Container contentPane;
    
    /** Internal and standalone frames share the same contentPane. */
    private JInternalFrame internalFrame;    
    private TornFrame standaloneFrame;
    /**
     * The frame, internal or standalone, that last received the shared content pane and menu bar;
     * null until either frame is first requested.
     */
    private Object lastFrame;
    
    
    /**
     * Returns the menu bar associated with this module, creating it on first use.
     */
    private JMenuBar getJMenuBar() {
        // A null from createMenuBar is not cached, so the hook is asked again each time the pane
        // moves to another frame.
        if (menuBar == null) {
            menuBar = createMenuBar();        
        }          
        return menuBar;
    }
    
    
    /**
     * Returns the content pane of this module, creating it on first use. 
     */
    private Container getContentPane() {
        if (contentPane == null) {
            contentPane = createContentPane();
            Component toolBar = createToolBar();
            if (toolBar != null) {
                // From here on contentPane is the wrapper around the tool bar, so the tool bar is
                // built only once and moves with the pane.
                contentPane = Utils.northCenterPane(toolBar, contentPane);
            }
        }
        return contentPane;
    }
   
    
    /**
     * Returns JInternalFrame which contains this module's content pane.
     * Every call to this method returns always the same JInternalFrame.
     * The frame should be inserted to a JDesktopPane only.
     */
    JInternalFrame getInternalFrame() {
        if (internalFrame == null) {
            internalFrame = new JInternalFrame(
                    getTitle(), true, true, true, true);
            
            internalFrame.setBorder(Borders.blackLine);
            CommonUIManager.installLookAndFeelHandler(internalFrame, disposables);
            internalFrame.setOpaque(true);
            if (iconName != null) {
                // The icon is read only when this frame is first built, so setIconName must come
                // before that; the standalone frame never uses it.
                internalFrame.setFrameIcon(ResourceManager.getIcon(iconName));
            }
            // Registered once, so dispose() disposes this frame together with its look-and-feel
            // handler.
            disposables.add(Disposal.genericDisposal(internalFrame));
        }
        // A Swing component has a single parent, so the shared pane and menu bar are moved here
        // only when the other frame held them last; repeated calls leave them in place.
        if (internalFrame != lastFrame) {
            internalFrame.setContentPane(getContentPane());
            JMenuBar menuBar = getJMenuBar();
            if (menuBar != null) {
                internalFrame.setJMenuBar(menuBar);    
            }
            lastFrame = internalFrame;
        }
        return internalFrame;
    }
    
      
    /** Returns frame dedicated to a particular instance of this module. */
    TornFrame getStandaloneFrame() {
        if (standaloneFrame == null) {            
            standaloneFrame = new CommonFrame(getTitle());
            CommonUIManager.installLookAndFeelHandler(standaloneFrame, disposables);            
            disposables.add(standaloneFrame);
        }
        if (standaloneFrame != lastFrame) {
            standaloneFrame.setContentPane(getContentPane());
            JMenuBar menuBar = getJMenuBar();
            if (menuBar != null) {
                standaloneFrame.setJMenuBar(menuBar);    
            }
            lastFrame = standaloneFrame;            
        }
        return standaloneFrame;
    }    
   
    
    /**
     * Returns the frame which contains this module's content pane. When
     * a JInternalFrame is used, the parent application <code>MainFrame</code>
     * is returned.
     * @return Frame which contains this module's content pane or
     * <strong>null</strong> if it was not yet created.
     */
    protected CommonFrame getFrame() {
        MainFrame mainFrame = MainFrame.getInstance();
        
        if (standaloneFrame != null && standaloneFrame == lastFrame) {
            // The cast holds because the standalone frame is only ever created as a CommonFrame.
            return (CommonFrame) standaloneFrame;
            
        } else if (internalFrame != null) {
            // Reached also when a standalone frame exists but the internal frame holds the pane
            // last; the main frame is returned in that case.
            return mainFrame;
        }
        
        return null;
    }


    // ======================================================================
    // Constructor
    // ======================================================================
        
    public Module(Session context, String id, String title) {
        this.session = context;
        this.id = id;
        this.title = title;
    }
    
    // ======================================================================
    // Basic parameters of a module
    // ======================================================================
    
    public void dispose() {
        disposables.disposeAll();
    }
    
    public String getId() {
        return id;
    }
    
    public String getTitle() {
        return title;
    }
    
    public Component createToolBar() {
        return null;
    }    
    
    public JMenuBar createMenuBar() {
        return null;
    }    
    
    public abstract Container createContentPane();
    
        
    // ======================================================================
    // Creation and manipulation
    // ======================================================================

    
    /**
     * Hook for putting input focus into this module's frame; does nothing
     * by default.
     */
    public void requestFocus() {        
    }
    
        
    /**
     * Adds this module to application.
     */
    public void open() {
    	// Goes through the manager by id and the active session, so for a per-session module this
    	// opens the active session's instance, which is this one only while its session is active.
    	ModuleManager.openModule(id);
    }
    
    
    /**
     * Closes current module.
     */
    public void close() {
    	// Like open(), this acts on the instance of the active session.
    	ModuleManager.closeModule(id);
    }

    
    public void setIconName(String iconName) {
        this.iconName = iconName;
    }
    
    
    /**
     * Returns context associated with current module.
     * @return Context associated with current module.
     */
    public Session getSession() {
    	return session;
    }
    
    
}
