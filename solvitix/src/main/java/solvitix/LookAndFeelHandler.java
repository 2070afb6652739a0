package solvitix;

import javax.swing.UIManager;

import palio.application.util.Messages;

import torn.prefs.PreferenceChangeEvent;
import torn.prefs.PreferenceChangeListener;
import torn.prefs.Preferences;

/**
 * Applies the look and feel chosen in the preference <code>/gui/general/look-and-feel</code> (the name
 * of an installed look and feel; none keeps the default one), at start and whenever it changes.
 */
public class LookAndFeelHandler {

    public static final String LOOK_AND_FEEL = "look-and-feel";

    public static void installLookAndFeel() {
        final Preferences general = Preferences.getGlobalInstance().node("/gui/general");
        // Applied once at start, then again on each change of the key.
        apply((String) general.get(LOOK_AND_FEEL));
        general.addPreferenceChangeListener(LOOK_AND_FEEL, new PreferenceChangeListener() {
            public void preferenceChange(PreferenceChangeEvent e) {
                apply((String) general.get(LOOK_AND_FEEL));
            }
        });
    }

    private static void apply(String name) {
        // No name keeps the look and feel already in use.
        if (name == null || name.length() == 0)
            return;
        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
            if (info.getName().equals(name)) {
                // The class names are compared, so an unchanged choice does not reinstall the same
                // look and feel.
                if (!info.getClassName().equals(UIManager.getLookAndFeel().getClass().getName())) {
                    try {
                        UIManager.setLookAndFeel(info.getClassName());
                    } catch (Exception ex) {
                        // A failure is shown to the user and the start continues.
                        Messages.showErrorMessage(ex);
                    }
                }
                // Only the first installed look and feel with the name counts; an unknown name
                // changes nothing.
                return;
            }
        }
    }
}
