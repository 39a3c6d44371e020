package com.talveren.ide.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class VersionHandler_test extends AbstractHandler {

	/**
	 * The constructor.
	 */
	public VersionHandler_test() {
	}

	/**
	 * Opens a dialog with the version information of the IDE.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Throws ExecutionException rather than returning null when no workbench window is active.
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		MessageDialog.openInformation(window.getShell(), "示例科技",
				"EdgelessIDE V1.4.0, " + "Based on:\n" + "    Eclipse-4.7.0\n" + "    CDT-9.3.0\n" + "    JRE-1.8.0_151\n"
						+ "    gnu-mcu-eclipse-4.1.1\n" + "    GNU-ARM-GCC-5.4\n" + "    JLink-V614b\n"
						+ "    pyOCD-0.8.1a1\n" + "    GNU-BUILD-TOOL-2.9\n\n" + "@版权 2017-2027  示例科技有限公司  版权所有.");
		// Nothing is returned to the command framework.
		return null;
	}
}
