package com.jalsalix.agr.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads one registry model into the {@link ModelStore}. The bytes go to a {@code .part} file
 * beside the target, hashed as they arrive; only a file of the listed size and SHA-256 is moved
 * into place, so the target is never a partial or damaged download.
 */
public final class ModelDownloader {

    /** How a download ended. */
    public enum Result {
        /** The file is in place and matches its size and checksum. */
        OK,
        /** {@link #cancel()} stopped it. */
        CANCELLED,
        /** The server or the network failed, or the file could not be written. */
        FAILED,
        /** The bytes arrived but their size or SHA-256 is not the registry's. */
        MISMATCH
    }

    /** A download's result with a message for the user. */
    public static final class Outcome {
        private final Result result;
        private final String message;

        private Outcome(Result result, String message) {
            this.result = result;
            this.message = message;
        }

        /** Whether the file is in place and checked. */
        public boolean isOk() {
            return result == Result.OK;
        }

        /** How the download ended. */
        public Result getResult() {
            return result;
        }

        /** What happened, in a sentence for the user. */
        public String getMessage() {
            return message;
        }
    }

    /** Progress of a transfer, on the downloading thread. */
    @FunctionalInterface
    public interface Progress {
        /**
         * @param read  bytes received so far.
         * @param total the expected size, or 0 or less when unknown.
         */
        void update(long read, long total);
    }

    /** Progress is reported at most once per this many bytes (and at the end), not per buffer. */
    private static final long REPORT_EVERY = 1 << 20;

    private final OkHttpClient http;
    private final ModelStore store;
    private volatile boolean cancelled;
    private volatile Call call;

    /** One downloader per download, so {@link #cancel()} reaches exactly that one. */
    public ModelDownloader(OkHttpClient http, ModelStore store) {
        this.http = http;
        this.store = store;
    }

    /**
     * Downloads an entry, blocking until it is done, failed or cancelled.
     *
     * @param url      where to fetch it from, normally {@code entry.downloadUrl()}.
     * @param progress receives the bytes read and the expected total.
     */
    public Outcome download(ModelEntry entry, String url, Progress progress) {
        Path target = store.fileFor(entry);
        Path part = target.resolveSibling(target.getFileName() + ".part");
        try {
            Files.createDirectories(target.getParent());
            Call c = http.newCall(new Request.Builder().url(url).build());
            call = c;
            // A cancel that came before the call existed had nothing to cancel yet.
            if (cancelled) return cancelledOutcome(part);
            MessageDigest digest = ModelStore.newDigest();
            long read = 0;
            try (Response response = c.execute()) {
                if (!response.isSuccessful()) {
                    return new Outcome(Result.FAILED, "The server answered " + response.code() + " for " + url + ".");
                }
                ResponseBody body = response.body();
                long total = body.contentLength() > 0 ? body.contentLength() : entry.getBytes();
                try (InputStream in = body.byteStream(); OutputStream out = Files.newOutputStream(part)) {
                    byte[] buffer = new byte[1 << 16];
                    long reported = 0;
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                        digest.update(buffer, 0, n);
                        read += n;
                        if (read - reported >= REPORT_EVERY) {
                            progress.update(read, total);
                            reported = read;
                        }
                    }
                    progress.update(read, total);
                }
            }
            if (entry.getBytes() >= 0 && read != entry.getBytes()) {
                Files.deleteIfExists(part);
                return new Outcome(Result.MISMATCH, "The download has " + read + " bytes, but the registry lists "
                        + entry.getBytes() + ". It was discarded.");
            }
            String sha = HexFormat.of().formatHex(digest.digest());
            if (!sha.equalsIgnoreCase(entry.getSha256())) {
                Files.deleteIfExists(part);
                return new Outcome(Result.MISMATCH, "The download does not match its checksum (SHA-256 " + sha
                        + ", the registry lists " + entry.getSha256() + "). It was discarded.");
            }
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return new Outcome(Result.OK, "Downloaded " + entry.getName() + ".");
        } catch (IOException | RuntimeException e) {
            // Cancelling the call makes the read in progress fail; that is the cancel, not an error.
            if (cancelled) return cancelledOutcome(part);
            deleteQuietly(part);
            return new Outcome(Result.FAILED, "The download of " + entry.getName() + " failed: " + e.getMessage());
        }
    }

    /** Stops the download in progress (or the next one to start on this instance). */
    public void cancel() {
        cancelled = true;
        Call c = call;
        if (c != null) c.cancel();
    }

    /** A size for people, for example "4.2 MB" (1 MB = 1,048,576 bytes); "? MB" when unknown. */
    public static String megabytes(long bytes) {
        return bytes < 0 ? "? MB" : String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }

    private static Outcome cancelledOutcome(Path part) {
        deleteQuietly(part);
        return new Outcome(Result.CANCELLED, "The download was cancelled.");
    }

    private static void deleteQuietly(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
            // A stale .part file is overwritten by the next download.
        }
    }
}
