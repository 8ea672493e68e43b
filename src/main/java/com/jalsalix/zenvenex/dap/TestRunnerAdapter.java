package com.jalsalix.zenvenex.dap;

import com.zenvenex.Engine;

/**
 * Runs the tests of a debug session, so the server need not know the test runner.
 */
public interface TestRunnerAdapter {
	/**
	 * Loads and runs the tests.
	 *
	 * @param TheEngine The engine, a test runner when the mode is not NONE.
	 * @param ProgramPath The program file.
	 * @param Mode ALL or FILE.
	 * @param ApplyPendingAndNotify To run once the test classes are loaded and before any test runs.
	 * @param NotifyLoadedSources Tells the client which sources are loaded.
	 * @throws Exception When the tests cannot be loaded or run.
	 */
	void runTests(Engine TheEngine, String ProgramPath, TestMode Mode,
			Runnable ApplyPendingAndNotify, Runnable NotifyLoadedSources) throws Exception;
}
