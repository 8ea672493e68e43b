package com.jalsalix.agr.ai;

import com.jalsalix.agr.sandbox.Sandbox;
import com.jalsalix.agr.sandbox.SandboxRequest;
import com.jalsalix.agr.sandbox.SandboxResult;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Hogan's core: route a request, answer a question, or write a program and check it in the sandbox.
 * The model is taken as a plain text-in/text-out function ({@link Turn}).
 *
 * <h3>Candidates are isolated</h3>
 * <p>
 * Every candidate program is checked through {@link Sandbox}, which only judges it.
 * </p>
 *
 * <h3>What a sandbox cannot judge is never graded</h3>
 * <p>
 * An FXGL program is checked to <em>parse</em> and no further, and its result is unverified rather than a pass it
 * did not earn.
 * </p>
 */
public final class HoganLoop {

    /**
     * One text-in/text-out turn against whatever model is loaded.
     *
     * <p>There is a synchronous ask and a streamed ask; both reach the same model.</p>
     */
    public interface Turn {
        /**
         * Runs one prompt to completion and returns the reply. Blocks for as long as it takes.
         *
         * @param systemPrompt instructions separated from the task, or {@code null} for none.
         * @param prompt       the user content.
         * @param maxTokens    the generation cap.
         */
        String ask(String systemPrompt, String prompt, int maxTokens) throws Exception;

        /**
         * Same as {@link #ask(String, String, int)} but STREAMING: {@code onToken} fires once per piece as it
         * is generated, on the thread doing the work. The default ignores {@code onToken} and just returns the
         * reply; a backend that can stream overrides this to feed {@code onToken} incrementally.
         *
         * @param onToken receives each streamed piece.
         */
        default String ask(String systemPrompt, String prompt, int maxTokens,
                           Consumer<String> onToken) throws Exception {
            // Ignores onToken, so a backend without streaming delivers the whole reply at once.
            return ask(systemPrompt, prompt, maxTokens);
        }
    }

    // No system prompt: routing and writing run on the bare prompt; the reply step passes its own.
    // Router decisions are one word; the write and reply budgets bound generation.
    static final String NO_SYSTEM = null;
    /**
     * Enough for a one-word intent.
     */
    private static final int ROUTE_TOKENS = 8;
    private static final int WRITE_TOKENS = 1500;

    /** Generation cap for a question answered in words. */
    private static final int REPLY_TOKENS = 400;

    private final Turn model;
    private final Sandbox sandbox;
    private final List<Path> includePaths;
    private final long stepTimeoutMillis;

    /**
     * @param model             the one turn the loop reasons through.
     * @param sandbox           the judge.
     * @param includePaths      roots a candidate may {@code include}; may be empty.
     * @param stepTimeoutMillis the per-run deadline.
     */
    public HoganLoop(Turn model, Sandbox sandbox, List<Path> includePaths, long stepTimeoutMillis) {
        this.model = model;
        this.sandbox = sandbox;
        // Copied, so later changes to the caller's list do not affect candidates.
        this.includePaths = new ArrayList<>(includePaths);
        this.stepTimeoutMillis = stepTimeoutMillis;
    }

    /**
     * Routing is a SEPARATE small call made ahead of the write. {@code write} answers a request by emitting a
     * program, so it cannot also answer a question; the decision is made by a call whose only output is a word.
     *
     * <p>An unintelligible decision, or a failed call, is {@link Optional#empty()} and the <em>caller</em>
     * chooses what to do.</p>
     *
     * @return the decision, or empty if the reply was not a recognised intent.
     */
    public Optional<HoganPrompts.Intent> route(String request) {
        try {
            // Any failure, including the model call throwing, comes back as empty.
            String reply = model.ask(NO_SYSTEM, HoganPrompts.routePrompt(request), ROUTE_TOKENS);
            return HoganPrompts.parseRoute(reply);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Answers a question in words - the reply Hogan gives when there is nothing to verify. It uses its own
     * system prompt and streams the reply to {@code onToken}.
     */
    public String reply(String request, Consumer<String> onToken) throws Exception {
        return model.ask("Your name is Hogan. You are an assistant for the Zenvenex programming language. You answer questions about Zenvenex and write Zenvenex code that runs in AGR's REPL.",
                HoganPrompts.replyPrompt(request), REPLY_TOKENS, onToken);
    }

    /**
     * Runs a request with no streamer attached. Equivalent to passing a no-op {@code onToken}: the reply still
     * comes back, it just is not shown as it forms.
     */
    public LoopResult write(String request) {
        // Uses a no-op consumer, so the result matches the streaming overload.
        return write(request, token -> {});
    }

    /**
     * Runs a request: writes once, then - unless the request is headed for the chat - checks the program in
     * the sandbox.
     *
     * @param request what to write.
     * @param onToken receives each streamed piece of the write.
     */
    public LoopResult write(String request, Consumer<String> onToken) {
        long started = System.currentTimeMillis();
        // Decided from the request text alone, before any model call.
        HoganPrompts.Destination destination = HoganPrompts.destinationOf(request);

        String prose = "";
        String program;
        try {
            String reply = model.ask(NO_SYSTEM, HoganPrompts.writePrompt(request), WRITE_TOKENS, onToken);
            // Captured before the code-block check: a reply with no code explains itself in words.
            prose = proseOf(reply);
            Optional<String> block = HoganPrompts.firstCodeBlock(reply);
            if (block.isEmpty()) {
                // A reply with no code block is a normal outcome, not an error; its prose is still
                // returned.
                return LoopResult.noProgram(prose, destination, elapsed(started));
            }
            program = block.get();
        } catch (Exception e) {
            return LoopResult.error("The writing step failed: " + e.getMessage(), elapsed(started));
        }

        HoganPrompts.Flavour flavour = HoganPrompts.flavourOfProgram(program);

        // A chat turn is not run in the sandbox.
        if (destination == HoganPrompts.Destination.CHAT) {
            // Chat-bound code skips the sandbox entirely, parsing included.
            return LoopResult.unchecked(program, prose, flavour, elapsed(started));
        }

        SandboxResult checked = verify(program, flavour);
        // A null result means a parsed FXGL program that was not run.
        if (checked == null) {
            return LoopResult.unverified(program, prose, flavour, destination, null,
                    "An FXGL program cannot be checked in a headless sandbox, so it was not run there.",
                    elapsed(started));
        }
        // A program that only DEFINES things passes and yet ran nothing, because a class body runs only
        // when it is called. So a pass for such a program is reported as unverified.
        if (checked.isOk() && definesOnly(program)) {
            return LoopResult.unverified(program, prose, flavour, destination, null,
                    "This defines a class but never calls it, so running it executed nothing and it is not verified.",
                    elapsed(started));
        }
        return LoopResult.from(checked, program, prose, flavour, destination, elapsed(started));
    }

    /**
     * True when a program is NOTHING BUT class definitions (and includes): it can pass {@code ok} though it
     * did no work, because execution does not reach into a class body.
     *
     * <p>Brace depth decides "only": anything at depth zero that is not a {@code class} declaration, an
     * {@code include}, or a lone closing brace runs when it is read. So this errs toward calling a program fine
     * and only reports one that provably ran nothing.</p>
     */
    static boolean definesOnly(String program) {
        if (program == null) {
            return false;
        }
        boolean sawClass = false;
        int depth = 0;
        for (String raw : program.split("\n", -1)) {
            String line = raw.strip();
            // Blank and comment-looking lines are skipped without touching the depth.
            if (line.isEmpty() || line.startsWith("//") || line.startsWith("/*") || line.startsWith("*")) {
                continue;
            }
            if (depth == 0 && line.startsWith("class ")) {
                sawClass = true;
            }
            // Checked against the depth before this line's braces are counted.
            if (depth == 0 && !line.startsWith("class ") && !line.startsWith("include ") && !line.equals("}")) {
                return false;   // top-level code that runs straight away
            }
            depth += count(line, '{') - count(line, '}');
        }
        // A program with no class, such as an empty one or one with only includes, is not reported
        // as defining only.
        return sawClass;
    }

    /** Occurrences of one character in a string. */
    private static int count(String s, char c) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                n++;
            }
        }
        return n;
    }

    /**
     * The sandbox result for a program - or {@code null}, which is a REFUSAL TO GRADE rather than a pass.
     *
     * <p>Every program is parsed first. An FXGL program that parses is not executed, because the sandbox runs
     * headless; anything else is then run headless.</p>
     */
    private SandboxResult verify(String program, HoganPrompts.Flavour flavour) {
        // Every flavour is parsed; a program with broken syntax is rejected here wherever it is headed.
        SandboxResult parse = sandbox.run(new SandboxRequest(program, includePaths, null, stepTimeoutMillis, SandboxRequest.Mode.PARSE_ONLY));
        // A parse failure is returned as the result, so broken syntax is reported even for FXGL.
        if (!parse.isOk()) {
            return parse;
        }
        if (flavour == HoganPrompts.Flavour.FXGL) {
            // Reached only after a clean parse; the caller reports this as unverified rather than
            // passed.
            return null;   // parsed clean, cannot be executed here
        }
        return sandbox.run(new SandboxRequest(program, includePaths, null, stepTimeoutMillis, SandboxRequest.Mode.HEADLESS));
    }

    private static long elapsed(long startedMillis) {
        // Wall-clock milliseconds, so a clock change during a run shifts the figure.
        return System.currentTimeMillis() - startedMillis;
    }

    /**
     * The reply with its fenced blocks removed, trimmed - Hogan's words without the code. Empty for a pure
     * code reply.
     */
    private static String proseOf(String reply) {
        if (reply == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean inFence = false;
        for (String line : reply.split("\n", -1)) {
            // A fence line toggles the state and is never kept. An unclosed fence drops everything
            // after it.
            if (line.strip().startsWith("```")) {
                inFence = !inFence;
            } else if (!inFence) {
                sb.append(line).append('\n');
            }
        }
        // A pure code reply strips down to the empty string.
        return sb.toString().strip();
    }

}
