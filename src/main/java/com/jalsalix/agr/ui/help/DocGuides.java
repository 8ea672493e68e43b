package com.jalsalix.agr.ui.help;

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
 * The link lists on the documentation home page, read from JSON files in the HTML directory:
 * an array of objects with {@code name}, {@code description} and {@code htmlPage}.
 */
public final class DocGuides {

	/** The guides list's file name, in the HTML directory. */
	private static final String GUIDES_FILE = "agr-guides.json";

	/**
	 * One entry: a page and what it is about.
	 *
	 * @param name        The link text.
	 * @param description One line under the name.
	 * @param htmlPage    The page, relative to the HTML directory.
	 */
	public record Guide(String name, String description, String htmlPage) {
	}

	private DocGuides() {
	}

	/**
	 * Reads the guides list.
	 *
	 * @param paths Where the docs are.
	 * @return The guides; empty when the file is missing or unreadable.
	 */
	public static List<Guide> load(DocPaths paths) {
		return load(paths, GUIDES_FILE);
	}

	/**
	 * Reads a list file from the HTML directory. Entries without a page are skipped.
	 *
	 * @param paths    Where the docs are.
	 * @param fileName The file, e.g. {@code agr-articles.json}.
	 * @return The entries; empty when the file is missing or unreadable.
	 */
	public static List<Guide> load(DocPaths paths, String fileName) {
		Path file = paths.htmlDir().resolve(fileName);
		List<Guide> out = new ArrayList<>();
		if (!Files.isRegularFile(file)) return out;
		try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			for (Object o : (JSONArray) new JSONParser().parse(in)) {
				JSONObject g = (JSONObject) o;
				String page = str(g, "htmlPage");
				// DocWindow escapes name and description, so they must not be null.
				if (!page.isEmpty()) out.add(new Guide(str(g, "name"), str(g, "description"), page));
			}
		} catch (Exception e) {
			// A broken file only drops its section from the home page.
			return new ArrayList<>();
		}
		return out;
	}

	private static String str(JSONObject o, String key) {
		Object v = o.get(key);
		return v == null ? "" : v.toString();
	}
}
