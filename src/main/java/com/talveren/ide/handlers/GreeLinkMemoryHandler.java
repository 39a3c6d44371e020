/*
 * Opens a bundled memory tool from an Eclipse command when no running process with its
 * executable's file name is found. execute picks a path by operating system and calls
 * startProcess. startProcess checks isExists, which scans tasklist or ps output, and then calls
 * Runtime.exec. Any exception is printed and reported in an information dialog.
 */
package com.talveren.ide.handlers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.handlers.HandlerUtil;

public class GreeLinkMemoryHandler extends AbstractHandler {

	/**
	 * Relative path, so it only resolves when the working directory sits beside the tools folder.
	 */
	private static final String memoryConfigProPath = "..\\tools\\greelink_mem_v1.0\\greelink_mem.exe";
	private static final String memoryConfigProPathLinux = "../tools/greelink_mem_v1.0/greelink_mem";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			String binName = "";
			String osName = System.getProperty("os.name");
			if (osName.toLowerCase().startsWith("win")) {
				binName = memoryConfigProPath;
			} else {
				binName = memoryConfigProPathLinux;
			}

			// exec does not wait, so the command returns while the tool keeps running.
			startProcess(binName);

		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openInformation(HandlerUtil.getActiveWorkbenchWindowChecked(event).getShell(), "GreeIDEPlugin", "Error, " + e.getMessage());
		}
		return null;
	}

	private void startProcess(String proPath) throws Exception {
		// A positive listing match skips the launch entirely.
		if (!isExists(proPath)) {
			try {
				Runtime.getRuntime().exec(proPath);
			} catch (IOException e) {
				e.printStackTrace();
				// Rethrown so execute can show the message to the user.
				throw e;
			}
		}
	}

	/**
	 * Returns true if a running process listing contains the executable's file name.
	 */
	private boolean isExists(String proPath) throws Exception {
		// For "../tools/greelink_mem_v1.0/greelink_mem" this gives "greelink_mem", matched as a
		// substring.
		String proName = new File(proPath).getName();
		String cmd = "";
		String os = System.getProperty("os.name");
		if (os.toLowerCase().contains("win")) {
			// The IMAGENAME filter narrows Windows output to matching rows plus headers.
			cmd = "tasklist /FI \"IMAGENAME eq " + proName + "\"";
		} else {
			cmd = "ps -aux";
		}
		Process proc = Runtime.getRuntime().exec(cmd);
		BufferedReader bf = new BufferedReader(new InputStreamReader(proc.getInputStream()));

		String line = null;
		while ((line = bf.readLine()) != null) {
			// Plain substring test, so a longer process name containing this one also counts.
			if (line.contains(proName)) {
				bf.close();
				proc.destroy();
				return true;
			}
		}
		bf.close();
		proc.destroy();
		return false;
	}

}
