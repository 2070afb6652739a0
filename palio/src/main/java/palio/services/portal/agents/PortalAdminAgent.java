/*
 * Exposes four administrative database operations as asynchronous processes for remote callers:
 * dump to a storage directory, truncate, upload from a zip path, and truncate followed by upload.
 * For each call, handleCall asks the instance's administrator whether a process may start, picks a
 * factory method from the request, and hands the returned thread to the administrator along with
 * the authorized user. Each factory wraps a single-method administration process, so the actual
 * work runs inside the administrator's process machinery rather than on the calling thread.
 */
package palio.services.portal.agents;

import java.io.File;

import palio.Instance;
import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.services.DesignerAdministrationProcess;
import palio.services.InstanceAdministrator;
import palio.services.portal.PortalExportProcess;
import palio.services.portal.PortalImportProcess;
import palio.services.portal.PortalResetProcess;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;

public class PortalAdminAgent implements ServiceAgent {
	private final Instance instance;
	private final Server server;
	private final String service;
	private final OmeaContext context;
	private final File storage;
	private final String prefix;
	
	/**
	 * Shared empty option list passed to every import here, so options such as "delete-all" are
	 * never set from this agent.
	 */
	private static final String [] NO_OPTIONS = new String [0];

	public PortalAdminAgent (final OmeaContext context, final Instance instance, final Server server, final String service, final File storage, final String prefix) {
		this.service = service;
		this.server = server;
		this.instance = instance;
		this.context = context;
		this.storage = storage;
		this.prefix = prefix;
	}

	public void removeNotificationListener (final User user) {
		// do nothing (does not send notifications)
	}

	public void addNotificationListener (final User user) {
		// do nothing (not implemented)
	}

	/**
	 * Requests take two shapes: a bare string for dump and truncate, or an Object array whose
	 * element 0 is the operation name and element 1 is the zip path. An unknown name, a refused
	 * start or a PalioException from startProcess is reported to the caller as an error, and the
	 * method returns without confirming.
	 */
	public synchronized void handleCall (final Object request, final Call call) throws OmeaException {

		final InstanceAdministrator administrator = InstanceAdministrator.getAdministrator (instance);
		// Holding the administrator's monitor makes the canStartProcess check and startProcess one
		// step with respect to other code that locks the same administrator, so two processes
		// cannot both pass the check before either starts.
		synchronized (administrator) {

			try {
				administrator.canStartProcess();
			} catch (final PalioException error) {
				call.say (error);
				return;
			}
		
			try {
				if ("palio.admin-export.dump".equals (request)) {
					administrator.startProcess (dumpProcess(), call.getAuthorizedUser());
				} else if ("palio.admin-export.truncate".equals (request)) {
					administrator.startProcess (truncateProcess(), call.getAuthorizedUser());
				} else if (request instanceof Object[]) {
					if ("palio.admin-export.upload".equals (((Object[]) request)[0])) {
						administrator.startProcess (uploadProcess ((String) ((Object[]) request)[1]), call.getAuthorizedUser());
					} else if ("palio.admin-export.truncate-upload".equals (((Object[]) request)[0])) {
						administrator.startProcess (truncateUploadProcess ((String) ((Object[]) request)[1]), call.getAuthorizedUser());
					} else {
						call.say (new PalioException ("Unknown request: " + ((Object[]) request)[0]));
						return;
					}
				} else {
					call.say (new PalioException ("Unknown request: " + request));
					return;
				}
			} catch (final PalioException error) {
				call.say (error);
				return;
			}
		}
		
		// Reached only when startProcess returned without throwing, so the confirmation reports
		// that the process was started, not that it finished.
		call.say (CallParts.CONFIRMATION);
	}

	private Thread truncateUploadProcess (final String pathToZip) {
		try {
			// Reset and import share one connector transaction, so the truncate and the upload are
			// committed together; clearCache runs only after a successful commit.
			return InstanceAdministrator.getAdministrator (instance).createProcess (new DesignerAdministrationProcess ("jPALIO - " + instance.getName() + " - solviTix - Database truncate / upload", server, service) {
				public Object performProcess() throws Throwable {
					final SQLConnector palioConnector = (SQLConnector) instance.getPalioConnector();
					try {
						palioConnector.transactionStart();
						PortalResetProcess.doReset (instance.getPalioConnector(), true);
						PortalImportProcess.doImport (context, pathToZip, NO_OPTIONS, palioConnector);
						palioConnector.commit();
						PortalImportProcess.clearCache (instance);
					} finally {
						// Runs even when reset or import throws, ending the transaction on every
						// path.
						palioConnector.transactionStop();
					}
					return CallParts.CONFIRMATION;
				}
			});
		} catch (final Throwable error) {
			throw rethrow (error);
		}
	}

	private Thread uploadProcess (final String pathToZip) {
		try {
			// Imports with a null connector, unlike the truncate-upload variant, which passes the
			// shared transactional connector.
			return InstanceAdministrator.getAdministrator (instance).createProcess (new DesignerAdministrationProcess ("jPALIO - " + instance.getName() + " - solviTix - Database upload", server, service) {
				public Object performProcess() throws Throwable {
					PortalImportProcess.doImport (context, pathToZip, NO_OPTIONS, null);
					PortalImportProcess.clearCache (instance);
					return CallParts.CONFIRMATION;
				}
			});
		} catch (final Throwable error) {
			throw rethrow (error);
		}
	}

	private Thread truncateProcess() {
		try {
			// Resets with false, whereas truncate-upload resets with true.
			return InstanceAdministrator.getAdministrator (instance).createProcess (new DesignerAdministrationProcess ("jPALIO - " + instance.getName() + " - solviTix - Database truncate", server, service) {
				public Object performProcess() throws Throwable {
					PortalResetProcess.doReset (instance.getPalioConnector(), false);
					PortalImportProcess.clearCache (instance);
					return CallParts.CONFIRMATION;
				}
			});
		} catch (final Throwable error) {
			throw rethrow (error);
		}
	}

	private Thread dumpProcess() {
		try {
			// Writes the export into the storage directory given at construction, using the
			// configured prefix.
			return InstanceAdministrator.getAdministrator (instance).createProcess (new DesignerAdministrationProcess ("jPALIO - " + instance.getName() + " - solviTix - Database dump", server, service) {
				public Object performProcess() throws Throwable {
					PortalExportProcess.doExport (context, storage, prefix);
					return CallParts.CONFIRMATION;
				}
			});
		} catch (final Throwable error) {
			throw rethrow (error);
		}
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings ("unchecked")
	private static <T extends Throwable> RuntimeException rethrow (final Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable propagates unchanged;
		// the RuntimeException return type lets callers write "throw rethrow(error)" so the
		// compiler treats the catch block as ending the method.
		throw (T) thrown;
	}
}
