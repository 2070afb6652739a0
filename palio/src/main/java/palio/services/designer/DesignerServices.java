/*
 * Wires the designer, admin and versioner network services into a GenericServer and keeps one
 * shared backing context per Instance. Each install_ method registers a
 * ServicePerInstanceMultiplexer under a fixed service name. Its per-instance agent is wrapped by a
 * role gate (checkAdmin or checkDesignerRole), or its data context is wrapped in a SecureContext
 * that decides reads and writes pool by pool. The agents reach the database through lazily
 * created, per-instance contexts (getPalioDesignerServer, getPalioDesignerConnectable,
 * getVersionerContext), so all services of one instance share the same ServerContext and its
 * listeners.
 */
package palio.services.designer;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import palio.Instance;
import palio.connectors.SQLConnector;
import palio.services.AbstractServiceProvider;
import palio.services.PalioConnectorContext;
import palio.services.SQLConnectorContext;
import palio.services.ServicePerInstanceMultiplexer;
import palio.services.modules.PalioModulesServiceAgent;
import palio.services.portal.agents.PortalAdminAgent;
import palio.services.portal.agents.PortalFilesAgent;
import palio.services.portal.agents.VersionerAgent;
import palio.services.portal.agents.VersionerDatabase;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;

import torn.omea.framework.cache.ConnectableContext;
import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.net.OmeaServiceAgent;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.utils.SecureContext;
import torn.omea.net.Call;
import torn.omea.net.DedicatedServiceAgent;
import torn.omea.net.GenericServer;
import torn.omea.net.Server;
import torn.omea.net.ServerUtils;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

public class DesignerServices
  {
    /**
     * Per-Instance caches, each guarded by synchronizing on the map itself; entries are created on
     * first request and never removed here, so each Instance keeps one context for the life of the
     * class.
     */
    private static final HashMap designerConnectables = new HashMap();
    private static final HashMap designerServers      = new HashMap();
    private static final HashMap versionerServers     = new HashMap();

    /**
     * Delegates to ServerUtils.checkUserClass so that only callers whose user is an AdminUser
     * reach the wrapped agent.
     */
    private static ServiceAgent checkAdmin(final ServiceAgent serviceAgent)
      {
        return ServerUtils.checkUserClass(AdminUser.class, serviceAgent);
      }

    /**
     * Wraps an agent so each call is first checked against the caller's DesignerUser roles;
     * passing several roles means any one of them is enough.
     */
    private static ServiceAgent checkDesignerRole(final ServiceAgent serviceAgent, final String ... roles)
      {
        return new DedicatedServiceAgent(serviceAgent)
          {
            public void handleCall(final Object what, final Call whom) throws OmeaException
              {
                final User u = whom.getAuthorizedUser();
                // A non-designer user, such as an AdminUser, is always refused here even if it
                // would pass checkAdmin; the error is sent back to the caller as the reply rather
                // than thrown.
                if (!(u instanceof DesignerUser && ((DesignerUser) u).hasAnyRole(roles)))
                  {
                    whom.say(new OmeaException("You have not priviledges !"));
                    return;
                  }
                // Only authorized calls reach the wrapped agent, so the per-instance service is
                // never asked to serve a refused call.
                super.handleCall(what, whom);
              }
          };
      }

    /**
     * These three pools are the admin-only set: AdminUser may read and write them, while designer
     * users are refused by secureDesignerSQLAccess, except that "designer-users" can be read with
     * the "designer" role.
     */
    public static boolean isAdminPool(final String id)
      {
        return id.equals("designer-users")
            || id.equals("designer-roles")
            || id.equals("designer-users-types");
      }

    public static void install_adminUsers(final GenericServer server)
      {
        // Only AdminUser callers get through; each instance gets its own agent that inserts rows
        // into the instance's designer user table.
        server.setServiceProvider("palio.admin-users", DesignerServices.checkAdmin(new ServicePerInstanceMultiplexer(server)
          {
            protected ServiceAgent createServiceForInstance(final Instance instance, final Server server)
              {
                return new PalioAdminUsersServiceAgent(instance);
              }
          }));
      }

    public static void install_adminExport(final GenericServer server)
      {
        server.setServiceProvider("palio.admin-export", DesignerServices.checkAdmin(new ServicePerInstanceMultiplexer(server)
          {
            protected ServiceAgent createServiceForInstance(final Instance instance, final Server server)
              {
                // The export agent shares the instance's designer ServerContext and writes to a
                // fixed backup directory, using the instance name as its last argument.
                return new PortalAdminAgent(DesignerServices.getPalioDesignerServer(instance), instance,
                                            server, "palio.admin-export", new File("/opt/jpalio/backup"),
                                            instance.getName());
              }
          }));
      }

    public static void install_designerSQL(final GenericServer server, final AbstractServiceProvider serviceProvider)
      {
        // No role gate wraps this service; access is controlled per pool by the SecureContext
        // built in secureDesignerSQLAccess, so admins and designers both connect here.
        server.setServiceProvider("palio.designer-sql", new ServicePerInstanceMultiplexer(server)
          {
            protected ServiceAgent createServiceForInstance(final Instance instance, final Server server)
              {
                // Each creation of this service adds a listener to the shared designer context, so
                // commits from any service on that context, not only from this one, can clear the
                // authorization cache.
                DesignerServices.getPalioDesignerServer(instance).addContextListener(new ContextListener()
                  {
                    public void transactionCommited(final TransactionNotice notice)
                      {
                        // The cache is cleared when any changed, created or deleted object belongs
                        // to the user or role pools, because those rows decide who is authorized.
                        if (shouldClearAuthorizationCache(notice.getChangedObjects())
                            || shouldClearAuthorizationCache(notice.getCreatedObjects())
                            || shouldClearAuthorizationCache(notice.getDeletedObjects()))
                          serviceProvider.clearAuthorizationCache(instance);
                      }

                    // Scans until the first matching pool id and returns early; an empty set gives
                    // false, so a commit that touches no user or role rows costs one short pass
                    // per set.
                    private boolean shouldClearAuthorizationCache(final Set objects)
                      {
                        for (final Iterator i = objects.iterator(); i.hasNext(); )
                          {
                            final String pid = ((OmeaObjectId) i.next()).getPool().getId();
                            if (pid.equals("designer-users")
                                || pid.equals("designer-roles"))
                              return true;
                          }
                        return false;
                      }

                    public void contextOpened()
                      {
                      }

                    public void contextClosed()
                      {
                      }
                  });
                // Serves the connectable view of the designer context rather than the raw
                // ServerContext, filtered through the pool-level read and write rules below.
                return new OmeaServiceAgent(DesignerServices.secureDesignerSQLAccess(DesignerServices.getPalioDesignerConnectable(instance)),
                                            server, "palio.designer-sql");
              }
          });
      }

    /**
     * Read and write checks run per pool against the user of the current call, as found by
     * ServerUtils.getUser; any user that is neither AdminUser nor DesignerUser is refused both.
     */
    private static SecureContext secureDesignerSQLAccess(final OmeaContext context)
      {
        return new SecureContext(context)
          {
            public boolean canRead(final OmeaPool pool)
              {
                final User user = ServerUtils.getUser();
                final String id = pool.getId();
                // Admins see only the admin pools plus "types", and never the design pools such as
                // pages or objects.
                if (user instanceof AdminUser) return isAdminPool(id) || id.equals("types");
                if (user instanceof DesignerUser)
                  {
                    final DesignerUser designerUser = (DesignerUser) user;
                    // The patches pool and the user list are readable only with the full
                    // "designer" role and not with the read-only or task-manager roles.
                    if (id.equals("patches") || id.equals("designer-users"))
                      return designerUser.hasRole("designer");
                    if (isAdminPool(id))
                      return false;
                    // For example, a user whose only role is "task-manager" may read "tasks" here
                    // but is refused "patches" by the earlier check.
                    return designerUser.hasAnyRole("designer", "designer-readonly", "task-manager");
                  }
                return false;
              }

            public boolean canWrite(final OmeaPool pool)
              {
                final User user = ServerUtils.getUser();
                final String id = pool.getId();
                // History is read-only for everyone, and this check comes before the user checks
                // so that even admins cannot write it.
                if (id.equals("designer-history"))
                  return false;
                if (user instanceof AdminUser)
                  return isAdminPool(id);
                if (user instanceof DesignerUser)
                  {
                    final DesignerUser designerUser = (DesignerUser) user;
                    if (id.equals("patches"))
                      return false;
                    if (isAdminPool(id))
                      return false;
                    // Tasks are the one pool a "task-manager" may write; for example, a user with
                    // only "designer-readonly" can read "tasks" but gets false both here and from
                    // the final "designer" check.
                    if (id.equals("tasks") || id.equals("tasks-groups"))
                      return designerUser.hasAnyRole("designer", "task-manager");
                    return designerUser.hasRole("designer");
                  }
                return false;
              }
          };
      }

    public static void install_designerModules(final GenericServer server)
      {
        // Modules, compiler and executor accept read-only designers as well; connectors and
        // patches below require the full "designer" role.
        server.setServiceProvider("palio.modules", DesignerServices.checkDesignerRole(new ServicePerInstanceMultiplexer(server)
          {
            protected ServiceAgent createServiceForInstance(final Instance instance, final Server server)
              {
                return new PalioModulesServiceAgent(instance);
              }
          }, "designer", "designer-readonly"));
      }

    public static void install_designerCompiler(final GenericServer server)
      {
        server.setServiceProvider("palio.compiler", DesignerServices.checkDesignerRole(new ServicePerInstanceMultiplexer(server)
          {
            protected ServiceAgent createServiceForInstance(final Instance instance, final Server server)
              {
                return new PalioCompilerServiceAgent(instance);
              }
          }, "designer", "designer-readonly"));
      }

    public static void install_designerExecutor(final GenericServer server)
      {
        server.setServiceProvider("palio.executor", DesignerServices.checkDesignerRole(new ServicePerInstanceMultiplexer(server)
          {
            protected ServiceAgent createServiceForInstance(final Instance instance, final Server server)
              {
                return new PalioExecutorServiceAgent(instance, server, "palio.executor");
              }
          }, "designer", "designer-readonly"));
      }

    public static void install_designerConnectors(final GenericServer server)
      {
        server.setServiceProvider("palio.connectors", DesignerServices.checkDesignerRole(new ServicePerInstanceMultiplexer(server)
          {
            protected ServiceAgent createServiceForInstance(final Instance instance, final Server server)
              {
                return new PalioConnectorsServiceAgent(instance);
              }
          }, "designer"));
      }

    public static void install_designerScheduler(final GenericServer server)
      {
        // The scheduler is the one role-gated designer service that also admits "task-manager".
        server.setServiceProvider("palio.scheduler", DesignerServices.checkDesignerRole(new ServicePerInstanceMultiplexer(server)
          {
            protected ServiceAgent createServiceForInstance(final Instance instance, final Server server)
              {
                return new SchedulerAgent(instance);
              }
          }, "designer", "designer-readonly", "task-manager"));
      }

    public static void install_designerPatches(final GenericServer server)
      {
        server.setServiceProvider("palio.patches", DesignerServices.checkDesignerRole(new ServicePerInstanceMultiplexer(server)
          {
            protected ServiceAgent createServiceForInstance(final Instance instance, final Server server)
              {
                return new PatchesServiceAgent(instance);
              }
          }, "designer"));
      }

    public static void install_portalFiles(final GenericServer server)
      {
        // Portal files admit both designers and versioners, so this agent is shared by the two
        // tools.
        server.setServiceProvider("palio.portal-files", DesignerServices.checkDesignerRole(new ServicePerInstanceMultiplexer(server)
          {
            protected ServiceAgent createServiceForInstance(final Instance instance, final Server server)
              {
                return new PortalFilesAgent(instance, server, "palio.portal-files");
              }
          }, "designer", "versioner"));
      }

    /**
     * Versioner pools are readable with either "versioner" or "versioner-readonly"; the pool is
     * ignored for reads, so every pool in the context is readable with these roles.
     */
    private static SecureContext secureVersionerAccess(final OmeaContext context)
      {
        return new SecureContext(context)
          {
            public boolean canRead(final OmeaPool pool)
              {
                final User user = ServerUtils.getUser();
                if (!(user instanceof DesignerUser)) return false;
                final DesignerUser designerUser = (DesignerUser) user;
                return designerUser.hasRole("versioner") || designerUser.hasRole("versioner-readonly");
              }

            public boolean canWrite(final OmeaPool pool)
              {
                final User user = ServerUtils.getUser();
                if (!(user instanceof DesignerUser)) return false;
                final DesignerUser designerUser = (DesignerUser) user;
                if (!designerUser.hasRole("versioner")) return false;
                // Only the "versions" pool is writable, and only with the full "versioner" role;
                // every other pool is read-only even for versioners.
                if (pool.getId().equals("versions")) return true;
                return false;
              }
          };
      }

    public static void install_versionerSQL(final GenericServer server)
      {
        // Like the designer SQL service, this has no role gate of its own and relies on
        // secureVersionerAccess to refuse each pool.
        server.setServiceProvider("palio.versioner-sql", new ServicePerInstanceMultiplexer(server)
          {
            protected ServiceAgent createServiceForInstance(final Instance instance, final Server server)
              {
                return new OmeaServiceAgent(DesignerServices.secureVersionerAccess(DesignerServices.getVersionerContext(instance)),
                                            server, "palio.versioner-sql");
              }
          });
      }

    public static void install_versionerSourceSQL(final GenericServer server)
      {
        // The source context comes straight from the instance without a SecureContext, so the
        // "versioner" role gate is the only check on it.
        server.setServiceProvider("palio.versioner-source-sql",
                                  DesignerServices.checkDesignerRole(new ServicePerInstanceMultiplexer(server)
                                    {
                                      protected ServiceAgent createServiceForInstance(final Instance instance,
                                                                                      final Server server)
                                        {
                                          return new OmeaServiceAgent(instance.getVersionerSource(),
                                                                      server, "palio.versioner-source-sql");
                                        }
                                    }, "versioner"));
      }

    public static void install_versionerFiles(final GenericServer server)
      {
        server.setServiceProvider("palio.versioner-files",
                                  DesignerServices.checkDesignerRole(new ServicePerInstanceMultiplexer(server)
                                    {
                                      protected ServiceAgent createServiceForInstance(final Instance instance,
                                                                                      final Server server)
                                        {
                                          return new VersionerAgent(instance, server, "palio.versioner-files");
                                        }
                                    }, "versioner"));
      }

    /**
     * Locks designerConnectables and then, through getPalioDesignerServer, designerServers; any
     * code that takes both locks must keep this order.
     */
    public static ConnectableContext getPalioDesignerConnectable(final Instance instance)
      {
        synchronized (DesignerServices.designerConnectables)
          {
            ConnectableContext contextConnector = (ConnectableContext) DesignerServices.designerConnectables.get(instance);
            if (contextConnector == null)
              {
                // A new connectable is connected to the instance's designer server at once, so the
                // first caller gets a live context.
                contextConnector = new ConnectableContext(PalioMetaData.getInstance());
                contextConnector.connect(DesignerServices.getPalioDesignerServer(instance));
                DesignerServices.designerConnectables.put(instance, contextConnector);
              }
            return contextConnector;
          }
      }

    /**
     * Goes through getPalioDesignerConnectable, so calling this for an instance with no
     * connectable yet first creates and connects one before applying the requested connect or
     * disconnect.
     */
    public static void manageDesignerConnectable(final Instance instance, final boolean connect)
      {
        ConnectableContext designerConnector = getPalioDesignerConnectable(instance);
        if (connect) designerConnector.connect(DesignerServices.getPalioDesignerServer(instance));
        else designerConnector.disconnect();
      }

    /**
     * The designer ServerContext sits on the instance's Palio connector, which is cast to
     * SQLConnector, so an instance with another connector type fails here with ClassCastException.
     */
    public static ServerContext getPalioDesignerServer(final Instance instance)
      {
        synchronized (DesignerServices.designerServers)
          {
            ServerContext serverContext = (ServerContext) designerServers.get(instance);
            if (serverContext == null)
              {
                serverContext = new PalioConnectorContext(new PalioDatabase((SQLConnector) instance.getPalioConnector()));
                // The cache updater is attached once, when the context is created, so every
                // committed transaction on it refreshes the instance caches and is forwarded to
                // the cluster.
                serverContext.addContextListener(new InstanceCacheUpdater(instance));
                DesignerServices.designerServers.put(instance, serverContext);
              }
            return serverContext;
          }
      }

    /**
     * Built over the same Palio connector as the designer server but as a plain
     * SQLConnectorContext, with no cache-updating listener attached.
     */
    public static ServerContext getVersionerContext(final Instance instance)
      {
        synchronized (DesignerServices.versionerServers)
          {
            ServerContext serverContext = (ServerContext) versionerServers.get(instance);
            if (serverContext == null)
              {
                serverContext = new SQLConnectorContext(new VersionerDatabase((SQLConnector) instance.getPalioConnector()));
                DesignerServices.versionerServers.put(instance, serverContext);
              }
            return serverContext;
          }
      }
  }
