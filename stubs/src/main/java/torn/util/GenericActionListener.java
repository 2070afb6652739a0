// Stand-in for the maker's absent torn framework, written from the project's calls.
package torn.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import torn.dynamic.MethodInvocation;

/** An ActionListener that calls a no-argument method of a target, e.g. <code>(dialog, "hide")</code>. */
public class GenericActionListener implements ActionListener {

    private final MethodInvocation invocation;

    public GenericActionListener(Object target, String methodName) {
        this.invocation = new MethodInvocation(target, methodName);
    }

    public void actionPerformed(ActionEvent e) {
        invocation.invoke();
    }
}
