package com.jalsalix.agr.ui.help;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the documentation lives: the {@code docs/html} pages the window shows and their
 * {@code docs/md} Markdown sources, which the search index reads.
 */
public final class DocPaths {

	private final Path markdownDir;
	private final Path htmlDir;

	private DocPaths(Path htmlDir) {
		this.htmlDir = htmlDir.toAbsolutePath().normalize();
		this.markdownDir = this.htmlDir.resolveSibling("md");
	}

	/**
	 * Finds the documentation. A set {@code docsPath} names the {@code docs/html} directory and is
	 * used as it is; otherwise the first {@code docs/html} found beside the install (the jar's
	 * directory, then its parent) or in the working directory wins. When none exists the
	 * working directory's {@code docs/html} is kept, and {@link #isLocal()} is false.
	 *
	 * @param docsPathOrNull The configured {@code docs/html} directory, or null.
	 * @return The resolved paths; never null.
	 */
	public static DocPaths resolve(String docsPathOrNull) {
		if (docsPathOrNull != null && !docsPathOrNull.isBlank()) {
			return new DocPaths(Path.of(docsPathOrNull));
		}
		Path fallback = Path.of("docs", "html");
		for (Path candidate : candidates()) {
			if (Files.isDirectory(candidate)) return new DocPaths(candidate);
		}
		return new DocPaths(fallback);
	}

	/** The docs/html directories to look in, in order: beside the install, then the working directory. */
	private static List<Path> candidates() {
		List<Path> out = new ArrayList<>();
		try {
			// Like ZenvenexLang.getAssemblyPath(): the code source's parent is the jar's directory
			// (or target/ when running from target/classes).
			Path install = Path.of(DocPaths.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
			if (install != null) {
				out.add(install.resolve("docs").resolve("html"));
				if (install.getParent() != null) out.add(install.getParent().resolve("docs").resolve("html"));
			}
		} catch (Exception ignored) {
			// No code source (e.g. an unusual class loader): only the working directory is tried.
		}
		out.add(Path.of("docs", "html"));
		return out;
	}

	/** The directory of the Markdown sources ({@code docs/md}). */
	public Path markdownDir() {
		return this.markdownDir;
	}

	/** The directory of the HTML pages ({@code docs/html}). */
	public Path htmlDir() {
		return this.htmlDir;
	}

	/** True when the HTML directory exists, so pages and search can be served locally. */
	public boolean isLocal() {
		return Files.isDirectory(this.htmlDir);
	}

	/**
	 * The URL of a page.
	 *
	 * @param htmlRel The page's path relative to the HTML directory, e.g. {@code agr.md.html}.
	 * @return A {@code file:} URL; it points at a missing file when the docs are not local.
	 */
	public String pageUrl(String htmlRel) {
		return this.htmlDir.resolve(htmlRel).toUri().toString();
	}

	/** The URL of the documentation's index page. */
	public String indexUrl() {
		return pageUrl("index.html");
	}
}
