package solvitix.main;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import solvitix.util.Language;

import palio.application.session.CommonsSession;
import palio.application.session.WorkspaceManager;
import palio.services.designer.PalioMetaData;

import torn.gui.NumericField;
import torn.gui.input.InputDialog;
import torn.gui.input.InputElement;
import torn.omea.framework.core.std.SimplePool;

/**
 *  Hot keys for SolviTix: <ctrl>+<N>, <ctrl>+<M> and <ctrl>+<P> pop up
 *  dialogs that allow to jump directly to an object, a media item or a page.
 *
 */
public class GlobalHotKeys
{
  /**
   *  Installs the global key listener that pops up windows on special
   *  <ctrl>+<_something_> key combinations.
   */
  public static void installFeatures()
  {
    KeyboardFocusManager keys= KeyboardFocusManager.getCurrentKeyboardFocusManager();
    keys.addKeyEventDispatcher(
        new KeyEventDispatcher()
        {
          public boolean dispatchKeyEvent( KeyEvent e )
          {
            // While one of the popups is open, this dispatcher still receives key events. The flag
            // lets them pass through instead of opening a second popup.
            if( !canShowPopup )
              return false;
            CommonsSession session = WorkspaceManager.getActiveSession();
            // With no active session there is nothing to jump into, so the event is left for the
            // focused component.
            if( session==null )
              return false;
            // The flag is restored in the finally block, so an exception thrown by a dialog cannot
            // leave the hot keys disabled for good.
            canShowPopup= false;
            try
            { if( isCtrl(e, 'N') )
              { jumpToObject();
                // Returning true consumes the key, so the focused component never sees the Ctrl+N.
                return true;
              }
              if( isCtrl(e, 'M') )
              { jumpToMedia();
                return true;
              }
              if( isCtrl(e, 'P') )
              { jumpToPage();
                return true;
              }
              return false;
            } finally {
              canShowPopup= true;
            }
          }
        } );
  }

  // True if the global popup can be shown:
  // it is not allowed to wrap one popup with another
  private static boolean canShowPopup= true;


  /**
   *  Retursn <code>true</code> if the event <code>e</code> is a
   *  <code>ctrl</code>+<code>key_</code> key combination.
   */
  private static boolean isCtrl(KeyEvent e, char key_)
  { assert Character.isUpperCase(key_);
    // The modifiers must be exactly Ctrl. Ctrl+Shift+N or Ctrl+Alt+N do not match.
    if (e.getModifiersEx()!=KeyEvent.CTRL_DOWN_MASK)
      return false;
    final int code = e.getKeyCode();
    // The comparison holds for 'A'..'Z', whose virtual key codes equal their upper-case
    // characters. That is the reason for the assert on key_.
    return (code==key_); // the key code of a letter is that of its upper case
  }


  // Pops up the `jump to object` dialog.
  private static void jumpToObject()
  { Long input= (Long)InputDialog.getUserInput(
        MainFrame.getInstance(), Language.getText("popups.jumpToObject"), createLongInput());
    // A null input means the dialog was cancelled or left empty, so there is nothing to jump to.
    if( input == null )
      return;
    Navigation.showItem("OBJECT_MANAGER",
        ((SimplePool)PalioMetaData.getInstance().getPool("objects")).getObjectId(input));
  }

  // Pops up the `jump to media` dialog.
  private static void jumpToMedia()
  { Long input= (Long)InputDialog.getUserInput(MainFrame.getInstance(), Language.getText("popups.jumpToMedia"), createLongInput());
    if( input == null )
      return;
    Navigation.showItem("OBJECT_MANAGER",
        ((SimplePool)PalioMetaData.getInstance().getPool("media")).getObjectId(input));
  }

  // Pops up the `jump to page` dialog.
  private static void jumpToPage()
  { Long input= (Long)InputDialog.getUserInput(MainFrame.getInstance(), Language.getText("popups.jumpToPage"), createLongInput());
    if(input == null)
      return;
    Navigation.showItem("PAGE_MANAGER",
        ((SimplePool)PalioMetaData.getInstance().getPool("pages")).getObjectId(input));
  }

  // Creates an input for popups.
  private static InputElement createLongInput()
  { InputElement numericInput = new InputElement(){
      final NumericField field = new NumericField(Long.class,1);
      @Override public Object getValue(){return field.getValue(false);}
      @Override public void setValue(Object value){field.setValue((Number)value);}
      @Override public Component getComponent(){return field;}
      @Override public void focus(){field.requestFocus();}    };
    // The field starts empty, so no id is suggested.
    numericInput.setValue(null);
    return numericInput;
  }
}
