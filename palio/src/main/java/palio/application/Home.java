package palio.application;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Properties;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import palio.application.config.gui.Control;

import torn.gui.GUIUtils;
import torn.util.FormatHandler;

/**
 * The user's home of the application: a directory (<code>~/.solvitix</code>, or the system property
 * <code>palio.application.home</code>) holding the global configuration, a set of named values that
 * controls and window places are connected to. {@link #saveAll()} writes it.
 */
public class Home {

	public static final String HOME_PROPERTY = "palio.application.home";

	private static final String CONFIGURATION_FILE = "configuration.properties";

	private static Configuration globalConfiguration;

	public static String getApplicationTitle() {
		return "SolviTix";
	}

	public static File getDirectory() {
		String home = System.getProperty(HOME_PROPERTY);
		// The system property wins over the default "~/.solvitix".
		return home != null ? new File(home) : new File(System.getProperty("user.home"), ".solvitix");
	}

	/**
	 * The configuration is loaded once and shared. A missing file gives an empty one; a read error
	 * is printed, not thrown, and also gives whatever was read.
	 */
	public static synchronized Configuration getGlobalConfiguration() {
		if (globalConfiguration == null) {
			Properties values = new Properties();
			File file = new File(getDirectory(), CONFIGURATION_FILE);
			if (file.isFile()) {
				try {
					InputStream in = new FileInputStream(file);
					try {
						values.load(in);
					} finally {
						in.close();
					}
				} catch (IOException ex) {
					System.err.println("Cannot read " + file + ": " + ex);
				}
			}
			globalConfiguration = new Configuration(values);
		}
		return globalConfiguration;
	}

	/** Writes the global configuration to the home directory. */
	public static synchronized void saveAll() {
		// If the configuration was never loaded, nothing is written, so an existing file is never
		// replaced by empty values.
		if (globalConfiguration == null)
			return;
		File directory = getDirectory();
		try {
			// The result of mkdirs is ignored; a directory that cannot be made shows up as the
			// IOException from the stream.
			directory.mkdirs();
			OutputStream out = new FileOutputStream(new File(directory, CONFIGURATION_FILE));
			try {
				globalConfiguration.values.store(out, "global configuration");
			} finally {
				out.close();
			}
		} catch (IOException ex) {
			System.err.println("Cannot write the configuration to " + directory + ": " + ex);
		}
	}

	/** Named text values; controls and windows connected to a name keep their value in it. */
	public static class Configuration {
		private final Properties values;

		Configuration(Properties values) {
			this.values = values;
		}

		public synchronized String get(String key) {
			return values.getProperty(key);
		}

		public synchronized void put(String key, String value) {
			// A null value removes the key, so it is absent from the file after saveAll.
			if (value == null)
				values.remove(key);
			else
				values.setProperty(key, value);
		}

		/** Shows the kept value (or <code>defValue</code>) in the control and keeps what the user sets. */
		public void connect(final Control control, final String key, final FormatHandler format, Object defValue) {
			Object value = defValue;
			String text = get(key);
			if (text != null) {
				try {
					// A value that cannot be parsed leaves defValue in the control.
					value = format.parse(text);
				} catch (ParseException ex) {
					// an unreadable value gives way to the default
				}
			}
			control.setValue(value);
			control.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					Object newValue = control.getValue();
					// Every change goes into the values at once; it reaches the file only with
					// saveAll.
					put(key, newValue == null ? null : format.format(newValue));
				}
			});
		}

		/**
		 * Places the window where it was last (<code>key</code>.bounds), or packs and centers it the
		 * first time, and keeps its place when it is moved or resized.
		 */
		public void connect(final Window window, final String key) {
			// Bounds are kept as "x,y,width,height", for example "100,50,640,480".
			Rectangle bounds = parseBounds(get(key + ".bounds"));
			if (bounds != null) {
				window.setBounds(bounds);
			} else {
				window.pack();
				GUIUtils.centerOnScreen(window);
			}
			window.addComponentListener(new ComponentAdapter() {
				public void componentMoved(ComponentEvent e) {
					keep();
				}

				public void componentResized(ComponentEvent e) {
					keep();
				}

				private void keep() {
					Rectangle r = window.getBounds();
					put(key + ".bounds", r.x + "," + r.y + "," + r.width + "," + r.height);
				}
			});
		}

		private static Rectangle parseBounds(String text) {
			if (text == null)
				return null;
			String[] parts = text.split(",");
			try {
				Rectangle r = new Rectangle(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
					Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
				// A zero or negative size gives null, so the window is packed and centered
				// instead.
				return r.width > 0 && r.height > 0 ? r : null;
			} catch (RuntimeException ex) {
				return null;
			}
		}
	}
}
