// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/**
 * Helpers for service agents running in the server.
 */
public final class ServerUtils {
    /** The user whose call the thread serves; threads started while serving a call carry it on. */
    private static final InheritableThreadLocal<User> USER = new InheritableThreadLocal<User>();

    private ServerUtils() {
    }

    /** The authorised user of the call that the current thread serves, or null. */
    public static User getUser() {
        return USER.get();
    }

    static void setUser(User user) {
        if (user == null)
            USER.remove();
        else
            USER.set(user);
    }

    /** Lets through only the calls and listeners of users of the given class. */
    public static ServiceAgent checkUserClass(final Class<? extends User> userClass, ServiceAgent agent) {
        return new DedicatedServiceAgent(agent) {
            public void handleCall(Object what, Call call) throws OmeaException {
                if (!userClass.isInstance(call.getAuthorizedUser())) {
                    call.say(new OmeaException("Access denied: the service is only for users of class " + userClass.getName()));
                    return;
                }
                super.handleCall(what, call);
            }

            public void addNotificationListener(User user) {
                if (userClass.isInstance(user))
                    super.addNotificationListener(user);
            }

            public void removeNotificationListener(User user) {
                if (userClass.isInstance(user))
                    super.removeNotificationListener(user);
            }
        };
    }
}
