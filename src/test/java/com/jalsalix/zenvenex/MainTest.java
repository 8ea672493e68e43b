/*
 * Tests run programs through ZenvenexLang.runScript with a Capture logger and check exit codes and
 * captured text: 0 on success, 1 for an uncaught runtime error, and 2 for a parse error, an
 * unreadable file or a program with no main class. The scriptMode flag chooses between top-level
 * statements that see `args` and a class program whose `main` receives them. The last test calls
 * Main.runApp directly and checks only its exit code.
 */
package com.jalsalix.zenvenex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenvenex.LoggingInt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Programs run through ZenvenexLang and Main.runApp as the command line joins them.
 */
public class MainTest {

    /** Collects script output and errors. */
    public static final class Capture implements LoggingInt {
        /**
         * `out` gathers text from info, print and println, and `err` gathers warn and err lines,
         * so each stream can be asserted on its own; log, trc and dbg discard their text.
         */
        public final StringBuilder out = new StringBuilder();
        public final StringBuilder err = new StringBuilder();
        public void log(String s) { }
        public void trc(String s) { }
        public void dbg(String s) { }
        public void info(String s) { out.append(s).append('\n'); }
        public void warn(String s) { err.append(s).append('\n'); }
        public void err(String s) { err.append(s).append('\n'); }
        public void print(String s) { out.append(s); }
        public void println(String s) { out.append(s).append('\n'); }
    }

    /**
     * Each call builds a fresh interpreter, so no state carries over between runs, and sets the
     * logger before runScript so all script output reaches `cap`.
     */
    private static int run(Capture cap, Path file, boolean scriptMode, String... args) {
        ZenvenexLang lang = new ZenvenexLang();
        lang.setLogger(cap);
        return lang.runScript(file.toString(), List.of(args), scriptMode);
    }

    @Test
    void normalModeProgramRunsMain(@TempDir Path dir) throws Exception {
        // With args a, b, a, Tally counts each word to give {"a": 2, "b": 1}; the caught division
        // prints its id before the map.
        Path f = Files.writeString(dir.resolve("prog.aus"),
            "class Tally {\n  counts = {};\n  add(w) { if (counts.contains(w)) { counts[w] += 1; } else { counts[w] = 1; } }\n}\n"
            + "class Prog {\n  main(args) {\n    t = new Tally();\n    for (w : args) { t.add(w); }\n"
            + "    try { x = 1 / 0; } catch (e) { println(\"caught \" + e.getId()); }\n    println(t.counts);\n  }\n}\n");
        Capture cap = new Capture();
        assertEquals(0, run(cap, f, false, "a", "b", "a"));
        assertEquals("caught DIVIDE_BY_ZERO\n{\"a\": 2, \"b\": 1}\n", cap.out.toString());
    }

    @Test
    void scriptModeReadsArgs(@TempDir Path dir) throws Exception {
        Path f = Files.writeString(dir.resolve("s.auss"), "#!/usr/bin/zenvenex\nprintln(args.size() + \" \" + args.join(\"|\"));\n");
        Capture cap = new Capture();
        // The second argument holds a space and quotes but stays one element, so size() is 2 and
        // join keeps it whole.
        assertEquals(0, run(cap, f, true, "x", "a \"b\""));
        assertEquals("2 x|a \"b\"\n", cap.out.toString());
    }

    @Test
    void syntaxErrorExitsTwoNamingFileLineAndColumn(@TempDir Path dir) throws Exception {
        Path f = Files.writeString(dir.resolve("bad.auss"), "println(1);\nx = (2;\n");
        Capture cap = new Capture();
        assertEquals(2, run(cap, f, true));
        assertTrue(cap.err.toString().contains("bad.auss [2]: PARSE_ERROR expected ')' but found ';' at line 2 column 7"), cap.err.toString());
        assertEquals("", cap.out.toString());
    }

    @Test
    void uncaughtRuntimeErrorExitsOneWithTrace(@TempDir Path dir) throws Exception {
        Path f = Files.writeString(dir.resolve("rt.aus"), "class A {\n  main() {\n    f();\n  }\n  f() {\n    y = [1][3];\n  }\n}\n");
        Capture cap = new Capture();
        assertEquals(1, run(cap, f, false));
        String err = cap.err.toString();
        assertTrue(err.startsWith("INDEX_OUT_OF_RANGE: Index 3 is out of range for size 1."), err);
        assertTrue(err.contains("rt.aus:6] y = [1][3]; { A.f() }") && err.contains("rt.aus:3] f(); { A.main() }"), err);
    }

    @Test
    void missingFileOrMainExitsTwo(@TempDir Path dir) throws Exception {
        Capture cap = new Capture();
        // The same Capture is used for both runs, so `err` holds both messages when checked below.
        assertEquals(2, run(cap, dir.resolve("nothere.aus"), false));
        assertEquals(2, run(cap, Files.writeString(dir.resolve("nomain.aus"), "class A { }\n"), false));
        assertTrue(cap.err.toString().contains("cannot read") && cap.err.toString().contains("no class with a main method"), cap.err.toString());
    }

    @Test
    void abldBuildFileExitCode(@TempDir Path dir) throws Exception {
        // The build script throws unless it gets exactly one argument, so runApp returns 0 with
        // "all" and 1 with no arguments.
        Path ok = Files.writeString(dir.resolve("build.auss"), "if (args.size() != 1) { throw \"usage\"; }\n");
        assertEquals(0, Main.runApp(ok.toString(), List.of("all"), true));
        assertEquals(1, Main.runApp(ok.toString(), List.of(), true));
    }
}
