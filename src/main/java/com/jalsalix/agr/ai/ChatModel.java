package com.jalsalix.agr.ai;

import java.io.IOException;
import java.io.InputStream;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * A resident, streaming chat model, for Hogan.
 *
 * <h3>A resident model</h3>
 * <p>
 * A chat is a conversation: the user asks, Hogan answers, the user asks again, and Hogan must be
 * able to refer back to the first question. So this class keeps the model, the context, and the
 * conversation alive until it is closed.
 * </p>
 *
 * <h3>Everything runs on one thread</h3>
 * <p>
 * The FFM binding calls llama.cpp directly, and a generation can take a long time, so it must not
 * run on the caller's thread. The context, the sampler chain, and the KV cache are single mutable
 * objects, so everything, loading included, is submitted to a single private executor. Loading,
 * sending, clearing the conversation and freeing therefore never interleave.
 * </p>
 * <p>
 * Callbacks are invoked from that thread. A caller drawing to the screen must marshal onto the FX
 * thread itself.
 * </p>
 *
 * <h3>The context is reused, and only the delta is decoded</h3>
 * <p>
 * Each turn renders the <em>entire</em> conversation with the chat template and decodes <em>only
 * the text appended since last time</em>, tracked as a character count in {@link #decodedChars}.
 * The context is not cleared between turns, which keeps follow-up questions fast and lets Hogan
 * remember what it said. {@link #reset} returns it to just the system prompt.
 * </p>
 * <p>
 * A conversation that no longer fits in {@link #CONTEXT_SIZE} fails with a message asking the
 * user to start a new one.
 * </p>
 *
 * <h3>Sampling</h3>
 * <p>
 * This model answers in prose, so it samples at temperature 0.7 with a small {@code min-p}
 * rather than deterministically, with a fixed seed.
 * </p>
 *
 * <h3>The model is shown the language first</h3>
 * <p>
 * The system prompt is the instructions followed by a language primer, so the model answers
 * Zenvenex questions from the primer rather than from its notion of other languages.
 * </p>
 */
public final class ChatModel implements AutoCloseable {

    /** The chat-template role names llama.cpp expects. */
    private static final String ROLE_SYSTEM = "system";
    private static final String ROLE_USER = "user";
    private static final String ROLE_ASSISTANT = "assistant";

    /** What Hogan is asked to be, in prose. */
    private static final String INSTRUCTIONS =
            "Your name is Hogan and you're a helpful assistant built into AGR, the Zenvenex "
                    + "Graphical REPL. You answer questions about the Zenvenex programming language "
                    + "and help write Zenvenex code. Keep answers short and concrete. When the user "
                    + "is not asking for code - a greeting, a thank you, a question about you - "
                    + "reply in one or two plain sentences and write no code at all. Do not answer "
                    + "a greeting with a program. Only produce code when the user actually asks for "
                    + "code. "
                    // AGR's REPL runs top-level statements in order, so the model is told to
                    // write plain statements by default rather than a class.
                    + "Code you write is run in AGR's REPL, which is script mode: plain "
                    + "top-level statements with local variables, evaluated top to bottom. "
                    + "Write that by default. Only write a class when the user asks for a class "
                    + "or an object. Never write 'this.' outside a class body - there is no "
                    + "'this' in script mode and it fails at runtime. Never write a main "
                    + "method, fx.fxApp, show() or fx.shutdown(): AGR is already running, and a "
                    + "JavaFX control is put on screen by adding it to agr.getPane(). "
                    // Keep answers to what was asked rather than a whole rewritten program.
                    + "Answer with only what was asked for: if the user asks for a few "
                    + "fields, give the statements for those fields, not a whole rewritten "
                    + "program. "
                    // The primer appended after this text is the authority on the language.
                    + "Follow the Zenvenex language primer below exactly - it is the "
                    + "authority on the language's syntax, standard library, and style. Zenvenex is "
                    + "not Java or JavaScript; do not borrow their syntax.";

    /** Resource the Zenvenex language primer ships in. */
    private static final String PRIMER_RESOURCE = "zenvenex-primer.md";

    /**
     * The system prompt: {@link #INSTRUCTIONS} followed by the language primer. The primer is read
     * once, when this class is loaded.
     */
    private static final String SYSTEM_PROMPT = INSTRUCTIONS + "\n\n" + loadPrimer();

    /**
     * The context window, in tokens, allocated when the context is created. A conversation that
     * would outgrow it fails with a message asking the user to start a new one.
     */
    private static final int CONTEXT_SIZE = 32768;

    /** Cores left free for the rest of the application when choosing compute threads. */
    private static final int THREAD_HEADROOM = 2;

    /** Upper bound on {@link #threads()}. */
    private static final int MAX_THREADS = 8;

    /** Upper bound on the tokens generated for one reply. */
    private static final int MAX_REPLY_TOKENS = 32768;

    /** Layers offloaded to the GPU: none, the model runs on the CPU. */
    private static final int GPU_LAYERS = 0;

    /** Sampling temperature. */
    private static final float TEMPERATURE = 0.7F;

    /** Minimum-probability cut-off for sampling. */
    private static final float MIN_P = 0.05F;

    /** Sampler seed. Fixed so two identical conversations produce identical replies. */
    private static final int SEED = 1095193088;
    private final Path modelPath;
    private final String libraryOverride;
    private final Path cacheDir;
    /**
     * Every piece of native state below is touched only from this thread - see the class comment
     * for why that is a correctness requirement.
     */
    private final ExecutorService worker;
    /** Parallel role/content lists of the conversation, rendered through the chat template. */
    private final List<String> roles = new ArrayList<>();
    private final List<String> contents = new ArrayList<>();
    private Arena arena;
    private LlamaNative llama;
    /**
     * NULL until start succeeds; each handle is freed in close, or by the start that made it
     * failing or being made again.
     */
    private MemorySegment model = MemorySegment.NULL;
    private MemorySegment context = MemorySegment.NULL;
    private MemorySegment vocab = MemorySegment.NULL;
    private MemorySegment template = MemorySegment.NULL;
    private MemorySegment sampler = MemorySegment.NULL;
    /** Characters of the rendered conversation already decoded into the context. */
    private int decodedChars;
    /** Character / token length of the all-system render (= the system-prompt checkpoint). */
    private int systemChars;
    /**
     * Token count of the system render; reset keeps exactly these positions.
     */
    private int systemTokens;
    /** Positions cached before the turn in progress; a failed turn is cut back to them. */
    private int turnStart;
    // These flags are written on one thread and read on another, so they are volatile.
    private volatile boolean loaded = false;
    private volatile boolean warmedUp = false;
    private volatile boolean stopped = false;  // close() was called; background work bails out
    private volatile boolean cancelled = false;  // cancelReply() was called; a reply in progress stops

    /**
     * Creates an unloaded model. Loading is deferred to {@link #warmUp(WarmSink)} or the first
     * send, so constructing this object never blocks.
     *
     * @param modelPath       the GGUF model to load.
     * @param libraryOverride a library directory, or {@code null} to resolve the bundled build.
     * @param cacheDir        directory for the warmed-conversation state cache, or {@code null} to never persist one.
     */
    public ChatModel(Path modelPath, String libraryOverride, Path cacheDir) {
        this.modelPath = modelPath;
        this.libraryOverride = libraryOverride;
        this.cacheDir = cacheDir;
        this.worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "agr-chat-model");
            t.setDaemon(true);   // never the reason the JVM fails to exit
            return t;
        });
    }

    /** The model this instance loads. */
    public Path getModelPath() {
        return modelPath;
    }

    /** Whether the weights are loaded. */
    public boolean isLoaded() {
        return loaded;
    }

    /** Whether the system prompt is decoded and ready, making the first question cheap. */
    public boolean isWarmedUp() {
        return warmedUp;
    }

    /**
     * Loads the model, reads the chat template out of it, and decodes the system prompt - in that
     * order, on the worker thread. Once warm, a further call reports ready at once.
     *
     * @param sink receives how long the load took, or any failure; never {@code null}.
     */
    public void warmUp(WarmSink sink) {
        worker.submit(() -> {
            // Checked on the worker, so a second queued warmUp sees the first one's result.
            if (warmedUp) {
                sink.ready(0);  // already warm: nothing was loaded
                return;
            }
            long t0 = System.nanoTime();
            try {
                start();
                // Nanoseconds converted to seconds; for example, 2.5e9 ns reports 2.5.
                double total = (System.nanoTime() - t0) / 1e9;
                sink.ready(total);
            } catch (Throwable t) {
                sink.failed(describe(t));
            }
        });
    }

    /**
     * Forgets the conversation but keeps the model loaded, and returns the context to just the
     * decoded system prompt - where it sits right after warm-up. No reload and no re-decode of the
     * system prompt.
     */
    public void reset() {
        worker.submit(() -> {
            // Before the first load there is no context and no conversation to clear.
            if (!loaded) return;
            // Drop every cached position after the system prompt.
            MemorySegment mem = llama.memoryOf(context);
            // Drops positions systemTokens onward in sequence 0; the -1 end bound reaches the last
            // cached position. Positions 0 to systemTokens-1 hold the system prompt and stay. For
            // example, with a 1,200-token system prompt and 3,000 cached positions, positions
            // 1,200 to 2,999 are removed.
            llama.sequenceRemove(mem, 0, systemTokens, -1);
            // Must match the positions kept above. The next render's delta then starts right after
            // the system render, so the first new question is decoded onto the kept prompt.
            decodedChars = systemChars;
            // Index 0 is the system turn and is always kept. Both lists lose one entry per pass,
            // so they stay parallel.
            while (roles.size() > 1) {
                roles.remove(roles.size() - 1);
                contents.remove(contents.size() - 1);
            }
        });
    }

    /**
     * Sends a question and streams the answer. Loads the model first if that has not happened,
     * so this is safe to call directly.
     * <p>
     * The question is recorded in the conversation <em>before</em> generating, and removed again
     * by {@link #rollbackTurn} if generation fails, so a failure costs at most that one turn.
     * </p>
     * <p>
     * Callbacks arrive on the worker thread: {@link TokenSink#token} once per piece,
     * {@link TokenSink#thinking} for anything inside a {@code <think>} block (kept out of the
     * transcript), then exactly one of {@link TokenSink#done} or {@link TokenSink#failed}.
     * </p>
     * <p>
     * The generation is capped at {@link #CONTEXT_SIZE} tokens; hitting the cap ends the turn
     * normally.
     * </p>
     *
     * @param question the request.
     * @param sink     receives the reply; never {@code null}.
     */
    public void send(String question, TokenSink sink) {
        worker.submit(() -> {
            // generate catches every Throwable, so the sink is the only place a failure is
            // reported.
            generate(question, sink);
        });
    }

    /**
     * Interrupts a reply in progress. The generating loop stops after the token in progress, and
     * the partial answer is kept as the assistant's turn.
     */
    public void cancelReply() {
        cancelled = true;
    }

    /** Whether the reply in progress was cancelled; meaningful once {@link TokenSink#done} has fired. */
    public boolean wasCancelled() {
        return cancelled;
    }

    // MODEL LOAD.

    private void start() {
        // Called by both warmUp and every generate; after a successful start the later calls return
        // here.
        if (warmedUp) return;
        // A load whose system-prompt decode failed holds partial state, so it is freed and made again.
        if (loaded) {
            llama.freeSampler(sampler);
            llama.freeContext(context);
            llama.freeModel(model);
            loaded = false;
            roles.clear();
            contents.clear();
        }

        Path libDir = LlamaNative.resolveLibraryDir(libraryOverride);
        if (libDir == null) {
            throw new IllegalStateException("Could not find the llama.cpp libraries. They ship in native/llama/"
                    + LlamaNative.platformDirectory() + "; set \"llamaLibPath\" in config.yaml to use your own build.");
        }

        // A shared arena, because these handles live across many worker tasks. Per-call
        // temporaries use confined arenas instead. A start after a failed one reuses it.
        if (arena == null) arena = Arena.ofShared();
        llama = new LlamaNative(libDir, arena);
        llama.silenceLogs();
        llama.backendLoadAll();

        model = llama.loadModel(modelPath, GPU_LAYERS);
        if (model.equals(MemorySegment.NULL)) {
            throw new IllegalStateException("Could not load the model: " + modelPath.toAbsolutePath()
                    + ". It may be corrupt, or an architecture this llama.cpp build does not support.");
        }
        vocab = llama.vocabOf(model);

        // The model itself carries the template. A model without one cannot hold a
        // conversation, so this fails at load rather than on the first turn.
        template = llama.chatTemplate(model);
        if (template.equals(MemorySegment.NULL)) {
            llama.freeModel(model);
            throw new IllegalStateException("This model has no chat template, so it cannot be used for chat. Pick an instruct or chat model.");
        }

        context = llama.createContext(model, CONTEXT_SIZE, threads());
        if (context.equals(MemorySegment.NULL)) {
            llama.freeModel(model);
            throw new IllegalStateException("Could not create an inference context. There may not be enough memory for a " + CONTEXT_SIZE + "-token context.");
        }
        sampler = llama.createSampler(TEMPERATURE, MIN_P, SEED);
        // Set before the system prompt is decoded. If that decode throws, close still sees loaded
        // and frees the sampler, context and model.
        loaded = true;

        // Decode the system prompt once, so the first question is not also the first prefill.
        roles.add(ROLE_SYSTEM);
        contents.add(SYSTEM_PROMPT);
        // Rendered with the system turn only and no assistant prompt, so the checkpoint ends
        // exactly where the first user turn will begin.
        String warm = render(false);
        // Restore the persisted state when its tokens still match; otherwise decode and persist.
        int[] tokens = restoreOrDecodeSystemPrompt(warm);
        systemTokens = tokens.length;
        systemChars = warm.length();
        decodedChars = warm.length();
        warmedUp = true;
    }

    /**
     * Tokenizes the system-prompt render, then either reuses a persisted conversation state or decodes it
     * normally and persists the result. A persisted state is only kept when its tokens equal the computed ones;
     * otherwise it is discarded.
     */
    private int[] restoreOrDecodeSystemPrompt(String text) {
        int[] tokens;
        try (Arena call = Arena.ofConfined()) {
            // Tokenized with special tokens, like the tokenizeAndDecode(text, true) call below.
            // Cached and fresh token arrays are therefore compared like for like.
            tokens = llama.tokenize(vocab, text, true, call);
        }
        Path file = cacheFile();
        // The checksum is checked before loadState, so a truncated or altered file never reaches
        // the native loader.
        if (file != null && intact(file) && Files.isRegularFile(file)) {
            int[] loaded = llama.loadState(context, file, tokens.length);
            if (Arrays.equals(loaded, tokens)) return loaded;   // context is now positioned as if just decoded
        }
        // Reached when there is no cache, it is damaged, or its tokens differ. The stale file and
        // its sidecar are deleted before a fresh one is written. This is a no-op when caching is
        // off.
        discard(file);
        tokens = tokenizeAndDecode(text, true);
        saveCache(file, tokens);
        return tokens;
    }

    /**
     * Whether a cache is undamaged, by recomputing its SHA-256 and comparing it to its sidecar. A missing or
     * unreadable sidecar means it is not known-good.
     */
    private static boolean intact(Path state) {
        try {
            Path sidecarFile = checksumFile(state);
            if (!Files.isRegularFile(state) || !Files.isRegularFile(sidecarFile)) return false;
            // Stripped so a trailing newline or spaces in the sidecar do not fail the comparison.
            String sidecar = Files.readString(sidecarFile, StandardCharsets.UTF_8).strip();
            return sidecar.equals(checksumOf(state));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Persists the conversation state (KV cache + its tokens) and its checksum: the state is written to a
     * sibling temp file and then atomically moved into place. Every failure is swallowed (the cache is only an
     * optimization), and any partial temp is removed.
     */
    private void saveCache(Path state, int[] tokens) {
        if (state == null || tokens.length == 0) return;
        // Writing to a separate ".writing" file means a reader never sees a half-written state
        // under the real name.
        Path temp = state.resolveSibling(state.getFileName() + ".writing");
        try {
            Files.createDirectories(state.getParent());
            if (llama.saveState(context, temp, tokens) == 0) {           // nothing was written: keep no cache
                Files.deleteIfExists(temp);
                return;
            }
            // The sidecar is written before the state is moved into place. After a failure between
            // the two steps, the old state no longer matches the new sidecar, so intact rejects it
            // and it is discarded.
            Files.writeString(checksumFile(state), checksumOf(temp), StandardCharsets.UTF_8);
            // The temp file is a sibling of the target, so the move stays within one directory. If
            // the filesystem refuses an atomic move, the catch below removes the temp file and no
            // cache is kept.
            Files.move(temp, state, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            try {
                Files.deleteIfExists(temp);
            } catch (IOException ignored) {
            }
        }
    }

    /** Deletes a dead/incompatible conversation cache and its checksum sidecar; no-op for {@code null}. */
    private static void discard(Path state) {
        if (state == null) return;
        try {
            Files.deleteIfExists(state);
            Files.deleteIfExists(checksumFile(state));
        } catch (IOException ignored) {
        }
    }

    /** The checksum sidecar path for a state file (e.g. {@code warm-….state} &rarr; {@code warm-….state.sha256}). */
    private static Path checksumFile(Path state) {
        return state.resolveSibling(state.getFileName() + ".sha256");
    }

    /** Lowercase-hex SHA-256 of a file. */
    private static String checksumOf(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buffer = new byte[1 << 16];
                // read returns -1 at end of stream, which ends the loop.
                for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder hex = new StringBuilder();
            // Two hex digits per byte gives 64 characters.
            for (byte b : digest.digest()) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 is unavailable", e);
        }
    }

    /**
     * Where this conversation's post-warm state is persisted, or {@code null} to run without the disk cache.
     * <p>
     * The name is derived from the model path and size, the system prompt, the context size, and the size of
     * the loaded core library, so changing any of them selects a different file.
     * </p>
     */
    private Path cacheFile() {
        if (cacheDir == null) return null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(modelPath.toAbsolutePath().toString().getBytes(StandardCharsets.UTF_8));
            // If the model file is missing, Files.size throws. The catch below then returns null
            // and the disk cache is off.
            md.update(Long.toString(Files.size(modelPath)).getBytes(StandardCharsets.UTF_8));
            md.update(SYSTEM_PROMPT.getBytes(StandardCharsets.UTF_8));
            md.update(Integer.toString(CONTEXT_SIZE).getBytes(StandardCharsets.UTF_8));
            // llama is set in start before this is called. A core library of a different size
            // selects a different file; one of the same size does not.
            Path core = llama.getLibraryDir().resolve(LlamaNative.platformLibrary("llama"));
            md.update(Long.toString(Files.size(core)).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder("warm-");
            byte[] digest = md.digest();
            // Only the first 8 digest bytes are used: "warm-" plus 16 hex digits plus ".state".
            for (int i = 0; i < 8; i++) hex.append(String.format("%02x", digest[i]));
            return cacheDir.resolve(hex.append(".state").toString());
        } catch (Exception e) {
            return null;  // cache is best-effort; never fail the panel over it
        }
    }

    // GENERATION.

    private void generate(String question, TokenSink sink) {
        // Cleared at the start of every turn. A cancelReply made while this send was still queued
        // is wiped here and has no effect on it.
        cancelled = false;
        try {
            start();
            turnStart = llama.sequenceMaxPosition(llama.memoryOf(context), 0) + 1;

            // Record the user's turn first: see the send comment for why the order matters.
            roles.add(ROLE_USER);
            contents.add(question);

            StringBuilder answer = new StringBuilder();
            ThinkSplitter splitter = new ThinkSplitter();  // per turn: holds a partial tag across piece boundaries
            Consumer<String> onVisible = piece -> {
                answer.append(piece);
                sink.token(piece);
            };

            String full = render(true);
            // This relies on the previous render being a prefix of the new one. For example, with
            // decodedChars at 5,000 and a new render of 5,200 characters, only the last 200
            // characters are tokenized and decoded.
            String delta = full.substring(decodedChars);
            // Only the text added since the last decode goes into the context.
            tokenizeAndDecode(delta, false);
            decodedChars = full.length();

            try (Arena call = Arena.ofConfined()) {
                // The stopped and cancelled flags are checked before every sample, so close or
                // cancelReply takes effect between tokens. A cancelled turn leaves the loop
                // normally and commits its partial answer.
                for (int i = 0; i < CONTEXT_SIZE && !stopped && !cancelled; i++) {
                    int token = llama.sample(sampler, context);
                    // The end-of-generation token is neither shown nor decoded.
                    if (llama.isEndOfGeneration(vocab, token)) break;

                    // Thinking models write their reasoning inside <think> tags; the splitter sends
                    // that to sink.thinking and keeps it out of the reply and the transcript.
                    String piece = llama.tokenText(vocab, token, call);
                    splitter.accept(piece, sink::thinking, onVisible);

                    // Each sampled token is decoded before the next sample, so the next sample
                    // sees it. A nonzero code is the only fullness signal on this path.
                    int code = llama.decodeTokens(context, new int[]{token}, call);
                    if (code != 0) {
                        // Most likely the context is full; the turn fails and is rolled back.
                        throw new IllegalStateException("The model stopped decoding (code " + code
                                + "). The conversation may have filled the context; start a new one.");
                    }
                }
            }
            // Release anything the splitter was still holding back.
            splitter.flush(sink::thinking, onVisible);

            // Commit the assistant's side and record how much of the rendered conversation is decoded.
            roles.add(ROLE_ASSISTANT);
            contents.add(answer.toString());
            // The end-of-generation token is not decoded, so the template's closing markup after
            // the reply is decoded here; the next turn's delta then starts after it.
            String rendered = render(false);
            tokenizeAndDecode(rendered.substring(Math.min(full.length() + answer.length(), rendered.length())), false);
            decodedChars = rendered.length();
            sink.done();
        } catch (Throwable t) {
            // Every failure after the question was added comes here, so the question is removed
            // before the sink hears of the failure.
            rollbackTurn();
            sink.failed(describe(t));
        }
    }

    // DECODING.

    /**
     * Tokenizes and decodes a string into the context.
     * <p>
     * When the tokens would not fit in the context, the call fails with a message telling the user
     * to start a new conversation.
     * </p>
     *
     * @param addSpecial whether to let the tokenizer add its special tokens - false when the text
     *                   continues an already decoded prompt.
     */
    private int[] tokenizeAndDecode(String text, boolean addSpecial) {
        try (Arena call = Arena.ofConfined()) {
            int[] tokens = llama.tokenize(vocab, text, addSpecial, call);
            // Empty text decodes nothing. An empty result also makes saveCache keep no file.
            if (tokens.length == 0) return tokens;

            // Refuse to decode past the end of the context.
            MemorySegment mem = llama.memoryOf(context);
            // Positions are zero-based, so the maximum position plus one is the count held. For
            // example, a maximum of 4,095 means 4,096 positions are cached.
            int alreadyCached = llama.sequenceMaxPosition(mem, 0) + 1;
            // For example, 30,000 cached plus 3,000 new tokens exceeds 32,768. The check fails
            // before anything is decoded, so the context is left unchanged.
            if (alreadyCached + tokens.length > llama.contextSize(context)) {
                throw new IllegalStateException("This conversation no longer fits in the model's context. Start a new conversation to clear it.");
            }

            int code = llama.decodeTokens(context, tokens, call);
            if (code != 0) {
                throw new IllegalStateException("The model could not read the prompt (code " + code + ").");
            }
            return tokens;
        }
    }

    /**
     * Renders the conversation through the model's own chat template, optionally ending with the
     * assistant's generation prompt.
     */
    private String render(boolean addAssistant) {
        return llama.applyChatTemplate(template, roles.toArray(new String[0]), contents.toArray(new String[0]), addAssistant);
    }

    /**
     * After a failed send, removes every turn appended after the last assistant turn (never the
     * system prompt), so a failure costs at most the question just asked. Then drops the turn's
     * cached positions and re-measures {@link #decodedChars} against the shortened conversation.
     */
    private void rollbackTurn() {
        // Stops at the last assistant turn, or once only the system turn is left. For example,
        // [system, user, assistant, user] loses only the final user turn.
        while (!roles.isEmpty() && !roles.get(roles.size() - 1).equals(ROLE_ASSISTANT) && roles.size() > 1) {
            roles.remove(roles.size() - 1);
            contents.remove(contents.size() - 1);
        }
        if (loaded) {
            // The render needs the template, which exists only once the model is loaded.
            llama.sequenceRemove(llama.memoryOf(context), 0, turnStart, -1);
            decodedChars = render(false).length();
        }
    }

    /**
     * Compute threads for the context, leaving {@link #THREAD_HEADROOM} cores clear. Clamped to at
     * least one and at most {@link #MAX_THREADS}.
     */
    private static int threads() {
        int cores = Runtime.getRuntime().availableProcessors();
        // For example, 4 cores give 2 threads, 1 core gives 1 rather than -1, and 16 cores are
        // capped at 8.
        return Math.max(1, Math.min(MAX_THREADS, cores - THREAD_HEADROOM));
    }

    /**
     * Reads the language primer shipped on the classpath, appended to the instructions in the
     * system prompt.
     *
     * @return the primer text, or an empty string if the resource is missing or can't be read.
     */
    private static String loadPrimer() {
        // A relative name, so the resource is looked up in this class's package.
        try (InputStream in = ChatModel.class.getResourceAsStream(PRIMER_RESOURCE)) {
            if (in == null) return "";
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static String describe(Throwable t) {
        String message = t.getMessage();
        // For example, an exception with no message is reported by its simple class name.
        if (message == null || message.isBlank()) message = t.getClass().getSimpleName();
        return message;
    }

    /**
     * Stops anything in flight as soon as it can and frees the native handles on the worker
     * thread, after whatever it is doing. Best-effort: exceptions while freeing are ignored.
     * <p>
     * A generation already running polls {@link #stopped} between tokens, so it stops at the next
     * one instead of running the rest of the turn first.
     * </p>
     */
    @Override
    public void close() {
        // Set before submitting, so a generation already running stops at its next token instead
        // of waiting for the free task queued behind it.
        stopped = true;
        worker.submit(() -> {
            try {
                if (loaded) {
                    // The sampler and context are freed before the model they were created from.
                    llama.freeSampler(sampler);
                    llama.freeContext(context);
                    llama.freeModel(model);
                    loaded = false;
                }
            } catch (Throwable ignored) {
                // Best-effort.
            }
            // Outside the try, so the arena is closed even when freeing throws.
            if (arena != null) {
                arena.close();
                arena = null;
            }
        });
        // Tasks already queued still run in order. Any send, warmUp or reset after this is
        // rejected by the executor.
        worker.shutdown();
    }

    // Callbacks.

    /** How long a load took and whether it worked, arriving once on the worker thread. */
    public interface WarmSink {
        /**
         * The model is loaded and the system prompt is decoded.
         *
         * @param seconds duration of the whole load; {@code 0} when the model was already warm.
         */
        void ready(double seconds);

        /** Warm-up failed. */
        void failed(String message);
    }

    /** Everything a send produces. Callbacks are invoked on the model's worker thread. */
    public interface TokenSink {
        /** One piece of the assistant's reply, in order. Only ever called before {@link #done} or {@link #failed}. */
        void token(String piece);

        /** A piece inside a {@code <think>} block - not part of the reply. */
        void thinking(String piece);

        /** Generation ended normally. */
        void done();

        /**
         * Generation failed. The turn has been rolled back, so the exchange is missing, not
         * half-committed.
         */
        void failed(String message);
    }
}
