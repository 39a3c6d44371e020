/*
 * Handles the flash command on Windows paths. execute kills any running flash tool, then
 * startProcess cuts the download settings out of the newest launch configuration by string search
 * and returns an error message for the first missing setting, which execute shows in a dialog.
 * When the built .bin fits the chosen memory region, the flash tool is started without waiting and
 * its command line is appended to the workspace log. Every step passes strings, with no shared
 * state beyond the constant paths.
 */
package com.talveren.ide.handlers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.handlers.HandlerUtil;

/**
 * Reads the newest launch configuration and builds a .bin from its program ELF if none exists or
 * the ELF is newer. It then checks the .bin fits the selected memory region and starts the flash
 * tool with -g 1. Tool paths are relative to the process working directory.
 */
public class GreeLinkBurnBinaryHandler2_latest_bakup extends AbstractHandler {

    /**
     * Windows-style paths only, resolved against the process working directory. They are used on
     * every platform.
     */
    private final static String proPath = "..\\tools\\flash_tool\\flash_tool.exe";
	private final static String objcopyPath = "..\\compilers\\GNU Tools ARM Embedded\\5.4 2016q3\\bin\\arm-none-eabi-objcopy.exe";
    private final static String flashLoaderPath = "..\\config\\board\\flash_loader\\";
    private final static String sdramScriptPath = "..\\config\\board\\sdram_init\\";
	
	/**
	 * A non-empty message from startProcess is shown as-is. Exceptions are shown with an "Error, "
	 * prefix. The method always returns null.
	 */
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		try {	
			// The running flash tool is killed and waited for before the new command starts.
			killExistedProcess(proPath);
			String errTip = startProcess(proPath);
			if (!errTip.equals("")) {
			    IWorkbenchWindow window = HandlerUtil.getActiveWorkbenchWindowChecked(event);
			    MessageDialog.openInformation(window.getShell(), "GreeIDEPlugin", errTip);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog.openInformation(HandlerUtil.getActiveWorkbenchWindowChecked(event).getShell(), "GreeIDEPlugin", "Error, " + e.getMessage());
		}
		return null;
	}

	/**
	 * Returns "" once the flash tool is started, otherwise the message for the first missing or
	 * invalid setting. Only objcopy may run before a failure is reported.
	 */
	private String startProcess(String proPath) throws Exception{
		String content = "";
		int index;
		int i;
		int j;
		String loadPlace = "";
		String valueStartTag = "value=\"";
		String valueEndTag = "\"/>";

		String latestLaunchFile = getLatestLaunchFile();
		if (latestLaunchFile.equals("")) {
			return "Error, No Debug Configuration Exists!";
		}
		content = readToString(latestLaunchFile);
		if (content == null || content.equals("")) {
			return "Error, Debug Configuration File Empty or not Exists!";
		}

		index = content.indexOf("ilg.gnumcueclipse.debug.gdbjtag.glink.platformType");
		// A value is the text between the first value=" after the key and the next "/>. A missing
		// key (index -1), an empty value or a missing closing tag is refused.
		i = content.indexOf(valueStartTag, index) + valueStartTag.length();
		j = content.indexOf(valueEndTag, i);
		if (index < 0 || i >= j) {
			return "Error, Platform Type not Specified!";
		}
		// For key="...platformType" value="abc"/>, i lands on 'a' and j on the closing quote,
		// giving "abc".
		String platform = content.substring(i, j);
		
		
		index = content.indexOf("ilg.gnumcueclipse.debug.gdbjtag.glink.downloadAddress");
		i = content.indexOf(valueStartTag, index) + valueStartTag.length();
		j = content.indexOf(valueEndTag, i);
		if (index < 0 || i >= j) {
			return "Error, Download Address not Specified!";
		}
		String address = content.substring(i, j);

		index = content.indexOf("ilg.gnumcueclipse.debug.gdbjtag.glink.flashLoader");
		i = content.indexOf(valueStartTag, index) + valueStartTag.length();
		j = content.indexOf(valueEndTag, i);
		if (index < 0 || i >= j) {
			return "Error, Flash Loader not Specified!";
		}
		String flashLoader = content.substring(i, j);

		
		index = content.indexOf("ilg.gnumcueclipse.debug.gdbjtag.glink.loadToName");
		i = content.indexOf(valueStartTag, index) + valueStartTag.length();
		j = content.indexOf(valueEndTag, i);
		if (index < 0 || i >= j) {
			return "Error, Program Load Place not Specified!";
		}
		loadPlace = content.substring(i, j);

		
		index = content.indexOf("ilg.gnumcueclipse.debug.gdbjtag.glink.sdramScript");
		i = content.indexOf(valueStartTag, index) + valueStartTag.length();
		j = content.indexOf(valueEndTag, i);
		if (index < 0 || i >= j) {
			return "Error, SDRAM Init Script not Specified!";
		}
		String sdramScript = content.substring(i, j);
		

		index = content.indexOf("org.eclipse.cdt.launch.PROGRAM_NAME");
		i = content.indexOf(valueStartTag, index) + valueStartTag.length();
		j = content.indexOf(valueEndTag, i);
		if (index < 0 || i >= j) {
			return "Error, Program Binary not Specified!";
		}
		// If the program value names no existing file, it is resolved against the project root.
		String elfPath = content.substring(i, j);

		// A relative program path is resolved against the project root
		if (!new File(elfPath).exists()) {
			index = content.indexOf("org.eclipse.cdt.launch.PROJECT_ROOT_PATH");
			i = content.indexOf(valueStartTag, index) + valueStartTag.length();
			j = content.indexOf(valueEndTag, i);
			if (index < 0 || i >= j) {
				return "Error, Project Root Path not Specified!";
			}
			if (i >= 0 && i < j) {
				// The parts are always joined with a backslash. For example, root "C:\p" and
				// "Debug\app.elf" give "C:\p\Debug\app.elf".
				elfPath = content.substring(i, j) + "\\" + elfPath;	
			}
		}
		
		// String.replace changes every ".elf" in the path, e.g. "app.elf" becomes "app.bin".
		String binPath = elfPath.replace(".elf", ".bin");
		// objcopy runs when no .bin exists or the ELF is newer, so a rebuilt program is not
		// flashed from an earlier .bin.
		if (!new File(binPath).exists() || new File(binPath).lastModified() < new File(elfPath).lastModified()) {
			List<String> tempCmdList = new ArrayList<String>();
			tempCmdList.add(objcopyPath);
			tempCmdList.add("-O");
			tempCmdList.add("binary");
			tempCmdList.add(elfPath);
			tempCmdList.add(binPath);
		    // An argument array keeps the spaced objcopy path as one argument. waitFor blocks, and
		    // a non-zero exit aborts.
		    Process process = Runtime.getRuntime().exec(tempCmdList.toArray(new String[tempCmdList.size()]));
		    if (process.waitFor() != 0) {
		    	return "Error, Binary File(" + binPath + ") not Created!";
		    }
		}
		
		// An empty result means the flash loader config file is missing.
		content = readToString(flashLoaderPath + flashLoader);
		if (content.equals("")) {
			return "flash loader config file not exist!";
		}
		// The size is the hex text from the region key to the next CRLF. FLASH uses length=, SRAM
		// length1= and SDRAM length2=. For example, "length1=0x20000\r\n" yields "20000", which is
		// 131072 bytes.
		valueEndTag = "\r\n";
		if (loadPlace.equals("FLASH")) {
			valueStartTag = "length=0x";
			i = content.indexOf(valueStartTag) + valueStartTag.length();
			j = content.indexOf(valueEndTag, i);
			if (i >= j) {
				return "Error, FLASH Total Size not Specified!";
			}
		}else if (loadPlace.equals("SRAM")) {
			valueStartTag = "length1=0x";
			i = content.indexOf(valueStartTag) + valueStartTag.length();
			j = content.indexOf(valueEndTag, i);
			if (i >= j) {
				return "Error, SRAM Total Size not Specified!";
			}
		}else if (loadPlace.equals("SDRAM")) {
			valueStartTag = "length2=0x";
			i = content.indexOf(valueStartTag) + valueStartTag.length();
			j = content.indexOf(valueEndTag, i);
			if (i >= j) {
				return "Error, SDRAM Total Size not Specified!";
			}
		}
		String loadPlaceSize = content.substring(i, j);
		// This is the .bin size in bytes, compared with the region size parsed as base 16.
		long binFileSize = new File(binPath).length();
		// Parsing throws NumberFormatException on non-hex text or values above 0x7FFFFFFF; execute
		// shows it in a dialog.
		if (binFileSize > Integer.parseInt(loadPlaceSize, 16)) {
			return "Error, Binary File(" + binPath + ") Size(" + binFileSize + ") is Bigger than 0x" + loadPlaceSize;
		}
		
		// The .bin path is positional, between the flash loader and SDRAM script options.
		List<String> cmdList = new ArrayList<String>();
		cmdList.add(proPath);
		cmdList.add("--platform");
		cmdList.add(platform);
		cmdList.add("--address");
		cmdList.add(address);
		cmdList.add("--flashloader");
		cmdList.add(flashLoaderPath + flashLoader);
		cmdList.add(binPath);
		cmdList.add("--sdramscript");
		cmdList.add(sdramScriptPath + sdramScript);
		cmdList.add("-g");
		cmdList.add("1");
		
	    // The flash tool is not waited on, so the method returns while it runs.
	    Runtime.getRuntime().exec(cmdList.toArray(new String[cmdList.size()]));
		writeToLogFile(Platform.getLocation().toString() + "/.metadata/.log", cmdList);
	    
		return "";
	}

	/**
	 * Appends "[cmdList]: " and the space-separated arguments between CRLFs to filePath. Failures
	 * are only printed.
	 */
	private static void writeToLogFile(String filePath, List<String> cmdList) {
		String text = "\r\n[cmdList]: ";
		for (String s : cmdList){
			text = text + s + " ";
		}
		text = text + "\r\n";
		try {
			BufferedWriter out = new BufferedWriter(new FileWriter(filePath, true));
			out.write(text);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the file decoded as UTF-8, or "" if it does not exist. The buffer is sized by the
	 * file length. A read error is printed and the buffer is decoded anyway.
	 */
	private String readToString(String fileName) {
	    File file = new File(fileName);
	    if (!file.exists()) {
	    	return "";
	    }
	    long fileLength = file.length();
	    byte[] fileContent = new byte[(int) fileLength];
	    try {
	        FileInputStream in = new FileInputStream(file);
	        in.read(fileContent);
	        in.close();
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    try {
	        return new String(fileContent, "UTF-8");
	    } catch (IOException e) {
	        e.printStackTrace();
	        return "";
	    }
	}
	
	// Returns the most recently modified launch configuration, or "" if none exists
	private String getLatestLaunchFile(){
		File dir = new File(Platform.getLocation().toString() + "/.metadata/.plugins/org.eclipse.debug.core/.launches/");		
		if (dir.isDirectory()) {
				File[] files = dir.listFiles();
				if (files.length > 0) {
					File latestConfigFile = files[0];
					if (files.length > 1) {
						// Only files directly in .launches are compared. On equal times the one
						// listed first wins.
						for (File file : files) {
							if (file.lastModified() > latestConfigFile.lastModified()) {
								latestConfigFile = file;
							}
						}
					}
					return latestConfigFile.getPath();					
				}
		}
		return "";
	}
	
	/**
	 * Always uses Windows taskkill: /F forces termination and /IM matches the image name, e.g.
	 * "flash_tool.exe". The exit code is ignored after waitFor.
	 */
	private void killExistedProcess(String proPath) throws Exception{
		String proName = (new File(proPath)).getName();
	    Process pro = Runtime.getRuntime().exec("taskkill /F /IM " + proName);
	    pro.waitFor();
	}
    
}
