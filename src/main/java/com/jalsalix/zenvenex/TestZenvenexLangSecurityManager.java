package com.jalsalix.zenvenex;

/**
 * The security manager for unit-test runs from the command line.
 * 
 * Tests run with the same permissions as the programs they test, so this grants what
 * ZenvenexLangSecurityManager grants.
 */
public class TestZenvenexLangSecurityManager extends ZenvenexLangSecurityManager {

	/**
	 * Builds the test-run permission set.
	 */
	public TestZenvenexLangSecurityManager() {
		super();
	}
}
