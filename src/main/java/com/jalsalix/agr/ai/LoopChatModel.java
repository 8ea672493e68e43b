package com.jalsalix.agr.ai;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

/**
 * The Hogan loop's model: one-shot prompts, no conversation kept. Each ask renders its system
 * prompt (if any) and prompt through the model's chat template into an emptied context, and
 * generates up to its token cap.
 * <p>
 * Like {@link ChatModel}, it drives llama.cpp through {@link LlamaNative}, and every native call
 * runs on one private worker thread, because the context and sampler are single mutable objects.
 * {@code <think>} text is dropped from replies, since the loop parses what the model says.
 * </p>
 */
public final class LoopChatModel implements AutoCloseable {

    /** Room for the primer in a write prompt plus the longest reply the loop asks for. */
    private static final int CONTEXT_SIZE = 16384;
    private static final int GPU_LAYERS = 0;
    /** Low, so the router gives the same word and the writer conservative code for the same request. */
    private static final float TEMPERATURE = 0.2F;
    private static final float MIN_P = 0.05F;
    private static final int SEED = 1095193088;

    private final Path modelPath;
    private final String libraryOverride;
    private final ExecutorService worker;

    private LlamaNative llama;
    private MemorySegment model = MemorySegment.NULL;
    private MemorySegment context = MemorySegment.NULL;
    private MemorySegment vocab = MemorySegment.NULL;
    private MemorySegment template = MemorySegment.NULL;
    private MemorySegment sampler = MemorySegment.NULL;
    private boolean loaded;
    private volatile boolean stopped;

    /**
     * Creates an unloaded model; loading happens in {@link #warmUp} or the first ask.
     *
     * @param modelPath       the GGUF model, which must carry a chat template.
     * @param libraryOverride a llama.cpp library directory, or {@code null} for the bundled one.
     */
    public LoopChatModel(Path modelPath, String libraryOverride) {
        this.modelPath = modelPath;
        this.libraryOverride = libraryOverride;
        this.worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "agr-loop-model");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Runs one prompt to completion and returns the reply.
     *
     * @param system    a system prompt, or {@code null} for none.
     * @param prompt    the user turn.
     * @param maxTokens the generation cap.
     * @throws IllegalStateException when the model cannot load or generation fails.
     */
    public String askBlocking(String system, String prompt, int maxTokens) throws InterruptedException {
        return askBlocking(system, prompt, maxTokens, piece -> {
        });
    }

    /**
     * As {@link #askBlocking(String, String, int)}, streaming each visible piece to {@code onToken}
     * on the model's worker thread while the caller waits.
     */
    public String askBlocking(String system, String prompt, int maxTokens, Consumer<String> onToken) throws InterruptedException {
        try {
            return worker.submit(() -> generate(system, prompt, maxTokens, onToken)).get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException r ? r : new IllegalStateException(cause.getMessage(), cause);
        }
    }

    /**
     * Loads the model in the background. Exactly one callback fires, on the worker thread:
     * {@code onReady} with the seconds the load took (0 when already loaded), or {@code onFailure}.
     */
    public void warmUp(DoubleConsumer onReady, Consumer<String> onFailure) {
        worker.submit(() -> {
            long t0 = System.nanoTime();
            boolean was = loaded;
            try {
                start();
                onReady.accept(was ? 0 : (System.nanoTime() - t0) / 1e9);
            } catch (Throwable t) {
                onFailure.accept(t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage());
            }
        });
    }

    /** Stops a reply in progress at its next token and frees the native state after it. */
    @Override
    public void close() {
        stopped = true;
        worker.submit(() -> {
            try {
                if (loaded) {
                    llama.freeSampler(sampler);
                    llama.freeContext(context);
                    llama.freeModel(model);
                    loaded = false;
                }
            } catch (Throwable ignored) {
                // Best-effort, as in ChatModel.close.
            }
        });
        worker.shutdown();
    }

    /** Loads library, model, context and sampler once; the same steps as ChatModel's start. */
    private void start() {
        if (loaded) return;
        Path libDir = LlamaNative.resolveLibraryDir(libraryOverride);
        if (libDir == null) {
            throw new IllegalStateException("Could not find the llama.cpp libraries. They ship in native/llama/"
                    + LlamaNative.platformDirectory() + "; set \"llamaLibPath\" in config.yaml to use your own build.");
        }
        // The arena holds the log stub that llama.cpp's process-wide log hook keeps pointing at after
        // this model is closed, so it is never freed (a few bytes per load).
        llama = new LlamaNative(libDir, Arena.global());
        llama.silenceLogs();
        llama.backendLoadAll();
        model = llama.loadModel(modelPath, GPU_LAYERS);
        if (model.equals(MemorySegment.NULL)) {
            throw new IllegalStateException("Could not load the model: " + modelPath.toAbsolutePath()
                    + ". It may be corrupt, or an architecture this llama.cpp build does not support.");
        }
        vocab = llama.vocabOf(model);
        template = llama.chatTemplate(model);
        if (template.equals(MemorySegment.NULL)) {
            llama.freeModel(model);
            throw new IllegalStateException("This model has no chat template, so Hogan cannot prompt it. Pick an instruct or chat model.");
        }
        // ChatModel's thread count: two cores left for the rest of AGR, at most 8.
        context = llama.createContext(model, CONTEXT_SIZE, Math.max(1, Math.min(8, Runtime.getRuntime().availableProcessors() - 2)));
        if (context.equals(MemorySegment.NULL)) {
            llama.freeModel(model);
            throw new IllegalStateException("Could not create an inference context of " + CONTEXT_SIZE + " tokens; there may not be enough memory.");
        }
        sampler = llama.createSampler(TEMPERATURE, MIN_P, SEED);
        loaded = true;
    }

    private String generate(String system, String prompt, int maxTokens, Consumer<String> onToken) {
        start();
        String[] roles = system == null ? new String[]{"user"} : new String[]{"system", "user"};
        String[] contents = system == null ? new String[]{prompt} : new String[]{system, prompt};
        String text = llama.applyChatTemplate(template, roles, contents, true);
        // One-shot: whatever the last ask left in the context is dropped first.
        llama.sequenceRemove(llama.memoryOf(context), 0, 0, -1);

        StringBuilder reply = new StringBuilder();
        ThinkSplitter splitter = new ThinkSplitter();
        Consumer<String> visible = piece -> {
            reply.append(piece);
            onToken.accept(piece);
        };
        try (Arena call = Arena.ofConfined()) {
            int[] tokens = llama.tokenize(vocab, text, true, call);
            int room = llama.contextSize(context) - tokens.length;
            if (room <= 0) throw new IllegalStateException("The prompt is too long for the model's context (" + tokens.length + " tokens).");
            int code = llama.decodeTokens(context, tokens, call);
            if (code != 0) throw new IllegalStateException("The model could not read the prompt (code " + code + ").");
            for (int i = 0; i < Math.min(maxTokens, room) && !stopped; i++) {
                int token = llama.sample(sampler, context);
                if (llama.isEndOfGeneration(vocab, token)) break;
                splitter.accept(llama.tokenText(vocab, token, call), thought -> {
                }, visible);
                code = llama.decodeTokens(context, new int[]{token}, call);
                if (code != 0) throw new IllegalStateException("The model stopped decoding (code " + code + ").");
            }
        }
        if (stopped) throw new IllegalStateException("The model was closed during the reply.");
        splitter.flush(thought -> {
        }, visible);
        return reply.toString();
    }
}
