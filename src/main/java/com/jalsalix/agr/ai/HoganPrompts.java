package com.jalsalix.agr.ai;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The prompts of the Hogan loop and the plain rules that read its replies: routing a request,
 * answering in prose, writing a program, and where that program goes.
 */
public final class HoganPrompts {

    /** What a request wants, as the router decides it. */
    public enum Intent {
        /** Find the documentation for a class, function or topic. */
        SEARCH,
        /** An answer in words. */
        ANSWER,
        /** A program written (and checked) for the user. */
        WRITE
    }

    /** Where a written program is delivered. */
    public enum Destination {
        /** Shown in the chat only, never run. */
        CHAT,
        /** Run in the live engine. */
        ENGINE,
        /** Put in the code window for the user to run. */
        CODE_WINDOW
    }

    /** What kind of program was written, which decides how far the sandbox can check it. */
    public enum Flavour {
        /** Uses the FXGL game engine, which a headless sandbox cannot run. */
        FXGL,
        /** Anything else. */
        PLAIN
    }

    /** The language primer beside ChatModel, so the write and reply steps see the same language. */
    private static final String PRIMER = loadPrimer();

    private static final Pattern WORD = Pattern.compile("[A-Za-z]+");
    private static final Pattern ENGINE_WORDS = Pattern.compile("\\bengine\\b");
    private static final Pattern WINDOW_WORDS = Pattern.compile("\\bcode window\\b|\\beditor\\b");
    private static final Pattern RUN_WORDS = Pattern.compile("\\brun\\b|\\bexecute\\b");
    private static final Pattern FXGL_USE = Pattern.compile("\\binclude\\s+fxgl\\b|\\bfxgl\\s*\\.");

    private HoganPrompts() {
    }

    /** The routing prompt: the model is to answer with one word naming an {@link Intent}. */
    public static String routePrompt(String request) {
        return "Classify the request below. Answer with exactly one word:\n"
                + "SEARCH - the user wants the documentation of a class, function or topic;\n"
                + "WRITE - the user wants code or a program written, changed or run;\n"
                + "ANSWER - anything else (a question, an explanation, a greeting).\n\n"
                + "Request: " + request + "\n\nOne word:";
    }

    /**
     * Reads the router's reply: its first word, in any case and with any punctuation around it.
     *
     * @return the intent, or empty when the first word names none.
     */
    public static Optional<Intent> parseRoute(String reply) {
        if (reply == null) return Optional.empty();
        Matcher m = WORD.matcher(reply);
        if (!m.find()) return Optional.empty();
        String word = m.group().toUpperCase(Locale.ROOT);
        for (Intent intent : Intent.values()) {
            if (intent.name().equals(word)) return Optional.of(intent);
        }
        return Optional.empty();
    }

    /** The prompt for an answer in words. */
    public static String replyPrompt(String request) {
        return PRIMER + "Answer the question below about Zenvenex or AGR in a few plain sentences. Add a short "
                + "fenced code example only when it helps.\n\nQuestion: " + request;
    }

    /**
     * Where the program for a request goes, from the request's own words, before any model call:
     * a named place wins ("engine" gives ENGINE, "code window" or "editor" gives CODE_WINDOW), then
     * the verbs "run" or "execute" give ENGINE; anything else stays in the CHAT.
     */
    public static Destination destinationOf(String request) {
        String text = request == null ? "" : request.toLowerCase(Locale.ROOT);
        if (ENGINE_WORDS.matcher(text).find()) return Destination.ENGINE;
        if (WINDOW_WORDS.matcher(text).find()) return Destination.CODE_WINDOW;
        if (RUN_WORDS.matcher(text).find()) return Destination.ENGINE;
        return Destination.CHAT;
    }

    /** The prompt for writing a program: the primer, the script-mode rules, then the request. */
    public static String writePrompt(String request) {
        return PRIMER + "Write a Zenvenex program for the request below. It runs in AGR's REPL in script mode: "
                + "plain top-level statements, evaluated top to bottom. No main method, no 'this.' outside a "
                + "class, no fx.fxApp, show() or fx.shutdown(); a JavaFX control is shown by adding it to "
                + "agr.getPane(). Put the whole program in ONE fenced code block, then at most two sentences.\n\n"
                + "Request: " + request;
    }

    /**
     * The body of the first fenced block of a reply, without its fence lines and language tag. A
     * block the reply never closes (it was cut off) runs to the end of the reply.
     *
     * @return the body, or empty when there is no block or it is blank.
     */
    public static Optional<String> firstCodeBlock(String reply) {
        if (reply == null) return Optional.empty();
        int open = reply.indexOf("```");
        if (open < 0) return Optional.empty();
        int bodyStart = reply.indexOf('\n', open);
        if (bodyStart < 0) return Optional.empty();
        int close = reply.indexOf("```", bodyStart + 1);
        String body = close < 0 ? reply.substring(bodyStart + 1) : reply.substring(bodyStart + 1, close);
        // The newline before the closing fence separates, it is not part of the program.
        if (body.endsWith("\n")) body = body.substring(0, body.length() - 1);
        return body.isBlank() ? Optional.empty() : Optional.of(body);
    }

    /** FXGL when the program includes an fxgl module or calls {@code fxgl.}; else PLAIN. */
    public static Flavour flavourOfProgram(String program) {
        return program != null && FXGL_USE.matcher(program).find() ? Flavour.FXGL : Flavour.PLAIN;
    }

    private static String loadPrimer() {
        try (InputStream in = HoganPrompts.class.getResourceAsStream("zenvenex-primer.md")) {
            // Without the primer the prompts still work; the model just knows less of the language.
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8) + "\n\n";
        } catch (IOException e) {
            return "";
        }
    }
}
