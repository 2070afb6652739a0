/*
 * Builds the toolbar strip across the top of the main window. Module buttons sit in a left-hand
 * flow panel, while the sessions button and the buttons of global modules sit in a right-hand one.
 * A local Updater listens to the workspace and to the active session. Whenever the session
 * changes, starts or finishes, it removes the buttons of the modules it last showed and adds those
 * the connected user may see. Each module gets one button, kept in a cache, so hiding and showing
 * a module reuses the same button.
 */
package solvitix.main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import solvitix.modules.start.SessionsPane;
import solvitix.project.Session;

import palio.application.gui.Borders;
import palio.application.session.CommonsSession;
import palio.application.session.SessionListener;
import palio.application.session.WorkspaceListener;
import palio.application.session.WorkspaceManager;
import palio.services.users.PalioUser;

import torn.gui.GUIUtils;

/**
 *  This is a menu on top of the application. It shows the common command-menu
 *  bar and database modules bar.
 */
class ApplicationMenu extends JPanel
{
  /** The wrapper panel for left buttons. */
  private final JComponent leftPanel;

  /** The wrapper panel for rightbuttons. */
  private final JPanel rightPanel;

  public ApplicationMenu()
  {
    super( new BorderLayout() );
    this.leftPanel= new JPanel( new FlowLayout( FlowLayout.LEFT, 2, 0 ) );
    this.rightPanel= new JPanel( new FlowLayout( FlowLayout.LEFT, 2, 0 ) );
    add( leftPanel, BorderLayout.WEST );
    add( rightPanel, BorderLayout.EAST );
    setBorder( Borders.empty2Pixels );
    // The sessions button is added first, so it holds index 0 of the right panel; global module
    // buttons are later inserted at index 1, right after it.
    rightPanel.add( createButton(
        SessionsPane.getSessionsAction(), true ) );
    // Must run after both panels exist and are added, since the initial update already puts module
    // buttons into them.
    installActiveContextHandler();
  }


  // Utility called by other methods
  private int preferredButtonHeight = 24;
  /**
   * Keeps the width the toolbar button asks for but forces its height to preferredButtonHeight, so
   * every button in the strip is 24 pixels tall whatever its icon or text; the button does not
   * take focus when clicked.
   */
  private JButton createButton( Action action, boolean disp_text )
  {
  	final JButton button= GUIUtils.createToolBarButton( action, disp_text );
  	button.setRequestFocusEnabled( false );
  	final Dimension size = button.getPreferredSize();
  	size.height = preferredButtonHeight;
  	button.setPreferredSize(size);
  	return button;
  }

  // A cached of all contained buttons
  private final HashMap buttonCache = new HashMap();

  /**
   *  Sets whether given module has enabled access to it: the
   *  <code>enable</code> parameter tells whether given user has access to this
   *  module.
   */
  public void setModuleAccessEnabled( ModuleManager.ModuleProxy module, boolean enable )
  {
    // Global modules can't be hidden: a disable request for one returns at once, so once shown its
    // button stays.
    if( !enable && module instanceof ModuleManager.GlobalModule )
      return;
    JButton button = (JButton)buttonCache.get(module);
    // A missing button is created only when enabling, so disabling a module that was never shown
    // does nothing; after removal the button stays cached for reuse.
    if( button == null )
    { if( !enable )
        return;
      button= createButton(
          ModuleManager.openModuleAction(module.getId(), true), true );
      buttonCache.put(module, button);
    }
    // Global buttons go to the right, after the sessions button; others are appended to the end of
    // the left panel, so their order follows the order in which they were enabled.
    final JComponent pane= module instanceof ModuleManager.GlobalModule ? rightPanel : leftPanel;
    if( !enable )
      pane.remove(button);
    else if(pane==leftPanel)
      pane.add( button );
    else
      pane.add( button, 1 );
  }

  /**
   *  Activates updating this menu every time the active context is changed.
   */
  private void installActiveContextHandler()
  {
  	class Updater implements WorkspaceListener, SessionListener
  	{
      /**
       * Modules whose buttons this updater last added; it starts empty, so the first switch
       * removes nothing.
       */
      private List<ModuleManager.ModuleProxy> currentModules = Collections.EMPTY_LIST;
      
  	  /**
  	   * With no user the list is empty, which makes switchMode hide every module it had shown.
  	   */
  	  private List<ModuleManager.ModuleProxy> selectedModules( PalioUser user )
  	  {
  	  	final List<ModuleManager.ModuleProxy> list = new ArrayList<ModuleManager.ModuleProxy>();
  	  	if( user!=null )
          for( ModuleManager.ModuleProxy module : ModuleManager.getAllModules() )
  	      if( module.canBeShown(user) )
  	      	list.add(module);
  	  	return list;
  	  }

  	  private void switchMode(PalioUser user)
  	  {
  	  	for(ModuleManager.ModuleProxy module : currentModules)
  	  		setModuleAccessEnabled(module, false);
  	  	currentModules = selectedModules(user);
        for(ModuleManager.ModuleProxy module : currentModules)
  	  		setModuleAccessEnabled(module, true);
          // The panels' contents changed, so layout has to be redone for the new buttons to
          // appear.
          revalidate();
  	  }

      @Override
	  public void sessionAdded( CommonsSession session )
      {
	  	// Does nothing.
	  }


      @Override
	  public void sessionRemoved( CommonsSession session )
      {
	  	// Does nothing.
	  }


      @Override
	  public void activeSessionChanged( CommonsSession old_session, CommonsSession new_session )
      {
        // Moves the session listener from the old active session to the new one, so start and
        // finish events come only from the session in use.
        if(old_session!=null)
          old_session.removeSessionListener( this );
        if(new_session!=null)
          new_session.addSessionListener( this );
        switchSession();
	  }


      @Override
	  public void sessionStarted( CommonsSession session )
      {
        switchSession();
	  }


      @Override
	  public void sessionFinished( CommonsSession session )
      {
        switchSession();
	  }


      @Override
	  public void connectionEstablished( CommonsSession session )
      {
	  	// Blank.
	  }


      @Override
	  public void connectionLost( CommonsSession session, Exception error )
      {
	  	// Blank.
	  }
	  
	  private void switchSession()
	  {
        // The active session must be a Session or the cast fails; only a connected session's user
        // counts, and a missing or disconnected session is treated as having no user.
        final Session session = (Session)WorkspaceManager.getActiveSession();
        if(session!=null && session.isConnected())
      	  switchMode( session.getUser() );
        else 
      	  switchMode((PalioUser)null);
	  }
	  
  	}

  	// Modules visible without a user are added first, without being recorded in currentModules.
  	// The current session is then adopted as if it had just become active, and only after that
  	// does the updater subscribe to workspace changes.
  	final Updater updater = new Updater();

  	// Initial update
    for( ModuleManager.ModuleProxy module : ModuleManager.getAllModules() )
  	  if( module.canBeShown(null) )
  	  	setModuleAccessEnabled(module, true);
    updater.activeSessionChanged(null, WorkspaceManager.getActiveSession());
  	WorkspaceManager.addWorkspaceListener(updater);
  }

  @Override
  public Dimension getMaximumSize()
  {
  	// Width is unbounded but height stays at the preferred height, so a layout that honours
  	// maximum sizes stretches the strip across the window without making it taller.
  	return new Dimension(Integer.MAX_VALUE, getPreferredSize().height);
  }
}
