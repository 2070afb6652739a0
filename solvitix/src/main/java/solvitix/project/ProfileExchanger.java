package solvitix.project;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import palio.application.Home;

import torn.prefs.Preferences;
import torn.prefs.PreferencesExchanger;
import torn.util.FileFormatException;

/**
 * Keeps the user's profile: the values he put into the global preferences, in the file
 * <code>profile.properties</code> of the application's home.
 */
public class ProfileExchanger {

    public static File getProfileFile() {
        return new File(Home.getDirectory(), "profile.properties");
    }

    /** Puts the saved values into the global preferences (nothing when there is no profile yet). */
    public static void loadProfile() {
        File file = getProfileFile();
        // No file, or a directory of that name, means there is nothing to load.
        if (!file.isFile())
            return;
        try {
            InputStream in = new FileInputStream(file);
            try {
                // Read values go into the global preferences; an unreadable or malformed file is
                // only reported on stderr and startup goes on.
                PreferencesExchanger.getGlobalInstance().loadPreferences(Preferences.getGlobalInstance(), in);
            } finally {
                in.close();
            }
        } catch (IOException ex) {
            System.err.println("Cannot read the profile " + file + ": " + ex);
        } catch (FileFormatException ex) {
            System.err.println("Cannot read the profile " + file + ": " + ex);
        }
    }

    /** Writes the values put into the global preferences. */
    public static void saveProfile() {
        File file = getProfileFile();
        try {
            // The home directory may not exist yet when the first profile is saved.
            file.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(file);
            try {
                PreferencesExchanger.getGlobalInstance().savePreferences(Preferences.getGlobalInstance(), out);
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            // A write failure is only printed; the preferences in memory are not affected.
            System.err.println("Cannot write the profile " + file + ": " + ex);
        }
    }
}
