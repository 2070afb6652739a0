package solvitix;

import javax.swing.SwingUtilities;

import palio.application.util.LocaleSelection;

/**
 * Starts SolviTix: <code>java solvitix.Main [host port instance]</code>. Given a server, it opens
 * a session to that instance at once (the login dialog is shown). Start parameters are system
 * properties (see {@link Globals}).
 */
public class Main {

    public static void main(final String[] args) {
        // The locale is installed before any window is built, so every text uses it.
        LocaleSelection.installSelectedLocale();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Application.init();
                Application.start();
                // With fewer than three arguments no session is opened; a port that is not a
                // number throws here.
                if (args.length >= 3)
                    Application.openSession(args[0], Integer.parseInt(args[1]), args[2]);
            }
        });
    }
}
