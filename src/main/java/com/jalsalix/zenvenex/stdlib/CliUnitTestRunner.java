package com.jalsalix.zenvenex.stdlib;

import com.zenvenex.Environment;
import com.zenvenex.SecurityManagerInt;
import com.zenvenex.ast.astClass;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.stdlib.UnitTest;
import com.zenvenex.stdlib.UnitTestClass;
import com.zenvenex.stdlib.UnitTestResult;
import com.zenvenex.stdlib.UnitTestRunner;
import com.zenvenex.types.ZenvenexException;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexType;
import com.zenvenex.types.Members;

import java.util.Timer;
import java.util.TimerTask;

/**
 * UnitTestRunner implementation for the command line.
 *
 * Per-test flow:
 *   1. If @Before was declared, call it once.
 *   2. For each test:
 *        a. skip/filter checks
 *        b. if @BeforeEach declared, call it
 *        c. run the test body (direct or under a timeout watchdog)
 *        d. if the test did not pass and @OnTestFail declared, call it
 *        e. if @AfterEach declared, call it
 *   3. If @After was declared, call it once.
 */
public class CliUnitTestRunner extends UnitTestRunner {

    public CliUnitTestRunner(SecurityManagerInt securityManager, String name, String description) throws Exception {
        super(securityManager, name, description);
    }

    @Override
    public UnitTestResult runClass(UnitTestClass testClass) throws zenvenexException {
        UnitTestResult result = new UnitTestResult();

        // Each class run starts on a fresh main call stack, and all hooks and tests of the class
        // share this one environment and instance, so state left by @Before or by one test is
        // visible to the next.
        newMainCallstack();
        Environment tenv = new Environment(this);
        Members locals = new Members();
        tenv.setEnvironment(null, locals, getMainCallStack());

        astClass cls = getClassByName(testClass.getClassName());
        ZenvenexType tci = cls.instantiate(tenv, false, new ZenvenexList());
        // If instantiation yields an exception value, no hooks or tests run and the result comes
        // back with nothing tallied.
        if (tci.isEx()) {
            ZenvenexException ex = (ZenvenexException)tci;
            getLogger().err(ex.toString());
            return result;
        }

        ZenvenexObject classInstance = (ZenvenexObject)tci;
        tenv.setClassInstance(classInstance);
        tenv.setCurObj(classInstance);

        // An empty name means no @Before hook. A @Before that throws ends runClass, so no tests
        // and no @After run, unlike the per-test hooks, whose errors are caught.
        if (!testClass.getBeforeFunctionName().equals("")) {
            runFunction(testClass, tenv, cls, testClass.getBeforeFunctionName());
        }

        for (UnitTest test : testClass.getTests()) {
            // Skipped and filtered tests still count here, so total equals passed + failed +
            // skipped.
            result.total += 1;

            String testLogStr = test.getTestDisplayString();

            if (test.getSkip()) {
                result.skipped += 1;
                getLogger().info(testLogStr + "SKIPPED");
                continue;
            }

            // Tests rejected by shouldRun count as skipped, not failed.
            if (!this.shouldRun(test)) {
                result.skipped += 1;
                getLogger().info(testLogStr + "SKIPPED (filtered by tag)");
                continue;
            }

            long timeoutMs = test.getTimeoutMs();
            TestOutcome outcome;

            // @BeforeEach (failure counts as test failure, but we still try @OnTestFail)
            if (testClass.hasBeforeEach()) {
                // When @BeforeEach throws, the test body is not run; @OnTestFail and @AfterEach
                // still run afterwards.
                try {
                    runFunction(testClass, tenv, cls, testClass.getBeforeEachFunctionName());
                    outcome = runTestBody(testClass, tenv, cls, test, timeoutMs);
                } catch (zenvenexException e) {
                    outcome = TestOutcome.failed("@BeforeEach threw: " + e.getMessage());
                }
            } else {
                outcome = runTestBody(testClass, tenv, cls, test, timeoutMs);
            }

            // @OnTestFail fires for any non-pass outcome
            if (outcome.status != TestOutcome.Status.PASSED && testClass.hasOnTestFail()) {
                try {
                    runFunction(testClass, tenv, cls, testClass.getOnTestFailFunctionName());
                } catch (zenvenexException e) {
                    // Don't replace the original outcome — just log the error.
                    getLogger().err("@OnTestFail threw: " + e.getMessage());
                }
            }

            // @AfterEach always runs (best-effort; failure logged but doesn't change outcome)
            if (testClass.hasAfterEach()) {
                try {
                    runFunction(testClass, tenv, cls, testClass.getAfterEachFunctionName());
                } catch (zenvenexException e) {
                    getLogger().err("@AfterEach threw: " + e.getMessage());
                }
            }

            // Tally outcome
            switch (outcome.status) {
                case PASSED:
                    result.passed += 1;
                    getLogger().info(testLogStr + "PASSED");
                    break;
                case FAILED:
                    result.failed += 1;
                    // A nonzero return from the test gives an empty message, so only "FAILED" is
                    // logged.
                    if (outcome.message != null && !outcome.message.equals("")) {
                        getLogger().info(testLogStr + "FAILED\n" + outcome.message);
                    } else {
                        getLogger().info(testLogStr + "FAILED");
                    }
                    break;
                case TIMEOUT:
                    result.failed += 1;
                    // Timeouts are tallied as failures; the logged figure is the declared budget,
                    // not the measured time.
                    getLogger().info(testLogStr + "FAILED\nTIMEOUT exceeded " + timeoutMs + " ms");
                    break;
            }
        }

        // @After
        if (!testClass.getAfterFunctionName().equals("")) {
            runFunction(testClass, tenv, cls, testClass.getAfterFunctionName());
        }

        return result;
    }

    /**
     * Runs the @Test body, with a timeout if one was declared. Returns the outcome
     * but does not tally or log; the caller does that so OnTestFail can run in between.
     */
    private TestOutcome runTestBody(UnitTestClass testClass, Environment tenv, astClass cls,
                                    UnitTest test, long timeoutMs) {
        // A timeout of zero or less runs the body on the caller's thread with no limit.
        if (timeoutMs > 0) {
            return runWithTimeout(testClass, tenv, cls, test, timeoutMs);
        } else {
            return runDirect(testClass, tenv, cls, test);
        }
    }

    /**
     * Runs the @Test body inline (no timeout). Catches zenvenexException and converts to failure.
     */
    private TestOutcome runDirect(UnitTestClass testClass, Environment tenv, astClass cls, UnitTest test) {
        try {
            int tret = runFunction(testClass, tenv, cls, test.getFunctionName());
            // Any nonzero return value counts as failure with an empty message.
            return (tret == 0) ? TestOutcome.passed() : TestOutcome.failed("");
        } catch (zenvenexException e) {
            return TestOutcome.failed(e.getMessage());
        }
    }

    /**
     * Runs the @Test body in a daemon worker thread, waiting at most timeoutMs.
     * If the budget is exceeded, interrupts the worker and returns TIMEOUT. The
     * worker may leak if it ignores interruption.
     */
    private TestOutcome runWithTimeout(UnitTestClass testClass, Environment tenv, astClass cls,
                                       UnitTest test, long timeoutMs) {
        // A one-element array lets the lambda hand back its result; a join that returns after the
        // worker ends makes the write visible here.
        final TestOutcome[] holder = new TestOutcome[]{null};
        Thread worker = new Thread(
            () -> holder[0] = runDirect(testClass, tenv, cls, test),
            "zenvenex-test-" + test.getFunctionName()
        );
        // Daemon threads, worker and watchdog alike, so a leaked worker never keeps the JVM alive.
        worker.setDaemon(true);
        Timer watchdog = new Timer("zenvenex-test-watchdog-" + test.getFunctionName(), true);
        // Set before the watchdog's interrupt, so a worker that saw the interrupt and ended makes it
        // visible here once join returns.
        final boolean[] interrupted = new boolean[]{false};
        TimerTask interruptTask = new TimerTask() {
            public void run() {
                if (worker.isAlive()) {
                    interrupted[0] = true;
                    worker.interrupt();
                }
            }
        };
        worker.start();
        // The watchdog and the join share the same budget, so the interrupt can land before or after
        // join returns; either way the test is a TIMEOUT, and the explicit interrupt below covers the
        // case where it has not fired yet.
        watchdog.schedule(interruptTask, timeoutMs);
        try {
            worker.join(timeoutMs);
        } catch (InterruptedException ie) {
            // Restore the caller's interrupt flag; the worker itself is not interrupted on this
            // path.
            Thread.currentThread().interrupt();
            watchdog.cancel();
            return TestOutcome.failed("Interrupted while waiting for test thread.");
        }
        // Still alive after the budget, or ended by the watchdog's interrupt: interrupt it and report
        // TIMEOUT; the thread cannot be forced to stop.
        if (worker.isAlive() || interrupted[0]) {
            worker.interrupt();
            watchdog.cancel();
            getLogger().warn("Test '" + test.getFunctionName() + "' exceeded timeout of "
                + timeoutMs + " ms; worker thread leaked.");
            return TestOutcome.timeout();
        }
        watchdog.cancel();
        // A null result after the worker ended means runDirect never returned, such as when it
        // threw something other than zenvenexException.
        return (holder[0] != null) ? holder[0] : TestOutcome.failed("Test thread terminated without producing a result.");
    }

    /** Result of running a single test. */
    private static class TestOutcome {
        /**
         * message is null for PASSED and TIMEOUT; FAILED may carry an empty string.
         */
        enum Status { PASSED, FAILED, TIMEOUT }
        final Status status;
        final String message;

        private TestOutcome(Status s, String m) {
            this.status = s;
            this.message = m;
        }

        static TestOutcome passed() { return new TestOutcome(Status.PASSED, null); }
        static TestOutcome failed(String m) { return new TestOutcome(Status.FAILED, m); }
        static TestOutcome timeout() { return new TestOutcome(Status.TIMEOUT, null); }
    }
}
