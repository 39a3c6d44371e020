/*
 * Checks that start-up writes two console keys into the workspace's debug UI preferences, leaves a
 * file that already has one of them unchanged, and appends them after other content.
 */
package com.talveren.ide;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;

public class GreeStartUpIT {

	private static final String KEYS = "DEBUG.consoleOpenOnErr=false\nDEBUG.consoleOpenOnOut=false";

	@Test
	public void startUpWritesTheConsoleKeysIntoTheWorkspaceUnlessOneIsThere() throws Exception {
		Path prefs = Paths.get(Platform.getLocation().toOSString(),
				".metadata/.plugins/org.eclipse.core.runtime/.settings/org.eclipse.debug.ui.prefs");
		// The workbench runs the start-up extension in the background once its window is open.
		Workbench.waitUntil(20, () -> Files.exists(prefs) && Files.size(prefs) > 0);
		// The content must match exactly, with no trailing newline.
		assertEquals(KEYS, Files.readString(prefs));

		Files.writeString(prefs, "DEBUG.consoleOpenOnErr=true\n");
		new GreeStartUp().earlyStartup();
		// A key already present stops any write.
		assertEquals("DEBUG.consoleOpenOnErr=true\n", Files.readString(prefs));

		Files.writeString(prefs, "a=b");
		new GreeStartUp().earlyStartup();
		// Existing lines are kept, and a newline is added before the keys.
		assertEquals("a=b\n" + KEYS, Files.readString(prefs));
	}
}
