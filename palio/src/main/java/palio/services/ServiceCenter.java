/*
 * Answers palio.commons calls for one instance. handleCall takes the request name from the first
 * element of the parameter array. For COMMONS_PASSWD, it changes a designer's password and
 * confirms; any other name, or any PalioException, is sent back through call.say. changePassword
 * checks the caller's rights and verifies the old password against DS_USERS. It then writes the
 * masked new one and notifies the instance's designer server.
 */
package palio.services;

import java.util.Collections;

import palio.Instance;
import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.services.designer.DesignerServices;
import palio.services.designer.PalioMetaData;
import palio.services.users.AdminUser;
import palio.services.users.DesignerUser;
import palio.services.users.PalioUser;
import palio.util.Passwords;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.CallParts;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;
import torn.omea.utils.JavaUtils;

/**
 * The service "palio.commons" of one instance: operations every logged user may call.
 * <p>
 * {@link #COMMONS_PASSWD}: <code>{COMMONS_PASSWD, PalioUser target, String oldPassword, String newPassword}</code>
 * sets the password of the designer user <code>target</code> (by login). A designer changes only his own
 * password and gives the old one, which is checked; an administrator may give null as the old password.
 */
public class ServiceCenter implements ServiceAgent {
    public static final String COMMONS_PASSWD = "palio.commons.passwd";

    private final Instance instance;

    public ServiceCenter(Instance instance) {
        this.instance = instance;
    }

    public void removeNotificationListener(User user) {
        // does not send notifications
    }

    public void addNotificationListener(User user) {
        // does not send notifications
    }

    public void handleCall(Object what, Call call) throws OmeaException {
        final Object[] params = (Object[]) what;
        try {
            if (COMMONS_PASSWD.equals(params[0])) {
                changePassword(call.getAuthorizedUser(), (PalioUser) params[1], (String) params[2], (String) params[3]);
                call.say(CallParts.CONFIRMATION);
                return;
            }
            throw new PalioException("Unknown request: " + params[0]);
        }
        catch (PalioException e) {
            // Errors are reported to the caller rather than thrown, so handleCall returns normally
            // after a failed request.
            call.say(e);
        }
    }

    private void changePassword(User caller, PalioUser target, String oldPassword, String newPassword) throws PalioException {
        // A designer needs both a matching login and the old password, while an AdminUser skips
        // both checks.
        if (caller instanceof DesignerUser) {
            if (!((DesignerUser) caller).getLogin().equals(target.getLogin()))
                throw new PalioException("A designer may change only his own password");
            if (oldPassword == null)
                throw new PalioException("The old password is required");
        }
        else if (!(caller instanceof AdminUser))
            throw new PalioException("Operation not associated with logged designer user");

        final SQLConnector connector = (SQLConnector) instance.getPalioConnector();
        final Object[] row = connector.readLine("select ID, PASSWORD from DS_USERS where LOGIN = ?", new Object[] {target.getLogin()});
        if (row == null)
            throw new PalioException("There is no designer user " + target.getLogin());
        // The old password is checked whenever one is given, including when an administrator
        // chooses to give it.
        if (oldPassword != null && !Passwords.testPassword((byte[]) row[1], oldPassword, instance))
            throw new PalioException("Wrong old password");
        // When JavaUtils.isEmpty holds for the new password, a zero-length array is stored instead
        // of a masked value.
        final byte[] password = JavaUtils.isEmpty(newPassword) ? new byte[0] : Passwords.maskPassword(newPassword, instance);

        final Long id = (Long) row[0];
        connector.write("update DS_USERS set PASSWORD = ? where ID = ?", new Object[] {password, id});
        // The update goes straight through the connector, so a notice carrying this user's
        // designer object id is created and confirmed on the instance's designer server.
        DesignerServices.getPalioDesignerServer(instance).createExternalTransactionNotice(null,
            Collections.singleton(PalioMetaData.designerUsers().getObjectId(id)), null).confirmNoticeDelivered();
    }
}
