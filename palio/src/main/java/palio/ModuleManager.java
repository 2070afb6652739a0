package palio;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import palio.modules.core.Module;

/**
 * Registry of the script modules and the modules started in one instance.
 * <br>Each module class registers itself in its static block by
 * {@link #registerModule}; {@link #scanClasspathForModules} loads the palio.* classes
 * so that those blocks run. Modules of kind {@link #STANDARD} are started in every
 * instance, modules of kind {@link #ON_DEMAND} only when the instance configuration names
 * them (<code>&lt;module name="..."&gt;</code>).
 */
public final class ModuleManager
{
  /** started in every instance */
  public static final int STANDARD = 2;
  /** started only when configured */
  public static final int ON_DEMAND = 3;

  /**
   * All three static maps are guarded by the lock on classes. Registering a name again replaces
   * its class and kind, but the earlier class keeps its entry in names.
   */
  private static final Map<String, Class> classes = new HashMap<String, Class>();
  private static final Map<String, Integer> kinds = new HashMap<String, Integer>();
  private static final Map<Class, String> names = new HashMap<Class, String>();
  /**
   * Absolute paths already scanned, so a directory or jar given twice, or again by scanOwnClasses,
   * is read only once.
   */
  private static final HashSet<String> scanned = new HashSet<String>();

  private final Instance instance;
  private final TreeMap<String, Module> modules = new TreeMap<String, Module>();

  public static void registerModule(String name, Class<? extends Module> moduleClass, int kind)
  {
    synchronized (classes)
    {
      classes.put(name, moduleClass);
      kinds.put(name, Integer.valueOf(kind));
      names.put(moduleClass, name);
    }
  }

  /**
   * Module name of the class, or the class name when it is not registered
   */
  public static String getNameForClass(Class moduleClass)
  {
    synchronized (classes)
    {
      String name = names.get(moduleClass);
      return name != null ? name : moduleClass.getName();
    }
  }

  /**
   * Loads every palio.* class of the given directories and jars that is a module,
   * which registers it
   */
  public static void scanClasspathForModules(File[] classpath)
  {
    for (int i = 0; i < classpath.length; i++)
    {
      File f = classpath[i];
      synchronized (scanned)
      {
        // add returns false for a path seen before. Checking and inserting under one lock keeps
        // two threads from both scanning it.
        if (!scanned.add(f.getAbsolutePath()))
          continue;
      }
      try
      {
        if (f.isDirectory())
          scanDirectory(new File(f, "palio"), "palio");
        else if (f.isFile() && f.getName().endsWith(".jar"))
          scanJar(f);
      }
      catch (IOException e)
      {
        Logger.error("Cannot scan " + f + " for modules", e);
      }
    }
  }

  private static void scanDirectory(File dir, String pkg)
  {
    File[] files = dir.listFiles();
    if (files == null)
      return;
    for (int i = 0; i < files.length; i++)
    {
      // A file palio/x/Foo.class under the directory palio becomes palio.x.Foo once the 6
      // characters of ".class" are cut.
      String name = files[i].getName();
      if (files[i].isDirectory())
        scanDirectory(files[i], pkg + '.' + name);
      else if (name.endsWith(".class"))
        loadIfModule(pkg + '.' + name.substring(0, name.length() - 6));
    }
  }

  private static void scanJar(File file) throws IOException
  {
    JarFile jar = new JarFile(file);
    try
    {
      for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); )
      {
        String name = e.nextElement().getName();
        // Only entries under palio/ are looked at: "palio/x/Foo.class" becomes "palio.x.Foo".
        if (name.startsWith("palio/") && name.endsWith(".class"))
          loadIfModule(name.substring(0, name.length() - 6).replace('/', '.'));
      }
    }
    finally
    {
      jar.close();
    }
  }

  private static void loadIfModule(String className)
  {
    // A '$' marks nested and anonymous classes, which are skipped.
    if (className.indexOf('$') >= 0)
      return;
    try
    {
      ClassLoader loader = ModuleManager.class.getClassLoader();
      // The class is first loaded without being initialised, so static blocks run only for Module
      // subclasses.
      Class c = Class.forName(className, false, loader);
      if (Module.class.isAssignableFrom(c) && c != Module.class)
        Class.forName(className, true, loader); // its static block registers it
    }
    catch (Throwable t)
    {
      // a class whose dependencies are absent cannot be a usable module
    }
  }

  // the classes of the server itself are scanned even when no classpath was given
  private static void scanOwnClasses()
  {
    // A class may have no code source; then the own classes are not scanned.
    CodeSource source = ModuleManager.class.getProtectionDomain().getCodeSource();
    if (source == null)
      return;
    try
    {
      // The location is the classes directory or the jar, and either is handled by
      // scanClasspathForModules.
      scanClasspathForModules(new File[] {new File(source.getLocation().toURI())});
    }
    catch (URISyntaxException e)
    {
      Logger.error("Cannot scan " + source.getLocation() + " for modules", e);
    }
  }

  /**
   * Starts the standard modules of the instance
   */
  public ModuleManager(Instance instance) throws PalioException
  {
    this.instance = instance;
    scanOwnClasses();
    Map<String, Integer> all;
    synchronized (classes)
    {
      // The kinds are copied so that modules are started outside the lock. A module registered
      // after this point is not started here.
      all = new HashMap<String, Integer>(kinds);
    }
    for (Iterator<Map.Entry<String, Integer>> i = all.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry<String, Integer> e = i.next();
      // ON_DEMAND modules wait for startModule with their configuration.
      if (e.getValue().intValue() == STANDARD)
        startModule(e.getKey(), null);
    }
  }

  /**
   * Starts (or restarts with the given configuration) the module of that name
   * @param properties configuration of the module, may be null
   */
  public void startModule(String name, Properties properties) throws PalioException
  {
    Class moduleClass;
    synchronized (classes)
    {
      moduleClass = classes.get(name);
    }
    if (moduleClass == null)
      throw new PalioException(Messages.getLabel("Error.NotFoundModule"), name);
    Module module;
    try
    {
      Constructor c;
      try
      {
        // The (Instance, Properties) constructor is preferred. Without it the (Instance) one is
        // used, and the properties are dropped.
        c = moduleClass.getConstructor(new Class[] {Instance.class, Properties.class});
        module = (Module) c.newInstance(new Object[] {instance, properties});
      }
      catch (NoSuchMethodException e)
      {
        c = moduleClass.getConstructor(new Class[] {Instance.class});
        module = (Module) c.newInstance(new Object[] {instance});
      }
    }
    catch (Exception e)
    {
      throw new PalioException("Cannot start module " + name, e);
    }
    synchronized (modules)
    {
      // A module started again replaces the earlier one under its name; the earlier one is not
      // closed here.
      modules.put(name, module);
    }
    Logger.info(instance, "Module " + name + " started (" + moduleClass.getName() + " " + module.getVersion() + ")");
  }

  /**
   * @return the started module or null
   */
  public Module getModule(String name)
  {
    synchronized (modules)
    {
      return modules.get(name);
    }
  }

  /**
   * @return name -> Module of the started modules
   */
  public TreeMap getModules()
  {
    synchronized (modules)
    {
      // This is a copy, so callers can iterate it while other modules are started.
      return new TreeMap<String, Module>(modules);
    }
  }
}
