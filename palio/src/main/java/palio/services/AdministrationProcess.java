package palio.services;

import torn.omea.net.User;

/**
 * An administration process run by {@link InstanceAdministrator}, one at a time for an instance.
 */
public interface AdministrationProcess {
    /** Name of the process, for the thread and the logs. */
    String getProcessName();

    /** Does the work and returns its results. */
    Object performProcess() throws Throwable;

    /** Sends the results (or the error) to the user that started the process. */
    void dispatchResults(User caller, Object results);
}
