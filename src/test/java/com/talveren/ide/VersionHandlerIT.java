/*
 * Runs the version command and checks that its dialog, titled Version Information, has text
 * starting "Version: " and listing the base platforms.
 */
package com.talveren.ide;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class VersionHandlerIT {

	@Test
	public void versionItemShowsTheVersionText() throws Exception {
		String seen = Workbench.execute("com.talveren.ide.commands.version");
		assertTrue(seen, seen.contains("Version Information|Version: "));
		assertTrue(seen, seen.contains("Based on:\nEclipse-4.7.0\nCDT-9.3.0\n"));
	}
}
