/*
 * Interns objects so that equal constants share a single instance: the first object seen for a key
 * is stored as its own value and returned for later equal arguments. A shared Swing timer clears
 * the whole map once it fires.
 */
package palio.compiler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Timer;

public class ConstantsCache implements ActionListener {

    private static final Map cache = Collections.synchronizedMap(new HashMap());
    private static final Timer timer = new Timer(60*60*1000, new ConstantsCache());

    public static Object cache(Object obj) {
        if (obj == null) {
            return null;
        }
        // Each use pushes expiry back, so the map is cleared only after a full delay (one hour by
        // default) without calls.
        timer.restart();
        Object o = cache.get(obj);
        if (o != null) {
            return o;
        }
        cache.put(obj, obj);
        return obj;
    }

    public void actionPerformed(ActionEvent e) {
        timer.stop();
        cache.clear();
    }

    public void setTimeout(int seconds) {
        // Although an instance method, this changes the single static timer used by every caller.
        timer.setDelay(1000*seconds);
    }

}
