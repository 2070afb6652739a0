/*
 * Shared border instances that components can reuse: empty borders giving equal padding on all
 * four sides, and a black outline.
 */
package palio.application.gui;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

/**
 * Borders shared by the application's components.
 */
public class Borders {

	/**
	 * An empty border with zero insets, which takes no space.
	 */
	public static final Border empty = BorderFactory.createEmptyBorder();

	public static final Border empty2Pixels = BorderFactory.createEmptyBorder(2, 2, 2, 2);

	public static final Border empty4Pixels = BorderFactory.createEmptyBorder(4, 4, 4, 4);

	public static final Border empty6Pixels = BorderFactory.createEmptyBorder(6, 6, 6, 6);

	public static final Border empty8Pixels = BorderFactory.createEmptyBorder(8, 8, 8, 8);

	/**
	 * The line is one pixel thick by default.
	 */
	public static final Border blackLine = BorderFactory.createLineBorder(Color.black);
}
