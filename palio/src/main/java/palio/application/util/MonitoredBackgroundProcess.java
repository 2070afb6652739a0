package palio.application.util;

import java.awt.Component;
import java.awt.Frame;
import java.util.concurrent.CountDownLatch;

import javax.swing.SwingUtilities;

import torn.omea.utils.BackgroundProcess;
import torn.omea.utils.TraceableThread;
import torn.util.process.ProcessMonitor;

/**
 * A background process shown by a progress monitor: when it takes longer than half a second a wait
 * dialog with the message, a progress bar and a stop button (which cancels the process) appears
 * until the process ends or is cancelled. A modal dialog blocks the frame of <code>parent</code>.
 */
public abstract class MonitoredBackgroundProcess extends BackgroundProcess {

	/**
	 * Released once the process ends or is cancelled; the monitor's task waits on it, so the
	 * dialog closes then.
	 */
	private final CountDownLatch over = new CountDownLatch(1);
	private final ProcessMonitor monitor;

	public MonitoredBackgroundProcess(String name, boolean modal, Component parent, String message) {
		super(name);
		// 500 ms: the dialog appears only for processes still running after that delay.
		monitor = new ProcessMonitor(500, new Runnable() {
			public void run() {
				try {
					over.await();
				} catch (InterruptedException e) {
					// the monitor ends
				}
			}
		}) {
			// The stop button cancels the process itself.
			protected void stopProcess(Thread processThread) {
				cancel();
			}
		};
		monitor.setWaitDialogTitle(name);
		monitor.setWaitDialogText(message);
		// Without modal the dialog gets no parent frame.
		if (modal)
			monitor.setWaitDialogParent((Frame) SwingUtilities.getAncestorOfClass(Frame.class, parent));
	}

	public void start() {
		super.start();
		// The monitor runs on its own thread, started after the process.
		new TraceableThread(new Runnable() {
			public void run() {
				monitor.start();
			}
		}, getName() + " monitor").start();
	}

	protected void run() {
		try {
			super.run();
		} finally {
			// Released even when the process throws, so the dialog is not left waiting.
			over.countDown();
		}
	}

	public void cancel() {
		// Releasing again after the end does nothing: a latch at zero stays there.
		super.cancel();
		over.countDown();
	}
}
