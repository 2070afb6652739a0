package solvitix.main;

import palio.application.gui.CommonFrame;

/**
 *  This is an <i>abstract</i> class for a GUI environment for designer modules.
 *
 *@see         solvitix.main.ModuleManager
 *@hidden
 */
public abstract class GUIEnvironment
{
  /**
   *  Opens the specified administration module.
   *
   *@param  module  The module to open.
   */
  public abstract void openModule( Module module, boolean initial_module );


  /**
   *  Closes the specified module.
   *
   *@param  module  The module to close.
   */
  public abstract void closeModule( Module module );


  /**
   *  For a given module it returns the frame that contains this module (or
   *  <code>null</code> ).
   *
   *@param  module  The module.
   *@return         The module frame.
   */
  public abstract CommonFrame getFrameForModule( Module module );
}
