package com.jalsalix.agr.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The directory downloaded models live in (normally {@code ~/.agr/models}), one file per registry
 * entry.
 */
public final class ModelStore {

    /**
     * Files already found intact, keyed by path, size and modification time: the dialog asks on
     * the FX thread each time it lists its rows, and hashing a model of several GB takes seconds.
     */
    private static final Map<String, Boolean> INTACT = new ConcurrentHashMap<>();

    private final Path dir;

    /** @param dir the models directory; created by the first download. */
    public ModelStore(Path dir) {
        this.dir = dir;
    }

    /** The models directory. */
    public Path dir() {
        return dir;
    }

    /** The entry's file: its name reduced to letters, digits, dots, dashes and underscores, as a .gguf. */
    public Path fileFor(ModelEntry entry) {
        String base = entry.getName().replaceAll("[^A-Za-z0-9._-]+", "-");
        return dir.resolve(base.endsWith(".gguf") ? base : base + ".gguf");
    }

    /** Whether the entry's file is there, intact or not. */
    public boolean isDownloaded(ModelEntry entry) {
        return Files.isRegularFile(fileFor(entry));
    }

    /** Whether the entry's file has the registry's size (when listed) and SHA-256. */
    public boolean isIntact(ModelEntry entry) {
        Path file = fileFor(entry);
        try {
            long size = Files.size(file);
            if (entry.getBytes() >= 0 && size != entry.getBytes()) return false;
            String key = file.toAbsolutePath() + "|" + size + "|" + Files.getLastModifiedTime(file).toMillis();
            if (INTACT.containsKey(key)) return true;
            boolean intact = entry.getSha256().equalsIgnoreCase(sha256(file));
            if (intact) INTACT.put(key, true);
            return intact;
        } catch (IOException e) {
            return false;
        }
    }

    /** Deletes the entry's file if it is there; a file that cannot be deleted is left as it is. */
    public void delete(ModelEntry entry) {
        try {
            Files.deleteIfExists(fileFor(entry));
        } catch (IOException ignored) {
            // The row then still shows the file, which tells the user it is there.
        }
    }

    /** Lowercase-hex SHA-256 of a file. */
    static String sha256(Path file) throws IOException {
        MessageDigest digest = newDigest();
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
