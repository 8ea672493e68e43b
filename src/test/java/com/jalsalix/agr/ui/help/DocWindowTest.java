/*
 * Builds one DocWindow in @BeforeAll, wired with real Themes, KeyBindings and config, and runs
 * ordered tests against that same open window: the home page, the search field and its popup, a
 * theme change, and saving zoom and size. Each test depends on state the earlier ones left, such
 * as the built search index, the page on show and the theme in config. Every JavaFX access goes
 * through fx, which posts to the FX thread and waits, and loaded polls until a page has finished
 * loading before it runs script in it.
 */
package com.jalsalix.agr.ui.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsalix.agr.keys.KeyBindings;
import com.jalsalix.agr.store.AgrPaths;
import com.jalsalix.agr.store.Config;
import com.jalsalix.agr.ui.Themes;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The documentation window's jobs: a DocWindow wired as AgrApp wires it (real Themes, KeyBindings,
 * config and a WebView), on the docs shipped in the project root, with its home in a temp directory.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DocWindowTest {

    @TempDir
    static Path tmp;
    /**
     * The config the window reads and writes, and the tests check its theme, zoom and width.
     */
    static Config config = Config.empty();
    static Themes themes;
    static DocWindow window;
    static Stage docStage;
    static Scene parent;
    /**
     * Counts each call of the persist callback handed to the window.
     */
    static final AtomicInteger persisted = new AtomicInteger();

    @BeforeAll
    static void build() throws Exception {
        // Separate home and workspace directories under tmp, and the search index is built under
        // home.
        AgrPaths paths = new AgrPaths(tmp.resolve("home/.agr"), tmp.resolve("ws/.agr"));
        // An installed light theme that names only its base colour.
        Files.createDirectories(paths.themesDir().resolve("Light"));
        // The manifest names no stylesheet, yet cssUrl("Light") later resolves to this theme.css.
        Files.writeString(paths.themesDir().resolve("Light/theme.yaml"), "name: Light\n");
        Files.writeString(paths.themesDir().resolve("Light/theme.css"), ".root { -fx-base: #f0f0f0; -fx-accent: #aa2200; }");
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // Another test started the toolkit.
        }
        // Keeps the toolkit alive when the documentation stage is hidden as the last open window.
        Platform.setImplicitExit(false);
        themes = new Themes(paths);
        KeyBindings keys = new KeyBindings(paths);
        keys.init();
        fx(() -> {
            parent = new Scene(new StackPane(), 300, 200);
            // The parent scene carries the current theme's stylesheet, with the built-in theme
            // while config is empty.
            parent.getStylesheets().add(themes.cssUrl(config.getTheme()));
            // As AgrApp.showDocs builds it.
            window = new DocWindow(new Stage(), parent, config, paths, persisted::incrementAndGet,
                    () -> themes.cssUrl(config.getTheme()), () -> null, keys);
            // Another test class in this JVM may have left a documentation window open.
            List<Window> before = List.copyOf(Window.getWindows());
            window.show();
            // Picks the stage this show created by excluding every window that existed before it.
            docStage = (Stage) Window.getWindows().stream()
                    .filter(w -> !before.contains(w) && w instanceof Stage st && "AGR Documentation".equals(st.getTitle()))
                    .findFirst().orElseThrow();
            return null;
        });
    }

    /** Runs on the FX thread and waits for it. */
    static <T> T fx(Callable<T> c) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(c.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        // Waits at most 30 seconds, and an exception from the callable surfaces wrapped in
        // ExecutionException.
        return f.get(30, TimeUnit.SECONDS);
    }

    static Stage stage() {
        return docStage;
    }

    static WebEngine engine() {
        return ((WebView) stage().getScene().lookup(".web-view")).getEngine();
    }

    /** Waits until the page whose URL ends with {@code suffix} has loaded and returns {@code js} evaluated in it. */
    static Object loaded(String suffix, String js) throws Exception {
        // Tries 200 times at 50 ms intervals, about ten seconds, and reads the state and the
        // location together on the FX thread so both describe the same load.
        for (int i = 0; i < 200; i++) {
            Object r = fx(() -> {
                WebEngine e = engine();
                boolean done = e.getLoadWorker().getState() == Worker.State.SUCCEEDED && e.getLocation().endsWith(suffix);
                // null means not loaded yet, so a script that itself evaluates to null would be
                // polled until the error below.
                return done ? e.executeScript(js) : null;
            });
            if (r != null) return r;
            Thread.sleep(50);
        }
        throw new AssertionError("not loaded: " + suffix + ", at " + fx(() -> engine().getLocation()));
    }

    static void key(javafx.scene.Node target, KeyCode code, boolean ctrl) throws Exception {
        fx(() -> {
            // Only KEY_PRESSED is fired, with ctrl as the only possible modifier.
            target.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, ctrl, false, false));
            return null;
        });
    }

    @Test
    @Order(1)
    void homePageListsTheArticlesAndGuides() throws Exception {
        // The window opens on doc-home.html.
        String text = (String) loaded("doc-home.html", "document.body.innerText");
        for (String s : new String[] {"About AGR", "The Zenvenex language", "Standard modules", "Guides", "The Hogan guide"}) {
            assertTrue(text.contains(s), s + " in " + text);
        }
        // A link to the full index page must be present.
        assertTrue((Boolean) loaded("doc-home.html", "document.querySelector('a[href$=\"docs/html/index.html\"]') != null"));
        // The dark built-in theme gives the page light text on its background.
        assertTrue(((String) loaded("doc-home.html", "document.getElementById('agr-doc-theme').textContent")).contains("color: #d4d4d4"));
    }

    @Test
    @Order(2)
    @SuppressWarnings("unchecked")
    void searchListsHitsAndEnterOpensTheSelectedPage() throws Exception {
        // The search field is found by its style class.
        TextField field = fx(() -> (TextField) stage().getScene().lookup(".agr-doc-search"));
        // The prompt says so once the index in the temp home is built.
        for (int i = 0; i < 200 && !"search docs...".equals(fx(field::getPromptText)); i++) Thread.sleep(50);
        fx(() -> {
            // Setting the text runs the search, and the results show in a popup window found below
            // among the showing popups.
            field.setText("scratchpad");
            return null;
        });
        ListView<DocSearchIndex.Hit> list = fx(() -> Window.getWindows().stream().filter(w -> w instanceof PopupWindow && w.isShowing())
                .map(w -> (ListView<DocSearchIndex.Hit>) w.getScene().getRoot().lookup(".agr-doc-results"))
                .filter(l -> l != null).findFirst().orElse(null));
        assertNotNull(list);
        // The first hit is already selected.
        DocSearchIndex.Hit hit = fx(() -> list.getSelectionModel().getSelectedItem());
        assertEquals("agr.md.html", hit.htmlPath());
        assertTrue(hit.snippet().toLowerCase().contains("scratchpad"), hit.snippet());
        // A query with no hits leaves nothing for Enter to open.
        fx(() -> {
            field.setText("zzqxw");
            return null;
        });
        key(field, KeyCode.ENTER, false);
        // Allows half a second for any page load that Enter might start, after which the location
        // must still be the home page.
        Thread.sleep(500);
        assertTrue(fx(() -> engine().getLocation()).endsWith("doc-home.html"), fx(() -> engine().getLocation()));
        fx(() -> {
            field.setText("scratchpad");
            return null;
        });
        key(field, KeyCode.ENTER, false);
        // Enter opens the selected hit, and the page title confirms which page it is.
        assertEquals("AGR, the Zenvenex Graphical REPL", loaded("/docs/html/agr.md.html", "document.title"));
    }

    @Test
    @Order(3)
    void themeChangeRestylesTheOpenPage() throws Exception {
        fx(() -> {
            // As AgrApp.applyTheme does it.
            parent.getStylesheets().setAll(themes.cssUrl("Light"));
            // refreshTheme gets the stylesheet from the supplier built on config.getTheme(), so
            // the theme is set in config first.
            config.setTheme("Light");
            window.refreshTheme();
            return null;
        });
        String css = DocTheme.generateCss(themes.cssUrl("Light"));
        // The light base gives dark text, #1e1e1e, although the theme names no text colour.
        assertTrue(css.contains("background: #f0f0f0;") && css.contains("color: #1e1e1e;"), css);
        // The open page's agr-doc-theme element holds exactly the generated CSS.
        assertEquals(css, loaded("agr.md.html", "document.getElementById('agr-doc-theme').textContent"));
        // #f0f0f0 is 240 in each channel.
        assertEquals("rgb(240, 240, 240)", loaded("agr.md.html", "getComputedStyle(document.body).backgroundColor"));
    }

    @Test
    @Order(4)
    void chatLinkOpensTheHoganGuideAndZoomAndBoundsAreSaved() throws Exception {
        fx(() -> {
            window.showPage("agr-hogan-guide.md.html");
            return null;
        });
        assertEquals("The Hogan guide", loaded("agr-hogan-guide.md.html", "document.title"));
        // One Ctrl+= press on the WebView zooms to 1.1 and is stored in config straight away.
        key(fx(() -> stage().getScene().lookup(".web-view")), KeyCode.EQUALS, true);
        assertEquals(1.1, config.getDocWindowZoom(), 1e-9);
        fx(() -> {
            stage().setWidth(640);
            // Hiding the stage saves its width into config and calls the persist callback.
            stage().hide();
            return null;
        });
        assertEquals(640, config.getDocWindowWidth());
        assertTrue(persisted.get() > 0);
    }
}
