/*
 * Keeps a registry of the application's modules and opens, focuses, closes and builds menu actions
 * for them by string id. Each ModuleProxy adds itself to the ordered static proxies map from its
 * own constructor, so the bare new expressions in the static block are what fill the registry.
 * Calls by id go through getProxy, then to the proxy's getModule or open with the active workspace
 * session. A GlobalModule keeps one lazily built module for all sessions, while an InstanceModule
 * caches one module per session and disposes it when that session is removed. canBeShown decides
 * for each user whether a module is offered.
 */
package solvitix.main;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.NoSuchElementException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.gui.CommonFrame;
import palio.application.session.CommonsSession;
import palio.application.session.WorkspaceListener;
import palio.application.session.WorkspaceManager;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;
import palio.services.users.PalioUser;

import torn.dynamic.Dynamic;
import torn.util.ResourceManager;

/**
 * Class responsible for providing services for instantiate, show and close modules of JDesinger.
 */
public class ModuleManager {

//------------------------------------------------------------------------------------------------//

  public static abstract class ModuleProxy {
    protected final String id;
    protected final String shortName;
    protected final String longName;
    protected final String className;
    protected final String iconName;
    protected final KeyStroke keyStroke;

    /**
     * Registration in the constructor lists every subclass instance in proxies as soon as it is
     * built; a second proxy with the same id replaces the first in the map.
     */
    ModuleProxy(String id, String shortName, String longName,
                String className, String iconName, KeyStroke keyStroke)
    {
      this.id = id;
      this.shortName = shortName;
      this.longName = longName;
      this.className = className;
      this.iconName = iconName;
      this.keyStroke = keyStroke;

      // This runs before the subclass constructor body, so InstanceModule's roles and admin fields
      // are still unset at the moment the proxy becomes visible in the map.
      proxies.put(id, this);
    }

    public String getId()
    {
      return id;
    }

    public Icon getIcon()
    {
      // A null icon name gives a null icon, and openModuleAction checks for that before it sets
      // SMALL_ICON.
      return iconName == null ? null : ResourceManager.getIcon(iconName);
    }

    public KeyStroke getKeyStroke()
    {
      return keyStroke;
    }

    public String getShortName()
    {
      return shortName;
    }

    public String getLongName()
    {
      return longName;
    }

    /**
     * Both implementations cache their result, so repeated calls with one session return the same
     * module; close and getFrameForModule rely on this to reach the module that open showed.
     */
    public abstract Module getModule(Session context);

    public abstract Module open(Session context);

    /**
     * Goes through getModule, so closing a module that was never opened first instantiates it.
     */
    public void close(Session context)
    {
      MainFrame.getInstance().getEnvironment().closeModule(getModule(context));
    }

    /**
     * Returns true if this module can be shown to user.
     * @param user the user
     */
    protected abstract boolean canBeShown(PalioUser user);

  }

//------------------------------------------------------------------------------------------------//

  private static final LinkedHashMap<String, ModuleProxy> proxies = new LinkedHashMap<String, ModuleProxy>(7);

  static {
    // The proxies field is declared above this block, so textual static initialization order has
    // it ready before the first constructor below registers into it. The LinkedHashMap keeps
    // insertion order, so getAllModules lists the modules in the order they are created here. The
    // trailing arguments of each InstanceModule are the admin flag and the roles, any one of which
    // a designer must hold.
    new GlobalModule("PREFERENCES_EDITOR",
                     Language.getText("prefs.module-title"),
                     Language.getText("prefs.module-description"),
                     "solvitix.modules.PreferencesEditor",
                     "cool/config.gif",
                     null);

    // No keystroke is given, and since admin is false this module is offered only to designers
    // holding the designer role.
    new InstanceModule("PROJECT_MANAGER",
                     Language.getText("project.module-title"),
                     Language.getText("project.module-description"),
                     "solvitix.modules.projects.ProjectManager",
                     "icon/designer16x16.gif",
                     null, false, "designer");

    new InstanceModule("OBJECT_MANAGER",
                     Language.getText("objects.module-title"),
                     Language.getText("objects.module-description"),
                     "solvitix.modules.ObjectManager",
                     "cool/objects.gif",
                     KeyStroke.getKeyStroke(KeyEvent.VK_1, KeyEvent.ALT_DOWN_MASK), false, "designer", "designer-readonly");

    new InstanceModule("PAGE_MANAGER",
                     Language.getText("pages.module-title"),
                     Language.getText("pages.module-description"),
                     "solvitix.modules.PageManager",
                     "cool/page.gif",
                     KeyStroke.getKeyStroke(KeyEvent.VK_2, KeyEvent.ALT_DOWN_MASK), false, "designer", "designer-readonly");

    new InstanceModule("PRIVILEDGES_MANAGER",
                     Language.getText("privs.module-title"),
                     Language.getText("privs.module-description"),
                     "solvitix.modules.PriviledgesManager",
                     "cool/key.gif",
                     KeyStroke.getKeyStroke(KeyEvent.VK_3, KeyEvent.ALT_DOWN_MASK), false, "designer", "designer-readonly");

    new InstanceModule("ROLES_MANAGER",
                     Language.getText("roles.module-title"),
                     Language.getText("roles.module-description"),
                     "solvitix.modules.RolesManager",
                     "cool/roles.gif",
                     KeyStroke.getKeyStroke(KeyEvent.VK_4, KeyEvent.ALT_DOWN_MASK), false, "designer", "designer-readonly");

    new InstanceModule("TASKS_MANAGER",
                     Language.getText("tasks.module-title"),
                     Language.getText("tasks.module-description"),
                     "solvitix.modules.tasks.TasksManager",
                     "cool/tasks.gif",
                     KeyStroke.getKeyStroke(KeyEvent.VK_5, KeyEvent.ALT_DOWN_MASK), false, "designer", "designer-readonly", "task-manager");

    new InstanceModule("GLOBALS_MANAGER",
                     Language.getText("globals.module-title"),
                     Language.getText("globals.module-description"),
                     "solvitix.modules.GlobalsManager",
                     "cool/parameters.gif",
                     KeyStroke.getKeyStroke(KeyEvent.VK_6, KeyEvent.ALT_DOWN_MASK), false, "designer", "designer-readonly");

    new InstanceModule("CONNECTORS_MANAGER",
                     Language.getText("connectors.module-title"),
                     Language.getText("connectors.module-description"),
                     "solvitix.modules.ConnectorsManager",
                     "cool/parameters.gif",
                     KeyStroke.getKeyStroke(KeyEvent.VK_7, KeyEvent.ALT_DOWN_MASK), false, "designer");

    new InstanceModule("VERSION_MANAGER",
                     Language.getText("versions.local.module-title"),
                     Language.getText("versions.local.module-description"),
                     "solvitix.modules.VersionManager",
                     "cool/pages.gif",
                     KeyStroke.getKeyStroke(KeyEvent.VK_8, KeyEvent.ALT_DOWN_MASK), false, "versioner", "versioner-readonly");

    new InstanceModule("VERSION_SOURCE_MANAGER",
                     Language.getText("versions.source.module-title"),
                     Language.getText("versions.source.module-description"),
                     "solvitix.modules.VersionSourceManager",
                     "cool/pages.gif",
                     KeyStroke.getKeyStroke(KeyEvent.VK_9, KeyEvent.ALT_DOWN_MASK), false, "versioner");

    // This is the only entry with admin true and no roles, so an AdminUser is offered this module
    // while the other InstanceModules return false for admins.
    new InstanceModule("DS_USERS_MANAGER",
                     Language.getText("users.module-title"),
                     Language.getText("users.module-description"),
                     "solvitix.modules.DesignerUsersManager",
                     "cool/roles.gif",
                     KeyStroke.getKeyStroke(KeyEvent.VK_1, KeyEvent.ALT_DOWN_MASK), true);

  }

  // ------------------------------------------------------------------------------------------------
  /** Returns all modules */
  public static Collection<ModuleProxy> getAllModules()
  {
    // Returns the map's live values view in registration order, from PREFERENCES_EDITOR to
    // DS_USERS_MANAGER.
    return proxies.values();
  }
  // ------------------------------------------------------------------------------------------------

  public static final class GlobalModule extends ModuleManager.ModuleProxy {

    /** {@inheritDoc } */
    protected boolean canBeShown(PalioUser user)
    {
      // Global modules are offered to every user, whatever the user type or roles.
      return true;
    }

    /**
     * Created lazily by getModule and then kept, shared by all sessions.
     */
    Module module = null;

    GlobalModule(String id, String shortName, String longName,
                 String className, String iconName, KeyStroke keyStroke)
    {
      super(id, shortName, longName, className, iconName, keyStroke);
    }

    public Module getModule(Session context)
    {
      if (module == null) {
        // No session is passed here, so the module is built without session arguments; the icon
        // name is copied once, at creation.
        module = (Module) Dynamic.instantiate(className, Module.class);
        module.setIconName(iconName);
      }
      return module;
    }

    public Module open(Session context)
    {
      Module module = getModule(context);
      // Passes true where InstanceModule.open passes false; requestFocus follows so focus moves to
      // the module whether it was just opened or already open.
      MainFrame.getInstance().getEnvironment().openModule(module, true);
      module.requestFocus();
      return module;
    }

  }

  /**
   * Listens to the workspace so that the modules of removed sessions can be disposed.
   */
  static final class InstanceModule extends ModuleManager.ModuleProxy implements WorkspaceListener {
    /**
     * Maps each session to the module built for it; an entry leaves only in sessionRemoved.
     */
    private final HashMap moduleCache = new HashMap(7);

    private final String[] roles;
    private final boolean admin;

    InstanceModule(String id, String shortName, String longName,
                   String className, String iconName, KeyStroke keyStroke, boolean admin,
                   String... roles)
    {
      super(id, shortName, longName, className, iconName, keyStroke);
      WorkspaceManager.addWorkspaceListener(this);
      this.roles = roles;
      this.admin = admin;
    }

    public Module getModule(Session context)
    {
      Module module = (Module) moduleCache.get(context);
      if (module == null) {
        // The session is handed over as the single instantiation argument, so the module class
        // must accept it, as ConnectorsManager(Session) does.
        module = (Module) Dynamic.instantiate(className, Module.class, new Object[]{context});
        module.setIconName(iconName);
        moduleCache.put(context, module);
      }
      return module;
    }

    /** {@inheritDoc } */
    public void sessionAdded(CommonsSession context)
    {
    }

    /** {@inheritDoc } */
    public void activeSessionChanged(CommonsSession oldContext,
                                     CommonsSession newContext)
    {
    }

    /** {@inheritDoc } */
    public void sessionRemoved(CommonsSession context)
    {
      // Disposes the module before dropping it from the cache; a session that never used this
      // module has no entry and is ignored.
      Module module = (Module) moduleCache.get(context);
      if (module != null) {
        module.dispose();
        moduleCache.remove(context);
      }
    }

    public Module open(Session context)
    {
      Module module = getModule(context);
      MainFrame.getInstance().getEnvironment().openModule(module, false);
      module.requestFocus();
      return module;
    }

    protected boolean canBeShown(PalioUser user)
    {
      // Admins are judged only by the admin flag and designers only by their roles. For example, a
      // designer holding only designer-readonly is offered OBJECT_MANAGER but not PROJECT_MANAGER
      // or CONNECTORS_MANAGER. Any other user type gets false.
      if (user instanceof AdminUser) {
        return admin;

      } else if (user instanceof DesignerUser) {
        return ((DesignerUser)user).hasAnyRole(roles);

      } else
        return false;
    }

  }

  // ------------------------------------------------------------------------------------------------
  private static ModuleProxy getProxy(String id)
  {
    // An unknown id fails fast with NoSuchElementException instead of returning null to callers.
    ModuleProxy module = proxies.get(id);
    if (module == null)
      throw new NoSuchElementException("No module exists with id : " + id);
    return module;
  }

  // ------------------------------------------------------------------------------------------------
  public static void closeModule(String id)
  {
    // The active session must be a Session or the cast fails; the module closed is the one
    // belonging to that session.
    getProxy(id).close((Session) WorkspaceManager.getActiveSession());
  }

  // ------------------------------------------------------------------------------------------------
  static CommonFrame getFrameForModule(String id)
  {
    // Like close, this creates the module if the active session has none yet.
    Module module = getProxy(id).getModule((Session) WorkspaceManager.getActiveSession());
    return MainFrame.getInstance().getEnvironment().getFrameForModule(module);
  }

  // ------------------------------------------------------------------------------------------------
  /**
   * Opens a module identified by the given <code>id</code> and focuses it.
   * If the module was already opened it is only focused.
   * @param id the id of module to open (can be one of PROJECT_MANAGER, OBJECT_MANAGER etc.)
   * @return the module's instance
   * @throws NoSuchElementException if no module with the given id exists
   */
  public static Module openModule(String id)
  {
    // Global modules ignore the session; instance modules use or create the active session's own
    // copy.
    return getProxy(id).open((Session) WorkspaceManager.getActiveSession());
  }

  // ------------------------------------------------------------------------------------------------
  static Action openModuleAction(String id, boolean shortName)
  {
    // The proxy is looked up now, so an unknown id fails while the action is built rather than on
    // click. The click itself calls openModule(id) again, so it opens the module of whichever
    // session is active at that moment.
    final ModuleProxy moduleProxy = getProxy(id);
    Icon icon = moduleProxy.getIcon();
    KeyStroke stroke = moduleProxy.getKeyStroke();

    AbstractAction action = new AbstractAction() {
      public void actionPerformed(ActionEvent e)
      {
        openModule(id);
      }
    };

    // The menu text is the short or long name as asked, and the tooltip is always the long name.
    // Icon and accelerator are set only when present, so PROJECT_MANAGER, for example, gets no
    // ACCELERATOR_KEY.
    action.putValue(Action.NAME, shortName ? moduleProxy.getShortName() : moduleProxy.getLongName());
    action.putValue(Action.SHORT_DESCRIPTION, moduleProxy.getLongName());
    if (icon != null)
      action.putValue(Action.SMALL_ICON, icon);
    if (stroke != null)
      action.putValue(Action.ACCELERATOR_KEY, stroke);
    return action;
  }


}
