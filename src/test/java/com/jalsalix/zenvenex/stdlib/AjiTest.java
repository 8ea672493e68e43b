/*
 * Tests run scripts that reach Java through the aji module under several SecurityManagerImpl
 * instances and check output, exit codes and SECURITY_DENIED errors. run writes the source to
 * s.auss and runs it in script mode with the given manager and a Capture. The jar test compiles a
 * class with the system compiler, packs it into a jar and runs Main in a child JVM with
 * ZenvenexClassLoader as the system class loader; without that flag, loadJar fails with a message
 * about it.
 */
package com.jalsalix.zenvenex.stdlib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.zenvenex.MainTest.Capture;
import com.jalsalix.zenvenex.ZenvenexLang;
import com.jalsalix.zenvenex.ZenvenexLangSecurityManager;
import com.jalsalix.zenvenex.sandbox.ZenvenexSandboxSecurityManager;
import com.zenvenex.SecurityManagerImpl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Scripts reach Java through the aji module, under the command line's security
 * managers, the sandbox's, and with jars loaded at run time.
 */
public class AjiTest {

    /** A class with a settable public static field for the script to set. */
    public static class Target {
        /** Set by the script. */
        public static int count = 1;
    }

    /**
     * Trace: "a" is added, then 2.5 is inserted at index 0, giving [2.5, a]. The builder starts
     * "n=" and appends the size 2 and true, giving "n=2true". count is set to 7, Integer.MAX_VALUE
     * is 2147483647, and Math.max(3, 9) is 9. Each invoke returns its Java result, so calls can be
     * chained.
     */
    private static final String SCRIPT = "include aji;\n"
        + "list = aji.newObj(\"java.util.ArrayList\");\n"
        + "list.invoke(\"add\", \"a\");\n"
        + "list.invoke(\"add\", 0, 2.5);\n"
        + "sb = aji.newObj(\"java.lang.StringBuilder\", \"n=\");\n"
        + "sb.invoke(\"append\", list.invoke(\"size\")).invoke(\"append\", true);\n"
        + "aji.setStatic(\"" + Target.class.getName() + "\", \"count\", 7);\n"
        + "println([list.invoke(\"toString\"), sb.invoke(\"toString\"), aji.getStatic(\"java.lang.Integer\", \"MAX_VALUE\"),\n"
        + "  aji.getStatic(\"" + Target.class.getName() + "\", \"count\"), aji.invokeStatic(\"java.lang.Math\", \"max\", 3, 9)]);\n";

    /**
     * The manager passed to ZenvenexLang governs what the script may do; the script gets no
     * arguments and runs in script mode.
     */
    private static int run(SecurityManagerImpl sm, Capture cap, Path dir, String src) throws Exception {
        Path f = Files.writeString(dir.resolve("s.auss"), src);
        ZenvenexLang lang = new ZenvenexLang(sm);
        lang.setLogger(cap);
        return lang.runScript(f.toString(), List.of(), true);
    }

    @Test
    void scriptBuildsJavaObjectsAndReadsAndSetsStatics(@TempDir Path dir) throws Exception {
        Capture cap = new Capture();
        // Passing the error text as the message shows the script's failure if the run does not
        // exit 0.
        assertEquals(0, run(new ZenvenexLangSecurityManager(), cap, dir, SCRIPT), cap.err.toString());
        assertEquals("[\"[2.5, a]\", \"n=2true\", 2147483647, 7, 9]\n", cap.out.toString());
        // setStatic wrote the real static field of Target, so the Java side sees 7.
        assertEquals(7, Target.count);
    }

    @Test
    void callbackBecomesTheFunctionalInterfaceAParameterNeeds(@TempDir Path dir) throws Exception {
        Capture cap = new Capture();
        // Comparator.comparing needs a Function; the script's fn is turned into one, so sorting by
        // length gives [a, ccc].
        String src = "include aji;\nl = aji.newObj(\"java.util.ArrayList\");\nl.invoke(\"add\", \"ccc\");\nl.invoke(\"add\", \"a\");\n"
            + "l.invoke(\"sort\", aji.invokeStatic(\"java.util.Comparator\", \"comparing\", fn (s) { return s.length(); }));\n"
            + "println(l.invoke(\"toString\"));\n";
        assertEquals(0, run(new ZenvenexLangSecurityManager(), cap, dir, src), cap.err.toString());
        assertEquals("[a, ccc]\n", cap.out.toString());
    }

    @Test
    void deniedInvokeFailsWithSecurityDenied(@TempDir Path dir) throws Exception {
        // The instance initializer runs after the superclass constructor, so this false value for
        // zenvenex.aji.invoke is in place before the script runs.
        SecurityManagerImpl sm = new ZenvenexLangSecurityManager() {
            {
                props.put("zenvenex.aji.invoke", false);
            }
        };
        Capture cap = new Capture();
        // The script's first invoke call is denied and not caught, so the run exits 1.
        assertEquals(1, run(sm, cap, dir, SCRIPT));
        assertTrue(cap.err.toString().contains("SECURITY_DENIED: 'zenvenex.aji.invoke' is not permitted."), cap.err.toString());
    }

    @Test
    void smgeReadsPropertiesButCannotSetThem(@TempDir Path dir) throws Exception {
        Capture cap = new Capture();
        // smge reads the permission as true, but setProp is denied under
        // 'securitymanager.property.set'; that is uncaught, so the run exits 1 after printing only
        // "true".
        String src = "println(smge.getProp(\"zenvenex.aji.invoke\"));\nsmge.setProp(\"zenvenex.aji.invoke\", false);\n";
        assertEquals(1, run(new ZenvenexLangSecurityManager(), cap, dir, src));
        assertEquals("true\n", cap.out.toString());
        assertTrue(cap.err.toString().contains("SECURITY_DENIED: 'securitymanager.property.set'"), cap.err.toString());
    }

    @Test
    void sandboxAllowsJavaObjectsAndStaticReadsButDeniesStaticWritesAndJars(@TempDir Path dir) throws Exception {
        Capture cap = new Capture();
        // Math.abs(-3) gives "n=3". Each closure in the loop hits a denied operation, a static
        // write and then a jar load; the catch prints each id, so both denials are caught and the
        // run exits 0.
        String src = "include aji;\n"
            + "println(aji.newObj(\"java.lang.StringBuilder\", \"n=\").invoke(\"append\", aji.invokeStatic(\"java.lang.Math\", \"abs\", -3)).invoke(\"toString\"));\n"
            + "println(aji.getStatic(\"java.lang.Integer\", \"MAX_VALUE\"));\n"
            + "for (c : [fn () { aji.setStatic(\"java.lang.Integer\", \"MAX_VALUE\", 1); }, fn () { aji.loadJar(\"x.jar\"); }]) {\n"
            + "  try { c(); } catch (e) { print(e.getId() + \" \"); }\n}\n";
        assertEquals(0, run(new ZenvenexSandboxSecurityManager(), cap, dir, src), cap.err.toString());
        assertEquals("n=3\n2147483647\nSECURITY_DENIED SECURITY_DENIED ", cap.out.toString());
    }

    @Test
    void loadJarWithoutClassLoaderFlagGivesItsError(@TempDir Path dir) throws Exception {
        Capture cap = new Capture();
        // x.jar never exists; the expected message is about the class-loader flag, not the file.
        assertEquals(1, run(new ZenvenexLangSecurityManager(), cap, dir, "include aji;\naji.loadJar(\"x.jar\");\n"));
        assertTrue(cap.err.toString().contains("was not launched with -Djava.system.class.loader="), cap.err.toString());
    }

    @Test
    void loadJarMakesItsClassesUsable(@TempDir Path dir) throws Exception {
        Path src = Files.writeString(Files.createDirectories(dir.resolve("demo")).resolve("Greeter.java"),
            "package demo;\npublic class Greeter {\n  public String hi(String n) { return \"hi \" + n; }\n}\n");
        // A result of 0 means compiled; with no output directory given, Greeter.class is written
        // next to the source in dir/demo.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, src.toString()));
        Path jar = dir.resolve("demo.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // The entry path matches package `demo`, so the class resolves as demo.Greeter.
            out.putNextEntry(new ZipEntry("demo/Greeter.class"));
            out.write(Files.readAllBytes(dir.resolve("demo/Greeter.class")));
        }
        // Backslashes become forward slashes so that a Windows path forms no escape sequences
        // inside the script's string literal.
        Path script = Files.writeString(dir.resolve("jar.auss"), "include aji;\naji.loadJar(\""
            + jar.toString().replace('\\', '/') + "\");\nprintln(aji.newObj(\"demo.Greeter\").invoke(\"hi\", \"jar\"));\n");
        // The system class loader can only be chosen when a JVM starts, so the script runs in a
        // child process built from this process's command, falling back to "java"; stderr is
        // merged so that errors show in the assertion message.
        Process p = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
            "-Djava.system.class.loader=com.jalsalix.zenvenex.ZenvenexClassLoader", "-cp", System.getProperty("java.class.path"),
            "com.jalsalix.zenvenex.Main", script.toString()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child never blocks on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        assertTrue(out.contains("hi jar"), out);
    }
}
