package com.talveren.ide.handlers;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

public class VersionHandler extends AbstractHandler {

	/**
	 * The constructor.
	 */
	public VersionHandler() {
	}

	/**
	 * Opens a dialog with the version information of the IDE.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {
		// The checked lookup throws ExecutionException when there is no active window, so the
		// dialog always gets a parent shell.
		IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
		// All text is literal, so a changed component means editing this message.
		MessageDialog.openInformation(window.getShell(), "GreeIDE Version Information",
				"Version: GreeIDE V1.5.0"+", support for RISCV"+"\n\n" + "Based on:\n" + "Eclipse-4.7.0\n" + "CDT-9.3.0\n"
						+ "JRE-1.8.0_151\n" + "gnu-mcu-eclipse-4.1.1\n" + "GNU-ARM-GCC-5.4\n" + "JLink-V614b\n"
						+ "pyOCD-0.8.1a1\n" + "GNU-BUILD-TOOL-2.9\n"
						
						+ "\n@Copyright 2017-2027 Example Devices Ltd."
						+ "  All rights reserved.");
		// The command yields no result value.
		return null;
	}
}
