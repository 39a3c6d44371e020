/*
 * Runs the link-configuration and memory commands and checks that each starts its external tool,
 * and that a second run while the tool is still running starts no other copy.
 */
package com.talveren.ide;

import static org.junit.Assert.assertEquals;

import java.util.stream.Stream;

import org.junit.Test;

public class GreeLinkToolsIT {

	@Test
	public void linkConfigurationItemStartsItsToolOnce() throws Exception {
		startsOnce("com.talveren.ide.commands.linkConfig", "greelink_configure");
	}

	@Test
	public void memoryItemStartsItsToolOnce() throws Exception {
		startsOnce("com.talveren.ide.commands.memory", "greelink_mem");
	}

	private static void startsOnce(String commandId, String toolName) throws Exception {
		try {
			Workbench.execute(commandId);
			Workbench.waitUntil(10, () -> running(toolName).count() > 0);
			assertEquals(1, running(toolName).count());
			Workbench.execute(commandId);
			// The fixed pause gives a wrongly started second copy time to appear before the count.
			Thread.sleep(1000);
			assertEquals(1, running(toolName).count());
		} finally {
			// Destroying in finally keeps a failed assertion from leaving the tool running.
			running(toolName).forEach(ProcessHandle::destroy);
		}
	}

	/** The tool's processes, less the short-lived copies of its shell that it forks. */
	private static Stream<ProcessHandle> running(String toolName) {
		// A process whose parent also matches is dropped, so one tool counts once.
		return ProcessHandle.allProcesses().filter(p -> isTool(p, toolName) && !p.parent().filter(q -> isTool(q, toolName)).isPresent());
	}

	private static boolean isTool(ProcessHandle p, String toolName) {
		// When the OS reports no command line, the process never matches.
		return p.info().commandLine().orElse("").contains(toolName);
	}
}
