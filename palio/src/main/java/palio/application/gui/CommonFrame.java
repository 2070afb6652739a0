package palio.application.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.UIManager;

import torn.gui.frame.TornFrame;
import torn.util.Disposables;
import torn.util.GenericActionListener;

/**
 * The application's frame. It keeps the resources to release when it is disposed
 * ({@link #getDisposables()}), offers OK and close buttons wired to {@link #ok()} and
 * {@link #close()}, a tool bar place, and a hook called when the frame has been shown
 * ({@link #frameWasShown()}). The most recently activated showing frame is the topmost one.
 */
public class CommonFrame extends TornFrame {

	/**
	 * The least recently activated frame comes first and the last one is the topmost. The list is
	 * guarded by the class lock.
	 */
	private static final ArrayList<CommonFrame> activationOrder = new ArrayList<CommonFrame>();

	/** The showing frame activated last, or null. */
	public static synchronized TornFrame getTopmostFrame() {
		// Searches from the end, skipping frames that are no longer showing.
		for (int i = activationOrder.size() - 1; i >= 0; i--) {
			CommonFrame frame = activationOrder.get(i);
			if (frame.isShowing())
				return frame;
		}
		return null;
	}

	private final Disposables disposables = new Disposables();
	private JToolBar toolBar;

	public CommonFrame(String title) {
		super(title);
		addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				frameWasShown();
			}

			public void windowActivated(WindowEvent e) {
				synchronized (CommonFrame.class) {
					// Removing before adding moves the frame to the end and never lists it twice.
					activationOrder.remove(CommonFrame.this);
					activationOrder.add(CommonFrame.this);
				}
			}

			public void windowClosed(WindowEvent e) {
				synchronized (CommonFrame.class) {
					// Closed frames are dropped so that they are not kept referenced.
					activationOrder.remove(CommonFrame.this);
				}
			}
		});
	}

	/** Called when the frame has been opened. */
	protected void frameWasShown() {
	}

	public Disposables getDisposables() {
		return disposables;
	}

	/** Puts the tool bar at the top of the content pane (replacing the previous one). */
	public void setToolBar(JToolBar toolBar) {
		Container pane = getContentPane();
		// A content pane without BorderLayout is wrapped, so the tool bar can take the NORTH
		// place.
		if (!(pane.getLayout() instanceof BorderLayout)) {
			JPanel wrapper = new JPanel(new BorderLayout());
			wrapper.add(pane, BorderLayout.CENTER);
			setContentPane(pane = wrapper);
		}
		if (this.toolBar != null)
			pane.remove(this.toolBar);
		this.toolBar = toolBar;
		if (toolBar != null)
			pane.add(toolBar, BorderLayout.NORTH);
		pane.validate();
	}

	public JButton createOkButton() {
		JButton button = new JButton(UIManager.getString("OptionPane.okButtonText"));
		button.addActionListener(new GenericActionListener(this, "ok"));
		return button;
	}

	public JButton createCloseButton() {
		JButton button = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		// The close button calls cancel(), not close(), so subclasses may override what abandoning
		// does.
		button.addActionListener(new GenericActionListener(this, "cancel"));
		return button;
	}

	/** Confirms the frame; closes it by default. */
	public void ok() {
		close();
	}

	/** Abandons the frame; closes it by default. */
	public void cancel() {
		close();
	}

	public void dispose() {
		// The kept resources are released before the frame itself is disposed.
		disposables.disposeAll();
		super.dispose();
	}
}
