package com.jalsalix.agr.ui.help;

import com.jalsalix.agr.keys.AgrAction;
import com.jalsalix.agr.keys.KeyBindings;
import com.jalsalix.agr.store.AgrPaths;
import com.jalsalix.agr.store.Config;
import com.jalsalix.agr.ui.AgrWindowDecorations;
import com.jalsalix.zenvenex.stdlib.FxTitleBarButton;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Supplier;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * The AGR documentation browser: a separate window hosting a JavaFX {@link WebView}
 * that renders the HTML documentation.
 *
 * <p>It opens to a generated home page listing the articles and guides, and offers:</p>
 * <ul>
 *   <li><b>Guides</b>: one link card per guide, opening the matching page.</li>
 *   <li><b>Local full-text search</b>: a search box backed by {@link DocSearchIndex}
 *       that opens the matching page.</li>
 * </ul>
 *
 * <p>Styling comes from the bundled {@code doc-theme.css} user stylesheet plus a
 * theme-generated {@code <style>} block injected into every loaded page.</p>
 */
public final class DocWindow {

	private static final String HOME_RESOURCE = "/com/jalsalix/agr/ui/help/agr-home.html";
	private static final String THEME_RESOURCE = "/com/jalsalix/agr/ui/help/doc-theme.css";
	private static final String BANNER_RESOURCE = "/com/jalsalix/agr/ui/help/agr-home-banner.png";

	/** Ctrl/Cmd+F brings up the find bar. */
	private static final KeyCombination FIND_KEY = KeyCombination.valueOf("Shortcut+F");

	/** Number of search results fetched per page; more load on scroll. */
	private static final int PAGE_SIZE = 25;

	/** Load the next page of results once a rendered row is this close to the end. */
	private static final int LOAD_LOOKAHEAD = 5;

	private static final double ZOOM_MIN = 0.5;
	private static final double ZOOM_MAX = 3.0;
	private static final double ZOOM_STEP = 0.1;

	private final Stage owner;
	private final Scene parentScene;
	private final Config config;
	private final AgrPaths paths;
	private final Runnable onPersistBounds;
	private final Supplier<String> activeThemeCss;
	/** The active theme's banner image bytes, or null to fall back to the default banner. */
	private final Supplier<byte[]> activeThemeBanner;
	private final KeyBindings keyBindings;

	private Stage stage;
	private WebView webView;
	private WebEngine engine;
	private DocPaths docPaths;
	private DocSearchIndex searchIndex;

	private String docCss;
	private String bannerSrc;
	private int bannerVersion = 0;

	/** Current zoom (font size) factor, applied to the WebView. */
	private double zoom = 1.0;
	private Label zoomLabel;
	private FadeTransition zoomFade;

	private static final int ICON_SIZE = 15;

	private Button backButton;
	private Button forwardButton;
	private TextField searchField;

	/** The live search-results dropdown, rendered as a popup over the window. */
	private final Popup searchPopup = new Popup();
	private final ListView<DocSearchIndex.Hit> resultsList = new ListView<>();

	/** The result page currently displayed; null when no search is active. */
	private DocSearchIndex.Page currentPage;
	/** Guards against issuing overlapping page fetches while one is in flight. */
	private boolean loadingMore = false;

	private HBox findBar;
	private TextField findField;

	public DocWindow(Stage owner, Scene parentScene, Config config, AgrPaths paths,
			Runnable onPersistBounds, Supplier<String> activeThemeCss,
			Supplier<byte[]> activeThemeBanner, KeyBindings keyBindings) {
		this.owner = owner;
		this.parentScene = parentScene;
		this.config = config;
		this.paths = paths;
		this.onPersistBounds = onPersistBounds;
		this.activeThemeCss = activeThemeCss;
		this.activeThemeBanner = activeThemeBanner;
		this.keyBindings = keyBindings;
	}

	/** Shows the window (creating it on first use), optionally loading a specific page. */
	public void showPage(String htmlRel) {
		show();
		if (htmlRel != null && !htmlRel.isBlank()) {
			engine.load(this.docPaths.pageUrl(htmlRel));
		}
	}

	/** Shows the window, bringing it to the front. */
	public void show() {
		// The window is built once and then reused. Hiding it keeps the stage and its browse
		// history.
		if (this.stage == null) {
			build();
		}
		if (!this.stage.isShowing()) {
			this.stage.show();
		}
		this.stage.toFront();
		this.stage.requestFocus();
	}

	private void build() {
		this.docPaths = DocPaths.resolve(this.config.getDocsPath());
		this.bannerSrc = extractBanner();

		this.webView = new WebView();
		this.engine = this.webView.getEngine();

		// Zoom scales the whole page at the WebView level (font-size key bindings and
		// Shortcut+scroll); the factor is kept in the config.
		this.zoom = clampZoom(this.config.getDocWindowZoom());
		this.webView.setZoom(this.zoom);
		this.webView.addEventFilter(ScrollEvent.SCROLL, e -> {
			if (e.isShortcutDown() && e.getDeltaY() != 0) {
				zoomBy(e.getDeltaY() > 0 ? 1 : -1);
				e.consume();
			}
		});

		// The bundled doc-theme.css is attached as the user stylesheet; the
		// theme-generated CSS is injected into every page once it has loaded.
		URL theme = DocWindow.class.getResource(THEME_RESOURCE);
		if (theme != null) {
			this.engine.setUserStyleSheetLocation(theme.toExternalForm());
		}
		this.docCss = DocTheme.generateCss(this.activeThemeCss.get());
		// The listener is registered before loadHome() so the very first page also gets the theme
		// CSS.
		this.engine.getLoadWorker().stateProperty().addListener((o, was, state) -> {
			if (state == Worker.State.SUCCEEDED) {
				injectDocCss();
			}
		});

		BorderPane rootPane = new BorderPane();
		// The toolbar is built before wireHistory() and startSearchIndex() because both use the
		// buttons and search field it creates.
		rootPane.setTop(new VBox(buildToolbar(), buildFindBar()));
		rootPane.setCenter(buildWebArea(this.webView));

		this.stage = new Stage();
		Parent decorated = AgrWindowDecorations.decorate(this.stage, "AGR Documentation", rootPane, true,
				List.of(FxTitleBarButton.MINIMIZE, FxTitleBarButton.MAXIMIZE, FxTitleBarButton.CLOSE),
				this.stage::hide);
		Scene scene = new Scene(decorated, this.config.getDocWindowWidth(), this.config.getDocWindowHeight());
		scene.getStylesheets().setAll(this.parentScene.getStylesheets());
		// Capture-phase so the find shortcut fires even while the WebView has focus.
		scene.addEventFilter(KeyEvent.KEY_PRESSED, this::onSceneKey);

		this.stage.setTitle("AGR Documentation");
		this.stage.setScene(scene);

		placeWindow();

		this.stage.setOnHidden(e -> recordBounds());

		buildResultsPopup();

		wireHistory();
		loadHome();
		startSearchIndex();
	}

	/**
	 * Re-applies theme-driven styling (window CSS, inline doc theme, and the
	 * home-page banner) when the active theme changes while the documentation is
	 * open. Reloads the home page if it is showing so the new banner appears
	 * immediately; a page the reader is viewing keeps its current banner.
	 */
	public void refreshTheme() {
		// Does nothing until the window has been built.
		if (this.stage == null || this.stage.getScene() == null) return;
		this.stage.getScene().getStylesheets().setAll(this.parentScene.getStylesheets());
		this.docCss = DocTheme.generateCss(this.activeThemeCss.get());
		injectDocCss();
		this.bannerSrc = extractBanner();
		// Only re-render the home page if it is what the user is currently viewing —
		// otherwise leave the page they are reading (and its nav) untouched.
		if (isHomeShowing()) loadHome();
	}

	/** True when the loaded document is the docs home page. */
	private boolean isHomeShowing() {
		String loc = this.engine != null ? this.engine.getLocation() : null;
		return loc != null && loc.endsWith("doc-home.html");
	}

	/** Pushes the generated doc theme CSS into the currently loaded page. */
	private void injectDocCss() {
		if (this.docCss == null || this.docCss.isBlank()) return;
		String b64 = java.util.Base64.getEncoder()
				.encodeToString(this.docCss.getBytes(StandardCharsets.UTF_8));
		// The CSS travels as the Base64 of its UTF-8 bytes, decoded as UTF-8 again on the page, so
		// quotes, backslashes or newlines in it cannot end the JavaScript string literal early.
		// Reusing the element with id agr-doc-theme means repeated injection replaces the theme
		// rather than stacking style blocks.
		String js =
				"(function(){var id='agr-doc-theme';var el=document.getElementById(id);" +
				"if(!el){el=document.createElement('style');el.id=id;document.head.appendChild(el);}" +
				"el.textContent=new TextDecoder().decode(Uint8Array.from(atob('" + b64 + "'),function(c){return c.charCodeAt(0);}));})();";
		try {
			this.engine.executeScript(js);
		} catch (Exception ignored) { /* page not ready yet */ }
	}

	// Toolbar (back / forward / home / reload / search)

	private HBox buildToolbar() {
		this.backButton = toolButton(FontAwesomeIcon.CHEVRON_LEFT, "Back", () -> navigateHistory(-1));
		this.forwardButton = toolButton(FontAwesomeIcon.CHEVRON_RIGHT, "Forward", () -> navigateHistory(1));
		Button homeButton = toolButton(FontAwesomeIcon.HOME, "Home", this::loadHome);
		Button reloadButton = toolButton(FontAwesomeIcon.REFRESH, "Reload", () -> this.engine.reload());

		this.searchField = new TextField();
		this.searchField.setPromptText("search docs...");
		this.searchField.getStyleClass().add("agr-doc-search");
		HBox.setHgrow(this.searchField, Priority.ALWAYS);
		this.searchField.textProperty().addListener((o, ov, nv) -> runSearch(nv));
		this.searchField.setOnAction(e -> openSelectedResult());
		// Arrow-key navigation while focus stays in the search field.
		this.searchField.addEventFilter(KeyEvent.KEY_PRESSED, this::onSearchKey);

		HBox bar = new HBox(6, this.backButton, this.forwardButton, homeButton, reloadButton, this.searchField);
		bar.getStyleClass().add("agr-doc-toolbar");
		return bar;
	}

	private Button toolButton(FontAwesomeIcon icon, String tip, Runnable action) {
		FontAwesomeIconView view = new FontAwesomeIconView(icon);
		view.setGlyphSize(ICON_SIZE);
		view.getStyleClass().add("agr-doc-icon");
		Button b = new Button();
		b.setGraphic(view);
		b.getStyleClass().add("agr-doc-button");
		b.setTooltip(new Tooltip(tip));
		b.setOnAction(e -> action.run());
		return b;
	}

	// Find-in-page bar (Ctrl+F)

	private HBox buildFindBar() {
		this.findField = new TextField();
		this.findField.setPromptText("find in page...");
		this.findField.getStyleClass().add("agr-doc-find-field");
		HBox.setHgrow(this.findField, Priority.ALWAYS);
		this.findField.setOnAction(e -> findInPage(this.findField.getText()));

		Button next = new Button("Next");
		next.getStyleClass().add("agr-doc-button");
		next.setOnAction(e -> findInPage(this.findField.getText()));

		Button close = new Button("x");
		close.getStyleClass().add("agr-doc-button");
		close.setOnAction(e -> hideFindBar());

		this.findBar = new HBox(6, this.findField, next, close);
		this.findBar.getStyleClass().add("agr-doc-find-bar");
		// Unmanaged as well as invisible, so the hidden bar takes up no layout space above the
		// page.
		this.findBar.setManaged(false);
		this.findBar.setVisible(false);
		return this.findBar;
	}

	/** Keeps the back/forward buttons enabled/disabled in step with the browse history. */
	private void wireHistory() {
		WebHistory history = this.engine.getHistory();
		history.currentIndexProperty().addListener((o, ov, nv) -> updateNavButtons());
		updateNavButtons();
	}

	private void navigateHistory(int offset) {
		WebHistory history = this.engine.getHistory();
		int target = history.getCurrentIndex() + offset;
		// The range check keeps history.go within the existing entries when a button is pressed at
		// either end.
		if (target >= 0 && target < history.getEntries().size()) {
			history.go(offset);
		}
	}

	private void updateNavButtons() {
		WebHistory history = this.engine.getHistory();
		int idx = history.getCurrentIndex();
		int size = history.getEntries().size();
		// Back is off at the first entry and forward is off at the last. An empty history disables
		// both.
		this.backButton.setDisable(idx <= 0);
		this.forwardButton.setDisable(idx >= size - 1);
	}

	// Home page

	/** Loads the generated home page from a file in the AGR home directory. */
	private void loadHome() {
		String html = readResource(HOME_RESOURCE);
		if (html == null) {
			// Used when the bundled home template is missing: a bare heading with no banner,
			// articles or guides.
			this.engine.loadContent("<h1>AGR Documentation</h1>");
			return;
		}
		// The banner marker is replaced before the body class, and the agr-has-banner class is
		// added only when an image was actually extracted.
		html = html.replace("<!--BANNER-->", bannerHtml(this.bannerSrc));
		if (this.bannerSrc != null) {
			html = html.replace("class=\"agr-doc-body\"", "class=\"agr-doc-body agr-has-banner\"");
		}
		html = html.replace("<!--ARTICLES-->", articlesHtml());
		html = html.replace("<!--GUIDES-->", guidesHtml());
		html = html.replace("{{DOCS_INDEX_URL}}", this.docPaths.indexUrl());
		html = html.replace("<!--NOTICE-->", homeNotice());
		try {
			// Written next to the extracted banner so its relative src resolves.
			Path homeFile = this.paths.home().resolve("doc-home.html");
			// The home page is written to disk so the relative banner src resolves against the AGR
			// home directory. isHomeShowing() recognises the home page by this same file name.
			Files.writeString(homeFile, html, StandardCharsets.UTF_8);
			this.engine.load(homeFile.toUri().toString());
		} catch (IOException e) {
			// Content loaded this way has no file location, so the relative banner src has nothing
			// to resolve against. isHomeShowing() also stays false for this page.
			this.engine.loadContent(html);
		}
	}

	/**
	 * Writes the banner PNG (theme-specific if available, else the bundled default)
	 * to the AGR home directory and returns the file name to reference via a
	 * relative {@code src} from doc-home.html, or null when no banner is available.
	 * A new version number is assigned on every write so regenerated pages
	 * cache-bust the image.
	 */
	private String extractBanner() {
		byte[] png = null;
		if (this.activeThemeBanner != null) png = this.activeThemeBanner.get();
		if (png == null) png = readResourceBytes(BANNER_RESOURCE);
		if (png == null) return null;
		try {
			Files.write(this.paths.home().resolve("doc-home-banner.png"), png);
			this.bannerVersion++;
			// The query counter makes each regenerated home page point at a new URL, so the
			// WebView fetches the rewritten file instead of a cached image. For example, the first
			// extraction gives v=1 and a later theme change gives v=2. The counter only advances
			// when the write succeeds.
			return "doc-home-banner.png?v=" + this.bannerVersion;
		} catch (IOException e) {
			return null;
		}
	}

	/** The banner block: an image, or empty when no banner was extracted. */
	private String bannerHtml(String src) {
		if (src == null) return "";
		return "<div class=\"agr-doc-banner\">"
				+ "<img class=\"agr-doc-banner-img\" alt=\"AGR\" src=\"" + src + "\">"
				+ "</div>";
	}

	/** The two-column "About AGR" articles section, built from agr-articles.json. */
	private String articlesHtml() {
		List<DocGuides.Guide> all = DocGuides.load(this.docPaths, "agr-articles.json");
		if (all.isEmpty()) return "";
		// Rounds up so the left column takes any odd entry. For example, 5 articles split 3 and 2.
		// A single article leaves the right column as an empty card.
		int half = (all.size() + 1) / 2;
		StringBuilder sb = new StringBuilder();
		sb.append("<section class=\"agr-doc-guides-section\">");
		sb.append("<h2 class=\"agr-doc-section\">About AGR</h2>");
		sb.append("<div class=\"agr-doc-columns\">");
		sb.append(articleCard(all.subList(0, half)));
		sb.append(articleCard(all.subList(half, all.size())));
		sb.append("</div></section>");
		return sb.toString();
	}

	/** One column card containing a stack of article links. */
	private String articleCard(List<DocGuides.Guide> entries) {
		StringBuilder sb = new StringBuilder();
		sb.append("<div class=\"agr-doc-column\">");
		for (DocGuides.Guide g : entries) {
			String url = this.docPaths.pageUrl(g.htmlPage());
			sb.append("<a class=\"agr-doc-column-item\" href=\"").append(attr(url)).append("\">");
			sb.append("<span class=\"agr-doc-guide-name\">").append(esc(g.name())).append("</span>");
			sb.append("<span class=\"agr-doc-guide-desc\">").append(esc(g.description())).append("</span>");
			sb.append("</a>");
		}
		sb.append("</div>");
		return sb.toString();
	}

	/** The HTML of the guides section, built from the docs' guide list. */
	private String guidesHtml() {
		return listSection("Guides", DocGuides.load(this.docPaths));
	}

	/** A titled card list of {@code <a>} link cards (used by the Guides section). */
	private String listSection(String title, List<DocGuides.Guide> entries) {
		if (entries.isEmpty()) return "";
		StringBuilder sb = new StringBuilder();
		sb.append("<section class=\"agr-doc-guides-section\">");
		sb.append("<h2 class=\"agr-doc-section\">").append(esc(title)).append("</h2>");
		sb.append("<div class=\"agr-doc-guides\">");
		for (DocGuides.Guide g : entries) {
			String url = this.docPaths.pageUrl(g.htmlPage());
			sb.append("<a class=\"agr-doc-guide\" href=\"").append(attr(url)).append("\">");
			sb.append("<span class=\"agr-doc-guide-name\">").append(esc(g.name())).append("</span>");
			sb.append("<span class=\"agr-doc-guide-desc\">").append(esc(g.description())).append("</span>");
			sb.append("</a>");
		}
		sb.append("</div></section>");
		return sb.toString();
	}

	private static String esc(String s) {
		// The ampersand is replaced first so the entities added afterwards are not escaped a
		// second time. This is for element text only; attribute values go through attr().
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String attr(String s) {
		// For values inside double-quoted attributes. The ampersand goes first for the same reason
		// as in esc().
		return s.replace("&", "&amp;").replace("\"", "&quot;");
	}

	private String homeNotice() {
		if (this.docPaths.isLocal()) return "";
		return "<p class=\"agr-doc-text\">Local documentation was not found, so the link "
				+ "above opens the online docs. To read a local copy, set <code>docsPath</code> "
				+ "in <code>~/.agr/config.yaml</code> to your <code>docs/html</code> directory.</p>";
	}

	// Search index lifecycle

	private void startSearchIndex() {
		this.searchIndex = new DocSearchIndex(
				this.docPaths.markdownDir(), this.docPaths.htmlDir(), this.paths.docIndexDir());
		if (this.docPaths.isLocal()) {
			// Shows the "indexing" prompt while the asynchronous build is still running.
			updateSearchPrompt();
			// The completion callback is moved onto the FX thread because it changes the search
			// field's prompt.
			this.searchIndex.buildAsync(() -> Platform.runLater(this::updateSearchPrompt));
		} else {
			// Without local docs there is nothing to index, so search is switched off for this
			// window.
			this.searchField.setDisable(true);
			this.searchField.setPromptText("search unavailable (no local docs)");
		}
	}

	private void updateSearchPrompt() {
		if (this.searchIndex.isReady()) {
			this.searchField.setPromptText("search docs...");
		} else if ("unavailable".equals(this.searchIndex.state())) {
			this.searchField.setPromptText("search unavailable");
		} else {
			this.searchField.setPromptText("indexing docs...");
		}
	}

	// Live search results dropdown

	/**
	 * Builds the floating results list that drops down under the search field. The
	 * list is not focus-traversable, so the user can keep typing while it updates;
	 * clicks on the list select and open a result.
	 */
	private void buildResultsPopup() {
		this.resultsList.getStyleClass().add("agr-doc-results");
		this.resultsList.setPrefWidth(460);
		this.resultsList.setMaxHeight(320);
		this.resultsList.setFixedCellSize(28);
		this.resultsList.setFocusTraversable(false);
		this.resultsList.setCellFactory(lv -> resultCell());
		this.resultsList.setOnMouseClicked(e -> openSelectedResult());

		this.searchPopup.getContent().add(this.resultsList);
		// Auto-hide closes the list on a click outside it. Auto-fix keeps the popup on screen near
		// screen edges.
		this.searchPopup.setAutoHide(true);
		this.searchPopup.setAutoFix(true);
	}

	/** Renders one result — page title, then a key-phrase snippet in its own style. */
	private ListCell<DocSearchIndex.Hit> resultCell() {
		return new ListCell<>() {
			@Override
			protected void updateItem(DocSearchIndex.Hit hit, boolean empty) {
				super.updateItem(hit, empty);
				if (empty || hit == null) {
					// Cells are reused, so an empty cell must drop the graphic left over from its
					// previous hit.
					setGraphic(null);
					return;
				}
				Text name = new Text(hit.name());
				name.getStyleClass().add("agr-doc-result-title");
				TextFlow flow = new TextFlow(name);
				if (!hit.snippet().isBlank()) {
					Text snippet = new Text("  " + hit.snippet());
					snippet.getStyleClass().add("agr-doc-result-snippet");
					flow.getChildren().add(snippet);
				}
				setGraphic(flow);
				// Reaching near the end of the loaded results loads the next page.
				maybeLoadMore(getIndex());
			}
		};
	}

	/** Fetches the first page of results for {@code query} and shows the dropdown. */
	private void runSearch(String query) {
		this.loadingMore = false;
		// Every keystroke lands here. Any blank query, or an index that is not ready yet, clears
		// the paging state and the list (so Enter opens no earlier hit) and hides it.
		if (query == null || query.isBlank() || !this.searchIndex.isReady()) {
			this.currentPage = null;
			this.resultsList.getItems().clear();
			hideResults();
			return;
		}
		this.currentPage = this.searchIndex.searchFirst(query, PAGE_SIZE);
		if (this.currentPage.hits().isEmpty()) {
			this.resultsList.getItems().clear();
			hideResults();
			return;
		}
		this.resultsList.getItems().setAll(this.currentPage.hits());
		// The first hit is preselected so Enter in the field opens it without touching the list.
		this.resultsList.getSelectionModel().select(0);
		this.resultsList.scrollTo(0);
		showResults();
	}

	/** Requests the next page when {@code renderedIndex} nears the loaded end. */
	private void maybeLoadMore(int renderedIndex) {
		if (this.loadingMore || this.currentPage == null || !this.currentPage.hasMore()) return;
		// With 25 results loaded and LOAD_LOOKAHEAD 5, rendering any row at index 20 or later asks
		// for the next page.
		if (renderedIndex >= this.resultsList.getItems().size() - LOAD_LOOKAHEAD) {
			this.loadingMore = true;
			// updateItem runs while the list is laying out its cells, so the list is not modified
			// here directly. Setting loadingMore first stops the other cells rendered in the same
			// pass from each scheduling a fetch.
			Platform.runLater(this::loadMore);
		}
	}

	/** Runs the next result page and appends it to the list. */
	private void loadMore() {
		try {
			if (this.currentPage == null || !this.currentPage.hasMore()) return;
			DocSearchIndex.Page next = this.searchIndex.searchMore(this.currentPage, PAGE_SIZE);
			if (!next.hits().isEmpty()) this.resultsList.getItems().addAll(next.hits());
			this.currentPage = next;
		} finally {
			// Cleared in finally so a failing searchMore cannot leave paging blocked for the rest
			// of this search.
			this.loadingMore = false;
		}
	}

	/** Shows the popup anchored just under the search field, matching its width. */
	private void showResults() {
		// Returns null while the field is not in a showing window. In that case the popup is not
		// shown.
		Bounds b = this.searchField.localToScreen(this.searchField.getBoundsInLocal());
		if (b == null) return;
		// Matching the field's width overrides the 460 set in buildResultsPopup.
		this.resultsList.setPrefWidth(this.searchField.getWidth());
		if (!this.searchPopup.isShowing()) {
			this.searchPopup.show(this.searchField, b.getMinX(), b.getMaxY());
			// The popup has its own scene, so give it the window's CSS or the
			// list renders unstyled.
			if (this.stage.getScene() != null && this.searchPopup.getScene() != null) {
				// Stylesheets are copied only when the popup first appears. While it stays open,
				// the later calls skip this step.
				this.searchPopup.getScene().getStylesheets().setAll(this.stage.getScene().getStylesheets());
			}
		}
	}

	private void hideResults() {
		if (this.searchPopup.isShowing()) this.searchPopup.hide();
	}

	/** Up/Down move the selection without leaving the field; Escape closes the list. */
	private void onSearchKey(KeyEvent e) {
		if (!this.searchPopup.isShowing()) return;
		if (e.getCode() == KeyCode.DOWN) {
			moveSelection(1);
			e.consume();
		} else if (e.getCode() == KeyCode.UP) {
			moveSelection(-1);
			e.consume();
		} else if (e.getCode() == KeyCode.ESCAPE) {
			hideResults();
			e.consume();
		}
	}

	private void moveSelection(int delta) {
		int n = this.resultsList.getItems().size();
		if (n == 0) return;
		int i = this.resultsList.getSelectionModel().getSelectedIndex();
		// Wraps at both ends. With 25 items, Up from index 0 selects 24 and Down from 24 selects
		// 0.
		int next = Math.floorMod(i + delta, n);
		this.resultsList.getSelectionModel().select(next);
		this.resultsList.scrollTo(next);
	}

	/** Loads the selected result page and closes the dropdown. */
	private void openSelectedResult() {
		DocSearchIndex.Hit hit = this.resultsList.getSelectionModel().getSelectedItem();
		if (hit == null) return;
		hideResults();
		this.engine.load(this.docPaths.pageUrl(hit.htmlPath()));
	}

	// Scene-level keys (find, font size)

	private void onSceneKey(KeyEvent e) {
		// This runs in the capture phase, so the find shortcut and zoom keys act before the
		// WebView or the text fields see them.
		if (FIND_KEY.match(e)) {
			showFindBar();
			e.consume();
		} else if (e.getCode() == KeyCode.ESCAPE && this.findBar.isVisible()) {
			hideFindBar();
			e.consume();
		} else if (this.keyBindings.matches(AgrAction.FONT_INCREASE, e)) {
			zoomBy(1);
			e.consume();
		} else if (this.keyBindings.matches(AgrAction.FONT_DECREASE, e)) {
			zoomBy(-1);
			e.consume();
		} else if (this.keyBindings.matches(AgrAction.FONT_RESET, e)) {
			applyZoom(1.0);
			e.consume();
		}
	}

	// Web area, zoom, find-in-page

	/** Wraps the web view in a stack carrying the bottom-right zoom indicator. */
	private Parent buildWebArea(WebView webView) {
		this.zoomLabel = new Label();
		this.zoomLabel.getStyleClass().add("agr-doc-zoom");
		this.zoomLabel.setMouseTransparent(true);
		this.zoomLabel.setVisible(false);
		StackPane.setAlignment(this.zoomLabel, Pos.BOTTOM_RIGHT);
		StackPane.setMargin(this.zoomLabel, new Insets(0, 20, 20, 0));

		this.zoomFade = new FadeTransition(Duration.millis(400), this.zoomLabel);
		this.zoomFade.setFromValue(1.0);
		this.zoomFade.setToValue(0.0);
		this.zoomFade.setDelay(Duration.millis(1100));
		this.zoomFade.setOnFinished(e -> this.zoomLabel.setVisible(false));

		return new StackPane(webView, this.zoomLabel);
	}

	private void zoomBy(int direction) {
		// Each step changes zoom by 0.1 and is clamped to 0.5 through 3.0. Pressing zoom-in at 3.0
		// leaves it at 3.0.
		applyZoom(this.zoom + direction * ZOOM_STEP);
	}

	private void applyZoom(double value) {
		this.zoom = clampZoom(value);
		this.webView.setZoom(this.zoom);
		// The factor is written back to the config on every change, and build() restores it from
		// there.
		this.config.setDocWindowZoom(this.zoom);
		showZoomIndicator();
	}

	private void showZoomIndicator() {
		// Rounding hides floating-point drift from repeated 0.1 steps. For example,
		// 1.1000000000000001 shows as 110%.
		this.zoomLabel.setText(Math.round(this.zoom * 100) + "%");
		// The fade is restarted on each change so the label stays fully visible while zooming
		// continues. It then fades over 400 ms after a 1100 ms delay.
		this.zoomFade.stop();
		this.zoomLabel.setOpacity(1.0);
		this.zoomLabel.setVisible(true);
		this.zoomFade.playFromStart();
	}

	private static double clampZoom(double v) {
		return Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, v));
	}

	private void showFindBar() {
		this.findBar.setManaged(true);
		this.findBar.setVisible(true);
		this.findField.requestFocus();
		this.findField.selectAll();
	}

	private void hideFindBar() {
		this.findBar.setManaged(false);
		this.findBar.setVisible(false);
	}

	/** WebView find-in-page via {@code window.find}; forward search, case-insensitive. */
	private void findInPage(String term) {
		if (term == null || term.isBlank()) return;
		// The window.find arguments are: term, case-sensitive false, backwards false, wrap-around
		// true.
		String js = "window.find('" + jsEscape(term) + "', false, false, true)";
		try {
			this.engine.executeScript(js);
		} catch (Exception ignored) { /* page not ready */ }
	}

	private static String jsEscape(String s) {
		// Backslashes are doubled before quotes are escaped. Reversing the order would double the
		// backslash just added in front of each quote and end the string early.
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}

	// Placement

	private void placeWindow() {
		this.stage.setWidth(this.config.getDocWindowWidth());
		this.stage.setHeight(this.config.getDocWindowHeight());
		double x = this.config.getDocWindowX();
		double y = this.config.getDocWindowY();
		// NaN in the config means no position has been saved yet. In that case the window is
		// centred on its owner instead.
		if (!Double.isNaN(x) && !Double.isNaN(y)) {
			this.stage.setX(x);
			this.stage.setY(y);
		} else {
			centerOnOwner();
		}
	}

	private void centerOnOwner() {
		// If the owner is not showing, the platform's default position is kept. The config size is
		// used for centring because it is the size the stage was just given.
		if (this.owner.isShowing()) {
			this.stage.setX(this.owner.getX() + (this.owner.getWidth() - this.config.getDocWindowWidth()) / 2.0);
			this.stage.setY(this.owner.getY() + (this.owner.getHeight() - this.config.getDocWindowHeight()) / 2.0);
		}
	}

	/**
	 * Runs whenever the window is hidden, so the next build reopens it at the same place and size.
	 * onPersistBounds may be null.
	 */
	private void recordBounds() {
		this.config.setDocWindowX(this.stage.getX());
		this.config.setDocWindowY(this.stage.getY());
		this.config.setDocWindowWidth(this.stage.getWidth());
		this.config.setDocWindowHeight(this.stage.getHeight());
		if (this.onPersistBounds != null) this.onPersistBounds.run();
	}

	// Resources

	private static String readResource(String path) {
		try (InputStream in = DocWindow.class.getResourceAsStream(path)) {
			if (in == null) return null;
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	private static byte[] readResourceBytes(String path) {
		try (InputStream in = DocWindow.class.getResourceAsStream(path)) {
			if (in == null) return null;
			return in.readAllBytes();
		} catch (Exception e) {
			return null;
		}
	}
}
