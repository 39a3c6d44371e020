package com.talveren.ide;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/** Runs a command as the workbench's menu item does, and closes the modal dialog its handler opens. */
final class Workbench {

	/** Returns "title|text" of the dialog the command showed, or null when it showed none. */
	static String execute(String commandId) throws Exception {
		Display display = PlatformUI.getWorkbench().getDisplay();
		AtomicReference<String> seen = new AtomicReference<>();
		Runnable closer = new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.isVisible() && shell.getData() instanceof MessageDialog) {
						seen.set(shell.getText() + "|" + labelText(shell));
						((MessageDialog) shell.getData()).close();
						return;
					}
				}
				display.timerExec(100, this);
			}
		};
		display.timerExec(100, closer);
		try {
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(commandId, null);
		} finally {
			display.timerExec(-1, closer);
		}
		return seen.get();
	}

	/** Waits, keeping the workbench's events going, until the condition holds or the seconds are up. */
	static void waitUntil(int seconds, Callable<Boolean> condition) throws Exception {
		Display display = PlatformUI.getWorkbench().getDisplay();
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.call() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				Thread.sleep(50);
			}
		}
	}

	private static String labelText(Composite parent) {
		StringBuilder sb = new StringBuilder();
		for (Control c : parent.getChildren()) {
			if (c instanceof Label) {
				sb.append(((Label) c).getText());
			} else if (c instanceof Composite) {
				sb.append(labelText((Composite) c));
			}
		}
		return sb.toString();
	}
}
