package solvitix.portal;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.util.Messages;
import palio.application.util.MonitoredBackgroundProcess;

import torn.gui.ExtendedAction;
import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.Client;
import torn.omea.net.UploadFileProtocole;
import torn.util.Property;
import torn.util.ResourceManager;

/**
 * Sends a portal file (a zip as PortalExportProcess writes it) chosen by the user to the service
 * <code>palio.portal-files</code> with the import options chosen, which imports it into the instance in
 * a process of its own: its result comes later as a notification of the service (see Session).
 */
public class UploadAndExecutePortalFileAction extends ExtendedAction {

    /** The import options the server reads. */
    private static final String[] OPTIONS = {
        "delete-all", "ignore-media", "ignore-privs", "ignore-roles", "ignore-tasks", "ignore-params"
    };

    private final Session session;
    private final Frame frame;

    public UploadAndExecutePortalFileAction(Session session, Frame frame) {
        super(Language.getText("portal-files.upload"),
              new Property(Action.SHORT_DESCRIPTION, Language.getText("portal-files.upload")),
              new Property(Action.SMALL_ICON, ResourceManager.getIcon("actions/import-from-file.gif")));
        this.session = session;
        this.frame = frame;
    }

    /** Asks for the import options; null when the user cancels. */
    public static String[] chooseOptions(Component parent) {
        // One column with one row per option; box i stands for OPTIONS[i].
        JPanel pane = new JPanel(new GridLayout(0, 1));
        JCheckBox[] boxes = new JCheckBox[OPTIONS.length];
        for (int i = 0; i < OPTIONS.length; i++)
            pane.add(boxes[i] = new JCheckBox(Language.getText("portal-files.option." + OPTIONS[i])));
        // Cancelling or closing the dialog gives null, which differs from an empty array (no
        // option ticked).
        if (JOptionPane.showConfirmDialog(parent, pane, Language.getText("portal-files.options"),
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
            return null;
        List<String> chosen = new ArrayList<String>();
        for (int i = 0; i < OPTIONS.length; i++)
            if (boxes[i].isSelected())
                chosen.add(OPTIONS[i]);
        // Chosen options keep the order of OPTIONS.
        return chosen.toArray(new String[chosen.size()]);
    }

    public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter(Language.getText("portal-files.zip-files"), "zip"));
        if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION)
            return;
        final File file = chooser.getSelectedFile();
        // Options are asked only after a file is picked, so cancelling either step sends nothing.
        final String[] options = chooseOptions(frame);
        if (options == null)
            return;
        // Runs off the event thread; failures are reported as a message because nothing waits on
        // this action.
        new MonitoredBackgroundProcess("Portal file upload", true, frame, Language.getText("portal-files.uploading")) {
            public void performProcess() {
                try {
                    upload(file, options, this);
                } catch (OmeaException | IOException ex) {
                    Messages.showErrorMessage(Language.getText("portal-files.upload-failed"), ex);
                }
            }
        }.start();
    }

    /**
     * The call: the options, the service's confirmation, the file by the upload protocol, then the
     * confirmation (or "CANCELLED" when the process was cancelled meanwhile) answered in kind.
     */
    private void upload(File file, String[] options, MonitoredBackgroundProcess process) throws OmeaException, IOException {
        Client client = session.getConnection();
        // The options travel as the arguments of the call itself.
        Call call = client.openCall("palio.portal-files", options);
        try {
            // The service must confirm before any byte of the file is sent.
            expectConfirmation(call.listenTo());
            UploadFileProtocole.sendFile(new FileInputStream(file), call);
            // A cancel during the transfer does not stop it: the whole file is sent, then
            // CANCELLED is said in place of the confirmation.
            call.say(process.isCanceled() ? "CANCELLED" : CallParts.CONFIRMATION);
            // This answer ends the call; the import's outcome comes later through the portal-files
            // notification.
            expectConfirmation(call.listenTo());
        } finally {
            // Closed on every path, including an error answer thrown by expectConfirmation.
            call.close();
        }
    }

    /**
     * A Throwable from the service is rethrown wrapped; CONFIRMATION and CANCELLED are the only
     * accepted answers.
     */
    private static void expectConfirmation(Object answer) throws OmeaException {
        if (answer instanceof Throwable)
            throw new OmeaException((Throwable) answer);
        if (!CallParts.CONFIRMATION.equals(answer) && !"CANCELLED".equals(answer))
            throw new OmeaException("Unexpected answer of palio.portal-files: " + answer);
    }
}
