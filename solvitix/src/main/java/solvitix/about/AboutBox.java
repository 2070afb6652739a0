/*
 * Builds a fixed-size frame with three parts: the application title with an icon in a font one and
 * a half times larger, a text filled in with the version and the Java and OS system properties,
 * and a bar with one OK button.
 */
package solvitix.about;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import solvitix.util.Language;

import palio.application.Home;
import palio.application.gui.Borders;
import palio.application.gui.CommonFrame;
import palio.application.util.Utils;

import torn.gui.GUIUtils;
import torn.util.ResourceManager;

/**
 * The "about" box: the program's name, version and the Java it runs on.
 */
public class AboutBox extends CommonFrame {

    public AboutBox() {
        super(Language.getText("app.about.title"));
        // This comes from the package's manifest entry and is null when no version is recorded
        // there, for example when running from classes outside a jar; the development-version text
        // is then shown.
        String version = AboutBox.class.getPackage().getImplementationVersion();
        JLabel title = new JLabel(Home.getApplicationTitle(), ResourceManager.getIcon("icon/designer16x16.gif"),
                                  SwingConstants.LEFT);
        // For example, a default size of 12 points becomes 18.
        title.setFont(title.getFont().deriveFont(title.getFont().getSize2D() * 1.5f));
        JLabel text = new JLabel(Language.getText("app.about.text",
            version == null ? Language.getText("app.about.development-version") : version,
            System.getProperty("java.version"), System.getProperty("java.vendor"),
            System.getProperty("os.name")));
        JPanel pane = new JPanel(new BorderLayout(0, 10));
        pane.setBorder(Borders.empty8Pixels);
        pane.add(title, BorderLayout.NORTH);
        pane.add(text, BorderLayout.CENTER);
        pane.add(Utils.createMainButtonBar(new Object[] { createOkButton() }), BorderLayout.SOUTH);
        setContentPane(pane);
        setResizable(false);
        // Packing comes before centring because the centring uses the packed size.
        pack();
        GUIUtils.centerOnScreen(this);
    }
}
