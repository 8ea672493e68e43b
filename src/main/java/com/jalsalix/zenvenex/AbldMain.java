package com.jalsalix.zenvenex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * zenvenex build ("abld")
 * 
 * Thin launcher for the Zenvenex build tool. Looks for a "build.auss" in the
 * current working directory and runs it in script mode with any extra args.
 */
public class AbldMain {

	private static final String BUILD_FILE = "build.auss";

	public static void main(String[] args) {
		File buildFile = new File(BUILD_FILE);
		if (!buildFile.exists() || !buildFile.isFile()) {
			System.err.println(BUILD_FILE + " not found in the current directory.");
			System.exit(1);
		}

		List<String> scriptArgs = new ArrayList<>();
		for (int i = 0; i < args.length; i++) {
			scriptArgs.add(args[i]);
		}

		// The build file runs in script mode by absolute path, so it works from any directory, and
		// its exit code becomes the process exit code.
		System.exit(Main.runApp(buildFile.getAbsolutePath(), scriptArgs, true));
	}
}
