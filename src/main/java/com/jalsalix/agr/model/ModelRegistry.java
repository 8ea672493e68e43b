package com.jalsalix.agr.model;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * The models Hogan offers for download, read from a JSON array of objects with {@code name},
 * {@code description}, {@code bytes}, {@code sha256} and {@code url}.
 * <p>
 * The bundled list ({@code models.json} beside this class) is empty: the project lists no model
 * whose size and checksum it cannot state. The system property {@value #PROPERTY} names another
 * registry file to read instead, for example {@code -Dagr.modelRegistry=/path/to/models.json}.
 * </p>
 */
public final class ModelRegistry {

    /** System property naming a registry file that replaces the bundled one. */
    public static final String PROPERTY = "agr.modelRegistry";

    private final List<ModelEntry> entries;

    private ModelRegistry(List<ModelEntry> entries) {
        this.entries = entries;
    }

    /**
     * The registry file named by {@value #PROPERTY}, else the bundled one. A file that cannot be
     * read or parsed gives an empty registry, which the dialog shows as "no models listed".
     */
    public static ModelRegistry bundled() {
        String file = System.getProperty(PROPERTY);
        try (InputStream in = file == null || file.isBlank()
                ? ModelRegistry.class.getResourceAsStream("models.json")
                : Files.newInputStream(Path.of(file))) {
            if (in == null) return new ModelRegistry(List.of());
            return new ModelRegistry(parse(new InputStreamReader(in, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return new ModelRegistry(List.of());
        }
    }

    /** Whether no model is listed, in which case the dialog offers only Browse. */
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** The listed models, in file order. */
    public Iterable<ModelEntry> entries() {
        return entries;
    }

    private static List<ModelEntry> parse(Reader in) throws Exception {
        List<ModelEntry> out = new ArrayList<>();
        for (Object o : (JSONArray) new JSONParser().parse(in)) {
            JSONObject m = (JSONObject) o;
            // An entry without a name, URL or checksum cannot be listed, fetched and checked, so it is left out.
            if (m.get("name") == null || m.get("url") == null || m.get("sha256") == null) continue;
            Object bytes = m.get("bytes");
            Object description = m.get("description");
            out.add(new ModelEntry(m.get("name").toString(), description == null ? "" : description.toString(),
                    bytes instanceof Number n ? n.longValue() : -1, m.get("sha256").toString(), m.get("url").toString()));
        }
        return out;
    }
}
