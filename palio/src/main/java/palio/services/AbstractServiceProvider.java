package palio.services;

import java.util.HashMap;
import java.util.Properties;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.listeners.PalioListener;
import palio.resources.PResources;
import palio.services.users.PalioUser;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.DefaultServer;
import torn.omea.net.GenericServer;
import torn.omea.net.User;

/**
 * Umożliwia udostępnienie usług systemu Palio dla jednej instancji bądź dla wszystkich instancji.
 * Właściwe usługi musi udostępnić
 * implementacja w {@link AbstractServiceProvider#enableAllServices(GenericServer)}.
 */

public abstract class AbstractServiceProvider extends PalioListener {
    /** Serwer, który nasłuchuje na nadchodzące połączenia. */
    private final GenericServer server;

    /** Port, na którym znajduje się usługa. */
    private final int port;

    /** Uwierzytelniacze dla poszczególnych instancji. */
    private final HashMap authorizationPerformers = new HashMap();

    /**
     * Tworzy serwer udostępniający usługi dla wszystkich instancji.
     */
    protected AbstractServiceProvider(String tag, Properties properties) throws PalioException {
        // A null instance makes the service serve every instance.
        this (tag, null, properties);
    }

    /**
     * Tworzy serwer udostępniający usługi dla podanej instancji (lub wszystkich, gdy instancja jest null).
     */
    protected AbstractServiceProvider(String tag, Instance instance, Properties properties) throws PalioException {
        super (tag, instance, properties);

        String portProperty = properties.getProperty("port");
        // A non-numeric port property makes Integer.parseInt throw NumberFormatException.
        this.port = portProperty != null ? Integer.parseInt(portProperty) : getDefaultPort();

        // Tworzenie serwera i rejestrowanie usług
        try {
            // Every incoming call is authorized through doAuthorization.
            this.server = new DefaultServer(port, new GenericServer.Delegate() {
                public User performAuthorization(Call call) throws OmeaException {
                    return doAuthorization(call);
                }
            });
        }
        catch (OmeaException e1) {
            throw new PalioException(e1);
        }

        // Called from the constructor, before the subclass constructor body and its field
        // initializers have run, so overrides must not rely on subclass fields.
        this.enableAllServices(server);

        if (instance != null) {
            Logger.info(PResources.get("services/service-instance-started",
                "service",  getServiceName(),
                "instance", instance.getName(),
                "port",     Integer.toString(port)
            ));
        }
        else
            Logger.info(PResources.get("services/service-started",
                "service",  getServiceName(),
                "port",     Integer.toString(port)
            ));
    }

	public String info() {
		return new StringBuffer(128).append(super.info()).append(" count: ").append(server.getCallCount()).toString();
	}

    /**
     * Port używany, gdy w konfiguracji nie podano właściwości "port".
     */
    protected abstract int getDefaultPort();

    /**
     * Zamyka serwer usługi.
     */
    public void close() {
        Logger.info(PResources.get("services/service-shutdown",
            "service", getServiceName(),
            "port",    Integer.toString(port)
        ));
        server.shutdown();
    }

    /**
     * Umożliwia dodanie wybranych usług do tworzonego serwera.
     * Metoda jest wywoływana raz w czasie życia tej instancji.
     */
    protected abstract void enableAllServices(GenericServer server);

    /**
     * Zwraca nazwę handlera usługi, dla potrzeb wyświetlania.
     * Domyślna implementacja zwraca nazwę klasy bez nazwy pakietu.
     */
    protected String getServiceName() {
        // For example, a.b.C gives C, and a name without a dot is returned whole.
        String name = getClass().getName();
        int k = name.lastIndexOf(".");
        return (k == -1) ? name : name.substring(k + 1);
    }

    /**
     * Tworzy handler autoryzacji.
     */
    protected abstract AbstractAuthorizationPerformer createAuthorizationPerformer(Instance instance);

    /**
     * Autoryzuje połączenie na podstawie nazwy instancji, loginu i hasła przesłanych w wywołaniu.
     */
    private PalioUser doAuthorization(Call call) throws OmeaException {
        // The parameters are expected as instance name, login and password. With none, null is
        // returned and no login is attempted.
        Object params[] = (Object[]) call.listenTo();
        if (params == null || params.length == 0)
            return null;

        String login    = (String) params[1];
        String password = (String) params[2];
        Instance in     = Instance.getInstance((String) params[0]);

        try {
            // An unknown instance name fails like a bad login.
            if (in == null)
                throw new PalioException( PResources.get("services/no-such-instance", "name", (String) params[0])
                );

            return getAuhorizationPerformer(in).loginIntoService(login, password);
        }
        catch (PalioException e) {
            // PalioException is wrapped into the exception type the server framework expects.
            throw new OmeaException(e);
        }
    }

    /**
     * Czyści cache uprawnień uwierzytelniacza podanej instancji.
     */
    public final void clearAuthorizationCache(Instance instance) {
        // Nothing happens when no authorizer has been created for the instance yet.
        synchronized(authorizationPerformers) {
            AbstractAuthorizationPerformer p = (AbstractAuthorizationPerformer)
                authorizationPerformers.get(instance);

            if (p == null)
                return;

            p.clearCache();
        }
    }

    /**
     * Dla jednej instancji tworzy jeden uwierzytelniacz.
     */
    private AbstractAuthorizationPerformer getAuhorizationPerformer(Instance instance) throws PalioException {
        // A provider bound to one instance rejects any other. The comparison is by reference.
        if (this.instance != null && this.instance != instance)
            throw new PalioException(PResources.get("services/instance-not-allowed",
                "name", instance.getName()
            ));

        AbstractAuthorizationPerformer authPerformer;
        // Authorizers are created lazily, one per instance, under the lock, so concurrent first
        // logins share one authorizer and its cache.
        synchronized (authorizationPerformers) {
            authPerformer = (AbstractAuthorizationPerformer)
                authorizationPerformers.get(instance);

            if (authPerformer == null) {
                authPerformer = createAuthorizationPerformer(instance);
                authorizationPerformers.put(instance, authPerformer);
            }
        }
        return authPerformer;
    }

	/**
	 * Uwierzytelniacz
	 */
	protected abstract class AbstractAuthorizationPerformer {
		/**
		 * Instancja, w której następuje uwierzytelnienie.
		 */
		protected final Instance instance;

        /**
         * Tworzy uwierzytelniacz dla zadanej instancji.
         */
        public AbstractAuthorizationPerformer(Instance instance) {
			this.instance = instance;
        }

        /**
         * Uwierzytelnia usera i zwraca jego obiekt zawierający wskazane uprawnienia.
         */
        public abstract PalioUser loginIntoService(String login, String password) throws PalioException;

        /**
         * Czyści cache uprawnień
         */
	    public abstract void clearCache();
    }

}
