/*
 * Receives an uploaded zip from a remote caller and imports it into the instance's database as a
 * background administration process. handleCall first checks that a process may start, then stores
 * the upload in a temporary file and confirms to the client. It then receives the file, waits for
 * the client's final confirm or cancel, and starts the import. The caller's options array travels
 * unchanged into the process, where "delete-all" triggers a full reset before the import.
 */
package palio.services.portal.agents;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import palio.Instance;
import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.services.DesignerAdministrationProcess;
import palio.services.InstanceAdministrator;
import palio.services.designer.DesignerServices;
import palio.services.portal.PortalImportProcess;
import palio.services.portal.PortalResetProcess;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.Server;
import torn.omea.net.ServiceAgent;
import torn.omea.net.UploadFileProtocole;
import torn.omea.net.User;
import torn.util.CollectionUtils;

public class PortalFilesAgent implements ServiceAgent {
	private final Instance instance;
	private final Server server;
	private final String service;

	public PortalFilesAgent (final Instance instance, final Server server, final String service) {
		this.instance = instance;
		this.server = server;
		this.service = service;
	}

	public void removeNotificationListener (final User user) {
		// do nothing (does not send notifications)
	}

	public void addNotificationListener (final User user) {
		// do nothing (not implemented)
	}

	public synchronized void handleCall (final Object options, final Call call) throws OmeaException {

		final InstanceAdministrator administrator = InstanceAdministrator.getAdministrator (instance);

		try {
			administrator.canStartProcess();
		} catch (final PalioException error) {
			call.say (error);
			return;
		}

		final File file;
		final BufferedOutputStream stream;
		
		try {
			// The upload is spooled to a temporary file so the process can read it later by path,
			// after this call has returned.
			file = File.createTempFile ("PortalFile_", ".zip");
			stream = new BufferedOutputStream (new FileOutputStream (file));
		} catch (final IOException error) {
			call.say (error);
			return;
		}

		// This first confirmation tells the client it may start sending the file bytes.
		call.say (CallParts.CONFIRMATION);

		// On a failed transfer the partial temporary file is removed and the caller gets no
		// further reply.
		if (!UploadFileProtocole.receiveFile (stream, call))
			{
			if (file.exists())
				file.delete();
			return;
			}

		final Object reply = call.listenTo();

		// After the bytes arrive, the client still sends a final word; "CANCELLED" discards the
		// file and echoes the cancellation back.
		if (reply.equals ("CANCELLED"))
			{
			file.delete();
			call.say ("CANCELLED");
			return;
			}

		assert reply.equals (CallParts.CONFIRMATION);

		try {
			// The options object is cast to String[], so callers must send a string array. From
			// here on, the process's finally block owns deletion of the temporary file.
			administrator.startProcess (executeLater ((String[]) options, file.getPath()), call.getAuthorizedUser());
			call.say (CallParts.CONFIRMATION);
		} catch (final PalioException error) {
			// If the process could not be started, nothing else will delete the file, so it is
			// removed here.
			file.delete();
			call.say (error);
		}
	}

	private Thread executeLater (final String [] options, final String pathToZip) {
		try {
			return InstanceAdministrator.getAdministrator (instance).createProcess (new DesignerAdministrationProcess ("Portal file execution: " + pathToZip, server, service) {
				public Object performProcess() throws Throwable {

					// Designer connections are switched off for the duration of the import and
					// restored in the finally block, even when the import fails.
					DesignerServices.manageDesignerConnectable (instance, false);
					
					final SQLConnector palioConnector = (SQLConnector) instance.getPalioConnector();
					try {
						palioConnector.transactionStart();
						// With "delete-all" the reset runs inside the same transaction as the
						// import, so both are committed together.
						if (CollectionUtils.contains (options, "delete-all"))
							PortalResetProcess.doReset (palioConnector, true);
						PortalImportProcess.doImport (DesignerServices.getPalioDesignerServer (instance), pathToZip, options, palioConnector);
						palioConnector.commit();
						PortalImportProcess.clearCache (instance);
					} finally {
						palioConnector.transactionStop();
						DesignerServices.manageDesignerConnectable (instance, true);
						new File (pathToZip).delete(); // the uploaded temporary file is no longer needed
					}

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
		throw (T) thrown;
	}
}
