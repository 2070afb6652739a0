/*
 * Panel holding the compile and execute tools for an edited object. Two bottom tabs hold a
 * compilations pane and an execution pane, built from the same session, edit context and root
 * editor. A vertical toolbar on the left fires three actions, and each one calls one of the public
 * methods below, which pass the work to a pane.
 */
package solvitix.editor;

import java.awt.BorderLayout;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import solvitix.project.Session;
import solvitix.util.Language;

import palio.application.gui.Swing;

import torn.dynamic.MethodInvocation;
import torn.editor.context.EditContext;
import torn.gui.GenericAction;
import torn.omea.gui.selectors.Selector;
import torn.util.Property;
import torn.util.ResourceManager;

public class ServerFeatures extends JPanel {

    private final JTabbedPane tabs;
    private final PalioCompilationsPane compilator;
    private final PalioExecutionPane executor;

    public ServerFeatures(
        ObjectContentEditor.TextEditor rootEditorWrapper,
        Session context,
        Selector objectSelector,
        EditContext editContext
    ) {
        super(new BorderLayout());
        tabs = new JTabbedPane(JTabbedPane.BOTTOM);
        tabs.add(
            Language.getText("objects.compiler.title"),
            compilator = new PalioCompilationsPane(context, objectSelector, editContext, rootEditorWrapper)
        );
        tabs.add(
            Language.getText("objects.executor.title"),
            executor = new PalioExecutionPane(context, editContext, rootEditorWrapper)
        );

        // The action fields are declared after the constructor but are set before its body runs,
        // because Java runs field initializers right after super(). That is why they are not null
        // here.
        JToolBar bar = Swing.createToolBar(new Object[] { action_compile, action_execute, action_executeBackground });
        bar.setFloatable(false);
        bar.setOrientation(SwingConstants.VERTICAL);
        add(bar, BorderLayout.WEST);
        add(tabs, BorderLayout.CENTER);
    }

    /**
     * Ctrl+D calls compile(). MethodInvocation names the method by string, so if compile is
     * renamed this string must be changed too.
     */
    private final Action action_compile =
        new GenericAction(
            Language.getText("objects.compiler.compile"),
            new Property("ShortDescription", Language.getText("objects.compiler.compile-description")),
            new Property("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK)),
            new Property("SmallIcon", ResourceManager.getIcon("cool/refresh.gif")),
            new MethodInvocation(this, "compile")
        );

    /**
     * Ctrl+E calls execute(), which is also named by string.
     */
    private final Action action_execute =
        new GenericAction(
            Language.getText("objects.executor.execute"),
            new Property("ShortDescription", Language.getText("objects.executor.execute-description")),
            new Property("AcceleratorKey", KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_DOWN_MASK)),
            new Property("SmallIcon", ResourceManager.getIcon("small/gearwheel.gif")),
            new MethodInvocation(this, "execute")
        );

    /**
     * This action has no accelerator key and only calls executeBackground().
     */
    private final Action action_executeBackground =
        new GenericAction(
            Language.getText("objects.executor.execute-background"),
            new Property("ShortDescription", Language.getText("objects.executor.execute-background-description")),
            new Property("SmallIcon", ResourceManager.getIcon("small/gearwheel.gif")),
            new MethodInvocation(this, "executeBackground")
        );

    public void compile() {
        // Selects the compiler tab before compiling, so the results appear in the visible pane.
        tabs.setSelectedComponent(compilator);
        compilator.compile();
    }

    public void execute() {
        tabs.setSelectedComponent(executor);
        executor.execute();
    }

    /**
     * Unlike execute, this does not switch tabs, so the current tab stays in view.
     */
    public void executeBackground() {
        executor.executeBackground();
    }

}
