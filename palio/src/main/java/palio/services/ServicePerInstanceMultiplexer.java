package palio.services;

import java.util.HashMap;

import palio.Instance;
import palio.PalioException;
import palio.resources.PResources;
import palio.services.users.PalioUser;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

/**
 * Serves one service for many instances: each call goes to the agent of the instance
 * the authorized user belongs to; the agent is created with the first call for that instance.
 */
public abstract class ServicePerInstanceMultiplexer implements ServiceAgent {
    private final Server server;

    /** Agents of the instances. */
    private final HashMap agents = new HashMap();

    public ServicePerInstanceMultiplexer(Server server) {
        this.server = server;
    }

    /**
     * Creates the agent that serves the given instance.
     */
    protected abstract ServiceAgent createServiceForInstance(Instance instance, Server server);

    /**
     * Agent of the instance of the given user.
     */
    private ServiceAgent getServiceForUser(User user) throws PalioException {
        if (!(user instanceof PalioUser))
            throw new PalioException("Operation not associated with logged palio user");

        String name = ((PalioUser) user).getInstanceName();
        Instance instance = Instance.getInstance(name);
        if (instance == null)
            throw new PalioException(PResources.get("services/no-such-instance", "name", name));

        // The map is guarded by its own monitor, so two first calls for one instance still create
        // only one agent.
        synchronized (agents) {
            ServiceAgent agent = (ServiceAgent) agents.get(instance);
            if (agent == null) {
                // Creation runs while the lock is held and at most once per Instance key, which
                // blocks other users' lookups meanwhile.
                agent = createServiceForInstance(instance, server);
                agents.put(instance, agent);
            }
            return agent;
        }
    }

    public void handleCall(Object what, Call call) throws OmeaException {
        ServiceAgent agent;
        try {
            // If the user's instance cannot be resolved, the error is sent through the call and no
            // agent is invoked.
            agent = getServiceForUser(call.getAuthorizedUser());
        }
        catch (PalioException e) {
            call.say(e);
            return;
        }
        // OmeaExceptions from the agent are not caught here and reach the caller.
        agent.handleCall(what, call);
    }

    public void addNotificationListener(User user) {
        try {
            // Registering a listener also creates the agent if no call has done so yet.
            getServiceForUser(user).addNotificationListener(user);
        }
        catch (PalioException e) {
            // the user's instance is gone: nothing to listen to
        }
    }

    public void removeNotificationListener(User user) {
        try {
            getServiceForUser(user).removeNotificationListener(user);
        }
        catch (PalioException e) {
            // the user's instance is gone: nothing to listen to
        }
    }
}
