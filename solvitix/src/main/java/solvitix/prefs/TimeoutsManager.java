/*
 * Supplies connection timeouts from the global configuration in place of the library defaults, and
 * builds the preferences page where the user edits them. Each getter reads its key again on every
 * call, so a value changed in the preferences is used at the next read. The editor writes the same
 * keys the getters read.
 */
package solvitix.prefs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

import solvitix.util.Language;

import palio.application.Home;
import palio.application.config.CommonPreferences;
import palio.application.gui.Borders;

import torn.omea.net.DefaultTimeouts;

/**
 * The timeouts of the connections to servers, set by the user in the common preferences (global
 * configuration <code>timeouts.connect</code>, <code>timeouts.call</code>, <code>timeouts.reconnect</code>,
 * in milliseconds); unset or unreadable values are the defaults.
 */
public class TimeoutsManager extends DefaultTimeouts {

    private static final TimeoutsManager instance = new TimeoutsManager();

    public static TimeoutsManager getInstance() {
        return instance;
    }

    /**
     * Order matters: connect, call, reconnect. The three getters pick their key by position, and
     * the editor pairs each key with the default at the same index.
     */
    private static final String[] KEYS = { "timeouts.connect", "timeouts.call", "timeouts.reconnect" };

    private int value(String key, int defaultValue) {
        String text = Home.getGlobalConfiguration().get(key);
        try {
            // Surrounding spaces are ignored and a negative number becomes 0, so " -5 " gives 0.
            // Text such as "10s" throws, and the default is used instead.
            return text == null ? defaultValue : Math.max(0, Integer.parseInt(text.trim()));
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    public int getConnectTimeout() {
        return value(KEYS[0], super.getConnectTimeout());
    }

    public int getCallTimeout() {
        return value(KEYS[1], super.getCallTimeout());
    }

    public int getReconnectDelay() {
        return value(KEYS[2], super.getReconnectDelay());
    }

    public CommonPreferences.AbstractConfigurationEditor createConfigurationEditor() {
        return new CommonPreferences.AbstractConfigurationEditor() {
            public String getName() {
                return Language.getText("prefs.timeouts.title");
            }

            protected Component createPane() {
                // New DefaultTimeouts objects give the library's own values rather than this
                // class's configured ones, and these are shown as each field's default.
                int[] defaults = { new DefaultTimeouts().getConnectTimeout(), new DefaultTimeouts().getCallTimeout(),
                                   new DefaultTimeouts().getReconnectDelay() };
                // There are two rows per key, a label and its text field, so six rows in all.
                // Placing the grid at NORTH of the outer panel keeps it at its preferred height.
                JPanel pane = new JPanel(new GridLayout(KEYS.length * 2, 1, 0, 2));
                pane.setBorder(Borders.empty6Pixels);
                for (int i = 0; i < KEYS.length; i++) {
                    pane.add(new JLabel(Language.getText("prefs." + KEYS[i])));
                    pane.add(CommonPreferences.textField(KEYS[i], String.valueOf(defaults[i])));
                }
                JPanel top = new JPanel(new BorderLayout());
                top.add(pane, BorderLayout.NORTH);
                return top;
            }
        };
    }
}
