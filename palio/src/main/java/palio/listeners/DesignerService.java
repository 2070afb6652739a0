/*
 * Runs the designer network services, either for one instance or for all of them.
 * enableAllServices installs each designer and versioner service on the server, plus a
 * per-instance palio.commons service backed by ServiceCenter. The authorization performer decides
 * who may log in: first the instance administrator, then a designer user from DS_USERS. A
 * designer's roles are read from DS_ROLES once, cached by login, and kept until clearCache empties
 * the map.
 */
package palio.listeners;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;

import palio.Instance;
import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.services.AbstractServiceProvider;
import palio.services.ServiceCenter;
import palio.services.ServicePerInstanceMultiplexer;
import palio.services.designer.DesignerServices;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;
import palio.services.users.PalioUser;
import palio.util.Passwords;

import torn.omea.net.GenericServer;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;

/**
 * The designer services (torn.omea.net) for Solvitix: started by &lt;designer port="..."/&gt; in config.xml
 * for all instances, or in an instance file for that instance.
 */
public class DesignerService extends AbstractServiceProvider {

    public DesignerService(String tag, Properties properties) throws PalioException {
        super(tag, properties);
    }

    public DesignerService(String tag, Instance instance, Properties properties) throws PalioException {
        super(tag, instance, properties);
    }

    protected int getDefaultPort() {
        return 5465;
    }

    protected void enableAllServices(GenericServer server) {
        DesignerServices.install_adminUsers(server);
        DesignerServices.install_adminExport(server);
        // Of the services installed here, only the SQL service is also given this provider.
        DesignerServices.install_designerSQL(server, this);
        DesignerServices.install_designerModules(server);
        DesignerServices.install_designerCompiler(server);
        DesignerServices.install_designerExecutor(server);
        DesignerServices.install_designerConnectors(server);
        DesignerServices.install_designerScheduler(server);
        DesignerServices.install_designerPatches(server);
        DesignerServices.install_portalFiles(server);
        DesignerServices.install_versionerSQL(server);
        DesignerServices.install_versionerSourceSQL(server);
        DesignerServices.install_versionerFiles(server);
        // The multiplexer asks for one ServiceAgent per instance, and each is a ServiceCenter
        // bound to that instance.
        server.setServiceProvider("palio.commons", new ServicePerInstanceMultiplexer(server) {
            protected ServiceAgent createServiceForInstance(Instance instance, Server server) {
                return new ServiceCenter(instance);
            }
        });
    }

    /**
     * Logs in the instance's administrator (&lt;admin&gt;) as {@link AdminUser}, or a designer user
     * of DS_USERS (not locked, password checked) with his DS_ROLES as {@link DesignerUser}.
     * The users' roles are kept until {@link #clearAuthorizationCache(Instance)}.
     */
    protected AbstractAuthorizationPerformer createAuthorizationPerformer(Instance instance) {
        return new AbstractAuthorizationPerformer(instance) {
            /** Designer users read so far, by login. */
            private final HashMap users = new HashMap();

            public PalioUser loginIntoService(String login, String password) throws PalioException {
                // The administrator check comes first, so an administrator login never reaches
                // DS_USERS and gets a new, uncached AdminUser each time.
                if (instance.isAdminUser(login, password))
                    return new AdminUser(login, instance.getName());

                SQLConnector connector = (SQLConnector) instance.getPalioConnector();
                // Row columns by index are 0 ID, 1 PASSWORD, 2 FIRST_NAME, 3 LAST_NAME and 4
                // LOCKED; an unknown login gives a null row.
                Object[] row = connector.readLine("select ID, PASSWORD, FIRST_NAME, LAST_NAME, LOCKED from DS_USERS where LOGIN = ?",
                    new Object[] {login});
                // An unknown login, LOCKED equal to Y, or a password that fails
                // Passwords.testPassword against the stored bytes all give the same message.
                if (row == null || "Y".equals(row[4]) || !Passwords.testPassword((byte[]) row[1], password, instance))
                    throw new PalioException("Wrong login or password: " + login);

                // The map is shared by every login through this performer, so the lookup, the role
                // query and the put run under one lock.
                synchronized (users) {
                    DesignerUser user = (DesignerUser) users.get(login);
                    // A cached user is reused only while its id matches the row. For example, if a
                    // login now has ID 42 but the cache holds ID 17, roles are reread and the
                    // entry is replaced.
                    if (user == null || !user.getId().equals(row[0])) {
                        LinkedList roles = connector.read("select SYSTEM_ID from DS_ROLES where DS_USER_ID = ?", new Object[] {row[0]});
                        String[] roleNames = new String[roles.size()];
                        int i = 0;
                        // Each role row is an Object[] whose first column is SYSTEM_ID; a user
                        // with no roles gets an empty array.
                        for (Iterator it = roles.iterator(); it.hasNext(); )
                            roleNames[i++] = (String) ((Object[]) it.next())[0];

                        user = new DesignerUser((Long) row[0], login, instance.getName(),
                            Passwords.userName((String) row[2], (String) row[3]), roleNames);
                        users.put(login, user);
                    }
                    return user;
                }
            }

            // Drops every cached designer user, so each next login rereads that user's roles.
            public void clearCache() {
                synchronized (users) {
                    users.clear();
                }
            }
        };
    }
}
