// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/**
 * A service agent that passes everything to another agent; subclasses put their checks in front.
 */
public abstract class DedicatedServiceAgent implements ServiceAgent {
    private final ServiceAgent agent;

    protected DedicatedServiceAgent(ServiceAgent agent) {
        this.agent = agent;
    }

    public void handleCall(Object what, Call call) throws OmeaException {
        agent.handleCall(what, call);
    }

    public void addNotificationListener(User user) {
        agent.addNotificationListener(user);
    }

    public void removeNotificationListener(User user) {
        agent.removeNotificationListener(user);
    }
}
