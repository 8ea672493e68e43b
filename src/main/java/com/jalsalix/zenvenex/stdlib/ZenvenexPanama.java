package com.jalsalix.zenvenex.stdlib;

import com.jalsalix.zenvenex.ZenvenexLang;

import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.nio.charset.StandardCharsets;

/**
 * Native (foreign function) helpers.
 */
public class ZenvenexPanama {

	private static boolean done = false;

	private ZenvenexPanama() {
	}

	/**
	 * On Windows, adds the install directory to the DLL search path (SetDllDirectoryW), so native
	 * libraries shipped beside the jar are found. Does nothing elsewhere; runs once per process.
	 */
	public static synchronized void ensureWindowsDllSearchPath() {
		if (done) {
			return;
		}
		done = true;
		if (!System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
			return;
		}
		try {
			Linker linker = Linker.nativeLinker();
			SymbolLookup k32 = SymbolLookup.libraryLookup("kernel32", Arena.global());
			MethodHandle set = linker.downcallHandle(k32.find("SetDllDirectoryW").orElseThrow(),
					FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
			// The API takes a NUL-terminated UTF-16 string.
			byte[] dir = (ZenvenexLang.getAssemblyPath() + "\0").getBytes(StandardCharsets.UTF_16LE);
			try (Arena arena = Arena.ofConfined()) {
				MemorySegment seg = arena.allocate(dir.length);
				seg.copyFrom(MemorySegment.ofArray(dir));
				int ok = (int) set.invoke(seg);
			}
		} catch (Throwable t) {
			// Without it only the default DLL search applies; nothing else depends on success.
		}
	}
}
