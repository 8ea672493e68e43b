/*
 * Reads the command line and starts one of three runs: under the debug adapter, as a test run, or
 * as a plain program. Whichever runs, the process exits with its code. Options are read up to the
 * first argument that does not start with "-". That argument is the file, and everything after it
 * goes to the script as it is, even words that start with "-". Flags, tags and debug settings are
 * only gathered in the loop and acted on after it, so their order among the options does not
 * matter.
 */
package com.jalsalix.zenvenex;

import com.jalsalix.zenvenex.dap.DapMain;
import com.jalsalix.zenvenex.dap.TestMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The zenvenex command: zenvenex [options] &lt;file&gt; [args...]
 */
public class Main {

	/** The product version, the same as the build's. */
	public static String version = "1.0.0";

	private static final String USAGE = "Usage: zenvenex [options] <file> [args...]\n"
			+ "  -v, --version   print the version and exit\n"
			+ "  -h, --help      print this help and exit\n"
			+ "  -t, --test      run the test classes of <file>\n"
			+ "  -T, --test-all  run every test class loaded (<file> and what it includes)\n"
			+ "  --include-tags a,b  run only tests that have all these tags\n"
			+ "  --exclude-tags c,d  skip tests that have any of these tags\n"
			+ "  --dap           run <file> under the debug adapter on stdio (with -t/-T: its tests)\n"
			+ "  --port N        serve the debug adapter on TCP port N of the loopback address\n"
			+ "  --no-wait       start the program without waiting for the client's configuration\n"
			+ "  --stop-on-entry stop before the first statement\n"
			+ "  --trace <path>  append the protocol messages to <path>\n"
			+ "A .auss file, or one whose first line starts with #!, runs in script mode.";

	/**
	 * Runs a file and returns its exit code: 0 ok, 1 runtime error, 2 parse or other error.
	 *
	 * @param ScriptFile The file.
	 * @param ScriptArgs Arguments for the script.
	 * @param ScriptMode True for script mode.
	 * @return The exit code.
	 */
	public static int runApp(String ScriptFile, List<String> ScriptArgs, boolean ScriptMode) {
		return new ZenvenexLang().runScript(ScriptFile, ScriptArgs, ScriptMode);
	}

	/**
	 * Command line entry. Options come before the file; everything after it goes to the script.
	 *
	 * @param Args The command line.
	 */
	public static void main(String[] Args) {
		int i = 0;
		boolean test = false;
		boolean testAll = false;
		Set<String> includeTags = new LinkedHashSet<String>();
		Set<String> excludeTags = new LinkedHashSet<String>();
		boolean dap = false;
		DapMain.Options dapOpts = new DapMain.Options();
		for (; i < Args.length && Args[i].startsWith("-"); i++) {
			String a = Args[i];
			if (a.equals("-t") || a.equals("--test")) {
				test = true;
			} else if (a.equals("-T") || a.equals("--test-all")) {
				test = true;
				testAll = true;
			} else if ((a.equals("--include-tags") || a.equals("--exclude-tags")) && i + 1 < Args.length) {
				Set<String> tags = a.equals("--include-tags") ? includeTags : excludeTags;
				// Repeated tag options add to the same set. For "--include-tags ,a,,b" the split
				// gives "", "a", "" and "b", and removing "" leaves {a, b}.
				tags.addAll(Arrays.asList(Args[++i].split(",")));
				tags.remove("");
			} else if (a.equals("--dap")) {
				dap = true;
			} else if (a.equals("--port") && i + 1 < Args.length && Args[i + 1].matches("\\d{1,9}")) {
				dapOpts.debugPort = Integer.parseInt(Args[++i]);
			} else if (a.equals("--no-wait")) {
				dapOpts.noWait = true;
			} else if (a.equals("--stop-on-entry")) {
				dapOpts.suspendOnEntry = true;
			} else if (a.equals("--trace") && i + 1 < Args.length) {
				dapOpts.tracePath = Args[++i];
			} else if (a.equals("-v") || a.equals("--version")) {
				System.out.println("zenvenex " + version);
				System.exit(0);
			} else if (a.equals("-h") || a.equals("--help")) {
				System.out.println(USAGE);
				System.exit(0);
			} else {
				System.err.println("Unknown option: " + a);
				System.err.println(USAGE);
				System.exit(2);
			}
		}
		// Options with no file after them: usage goes to stderr and the exit code is 2.
		if (i >= Args.length) {
			System.err.println(USAGE);
			System.exit(2);
		}
		String file = Args[i];
		List<String> scriptArgs = new ArrayList<String>();
		for (int k = i + 1; k < Args.length; k++) {
			scriptArgs.add(Args[k]);
		}
		if (dap) {
			dapOpts.program = file;
			dapOpts.programArgs = scriptArgs;
			// "-T" also sets test, so "-T" gives ALL, "-t" alone gives FILE, and neither gives
			// NONE.
			dapOpts.testMode = !test ? TestMode.NONE : testAll ? TestMode.ALL : TestMode.FILE;
			dapOpts.includeTags = includeTags;
			dapOpts.excludeTags = excludeTags;
			// Exiting here keeps the test and plain-run branches below from running as well.
			System.exit(DapMain.run(dapOpts));
		}
		if (test) {
			// Script arguments are not passed to a test run.
			System.exit(new ZenvenexLang().runTest(file, testAll, includeTags, excludeTags));
		}
		// Script mode follows the rule in USAGE: chosen by the file name, or by a first line
		// starting with #!.
		boolean scriptMode = ZenvenexLang.isScriptModeFileName(file) || ZenvenexLang.firstLineStartsWithShebang(new File(file));
		System.exit(runApp(file, scriptArgs, scriptMode));
	}
}
