/*
 * Static helpers for the Swing layer and the Omea object store, grouped as event wiring, layout
 * builders, resource reading, text formatting and data checks. Most GUI helpers attach an
 * anonymous listener that keeps a component's enabled state, border, divider or popup in step with
 * later events, so they need to be called only once per component. The split-pane builders depend
 * on the nested split pane, which holds a fractional divider position until the pane first has a
 * real size. The Omea helpers read and write the "mimeType" reference of objects through a context
 * and walk reference chains to reject cycles.
 */
package palio.application.util;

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
import java.util.List;
import java.util.Properties;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import palio.application.gui.Borders;
import palio.application.gui.CommonFrame;

import torn.dynamic.Factory;
import torn.gui.ButtonPane;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.form.FieldValidationException;
import torn.gui.frame.TornFrame;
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

public class Utils {

	/**
	 * Fires the action with a null event only on a click count of exactly two, and only while the
	 * action is enabled; a third rapid click does not fire it again.
	 */
	public static void onDoubleClick(final Component component, final Action action) {
		component.addMouseListener(
			new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if(e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e) &&
						action.isEnabled()) action.actionPerformed(null);
				}
			}
		);
	}

	/**
	 * Unlike the Action overload, this fires on any click count of two or more and has no enabled
	 * check, so a triple click fires the listener twice.
	 */
	public static void onDoubleClick(final Component component, final ActionListener listener) {
		component.addMouseListener(
			new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if(e.getClickCount() >= 2 && SwingUtilities.isLeftMouseButton(e))
						listener.actionPerformed(null);
				}
			}
		);
	}

	/**
	 * Sets the initial state at once, then tracks changes; events marked as still adjusting (such
	 * as a drag-select in progress) are skipped so the action toggles once per finished selection.
	 */
	public static void enableWhenSomethingSelected(final ListSelectionModel selectionModel, 
		final Action action) {
		action.setEnabled(!selectionModel.isSelectionEmpty());
		selectionModel.addListSelectionListener(
			new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					if(!e.getValueIsAdjusting())
						action.setEnabled(!selectionModel.isSelectionEmpty());
				}
			}
		);
	}

	/**
	 * All three list-data callbacks share one recomputation from the model size, so it does not
	 * matter which interval an event reports.
	 */
	public static void enableWhenNotEmpty(final ListModel model, final JComponent component) {
		component.setEnabled(model.getSize() > 0);
		model.addListDataListener(
			new ListDataListener() {
				public void intervalAdded(ListDataEvent e) {
					contentsChanged(e);
				}

				public void intervalRemoved(ListDataEvent e) {
					contentsChanged(e);
				}

				public void contentsChanged(ListDataEvent e) {
					component.setEnabled(model.getSize() > 0);
				}
			}
		);
	}

	/**
	 * Preferred width is minWidth, but the filler can shrink to zero and grow to Short.MAX_VALUE,
	 * so it absorbs spare horizontal space in a box layout.
	 */
	public static Component createHorizontalStretcher(int minWidth) {
		return new Box.Filler(new Dimension(0, 0), new Dimension(minWidth, 0),
			new Dimension(Short.MAX_VALUE, 0));
	}

	public static Component createRigidHorizontalStrut(int width) {
		Dimension dim = new Dimension(width, 0);
		return new Box.Filler(dim, dim, dim);
	}

	public static Component createRigidVerticalStrut(int height) {
		Dimension dim = new Dimension(0, height);
		return new Box.Filler(dim, dim, dim);
	}

	/**
	 * Shared by both createMainButtonBar variants so every main button bar gets the same margin.
	 */
	private static final Border buttonBarMargin = Borders.empty4Pixels;

	/**
	 * If the tree is not showing yet, expansion waits for the first ancestorAdded event; the
	 * listener removes itself there so later re-parenting does not expand the tree again.
	 */
	public static void expandAllAfterFirstExposition(final JTree tree) {
		if(tree.isShowing()) GUIUtils.expandAll(tree);
		else tree.addAncestorListener(new AncestorListener() {
			public void ancestorAdded(AncestorEvent event) {
				GUIUtils.expandAll(tree);
				tree.removeAncestorListener(this);
			}

			public void ancestorRemoved(AncestorEvent event) {
			}

			public void ancestorMoved(AncestorEvent event) {
			}
		});
	}

	/**
	 * The fraction must be in 0..1 and becomes a pixel position only once the pane has a size.
	 * Ctrl+Alt+Left collapses the divider to position 1, and Ctrl+Alt+Right restores the location
	 * the pane remembers from before the collapse.
	 */
	public static JSplitPane createHorizontalSplit(
		Component leftComponent, Component rightComponent, float left) {
		if(left < 0.f || left > 1.f) throw new IllegalArgumentException();
		final MySplitPane splitPane = new MySplitPane(JSplitPane.HORIZONTAL_SPLIT, leftComponent,
			rightComponent);
		splitPane.setOneTouchExpandable(true);
		splitPane.setFirstDividerLocation(left);
		final ExtendedAction hideAction = new ExtendedAction(
			"Schowaj selekcję obiektów",
			new Property(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,
				InputEvent.CTRL_MASK | InputEvent.ALT_MASK))) {
			public void actionPerformed(ActionEvent e) {
				// A divider at or below 1 counts as already collapsed, so a repeated hide
				// keystroke does not overwrite the remembered location.
				if(splitPane.getDividerLocation() > 1) {
					splitPane.setDividerLocation(1);
				}
			}
		};
		final ExtendedAction showAction = new ExtendedAction(
			"Pokaż selekcję obiektów",
			new Property(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,
				InputEvent.CTRL_MASK | InputEvent.ALT_MASK))) {
			public void actionPerformed(ActionEvent e) {
				if(splitPane.getDividerLocation() <= 1) {
					splitPane.setDividerLocation(splitPane.getLastDividerLocation());
				}
			}
		};
		registerActionKeyBinding(splitPane, "hideSelectorAction", hideAction);
		registerActionKeyBinding(splitPane, "showSelectorAction", showAction);
		return splitPane;
	}

	/**
	 * Same deferred fractional placement as the horizontal split, but with no hide or show
	 * keystrokes bound.
	 */
	public static JSplitPane createVerticalSplit(
		Component topComponent, Component bottomComponent, float top) {
		if(top < 0.f || top > 1.f) throw new IllegalArgumentException();
		final MySplitPane splitPane = new MySplitPane(JSplitPane.VERTICAL_SPLIT,
			topComponent, bottomComponent);
		splitPane.setOneTouchExpandable(true);
		splitPane.setFirstDividerLocation(top);
		return splitPane;
	}

	public static JScrollPane createTransparentScrollPane(Component component) {
		final JScrollPane scroll = new JScrollPane(component);
		scroll.setViewportBorder(Borders.empty2Pixels);
		scroll.setBorder(Borders.empty);
		// Swaps in a black line border only while a scroll bar is showing; the identity check
		// skips setBorder when nothing changed, avoiding a revalidate on every resize.
		scroll.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				final Border newBorder = scroll.getHorizontalScrollBar().isShowing() ||
					scroll.getVerticalScrollBar().isShowing() ? Borders.blackLine : Borders.empty;
				if(scroll.getBorder() != newBorder) {
					scroll.setBorder(newBorder);
				}
			}
		});
		return scroll;
	}

	/**
	 * A null URL yields an empty Properties, while a read failure yields null, so callers can tell
	 * "no resource" apart from "unreadable resource".
	 */
	public static Properties getFileContentAsProperties(URL url) {
		final Properties result = new Properties();
		if(url != null) {
			InputStream propStream = null;
			try {
				propStream = url.openStream();
				result.load(propStream);
			} catch(IOException exception) {
				return null;
			} finally {
				if(propStream != null) {
					try {propStream.close();} catch(IOException exception) {};
				}
			}
		}
		return result;
	}

	/**
	 * Returns "" for a null URL but null for both an empty resource and a read failure. Bytes are
	 * decoded with the platform default charset.
	 */
	public static String getFileContentAsString(URL url) {
		if(url == null) return "";
		Reader fileStream = null;
		try {
			fileStream = new InputStreamReader(url.openStream());
			final char[] buffer = new char[1024];
			final StringBuilder text = new StringBuilder();
			int count;
			while((count = fileStream.read(buffer, 0, buffer.length)) > 0) text.append(buffer, 0, count);
			return text.length() == 0 ? null : text.toString();
		} catch(IOException exception) {
			return null;
		} finally {
			if(fileStream != null) {
				try {fileStream.close();} catch(IOException exception) {};
			}
		}
	}

	/**
	 * WHEN_IN_FOCUSED_WINDOW makes Escape trigger the binding whichever child has focus; the cast
	 * requires the content pane to be a JComponent.
	 */
	public static void closeOnEscapeStroke(CommonFrame window) {
		((JComponent)window.getContentPane()).registerKeyboardAction(
			new GenericActionListener(window, "close"),
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public static void cancelOnEscapeStroke(CommonFrame window) {
		((JComponent)window.getContentPane()).registerKeyboardAction(
			new GenericActionListener(window, "cancel"),
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public static void okOnEnterStroke(CommonFrame window) {
		((JComponent)window.getContentPane()).registerKeyboardAction(
			new GenericActionListener(window, "ok"),
			KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
			JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public static JPanel northCenterPane(Component north, Component center) {
		final JPanel pane = new JPanel(new BorderLayout());
		pane.add(north, BorderLayout.NORTH);
		pane.add(center, BorderLayout.CENTER);
		return pane;
	}

	public static JPanel westCenterPane(Component west, Component center) {
		final JPanel pane = new JPanel(new BorderLayout());
		pane.add(west, BorderLayout.WEST);
		pane.add(center, BorderLayout.CENTER);
		return pane;
	}

	public static JPanel northCenterSouthPane(Component north, Component center, Component south) {
		final JPanel pane = new JPanel(new BorderLayout());
		pane.add(north, BorderLayout.NORTH);
		pane.add(center, BorderLayout.CENTER);
		pane.add(south, BorderLayout.SOUTH);
		return pane;
	}

	public static JPanel centerSouthPane(Component center, Component south) {
		final JPanel pane = new JPanel(new BorderLayout());
		pane.add(center, BorderLayout.CENTER);
		pane.add(south, BorderLayout.SOUTH);
		return pane;
	}

	public static JPanel centerEastPane(Component center, Component east) {
		final JPanel pane = new JPanel(new BorderLayout());
		pane.add(center, BorderLayout.CENTER);
		pane.add(east, BorderLayout.EAST);
		return pane;
	}

	/**
	 * Hands the actions array straight to the button-bar factory and then applies the shared
	 * margin.
	 */
	public static ButtonPane createMainButtonBar(Object[] actions) {
		final ButtonPane pane = GUIUtils.createButtonBar(0, 0, true, null, actions);
		pane.setBorder(buttonBarMargin);
		return pane;
	}

	public static JPanel createVerticalPane(Component component, ButtonPane buttonPane) {
		return createVerticalPane(component, buttonPane, 10, true);
	}

	public static JPanel createVerticalPane(Component component, ButtonPane buttonPane,
		boolean createGlue) {
		return createVerticalPane(component, buttonPane, 10, createGlue);
	}

	/**
	 * Stacks the component, a rigid gap of blankSize pixels, optional vertical glue that pushes
	 * the buttons to the bottom, and then the button pane; the shorter overloads use a 10-pixel
	 * gap.
	 */
	public static JPanel createVerticalPane(Component component, ButtonPane buttonPane, int blankSize,
		boolean createGlue) {
		final JPanel pane = GUIUtils.createVerticalPanel();
		pane.add(component);
		pane.add(createRigidVerticalStrut(blankSize));
		if(createGlue) pane.add(Box.createVerticalGlue());
		pane.add(buttonPane);
		return pane;
	}

	public static ButtonPane createMainButtonBar() {
		final ButtonPane pane = new ButtonPane(0, 0);
		pane.setBorder(buttonBarMargin);
		pane.setButtonMargin(null);
		return pane;
	}

	/**
	 * Binary units; GB is 1024^3 = 1073741824, which still fits in an int.
	 */
	private static final int KB = 1024;
	private static final int MB = KB * KB;
	private static final int GB = MB * KB;

	/**
	 * Below 1000 bytes a whole byte count is shown; under 100 of a unit one decimal digit is
	 * added, otherwise whole units. The decimal digit divides the remainder by unit/10 in integer
	 * arithmetic: 1536 gives kb = 1 and 512 / 102 = 5, so "1.5 kB"; 1000 gives "0.9 kB".
	 */
	public static String formatBytes(double size) {
		if(size < 1000) return String.valueOf((int)(size)) + " bajtów";
		else if(size < 100 * KB) {
			final int kb = (int)(size / KB);
			final int bytes = (int)(size % KB / (KB / 10));
			return String.valueOf(kb) + '.' + String.valueOf(bytes) + " kB";
		} else if(size < 1000 * KB) return String.valueOf((int)(size / KB)) + " kB";
		else if(size < MB * 100) {
			final int mb = (int)(size / MB);
			final int kb = (int)(size % MB / (MB / 10));
			return String.valueOf(mb) + '.' + String.valueOf(kb) + " MB";
		} else if(size < 1000 * MB) return String.valueOf((int)(size / MB)) + " MB";
		else {
			final int gb = (int)(size / GB);
			final int mb = (int)(size % GB / (GB / 10));
			return String.valueOf(gb) + '.' + String.valueOf(mb) + " GB";
		}
	}

	/**
	 * Divides each channel by k, so k below 1 brightens. Non-zero channels are first raised to at
	 * least 1/(1-k) so small values still grow: with k = 0.7, min is 3, black becomes (3,3,3) and
	 * a red of 100 becomes 142. Results are capped at 255.
	 */
	public static Color brighter(Color color, double k) {
		int r = color.getRed();
		int g = color.getGreen();
		int b = color.getBlue();
		final int min = (int)(1 / (1 - k));
		if(r == 0 && g == 0 && b == 0) return new Color(min, min, min);
		if(r > 0 && r < min) r = min;
		if(g > 0 && g < min) g = min;
		if(b > 0 && b < min) b = min;
		return new Color(
			Math.min((int)(r / k), 255),
			Math.min((int)(g / k), 255),
			Math.min((int)(b / k), 255));
	}

	/**
	 * A null type clears the reference. Otherwise the first "mime types" object whose value
	 * matches is reused; if none matches, a new permanent one is created with the extension as its
	 * name and the type as its value.
	 */
	public static void setMIMEType(EditableContext ctx, OmeaObject object, String extension, String type)
		throws OmeaException {
		if(type == null) object.setReference("mimeType", null);
		else {
			final OmeaPool mimeTypes = ctx.getMetaData().getPool("mime types");
			final QueryResult result = ctx.select(
				Queries.isLike(OmeaFunctions.attribute(mimeTypes, "value"), type, false));
			if(result.hasNext()) object.setReference("mimeType", result.next().getId());
			else {
				final OmeaObject mimeType = ctx.newTransitoryObject(Queries.all(mimeTypes));
				mimeType.makePermanent();
				mimeType.setAttribute("name", extension);
				mimeType.setAttribute("value", type);
				object.setReference("mimeType", mimeType.getId());
			}
		}
	}

	/**
	 * Returns null when the object has no reference or the referenced object cannot be fetched.
	 */
	public static String getMIMEType(OmeaContext ctx, OmeaObject object) throws OmeaException {
		final OmeaObjectId id = object.getReference("mimeType");
		final OmeaObject mime = id == null ? null : ctx.get(id);
		return mime == null ? null : (String)mime.getAttribute("value");
	}

	/**
	 * Prefers the topmost application frame; otherwise scans all frames from the last to the first
	 * and returns the first one that is showing and not Ignorable. Returns null if no frame
	 * qualifies.
	 */
	public static Frame getArbitraryParentFrame() {
		final TornFrame frame = CommonFrame.getTopmostFrame();
		if(frame != null && !(frame instanceof Ignorable)) return frame;
		final Frame[] frames = Frame.getFrames();
		for(int i = frames.length -1; i >= 0; --i) {
			if(!(frames[i] instanceof Ignorable) && frames[i].isShowing()) return frames[i];
		}
		return null;
	}

	/**
	 * The action must carry an ACCELERATOR_KEY stroke; the string key links the input-map entry to
	 * the action-map entry.
	 */
	public static void registerActionKeyBinding(JComponent component, String key, Action action) {
		component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			(KeyStroke)action.getValue(Action.ACCELERATOR_KEY), key);
		component.getActionMap().put(key, action);
	}

	/**
	 * Minimum and preferred size are zero while the maximum is unbounded in both directions, so
	 * the filler takes all leftover space.
	 */
	public static Component createFiller() {
		final Dimension min = new Dimension(0, 0);
		final Dimension max = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
		return new Box.Filler(min, min, max);
	}

	/**
	 * The menu is built by the factory on the first right-button release inside the component and
	 * reused afterwards, so later changes in the factory's output are not picked up.
	 */
	public static void installPopupMenu(final Component component, final Factory popupMenuFactory) {
		component.addMouseListener(new MouseAdapter() {
			JPopupMenu popupMenu = null;
			public void mouseReleased(MouseEvent e) {
				if(component.isEnabled() && SwingUtilities.isRightMouseButton(e) &&
					component.contains(e.getPoint())) showPopupMenu(e.getPoint());
			}
			void showPopupMenu(Point point) {
				if(popupMenu == null) popupMenu = (JPopupMenu)popupMenuFactory.createObject();
				popupMenu.show(component, point.x, point.y);
			}
		});
	}

	/**
	 * A null text is treated as empty. Equal content returns early so no document events fire;
	 * otherwise the document is cleared and then refilled, each step skipped when it has nothing
	 * to do.
	 */
	public static void setText(Document document, String text) {
		try {
			final int length = document.getLength();
			if(text == null) text = "";
			if(length == text.length() && document.getText(0, length).equals(text)) return;
			if(length > 0) document.remove(0, length);
			if(text.length() > 0) document.insertString(0, text, null);
		} catch(BadLocationException e) {
			// The offsets come from getLength, so a bad location means the document broke its own
			// contract.
			throw new InternalError();
		}		
	}

	public static String getText(Document document) {
		try {
			return document.getText(0, document.getLength());
		} catch(BadLocationException e) {
			throw new InternalError();
		}
	}

	/**
	 * Rewrites the given array in place and returns it. Non-String entries and "-" stay as they
	 * are; each other string is resolved first from the action map and then from a MenuCapable
	 * client property. Any other string throws IllegalStateException.
	 */
	public static Object[] lookupActions(JComponent component, Object[] actions) {
		final ActionMap actionMap = component.getActionMap();
		for(int i = 0; i < actions.length; ++i) {
			final Object target = actions[i];
			if(target instanceof String && !"-".equals(target)) {
				final Action action = actionMap.get(target);
				if(action != null) actions[i] = action;
				else {
					final Object property = component.getClientProperty(target);
					if(property == null) throw new IllegalStateException("No such action : " + target);
					else if(property instanceof MenuCapable)
						actions[i] = ((MenuCapable)property).createMenuElement();
					else throw new IllegalStateException("No such action : " + target);
				}
			}
		}
		return actions;
	}

	public static boolean equals(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * If the parent already references this exact child object, the check is skipped. Otherwise it
	 * follows the reference chain from the child: with parent A, child B, B→C and C→A, the list
	 * grows to [A, B, C], and meeting A again throws. A chain that ends in null passes.
	 */
	public static void checkForCircularity(OmeaContext ctx, OmeaObjectId parent, OmeaObjectId child,
		String referenceName) throws FieldValidationException, OmeaException {
		if(child == null) return;
		if(ctx.get(parent).getReference(referenceName) == child) return;
		final List list = new LinkedList();
		list.add(parent);
		while(child != null) {
			if(list.contains(child)) {
				throw new FieldValidationException(CommonsLanguage.getText("misc.circular-dependency"));
			}
			list.add(child);
			child = ctx.get(child).getReference(referenceName);
		}
	}

	private static class MySplitPane extends JSplitPane{
		public MySplitPane(int newOrientation,
			Component newLeftComponent, Component newRightComponent) {
			super(newOrientation, newLeftComponent, newRightComponent);
		}

		/**
		 * A fraction in 0..1, or -1 once it has been applied or was never set.
		 */
		private double firstLocation = -1.;

		/**
		 * Converts the fraction using the width for horizontal panes and the height for vertical
		 * ones, only once that size is non-zero: 0.25 on an 800-pixel-wide pane puts the divider
		 * at 200. The field is reset before setDividerLocation so any invalidation that call
		 * triggers does not apply it again.
		 */
		private void adjustDividerLocation() {
			if(firstLocation != -1.) {
				if((orientation == JSplitPane.HORIZONTAL_SPLIT ? getWidth() :
					getHeight()) != 0) {
					final int location = (int)(firstLocation *
						(orientation == JSplitPane.HORIZONTAL_SPLIT ? getWidth() : getHeight()));
					firstLocation = -1;
					setDividerLocation(location);
				}
			}
		}

		// Applies the proportional divider location once the pane has been given a size.
		public void invalidate() {
			super.invalidate();
			if(firstLocation != -1.) adjustDividerLocation();
		}

		public void setFirstDividerLocation(double firstLocation) {
			this.firstLocation = firstLocation;
		}
	}
}
