/*
 * Tests the documentation helpers on files written to temp directories. DocSearchIndex builds in
 * the background and answers paged searches, DocPaths maps an html directory to its markdown
 * sibling and page URLs, DocGuides reads guide lists from JSON, and DocTheme turns a stylesheet's
 * root rule into page CSS. searchMore continues from an earlier Page, so paging needs that earlier
 * result.
 */
package com.jalsalix.agr.ui.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocSearchIndexTest {

    @Test
    void searchFindsPageWithSnippetAndPages(@TempDir Path dir) throws Exception {
        Path md = dir.resolve("docs/md");
        Files.createDirectories(md.resolve("sub"));
        // The heading becomes the hit name, and the line that holds the matched word becomes the
        // snippet.
        Files.writeString(md.resolve("scratch.md"), "# The Scratchpad\n\nKeep notes here.\nThe scratchpad saves to scratchpad.aus.\n");
        Files.writeString(md.resolve("net.md"), "# Networks\n\nJoin the wi-fi first.\n");
        // Seven pages share the word "widget", so a page size of five splits them into five and
        // two.
        for (int i = 0; i < 7; i++) {
            Files.writeString(md.resolve("sub/page" + i + ".md"), "# Page " + i + "\n\nA widget page.\n");
        }
        DocSearchIndex index = new DocSearchIndex(md, dir.resolve("docs/html"), dir.resolve("index"));
        // The index is not ready before buildAsync, and the latch is counted down when the build
        // ends.
        assertFalse(index.isReady());
        CountDownLatch done = new CountDownLatch(1);
        index.buildAsync(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertEquals("ready", index.state());

        // A word typed so far matches as a prefix too.
        List<DocSearchIndex.Hit> hits = index.searchFirst("scratchp", 25).hits();
        // The prefix "scratchp" matches "scratchpad", which only scratch.md contains.
        assertEquals(1, hits.size());
        assertEquals("The Scratchpad", hits.get(0).name());
        // htmlPath is the markdown path relative to the markdown root, with .html appended.
        assertEquals("scratch.md.html", hits.get(0).htmlPath());
        // The snippet is the body line that contains the match, not the heading or the first line.
        assertEquals("The scratchpad saves to scratchpad.aus.", hits.get(0).snippet());

        DocSearchIndex.Page first = index.searchFirst("widget", 5);
        assertEquals(5, first.hits().size());
        // hasMore is true after five of the seven hits.
        assertTrue(first.hasMore());
        assertTrue(first.hits().get(0).htmlPath().startsWith("sub/page"));
        // The second page returns the remaining two hits and reports no more.
        DocSearchIndex.Page second = index.searchMore(first, 5);
        assertEquals(2, second.hits().size());
        assertFalse(second.hasMore());
        assertTrue(index.searchFirst("nothingmatches", 5).hits().isEmpty());
        // A hyphenated word is found by its joined form too.
        assertEquals("Networks", index.searchFirst("wifi", 5).hits().get(0).name());

        // After close, searches return no hits instead of throwing.
        index.close();
        assertTrue(index.searchFirst("widget", 5).hits().isEmpty());
    }

    @Test
    void missingMarkdownIsUnavailable(@TempDir Path dir) throws Exception {
        // The markdown directory does not exist, so the state is "unavailable" from construction
        // and stays so after a build.
        DocSearchIndex index = new DocSearchIndex(dir.resolve("md"), dir.resolve("html"), dir.resolve("index"));
        assertEquals("unavailable", index.state());
        CountDownLatch done = new CountDownLatch(1);
        index.buildAsync(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertEquals("unavailable", index.state());
        assertFalse(index.isReady());
    }

    @Test
    void docPathsUseTheGivenDirOrTheShippedDocs(@TempDir Path dir) throws Exception {
        // Given an html directory, the markdown directory is its md sibling and isLocal is false.
        DocPaths given = DocPaths.resolve(dir.resolve("docs/html").toString());
        assertEquals(dir.resolve("docs/md"), given.markdownDir());
        assertFalse(given.isLocal());
        // Page URLs are file URIs, so the space in the name is percent-encoded.
        assertEquals(dir.resolve("docs/html/a b.md.html").toUri().toString(), given.pageUrl("a b.md.html"));

        // Tests run from the project root, whose docs/ ships the Hogan guide linked from the chat.
        DocPaths shipped = DocPaths.resolve(null);
        assertTrue(shipped.isLocal());
        assertTrue(shipped.indexUrl().endsWith("/docs/html/index.html"));
        List<DocGuides.Guide> guides = DocGuides.load(shipped);
        assertTrue(guides.stream().anyMatch(g -> g.htmlPage().equals("agr-hogan-guide.md.html")));
        // Every listed guide must have its page as a regular file in the shipped html directory.
        for (DocGuides.Guide g : guides) {
            assertTrue(Files.isRegularFile(shipped.htmlDir().resolve(g.htmlPage())), g.htmlPage());
        }
    }

    @Test
    void guidesLoadFromJsonAndMissingFileIsEmpty(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("html"));
        Files.writeString(dir.resolve("html/g.json"),
                "[{\"name\":\"Hogan\",\"description\":\"The assistant\",\"htmlPage\":\"h.md.html\"},{\"name\":\"no page\"}]");
        DocPaths paths = DocPaths.resolve(dir.resolve("html").toString());
        assertEquals(List.of(new DocGuides.Guide("Hogan", "The assistant", "h.md.html")), DocGuides.load(paths, "g.json"));
        // This html directory has no default guide file, so load returns an empty list.
        assertTrue(DocGuides.load(paths).isEmpty());
    }

    @Test
    void themeColoursComeFromTheRootRule(@TempDir Path dir) throws Exception {
        Path css = dir.resolve("theme.css");
        // The root rule defines variables that refer to one another, one of them used before it is
        // defined, while the button rule must be ignored.
        Files.writeString(css, ".root { -agr-bg: #101820; -fx-base: derive(-agr-bg, 10%); -fx-text-base-color: -agr-ink;"
                + " -agr-ink: rgb(230, 230, 230); }\n.button { -fx-accent: red; }\n");
        String out = DocTheme.generateCss(css.toUri().toString());
        // -agr-bg becomes the page background, and -agr-ink, though defined after its use, becomes
        // the text colour.
        assertTrue(out.contains("background: #101820;"), out);
        assertTrue(out.contains("color: rgb(230, 230, 230);"), out);
        assertFalse(out.contains("red"), out);
        // A null or missing stylesheet gives empty CSS, not an exception.
        assertEquals("", DocTheme.generateCss(null));
        assertEquals("", DocTheme.generateCss(dir.resolve("missing.css").toUri().toString()));
    }
}
