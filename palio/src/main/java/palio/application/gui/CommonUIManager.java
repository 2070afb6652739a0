/*
 * Installs the application-wide Swing setup. initGUI runs the one-time installers for form
 * defaults, message dialog routing, toolbar and button bar styles, tree icons, the program icon
 * and an unhandled-exception hook. Toolbar buttons get a style that shows a black line border
 * while the mouse is over an enabled button. installLookAndFeelHandler separately lets a top-level
 * component refresh its UI when the look and feel changes.
 */
package palio.application.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.plaf.IconUIResource;

import palio.application.log.CommonsLogger;
import palio.application.util.DataFormats;
import palio.application.util.Messages;

import torn.gui.ComponentStyle;
import torn.gui.GUIUtils;
import torn.gui.customize.MessageDialogStyle;
import torn.gui.event.ExceptionHook;
import torn.gui.event.HookedEventManager;
import torn.gui.form.ControlStyle;
import torn.gui.form.StandardForm;
import torn.gui.frame.TornFrame;
import torn.util.Disposable;
import torn.util.Disposables;
import torn.util.ResourceManager;

public class CommonUIManager {
	
	public static void initGUI() {
		// Form setup reads Label.font and TextField.border from UIManager at this point, so those
		// values come from whatever look and feel is active when initGUI runs.
		CommonUIManager.initFormsLookAndFeel();
		CommonUIManager.installMessageDialogStyle();
		CommonUIManager.installToolBarButtonStyle();
		CommonUIManager.installButtonBarButtonStyle();
		CommonUIManager.setupTreeIcons();
		CommonUIManager.setupProgramIcon();
		CommonUIManager.installErrorHook();
	}
	
	private static void installErrorHook() {
		HookedEventManager.install();
		// A single hook serves both unhandled exceptions and errors; each one is shown to the user
		// and logged at SEVERE.
		ExceptionHook exceptionHook = new ExceptionHook() {
			public void unhandledException(Throwable e) {
				Messages.showErrorMessage("error-message", e);
				CommonsLogger.getFeedbackLogger().log(Level.SEVERE, "error-message", e);
			}
		};
		HookedEventManager.setUnhandledExceptionHook(exceptionHook);
		HookedEventManager.setErrorHook(exceptionHook);	
	}

	/**
	 * A single instance styles every toolbar button and is registered as a listener on each one,
	 * so its lazily created font is shared by all of them.
	 */
	private static final ComponentStyle toolBarButtonStyle = new ToolBarButtonStyle(); 
	
	public static ComponentStyle getToolBarButtonStyle() {
		return toolBarButtonStyle;
	}

	private static void installToolBarButtonStyle() {
		GUIUtils.setToolBarButtonStyle(toolBarButtonStyle);
	}
	
	private static Font createToolBarTextFont() {
		Font f = UIManager.getFont("Label.font");
		// Plain style at 90% of the label font size; for example, a 12pt label font gives 10.8pt.
		return f.deriveFont(Font.PLAIN, f.getSize2D()*0.9f);
	}

	private static final class ToolBarButtonStyle implements MouseListener, 
			PropertyChangeListener, ComponentStyle {
		
		 final Border noMouseWithText = Borders.empty4Pixels;
		 final Border noMouseWithoutText = Borders.empty2Pixels; 
		 /**
		  * The hover borders put 3 and 1 pixels of padding inside Borders.blackLine, matching the
		  * plain borders with text and without text.
		  */
		 final Border mouseOverWithText = BorderFactory.createCompoundBorder(
				Borders.blackLine,
				BorderFactory.createEmptyBorder(3, 3, 3, 3));
		 final Border mouseOverWithoutText = BorderFactory.createCompoundBorder(
				Borders.blackLine,
				BorderFactory.createEmptyBorder(1, 1, 1, 1));
		 
		 Font font = null;
		
		/**
		 * The component must be a JButton. Each call adds this style as a mouse and "enabled"
		 * listener, so styling the same button twice registers it twice.
		 */
		public void setupComponent(Component component) {
			JButton b = (JButton) component;
			b.setFocusPainted(false);
			b.addMouseListener(this);
			b.addPropertyChangeListener("enabled", this);
			// A button with empty but non-null text still gets the text font here, while setBorder
			// treats empty text like no text.
			if (b.getText() != null) {
				if (font == null)
					font = createToolBarTextFont();
				b.setFont(font);
				b.setVerticalTextPosition(SwingConstants.CENTER);
				b.setHorizontalTextPosition(SwingConstants.TRAILING);
			}
			b.setOpaque(false);
			setBorder(b, false);
		}
		
		private void setBorder(JButton b, boolean mouseOver) {
			String text = b.getText();
			Border border = (text!=null&&text.length()!=0?
					(mouseOver? mouseOverWithText: noMouseWithText):
					(mouseOver? mouseOverWithoutText: noMouseWithoutText));
			// The reference check skips setBorder when the border is already in place, avoiding
			// needless revalidation on repeated mouse events.
			if (b.getBorder()!=border) {
				b.setBorder(border);
			}
		}
		
		public void mouseEntered(MouseEvent e) {
			JButton b = (JButton) e.getSource();
			// Disabled buttons never get the hover border.
			if (!b.isEnabled()) {
				return;
			}
			setBorder(b, true);
		}

		public void mouseExited(MouseEvent e) {
			setBorder((JButton) e.getSource(), false);
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseClicked(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
		}
		
		public void propertyChange(PropertyChangeEvent e) {
			JButton b = (JButton)e.getSource();
			// Drops the hover border when a button is disabled under the mouse. Re-enabling does
			// not restore it until the mouse enters again.
			if (!b.isEnabled()) {
				setBorder(b, false);
			}
		}
	}
	
	private static void installButtonBarButtonStyle() {
		GUIUtils.setButtonBarButtonStyle(new ButtonBarButtonStyle());
	}
	
	/**
	 * Puts the text below the icon and adds no listeners, so these buttons have no hover border.
	 * This style holds its own font instance.
	 */
	private static final class ButtonBarButtonStyle implements ComponentStyle {
		Font font = null;
		
		public void setupComponent(Component component) {
			JButton b = (JButton)component;
			b.setFocusPainted(false);
			if (b.getText() != null) {
				if (font == null)
					font = createToolBarTextFont();
				b.setFont(font);
				b.setVerticalTextPosition(SwingConstants.BOTTOM);
				b.setHorizontalTextPosition(SwingConstants.CENTER);
			}			
		}
		
	}
	
	private static void initFormsLookAndFeel() {
		StandardForm.setDefaultProperty(StandardForm.SELECT_ALL_WHEN_FOCUSED, Boolean.TRUE);
		StandardForm.setDefaultProperty(StandardForm.RIGHT_ALIGNED_NUMERIC_CONTROLS, Boolean.TRUE);		
		
		StandardForm.setDefaultProperty(StandardForm.TEXT_FIELD_CONTROL_STYLE, new ControlStyle() {
			
			// Read-only text fields get a single gray underline instead of a full border. It keeps
			// the default border's insets, so their size matches editable fields.
			final AbstractBorder uneditableTextFieldBorder = new AbstractBorder() {	
					final Border defaultBorder = UIManager.getBorder("TextField.border");
					final Color color = new Color(110,110,110);
				
					public Insets getBorderInsets(Component c) {
						return defaultBorder.getBorderInsets(c);
					}
	
					public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
						g.setColor(color);
						// The line is drawn 2 pixels above the bottom edge across the full width.
						g.drawLine(x, y+height-2, x+width, y+height-2);
					}
			};
			
			public void setupComponent(Component component, int flags) {
				JTextField textField = (JTextField)component;
				// flags is a bitmask; fields without READ_ONLY keep their normal border.
				if((flags & StandardForm.READ_ONLY) != 0) {
					textField.setBorder(uneditableTextFieldBorder);
				}				
			}
		});	
		
		// The date control's preferred width is 1.3 times the width of the current time in the
		// long timestamp format, measured in the label font.
		JLabel l = new JLabel();
		FontMetrics fm = l.getFontMetrics(UIManager.getFont("Label.font"));
		String timeStamp = DataFormats.longTimestampFormat.format(new Date());
		int width = (int)(fm.stringWidth(timeStamp)*1.3f);
		// rounded to 10
		width = width-width%10;
		StandardForm.setDefaultProperty(StandardForm.SIMPLE_DATE_CONTROL_PREFERRED_WIDTH, new Integer(width));
	}
	
	private static void setupProgramIcon() {
		TornFrame.setDefaultImageIcon(ResourceManager.getIcon("icon/designer16x16.gif").getImage());
	}
	
	private static void setupTreeIcons() {
		ImageIcon collapseIcon = ResourceManager.getIcon("widgets/tree-collapsed.gif");
		ImageIcon expandIcon = ResourceManager.getIcon("widgets/tree-expanded.gif");
		// UIManager.put stores these in the developer defaults, which take precedence over the
		// look and feel's own tree icons.
		UIManager.put("Tree.collapsedIcon", new IconUIResource(collapseIcon));
		UIManager.put("Tree.expandedIcon", new IconUIResource(expandIcon));
	}
	
	private static void installMessageDialogStyle() {
		MessageDialogStyle.setGlobalInstance(new MessageDialogStyle() {

			// Unlike the other methods, this one ignores the parent component.
			public void showErrorMessage(Component parent, String message) {
				Messages.showErrorMessage(message);
			}

			public void showInfoMessage(Component parent, String message) {
				Messages.showInfoMessage(parent, message);
			}

			public void showWarningMessage(Component parent, String message) {
				Messages.showWarningMessage(parent, message);
			}

			public int showConfirmDialog(Component parent, String message,
					String title, int type) {
				// Confirm dialogs are routed through showOptionDialog with the same type argument.
				return Messages.showOptionDialog(parent, message, title, type);
			}
			
			public Object showInputDialog(Component parent, String message,
					String title, Object[] values, Object value) {
				return Messages.showInputDialog(parent, message, title, values, value);
			}

		});
	}

	public static void installLookAndFeelHandler(final Component component, 
			Disposables disposables) {
		final PropertyChangeListener updater = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if ("lookAndFeel".equals(event.getPropertyName())) {
					// Only a window or a parentless component updates, because
					// updateComponentTreeUI walks all children. Nested components are refreshed
					// through their root's handler.
					if (component instanceof Window || component.getParent() == null) {
						SwingUtilities.updateComponentTreeUI(component);
					}
				}
			}
		};	
		UIManager.addPropertyChangeListener(updater);
		// With no disposables, the listener is never removed and UIManager keeps the component
		// reachable.
		if (disposables != null) {
			disposables.add(new Disposable() {
				public void dispose() {
					UIManager.removePropertyChangeListener(updater);
				}
			});
		}
	}

}
