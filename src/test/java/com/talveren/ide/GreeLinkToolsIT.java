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
			Thread.sleep(1000);
			assertEquals(1, running(toolName).count());
		} finally {
			running(toolName).forEach(ProcessHandle::destroy);
		}
	}

	private static Stream<ProcessHandle> running(String toolName) {
		return ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains(toolName));
	}
}
