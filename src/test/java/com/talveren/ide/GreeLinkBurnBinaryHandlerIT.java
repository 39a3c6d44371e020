/*
 * Runs the burn-binary command on a launch configuration written by writeLaunch, then checks the
 * regenerated .bin, the two log files the flash tool leaves in the working directory and the
 * command line recorded in the workspace .log. setUp must run before each test: it puts a fresh
 * ELF in place and deletes earlier output, so every check sees only the current run. The logs are
 * polled with waitFor because they may appear after the command returns.
 */
package com.talveren.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;

import org.eclipse.core.runtime.Platform;
import org.junit.Before;
import org.junit.Test;

/**
 * The burn command as the menu item runs it, on a launch configuration in the test workspace and the
 * stand-ins of the install layout (stubs/layout.sh); the working directory is the project's root.
 */
public class GreeLinkBurnBinaryHandlerIT {

	/**
	 * Each test runs this id through Workbench.execute, which returns null or the dialog's
	 * "title|text".
	 */
	private static final String COMMAND = "com.talveren.ide.commands.burnBinary";
	/**
	 * The expected log lines show the handler resolving these names under
	 * ../config/board/flash_loader/ and ../config/board/sdram_init/.
	 */
	private static final String LOADER = "sample_flash_loader.cfg";
	private static final String SCRIPT = "sample_sdram_init.txt";

	private final String workspace = Platform.getLocation().toString();
	/**
	 * Deleting this file yields the "No Debug Configuration Exists" refusal.
	 */
	private final Path launch = Paths.get(workspace, ".metadata/.plugins/org.eclipse.debug.core/.launches/board.launch");
	private final Path bin = Paths.get(workspace, "blink/Debug/app.bin");

	@Before
	public void setUp() throws Exception {
		Path elf = Paths.get(workspace, "blink/Debug/app.elf");
		Files.createDirectories(elf.getParent());
		// REPLACE_EXISTING lets reruns on the same workspace succeed, and the copy gets a fresh
		// modification time, which the first test relies on to make the .bin older.
		Files.copy(Paths.get("src/test/resources/app.elf"), elf, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Files.deleteIfExists(bin);
		Files.createDirectories(launch.getParent());
		// Both logs are relative to the working directory; deleting them lets waitFor and the
		// final assertFalse see only this run's output.
		Files.deleteIfExists(Paths.get("flash_tool.log"));
		Files.deleteIfExists(Paths.get("loadbin.log"));
	}

	/**
	 * Values go into the XML unescaped, so they must not contain quotes, ampersands or angle
	 * brackets.
	 */
	private void writeLaunch(String loadPlace, String flashLoader, String sdramScript) throws Exception {
		Files.writeString(launch, "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<launchConfiguration>\n"
				+ attribute("ilg.gnumcueclipse.debug.gdbjtag.glink.downloadAddress", "0x08000000")
				+ attribute("ilg.gnumcueclipse.debug.gdbjtag.glink.flashLoader", flashLoader)
				+ attribute("ilg.gnumcueclipse.debug.gdbjtag.glink.loadToName", loadPlace)
				+ attribute("ilg.gnumcueclipse.debug.gdbjtag.glink.platformType", "ARM")
				+ attribute("ilg.gnumcueclipse.debug.gdbjtag.glink.sdramScript", sdramScript)
				+ attribute("org.eclipse.cdt.launch.PROGRAM_NAME", "Debug/app.elf")
				+ attribute("org.eclipse.cdt.launch.PROJECT_ROOT_PATH", workspace + "/blink")
				+ "</launchConfiguration>\n");
	}

	private static String attribute(String key, String value) {
		return "<stringAttribute key=\"" + key + "\" value=\"" + value + "\"/>\n";
	}

	/**
	 * Polls for up to 10 seconds, then returns whatever the file holds, or "" when it is absent,
	 * so a failing assertion shows the actual content.
	 */
	private static String waitFor(Path file, String text) throws Exception {
		Workbench.waitUntil(10, () -> Files.exists(file) && Files.readString(file).contains(text));
		return Files.exists(file) ? Files.readString(file) : "";
	}

	@Test
	public void burnItemMakesTheBinaryAndRunsTheFlashTool() throws Exception {
		// The .bin of an earlier download, older than the rebuilt ELF, is made again.
		Files.write(bin, new byte[5]);
		// Epoch time makes the .bin older than the just-copied ELF, so the handler must rebuild
		// it.
		Files.setLastModifiedTime(bin, FileTime.fromMillis(0));
		writeLaunch("FLASH", LOADER, SCRIPT);
		// Null means the handler showed no message dialog.
		assertNull(Workbench.execute(COMMAND));
		// 12 bytes rather than the 5 written shows the file was rebuilt.
		assertEquals(12, Files.size(bin));
		String record = waitFor(Paths.get("flash_tool.log"), "wrote");
		assertTrue(record, record.contains("wrote " + bin + " (12 bytes) to platform ARM at 0x08000000, flash loader ../config/board/flash_loader/"
				+ LOADER + ", SDRAM script ../config/board/sdram_init/" + SCRIPT));
		String progress = waitFor(Paths.get("loadbin.log"), "100%");
		assertTrue(progress, progress.contains("download progress 100%"));
		String log = Files.readString(Paths.get(workspace, ".metadata/.log"));
		// The match includes the CRLF the handler writes around the command and the trailing space
		// after the progress-file path.
		assertTrue(log, log.contains("\r\n[cmdList]: ../tools/flash_tool/flash_tool --platform ARM --address 0x08000000 --flashloader ../config/board/flash_loader/"
				+ LOADER + " " + bin + " --sdramscript ../config/board/sdram_init/" + SCRIPT + " -g 0 --progressFile "
				+ workspace + "/.metadata/.binary_download_progress \r\n"));
	}

	@Test
	public void burnItemShowsWhyItRefuses() throws Exception {
		Files.deleteIfExists(launch);
		// endsWith skips the dialog title and checks only the message after "|".
		assertTrue(Workbench.execute(COMMAND).endsWith("|Error, No Debug Configuration Exists!"));

		writeLaunch("FLASH", LOADER, "");
		assertTrue(Workbench.execute(COMMAND).endsWith("|Error, SDRAM Init Script not Specified!"));

		writeLaunch("FLASH", LOADER, SCRIPT);
		// The regex drops the whole platformType line, so the attribute is absent rather than
		// empty.
		Files.writeString(launch, Files.readString(launch).replaceAll(".*platformType.*\n", ""));
		assertTrue(Workbench.execute(COMMAND).endsWith("|Error, Platform Type not Specified!"));

		writeLaunch("FLASH", "absent.cfg", SCRIPT);
		// Unlike the other refusals, this message has no "Error, " prefix.
		assertTrue(Workbench.execute(COMMAND).endsWith("|flash loader config file not exist!"));

		// A .bin newer than the ELF is taken as it is; SRAM holds 0x20000 bytes in the sample loader file.
		Files.write(bin, new byte[0x20001]);
		writeLaunch("SRAM", LOADER, SCRIPT);
		// 0x20001 is 131073 in decimal, one byte over the limit.
		assertTrue(Workbench.execute(COMMAND).endsWith("|Error, Binary File(" + bin + ") Size(131073) is Bigger than 0x20000"));
		// No refusal ever started the flash tool, because its log never appeared.
		assertFalse(Files.exists(Paths.get("flash_tool.log")));
	}
}
