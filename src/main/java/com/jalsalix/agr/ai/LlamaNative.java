/*
 * Loads the ggml and llama shared libraries from a per-platform directory, binds their C functions
 * as FFM downcall handles, and wraps each handle in a method that moves Java values into native
 * memory and back. Libraries are opened once per absolute directory and stay open for the process
 * in a shared arena, while each instance binds every symbol in its constructor and fails there if
 * one is absent. Model, context, vocabulary, memory and sampler pointers come back as raw segments
 * that callers pass to the other methods and release with the matching free method. tokenize
 * clears and tokenText fills the carry buffer of unfinished UTF-8 bytes, so tokenize must begin
 * each new run of tokenText calls.
 */
package com.jalsalix.agr.ai;

import com.zenvenex.stdlib.ASys;

import java.lang.foreign.AddressLayout;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SegmentAllocator;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downcall bindings for the llama.cpp C API using the FFM Linker. One instance holds the resolved
 * handles.
 */
public final class LlamaNative {

    /**
     * Mirrors the batch struct returned by value from llama_batch_get_one: an int count, 4 padding
     * bytes so the first pointer sits at offset 8, then six pointers, 56 bytes in all.
     */
    private static final MemoryLayout BATCH_LAYOUT = MemoryLayout.structLayout(
            ValueLayout.JAVA_INT.withName("n_tokens"), MemoryLayout.paddingLayout(4),
            ValueLayout.ADDRESS.withName("token"), ValueLayout.ADDRESS.withName("embd"),
            ValueLayout.ADDRESS.withName("pos"), ValueLayout.ADDRESS.withName("n_seq_id"),
            ValueLayout.ADDRESS.withName("seq_id"), ValueLayout.ADDRESS.withName("logits"));

    /**
     * Model and context params are treated as opaque byte blocks of the exact C size, because they
     * are passed by value; single fields are written at the offsets kept in Layouts.
     */
    private static final MemoryLayout MODEL_PARAMS_LAYOUT = MemoryLayout.structLayout(MemoryLayout.sequenceLayout(Layouts.MODEL_PARAMS_SIZE, ValueLayout.JAVA_BYTE));
    private static final MemoryLayout CONTEXT_PARAMS_LAYOUT = MemoryLayout.structLayout(MemoryLayout.sequenceLayout(Layouts.CONTEXT_PARAMS_SIZE, ValueLayout.JAVA_BYTE));
    /**
     * A single boolean, one byte, matching Layouts.SAMPLER_CHAIN_PARAMS_SIZE.
     */
    private static final MemoryLayout SAMPLER_CHAIN_PARAMS_LAYOUT = MemoryLayout.structLayout(ValueLayout.JAVA_BOOLEAN.withName("no_perf"));

    private static final ValueLayout.OfInt INT = ValueLayout.JAVA_INT;
    private static final ValueLayout.OfFloat FLOAT = ValueLayout.JAVA_FLOAT;
    private static final ValueLayout.OfLong LONG = ValueLayout.JAVA_LONG;
    private static final ValueLayout.OfBoolean BOOL = ValueLayout.JAVA_BOOLEAN;
    private static final ValueLayout.OfByte BYTE = ValueLayout.JAVA_BYTE;
    private static final AddressLayout PTR = ValueLayout.ADDRESS;

    /**
     * Only silenceLogs uses this arena, for the log upcall stub, so it must stay open for as long
     * as the library may still log; the other methods take their own arena or open a confined one.
     */
    private final Arena arena;
    private final Path libraryDir;
    /** The bytes of a UTF-8 character the last piece of this reply began but did not finish (one model thread uses this). */
    private byte[] carry = new byte[0];

    private final MethodHandle ggmlBackendLoadAllFromPath;
    private final MethodHandle logSet;
    private final MethodHandle modelDefaultParams, modelLoadFromFile, modelFree, modelGetVocab, modelChatTemplate;
    private final MethodHandle contextDefaultParams, initFromModel, contextFree, nCtx, getMemory;
    private final MethodHandle memorySeqPosMax, memorySeqRm;
    private final MethodHandle samplerChainDefaultParams, samplerChainInit, samplerChainAdd, samplerInitTemp, samplerInitMinP, samplerInitDist, samplerSample, samplerAccept, samplerFree;
    private final MethodHandle stateSeqSaveFile, stateSeqLoadFile;
    private final MethodHandle tokenize, tokenToPiece, vocabIsEog, chatApplyTemplate, batchGetOne, decode;

    /**
     * Resolving every symbol here means a library built against a different API fails at
     * construction with the missing name, not at first use. The library handles themselves are
     * shared with every other instance for the same directory.
     */
    public LlamaNative(Path libraryDir, Arena arena) {
        this.libraryDir = libraryDir;
        this.arena = arena;

        Linker linker = Linker.nativeLinker();
        Libraries libs = openOnce(libraryDir);
        SymbolLookup ggml = libs.ggml();
        SymbolLookup llama = libs.llama();

        ggmlBackendLoadAllFromPath = bind(linker, ggml, "ggml_backend_load_all_from_path", FunctionDescriptor.ofVoid(PTR));
        logSet = bind(linker, llama, "llama_log_set", FunctionDescriptor.ofVoid(PTR, PTR));

        modelDefaultParams = bind(linker, llama, "llama_model_default_params", FunctionDescriptor.of(MODEL_PARAMS_LAYOUT));
        modelLoadFromFile = bind(linker, llama, "llama_model_load_from_file", FunctionDescriptor.of(PTR, PTR, MODEL_PARAMS_LAYOUT));
        modelFree = bind(linker, llama, "llama_model_free", FunctionDescriptor.ofVoid(PTR));
        modelGetVocab = bind(linker, llama, "llama_model_get_vocab", FunctionDescriptor.of(PTR, PTR));
        modelChatTemplate = bind(linker, llama, "llama_model_chat_template", FunctionDescriptor.of(PTR, PTR, PTR));

        contextDefaultParams = bind(linker, llama, "llama_context_default_params", FunctionDescriptor.of(CONTEXT_PARAMS_LAYOUT));
        initFromModel = bind(linker, llama, "llama_init_from_model", FunctionDescriptor.of(PTR, PTR, CONTEXT_PARAMS_LAYOUT));
        contextFree = bind(linker, llama, "llama_free", FunctionDescriptor.ofVoid(PTR));
        nCtx = bind(linker, llama, "llama_n_ctx", FunctionDescriptor.of(INT, PTR));
        getMemory = bind(linker, llama, "llama_get_memory", FunctionDescriptor.of(PTR, PTR));
        memorySeqPosMax = bind(linker, llama, "llama_memory_seq_pos_max", FunctionDescriptor.of(INT, PTR, INT));
        memorySeqRm = bind(linker, llama, "llama_memory_seq_rm", FunctionDescriptor.of(BOOL, PTR, INT, INT, INT));

        samplerChainDefaultParams = bind(linker, llama, "llama_sampler_chain_default_params", FunctionDescriptor.of(SAMPLER_CHAIN_PARAMS_LAYOUT));
        samplerChainInit = bind(linker, llama, "llama_sampler_chain_init", FunctionDescriptor.of(PTR, SAMPLER_CHAIN_PARAMS_LAYOUT));
        samplerChainAdd = bind(linker, llama, "llama_sampler_chain_add", FunctionDescriptor.ofVoid(PTR, PTR));
        samplerInitTemp = bind(linker, llama, "llama_sampler_init_temp", FunctionDescriptor.of(PTR, FLOAT));
        samplerInitMinP = bind(linker, llama, "llama_sampler_init_min_p", FunctionDescriptor.of(PTR, FLOAT, LONG));
        samplerInitDist = bind(linker, llama, "llama_sampler_init_dist", FunctionDescriptor.of(PTR, INT));
        samplerSample = bind(linker, llama, "llama_sampler_sample", FunctionDescriptor.of(INT, PTR, PTR, INT));
        samplerAccept = bind(linker, llama, "llama_sampler_accept", FunctionDescriptor.ofVoid(PTR, INT));
        samplerFree = bind(linker, llama, "llama_sampler_free", FunctionDescriptor.ofVoid(PTR));

        stateSeqSaveFile = bind(linker, llama, "llama_state_seq_save_file", FunctionDescriptor.of(LONG, PTR, PTR, INT, PTR, LONG));
        stateSeqLoadFile = bind(linker, llama, "llama_state_seq_load_file", FunctionDescriptor.of(LONG, PTR, PTR, INT, PTR, LONG, PTR));

        tokenize = bind(linker, llama, "llama_tokenize", FunctionDescriptor.of(INT, PTR, PTR, INT, PTR, INT, BOOL, BOOL));
        tokenToPiece = bind(linker, llama, "llama_token_to_piece", FunctionDescriptor.of(INT, PTR, INT, PTR, INT, INT, BOOL));
        vocabIsEog = bind(linker, llama, "llama_vocab_is_eog", FunctionDescriptor.of(BOOL, PTR, INT));
        chatApplyTemplate = bind(linker, llama, "llama_chat_apply_template", FunctionDescriptor.of(INT, PTR, PTR, LONG, BOOL, PTR, INT));
        batchGetOne = bind(linker, llama, "llama_batch_get_one", FunctionDescriptor.of(BATCH_LAYOUT, PTR, INT));
        decode = bind(linker, llama, "llama_decode", FunctionDescriptor.of(INT, PTR, BATCH_LAYOUT));
    }

    public Path getLibraryDir() {
        return libraryDir;
    }

    /**
     * Finds the directory holding the llama library: an explicit override first, then the install
     * directory, then the development layout. Returns null when none of them has it.
     */
    public static Path resolveLibraryDir(String override) {
        // A blank or null override is skipped, and an override without the llama library also
        // falls through rather than failing.
        if (override != null && !override.isBlank()) {
            Path p = Path.of(override);
            if (hasLibrary(p)) return p;
        }
        try {
            // Any exception from ASys._getAssemblyPath() or from building the path is swallowed,
            // so only the relative development path is tried next.
            Path installed = Path.of(ASys._getAssemblyPath(), "native", "llama", platformDirectory());
            if (hasLibrary(installed)) return installed;
        } catch (Exception ignored) {
            // no assembly context - fall through to the development layout
        }
        // Relative, so it resolves against the process working directory.
        Path dev = Path.of("native", "llama", platformDirectory());
        if (hasLibrary(dev)) return dev;
        return null;
    }

    /**
     * The two library handles for one library directory, held for the life of the process.
     */
    private record Libraries(SymbolLookup ggml, SymbolLookup llama) {
    }

    /** Process-lifetime arena for the opened libraries. */
    private static final Arena LIBRARY_ARENA = Arena.ofShared();

    /** One entry per resolved library directory. */
    private static final Map<Path, Libraries> OPENED = new ConcurrentHashMap<>();

    /**
     * Opens the libraries of a directory at most once per process and hands back the open handles.
     * On Windows the bundled dependencies are preloaded first, since a library's own imports are not
     * looked up in the directory it was loaded from.
     */
    private static Libraries openOnce(Path libraryDir) {
        // Keying on the absolute path makes "lib" and "./lib" share one entry, and computeIfAbsent
        // runs the opening at most once per key even under concurrent construction.
        return OPENED.computeIfAbsent(libraryDir.toAbsolutePath(), dir -> {
            // Dependencies that could not be preloaded, named in the error if the main libraries fail.
            List<Path> unopened = new ArrayList<>();
            if (isWindows()) {
                preloadOptional(LIBRARY_ARENA, dir.resolve("libomp140.x86_64.dll"), unopened);
                preloadOptional(LIBRARY_ARENA, dir.resolve(platformLibrary("ggml-base")), unopened);
            }
            // ggml is opened before llama so that the library llama depends on is already loaded
            // when llama is opened.
            SymbolLookup g = openOrExplain(dir.resolve(platformLibrary("ggml")), unopened);
            SymbolLookup l = openOrExplain(dir.resolve(platformLibrary("llama")), unopened);
            return new Libraries(g, l);
        });
    }

    /**
     * Converts the FFM open failure into an IllegalStateException whose message names the
     * preloaded dependencies that failed, since those are the usual cause when the main library
     * will not open.
     */
    private static SymbolLookup openOrExplain(Path lib, List<Path> unopened) {
        try {
            return SymbolLookup.libraryLookup(lib, LIBRARY_ARENA);
        } catch (IllegalArgumentException cannotOpen) {
            // Empty when nothing was preloaded or every preload succeeded, so the message then
            // carries only the path and the general hint.
            String detail = unopened.isEmpty() ? ""
                    : " Its bundled dependencies " + unopened + " are present but would not load either, so they are the likelier cause.";
            throw new IllegalStateException(
                    "Cannot open library: " + lib + '.' + detail
                            + " On Windows a library's own imports are resolved by name through the process search order, which does not include the directory it was loaded from; a missing Microsoft Visual C++ runtime (MSVCP140.dll, VCRUNTIME140.dll) produces this same message.",
                    cannotOpen);
        }
    }

    /**
     * Loads a dependency into the process so later libraries find it by name; a missing file is
     * skipped silently and a file that will not open is only recorded, because the main open
     * decides whether loading fails.
     */
    private static void preloadOptional(Arena arena, Path lib, List<Path> unopened) {
        if (!Files.isRegularFile(lib)) return;
        try {
            SymbolLookup.libraryLookup(lib, arena);
        } catch (IllegalArgumentException cannotOpen) {
            unopened.add(lib.getFileName());
        }
    }

    /**
     * Only the llama library decides whether a directory counts; the ggml libraries are checked
     * later when opened.
     */
    private static boolean hasLibrary(Path dir) {
        return dir != null && Files.isRegularFile(dir.resolve(platformLibrary("llama")));
    }

    /**
     * Names the per-platform library subdirectory, such as windows-x64 or linux-arm64.
     */
    static String platformDirectory() {
        // Any architecture without aarch64 or arm64 in its name maps to x64, so for example
        // os.name "Linux" with os.arch "amd64" gives "linux-x64" and "Mac OS X" with "aarch64"
        // gives "macos-arm64".
        String os = System.getProperty("os.name", "").toLowerCase();
        String arch = System.getProperty("os.arch", "").toLowerCase();
        String archName = "x64";
        if (arch.contains("aarch64") || arch.contains("arm64")) archName = "arm64";
        if (os.contains("win")) return "windows-" + archName;
        if (os.contains("mac") || os.contains("darwin")) return "macos-" + archName;
        return "linux-" + archName;
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * For base "llama" this gives llama.dll on Windows, libllama.dylib on macOS and libllama.so
     * elsewhere.
     */
    static String platformLibrary(String base) {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) return base + ".dll";
        if (os.contains("mac") || os.contains("darwin")) return "lib" + base + ".dylib";
        return "lib" + base + ".so";
    }

    private static MethodHandle bind(Linker linker, SymbolLookup lookup, String name, FunctionDescriptor descriptor) {
        // Missing symbols become an IllegalStateException naming the symbol, so an API mismatch is
        // reported by name.
        MemorySegment symbol = lookup.find(name).orElseThrow(() -> new IllegalStateException(
                "llama.cpp is missing '" + name + "'. The shared library is probably from a build whose API has moved; see LlamaNative for what to check."));
        return linker.downcallHandle(symbol, descriptor);
    }

    /**
     * Routes the native log output to a callback that discards it.
     */
    public void silenceLogs() {
        try {
            // The Java target must match the C callback shape: an int level, a text pointer and a
            // user-data pointer, all returning void.
            MethodHandle discard = MethodHandles.lookup().findStatic(
                    LlamaNative.class, "discardLog", MethodType.methodType(void.class, int.class, MemorySegment.class, MemorySegment.class));
            // The stub is allocated in the instance arena; once that arena closes the library
            // would still hold its address, so logs must be routed elsewhere or the library
            // stopped first.
            MemorySegment stub = Linker.nativeLinker().upcallStub(discard, FunctionDescriptor.ofVoid(INT, PTR, PTR), arena);
            // The second argument is the user-data pointer handed back to the callback; discardLog
            // ignores it, so NULL is passed.
            logSet.invokeExact(stub, MemorySegment.NULL);
        } catch (Throwable ignored) {
            // Logging stays as it was when the hook cannot be installed.
        }
    }

    /**
     * Its signature has to match the upcall type built in silenceLogs, or findStatic throws and
     * silenceLogs leaves logging unchanged.
     */
    @SuppressWarnings("unused") // Reached only through the upcall stub above.
    private static void discardLog(int level, MemorySegment text, MemorySegment user) {
        // Deliberately empty.
    }

    public void backendLoadAll() {
        try (Arena call = Arena.ofConfined()) {
            // The directory path is copied as a NUL-terminated UTF-8 string into a confined arena
            // that is freed as soon as the call returns.
            MemorySegment dir = call.allocateFrom(libraryDir.toString());
            ggmlBackendLoadAllFromPath.invokeExact(dir);
        } catch (Throwable t) {
            throw wrap("ggml_backend_load_all_from_path", t);
        }
    }

    /**
     * The returned model pointer is a zero-length segment, per the FFM rules for address returns,
     * and is only useful as an argument to the other methods until freeModel releases it.
     */
    public MemorySegment loadModel(Path modelPath, int gpuLayers) {
        try (Arena call = Arena.ofConfined()) {
            // A by-value struct return needs an allocator as the first handle argument; the struct
            // lands in the confined arena, which may close after the call because the params are
            // passed by value.
            MemorySegment params = (MemorySegment) modelDefaultParams.invokeExact((SegmentAllocator) call);
            // Only the GPU layer count is changed; every other field keeps the library default.
            params.set(INT, Layouts.MODEL_PARAMS_N_GPU_LAYERS, gpuLayers);
            MemorySegment path = call.allocateFrom(modelPath.toString());
            return (MemorySegment) modelLoadFromFile.invokeExact(path, params);
        } catch (Throwable t) {
            throw wrap("llama_model_load_from_file", t);
        }
    }

    public void freeModel(MemorySegment model) {
        try {
            modelFree.invokeExact(model);
        } catch (Throwable t) {
            throw wrap("llama_model_free", t);
        }
    }

    public MemorySegment vocabOf(MemorySegment model) {
        try {
            return (MemorySegment) modelGetVocab.invokeExact(model);
        } catch (Throwable t) {
            throw wrap("llama_model_get_vocab", t);
        }
    }

    public MemorySegment chatTemplate(MemorySegment model) {
        try {
            // A NULL name asks for the model's default template; the result is a native string
            // pointer that applyChatTemplate takes unchanged.
            return (MemorySegment) modelChatTemplate.invokeExact(model, MemorySegment.NULL);
        } catch (Throwable t) {
            throw wrap("llama_model_chat_template", t);
        }
    }

    public MemorySegment createContext(MemorySegment model, int contextSize, int threads) {
        try (Arena call = Arena.ofConfined()) {
            MemorySegment params = (MemorySegment) contextDefaultParams.invokeExact((SegmentAllocator) call);
            // n_batch equals the context size so one decodeTokens call can carry a whole prompt of
            // up to contextSize tokens in a single logical batch.
            params.set(INT, Layouts.CONTEXT_PARAMS_N_CTX, contextSize);
            params.set(INT, Layouts.CONTEXT_PARAMS_N_BATCH, contextSize);
            // The physical batch size is fixed at 512.
            params.set(INT, Layouts.CONTEXT_PARAMS_N_UBATCH, 512);
            // The same thread count serves both single-token generation and batch processing.
            params.set(INT, Layouts.CONTEXT_PARAMS_N_THREADS, threads);
            params.set(INT, Layouts.CONTEXT_PARAMS_N_THREADS_BATCH, threads);
            return (MemorySegment) initFromModel.invokeExact(model, params);
        } catch (Throwable t) {
            throw wrap("llama_init_from_model", t);
        }
    }

    public void freeContext(MemorySegment context) {
        try {
            contextFree.invokeExact(context);
        } catch (Throwable t) {
            throw wrap("llama_free", t);
        }
    }

    public int contextSize(MemorySegment context) {
        try {
            return (int) nCtx.invokeExact(context);
        } catch (Throwable t) {
            throw wrap("llama_n_ctx", t);
        }
    }

    public MemorySegment memoryOf(MemorySegment context) {
        try {
            return (MemorySegment) getMemory.invokeExact(context);
        } catch (Throwable t) {
            throw wrap("llama_get_memory", t);
        }
    }

    /**
     * The sequence id is passed through unchanged; the library reports the highest position it
     * holds for that sequence.
     */
    public int sequenceMaxPosition(MemorySegment memory, int sequence) {
        try {
            return (int) memorySeqPosMax.invokeExact(memory, sequence);
        } catch (Throwable t) {
            throw wrap("llama_memory_seq_pos_max", t);
        }
    }

    /**
     * Removes the given position range of a sequence from the context memory; the native result is ignored.
     */
    public void sequenceRemove(MemorySegment memory, int sequence, int from, int to) {
        try {
            // The boolean result is read only because invokeExact requires the declared return
            // type; it does not affect what this method does.
            boolean removed = (boolean) memorySeqRm.invokeExact(memory, sequence, from, to);
        } catch (Throwable t) {
            throw wrap("llama_memory_seq_rm", t);
        }
    }

    /**
     * The chain applies min-p filtering first, keeping at least 1 candidate, then temperature
     * scaling, then a seeded random draw, so the same seed, logits and settings give the same
     * token.
     */
    public MemorySegment createSampler(float temperature, float minP, int seed) {
        try (Arena call = Arena.ofConfined()) {
            MemorySegment params = (MemorySegment) samplerChainDefaultParams.invokeExact((SegmentAllocator) call);
            MemorySegment chain = (MemorySegment) samplerChainInit.invokeExact(params);
            // The 1L is the minimum number of candidates the min-p step must keep.
            samplerChainAdd.invokeExact(chain, (MemorySegment) samplerInitMinP.invokeExact(minP, 1L));
            samplerChainAdd.invokeExact(chain, (MemorySegment) samplerInitTemp.invokeExact(temperature));
            samplerChainAdd.invokeExact(chain, (MemorySegment) samplerInitDist.invokeExact(seed));
            return chain;
        } catch (Throwable t) {
            throw wrap("llama_sampler_chain_init", t);
        }
    }

    public void freeSampler(MemorySegment sampler) {
        try {
            samplerFree.invokeExact(sampler);
        } catch (Throwable t) {
            throw wrap("llama_sampler_free", t);
        }
    }

    /**
     * -1 means the last token of the most recently decoded batch.
     */
    public int sample(MemorySegment sampler, MemorySegment context) {
        try {
            return (int) samplerSample.invokeExact(sampler, context, -1);
        } catch (Throwable t) {
            throw wrap("llama_sampler_sample", t);
        }
    }

    /**
     * The returned tokens are copied into a Java array, but the text and output buffers live in
     * the caller's arena until it closes.
     */
    public int[] tokenize(MemorySegment vocab, String text, boolean addSpecial, Arena arena) {
        // Every reply starts by tokenizing its prompt, so a character the last reply cut off is dropped here.
        carry = new byte[0];
        try {
            MemorySegment utf8 = arena.allocateFrom(text);
            // allocateFrom writes a trailing NUL, so subtracting 1 gives the UTF-8 byte length of
            // the text alone; for "héllo" that is 6 bytes, not 5 characters.
            int byteLength = (int) utf8.byteSize() - 1;
            // The first call passes no buffer, so the library returns the negated token count it
            // needs; negating gives the size to allocate, for example -7 becomes 7.
            int needed = -(int) tokenize.invokeExact(vocab, utf8, byteLength, MemorySegment.NULL, 0, addSpecial, true);
            // A count of zero, or a non-negative result from the sizing call, yields an empty
            // array rather than a zero-sized allocation.
            if (needed <= 0) return new int[0];
            MemorySegment out = arena.allocate(INT, needed);
            int written = (int) tokenize.invokeExact(vocab, utf8, byteLength, out, needed, addSpecial, true);
            if (written < 0) throw new IllegalStateException("llama_tokenize failed on " + byteLength + " bytes of text");
            return out.toArray(INT);
        } catch (Throwable t) {
            throw wrap("llama_tokenize", t);
        }
    }

    /**
     * Returns the text of one token, holding back an unfinished trailing UTF-8 sequence in carry
     * and prefixing it to the next piece; callers must call this in output order.
     */
    public String tokenText(MemorySegment vocab, int token, Arena arena) {
        try {
            int capacity = 256;
            MemorySegment buffer = arena.allocate(capacity);
            // 256 bytes covers most pieces; a negative result is the negated size the piece needs,
            // used for a single retry.
            int written = (int) tokenToPiece.invokeExact(vocab, token, buffer, capacity, 0, true);
            if (written < 0) {
                capacity = -written;
                buffer = arena.allocate(capacity);
                written = (int) tokenToPiece.invokeExact(vocab, token, buffer, capacity, 0, true);
                // If the retry still fails the token contributes no text and carry is left
                // untouched.
                if (written < 0) return "";
            }
            byte[] bytes = Arrays.copyOf(carry, carry.length + written);
            MemorySegment.copy(buffer, BYTE, 0, bytes, carry.length, written);
            // A piece can end partway through a multi-byte UTF-8 sequence (a byte-level vocabulary
            // gives each byte its own token); those bytes wait for the next piece, not U+FFFD.
            int end = bytes.length;
            // Walks back over at most three continuation bytes (10xxxxxx) to find the lead byte of
            // the last character; stopping at index 0 keeps lead in range.
            int lead = end - 1;
            while (lead > 0 && lead > end - 4 && (bytes[lead] & 0xC0) == 0x80) lead--;
            // When the array is empty lead is -1 and first is 0, which needs 1 byte, so nothing is
            // held back and the result is the empty string.
            int first = lead >= 0 ? bytes[lead] & 0xFF : 0;
            // The lead byte sets the needed length: for a piece E2 82, lead ends at 0 with first
            // 0xE2 needing 3, and 2 < 3 sets end to 0, so "" is returned and carry becomes E2 82;
            // a following piece AC completes E2 82 AC and decodes as U+20AC.
            if (end - lead < (first >= 0xF0 ? 4 : first >= 0xE0 ? 3 : first >= 0xC0 ? 2 : 1)) end = lead;
            // Whatever lies past end, possibly nothing, becomes the carry for the next call.
            carry = Arrays.copyOfRange(bytes, end, bytes.length);
            return new String(bytes, 0, end, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            throw wrap("llama_token_to_piece", t);
        }
    }

    public boolean isEndOfGeneration(MemorySegment vocab, int token) {
        try {
            return (boolean) vocabIsEog.invokeExact(vocab, token);
        } catch (Throwable t) {
            throw wrap("llama_vocab_is_eog", t);
        }
    }

    /**
     * roles and contents are read pairwise, so contents must have at least roles.length entries;
     * every string and the message array are freed when the confined arena closes.
     */
    public String applyChatTemplate(MemorySegment template, String[] roles, String[] contents, boolean addAssistant) {
        try (Arena call = Arena.ofConfined()) {
            // Each message is two pointers, role at offset 0 and content at offset 8, aligned to 8
            // like the C struct.
            MemorySegment messages = call.allocate(Layouts.CHAT_MESSAGE_SIZE * roles.length, 8);
            for (int i = 0; i < roles.length; i++) {
                messages.set(PTR, i * Layouts.CHAT_MESSAGE_SIZE, call.allocateFrom(roles[i]));
                messages.set(PTR, i * Layouts.CHAT_MESSAGE_SIZE + 8, call.allocateFrom(contents[i]));
            }
            // The sizing call passes a NULL buffer of length 0, and the library returns the length
            // of the formatted text.
            int needed = (int) chatApplyTemplate.invokeExact(template, messages, (long) roles.length, addAssistant, MemorySegment.NULL, 0);
            if (needed < 0) throw new IllegalStateException("llama_chat_apply_template rejected the conversation");
            // One extra byte leaves room for the terminating NUL the library may write; only
            // written bytes are decoded.
            MemorySegment buffer = call.allocate(needed + 1);
            int written = (int) chatApplyTemplate.invokeExact(template, messages, (long) roles.length, addAssistant, buffer, needed + 1);
            if (written < 0) throw new IllegalStateException("llama_chat_apply_template rejected the conversation");
            byte[] bytes = new byte[written];
            MemorySegment.copy(buffer, BYTE, 0, bytes, 0, written);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            throw wrap("llama_chat_apply_template", t);
        }
    }

    /**
     * Saves sequence 0 together with the given tokens; the long result is passed back to the
     * caller as returned.
     */
    public long saveState(MemorySegment context, Path file, int[] tokens) {
        try (Arena call = Arena.ofConfined()) {
            MemorySegment path = call.allocateFrom(file.toString());
            MemorySegment tokenArray = call.allocateFrom(INT, tokens);
            // The sequence id 0 here must match the one loadState reads back.
            return (long) stateSeqSaveFile.invokeExact(context, path, 0, tokenArray, (long) tokens.length);
        } catch (Throwable t) {
            throw wrap("llama_state_seq_save_file", t);
        }
    }

    /**
     * Returns the token ids embedded in the saved state, or null when no usable state was loaded.
     */
    public int[] loadState(MemorySegment context, Path file, int capacity) {
        try (Arena call = Arena.ofConfined()) {
            MemorySegment path = call.allocateFrom(file.toString());
            // capacity bounds how many tokens the library may write back; a larger saved prompt
            // makes the load fail.
            MemorySegment tokensOut = call.allocate(INT, capacity);
            MemorySegment countOut = call.allocate(LONG);
            // A result of 0 means nothing was read, and any exception, including a missing file,
            // is also turned into null by the catch below.
            long read = (long) stateSeqLoadFile.invokeExact(context, path, 0, tokensOut, (long) capacity, countOut);
            if (read == 0) return null;
            int count = (int) countOut.get(LONG, 0);
            // Counts outside 1..capacity are rejected so the copy never reads past the allocated
            // token buffer.
            if (count <= 0 || count > capacity) return null;
            int[] tokens = new int[count];
            MemorySegment.copy(tokensOut, INT, 0, tokens, 0, count);
            return tokens;
        } catch (Throwable notFound) {
            return null;
        }
    }

    /**
     * Returns the status code from llama_decode; 0 means success.
     */
    public int decodeTokens(MemorySegment context, int[] tokens, Arena arena) {
        try {
            // The batch refers to this token array rather than copying it, so it is allocated in
            // the caller's arena, which must stay open until decode returns.
            MemorySegment tokenArray = arena.allocateFrom(INT, tokens);
            // The batch struct comes back by value, so the arena is also passed as the allocator
            // that receives it.
            MemorySegment batch = (MemorySegment) batchGetOne.invokeExact((SegmentAllocator) arena, tokenArray, tokens.length);
            return (int) decode.invokeExact(context, batch);
        } catch (Throwable t) {
            throw wrap("llama_decode", t);
        }
    }

    /**
     * Runtime exceptions are rethrown unchanged so callers see their original type; checked
     * exceptions and errors become an IllegalStateException naming the native call.
     */
    private static RuntimeException wrap(String call, Throwable t) {
        if (t instanceof RuntimeException r) throw r;
        return new IllegalStateException(call + " failed: " + t, t);
    }

    /**
     * Byte sizes and field offsets for the FFM struct layouts. These mirror the C structs and are the
     * first place to look when the library's ABI changes.
     */
    static final class Layouts {
        /**
         * The model params struct is 72 bytes, with the GPU layer count as an int at offset 16.
         */
        static final long MODEL_PARAMS_SIZE = 72L;
        static final long MODEL_PARAMS_N_GPU_LAYERS = 16L;
        /**
         * The context params struct is 160 bytes; n_ctx, n_batch and n_ubatch are consecutive ints
         * at 0, 4 and 8, and the two thread counts are ints at 24 and 28.
         */
        static final long CONTEXT_PARAMS_SIZE = 160L;
        static final long CONTEXT_PARAMS_N_CTX = 0L;
        static final long CONTEXT_PARAMS_N_BATCH = 4L;
        static final long CONTEXT_PARAMS_N_UBATCH = 8L;
        static final long CONTEXT_PARAMS_N_THREADS = 24L;
        static final long CONTEXT_PARAMS_N_THREADS_BATCH = 28L;
        static final long SAMPLER_CHAIN_PARAMS_SIZE = 1L;
        /**
         * Two 8-byte pointers, role then content, per chat message.
         */
        static final long CHAT_MESSAGE_SIZE = 16L;

        private Layouts() {
        }

    }
}
