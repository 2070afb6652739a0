/*
 * Builds the main window's menu bar from Swing actions. The application menu holds the log
 * history, an optional data refresh for a given session, and exit; a Help menu holding the about
 * action follows it. The fixed actions are created once when the class loads and are reused by
 * every menu built here. The refresh action is made anew for each call and bound to that session.
 * The about box is created on first use and then kept.
 */
package solvitix.main;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import solvitix.about.AboutBox;
import solvitix.util.Language;

import palio.application.session.CommonsSession;
import palio.application.util.CommonsLanguage;

import torn.dynamic.MethodInvocation;
import torn.dynamic.StaticInvocation;
import torn.gui.GUIUtils;
import torn.gui.GenericAction;
import torn.util.CollectionUtils;
import torn.util.Property;
import torn.util.ResourceManager;

/**
 *  Some commonly used actions for the project: "about" and "exit".
 *
 */
public class CommonActions
{
  public static JMenuBar createMenuBar(CommonsSession session)
  { return GUIUtils.createMenuBar( new Object[]{ createAppMenu(session), "-", createHelpMenu() } );
  }

  public static JMenuBar createMenuBar()
  { return GUIUtils.createMenuBar( new Object[]{ createAppMenu(), "-", createHelpMenu() } );
  }

  /**
   * Menus given by the caller are joined between the application menu and the "-" entry that
   * precedes Help.
   */
  public static JMenuBar createMenuBar(CommonsSession session, Object[] menus)
  { return GUIUtils.createMenuBar( CollectionUtils.join(
      new Object[]{createAppMenu(session)}, menus, new Object[]{"-", createHelpMenu()} ) );
  }


  public static JMenu createAppMenu()
  { return GUIUtils.createMenu( Language.getText("app.title"), new Object[]
    {
      action_showErrors,
      "-",
      action_exit
    });
  }


  public static JMenu createAppMenu(CommonsSession session)
  { return GUIUtils.createMenu( Language.getText("app.title"), new Object[]
    {
      action_showErrors,
      action_refresh(session),
      "-",
      action_exit
    });
  }


  /**
   * This is the <b>Help</b> menu.
   */
  public static JMenu createHelpMenu()
  { return GUIUtils.createMenu( Language.getText("help.title"), new Object[] { action_about } );
  }


  /**
   * This action calls this class's about method, named only as a string, so renaming about
   * requires changing the string too.
   */
  private static Action action_about= new GenericAction(
      Language.getText("app.about.title"),
      new Property("MenuItemIcon", ResourceManager.getIcon("small/inform.gif")),
      new Property("SmallIcon", ResourceManager.getIcon("cool/help.gif")),
      new StaticInvocation("solvitix.main.CommonActions", "about")
      );


  private static Action action_exit= new GenericAction(
      Language.getText("app.exit"),
      new Property("MenuItemIcon", ResourceManager.getIcon( "small/thumb-down.gif")),
      new StaticInvocation("solvitix.Application", "maybeExit")
      );


  private static Action action_showErrors= new GenericAction(
      CommonsLanguage.getText("log-history.title"),
      new Property("MenuItemIcon", ResourceManager.getIcon( "small/blank.gif")),
      new StaticInvocation("palio.application.log.LogFrame", "showLogFrame")
      );

  /**
   * Builds a fresh action bound to the given session that invokes its refreshData method by name;
   * each application menu built for a session gets its own.
   */
  private static Action action_refresh(CommonsSession session)
  { return new GenericAction(
        Language.getText("app.refresh-all"),
        new Property("MenuItemIcon", ResourceManager.getIcon( "small/blank.gif") ),
        new MethodInvocation(session, "refreshData")
        );
  }


  /**
   * This returns the action used to show an <b>About</b> panel. Can be used
   * in Solvitix's <b>Help</b> menu.
   */
  public static Action getAboutAction()
  { return action_about;
  }

  /**
   * Created on the first call to about and then reused, so later calls show the same box again.
   */
  private static AboutBox aboutBox= null;

  /**
   * Shows the <i>About</i> box.
   */
  public static void about()
  { if( aboutBox == null )
      aboutBox= new AboutBox();
    aboutBox.show();
  }
}
