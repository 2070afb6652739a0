/*
 * Lets a form jump to an item in another module: hyperlink turns a form label into a link whose
 * click passes a field value to showItem, which opens the module by id and hands it the item.
 */
package solvitix.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import palio.application.util.Navigable;

import torn.gui.form.StandardForm;

/**
 * @see palio.application.util.Navigable
 * @see StandardForm#createLabelAsHyperlink(ActionListener)
 */
public class Navigation {

  public static void showItem(final String moduleName, final Object item)
  {
    final Object module = ModuleManager.openModule(moduleName);
    if (!(module instanceof Navigable))
      throw new IllegalArgumentException("Module not navigable : " + moduleName);
    // Deferred so it runs after events already queued; a module that is not Navigable fails after
    // opening, before anything is queued.
    SwingUtilities.invokeLater(new Runnable() {
      public void run()
      {
        ((Navigable)module).showItem(item);
      }
    });
  }

  public static void hyperlink(final StandardForm form, final String moduleName, final Object fieldId)
  {
    form.createLabelAsHyperlink(new ActionListener() {
      public void actionPerformed(ActionEvent e)
      {
        // The field is read at click time, so the link follows the form's current value.
        Object item = form.getField(fieldId);
        showItem(moduleName, item);
      }
    });
  }

}
