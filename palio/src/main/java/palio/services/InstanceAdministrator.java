package palio.services;

import java.util.HashMap;

import palio.Instance;
import palio.Logger;
import palio.PalioException;
import palio.resources.PResources;

import torn.omea.net.CallParts;
import torn.omea.net.User;
import torn.omea.utils.TraceableThread;

/**
 * Stanowi abstrakcję dla administratora jednej instancji Palio.
 * Pilnuje, by na jednej instancji nie działał jednocześnie
 * więcej niż jeden proces administracyjny.
 */
public class InstanceAdministrator {
	/**
	 * One administrator per instance, created lazily under the class lock. Entries are never
	 * removed.
	 */
	private static final HashMap administrators = new HashMap();

	public static synchronized InstanceAdministrator getAdministrator(Instance instance) {
		InstanceAdministrator ia = (InstanceAdministrator) administrators.get(instance);
		if (ia == null) {
			ia = new InstanceAdministrator(instance);
			administrators.put(instance, ia);
		}
		return ia;
	}

	/**
	 * Instancja, której dotyczy administrator
	 */
	private final Instance instance;

	// Uruchomiony proces i user, który go uruchomił
	private Thread      process = null;
	private User        caller  = null;

	public InstanceAdministrator(Instance instance) {
		this.instance = instance;
	}

	/**
	 * Sprawdza, czy można już startować nowy proces.
	 */
	public synchronized void canStartProcess() throws PalioException {
		// process is non-null from startProcess until the process thread calls stopProcess.
		if (process != null)
			throw new PalioException(PResources.get("administrator/already-started") + ": " + process.getName());
	}

	/**
	 * Startowanie procesu, podany użytkownik zostaje zapamiętany jako jego zlecający.
	 */
	public synchronized void startProcess(Thread p, User c) throws PalioException {
		// The check and the assignment happen under the same lock, so two callers cannot both
		// start a process.
		canStartProcess();

		process = p;
		caller  = c;

		// The thread starts while the lock is held, so its stopProcess waits until this method
		// returns.
		process.start();
	}

    /**
     * Kończy bieżący proces; może ją wywołać tylko wątek tego procesu.
     */
	public synchronized void stopProcess() throws IllegalStateException {
		if (process == null)
			throw new IllegalStateException("There is no active process");

		// Only the registered thread may clear the slot. A thread from createProcess that is not
		// run through startProcess fails here and dispatches nothing.
		if (process != Thread.currentThread())
			throw new IllegalStateException("You can stop only your process");
		process = null;
		caller  = null;
	}

	public User getCaller() {
		return caller;
	}

	/**
	 * Instancja, dla której jest tworzony.
	 */
	public Instance getInstance() {
		return instance;
	}

	/**
	 * Tworzy nowy wątek do uruchomienia przez {@link #startProcess(Thread, User)},
	 * który po zakończeniu procesu zatrzymuje go w administratorze i rozsyła wyniki.
	 */
	public Thread createProcess(final AdministrationProcess process) {
		return new TraceableThread(new Runnable() {
			public void run() {
				Logger.getPalioLogger(instance).info(process.getProcessName() + " started");
				User caller = null;
				Object results = CallParts.CONFIRMATION;
				try {
					results = process.performProcess();
				}
				catch (Throwable ex) {
					// Any failure becomes the result, so it is sent to the caller instead of
					// ending the thread.
					results = PalioException.putException(ex);
				}
				finally {
					// Jako ostatni sygnał proces się konczy
					caller = getCaller(); // getCaller() zwróci null po stopProcess()
					// The slot is freed before results are sent, so a new process can start during
					// dispatch.
					stopProcess();
					// Roześlij wyniki
					process.dispatchResults(caller, results);

					if (results instanceof Throwable)
						Logger.getPalioLogger(instance).error(process.getProcessName() + " failed", (Throwable) results);
					else
						Logger.getPalioLogger(instance).info(process.getProcessName() + " completed");
				}
			}
		}, process.getProcessName());
	}

}
