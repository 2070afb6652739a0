/*
 * Keeps an Instance's in-memory caches in step with committed designer transactions. As a listener
 * on the designer ServerContext it first forwards each notice to the instance's cluster, when one
 * exists, and then applies it locally through performUpdate. performUpdate sorts the changed,
 * deleted and created object ids by pool, collects their keys into sorted sets, and then clears
 * only those keys in the element-by-code cache and the generic instance caches; a change to roles
 * or privileges instead drops the whole privs-to-roles hierarchy.
 */
package palio.services.designer;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import palio.Instance;
import palio.cluster.Cluster;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.PairPool;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.transaction.TransactionNotice;

/**
 * Holds no state beyond the Instance, so one updater per instance is enough and its static helpers
 * can be applied to any notice.
 */
public class InstanceCacheUpdater implements ContextListener
  {
    private final Instance instance;

    public InstanceCacheUpdater(final Instance instance)
      {
        this.instance = instance;
      }

    public void transactionCommited(final TransactionNotice notice)
      {
        final Cluster cluster = instance.getCluster();
        // A null cluster means a standalone instance, in which case only the local caches are
        // updated.
        if (cluster != null) cluster.sendDesignerChanges(notice);
        performUpdate(instance, notice);
      }

    /**
     * Public and static so a notice can be applied to an instance without a listener object; the
     * three updates are independent of one another.
     */
    public static void performUpdate(final Instance instance, final TransactionNotice notice)
      {
        updateElementByCodeCache(instance, notice);
        updateGenericCaches(instance, notice);
        updatePrivsToRolesHierarchy(instance, notice);
      }

    /**
     * Only changed and deleted ids are considered; newly created elements cannot already be cached
     * by code, so no entry has to be dropped for them.
     */
    private static void updateElementByCodeCache(final Instance instance, final TransactionNotice notice)
      {
        Set objects = null;
        Set types = null;
        Set pages = null;
        Set media = null;

        // Sets stay null until a pool is hit, so pools untouched by the transaction cause no
        // clearCache call at all.
        for (final Iterator i = notice.getChangedObjects().iterator(); i.hasNext(); )
          {
            final OmeaObjectId id = (OmeaObjectId) i.next();
            final String pid = id.getPool().getId();
            if (pid.equals("objects"))
              {
                // TreeSet sorts and removes duplicates; for example, changed objects 7 and 5 plus
                // deleted object 5 yield {5, 7} and a single clearCache(OBJECT, {5, 7}).
                if (objects == null) objects = new TreeSet();
                objects.add(((SimplePool.Id) id).getKey());
              }
            else if (pid.equals("types"))
              {
                if (types == null) types = new TreeSet();
                types.add(((SimplePool.Id) id).getKey());
              }
            else if (pid.equals("media"))
              {
                if (media == null) media = new TreeSet();
                media.add(((SimplePool.Id) id).getKey());
              }
            else if (pid.equals("pages"))
              {
                if (pages == null) pages = new TreeSet();
                pages.add(((SimplePool.Id) id).getKey());
              }
          }
        for (final Iterator i = notice.getDeletedObjects().iterator(); i.hasNext(); )
          {
            final OmeaObjectId id = (OmeaObjectId) i.next();
            final String pid = id.getPool().getId();
            if (pid.equals("objects"))
              {
                if (objects == null) objects = new TreeSet();
                objects.add(((SimplePool.Id) id).getKey());
              }
            else if (pid.equals("types"))
              {
                if (types == null) types = new TreeSet();
                types.add(((SimplePool.Id) id).getKey());
              }
            else if (pid.equals("media"))
              {
                if (media == null) media = new TreeSet();
                media.add(((SimplePool.Id) id).getKey());
              }
            else if (pid.equals("pages"))
              {
                if (pages == null) pages = new TreeSet();
                pages.add(((SimplePool.Id) id).getKey());
              }
          }

        // Each pool maps to its own cache category, and "types" is cleared under TREE_TYPE.
        if (objects != null)
          instance.getElementByCodeCache().clearCache(Instance.OBJECT, objects);
        if (types != null)
          instance.getElementByCodeCache().clearCache(Instance.TREE_TYPE, types);
        if (media != null)
          instance.getElementByCodeCache().clearCache(Instance.MEDIA, media);
        if (pages != null)
          instance.getElementByCodeCache().clearCache(Instance.PAGE, pages);
      }

    /**
     * Drops the whole hierarchy at most once and returns at the first match, because one relevant
     * id is enough to make it stale.
     */
    private static void updatePrivsToRolesHierarchy(final Instance instance, final TransactionNotice n)
      {
        // For changed objects only the "roles" pool counts; "privs" counts here only when rows are
        // created or deleted.
        for (final Iterator i = n.getChangedObjects().iterator(); i.hasNext(); )
          if (((OmeaObjectId) i.next()).getPool().getId().equals("roles"))
            {
              instance.clearPrivsToRolesHierarchy();
              return;
            }
        for (final Iterator i = n.getCreatedObjects().iterator(); i.hasNext(); )
          {
            final String id = ((OmeaObjectId) i.next()).getPool().getId();
            if (id.equals("roles") || id.equals("privs"))
              {
                instance.clearPrivsToRolesHierarchy();
                return;
              }
          }
        for (final Iterator i = n.getDeletedObjects().iterator(); i.hasNext(); )
          {
            final String id = ((OmeaObjectId) i.next()).getPool().getId();
            if (id.equals("roles") || id.equals("privs"))
              {
                instance.clearPrivsToRolesHierarchy();
                return;
              }
          }
      }

    /**
     * Widens the set of pools compared with the code cache: pair pools are folded onto one side's
     * key, and tag or content pools onto their owning object or medium.
     */
    private static void updateGenericCaches(final Instance instance, final TransactionNotice notice)
      {
        Set types = null;
        Set pages = null;
        Set objects = null;
        Set media = null;
        Set mimeTypes = null;
        Set privs = null;
        Set roles = null;

        final Collection changed = notice.getChangedObjects();
        if (!changed.isEmpty())
          {
            // Each branch ends in continue, so an id goes into at most one set, and ids from
            // unlisted pools are skipped.
            for (final Iterator i = changed.iterator(); i.hasNext(); )
              {
                final OmeaObjectId id = (OmeaObjectId) i.next();
                final String poolId = id.getPool().getId();
                if (poolId.equals("types"))
                  {
                    if (types == null) types = new TreeSet();
                    types.add(((SimplePool.Id) id).getKey());
                    continue;
                  }
                if (poolId.equals("pages"))
                  {
                    if (pages == null) pages = new TreeSet();
                    pages.add(((SimplePool.Id) id).getKey());
                    continue;
                  }
                if (poolId.equals("pages privs"))
                  {
                    if (pages == null) pages = new TreeSet();
                    // A "pages privs" id is a pair whose left part is the page, so a privilege
                    // change on a page invalidates that page's cache entry.
                    pages.add(((SimplePool.Id) ((PairPool.Id) id).getLeft()).getKey());
                    continue;
                  }
                // Object tags and media contents use the same key as their owner, so they clear
                // the owning object or medium.
                if (poolId.equals("objects") || poolId.equals("object tags"))
                  {
                    if (objects == null) objects = new TreeSet();
                    objects.add(((SimplePool.Id) id).getKey());
                    continue;
                  }
                if (poolId.equals("mime types"))
                  {
                    if (mimeTypes == null) mimeTypes = new TreeSet();
                    mimeTypes.add(((SimplePool.Id) id).getKey());
                    continue;
                  }
                if (poolId.equals("media") || poolId.equals("media contents"))
                  {
                    if (media == null) media = new TreeSet();
                    media.add(((SimplePool.Id) id).getKey());
                    continue;
                  }
                if (poolId.equals("privs"))
                  {
                    if (privs == null) privs = new TreeSet();
                    privs.add(((SimplePool.Id) id).getKey());
                    continue;
                  }
                if (poolId.equals("roles"))
                  {
                    if (roles == null) roles = new TreeSet();
                    roles.add(((SimplePool.Id) id).getKey());
                    continue;
                  }
                if (poolId.equals("privs roles"))
                  {
                    if (roles == null) roles = new TreeSet();
                    // A "privs roles" id is a pair whose right part is the role, so linking or
                    // unlinking a privilege refreshes that role.
                    roles.add(((SimplePool.Id) ((PairPool.Id) id).getRight()).getKey());
                    continue;
                  }
              }
          }

        final Set deleted = notice.getDeletedObjects();
        if (!deleted.isEmpty())
          {
            for (final Iterator i = deleted.iterator(); i.hasNext(); )
              {
                final OmeaObjectId id = (OmeaObjectId) i.next();
                final String poolId = id.getPool().getId();
                if (poolId.equals("types"))
                  {
                    if (types == null) types = new TreeSet();
                    types.add(((SimplePool.Id) id).getKey());
                    continue;
                  }
                if (poolId.equals("pages"))
                  {
                    if (pages == null) pages = new TreeSet();
                    pages.add(((SimplePool.Id) id).getKey());
                    continue;
                  }
                if (poolId.equals("pages privs"))
                  {
                    if (pages == null) pages = new TreeSet();
                    pages.add(((SimplePool.Id) ((PairPool.Id) id).getLeft()).getKey());
                    continue;
                  }
                if (poolId.equals("objects") || poolId.equals("object tags"))
                  {
                    if (objects == null) objects = new TreeSet();
                    objects.add(((SimplePool.Id) id).getKey());
                    continue;
                  }
                if (poolId.equals("mime types"))
                  {
                    if (mimeTypes == null) mimeTypes = new TreeSet();
                    mimeTypes.add(((SimplePool.Id) id).getKey());
                    continue;
                  }
                if (poolId.equals("media") || poolId.equals("media contents"))
                  {
                    if (media == null) media = new TreeSet();
                    media.add(((SimplePool.Id) id).getKey());
                    continue;
                  }
                if (poolId.equals("privs"))
                  {
                    if (privs == null) privs = new TreeSet();
                    privs.add(((SimplePool.Id) id).getKey());
                    continue;
                  }
                if (poolId.equals("roles"))
                  {
                    if (roles == null) roles = new TreeSet();
                    roles.add(((SimplePool.Id) id).getKey());
                    continue;
                  }
                if (poolId.equals("privs roles"))
                  {
                    if (roles == null) roles = new TreeSet();
                    roles.add(((SimplePool.Id) ((PairPool.Id) id).getRight()).getKey());
                    continue;
                  }
              }
          }

        // Created rows matter only for the two pair pools, because a new page privilege or
        // privilege-role link changes an element that already exists and may already be cached.
        final Set created = notice.getCreatedObjects();
        if (!created.isEmpty())
          {
            for (final Iterator i = created.iterator(); i.hasNext(); )
              {
                final OmeaObjectId id = (OmeaObjectId) i.next();
                final String poolId = id.getPool().getId();
                if (poolId.equals("pages privs"))
                  {
                    if (pages == null) pages = new TreeSet();
                    pages.add(((SimplePool.Id) ((PairPool.Id) id).getLeft()).getKey());
                    continue;
                  }
                if (poolId.equals("privs roles"))
                  {
                    if (roles == null) roles = new TreeSet();
                    // Last branch of the loop, so no continue is needed.
                    roles.add(((SimplePool.Id) ((PairPool.Id) id).getRight()).getKey());
                  }
              }
          }

        // Keys are gathered in TreeSets, so every key put into one set must be comparable with the
        // others, and each category is cleared once with all its keys.
        if (types != null) instance.clear(Instance.TREE_TYPE, types);
        if (pages != null) instance.clear(Instance.PAGE, pages);
        if (objects != null) instance.clear(Instance.OBJECT, objects);
        if (media != null) instance.clear(Instance.MEDIA, media);

        if (mimeTypes != null) instance.clear(Instance.MIME_TYPE, mimeTypes);
        if (privs != null) instance.clear(Instance.PRIV, privs);
        if (roles != null) instance.clear(Instance.ROLE, roles);
      }

    public void contextOpened()
      {
      }

    public void contextClosed()
      {
      }
  }
