package com.jalsalix.zenvenex;

import com.zenvenex.DefaultLoggingImpl;
import com.zenvenex.Engine;
import com.zenvenex.LoggingInt;
import com.zenvenex.SecurityManagerImpl;
import com.zenvenex.Util;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexException;
import com.zenvenex.types.ZenvenexType;
import com.jalsalix.zenvenex.stdlib.ZenvenexOs;
import com.jalsalix.zenvenex.stdlib.ZenvenexPanama;
import com.jalsalix.zenvenex.stdlib.CliUnitTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility for running Zenvenex code.
 *
 */
public class ZenvenexLang {

	private SecurityManagerImpl secman;
	private Boolean runningJarOverride = null;
	private LoggingInt logger = new DefaultLoggingImpl();

	public ZenvenexLang() {
		// Both constructors run init first, so the Windows DLL search path is set before any
		// engine is built.
		init();
		this.secman = new ZenvenexLangSecurityManager();
	}

	public ZenvenexLang(SecurityManagerImpl SecMan) {
		init();
		this.secman = SecMan;
	}
	
	private void init() {
		ZenvenexPanama.ensureWindowsDllSearchPath();
	}

	/**
	 * Sets a custom logging implementation.
	 * 
	 * @param Logger The logging implementation.
	 */
	public void setLogger(LoggingInt Logger) {
		this.logger = Logger;
	}

	/**
	 * Returns the logger used by this class.
	 * 
	 * @return Logging implementation used.
	 */
	public LoggingInt getLogger() {
		return this.logger;
	}
	
	/**
	 * For testing purposes. Overrides the isRunningJar() test.
	 * 
	 * @param Value Value of this property.
	 * @return This instance.
	 */
	public ZenvenexLang setRunningJar(boolean Value) {
		this.runningJarOverride = Value;
		return this;
	}

	/**
	 * Returns the assembly path to the zenvenex executable. Returns something like
	 * this: /home/user/src/zenvenex/build/
	 * 
	 * @return Assembly path
	 */
	public static String getAssemblyPath() {
		// The code source location is URL-decoded first (for example %20 becomes a space). A
		// trailing separator is added so callers can append names directly.
		try {
			// Get assembly path
			return new File(URLDecoder.decode(Main.class.getProtectionDomain().getCodeSource().getLocation().getPath()))
					.getParent() + System.getProperty("file.separator");

		} catch (Exception ex) {
			throw ex;
		}
	}

	public int runScript(String ScriptFile) {
		return runScript(ScriptFile, new ArrayList<String>());
	}

	public int runScript(String ScriptFile, List<String> ScriptArgs) {
		return runScript(ScriptFile, ScriptArgs, false);
	}

	public int runScript(String ScriptFile, List<String> ScriptArgs, boolean ScriptMode) {
		try {
			Engine eng = setupEngine();
			if (ScriptMode) {
				String src = Util.read(ScriptFile);
				// The shebang line is dropped but its newline kept, so line numbers stay aligned
				// with the file.
				src = stripShebang(src);
				eng.setScriptFileName(new File(ScriptFile).getName());
				eng.setScriptMode(true);
				// The args prelude is evaluated as line 0, so the script body still starts at line
				// 1 and its line numbers match the file.
				eng.evalLine(buildArgsBindingPrelude(ScriptArgs), 0);
				ZenvenexType result = eng.evalLine(src, 1);
				// An exception returned as a value rather than thrown still counts as a failure,
				// exit code 1.
				if (result != null && result.isEx()) {
					logger.err(((ZenvenexException) result).getText());
					return 1;
				}
			} else {
				eng.addMainArgs(ScriptArgs);
				eng.parseFile(ScriptFile);
				eng.run();
			}
		} catch (zenvenexException ex) {
			logger.err(ex.getZenvenexStackTrace());
			// Exit codes are 0 for success, 1 for an Zenvenex runtime error, and 2 for a parse error
			// or any other exception. Only a runtime error carries a script trace.
			if (ex.getZenvenexTrace().isBlank()) {
				return 2;
			}
			return 1;
		} catch (Exception ex) {
			logger.err(Util.stackTraceToString(ex));
			return 2;
		}

		return 0;
	}
	
	public Engine setupEngine() throws Exception {
		Engine eng = new Engine(secman);
		eng.setLogger(logger);

		// Add these in this order.
		// 1) Any modules installed locally in directory .zenvenex with a project.
		// 2) Any system global modules which were pulled in by the core install.
		// 3) Any bundled modules which were loaded in with the core install.
		// 4) Browse module subdirectories 'modules' in the working directory.
		// 5) Finally add the current path.
		eng.addIncludePath(".zenvenex/modules");
		eng.addIncludePath(ZenvenexOs.getSystemGlobalsPath());
		ZenvenexLang.addBundleIncludePaths(eng);
		eng.addIncludePath("modules");
		// From a jar the standard library is read as classpath resources. From a source tree it is
		// read from src, relative to the working directory.
		if (isRunningJar()) {
			eng.addResourceIncludePath("/com/jalsalix/zenvenex/stdlib/aus"); // TODO: Combine this somehow with the
																			// hardcoded value below.
		} else {
			eng.addIncludePath("src/com/jalsalix/zenvenex/stdlib/aus"); // TODO: Combine this somehow with the hardcoded
																	// value above.
		}
		eng.addIncludePath(".");
		
		return eng;
	}

	/**
	 * Runs the test runner.
	 * 
	 * @param ScriptFile
	 * @param RunAll
	 * @return
	 */
	public int runTest(String ScriptFile, boolean RunAll) {
		return runTest(ScriptFile, RunAll, null, null);
	}

	/**
	 * Runs the test runner with optional tag filters.
	 * 
	 * @param ScriptFile
	 * @param RunAll
	 * @param IncludeTags Tags required to run a test or class (AND-semantics). Null
	 *                    or empty disables.
	 * @param ExcludeTags Tags that skip a test or class (OR-semantics). Null or
	 *                    empty disables.
	 * @return
	 */
	public int runTest(String ScriptFile, boolean RunAll, Set<String> IncludeTags, Set<String> ExcludeTags) {
		// Stays 1 when setup, parsing or class loading throws, so any failure before runTests
		// gives an error exit.
		int result = 1;

		try {
			CliUnitTestRunner testRunner = setupTestRunner(ScriptFile, IncludeTags, ExcludeTags);
			testRunner.parseFile(ScriptFile);

			if (RunAll) {
				testRunner.loadAllTestClasses();
			} else {
				testRunner.loadTestClasses(ScriptFile);
			}

			result = testRunner.runTests();
		} catch (zenvenexException ex) {
			logger.err(ex.getZenvenexStackTrace());
		} catch (Exception ex) {
			logger.err(Util.stackTraceToString(ex));
		}

		return result;
	}

	/**
	 * Sets up the test runner.
	 * 
	 * @param ScriptFile
	 * @param IncludeTags Tags required to run a test or class. May be null.
	 * @param ExcludeTags Tags that skip a test or class. May be null.
	 * @return
	 * @throws Exception
	 */
	public CliUnitTestRunner setupTestRunner(String ScriptFile, Set<String> IncludeTags, Set<String> ExcludeTags)
			throws Exception {
		CliUnitTestRunner testRunner = new CliUnitTestRunner(new TestZenvenexLangSecurityManager(), ScriptFile,
				"Run unit tests");
		testRunner.setLogger(logger);

		if (IncludeTags != null && !IncludeTags.isEmpty()) {
			// The tag sets are copied, so later changes to the caller's sets don't reach the
			// runner. Null or empty sets leave the filter unset.
			testRunner.setIncludeTags(new LinkedHashSet<String>(IncludeTags));
		}
		if (ExcludeTags != null && !ExcludeTags.isEmpty()) {
			testRunner.setExcludeTags(new LinkedHashSet<String>(ExcludeTags));
		}

		// Add these in this order.
		// 1) Any modules installed locally in directory .zenvenex with a project.
		// 2) Any system global modules which were pulled in by the core install.
		// 3) Any bundled modules which were loaded in with the core install.
		// 4) Browse module subdirectories 'modules' in the working directory.
		// 5) Finally add the current path.
		testRunner.addIncludePath(".zenvenex/modules");
		testRunner.addIncludePath(ZenvenexOs.getSystemGlobalsPath());
		ZenvenexLang.addBundleIncludePaths(testRunner);
		testRunner.addIncludePath("modules");
		if (isRunningJar()) {
			testRunner.addResourceIncludePath("/com/jalsalix/zenvenex/stdlib/aus"); // TODO: Combine this somehow with the
																				// hardcoded value below.
		} else {
			testRunner.addIncludePath("src/com/jalsalix/zenvenex/stdlib/aus"); // TODO: Combine this somehow with the hardcoded
																			// value above.
		}
		testRunner.addIncludePath(".");
		
		return testRunner;
	}

	private static void addBundleIncludePaths(Engine eng) {
		// getAssemblyPath already ends with a separator, so names are appended without one.
		String assembly = ZenvenexLang.getAssemblyPath();
		// Keep the three-name fallback (modules / lib / libs) for release bundles.
		eng.addIncludePath(assembly + "modules");
		eng.addIncludePath(assembly + "lib");
		eng.addIncludePath(assembly + "libs");
	}

	public boolean isRunningJar() {
		// The test override wins. Otherwise a code source path ending in .jar means a packaged
		// jar, and an unparsable URI reports false.
		if (this.runningJarOverride != null) return this.runningJarOverride;
		String jarPath = null;
		try {
			jarPath = ZenvenexLang.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		if (jarPath != null && jarPath.endsWith(".jar")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Drops a leading shebang line (line 1 starting with '#!') from the given
	 * source. The line's terminating newline is kept so inner parse line
	 * numbers downstream line up with the original file. Returns the input
	 * unchanged when the source doesn't start with a shebang, and an empty
	 * string when the shebang is the only line.
	 *
	 * @param src Full source string.
	 * @return Source with line 1 dropped if it was a shebang.
	 */
	public static String stripShebang(String src) {
		// Null and one-character sources can't start with "#!" and pass through unchanged.
		if (src == null || src.length() < 2) {
			return src;
		}
		if (src.charAt(0) != '#' || src.charAt(1) != '!') {
			return src;
		}
		// For example, "#!/usr/bin/zenvenex\nprint(1);" becomes "\nprint(1);", so print stays on
		// line 2. With CRLF endings the '\r' is part of line 1 and is dropped with it.
		int nl = src.indexOf('\n');
		if (nl < 0) {
			return "";
		}
		return "\n" + src.substring(nl + 1);
	}

	/**
	 * @return true when the file's first line starts with a shebang marker.
	 */
	public static boolean firstLineStartsWithShebang(File f) {
		if (f == null || !f.exists() || !f.isFile()) {
			return false;
		}
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(f));
			String line = br.readLine();
			return line != null && line.length() >= 2
					&& line.charAt(0) == '#' && line.charAt(1) == '!';
		} catch (IOException ex) {
			// An unreadable file counts as having no shebang instead of being an error.
			return false;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * Case-insensitive .auss/.AUSS extension test for script-mode dispatch.
	 */
	public static boolean isScriptModeFileName(String fileName) {
		if (fileName == null) {
			return false;
		}
		// Only the last extension counts: "a.test.AUSS" matches, while "a.auss.bak" and "Makefile"
		// don't.
		int dot = fileName.lastIndexOf('.');
		if (dot < 0) {
			return false;
		}
		return fileName.substring(dot).equalsIgnoreCase(".auss");
	}

	/**
	 * Escapes a CLI arg so it can live inside an Zenvenex double-quoted string.
	 */
	public static String escapeForZenvenexString(String s) {
		if (s == null) {
			return "";
		}
		// Each character is escaped once, in a single pass. For example, a"b\c becomes a\"b\\c.
		StringBuilder sb = new StringBuilder(s.length() + 4);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"':  sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:   sb.append(c); break;
			}
		}
		return sb.toString();
	}

	/**
	 * Builds the {@code args = [...];} prelude that binds the CLI args as an
	 * Zenvenex vector of strings, mirroring the behavior of Engine.addMainArgs
	 * in normal mode.
	 */
	public static String buildArgsBindingPrelude(List<String> scriptArgs) {
		// For example, ["x", "a b"] gives args = ["x", "a b"]; and null or an empty list gives
		// args = [];.
		StringBuilder sb = new StringBuilder();
		sb.append("args = [");
		if (scriptArgs != null) {
			for (int i = 0; i < scriptArgs.size(); i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append('"').append(escapeForZenvenexString(scriptArgs.get(i))).append('"');
			}
		}
		sb.append("];");
		return sb.toString();
	}

}
