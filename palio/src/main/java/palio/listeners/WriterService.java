package palio.listeners;

import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.resources.PResources;

import torn.netobjects.Request;
import torn.netobjects.Server;

/**
 * The writer service (torn.netobjects) for the remote connectors (remote://, netobjects://) of other servers:
 * started by &lt;writer port="..."/&gt; in config.xml for all instances, or in an instance file for that instance.
 * A connection logs in as an administrator of the instance it names; each request then runs the method it names
 * on the connector of that instance that it names (invoke: on the connector named in its parameters).
 */
public class WriterService extends PalioListener {

    private final Server server;

    private final int port;

    public WriterService(String tag, Properties properties) throws PalioException {
        this(tag, null, properties);
    }

    public WriterService(String tag, Instance instance, Properties properties) throws PalioException {
        super(tag, instance, properties);
        // The "port" property is required; a missing or non-numeric value makes parseInt throw
        // NumberFormatException.
        this.port = Integer.parseInt(properties.getProperty("port"));
        try {
            this.server = new Server(port) {
                protected Handler createHandler() {
                    return new Handler() {
                        /** The instance the connection logged in to. */
                        private Instance served;

                        public Object handle(Request request) throws Exception {
                            Object[] params = request.getParams();
                            if (request.getMethod().equals("login")) {
                                String target = (String) request.getTarget();
                                // The instance name is the target up to its last colon, e.g.
                                // "shop:main" gives "shop"; a target with no colon makes substring
                                // throw. params[0] is the login and params[1] the password.
                                served = login(target.substring(0, target.lastIndexOf(':')), (String) params[0], (String) params[1]);
                                return "OK";
                            }
                            // Every request other than login needs a successful login first.
                            if (served == null)
                                throw new PalioException("Not logged in");
                            if (request.getMethod().equals("refresh"))
                                return "OK";
                            if (request.getMethod().equals("invoke"))
                                return call(served.getConnector((String) params[1]), (String) params[0], (Object[]) params[2]);
                            return call(served.getConnector((String) request.getTarget()), request.getMethod(), params);
                        }
                    };
                }
            };
        }
        catch (IOException e) {
            throw new PalioException(e);
        }
        if (instance != null)
            Logger.info(PResources.get("services/service-instance-started", "service", "WriterService",
                "instance", instance.getName(), "port", Integer.toString(port)));
        else
            Logger.info(PResources.get("services/service-started", "service", "WriterService", "port", Integer.toString(port)));
    }

    /**
     * The instance of that name if this service serves it and the login and password are of its administrator.
     */
    private Instance login(String name, String login, String password) throws PalioException {
        Instance in = Instance.getInstance(name);
        if (in == null)
            throw new PalioException(PResources.get("services/no-such-instance", "name", name));
        // A service started for one instance accepts logins to that instance only; with a null
        // instance, any instance may be named.
        if (instance != null && instance != in)
            throw new PalioException(PResources.get("services/instance-not-allowed", "name", name));
        if (!in.isAdminUser(login, password))
            throw new PalioException("Wrong login or password: " + login);
        return in;
    }

    /**
     * Runs the public method of that name whose parameter types take the given parameters.
     */
    private static Object call(Object target, String name, Object[] params) throws PalioException, IllegalAccessException {
        // A null argument array is taken as a call with no arguments.
        if (params == null)
            params = new Object[0];
        Method[] methods = target.getClass().getMethods();
        search:
        for (int i = 0; i < methods.length; i++) {
            Class[] types = methods[i].getParameterTypes();
            if (!methods[i].getName().equals(name) || types.length != params.length)
                continue;
            for (int j = 0; j < types.length; j++)
                if (params[j] == null ? types[j].isPrimitive() : !MethodType.methodType(types[j]).wrap().returnType().isInstance(params[j]))
                    continue search;
            // Lets public methods declared in non-public classes be invoked without
            // IllegalAccessException.
            methods[i].setAccessible(true);
            try {
                return methods[i].invoke(target, params);
            }
            catch (InvocationTargetException e) {
                // The caller gets the exception the invoked method threw, not the reflection
                // wrapper.
                throw PalioException.putException(e.getCause());
            }
        }
        throw new PalioException("No method " + name + " for " + params.length + " parameters");
    }

    public void close() {
        Logger.info(PResources.get("services/service-shutdown", "service", "WriterService", "port", Integer.toString(port)));
        server.shutdown();
    }
}
