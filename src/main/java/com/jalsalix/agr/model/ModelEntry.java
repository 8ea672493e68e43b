package com.jalsalix.agr.model;

/**
 * One downloadable model of the registry: what it is called and described as, its exact size and
 * SHA-256, and where it is downloaded from.
 */
public final class ModelEntry {

    private final String name;
    private final String description;
    private final long bytes;
    private final String sha256;
    private final String downloadUrl;

    /**
     * @param sha256 the file's SHA-256 in hex; compared without regard to case.
     */
    public ModelEntry(String name, String description, long bytes, String sha256, String downloadUrl) {
        this.name = name;
        this.description = description;
        this.bytes = bytes;
        this.sha256 = sha256;
        this.downloadUrl = downloadUrl;
    }

    /** The name shown in the dialog, which also names the file in the store. */
    public String getName() {
        return name;
    }

    /** One line on what the model is. */
    public String getDescription() {
        return description;
    }

    /** The file's size in bytes. */
    public long getBytes() {
        return bytes;
    }

    /** The file's SHA-256 in hex. */
    public String getSha256() {
        return sha256;
    }

    /** Where the file is downloaded from. */
    public String downloadUrl() {
        return downloadUrl;
    }
}
