package solvitix.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.LinkedList;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import palio.application.gui.Borders;
import palio.application.gui.CommonFrame;
import palio.application.util.Ignorable;
import palio.application.util.MenuCapable;

import torn.dynamic.Factory;
import torn.gui.ButtonPane;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.form.FieldValidationException;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.OmeaFunctions;
import torn.omea.framework.queries.Queries;
import torn.util.GenericActionListener;
import torn.util.Property;

public class Utils
{
	/**
	 * Fires only on exactly two clicks and only while the action is enabled. The action gets a
	 * null event.
	 */
	public static void onDoubleClick(final Component component, final Action action)
	{
		component.addMouseListener(
			new MouseAdapter()
			{
				public void mouseClicked(MouseEvent event)
				{
					if (event.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(event))
					{
						if (action.isEnabled())
							action.actionPerformed(null);
					}
				}
			}
		);
	}

	public static void onDoubleClick(final Component component, final ActionListener listener)
	{
		component.addMouseListener(
			new MouseAdapter()
			{
				public void mouseClicked(MouseEvent event)
				{
					// Fires on every click from the second on, so a triple click fires twice. The
					// listener gets a null event.
					if (event.getClickCount() >= 2 && SwingUtilities.isLeftMouseButton(event))
						listener.actionPerformed(null);
				}
			}
		);
	}

	public static void enableWhenSomethingSelected(final ListSelectionModel selectionModel, final Action action)
	{
		// Set before listening, so the action is right from the start.
		action.setEnabled(!selectionModel.isSelectionEmpty());
		selectionModel.addListSelectionListener(
			new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent event)
				{
					// Skips intermediate events during a drag; the state is updated once the
					// selection settles.
					if (event.getValueIsAdjusting())
						return;
					action.setEnabled(!selectionModel.isSelectionEmpty());
				}
			}
		);
	}

	public static void enableWhenNotEmpty(final ListModel target, final JComponent component)
	{
		// Every change of the list re-checks its size; added and removed intervals are handled as
		// contents changes.
		component.setEnabled(target.getSize() > 0);
		target.addListDataListener(
			new ListDataListener()
			{
				public void intervalAdded(ListDataEvent e)
				{
					contentsChanged(e);
				}

				public void intervalRemoved(ListDataEvent e)
				{
					contentsChanged(e);
				}

				public void contentsChanged(ListDataEvent e)
				{
					component.setEnabled(target.getSize() > 0);
				}
			}
		);
	}

	/**
	 * Prefers minWidth but may shrink to zero and grow to Short.MAX_VALUE; it has no height.
	 */
	public static Component createHorizontalStretcher(int minWidth)
	{
		return new Box.Filler(
			new Dimension(0, 0),
			new Dimension(minWidth, 0),
			new Dimension(Short.MAX_VALUE, 0)
		);
	}

	/**
	 * Minimum, preferred and maximum are equal, so layouts cannot change its size.
	 */
	public static Component createRigidHorizontalStrut(int width)
	{
		Dimension d = new Dimension(width, 0);
		return new Box.Filler(d, d, d);
	}

	public static Component createRigidVerticalStrut(int height)
	{
		Dimension d = new Dimension(0, height);
		return new Box.Filler(d, d, d);
	}

	/**
	 * Holds the first divider location as a fraction until the pane has a size, then turns it into
	 * pixels once.
	 */
	private static class MySplitPane extends JSplitPane
	{
		/**
		 * -1.0 means no fraction is pending.
		 */
		private double firstLocation = -1.0;

		public MySplitPane(int orientation, Component leftComponent, Component rightComponent)
		{
			super(orientation, leftComponent, rightComponent);
		}

		private void adjustDividerLocation()
		{
			if (firstLocation != -1.0)
			{
				int compSize = (orientation == JSplitPane.HORIZONTAL_SPLIT ? getWidth() : getHeight());
				// Before layout the size is 0, so the fraction stays pending.
				if (compSize == 0)
					return;

				// E.g. a width of 800 with 0.25 gives 200 pixels.
				int location = (int)(compSize * firstLocation);
				// Cleared before setDividerLocation, so an invalidate that follows does not apply
				// it again.
				firstLocation = -1.0;
				setDividerLocation(location);
			}
		}

		/**
		 * Checked on every invalidate until a nonzero size lets the fraction be applied.
		 */
		public void invalidate()
		{
			super.invalidate();
			if (firstLocation != -1.0)
				adjustDividerLocation();
		}

		public void setFirstDividerLocation(double location)
		{
			firstLocation = location;
		}
	}

	public static JSplitPane createHorizontalSplit(Component leftComponent, Component rightComponent, float left)
	{
		// The fraction must be in 0..1, or an IllegalArgumentException is thrown.
		if (left < 0 || left > 1)
			throw new IllegalArgumentException();
		final MySplitPane splitPane = new MySplitPane(JSplitPane.HORIZONTAL_SPLIT, leftComponent, rightComponent);
		splitPane.setOneTouchExpandable(true);
		splitPane.setFirstDividerLocation(left);

		final Action hideSelectorAction =
			new ExtendedAction(
				"Schowaj selekcję obiektów",
				new Property(ExtendedAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.CTRL_MASK | InputEvent.ALT_MASK))
			)
			{
				public void actionPerformed(ActionEvent e)
				{
					// A divider at 1 or less counts as hidden; hiding moves it to 1.
					if (splitPane.getDividerLocation() > 1)
						splitPane.setDividerLocation(1);
				}
			};

		final Action showSelectorAction =
			new ExtendedAction(
				"Pokaż selekcję obiektów",
				new Property(ExtendedAction.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.CTRL_MASK | InputEvent.ALT_MASK))
			)
			{
				public void actionPerformed(ActionEvent e)
				{
					// Showing restores the location the divider had before.
					if (splitPane.getDividerLocation() <= 1)
						splitPane.setDividerLocation(splitPane.getLastDividerLocation());
				}
			};

		// Ctrl+Alt+Left hides and Ctrl+Alt+Right shows the left side anywhere in the focused
		// window.
		registerActionKeyBinding(splitPane, "hideSelectorAction", hideSelectorAction);
		registerActionKeyBinding(splitPane, "showSelectorAction", showSelectorAction);

		return splitPane;
	}

	public static JSplitPane createVerticalSplit(Component topComponent, Component bottomComponent, float top)
	{
		if (top < 0 || top > 1)
			throw new IllegalArgumentException();
		// Unlike the horizontal split, no key bindings are added.
		JSplitPane splitPane = new MySplitPane(JSplitPane.VERTICAL_SPLIT, topComponent, bottomComponent);
		splitPane.setOneTouchExpandable(true);
		((MySplitPane)splitPane).setFirstDividerLocation(top);
		return splitPane;
	}

	/**
	 * Creates a scroll pane without a border; a border is shown only
	 * while one of its scroll bars is showing.
	 */
	public static JScrollPane createTransparentScrollPane(Component comp)
	{
		final JScrollPane scroll = new JScrollPane(comp);
		scroll.setViewportBorder(Borders.empty2Pixels);
		scroll.setBorder(Borders.empty);
		scroll.addComponentListener(
			new ComponentAdapter()
			{
				public void componentResized(ComponentEvent e)
				{
					// isShowing is false until the pane is displayed; the check runs on resizes
					// only.
					boolean visible = scroll.getHorizontalScrollBar().isShowing() ||
						  scroll.getVerticalScrollBar().isShowing();
					Border border = visible ? Borders.blackLine : Borders.empty;
					// The borders are shared instances, so comparing by identity avoids needless
					// setBorder calls.
					if (scroll.getBorder() != border)
						scroll.setBorder(border);
				}
			}
		);
		return scroll;
	}

	/**
	 * Reads and returns data from specified file loading it as properties.
	 *
	 * @param file a file to read from
	 * @return a properties read from file (a file must contain properties)
	 */
	public static Properties getFileContentAsProperties(URL file)
	{
		// A null URL gives empty properties; a read failure gives null.
		final Properties prop = new Properties();

		if (file != null)
		{
			InputStream in = null;
			try
			{
				in = file.openStream();
				// Properties.load(InputStream) reads the bytes as ISO-8859-1.
				prop.load(in);
			}
			catch (IOException ex)
			{
				return null;
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException ex)
					{
					}
				}
			}
		}

		return prop;
	}

	/**
	 * Reads and returns data from specified file.<p>
	 * Do not use to read files with text longer than 1024 characters.
	 *
	 * @param file a file to read from
	 * @return all bytes from such a file converted to string
	 */
	public static String getFileContentAsString(URL file)
	{
		// A null URL gives "", while an empty or unreadable one gives null.
		if (file == null)
			return "";
		Reader reader = null;
		try
		{
			// Decoded with the platform's default charset.
			reader = new InputStreamReader(file.openStream());
			char[] buf = new char[1024];
			// One read of at most 1024 chars; anything beyond is not returned.
			final int nread = reader.read(buf, 0, buf.length);
			return nread <= 0 ? null : new String(buf, 0, nread);
		}
		catch (IOException ex)
		{
			return null;
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
	}

	public static void closeOnEscapeStroke(CommonFrame frame)
	{
		JComponent pane = (JComponent)frame.getContentPane();
		ActionListener action = new GenericActionListener(frame, "close");
		// Bound for the whole focused window, not just the focused field.
		pane.registerKeyboardAction(action, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public static void cancelOnEscapeStroke(CommonFrame frame)
	{
		JComponent pane = (JComponent)frame.getContentPane();
		ActionListener action = new GenericActionListener(frame, "cancel");
		pane.registerKeyboardAction(action, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public static void okOnEnterStroke(CommonFrame frame)
	{
		JComponent pane = (JComponent)frame.getContentPane();
		ActionListener action = new GenericActionListener(frame, "ok");
		pane.registerKeyboardAction(action, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public static JPanel northCenterPane(Component north, Component center)
	{
		JPanel pane = new JPanel(new BorderLayout());
		pane.add(north, BorderLayout.NORTH);
		pane.add(center, BorderLayout.CENTER);
		return pane;
	}

	public static JPanel westCenterPane(Component west, Component center)
	{
		JPanel pane = new JPanel(new BorderLayout());
		pane.add(west, BorderLayout.WEST);
		pane.add(center, BorderLayout.CENTER);
		return pane;
	}

	public static JPanel northCenterSouthPane(Component north, Component center, Component south)
	{
		JPanel pane = new JPanel(new BorderLayout());
		pane.add(north, BorderLayout.NORTH);
		pane.add(center, BorderLayout.CENTER);
		pane.add(south, BorderLayout.SOUTH);
		return pane;
	}

	public static JPanel centerSouthPane(Component center, Component south)
	{
		JPanel pane = new JPanel(new BorderLayout());
		pane.add(center, BorderLayout.CENTER);
		pane.add(south, BorderLayout.SOUTH);
		return pane;
	}

	public static JPanel centerEastPane(Component center, Component east)
	{
		JPanel pane = new JPanel(new BorderLayout());
		pane.add(center, BorderLayout.CENTER);
		pane.add(east, BorderLayout.EAST);
		return pane;
	}

	/**
	 * A 14-pixel gap above the bar and 8 pixels on the other sides.
	 */
	private static final Border buttonBarMargin = new EmptyBorder(14, 8, 8, 8);

	public static ButtonPane createMainButtonBar(Object[] elements)
	{
		ButtonPane pane = GUIUtils.createButtonBar(0, 0, true, null, elements);
		pane.setBorder(buttonBarMargin);
		return pane;
	}

	public static JPanel createVerticalPane(Component content, ButtonPane buttonBar)
	{
		// Defaults to a 10-pixel gap and glue.
		return createVerticalPane(content, buttonBar, 10, true);
	}

	public static JPanel createVerticalPane(Component content, ButtonPane buttonBar, boolean addGlue)
	{
		return createVerticalPane(content, buttonBar, 10, addGlue);
	}

	/**
	 * Order is content, gap, optional glue that pushes the bar to the bottom, then the bar.
	 */
	public static JPanel createVerticalPane(Component content, ButtonPane buttonBar, int gap, boolean addGlue)
	{
		JPanel pane = GUIUtils.createVerticalPanel();
		pane.add(content);
		pane.add(Utils.createRigidVerticalStrut(gap));
		if (addGlue)
			pane.add(Box.createVerticalGlue());
		pane.add(buttonBar);
		return pane;
	}

	public static ButtonPane createMainButtonBar()
	{
		ButtonPane pane = new ButtonPane(0, 0);
		pane.setBorder(buttonBarMargin);
		pane.setButtonMargin(null);
		return pane;
	}

	private static final int KB = 1024;
	private static final int MB = KB * KB;
	/**
	 * 1024^3 = 1073741824 still fits an int.
	 */
	private static final int GB = MB * KB;

	/**
	 * Returns a string containing valid representation of size in bytes.
	 */
	public static String formatBytes(double size)
	{
		// Below 1000 bytes the count is shown in the localized unit, and from 1000 one decimal is
		// shown below 100 units. The divisors 102, 104857 and 107374182 are a tenth of KB, MB and
		// GB. E.g. 1536 bytes gives "1.5 kB", and 1000 bytes gives "0.9 kB".
		if (size < 1000)
			return String.valueOf((int)size) + ' ' + Language.getText("Utils.bytes");
		else if (size < 100 * KB)
			return String.valueOf((int)(size / KB)) + '.' + String.valueOf((int)((size % KB) / 102)) + " kB";
		else if (size < 1000 * KB)
			return String.valueOf((int)(size / KB)) + " kB";
		else if (size < 100 * MB)
			return String.valueOf((int)(size / MB)) + '.' + String.valueOf((int)((size % MB) / 104857)) + " MB";
		else if (size < 1000 * MB)
			return String.valueOf((int)(size / MB)) + " MB";
		else
			return String.valueOf((int)(size / GB)) + '.' + String.valueOf((int)((size % GB) / 107374182)) + " GB";
	}

	/**
	 * Creates a new brighter color based on given one.<p>
	 *
	 * Each RGB component is divided by <code>factor</code> and limited to 255.
	 * Non-zero components below <code>1 / (1 - factor)</code> are first raised
	 * to that value; pure black becomes a gray of that value.
	 *
	 * @param c a color to brighten
	 * @param factor a number from range (0...1); the smaller it is, the
	 *    brighter the new color
	 */
	public static Color brighter(Color c, double factor)
	{
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();

		// Truncated, e.g. factor 0.7 gives 1 / 0.3 = 3.33, so 3. Raising small components to it
		// makes the division visible. E.g. red 1 becomes 3, then 3 / 0.7 = 4. Black becomes (3, 3,
		// 3).
		final int i = (int)(1.0 / (1.0 - factor));
		if ( r == 0 && g == 0 && b == 0)
			return new Color(i, i, i);
		if ( r > 0 && r < i ) r = i;
		if ( g > 0 && g < i ) g = i;
		if ( b > 0 && b < i ) b = i;

		return new Color(
			Math.min((int)(r / factor), 255),
			Math.min((int)(g / factor), 255),
			Math.min((int)(b / factor), 255));
	}

	/**
	 * Helper to set MIME type of the item.<p>
	 * If MIME type does not exist, it will be created and subsequently it
	 * will be described.<p>
	 * Required pool <i>mime types</i>.<p>
	 *
	 * @param context omea context
	 * @param item OmeaObject whose MIME type have to be set.
	 * @param mimeTypeName name to set at MIME type if a new MIME type is created in result.
	 * @param mimeTypeValue text defining a MIME type or <code>null</code> to remove MIME type for item
	 */
	public static void setMIMEType(EditableContext context, OmeaObject item, String mimeTypeName, String mimeTypeValue) throws OmeaException
	{
		// setting new mime-type or removing it
		if (mimeTypeValue == null)
			item.setReference("mimeType", null);
		else
		{
			// The pool "mime types" must exist in the context's metadata.
			OmeaPool mimeTypes = context.getMetaData().getPool("mime types");
			QueryResult result = context.select(
				Queries.isLike(
					OmeaFunctions.attribute(mimeTypes, "value"),
					mimeTypeValue,
					false
				)
			);
			// The first match is used; any further ones are ignored.
			if (result.hasNext())
				item.setReference("mimeType", result.next().getId());
			else
			{
				OmeaObject newType = context.newTransitoryObject(
					Queries.all(mimeTypes)
				);
				newType.makePermanent();
				newType.setAttribute("name", mimeTypeName);
				newType.setAttribute("value", mimeTypeValue);
				item.setReference("mimeType", newType.getId());
			}
		}
	}

	/**
	 * Returns MIME type for item. If MIME type does not exist, <code>null</code>
	 * is returned.<p>
	 *
	 * @param context omea context
	 * @param item OmeaObject whose MIME type is wanted
	 * @return MIME type of item or null if MIME type does not exist
	 */
	public static String getMIMEType(OmeaContext context, OmeaObject item) throws OmeaException
	{
		// A missing reference and a missing object both give null.
		OmeaObjectId mimeTypeId = item.getReference("mimeType");
		OmeaObject mime = mimeTypeId == null ? null : context.get(mimeTypeId);
		return mime == null ? null : (String)mime.getAttribute("value");
	}

	/**
	 * Finds topmost frame or if it does not exist, returns any visible application frame
	 * or <code>null</code> at last resort.
	 */
	public static Frame getArbitraryParentFrame()
	{
		Frame frame = CommonFrame.getTopmostFrame();
		// Ignorable frames are never chosen.
		if (frame != null && !(frame instanceof Ignorable))
			return frame;
		Frame frames[] = Frame.getFrames();
		// Searched from the end of Frame.getFrames(); only showing frames count.
		for (int i = frames.length - 1; i >= 0; i--)
		{
			frame = frames[i];
			if (!(frame instanceof Ignorable) && frame.isShowing())
				return frame;
		}
		return null;
	}

	public static void registerActionKeyBinding(JComponent component, String name, Action action)
	{
		// The action's ACCELERATOR_KEY must hold a KeyStroke. The binding works anywhere in the
		// focused window.
		component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put((KeyStroke)action.getValue(Action.ACCELERATOR_KEY), name);
		component.getActionMap().put(name, action);
	}

	/**
	 * Creates invisible filler with no preferred size that can grow without limit.
	 */
	public static Component createFiller()
	{
		// Grows to Integer.MAX_VALUE in both directions, unlike the Short.MAX_VALUE stretcher.
		final Dimension prefSize = new Dimension(0, 0),
			maxSize = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
		return new Box.Filler(prefSize, prefSize, maxSize);
	}

	/**
	 * Adds popup menu to the given component. The popup menu will be enabled
	 * if and only if "component" is enabled.
	 */
	public static void installPopupMenu(final Component component, final Factory popupFactory)
	{
		component.addMouseListener(
			new MouseAdapter()
			{
				// Created by the factory on the first popup, then reused.
				JPopupMenu popupMenu = null;

				public void mouseReleased(MouseEvent e)
				{
					// Shown on release of the right button, only inside the component and only
					// while it is enabled.
					if (component.isEnabled() && SwingUtilities.isRightMouseButton(e) && component.contains(e.getPoint()))
						showPopupMenu(e.getPoint());
				}

				void showPopupMenu(Point p)
				{
					if (popupMenu == null)
						popupMenu = (JPopupMenu)popupFactory.createObject();
					popupMenu.show(component, p.x, p.y);
				}
			}
		);
	}

	/**
	 * Replaces the text in given document with new given text.
	 * A <code>null</code> text is treated as empty; the document is left
	 * untouched if it already contains the given text.
	 */
	public static void setText(Document document, String text)
	{
		try
		{
			int length = document.getLength();
			if (text == null) text = "";
			// nothing to do if the text is unchanged
			if (length == text.length() && document.getText(0, length).equals(text))
				return;
			// Removal and insertion fire separate document events, so listeners briefly see an
			// empty document.
			if (length > 0)
				document.remove(0, length);
			if (text.length() > 0)
				document.insertString(0, text, null);
		}
		catch (BadLocationException ex)
		{
			// The offsets come from getLength, so a bad location here is treated as an internal
			// error.
			throw new InternalError();
		}
	}

	/**
	 * Gets text from given document.
	 */
	public static String getText(Document document)
	{
		try
		{
			return document.getText(0, document.getLength());
		}
		catch (BadLocationException ex)
		{
			throw new InternalError();
		}
	}

	/**
	 * Changes and returns the given array. "-" and non-string entries are left as they are. Names
	 * are looked up in the action map first, then as a MenuCapable client property; anything else
	 * throws IllegalStateException.
	 */
	public static Object[] lookupActions(JComponent component, Object[] elements)
	{
		ActionMap actionMap = component.getActionMap();
		for (int i = 0; i < elements.length; i++)
		{
			Object element = elements[i];
			if (element instanceof String && !"-".equals(element))
			{
				Object resolvedElement = actionMap.get(element);
				if (resolvedElement != null)
					elements[i] = resolvedElement;
				else
				{
					resolvedElement = component.getClientProperty(element);
					if (resolvedElement == null)
						throw new IllegalStateException("No such action : " + element);
					else
						if (resolvedElement instanceof MenuCapable)
							elements[i] = ((MenuCapable)resolvedElement).createMenuElement();
						else
							throw new IllegalStateException("No such action : " + element);
				}
			}
		}
		return elements;
	}

	/**
	 * Null-safe equality: two nulls are equal.
	 */
	public static boolean equals(Object o1, Object o2)
	{
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	/**
	 * Rejects a new parent whose chain of parents reaches the entity. A null parent is always
	 * accepted.
	 */
	public static void checkForCircularity(OmeaContext context, OmeaObjectId theEntity, OmeaObjectId newParent, String parentSlot) throws FieldValidationException, OmeaException
	{
		if (newParent == null)
			return;
		if (context.get(theEntity).getReference(parentSlot) == newParent)
			return;
		// Starts with the entity, so a chain that comes back to it throws. E.g. A with new parent
		// B, whose parent is A, is rejected. A loop above the parent is also caught, which ends
		// the walk.
		LinkedList traversed = new LinkedList();
		traversed.add(theEntity);
		OmeaObjectId upperEntity = newParent;
		while (upperEntity != null)
		{
			if (traversed.contains(upperEntity))
				throw new FieldValidationException(Language.getText("Utils.checkForCircularity"));
			traversed.add(upperEntity);
			upperEntity = context.get(upperEntity).getReference(parentSlot);
		}
	}
}
