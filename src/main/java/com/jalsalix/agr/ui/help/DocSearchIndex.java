package com.jalsalix.agr.ui.help;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Full-text search over the documentation's Markdown sources. {@link #buildAsync} indexes every
 * {@code *.md} under the Markdown directory with {@link DocAnalyzer} into the index directory;
 * a hit names the page {@code <name>.md.html} relative to the HTML directory.
 */
public final class DocSearchIndex {

	/** Builds in this process share one index directory, so they take turns instead of fighting over its write lock. */
	private static final Object BUILD_LOCK = new Object();

	private static final String NAME = "name";
	private static final String PATH = "path";
	private static final String BODY = "body";
	private static final int SNIPPET_LENGTH = 110;

	private final Path markdownDir;
	private final Path indexDir;
	private final Analyzer queryAnalyzer = DocAnalyzer.forSearching();

	private volatile String state;
	private volatile IndexSearcher searcher;
	private Directory directory;
	private DirectoryReader reader;
	private boolean closed;

	/**
	 * One search result.
	 *
	 * @param name     The page's title (its first heading, else its file name).
	 * @param htmlPath The page, relative to the HTML directory.
	 * @param snippet  The line where a query word occurs; never null, may be empty.
	 */
	public record Hit(String name, String htmlPath, String snippet) {
	}

	/** One page of results; it remembers its query so {@link #searchMore} can continue after it. */
	public static final class Page {
		private final List<Hit> hits;
		private final boolean hasMore;
		private final Query query;
		private final Set<String> words;
		private final ScoreDoc last;

		private Page(List<Hit> hits, boolean hasMore, Query query, Set<String> words, ScoreDoc last) {
			this.hits = hits;
			this.hasMore = hasMore;
			this.query = query;
			this.words = words;
			this.last = last;
		}

		/** The hits of this page, best first. */
		public List<Hit> hits() {
			return this.hits;
		}

		/** True when more hits follow this page. */
		public boolean hasMore() {
			return this.hasMore;
		}
	}

	/**
	 * Sets up an index; nothing is read or written until {@link #buildAsync}.
	 *
	 * @param markdownDir The Markdown sources.
	 * @param htmlDir     The HTML pages; hits are relative to it, so it is not read.
	 * @param indexDir    Where the Lucene index is written, e.g. {@code ~/.agr/doc-index}.
	 */
	public DocSearchIndex(Path markdownDir, Path htmlDir, Path indexDir) {
		this.markdownDir = markdownDir;
		this.indexDir = indexDir;
		this.state = Files.isDirectory(markdownDir) ? "not built" : "unavailable";
	}

	/**
	 * Rebuilds the index on a daemon thread, then opens it for searching.
	 *
	 * @param onDoneOrNull Run on that thread when the build has finished or failed.
	 */
	public void buildAsync(Runnable onDoneOrNull) {
		this.state = "building";
		Thread t = new Thread(() -> {
			try {
				build();
				this.state = "ready";
			} catch (Exception | LinkageError e) {
				this.state = "unavailable";
			}
			if (onDoneOrNull != null) onDoneOrNull.run();
		}, "agr-doc-index");
		t.setDaemon(true);
		t.start();
	}

	private void build() throws IOException {
		Directory dir;
		DirectoryReader r;
		synchronized (BUILD_LOCK) {
			Files.createDirectories(this.indexDir);
			dir = FSDirectory.open(this.indexDir);
			IndexWriterConfig cfg = new IndexWriterConfig(DocAnalyzer.forIndexing())
					.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
			try {
				try (IndexWriter writer = new IndexWriter(dir, cfg); Stream<Path> files = Files.walk(this.markdownDir)) {
					for (Path md : files.filter(p -> p.toString().endsWith(".md") && Files.isRegularFile(p)).sorted().toList()) {
						writer.addDocument(document(md));
					}
				}
				r = DirectoryReader.open(dir);
			} catch (IOException | RuntimeException e) {
				dir.close();
				throw e;
			}
		}
		synchronized (this) {
			this.directory = dir;
			this.reader = r;
			this.searcher = new IndexSearcher(r);
			// close() called during the build: release what was just opened.
			if (this.closed) close();
		}
	}

	private Document document(Path md) throws IOException {
		String text = Files.readString(md, StandardCharsets.UTF_8);
		String rel = this.markdownDir.relativize(md).toString().replace('\\', '/');
		String name = md.getFileName().toString().replaceFirst("\\.md$", "");
		for (String line : text.split("\n")) {
			if (line.startsWith("# ")) {
				name = line.substring(2).strip();
				break;
			}
		}
		Document doc = new Document();
		doc.add(new TextField(NAME, name, Field.Store.YES));
		doc.add(new StoredField(PATH, rel + ".html"));
		doc.add(new TextField(BODY, text, Field.Store.YES));
		return doc;
	}

	/** True once the index is built and open. */
	public boolean isReady() {
		return this.searcher != null;
	}

	/** Where the index stands: "not built", "building", "ready" or "unavailable". */
	public String state() {
		return this.state;
	}

	/** Closes the index; searches then find nothing. */
	public synchronized void close() {
		this.closed = true;
		this.searcher = null;
		try {
			if (this.reader != null) this.reader.close();
			if (this.directory != null) this.directory.close();
		} catch (IOException ignored) {
			// Nothing is left to do with an index being dropped.
		}
		this.reader = null;
		this.directory = null;
	}

	/**
	 * Searches the page titles and texts for any of the query's words; the last word also
	 * matches as a prefix, so results follow the user's typing.
	 *
	 * @param query    The text typed or asked.
	 * @param pageSize How many hits to return at most.
	 * @return The first page of hits; empty when the index is not ready.
	 */
	public Page searchFirst(String query, int pageSize) {
		Set<String> words = new LinkedHashSet<>();
		for (String w : query.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
			if (!w.isEmpty()) words.add(w);
		}
		BooleanQuery.Builder b = new BooleanQuery.Builder();
		for (String term : analyze(query)) {
			b.add(new BoostQuery(new TermQuery(new Term(NAME, term)), 2f), BooleanClause.Occur.SHOULD);
			b.add(new TermQuery(new Term(BODY, term)), BooleanClause.Occur.SHOULD);
		}
		String lastWord = words.stream().reduce((a, c) -> c).orElse("");
		if (lastWord.length() > 1 && Character.isLetterOrDigit(query.charAt(query.length() - 1))) {
			b.add(new PrefixQuery(new Term(BODY, lastWord)), BooleanClause.Occur.SHOULD);
		}
		return search(b.build(), words, null, pageSize);
	}

	/**
	 * The page after {@code prev}.
	 *
	 * @param prev     A page from {@link #searchFirst} or an earlier call.
	 * @param pageSize How many hits to return at most.
	 * @return The next page; empty when there is none.
	 */
	public Page searchMore(Page prev, int pageSize) {
		if (!prev.hasMore) return new Page(List.of(), false, prev.query, prev.words, prev.last);
		return search(prev.query, prev.words, prev.last, pageSize);
	}

	private Page search(Query query, Set<String> words, ScoreDoc after, int pageSize) {
		IndexSearcher s = this.searcher;
		if (s == null) return new Page(List.of(), false, query, words, after);
		try {
			// One hit more than asked tells whether another page follows.
			TopDocs top = after == null ? s.search(query, pageSize + 1) : s.searchAfter(after, query, pageSize + 1);
			int n = Math.min(pageSize, top.scoreDocs.length);
			StoredFields fields = s.storedFields();
			List<Hit> hits = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				Document d = fields.document(top.scoreDocs[i].doc);
				hits.add(new Hit(d.get(NAME), d.get(PATH), snippet(d.get(BODY), words)));
			}
			return new Page(hits, top.scoreDocs.length > pageSize, query, words, n > 0 ? top.scoreDocs[n - 1] : after);
		} catch (IOException | RuntimeException e) {
			// A closed or broken index answers with no hits rather than failing the caller.
			return new Page(List.of(), false, query, words, after);
		}
	}

	private List<String> analyze(String text) {
		List<String> out = new ArrayList<>();
		try (TokenStream ts = this.queryAnalyzer.tokenStream(BODY, text)) {
			CharTermAttribute term = ts.addAttribute(CharTermAttribute.class);
			ts.reset();
			while (ts.incrementToken()) {
				if (!out.contains(term.toString())) out.add(term.toString());
			}
			ts.end();
		} catch (IOException e) {
			// Analysing a String does not do I/O.
		}
		return out;
	}

	/**
	 * The text line where the longest query word starts a word (else the first text line),
	 * shortened around it. Longest first, because short words such as "do" or "on" say little.
	 */
	private static String snippet(String markdown, Set<String> words) {
		List<String> lines = new ArrayList<>();
		for (String raw : markdown.split("\n")) {
			if (raw.startsWith("#") || raw.startsWith("```")) continue;
			String line = raw.replaceAll("\\]\\([^)]*\\)", "]").replaceAll("[*`\\[\\]]", "").replace('|', ' ')
					.replaceFirst("^\\s*[->] ", "").replaceAll("\\s+", " ").strip();
			if (!line.isEmpty() && !line.matches("[-: ]+")) lines.add(line);
		}
		List<String> byLength = new ArrayList<>(words);
		byLength.sort((a, b) -> b.length() - a.length());
		for (String w : byLength) {
			if (w.length() < 2) break;
			Pattern start = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(w), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			for (String line : lines) {
				Matcher m = start.matcher(line);
				if (m.find()) return shorten(line, m.start());
			}
		}
		return lines.isEmpty() ? "" : shorten(lines.get(0), 0);
	}

	private static String shorten(String line, int at) {
		if (line.length() <= SNIPPET_LENGTH) return line;
		int from = Math.max(0, Math.min(at - 30, line.length() - SNIPPET_LENGTH));
		String cut = line.substring(from, from + SNIPPET_LENGTH);
		return (from > 0 ? "..." : "") + cut + (from + SNIPPET_LENGTH < line.length() ? "..." : "");
	}
}
