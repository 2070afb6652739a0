/*
 * Opens a URL in a browser, preferring a command from the global configuration over the Java
 * desktop's browse support; the check, the launch and the preferences editor all use the same
 * configuration key.
 */
package palio.application.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import javax.swing.JLabel;
import javax.swing.JPanel;

import palio.application.Home;
import palio.application.config.CommonPreferences;
import palio.application.gui.Borders;

/**
 * Opens URLs in a web browser: the browser command configured by the user (global configuration
 * <code>browser.command</code>), or else the desktop's browser.
 */
public class BrowserLauncher {

	public static final String COMMAND_KEY = "browser.command";

	private static String command() {
		String command = Home.getGlobalConfiguration().get(COMMAND_KEY);
		// A blank value counts as unset, and a set one is trimmed, so "  mybrowser " runs as
		// "mybrowser".
		return command == null || command.trim().length() == 0 ? null : command.trim();
	}

	private static boolean desktopBrowser() {
		return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE);
	}

	/** True when a browser can be started; otherwise tells the user to configure one. */
	public static boolean checkBrowserConfigured(Component parent) {
		// Either launcher is enough; the warning appears only when neither exists.
		if (command() != null || desktopBrowser())
			return true;
		Messages.showWarningMessage(parent, CommonsLanguage.getText("browser.not-configured"));
		return false;
	}

	public static void openURL(String url) throws IOException {
		String command = command();
		// The configured command wins over the desktop; it runs as one program name with the URL
		// as its only argument, so options written into the command string are not split off.
		if (command != null)
			new ProcessBuilder(command, url).start();
		else if (desktopBrowser())
			Desktop.getDesktop().browse(URI.create(url));
		else
			throw new IOException(CommonsLanguage.getText("browser.not-configured"));
	}

	public static CommonPreferences.AbstractConfigurationEditor createConfigurationEditor() {
		return new CommonPreferences.AbstractConfigurationEditor() {
			public String getName() {
				return CommonsLanguage.getText("browser.title");
			}

			protected Component createPane() {
				JPanel pane = new JPanel(new BorderLayout(0, 4));
				pane.setBorder(Borders.empty6Pixels);
				pane.add(new JLabel(CommonsLanguage.getText("browser.command")), BorderLayout.NORTH);
				pane.add(CommonPreferences.fileChoose(COMMAND_KEY, "", true), BorderLayout.CENTER);
				return pane;
			}
		};
	}
}
