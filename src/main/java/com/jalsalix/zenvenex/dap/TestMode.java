package com.jalsalix.zenvenex.dap;

/**
 * Which tests a debug session runs.
 */
public enum TestMode {
	/** A normal program run, no tests. */
	NONE,
	/** Every test class loaded. */
	ALL,
	/** Only the test classes of the program file. */
	FILE
}
