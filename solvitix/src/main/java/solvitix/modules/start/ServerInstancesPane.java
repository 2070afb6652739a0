/*
 * Builds once, lazily, a static panel with a host, port, instance and login form and a connect
 * button, prefilled from the global configuration. Connecting validates the form and requires
 * host, instance and port. It then writes the four values back into the configuration so they are
 * offered again and starts logon with a session source built from them. The form and pane are
 * static and shared, so connect must only run after getPane has built them.
 */
package solvitix.modules.start;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;

import solvitix.Application;
import solvitix.util.Language;

import palio.application.Home;
import palio.application.gui.Borders;
import palio.application.session.DefaultSessionSource;
import palio.application.util.Messages;

import torn.gui.ExtendedAction;
import torn.gui.form.StandardForm;
import torn.util.NumberRange;
import torn.util.Property;
import torn.util.ResourceManager;
import torn.util.ValidationException;

/**
 * Panel for connecting to a server instance: the host, the port (5465 by default), the instance
 * and optionally the login. The values of the last connection are offered again.
 */
public class ServerInstancesPane {

    public static final int DEFAULT_PORT = 5465;

    /**
     * Created on the first getPane call; null until then.
     */
    private static Component pane;

    private static StandardForm form;

    /**
     * Returning the panel of the server, port and instance to connect to.
     */
    public static Component getPane() {
        if (pane==null) initialize();

        return pane;
    }

    private static void initialize() {
        form = new StandardForm();
        form.addStringField("host", Language.getText("sessions.servers.host"));
        // The port is accepted only in the range 1 to 65535.
        form.addNumericField("port", Language.getText("sessions.servers.port"), Integer.class, new NumberRange(1, 65535), 0);
        form.addStringField("instance", Language.getText("sessions.servers.instance"));
        form.addStringField("login", Language.getText("sessions.servers.login"));

        Home.Configuration configuration = Home.getGlobalConfiguration();
        // A missing host falls back to "localhost" and a missing port to DEFAULT_PORT, so a fresh
        // configuration shows localhost and 5465.
        form.setField("host", value(configuration.get("application.server.host"), "localhost"));
        form.setField("port", Integer.valueOf(value(configuration.get("application.server.port"), String.valueOf(DEFAULT_PORT))));
        // Instance and login are taken from the configuration as they are, null if absent.
        form.setField("instance", configuration.get("application.server.instance"));
        form.setField("login", configuration.get("application.server.login"));

        Action connect = new ExtendedAction(Language.getText("sessions.servers.connect"),
                                            new Property("SmallIcon", ResourceManager.getIcon("small/plug.gif"))) {
            public void actionPerformed(ActionEvent e) {
                connect();
            }
        };

        JPanel buttons = new JPanel(new BorderLayout());
          buttons.add(new JButton(connect), BorderLayout.EAST);

        JPanel panel = new JPanel(new BorderLayout(0, 6));
          panel.add(form.getPane(), BorderLayout.NORTH);
          panel.add(buttons, BorderLayout.SOUTH);
          panel.setBorder(Borders.empty6Pixels);

        pane = panel;
    }

    /**
     * Starts logging on to the instance given in the form.
     */
    static void connect() {
        try {
            form.validateContents();
        } catch (ValidationException ex) {
            Messages.showWarningMessage(pane, ex.getMessage());
            return;
        }
        String host = text("host");
        String instance = text("instance");
        Integer port = (Integer) form.getField("port");
        // Blank values count as missing because text returns null for them, so a host of "   "
        // stops here with the incomplete warning.
        if (host == null || instance == null || port == null) {
            Messages.showWarningMessage(pane, Language.getText("sessions.servers.incomplete"));
            return;
        }
        String login = text("login");

        Home.Configuration configuration = Home.getGlobalConfiguration();
        configuration.put("application.server.host", host);
        configuration.put("application.server.port", port.toString());
        configuration.put("application.server.instance", instance);
        // The login is optional and may be null here; it is stored as it is.
        configuration.put("application.server.login", login);

        // No password is passed; only the login, host, port and instance come from the form.
        Application.startLogon(new DefaultSessionSource(login, null, host, port.intValue(), instance));
    }

    private static String text(String field) {
        Object value = form.getField(field);
        // Trims the value; for example "  web1 " gives "web1" and "  " gives null.
        return value == null || value.toString().trim().length() == 0 ? null : value.toString().trim();
    }

    private static String value(String value, String defaultValue) {
        return value == null ? defaultValue : value;
    }

}
