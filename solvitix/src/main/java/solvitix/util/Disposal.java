/*
 * Wraps release steps as torn.util.Disposable objects so a caller can keep them and run them
 * later. Each factory captures its arguments in an anonymous class, and nothing happens until
 * dispose is called. Every factory but genericDisposal undoes a listener registration, so the
 * listener and the target passed in must be the ones that were registered.
 */
package solvitix.util;

import javax.swing.JComponent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeListener;

import palio.application.session.WorkspaceListener;
import palio.application.session.WorkspaceManager;

import torn.editor.context.EditContext;
import torn.prefs.PreferenceChangeListener;
import torn.prefs.Preferences;
import torn.util.Disposable;
import torn.util.Disposables;

/**
 * Disposables that release things: dispose an object, or remove a listener.
 */
public class Disposal {

    /** Calls the object's <code>dispose()</code> (a Disposable, or any object with such a public method). */
    public static Disposable genericDisposal(final Object object) {
        return new Disposable() {
            public void dispose() {
                // A fresh Disposables holding only this object is used so its handling covers both
                // a Disposable and any object with a public dispose method.
                Disposables disposables = new Disposables();
                disposables.add(object);
                disposables.disposeAll();
            }
        };
    }

    /** Removes the listener of the key (of the whole node when the key is null). */
    public static Disposable preferenceChangeListenerDisposal(final Preferences node, final String key,
                                                              final PreferenceChangeListener listener) {
        return new Disposable() {
            public void dispose() {
                // A null key stands for a listener registered on the whole node, so the node-wide
                // removal is used for it and the keyed removal otherwise.
                if (key == null)
                    node.removePreferenceChangeListener(listener);
                else
                    node.removePreferenceChangeListener(key, listener);
            }
        };
    }

    public static Disposable modificationStateListenerDisposal(final EditContext context, final ChangeListener listener) {
        return new Disposable() {
            public void dispose() {
                context.removeModificationStateListener(listener);
            }
        };
    }

    public static Disposable contextListenerDisposal(final WorkspaceListener listener) {
        return new Disposable() {
            public void dispose() {
                // The listener is removed from the static WorkspaceManager, so no workspace object
                // needs to be held.
                WorkspaceManager.removeWorkspaceListener(listener);
            }
        };
    }

    public static Disposable ancestorListenerDisposal(final JComponent component, final AncestorListener listener) {
        return new Disposable() {
            public void dispose() {
                component.removeAncestorListener(listener);
            }
        };
    }
}
