/*
 * Serves the admin request that creates a designer user for one Instance. handleCall reads an
 * Object[] whose first entry names the operation and whose next five entries are the user's
 * fields. createUser inserts the row through the instance's SQL connector and then posts an
 * external transaction notice on the designer context, so that context's listeners see the new
 * user.
 */
package palio.services.designer;

import java.sql.Date;
import java.util.Collections;

import palio.Instance;
import palio.PalioException;
import palio.connectors.SQLConnector;
import palio.util.Passwords;

import torn.omea.framework.errors.OmeaException;
import torn.omea.net.Call;
import torn.omea.net.ServiceAgent;
import torn.omea.net.User;
import torn.omea.utils.JavaUtils;

public class PalioAdminUsersServiceAgent implements ServiceAgent
  {
    private final Instance instance;
    private final SQLConnector connector;

    public PalioAdminUsersServiceAgent(final Instance instance)
      {
        this.instance = instance;
        this.connector = (SQLConnector) instance.getPalioConnector();
      }

    /**
     * Notification listeners are accepted and ignored; this agent only answers direct calls.
     */
    public void removeNotificationListener(final User user)
      {
      }

    public void addNotificationListener(final User user)
      {
      }

    public void handleCall(final Object what, final Call whom) throws OmeaException
      {
        final Object[] params = (Object[]) what;
        if ("palio.admin-users.create".equals(params[0]))
          {
            // A PalioException from createUser is sent back as the reply instead of propagating;
            // the five params are cast to String, so a wrong shape fails with ClassCastException.
            try { whom.say(createUser((String) params[1], (String) params[2], (String) params[3], (String) params[4], (String) params[5])); }
            catch (PalioException e) { whom.say(e); }
            return;
          }
        whom.say(new PalioException("Unknown request: " + what));
      }

    private Long createUser(final String login, final String first, final String last, final String password, final String description) throws PalioException
      {
        // The id comes from the sequence and is a Long, so it is written straight into the SQL
        // text while every user-supplied value is bound as a parameter.
        final Long id = connector.getSequence("DS_USERS_S");
        final String q = "insert into ds_users(id, login, first_name, last_name, create_date, password, description, locked) values (" + id + ", ?, ?, ?, ?, ?, ?, 'N')";
        System.out.println(q);
        connector.write(q, new Object[] {login, first, last,
                                         new Date(System.currentTimeMillis()),
                                         JavaUtils.isEmpty(password) ? new byte[0] : Passwords.maskPassword(password, instance),
                                         description});
        // The insert bypasses the designer context, so this external notice naming the new user's
        // id is what lets the context's listeners, such as the cache updater and the
        // authorization-cache clearer, react to it.
        DesignerServices.getPalioDesignerServer(instance).createExternalTransactionNotice(Collections.singleton(PalioMetaData.designerUsers().getObjectId(id)),
                                                                                          null, null).confirmNoticeDelivered();
        return id;
      }
  }
