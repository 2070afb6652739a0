package palio;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import palio.compiler.parser.Language;

/**
 * Maps type names written in Palio code (casts, <code>$#params</code>) to Java classes.
 * <br>A name is looked up as: <code>Type[]</code> array, primitive array element, imported class
 * (<code>$#import</code>), class of an imported package, class of java.lang, java.util, java.math
 * or palio.compiler, fully qualified class name.
 */
public final class ClassMapping
{
  /**
   * Only dotted Java identifiers pass. Generics, spaces or other symbols are rejected before any
   * class is loaded.
   */
  private static final Pattern NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
  private static final String[] DEFAULT_PACKAGES = {"java.lang", "java.util", "java.math", "palio.compiler"};
  private static final HashMap PRIMITIVES = new HashMap();

  static
  {
    PRIMITIVES.put("byte", byte.class);
    PRIMITIVES.put("char", char.class);
    PRIMITIVES.put("short", short.class);
    PRIMITIVES.put("int", int.class);
    PRIMITIVES.put("long", long.class);
    PRIMITIVES.put("float", float.class);
    PRIMITIVES.put("double", double.class);
    PRIMITIVES.put("boolean", boolean.class);
  }

  /**
   * @param typeName type name as written in the code
   * @return the class or null when the name is not a known type
   */
  public static Class palioToJavaClass(String typeName)
  {
    // Surrounding spaces are dropped, so " Map " and "Map" resolve alike.
    String name = typeName.trim();
    // Each call peels one array level, so "String[][]" recurses to "String[]" and then to
    // "String". The zero-length Array.newInstance only serves to obtain the array class.
    if (name.endsWith("[]"))
    {
      String elementName = name.substring(0, name.length() - 2).trim();
      // Primitives are known only as array elements: "int[]" gives int[].class, but a plain "int"
      // finds no class and returns null.
      Class element = (Class) PRIMITIVES.get(elementName);
      if (element == null)
        element = palioToJavaClass(elementName);
      return element == null ? null : Array.newInstance(element, 0).getClass();
    }
    if (!NAME.matcher(name).matches())
      return null;
    // Qualified names go straight to the class loader and skip imports and default packages.
    if (name.indexOf('.') >= 0)
      return forName(name);

    // Imports are tried in list order and the first match wins, ahead of the default packages.
    List imports = Language.getImports();
    if (imports != null)
      for (Iterator i = imports.iterator(); i.hasNext(); )
      {
        AnnotatedElement e = (AnnotatedElement) i.next();
        if (e instanceof Class)
        {
          if (((Class) e).getSimpleName().equals(name))
            return (Class) e;
        }
        else
        {
          // A package import matches only if that package really holds a class with this simple
          // name.
          Class c = forName(((Package) e).getName() + '.' + name);
          if (c != null)
            return c;
        }
      }
    for (int i = 0; i < DEFAULT_PACKAGES.length; i++)
    {
      Class c = forName(DEFAULT_PACKAGES[i] + '.' + name);
      if (c != null)
        return c;
    }
    return null;
  }

  /**
   * A class that exists but fails to link or initialize also counts as unknown, so lookups return
   * null instead of throwing.
   */
  private static Class forName(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      return null;
    }
    catch (LinkageError e)
    {
      return null;
    }
  }
}
