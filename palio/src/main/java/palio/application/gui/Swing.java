/*
 * Wraps common Swing layout idioms so callers can build scroll panes, border-layout panels, split
 * panes, boxes and toolbars in one call. Toolbar creation is delegated to GUIUtils.createToolBar.
 */
package palio.application.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.border.Border;

import torn.gui.GUIUtils;

/**
 * This class contains only static factory methods for creating various widgets and
 * configuring existing components. 
 */
public class Swing {

	public static JComponent scrollable(Component c,int w,int h) { 
		JScrollPane sc = new JScrollPane(c);
		// Sets the preferred size of the scroll pane, not of the wrapped component.
		sc.setPreferredSize(new Dimension(w,h));
		return sc;
	}
	
	public static JToolBar staticToolbar(Object... buttons) {
		JToolBar result = createToolBar(buttons);
		// The toolbar is built non-floatable and then set non-floatable again explicitly.
		result.setFloatable(false);
		return result;
	}
	
	public static JComponent border(JComponent c,Border border) {
		// A component without a border gets it directly. Otherwise it is wrapped by
		// GUIUtils.borderComponent to keep the existing border, so callers must use the returned
		// component.
		if(c.getBorder()==null) {
			c.setBorder(border);
			return c;
		} else {
			return GUIUtils.borderComponent(c,border);
		}
	}

	/**
	 * Null slots are skipped. The gap applies both horizontally and vertically.
	 */
	public static JPanel borderVertical(int gap, Component north, Component center, Component south) {
		JPanel result = new JPanel(new BorderLayout(gap, gap));
		if (north!=null)
			result.add(north,BorderLayout.NORTH);
		if (center!=null)
			result.add(center,BorderLayout.CENTER);
		if (south!=null)
			result.add(south,BorderLayout.SOUTH);
		return result;
	}
	
	public static JPanel borderHorizontal(int gap, Component west, Component center, Component east) {
		JPanel result = new JPanel(new BorderLayout(gap, gap));
		if (west!=null)
			result.add(west,BorderLayout.WEST);
		if (center!=null)
			result.add(center,BorderLayout.CENTER);
		if (east!=null)
			result.add(east,BorderLayout.EAST);
		return result;
	}
	
	public static JSplitPane splitHorizontal(Component left, Component right) {
		// Continuous layout is on, so both sides resize while the divider is dragged.
		return new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, left, right);
	}
	
	public static JSplitPane splitVertical(Component top, Component bottom) {
		return new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, top, bottom);		
	}
	
	public static JComponent boxHorizontal(Component... comps) {
		Box b = Box.createHorizontalBox();
		// Components are added in argument order, first at the left.
		for(Component c : comps)
			b.add(c);
		return b;
	}
	
	public static JComponent boxVertical(Component... comps) {
		Box b = Box.createVerticalBox();
		for(Component c : comps)
			b.add(c);
		return b;		
	}

	public static JToolBar createToolBar(Object[] buttons) {
		return createToolBar(false, buttons);
	}
	
	/**
	 * The buttons array is passed to GUIUtils unchanged.
	 */
	public static JToolBar createToolBar(boolean floatable, Object[] buttons) {
		return GUIUtils.createToolBar(floatable, buttons);
	}	

}
