/*
 * Runs ModelDownloader against a local JDK HttpServer that serves a fixed 3 MiB random model, once
 * at full speed and once stalling halfway. The tests check progress and the SHA-256 check on a
 * good download, and that a checksum mismatch or a cancel leaves neither the model file nor its
 * .part file. They also check that ModelRegistry reads a registry file named by a system property
 * in place of its empty bundled list. serve starts a fresh server for each test, and stop releases
 * any stalled handler before shutting the server down.
 */
package com.jalsalix.agr.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.OkHttpClient;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelDownloaderTest {

    /** Three buffers' worth past the progress step, so progress is reported more than once. */
    private static final byte[] MODEL = new byte[3 << 20];
    private static final String SHA;

    static {
        // A fixed seed makes the bytes, and so SHA, the same on every run; 3 << 20 is 3,145,728
        // bytes.
        new Random(7).nextBytes(MODEL);
        SHA = sha(MODEL);
    }

    private HttpServer server;
    /** Held by the /slow handler after its first half, so a cancel lands mid-transfer. */
    private final CountDownLatch release = new CountDownLatch(1);

    @TempDir
    Path dir;

    @BeforeEach
    void serve() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back from the running server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/m.gguf", ex -> {
            ex.sendResponseHeaders(200, MODEL.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(MODEL);
            }
        });
        server.createContext("/slow.gguf", ex -> {
            ex.sendResponseHeaders(200, MODEL.length);
            try (OutputStream out = ex.getResponseBody()) {
                // Sends the first 1,572,864 bytes and flushes them so the client sees progress,
                // then waits up to 10 seconds before sending the rest.
                out.write(MODEL, 0, MODEL.length / 2);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(MODEL, MODEL.length / 2, MODEL.length / 2);
            } catch (Exception closedByCancel) {
                // The client went away, as the cancel test wants.
            }
        });
        server.start();
    }

    @AfterEach
    void stop() {
        // Counting down first wakes a handler still stalled on release, so no handler thread stays
        // blocked for its full 10 seconds.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    void downloadsWithProgressAndChecksIntegrity() throws Exception {
        ModelStore store = new ModelStore(dir.resolve("models"));
        ModelEntry entry = new ModelEntry("Tiny model", "test", MODEL.length, SHA, url("/m.gguf"));
        AtomicLong reports = new AtomicLong();
        AtomicLong last = new AtomicLong();
        ModelDownloader.Outcome outcome = new ModelDownloader(new OkHttpClient(), store)
                .download(entry, entry.downloadUrl(), (read, total) -> {
                    reports.incrementAndGet();
                    last.set(read);
                    assertEquals(MODEL.length, total);
                });
        assertTrue(outcome.isOk(), outcome.getMessage());
        assertEquals(MODEL.length, last.get());
        // The last read count must equal the full size, and the 3 MiB transfer must have produced
        // at least three reports.
        assertTrue(reports.get() >= 3);
        Path file = store.fileFor(entry);
        // The store names the file after the entry, with the space in "Tiny model" turned into a
        // hyphen, and the listing shows that no other file, such as a .part, is left beside it.
        assertEquals(dir.resolve("models/Tiny-model.gguf"), file);
        assertArrayEquals(MODEL, Files.readAllBytes(file));
        assertEquals(List.of(file), Files.list(file.getParent()).toList());
        assertTrue(store.isIntact(entry));
    }

    @Test
    void checksumMismatchLeavesNoFile() {
        ModelStore store = new ModelStore(dir);
        // The expected checksum differs from the served bytes' digest, so the outcome is MISMATCH
        // and its message includes the real digest.
        ModelEntry entry = new ModelEntry("bad", "", MODEL.length, "00".repeat(32), url("/m.gguf"));
        ModelDownloader.Outcome outcome = new ModelDownloader(new OkHttpClient(), store)
                .download(entry, entry.downloadUrl(), (read, total) -> { });
        assertEquals(ModelDownloader.Result.MISMATCH, outcome.getResult());
        assertTrue(outcome.getMessage().contains(SHA));
        assertFalse(store.isDownloaded(entry));
        assertFalse(Files.exists(dir.resolve("bad.gguf.part")));
    }

    @Test
    void cancelStopsTheTransfer() {
        ModelStore store = new ModelStore(dir);
        ModelEntry entry = new ModelEntry("slow", "", MODEL.length, SHA, url("/slow.gguf"));
        ModelDownloader downloader = new ModelDownloader(new OkHttpClient(), store);
        // The progress callback cancels on its first report; the outcome must be CANCELLED and the
        // partial file must be gone.
        ModelDownloader.Outcome outcome = downloader.download(entry, entry.downloadUrl(), (read, total) -> downloader.cancel());
        assertEquals(ModelDownloader.Result.CANCELLED, outcome.getResult());
        assertFalse(store.isDownloaded(entry));
        assertFalse(Files.exists(dir.resolve("slow.gguf.part")));
    }

    @Test
    void registryFileNamedByThePropertyReplacesTheEmptyBundledOne() throws Exception {
        // Without the property the bundled registry has no entries. With it, the entry lacking a
        // url is dropped, leaving one entry whose size and url come from the file.
        assertTrue(ModelRegistry.bundled().isEmpty());
        Path file = dir.resolve("models.json");
        Files.writeString(file, "[{\"name\": \"Tiny\", \"description\": \"d\", \"bytes\": 12, \"sha256\": \"ab\", \"url\": \"http://127.0.0.1:1/t.gguf\"},"
                + " {\"name\": \"no url\", \"sha256\": \"ab\"}]");
        System.setProperty(ModelRegistry.PROPERTY, file.toString());
        try {
            List<ModelEntry> entries = new java.util.ArrayList<>();
            ModelRegistry.bundled().entries().forEach(entries::add);
            assertEquals(1, entries.size());
            assertEquals(12, entries.get(0).getBytes());
            assertEquals("http://127.0.0.1:1/t.gguf", entries.get(0).downloadUrl());
        } finally {
            // Clearing the property in finally keeps later tests seeing the empty bundled
            // registry.
            System.clearProperty(ModelRegistry.PROPERTY);
        }
    }

    private static String sha(byte[] data) {
        try {
            // Returns the SHA-256 digest as lowercase hex, wrapping any checked exception from the
            // digest lookup.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
