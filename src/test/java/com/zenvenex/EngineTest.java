/*
 * Tests the interpreter core on its own: each test builds an Engine with a Capture logger, the
 * script file name "agr" and script mode, under ZenvenexLangSecurityManager unless the test passes
 * its own manager. show() reduces each result to a short string: the type name and value, "ex"
 * plus the id for a script exception, or "none" for null. The tests cover globals kept across
 * evalLine calls, evaluation rules, parse diagnostics, normal mode, includes, calls from Java,
 * callbacks on other threads, cancellation, security denials and the debugger hook.
 */
package com.zenvenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.zenvenex.ZenvenexLangSecurityManager;
import com.zenvenex.ast.astClass;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexException;
import com.zenvenex.types.ZenvenexInt;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JUnit makes a new instance for each test, so each test starts with an empty Capture.
 */
class EngineTest {

    /** Collects output; err lines separately. */
    static final class Capture implements LoggingInt {
        /**
         * print and println append here, println adding a newline; log, trc, dbg and info are
         * discarded.
         */
        final StringBuilder out = new StringBuilder();
        final List<String> errs = new ArrayList<>();
        public void log(String s) { }
        public void trc(String s) { }
        public void dbg(String s) { }
        public void info(String s) { }
        /**
         * Warnings and errors share one list, so errs.get(0) is whichever was logged first.
         */
        public void warn(String s) { errs.add(s); }
        public void err(String s) { errs.add(s); }
        public void print(String s) { out.append(s); }
        public void println(String s) { out.append(s).append('\n'); }
    }

    private final Capture cap = new Capture();

    private Engine engine(SecurityManagerImpl sm) throws Exception {
        Engine e = new Engine(sm);
        e.setLogger(cap);
        // The file name "agr" is what diagnostics and stack traces show, as in "[agr:20]".
        e.setScriptFileName("agr");
        e.setScriptMode(true);
        return e;
    }

    private Engine engine() throws Exception {
        return engine(new ZenvenexLangSecurityManager());
    }

    private static String show(ZenvenexType v) {
        // isEx is checked before getType, so an exception result shows its id rather than its type
        // and value.
        return v == null ? "none" : v.isEx() ? "ex " + ((ZenvenexException) v).getId() : v.getType().name() + " " + v.getValueString();
    }

    @Test
    void evalLinePersistsAndReturnsLastExpression() throws Exception {
        Engine e = engine();
        // The engine has no script environment until the first evaluation.
        assertNull(e.getScriptEnvironment());
        // A run whose last statement is a definition yields null; get may use x0 even though x0 is
        // declared after the method.
        assertNull(e.evalLine("x = 2;\nclass P { v = 1; P(a) { v = a; } get() { return v * x0; } x0 = 10; }", 1));
        assertEquals("cInt 6", show(e.evalLine("x * 3;", 5)));
        // The last statement is an assignment, so the result is null and shows as "none".
        assertEquals("none", show(e.evalLine("x; y = 1;", 6)));
        // The locals are the live globals the inspector edits.
        e.getScriptEnvironment().getLocals().add("x", new ZenvenexInt(5));
        // x is now 5 from the locals edit, so new P(5) sets v to 5 and get returns 5 * 10 = 50.
        assertEquals("cInt 50", show(e.evalLine("new P(x).get();", 7)));
        // 7 / 2 is integer division giving 3; times 2 is 6, plus 1 is 7, plus 1.5 is 7.5; from
        // there + joins strings, and the list prints with quoted strings.
        assertEquals("cStr 7.5|abc|[1, \"b\"]", show(e.evalLine("7 / 2 * 2 + 1.5 + \"|\" + \"ABC\".lower() + \"|\" + [1, \"b\"];", 8)));
    }

    @Test
    void evaluatorRules() throws Exception {
        Engine e = engine();
        // The map was written b first, but the expected "a1b2" shows that for visits keys in
        // sorted order. l goes from [3, 1] to [3, 1, 2], and remove(0) drops the index-0 element,
        // leaving [1, 2]. make(10) gives a closure over n, and the first c() sets n to 11.
        e.evalLine("m = {\"b\": 2, \"a\": 1}; s = \"\";\nfor (k : m) { s += k + m[k]; }\nl = [3, 1];\nl.add(2).remove(0);\n"
            + "make = fn (n) { return fn () { n += 1; return n; }; };\nc = make(10); c(); ", 1);
        assertEquals("cStr a1b2", show(e.evalLine("s;", 1)));
        assertEquals("cStr 1-2", show(e.evalLine("l.join(\"-\");", 1)));
        // The closure kept n at 11 from the earlier call, so this call returns 12.
        assertEquals("cInt 12", show(e.evalLine("c.call();", 1)));
        // Equality holds between an int and an equal float, even nested inside lists and maps.
        assertEquals("cBool true", show(e.evalLine("[1, {\"k\": 2.0}] == [1.0, {\"k\": 2}] && \"a,b\".split(\",\").size() == 2;", 1)));
        // An if condition must be a boolean; an int is a TYPE_ERROR.
        assertEquals("ex TYPE_ERROR", show(e.evalLine("if (1) { }", 1)));
        assertEquals("ex UNDEFINED_NAME", show(e.evalLine("nope;", 1)));
        assertEquals("ex NO_THIS", show(e.evalLine("this;", 1)));
        ZenvenexException ex = (ZenvenexException) e.evalLine("class T { f(a) { return 10 % a; } }\nnew T().f(0);", 20);
        assertEquals("DIVIDE_BY_ZERO", ex.getId());
        assertEquals("\t[agr:20] class T { f(a) { return 10 % a; } } { T.f() }\n\t[agr:21] new T().f(0); { script.main() }\n", ex.getStackTrace());
        // The inner catch rethrows x, and the outer catch sees a User-type exception with text
        // boom and id USER_EXCEPTION.
        assertEquals("cStr User:boom:USER_EXCEPTION", show(e.evalLine(
            "try { try { throw \"boom\"; } catch (x) { throw x; } } catch (y) { r = y.getType() + \":\" + y.getText() + \":\" + y.getId(); }\nr;", 1)));
    }

    @Test
    void parseErrorsThrowAndFillDiagnostics() throws Exception {
        Engine e = engine();
        // A parse error is thrown as a Java exception rather than returned, and its script trace
        // is empty because nothing ran.
        zenvenexException pe = assertThrows(zenvenexException.class, () -> e.parseScriptLine("a = 1;\nb = ;", 10));
        assertEquals("Engine.parseScriptLine: parse error.", pe.getMessage());
        assertEquals("", pe.getZenvenexTrace());
        ParseDiagnostic d = e.getParseDiagnostics().get(0);
        // Numbering starts at 10, so the second source line is 11; column 5 is the ';' that
        // follows "b = ".
        assertEquals("agr 11 5 expected an expression but found ';' at line 11 column 5",
            d.getFileName() + " " + d.getLine() + " " + d.getCol() + " " + d.getMessage());
        // The same diagnostic is also logged as an error through the Capture.
        assertEquals("agr [11]: PARSE_ERROR " + d.getMessage(), cap.errs.get(0));
        String[][] bad = {{"s = \"abc", "unterminated string at line 1 column 5"}, {"break;", "'break' is only allowed inside a loop at line 1 column 1"},
            {"return 1;", "'return' is only allowed inside a method or fn at line 1 column 1"}, {"x = 1 # 2;", "unexpected character '#' at line 1 column 7"},
            {"extern class X { }", "expected ':' and a Java class name but found '{' at line 1 column 16"}};
        for (String[] b : bad) {
            // evalLine throws with its own message prefix, and the diagnostics list is refilled on
            // each failure, so get(0) belongs to the current source.
            zenvenexException x = assertThrows(zenvenexException.class, () -> e.evalLine(b[0], 1));
            assertTrue(x.getMessage().startsWith("Engine.evalLine: parse error"), x.getMessage());
            assertEquals(b[1], e.getParseDiagnostics().get(0).getMessage());
        }
        // A successful parse empties the diagnostics that the failed ones left behind.
        assertEquals("cInt 1", show(e.evalParsedScript(e.parseScriptLine("a = 1; a;", 1))));
        assertTrue(e.getParseDiagnostics().isEmpty());
    }

    @Test
    void normalModeOnlyAllowsClassesAndIncludes(@TempDir Path dir) throws Exception {
        Path f = Files.writeString(dir.resolve("p.aus"), "@Test(skip = true, timeout = 500, tags = [\"slow\", \"db\"])\nclass A { @Before init() { } }\nx = 1;\n");
        zenvenexException x = assertThrows(zenvenexException.class, () -> new Engine(null).parseFile(f.toString()));
        assertTrue(x.getMessage().contains("expected 'class' or 'include' but found 'x' at line 3 column 1"), x.getMessage());
        Engine e = engine();
        // In script mode the same declarations load, and the annotation arguments are kept as a
        // map in written order.
        e.evalLine("@Test(skip = true, timeout = 500, tags = [\"slow\", \"db\"])\nclass A { @Before init() { } }", 1);
        astClass a = e.getClassByName("A");
        assertEquals("{skip=true, timeout=500, tags=[\"slow\", \"db\"]}", a.getAnnotations().get("Test").toString());
        assertTrue(a.getFunctions().get("init").getAnnotations().containsKey("Before"));
    }

    @Test
    void includesLoadOnceAndReloadAfterRemoval(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("m"));
        // util's constructor increments n, so n counts how many times the static class was
        // constructed.
        Files.writeString(dir.resolve("m/util.aus"), "static class util { n = 0; util() { n += 1; } }\nclass Item { }\n");
        Engine e = engine();
        // An include path that does not exist is tolerated; m.util then resolves through the
        // second path to m/util.aus.
        e.addIncludePath(dir.resolve("missing").toString());
        e.addIncludePath(dir.toString());
        // Including twice still gives n 1, so the module loaded only once.
        assertEquals("cInt 1", show(e.evalLine("include m.util;\ninclude m.util;\nutil.n;", 1)));
        // The included path is recorded, and it is also the file name of the classes defined in
        // it.
        String path = e.getIncludes().get(0);
        assertTrue(path.endsWith("/m/util.aus") && path.equals(e.getClassByName("Item").getFileName()), path);
        ZenvenexException ex = (ZenvenexException) e.evalLine("include m.nothing;", 1);
        // A missing module comes back as an exception value, not as a thrown Java exception.
        assertEquals("Module 'm.nothing' not found: no m/nothing.aus in the include paths.", ex.getText());
        // Removing a class stops new instances; removing the include lets it load again.
        ZenvenexObject item = e.instantiateObject("Item");
        e.getClasses().remove("Item");
        assertThrows(zenvenexException.class, () -> e.instantiateObject("Item"));
        // An object made before the removal keeps its class definition.
        assertEquals("Item", item.getClassDef().getName());
        // Once the path is dropped from the includes, the same include loads the file again and
        // redefines Item.
        e.getIncludes().remove(path);
        e.evalLine("include m.util;", 1);
        assertTrue(e.getClasses().containsKey("Item"));
    }

    @Test
    void instantiateAndCallFromJava() throws Exception {
        Engine e = engine();
        e.evalLine("class Svc { hits = []; Svc() { hits.add(\"ctor\"); } onUpdate(tpf) { hits.add(tpf); return hits.size(); } }", 1);
        ZenvenexObject o = e.instantiateObject("Svc");
        Environment env = new Environment(e);
        env.setEnvironment(o, new com.zenvenex.types.Members(), new CallStack("x.aus", 3, "Java", "dispatch", ""));
        // The constructor added "ctor", and onUpdate(7) adds 7, so the size is 2.
        ZenvenexType r = e.getClassByName("Svc").call(env, false, "onUpdate", new ZenvenexList().add(new ZenvenexInt(7)));
        assertEquals("cInt 2", show(r));
        assertEquals("[\"ctor\", 7]", o.getMembers().get("hits").getValueString());
        // A call without the tpf argument throws, and its trace includes the Java frame set above.
        zenvenexException x = assertThrows(zenvenexException.class,
            () -> e.getClassByName("Svc").call(env, false, "onUpdate", new ZenvenexList()));
        assertTrue(x.getZenvenexTrace().contains("[x.aus:3]  { Java.dispatch() }"), x.getZenvenexTrace());
        assertThrows(zenvenexException.class, () -> e.instantiateObject("Nope"));
    }

    @Test
    void bareNameCallReachesTheExternObject() throws Exception {
        Engine e = engine();
        e.evalLine("extern class S : com.zenvenex.stdlib.ASys { run(src) { return eval(src); } }", 1);
        assertEquals("cInt 42", show(e.evalLine("new S().run(\"6 * 7;\");", 2)));
    }

    @Test
    void callbacksRunOnOtherThreadsAndReturnErrors() throws Exception {
        Engine e = engine();
        // count is a global that add changes; bad divides by zero.
        e.evalLine("count = 0;\nadd = fn (n) { count += n; return count; };\nbad = fn () { return 1 / 0; };", 1);
        ZenvenexCallback add = (ZenvenexCallback) e.getScriptEnvironment().getLocals().get("add");
        ZenvenexCallback bad = (ZenvenexCallback) e.getScriptEnvironment().getLocals().get("bad");
        // The worker's results are read after join, which makes the worker's writes visible to the
        // test thread.
        AtomicReference<ZenvenexType> r1 = new AtomicReference<>(), r2 = new AtomicReference<>();
        Thread t = new Thread(() -> {
            r1.set(add.call(add.getEnv(), new ZenvenexList().add(new ZenvenexInt(5))));
            // The test expects bad to accept a null environment and null arguments.
            r2.set(bad.call(null, null));
        });
        t.start();
        t.join();
        assertEquals("cInt 5", show(r1.get()));
        // A runtime error inside a callback is returned as an exception value.
        assertEquals("ex DIVIDE_BY_ZERO", show(r2.get()));
        // The change made on the worker thread is visible to the engine afterwards.
        assertEquals("cInt 5", show(e.evalLine("count;", 1)));
    }

    @Test
    void cancelAndInterruptStopLoops() throws Exception {
        Engine e = engine();
        AtomicReference<ZenvenexType> res = new AtomicReference<>();
        Thread t = new Thread(() -> {
            try {
                res.set(e.evalLine("i = 0; while (true) { i += 1; }", 1));
            } catch (zenvenexException x) {
                res.set(null);
            }
        });
        t.start();
        // The pause lets the loop start before cancel is called from the test thread.
        Thread.sleep(100);
        e.cancel();
        t.join(2000);
        // A cancelled evalLine returns an exception value whose text contains EXECUTION_CANCELLED.
        assertTrue(((ZenvenexException) res.get()).getText().contains("EXECUTION_CANCELLED"));
        // After a cancel, the engine still evaluates new lines.
        assertEquals("cInt 1", show(e.evalLine("1;", 1)));

        Thread u = new Thread(() -> {
            try {
                // The loop body has its own try/catch, and the interrupt below must still end the
                // run with EXECUTION_CANCELLED instead of being caught by the script.
                res.set(e.evalLine("for (k = 0; true; k++) { try { x = 1; } catch (c) { } }", 1));
            } catch (zenvenexException x) {
                res.set(null);
            }
        });
        u.start();
        Thread.sleep(100);
        u.interrupt();
        u.join(2000);
        // The thread has ended within the 2-second join.
        assertFalse(u.isAlive());
        assertEquals("EXECUTION_CANCELLED", ((ZenvenexException) res.get()).getId());
    }

    @Test
    void securityDenials() throws Exception {
        SecurityManagerImpl sm = new SecurityManagerImpl() {
            { props.put("zenvenex.script.mode.enable", true); props.put("user.name.view", true); }
        };
        Engine e = engine(sm);
        assertEquals("cStr " + System.getProperty("user.name"), show(e.evalLine("sys.userName();", 1)));
        // osInfo is not granted, so the call returns SECURITY_DENIED, and the text names the
        // permission os.info.view.
        ZenvenexException ex = (ZenvenexException) e.evalLine("sys.osInfo();", 1);
        assertEquals("SECURITY_DENIED", ex.getId());
        assertTrue(ex.getText().contains("SECURITY_DENIED") && ex.getText().contains("os.info.view"));
        // Including fx is denied under this manager too.
        assertEquals("ex SECURITY_DENIED", show(e.evalLine("include fx;", 1)));
        // Setting a debugger throws instead of returning an exception value.
        assertTrue(assertThrows(zenvenexException.class, () -> e.setDebugger(env -> { })).getMessage().contains("SECURITY_DENIED"));
        // A bare SecurityManagerImpl does not enable script mode, so even "1;" is denied.
        assertEquals("ex SECURITY_DENIED", show(engine(new SecurityManagerImpl()).evalLine("1;", 1)));
    }

    @Test
    void debuggerSeesEachStatementAndEvaluatesInFrame() throws Exception {
        Engine e = engine();
        List<String> seen = new ArrayList<>();
        AtomicReference<ZenvenexType> inFrame = new AtomicReference<>();
        // The hook receives the environment of each statement before it runs.
        e.setDebugger(env -> {
            seen.add(env.getCallStack().getFunctionName() + ":" + env.getCallStack().getLineNumber());
            if (env.getCallStack().getFunctionName().equals("f")) {
                try {
                    // Evaluated in f's own frame, where a is 4, so the result is 40; the checked
                    // exception is wrapped because the hook cannot throw it.
                    inFrame.set(e.evalInEnvironment("a * 10;", env));
                } catch (zenvenexException x) {
                    throw new RuntimeException(x);
                }
            }
        });
        e.evalLine("class K { f(a) {\n return a; } }\nnew K().f(4);", 1);
        assertEquals(List.of("main:1", "main:3", "f:2"), seen);
        assertEquals("cInt 40", show(inFrame.get()));
    }
}
