/*
 * Tests run annotated test classes through ZenvenexLang.runTest, or through the runner from
 * setupTestRunner, and check per-test result lines, hook order, tag filters, the summary line and
 * the exit code. That code is 1 when a selected test fails and 0 otherwise. TESTS is one class
 * whose five tests pass, return nonzero, throw, are skipped and time out, while hooks record their
 * order in `log`. runWithDir repeats runTest's steps by hand so an include path can be added
 * between setup and parsing.
 */
package com.jalsalix.zenvenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Test runs as the command line's test options start them, through ZenvenexLang.runTest.
 */
class UnitTestRunTest {

    private static final String TESTS = "@Test(tags = [\"math\"])\nclass CalcTest {\n  log = [];\n"
        + "  @Before init() { log.add(\"before\"); }\n"
        + "  @BeforeEach each() { log.add(\"each\"); }\n"
        + "  @Test adds() { if (1 + 1 != 2) { return 1; } }\n"
        + "  @Test(tags = [\"broken\"]) nonZero() { return 3; }\n"
        + "  @Test(tags = [\"broken\"]) throws() { throw \"boom\"; }\n"
        + "  @Test(skip = true) later() { }\n"
        + "  @Test(timeout = 200, tags = [\"slow\"]) spins() { while (true) { } }\n"
        + "  @OnTestFail failed() { log.add(\"fail\"); }\n"
        + "  @AfterEach cleanup() { log.add(\"after\"); }\n"
        + "  @After done() { println(log.join(\",\")); }\n}\n";

    /**
     * Null include and exclude sets apply no tag filter; `all` false limits the run to the file's
     * own test classes.
     */
    private static int runTest(MainTest.Capture cap, Path file, boolean all, Set<String> inc, Set<String> exc) {
        ZenvenexLang lang = new ZenvenexLang();
        lang.setLogger(cap);
        return lang.runTest(file.toString(), all, inc, exc);
    }

    @Test
    void runsEachTestWithHooksAndSummarises(@TempDir Path dir) throws Exception {
        Path f = Files.writeString(dir.resolve("calc.aus"), TESTS);
        MainTest.Capture cap = new MainTest.Capture();
        // Exit 1 because three tests fail; a test that returns a nonzero value counts as failed,
        // and adds returns 1 only if the sum is wrong.
        assertEquals(1, runTest(cap, f, false, null, null));
        String out = cap.out.toString();
        assertTrue(out.contains("CalcTest.adds ... PASSED\n"), out);
        assertTrue(out.contains("CalcTest.nonZero ... FAILED\n"), out);
        assertTrue(out.contains("CalcTest.throws ... FAILED\nUSER_EXCEPTION: boom\n"), out);
        assertTrue(out.contains("CalcTest.later ... SKIPPED\n"), out);
        // spins never ends, so its 200 ms timeout fails it with a TIMEOUT line.
        assertTrue(out.contains("CalcTest.spins ... FAILED\nTIMEOUT exceeded 200 ms\n"), out);
        assertTrue(out.contains("before,each,after,each,fail,after,each,fail,after,each,fail,after\n"), out);
        // Five tests: adds passes, nonZero, throws and spins fail, and later is skipped.
        assertTrue(out.contains("Tests: 5, passed: 1, failed: 3, skipped: 1\n"), out);
    }

    @Test
    void throwingBeforeFailsEachTestThatWouldRunAndSkipsTheRest(@TempDir Path dir) throws Exception {
        // With "slow" excluded, three is filtered and two is skipped by its flag, which leaves
        // only one to run; @Before throws, so one fails. The summary is therefore 3 tests, 0
        // passed, 1 failed and 2 skipped.
        Path f = Files.writeString(dir.resolve("b.aus"), "class SetupTest {\n  @Before init() { throw \"setup\"; }\n  @Test one() { }\n"
            + "  @Test(skip = true) two() { }\n  @Test(tags = [\"slow\"]) three() { }\n}\n");
        MainTest.Capture cap = new MainTest.Capture();
        assertEquals(1, runTest(cap, f, false, null, Set.of("slow")));
        String out = cap.out.toString();
        assertTrue(out.contains("SetupTest.one ... FAILED\nUSER_EXCEPTION: setup\n  SetupTest.two ... SKIPPED\n"
            + "  SetupTest.three ... SKIPPED (filtered by tag)\nTests: 3, passed: 0, failed: 1, skipped: 2\n"), out);
        // A class none of whose tests are selected does not fail the run.
        assertEquals(0, runTest(new MainTest.Capture(), f, false, Set.of("fast"), null));
    }

    @Test
    void tagsFilterTestsAndClasses(@TempDir Path dir) throws Exception {
        Path f = Files.writeString(dir.resolve("calc.aus"), TESTS);
        MainTest.Capture cap = new MainTest.Capture();
        // Exclude: any tag matches. The failing tests are dropped, so the run passes.
        assertEquals(0, runTest(cap, f, false, null, Set.of("broken", "slow")));
        // Excluding broken and slow drops nonZero, throws and spins; adds passes and later is
        // skipped, so the run exits 0.
        assertTrue(cap.out.toString().contains("CalcTest.throws ... SKIPPED (filtered by tag)\n"));
        // Include: all tags must match; the class tag counts for each test.
        cap = new MainTest.Capture();
        // Every test carries the class tag "math", but only spins also has "slow", so it alone
        // runs and times out: one failure and four skips.
        assertEquals(1, runTest(cap, f, false, Set.of("math", "slow"), null));
        assertTrue(cap.out.toString().contains("Tests: 5, passed: 0, failed: 1, skipped: 4\n"), cap.out.toString());
    }

    @Test
    void allModeAlsoRunsIncludedTestClasses(@TempDir Path dir) throws Exception {
        // HelperTest lives in a separate file that main.aus reaches through `include helper;`; its
        // test returns 0, which counts as a pass.
        Files.writeString(dir.resolve("helper.aus"), "class HelperTest {\n  @Test ok() { return 0; }\n}\n");
        Path f = Files.writeString(dir.resolve("main.aus"), "include helper;\nclass MainTest {\n  @Test ok() { }\n}\n");
        MainTest.Capture cap = new MainTest.Capture();
        // With `all` false, only main.aus's own classes run, so HelperTest.ok does not appear;
        // with `all` true, it runs too.
        assertEquals(0, runWithDir(cap, f, dir, false));
        assertFalse(cap.out.toString().contains("HelperTest.ok"));
        cap = new MainTest.Capture();
        assertEquals(0, runWithDir(cap, f, dir, true));
        assertTrue(cap.out.toString().contains("HelperTest.ok ... PASSED\n"), cap.out.toString());
        assertTrue(cap.out.toString().contains("MainTest.ok ... PASSED\n"));
    }

    /** runTest's steps, with the test file's folder on the include path as a project would have it. */
    private static int runWithDir(MainTest.Capture cap, Path file, Path dir, boolean all) throws Exception {
        ZenvenexLang lang = new ZenvenexLang();
        lang.setLogger(cap);
        // Null tag sets mean no filtering.
        var runner = lang.setupTestRunner(file.toString(), null, null);
        // Added before parseFile so that `include helper;` resolves against the temp dir.
        runner.addIncludePath(dir.toString());
        runner.parseFile(file.toString());
        // loadTestClasses takes only the named file's classes, while loadAllTestClasses also takes
        // classes from included files.
        if (all) runner.loadAllTestClasses(); else runner.loadTestClasses(file.toString());
        return runner.runTests();
    }
}
