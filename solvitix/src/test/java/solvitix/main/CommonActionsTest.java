/*
 * Drives the application's common menus through the shared client fixture. The first
 * application-menu item opens the log frame, whose Report button passes the selected record's HTML
 * report to a browser command. A SEVERE record logged on another thread must reach the user as an
 * Error dialog. The first help-menu item opens the About box. ClientFixture.start() in the
 * @BeforeAll hook runs before any test, and the tests touch Swing components only through onEdt.
 */
package solvitix.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solvitix.ClientFixture.answer;
import static solvitix.ClientFixture.click;
import static solvitix.ClientFixture.components;
import static solvitix.ClientFixture.isShowing;
import static solvitix.ClientFixture.onEdt;
import static solvitix.ClientFixture.pause;
import static solvitix.ClientFixture.window;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import palio.application.Home;
import palio.application.log.Reports;
import palio.application.util.BrowserLauncher;

import solvitix.ClientFixture;
import solvitix.util.DesignerLogger;
import solvitix.util.Language;

class CommonActionsTest {

    @BeforeAll
    static void start() {
        ClientFixture.start();
    }

    @Test
    void logFrameShowsTheRecordsAndOpensTheirHtmlReport() throws Exception {
        // The browser command is replaced by a shell script that writes its first argument, the
        // URL, into the file opened, so the test can read what would have been opened; the script
        // runs under /bin/sh.
        File opened = new File(ClientFixture.DIR, "opened-url");
        File browser = new File(ClientFixture.DIR, "browser.sh");
        Files.write(browser.toPath(), ("#!/bin/sh\necho \"$1\" > " + opened + "\n").getBytes(StandardCharsets.UTF_8));
        assertTrue(browser.setExecutable(true));
        Home.getGlobalConfiguration().put(BrowserLauncher.COMMAND_KEY, browser.getPath());

        // The record carries the report as its parameter, and its message is the localized
        // background-success text for object 77, which the tree label is checked against below.
        DesignerLogger.getLogger("solvitix.services.executor").log(Level.INFO,
            Language.getText("objects.executor.successful-background", "77"),
            Reports.createStaticReport("<p>the output of object 77</p>"));
        onEdt(() -> { CommonActions.createAppMenu().getItem(0).doClick(); return null; });
        Window frame = window("Error and message log");
        JTree viewer = components(frame, JTree.class).get(0);
        assertTrue(onEdt(() -> viewer.getModel().getChild(viewer.getModel().getRoot(), 0).toString())
            .endsWith("Background execution of object 77 finished"));
        AbstractButton report = onEdt(() -> components(frame, AbstractButton.class).stream()
            .filter(b -> "Report...".equals(b.getText())).findFirst().get());
        // With no record selected the Report button stays disabled; selecting the root's first
        // child, the record just logged, must enable it.
        assertFalse(onEdt(report::isEnabled));
        onEdt(() -> { viewer.setSelectionPath(new TreePath(new Object[] { viewer.getModel().getRoot(),
            viewer.getModel().getChild(viewer.getModel().getRoot(), 0) })); return null; });
        assertTrue(onEdt(report::isEnabled));
        onEdt(() -> { report.doClick(); return null; });
        // Polls up to 50 times at 100 ms, about 5 s, because the script runs as a separate process
        // and may write the file after doClick returns.
        for (int i = 0; i < 50 && !opened.isFile(); i++)
            pause(100);
        String url = new String(Files.readAllBytes(opened.toPath()), StandardCharsets.UTF_8).trim();
        // new File(URI) accepts only a file URI, so the report is read back from disk and must
        // contain the HTML given to createStaticReport.
        String html = new String(Files.readAllBytes(new File(new java.net.URI(url)).toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("<p>the output of object 77</p>"), html);
        onEdt(() -> { ((palio.application.gui.CommonFrame) frame).close(); return null; });
    }

    @Test
    void severeRecordsAreShownToTheUser() {
        // Logs from a plain thread rather than the event thread; answer then takes the Error
        // dialog's message and dismisses it with OK, and the message must hold the key's resolved
        // text and the exception's message.
        Thread logging = new Thread(() -> DesignerLogger.getLogger("solvitix.session")
            .log(Level.SEVERE, "cannot-start-session", new java.io.IOException("refused")));
        logging.start();
        String message = answer("Error", "OK");
        assertTrue(message.startsWith("Cannot start the session"), message);
        assertTrue(message.contains("refused"), message);
    }

    @Test
    void aboutBoxShowsTheVersionAndCloses() {
        onEdt(() -> { CommonActions.createHelpMenu().getItem(0).doClick(); return null; });
        Window about = window("About SolviTix");
        // The About box's second label holds the text that must name the running JVM's
        // java.version.
        String text = onEdt(() -> components(about, JLabel.class).get(1).getText());
        assertTrue(text.contains("Java " + System.getProperty("java.version")), text);
        click(about, "OK");
        // Waits up to 20 × 100 ms, about 2 s, for the box to close before asserting that it is
        // gone.
        for (int i = 0; i < 20 && isShowing("About SolviTix"); i++)
            pause(100);
        assertEquals(false, isShowing("About SolviTix"));
    }
}
