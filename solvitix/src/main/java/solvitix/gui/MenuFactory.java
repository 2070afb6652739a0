package solvitix.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import palio.application.gui.Borders;
import palio.application.gui.Swing;

import torn.gui.ButtonPane;
import torn.gui.GUIUtils;
import torn.gui.SlidePane;
import torn.omea.gui.ComponentFactory;
import torn.omea.gui.models.lists.ObjectListModel;
import torn.omea.gui.selectors.ListSelector;
import torn.omea.gui.selectors.Selector;
import torn.omea.gui.selectors.TableSelector;
import torn.omea.gui.selectors.TreeSelector;

/**
 *  A utilities for creating selectors.
 *
 *@hidden
 */
public class MenuFactory
{
  /**
   *  Dodaje dodatkowa toolbar.
   *
   *@param  menu     Selektor.
   *@param  toolBar  ToolBar.
   *@return          Zmieniony selektor.
   */
  private static Selector appendTopComponent( Selector menu, Component toolBar )
  {
    // The toolbar sits above the selector's own pane, which fills the rest of the new panel.
    JPanel pane= new JPanel( new BorderLayout() );
    pane.add( toolBar, BorderLayout.NORTH );
    pane.add( menu.getPane(), BorderLayout.CENTER );
    // Callers should keep the returned selector, since its pane is the wrapper built here.
    return ComponentFactory.replaceSelectorPane(menu, pane );
  }


  /**
   *  Appends a top menu that has small rows.
   *
   *@param  selector  A selector.
   *@param  text      Additional text for this menu (can be <code>null</code> ).
   *@param  left      The command menu bar (can be <code>null</code> ).
   *@param  right     The command menu bar (can be <code>null</code> ).
   *@return           The resulting selector.
   */
  public static Selector appendSmallTopMenu(
      Selector selector, String text, Object[] left, Object[] right )
  {
    final JPanel menu= new JPanel( new BorderLayout() );
    // Either side bar may be null; the centered label then takes the freed space.
    if( left != null )
      menu.add( Swing.staticToolbar( left ), BorderLayout.WEST );
    // A null text gives an empty label, which still sits centered between the side bars.
    final JLabel label= new JLabel( text );
    label.setHorizontalAlignment( SwingConstants.CENTER );
    menu.add( label, BorderLayout.CENTER );
    if( right != null )
      menu.add( Swing.staticToolbar( right ), BorderLayout.EAST );
    // Under NORTH only the preferred height counts, so this strip is 26 pixels high and stretches
    // to the full width.
    menu.setPreferredSize( new Dimension( 26, 26 ) );
    return appendTopComponent( selector, menu );
  }


  /**
   *  Adds a <i>small</i> top menu and a large bottom menu.
   *
   *@param  selector  The selector to update.
   *@param  left      The small menu that appears in the left-hand corner of top
   *      pane (can be <code>null</code> ).
   *@param  right     The small menu that appears in the right-hand corner of
   *      top pane (can be <code>null</code> ).
   *@param  bottom    The large bottom menubar (can be <code>null</code> ).
   *@return           Te updated selector.
   */
  public static Selector appendSmallTopMenuAndBigBottomMenu(
      Selector selector, Object[] left, Object[] right, Object[] bottom )
  {
    // Both corner bars use zero insets and a 2-pixel gap so the top strip stays compact.
    final ButtonPane menu_left= GUIUtils.createButtonBar(
        SwingConstants.CENTER, 2, false, new Insets( 0, 0, 0, 0 ), left );
    final ButtonPane menu_right= GUIUtils.createButtonBar(
        SwingConstants.CENTER, 2, false, new Insets( 0, 0, 0, 0 ), right );
    final JPanel menu= new JPanel( new BorderLayout() );
    menu.setBorder( Borders.empty2Pixels );
    menu.add( menu_left, BorderLayout.WEST );
    // Glue in the center pushes the two corner bars to opposite edges.
    menu.add( Box.createHorizontalGlue(), BorderLayout.CENTER );
    menu.add( menu_right, BorderLayout.EAST );

    // Same bottom bar as in appendBigBottomMenu: equal-width buttons, each at least 60 pixels
    // wide, with insets of 2 top and bottom and 8 left and right.
    final ButtonPane menu_bottom= GUIUtils.createButtonBar(
        SwingConstants.CENTER, 0, true, new Insets( 2, 8, 2, 8 ), bottom );
    menu_bottom.setBorder( Borders.empty6Pixels );
    menu_bottom.setAllButtonsHaveEqualSize( true );
    menu_bottom.setMinimumButtonWidth( 60 );

    final JPanel pane= new JPanel( new BorderLayout() );
    pane.add( selector.getPane(), BorderLayout.CENTER );
    pane.add( menu, BorderLayout.NORTH );
    pane.add( new SlidePane( menu_bottom ), BorderLayout.SOUTH );
    return ComponentFactory.replaceSelectorPane( selector, pane );
  }


  /**
   *  Adds a bottom menubar.
   *
   *@param  selector  Selektor.
   *@param  bottom    Lista pozycji menus.
   *@return           The resulting view component.
   */
  public static Selector appendBigBottomMenu( Selector selector, Object[] bottom )
  {
    // All buttons share one width, never below 60 pixels; the insets are 2 top and bottom and 8
    // left and right.
    final ButtonPane menu= GUIUtils.createButtonBar(
        SwingConstants.CENTER, 0, true, new Insets( 2, 8, 2, 8 ), bottom );
    menu.setBorder( Borders.empty6Pixels );
    menu.setAllButtonsHaveEqualSize( true );
    menu.setMinimumButtonWidth( 60 );

    final JPanel pane= new JPanel( new BorderLayout() );
    pane.add( selector.getPane(), BorderLayout.CENTER );
    pane.add( new SlidePane( menu ), BorderLayout.SOUTH );
    return ComponentFactory.replaceSelectorPane( selector, pane );
  }


  /**
   *  This is an <i>abstract</i> class capable of creating popup windows with
   *  context menus. It provides proper reaction on right mouse click. The
   *  responsibility of proper menu creation in the <code>createMenuForObject</code>
   *  method is left to children.
   *
   *@hidden
   */
  public static abstract class TreeMenuHandler extends MouseAdapter
  {
    private final TreeSelector selector;


    /**
     *  Creates this handler. The handler uses the <code>selector</code> to show
     *  popup menu at proper place.
     *
     *@param  selector  The tree selector.
     */
    protected TreeMenuHandler( TreeSelector selector )
    {
      this.selector= selector;
    }


    /**
     * Press and release both go through handleEvent, because the popup trigger comes on press on
     * some platforms and on release on others.
     */
    public void mousePressed( MouseEvent e )
    { handleEvent(e, false);
    }


    public void mouseReleased( MouseEvent e )
    { handleEvent(e, true);
    }


    /**
     * Clicks outside any row do nothing, as do clicks on a null node or when the selector then
     * holds nothing.
     */
    private void handleEvent( MouseEvent e, boolean release )
    { final JTree tree= (JTree)e.getSource();
      final TreePath path= tree.getPathForLocation( e.getX(), e.getY() );
      if( path == null )
        return;
      Object obj= path.getLastPathComponent();
      if( obj == null )
        return;

      // The node is selected first and then read back, so the popup and the double-click act on
      // what the selector holds afterwards.
      selector.setSelectedItem( obj );
      obj= selector.getSelectedItem();
      if( obj == null )
        return;

      // A popup trigger takes precedence over a double-click. The double-click is acted on only at
      // release, so performDoubleClick runs once even though press and release both report two
      // clicks.
      if( e.isPopupTrigger() )
      { final JPopupMenu menu= createMenuForObject( obj );
        if( menu == null )
          return;
        menu.show( tree, e.getX(), e.getY() );
      } else if(e.getClickCount() == 2 && release)
        performDoubleClick(obj);
    }


    /**
     *  Creates a context menu for given object.
     *
     *@param  obj  The object given.
     *@return      A JPopupMenu or <code>null</code>.
     */
    protected abstract JPopupMenu createMenuForObject( Object obj );

    /**
     * Called when double-click is performed.
     * Empty implementation is provided. Classes can override this if desired.
     * @param obj the object on which the double click was performed.
     */
    protected void performDoubleClick(Object obj) {}
    
  }


  /**
   *  This is an <i>abstract</i> class capable of creating popup windows with
   *  context menus. It provides proper reaction on right mouse click. The
   *  responsibility of proper menu creation in the <code>createMenuForObject</code>
   *  method is left to children.
   *
   *@hidden
   */
  public static abstract class TableMenuHandler extends MouseAdapter
  {
    private final TableSelector selector;
    private final ObjectListModel model;


    /**
     *  Creates this handler. The handler uses the <code>selector</code> to show
     *  popup menu at proper place. The second parameter is the model for
     *  translation from row numbers into objects ids.
     *
     *@param  selector  The table selector.
     *@param  model     The object model for this table.
     */
    protected TableMenuHandler( TableSelector selector,
                                ObjectListModel model )
    {
      this.selector= selector;
      this.model= model;
    }


    /**
     * Delegates so the popup trigger is handled on whichever event carries it on the current
     * platform.
     */
    public void mousePressed( MouseEvent e )
    { 
    	mouseReleased( e );
    }


    public void mouseReleased( MouseEvent e )
    { if( ! e.isPopupTrigger() )
        return;
      final JTable table= (JTable)e.getSource();
      // rowAtPoint gives -1 outside any row, and then no menu is shown.
      final int indx= table.rowAtPoint( e.getPoint() );
      if( indx == -1 )
        return;
      Object obj= model.getObject( indx );

      // The selection is set and then read back, and the menu is built for what the selector now
      // holds.
      selector.setSelectedItem( obj );
      obj= selector.getSelectedItem();
      if( obj == null )
        return;

      final JPopupMenu menu= createMenuForObject( obj );
      if( menu == null )
        return;
      // The popup is shown on a later event-queue turn, after this mouse event is done. The window
      // is raised and the table focused before the popup opens.
      Runnable run= new Runnable() {
		public void run()
		{
			SwingUtilities.windowForComponent(table).toFront();
			table.requestFocus();
			menu.show( table, e.getX(), e.getY() );
	}};
      SwingUtilities.invokeLater(run);
    }


    /**
     *  Creates a context menu for given object.
     *
     *@param  obj  Obiekt.
     *@return      A JPopupMenu or <code>null</code>.
     */
    protected abstract JPopupMenu createMenuForObject( Object obj );
  }


  /**
   *  This is an <i>abstract</i> class capable of creating popup windows with
   *  context menus. It provides proper reaction on right mouse click. The
   *  responsibility of proper menu creation in the <code>createMenuForObject</code>
   *  method is left to children.
   *
   *@hidden
   */
  public static abstract class ListMenuHandler extends MouseAdapter
  {
    private final ListSelector selector;


    /**
     *  Creates this handler. The handler uses the <code>selector</code> to show
     *  popup menu at proper place.
     *
     *@param  selector  The list selector.
     */
    protected ListMenuHandler( ListSelector selector )
    {
      this.selector= selector;
    }


    public void mousePressed( MouseEvent e )
    { 
    	mouseReleased( e );
    }


    public void mouseReleased( MouseEvent e )
    { if( ! e.isPopupTrigger() )
        return;
      final JList list= (JList)e.getSource();
      // locationToIndex returns -1 for an empty list, but for a point past the last item it
      // returns the nearest index.
      final int indx= list.locationToIndex( e.getPoint() );
      if( indx == -1 )
        return;
      Object obj= list.getModel().getElementAt( indx );

      selector.setSelectedItem( obj );
      obj= selector.getSelectedItem();
      if( obj == null )
        return;

      final JPopupMenu menu= createMenuForObject( obj );
      if( menu == null )
        return;
      // Deferred like the table handler: raise the window, focus the list, then show the popup.
      Runnable run= new Runnable() {
		public void run()
		{
			SwingUtilities.windowForComponent(list).toFront();
			list.requestFocus();
			menu.show( list, e.getX(), e.getY() );
	}};
      SwingUtilities.invokeLater(run);
    }


    /**
     *  Creates a context menu for given object.
     *
     *@param  obj  Obiekt.
     *@return      A JPopupMenu or <code>null</code>.
     */
    protected abstract JPopupMenu createMenuForObject( Object obj );
  }
}
