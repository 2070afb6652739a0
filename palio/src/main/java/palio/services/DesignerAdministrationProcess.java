package palio.services;

import java.util.logging.Level;

import palio.Logger;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Server;
import torn.omea.net.User;

/**
 * Klasa abstrakcyjna, która enkapsuluje najważniejsze rzeczy, takie jak przechowywana
 * nazwa procesu i serwer, przez który wysyłane są wyniki.
 */
public abstract class DesignerAdministrationProcess implements AdministrationProcess {
    private final String processName;
    private final Server server;
    private final String service;

    public DesignerAdministrationProcess(String processName, Server server, String service) {
        this.processName = processName;
        this.server = server;
        this.service = service;
    }

    /**
     * Zwraca nazwę procesu.
     */
    public String getProcessName() {
        return processName;
    }

    /**
     * Wysyła do zalogowanego użytkownika jego wyniki.
     */
    public void dispatchResults(User caller, Object results) {
        // Without a caller the results are dropped, because there is no one to send them to.
        if (caller != null) {
            try {
                server.sendToUser(service, caller, results);
            }
            catch (OmeaException ex) {
                Logger.getDesignerLogger().log(Level.SEVERE, "Cannot send results to user " + caller, ex);
            }
        }
    }
}
