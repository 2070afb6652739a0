package palio;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * Cache CODE -> ID of the repository elements that have a code: tree types, objects,
 * pages and media (types <code>Instance.TREE_TYPE, OBJECT, PAGE, MEDIA</code>).
 */
public final class ElementByCodeCache
{
  private final Instance instance;
  // type -> (code -> id)
  private final HashMap<Integer, HashMap<String, Long>> codes = new HashMap<Integer, HashMap<String, Long>>();

  public ElementByCodeCache(Instance instance)
  {
    this.instance = instance;
  }

  /**
   * Only these four types have a CODE column. Other types fail here, before any query runs.
   */
  private static String table(int type) throws PalioException
  {
    switch (type)
    {
      case Instance.PAGE: return "P_PAGES";
      case Instance.OBJECT: return "P_OBJECTS";
      case Instance.MEDIA: return "P_MEDIA";
      case Instance.TREE_TYPE: return "P_TREE_TYPES";
      default: throw new PalioException("No elements with codes of type " + type);
    }
  }

  /**
   * Message key for a missing code. Any type not listed falls back to the tree type message.
   */
  private static String notFound(int type)
  {
    switch (type)
    {
      case Instance.PAGE: return "Error.NoPage";
      case Instance.OBJECT: return "Error.NoObject";
      case Instance.MEDIA: return "Error.NoMedia";
      default: return "Error.NoTreeType";
    }
  }

  /**
   * The outer lock only guards finding or creating the per-type map. Entries are then locked per
   * type, so lookups of different types do not block each other.
   */
  private HashMap<String, Long> codes(int type)
  {
    synchronized (codes)
    {
      HashMap<String, Long> map = codes.get(Integer.valueOf(type));
      if (map == null)
        codes.put(Integer.valueOf(type), map = new HashMap<String, Long>());
      return map;
    }
  }

  /**
   * ID of the element with the given code
   * @throws PalioException when there is no such element
   */
  public Long getElementByCode(int type, String code) throws PalioException
  {
    HashMap<String, Long> map = codes(type);
    Long id;
    synchronized (map)
    {
      id = map.get(code);
    }
    if (id != null)
      return id;
    // The query runs outside the lock. Two threads missing the same code may both query, and the
    // later put simply overwrites the entry.
    Object[] line = instance.getPalioConnector().readLine("select ID from " + table(type) + " where CODE=?",
                                                          new Object[] {code});
    if (line == null)
      throw new PalioException(Messages.getLabel(notFound(type)), code);
    id = (Long) line[0];
    // Codes are kept only when code caching is on. Otherwise every call queries the database.
    if (instance.cacheCode())
      synchronized (map)
      {
        map.put(code, id);
      }
    return id;
  }

  /**
   * ID of the page with the given code
   */
  public Long getPage(String code) throws PalioException
  {
    return getElementByCode(Instance.PAGE, code);
  }

  /**
   * Loads the codes of all elements of the type
   */
  public void preload(int type) throws PalioException
  {
    // Preloading fills the map even when code caching is off.
    LinkedList rows = instance.getPalioConnector().read("select CODE, ID from " + table(type) + " where CODE is not null");
    HashMap<String, Long> map = codes(type);
    synchronized (map)
    {
      for (Iterator i = rows.iterator(); i.hasNext(); )
      {
        Object[] row = (Object[]) i.next();
        map.put((String) row[0], (Long) row[1]);
      }
    }
  }

  /**
   * Forgets the codes of the elements with the given IDs
   */
  public void clearCache(int type, Set ids)
  {
    HashMap<String, Long> map = codes(type);
    synchronized (map)
    {
      // The map is keyed by code but callers know only IDs. Removing by value drops every code
      // pointing to one of the IDs.
      map.values().removeAll(ids);
    }
  }
}
