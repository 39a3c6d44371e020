/*
 * Runs once at workbench startup and adds two debug console settings, both false, to the debug UI
 * preference file in the workspace metadata, unless either key already appears there. It creates
 * the settings folder when it is missing, and stops if that fails. It writes by appending, so
 * existing preferences stay. Read and write errors are only printed.
 */
package com.talveren.ide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IStartup;

public class GreeStartUp implements IStartup {

	private static final String PATH_STR = ".metadata/.plugins/org.eclipse.core.runtime/.settings/org.eclipse.debug.ui.prefs";
	private static final String CONSOLE_OPEN_ON_ERR = "DEBUG.consoleOpenOnErr";
	private static final String CONSOLE_OPEN_ON_OUT = "DEBUG.consoleOpenOnOut";

	@Override
	public void earlyStartup() {
		boolean isNeedToWrite = true;
		// Two key=value lines, e.g. "DEBUG.consoleOpenOnErr=false\nDEBUG.consoleOpenOnOut=false".
		String newContent = CONSOLE_OPEN_ON_ERR + "=false" + "\n" + CONSOLE_OPEN_ON_OUT + "=false";

		// The workspace folder as the handlers take it, with a trailing slash, e.g. "C:/ws/" or
		// "/home/u/ws/".
		String workspaceDir = Platform.getLocation().toString() + "/";
		String path = workspaceDir + PATH_STR;
		System.out.println("=====file path: " + path);
		
		File file = new File(path);
		if (!file.getParentFile().exists()){
			System.out.println("=====file parent not exist, created!");
			boolean ret = file.getParentFile().mkdirs();
			if (!ret) {
				return;
			}
		}
		
		FileInputStream fis = null;
		if (file.exists()){
			long fileLength = file.length();
			if (fileLength > 0){
				// A non-empty file gets a leading newline, so the first new key starts its own
				// line even when the existing text does not end with one.
				newContent = "\n" + newContent;
				byte[] fileContent = new byte[(int)fileLength];
				try {
					fis = new FileInputStream(file);
					fis.read(fileContent);
					fis.close();
					String tmp = new String(fileContent);
					// Leave the preferences alone if either console setting is already present
					if (tmp.contains(CONSOLE_OPEN_ON_ERR) || tmp.contains(CONSOLE_OPEN_ON_OUT)) {
						isNeedToWrite = false;
					}
				} catch (IOException e) {
					// After a read failure isNeedToWrite is still true, so the two entries are
					// still appended.
					System.out.println("=====file op exception:" + e.getMessage());
				}
			}
		}
		
		if (isNeedToWrite) {
			try {
				// Append mode keeps every existing preference. A missing file is created holding
				// only the two entries, with no leading newline.
				FileOutputStream fos = new FileOutputStream(path, true);
				fos.write(newContent.getBytes());
				fos.close();
			} catch (IOException e) {
				System.out.println("=====file op exception:" + e.getMessage());
			}
		}
	}

}
