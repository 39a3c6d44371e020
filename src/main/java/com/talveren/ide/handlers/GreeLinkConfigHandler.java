/*
 * Starts a bundled external tool from an Eclipse command, unless the OS process listing already
 * shows a process with that executable's file name. execute picks the Windows or slash-separated
 * path from os.name and calls startProcess. startProcess asks isExists before calling
 * Runtime.exec. Failures are printed and shown in an information dialog.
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

public class GreeLinkConfigHandler extends AbstractHandler {

	/**
	 * Resolved against the JVM's working directory, not the plugin location.
	 */
	private static final String linkConfigProPath = "..\\tools\\Gree_Link_Config\\greelink_configure.exe";
	private static final String linkConfigProPathLinux = "../tools/Gree_Link_Config/greelink_configure";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {
			String binName = "";
			String osName = System.getProperty("os.name");
			// Lowercasing lets "Windows ..." values match; every other OS gets the slash path.
			if (osName.toLowerCase().startsWith("win")) {
				binName = linkConfigProPath;
			} else {
				binName = linkConfigProPathLinux;
			}

			startProcess(binName);

		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openInformation(HandlerUtil.getActiveWorkbenchWindowChecked(event).getShell(), "GreeIDEPlugin", "Error, " + e.getMessage());
		}
		return null;
	}

	private void startProcess(String proPath) throws Exception {
		// If any listing line contains the file name, nothing is started, so repeat clicks while
		// the tool runs add no copy.
		if (!isExists(proPath)) {
			try {
				Runtime.getRuntime().exec(proPath);
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Returns true if a running process listing contains the executable's file name.
	 */
	private boolean isExists(String proPath) throws Exception {
		// getName drops the directories, so "../tools/Gree_Link_Config/greelink_configure" yields
		// "greelink_configure", the text searched for.
		String proName = new File(proPath).getName();
		String cmd = "";
		String os = System.getProperty("os.name");
		if (os.toLowerCase().contains("win")) {
			cmd = "tasklist /FI \"IMAGENAME eq " + proName + "\"";
		} else {
			// Every process is listed, and any line containing the name, such as a matching
			// argument, counts as running.
			cmd = "ps -aux";
		}
		Process proc = Runtime.getRuntime().exec(cmd);
		BufferedReader bf = new BufferedReader(new InputStreamReader(proc.getInputStream()));

		String line = null;
		while ((line = bf.readLine()) != null) {
			// The first match stops the scan, and both return paths close the reader and destroy
			// the listing process.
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
