package com.jalsalix.agr.ui;

import com.almasb.fxgl.app.FXGLPane;
import com.almasb.fxgl.dsl.FXGL;
import com.jalsalix.agr.ai.ChatModel;
import com.jalsalix.agr.ai.FenceSplitter;
import com.jalsalix.agr.ai.HoganLoop;
import com.jalsalix.agr.ai.HoganPrompts;
import com.jalsalix.agr.ai.LoopChatModel;
import com.jalsalix.agr.ai.LoopResult;
import com.jalsalix.agr.bridge.AgrBridge;
import com.jalsalix.agr.keys.AgrAction;
import com.jalsalix.agr.keys.EditorCommands;
import com.jalsalix.agr.keys.KeyBindings;
import com.jalsalix.agr.lsp.LspClient;
import com.jalsalix.agr.model.ModelRegistry;
import com.jalsalix.agr.model.ModelStore;
import com.jalsalix.agr.sandbox.Sandbox;
import com.jalsalix.agr.session.EvalResult;
import com.jalsalix.agr.session.InspectorModel;
import com.jalsalix.agr.session.Session;
import com.jalsalix.agr.session.Workspace;
import com.jalsalix.agr.store.AgrPaths;
import com.jalsalix.agr.store.Config;
import com.jalsalix.agr.ui.help.DocPaths;
import com.jalsalix.agr.ui.help.DocSearchIndex;
import com.jalsalix.agr.ui.help.DocWindow;
import com.jalsalix.zenvenex.Main;
import com.jalsalix.zenvenex.stdlib.FxTitleBarButton;

import fr.brouillard.oss.cssfx.CSSFX;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.animation.AnimationTimer;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextInputDialog;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * The AGR JavaFX Application.
 *
 * Builds the shell, the theme runtime, the language server clients and the
 * Hogan chat, opens the workspace and shows the main window.
 */
public final class AgrApp extends Application {

	/**
	 * How long a sandboxed run in the Hogan loop may take, in milliseconds.
	 */
	private static final long SANDBOX_TIMEOUT_MILLIS = 15_000L;

	/**
	 * The documentation page the Hogan chat links to for the guide.
	 */
	private static final String HOGAN_GUIDE_PAGE = "agr-hogan-guide.md.html";

	/**
	 * How many documentation hits Hogan names when answering a documentation question.
	 */
	private static final int DOC_HITS = 3;

	/**
	 * A cap, in characters, on the documentation given to Hogan per class.
	 */
	private static final int DOC_CHARS = 2000;

	private final AgrPaths paths = new AgrPaths();
	private Config config;
	private Workspace workspace;

	/** The installation configuration: the model path and the Hogan switches. */
	private Config globalConfig;
	private Themes themes;
	private ThemeRuntime themeRuntime;

	/** The logger for the engine and the theme runtime, writing into the shell. */
	private OutputLog outputLog;

	private Shell shell;
	private HistoryCursor history;
	private LspClient lsp;
	private LspClient scratchLsp;
	private Path scratchFile;

	/** The single-turn chat model; created on first use. */
	private ChatModel chatModel;
	private boolean chatWarmStarted = false;

	/** Set when the user stops a reply, so the cancelled turn can say so. */
	private boolean chatStopRequested = false;

	/** The Hogan loop model, created lazily. Null until first needed, or while the loop is off. */
	private LoopChatModel loopModel;

	/** The Hogan loop driver, lazy. */
	private HoganLoop hoganLoop;

	/**
	 * Hogan's own documentation search index, independent of the viewer's.
	 */
	private DocSearchIndex loopDocs;

	private KeyBindings keyBindings;
	/** The chord the Clear Log accelerator was put under, removed again on a rebind. */
	private KeyCombination clearLogCombo;
	/** Clear Log's accelerator command; a rebind removes its old chord only while it still holds this one. */
	private final Runnable clearLog = () -> this.shell.clearOutput();
	private Scene scene;
	private Stage stage;

	/** The in-app documentation viewer, created on first open. */
	private DocWindow docWindow;

	private boolean shuttingDown = false;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void start(Stage stage) throws Exception {
		this.stage = stage;

		// The global configuration holds the model and Hogan settings; the window and editor settings come from
		// the workspace's own configuration.
		this.globalConfig = Config.load(this.paths.configFile());
		boolean freshWorkspace = Workspace.prepare(this.paths);
		if (freshWorkspace) {
			// A new workspace: seed its settings from the global configuration.
			this.config = this.globalConfig.seedWorkspace();
		}
		else {
			// An existing workspace: load the settings it saved.
			this.config = Config.load(this.paths.workspaceConfigFile());
		}
		this.workspace = new Workspace(this.paths, this.config);
		this.themes = new Themes(this.paths);

		// The keybindings first: the shell reads them when it is built.
		this.keyBindings = new KeyBindings(this.paths);
		this.keyBindings.init();

		this.shell = new Shell(this.keyBindings);

		// Theme errors are reported into the shell.
		this.themeRuntime = new ThemeRuntime(this.themes, this.shell.getGraphics(),
				this.shell::appendError);

		// The log needs the shell to write into. installEngine also sets it on every engine,
		// including rebuilt ones.
		this.outputLog = new OutputLog(this.shell);
		this.themeRuntime.setLogger(this.outputLog);

		// One language server client for the code window and one for the scratchpad.
		this.startLsp();
		this.startScratchLsp();

		this.wireHandlers();

		// The custom title bar wraps the shell; closing it shuts the application down.
		Parent decorated = AgrWindowDecorations.decorate(stage, "AGR - Zenvenex Graphical REPL",
				this.shell.getRoot(), true, FxTitleBarButton.defaults(),
				this::shutdownAndExit);

		this.scene = new Scene(decorated, this.config.getWindowWidth(), this.config.getWindowHeight());
		this.shell.setThemes(this.themes.available(), this.config.getTheme());
		// This must follow the scene's creation, because applyGlobalAccelerators writes into the
		// scene's accelerator map. It also creates the history cursor that installWorkspace resets
		// below.
		this.wireKeyBindings();
		// File-watching stylesheet converter: every stylesheet loaded from a regular file is provided
		// with a Path and live-reloaded as the file changes on disk.
		CSSFX.addConverter(AgrApp::watchableFile).start();

		stage.setTitle("AGR - Zenvenex Graphical REPL");
		stage.setScene(this.scene);
		stage.setMaximized(this.config.isWindowMaximized());
		stage.setOnCloseRequest(e -> this.shutdownAndExit());

		this.shell.setWorkspace(this.workspace.root().toString());
		this.installWorkspace(this.workspace.open());
		// This follows the restore, which replaces the whole log, so the theme's onLoad output and
		// errors stay in it; it precedes show, so the window opens styled.
		this.applyTheme(this.config.getTheme());

		stage.show();

		// Divider positions are applied only after the window is laid out. Also give the code keyboard focus.
		Platform.runLater(() -> {
			this.shell.setOuterDivider(this.config.getOuterDivider());
			this.shell.setInnerDivider(this.config.getInnerDivider());
			this.shell.focusCode();
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stop() throws Exception {
		this.shutdownAndExit();
	}

	/**
	 * Unloads the theme, closes the chat models, persists the workspace, then
	 * exits the JVM. Runs only once, however many close paths fire.
	 */
	private void shutdownAndExit() {
		// This is reached from the close request, the title bar, the Exit action and stop(). The
		// first call sets the flag, and every later one returns at once.
		if (this.shuttingDown) {
			return;
		}
		this.shuttingDown = true;

		try {
			if (this.themeRuntime != null) {
				this.themeRuntime.unloadCurrent();
			}
		}
		catch (Exception ignored) {
			// Unloading the theme is best effort.
		}

		// Each step has its own try, so one failing step does not skip the rest, above all the
		// final persist.
		try {
			if (this.chatModel != null) {
				this.chatModel.close();
			}
		}
		catch (Exception ignored) {
			// Closing the chat is best effort.
		}
		try {
			if (this.loopModel != null) {
				this.loopModel.close();
			}
		}
		catch (Exception ignored) {
			// Best effort, as above.
		}

		try {
			this.persist();
		}
		catch (Exception e) {
			// Persisting is best effort.
		}

		// This ends the JVM whatever other threads are still running.
		System.exit(0);
	}

	/**
	 * Starts the code window's language server client. If it cannot start,
	 * the editor goes without it and the failure is reported.
	 */
	private void startLsp() {
		try {
			this.lsp = new LspClient(this.shell.getCodeArea());
			// The modules Session.startFxgl includes for the user, whose classes the code can use.
			this.lsp.setIncludes(List.of("fx", "agr", "fxgl", "fxgl.GameScene", "aji"));
			this.lsp.start();
			// The full text goes to the language server only after 300 ms without further edits. A
			// burst of keystrokes therefore sends one update, not one per key.
			this.shell.getCodeArea()
					.plainTextChanges()
					.successionEnds(Duration.ofMillis(300))
					.subscribe(c -> this.lsp.setDocument(this.shell.getCodeArea().getText()));

			new CompletionController(this.shell.getCodeArea(), this.lsp, this.keyBindings);
		}
		catch (Exception e) {
			// The editor runs without the client; every later use of lsp checks for null.
			this.lsp = null;
			// Deferred until start() returns, since restoring the workspace replaces the whole log.
			Platform.runLater(() -> this.shell.appendError("Language server unavailable: " + e.getMessage()));
		}
	}

	/**
	 * Starts a second client for the scratchpad, without diagnostic marks.
	 * A failure to start is silently ignored.
	 */
	private void startScratchLsp() {
		try {
			this.scratchLsp = new LspClient(this.shell.getScratchArea());
			this.scratchLsp.setRenderDiagnostics(false);
			this.scratchLsp.start();
			this.shell.getScratchArea()
					.plainTextChanges()
					.successionEnds(Duration.ofMillis(300))
					.subscribe(c -> this.scratchLsp.setDocument(this.shell.getScratchArea().getText()));
			new CompletionController(this.shell.getScratchArea(), this.scratchLsp, this.keyBindings);
		}
		catch (Exception e) {
			// With the field null, the scratchpad skips its document updates, since every use
			// checks for it.
			this.scratchLsp = null;
		}
	}

	/**
	 * Connects the shell's actions to their handlers.
	 */
	private void wireHandlers() {
		this.shell.setOnRun(this::runCurrent);
		this.shell.setOnResetEngine(this::resetEngine);
		this.shell.setOnChatLink(this::showDocPage);
		this.shell.setOnSelectTheme(this::selectTheme);
		this.shell.setOnRecallHistory(this::recallHistory);
		this.shell.setOnExit(this::shutdownAndExit);
		this.shell.setOnAbout(this::showAbout);
		this.shell.setOnKeyBindings(this::showKeyBindings);
		this.shell.setOnHoganConfig(this::showHoganConfig);
		this.shell.setOnStyleEditor(this::showStyleEditor);
		this.shell.setOnOpenDocs(this::showDocs);

		this.shell.setOnScratchOpen(this::scratchOpen);
		this.shell.setOnScratchSave(this::scratchSave);
		this.shell.setOnScratchSaveAs(this::scratchSaveAs);
		this.shell.setOnScratchClear(this::scratchClear);

		this.shell.setOnChatSend(this::sendChat);
		this.shell.setOnChatShown(this::warmUpChat);
		this.shell.setOnChatStop(this::stopChat);

		// Visibility toggles are persisted as soon as they change.
		this.shell.getGraphics()
				.setOnDrawPaneVisibleChanged(this::onDrawPaneVisibleChanged);

		this.shell.getGraphics()
				.setOnThemeImageVisibleChanged(this::onThemeImageVisibleChanged);
		this.shell.getGraphics()
				.applyThemeImageVisible(this.config.isShowThemeImage());
	}

	/**
	 * Persisted when the drawing pane's visibility changes.
	 */
	private void onDrawPaneVisibleChanged(boolean visible) {
		this.config.setDrawPaneVisible(visible);
		// Each toggle persists the whole workspace, not only the flag.
		this.persist();
	}

	/** Persisted when the theme-image toggle changes. */
	private void onThemeImageVisibleChanged(boolean visible) {
		this.config.setShowThemeImage(visible);
		this.persist();
	}

	/**
	 * Hooks the code area's editor commands (run, history traversal), the per-pane font zoom, and the scene-level
	 * accelerators for the global actions.
	 */
	private void wireKeyBindings() {
		this.history = new HistoryCursor(
				() -> this.shell.getHistoryList().getItems(),
				this.shell::getBufferText,
				this::showHistoryEntry);
		new EditorCommands(this.shell.getCodeArea(), this.keyBindings,
				this::runCurrent, this.history::previous, this.history::next);

		FontZoom zoom = new FontZoom(this.keyBindings);
		zoom.install(this.shell.getCodeArea(),
				13.0, this.config.getCodeFontSize(), this.config::setCodeFontSize);
		zoom.install(this.shell.getOutputArea(),
				12.5, this.config.getOutputFontSize(), this.config::setOutputFontSize);
		zoom.install(this.shell.getHistoryList(),
				12.5, this.config.getHistoryFontSize(), this.config::setHistoryFontSize);
		zoom.install(this.shell.getScratchArea(),
				13.0, this.config.getScratchFontSize(), this.config::setScratchFontSize);
		zoom.install(this.shell.getChatArea(),
				12.5, this.config.getChatFontSize(), this.config::setChatFontSize);
		zoom.install(this.shell.getChatInput(),
				13.0, this.config.getChatInputFontSize(), this.config::setChatInputFontSize);

		// Scene-level accelerators for the global actions (clear the output
		// window), kept in sync with the key bindings so a change in the
		// dialog rebinds them live.
		this.keyBindings.addChangeListener(this::applyGlobalAccelerators);
		this.applyGlobalAccelerators();
	}

	/**
	 * Puts the global actions' accelerators on the scene from the resolved bindings. An action without a
	 * combo gets no accelerator.
	 */
	private void applyGlobalAccelerators() {
		// Only Clear Log's own old entry goes, so a changed binding loses it and the menu accelerators
		// stay, also one a menu item was just given under that chord (Reset to Defaults, an import);
		// clearing the whole map also throws while JavaFX is dispatching an accelerator (the
		// dialog opened by its key).
		Map<KeyCombination, Runnable> acc = this.scene.getAccelerators();
		acc.remove(this.clearLogCombo, this.clearLog);
		this.clearLogCombo = this.keyBindings.combo(AgrAction.OUTPUT_CLEAR);
		this.putAccelerator(acc, AgrAction.OUTPUT_CLEAR, this.clearLog);
	}

	/**
	 * Maps one action to its scene accelerator when it has a combo.
	 *
	 * @param acc The accelerator map being rebuilt.
	 * @param action The action.
	 * @param command What the chord runs.
	 */
	private void putAccelerator(Map<KeyCombination, Runnable> acc, AgrAction action, Runnable command) {
		KeyCombination combo = this.keyBindings.combo(action);
		// An unbound action gets no entry, so its old chord stays removed after the clear.
		if (combo != null) {
			acc.put(combo, command);
		}
	}

	/**
	 * Shows the Keybindings dialog.
	 */
	private void showKeyBindings() {
		new KeyBindingsDialog(this.stage, this.scene, this.keyBindings).show();
	}

	/**
	 * Shows the Style Editor.
	 */
	private void showStyleEditor() {
		new StyleEditorDialog(this.stage, this.scene, this.themes,
				this.config::getTheme, this::applyThemeFromDialog, this::refreshThemeList).show();
	}

	/**
	 * Shows the in-app documentation viewer, creating it on first open.
	 */
	private void showDocs() {
		if (this.docWindow == null) {
			this.docWindow = new DocWindow(this.stage, this.scene, this.config,
					this.paths, this::persist, () -> this.themes.cssUrl(this.config.getTheme()),
					this::activeThemeBanner, this.keyBindings);
		}
		this.docWindow.show();
	}

	/**
	 * The banner image of the active theme, read out of its package, for the docs viewer.
	 *
	 * @return The image bytes, or null when it cannot be read.
	 */
	private byte[] activeThemeBanner() {
		try {
			return this.themes.readPackageBytes(this.config.getTheme(), "images/doc-banner.png");
		}
		catch (IOException e) {
			return null;
		}
	}

	/**
	 * The Style Editor's select listener: apply the chosen theme, refresh the theme list to match, and persist.
	 *
	 * @param name The selected theme.
	 */
	private void applyThemeFromDialog(String name) {
		this.applyTheme(name);
		// The shell's list is kept in step with a choice made in the dialog, and the choice is
		// saved at once.
		this.refreshThemeList();
		this.persist();
	}

	/**
	 * Rebuilds the shell's theme list from the available themes, with the active one marked.
	 */
	private void refreshThemeList() {
		this.shell.setThemes(this.themes.available(), this.config.getTheme());
	}

	/**
	 * Puts a recalled history entry in the code window, asking first when the window is not empty.
	 *
	 * @param command The history entry's text.
	 */
	private void recallHistory(String command) {
		String current = this.shell.getBufferText();
		// The user is asked only when the window holds non-blank text. Empty or whitespace-only
		// contents are replaced without a question.
		if (current != null && !current.isBlank() &&
				!this.confirm("The code window isn't empty - replace its contents with this history entry?")) {
			return;
		}
		this.shell.setBufferText(command);
		// The language server is told at once instead of waiting for the debounced update.
		if (this.lsp != null) {
			this.lsp.setDocument(command);
		}
		this.shell.selectCodeTab();
		this.shell.focusCode();
	}

	/**
	 * Shows a history entry in the buffer without asking or changing focus.
	 * @param command The entry's text.
	 */
	private void showHistoryEntry(String command) {
		this.shell.setBufferText(command);
		if (this.lsp != null) {
			this.lsp.setDocument(command);
		}
	}

	/**
	 * Sends a message to Hogan: through the agent loop when it is enabled and has a model, otherwise through the
	 * single-turn chat.
	 *
	 * @param message What the user asked.
	 */
	private void sendChat(String message) {
		if (this.startHoganLoop(message)) {
			return;
		}
		// The loop is off and there is no chat model either: there is nothing to answer with.
		if (!this.globalConfig.isHoganLoopEnabled() && this.chatModelFile(false) == null) {
			this.shell.appendChatNotice("Hogan is turned off. Turn it back on from Help > Hogan Configuration.");
			this.shell.endChatTurn();
			return;
		}
		this.sendSingleTurnChat(message);
	}

	/**
	 * Sends the message to the single-turn chat model and streams its reply into the chat, with fenced code split
	 * out from the prose.
	 *
	 * @param message What the user asked.
	 */
	private void sendSingleTurnChat(String message) {
		Path modelFile = this.chatModelFile(true);
		if (modelFile == null) {
			// The error is said; the turn (begun by the loop's "Working on it") must still end.
			this.shell.endChatTurn();
			return;
		}

		if (this.chatModel == null) {
			this.chatModel = new ChatModel(modelFile,
					this.globalConfig.getLlamaLibPath(), this.paths.chatCacheDir());
		}
		// The message is still sent; per the notice, the reply waits for the warm-up.
		if (!this.chatModel.isWarmedUp()) {
			this.shell.appendChatNotice(
					"Hogan is still warming up - this reply will wait for that to finish.");
		}
		// A stop pressed during a loop reply (which it cannot stop) must not mark this reply "Stopped.".
		this.chatStopRequested = false;
		this.shell.beginChatResponse();
		this.chatModel.send(message, new ChatModel.TokenSink()
		{
			private boolean seenText = false;
			private final FenceSplitter fences = new FenceSplitter();

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void token(String text)
			{
				// Every callback is posted with runLater, so the shell, seenText and the splitter
				// are only touched on the JavaFX thread, whatever thread calls in. runLater keeps
				// posting order, so pieces are appended in the order they arrived.
				Platform.runLater(() -> {
					String piece = text;
					// Leading whitespace before the first text is dropped.
					if (!this.seenText) {
						// Only pieces before the first text are stripped, and a piece that is all
						// whitespace is dropped whole. Once seenText is set, whitespace passes
						// through unchanged.
						piece = piece.stripLeading();
						if (piece.isEmpty()) {
							return;
						}
						this.seenText = true;
					}
					this.fences.accept(piece, AgrApp.this.shell::appendChatToken,
							AgrApp.this.shell::appendChatCode);
				});
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void thinking(String text)
			{
				Platform.runLater(() -> AgrApp.this.shell.appendChatThought(text));
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void done()
			{
				Platform.runLater(() -> {
					// The splitter is flushed before the response ends, so whatever it still holds
					// reaches the chat last.
					this.fences.flush(AgrApp.this.shell::appendChatToken,
							AgrApp.this.shell::appendChatCode);
					if (AgrApp.this.chatStopRequested) {
						// The flag is cleared here so only the stopped reply says "Stopped."; the
						// next reply starts with it off.
						AgrApp.this.chatStopRequested = false;
						AgrApp.this.shell.appendChatNotice("Stopped.");
					}
					AgrApp.this.shell.endChatResponse();
				});
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void failed(String failure)
			{
				Platform.runLater(() -> AgrApp.this.shell.failChatResponse(failure));
			}
		});
	}

	/**
	 * Hands the message to the Hogan loop on a worker thread; everything it produces is marshalled back to the
	 * JavaFX thread.
	 *
	 * @param message What the user asked.
	 *
	 * @return True if the loop took the message; false if the caller should fall back to a single turn.
	 */
	private boolean startHoganLoop(String message) {
		if (!this.globalConfig.isHoganLoopEnabled()) {
			return false;
		}
		HoganLoop loop = this.hoganLoop();
		if (loop == null) {
			return false;
		}

		this.shell.appendChatWorking("Working on it ...");
		// route and write block, so they run off the JavaFX thread. The method returns true at
		// once. The turn is ended later by deliver, deliverDocs, replyInProse or the single-turn
		// fallback.
		Thread t = new Thread(() -> {
			try {
				// A request that cannot be routed is answered by the single-turn chat.
				var intent = loop.route(message);
				if (intent.isEmpty()) {
					Platform.runLater(() -> this.sendSingleTurnChat(message));
					return;
				}
				// A search is answered from the documentation index.
				if (intent.get() == HoganPrompts.Intent.SEARCH) {
					Platform.runLater(() -> this.deliverDocs(message));
					return;
				}
				// Anything other than a request to write code gets a prose answer.
				if (intent.get() != HoganPrompts.Intent.WRITE) {
					this.replyInProse(loop, message);
					return;
				}
				FenceSplitter fences = new FenceSplitter();
				// Pieces arrive on this worker thread and each is posted to the JavaFX thread.
				// runLater runs tasks in posting order, so the flush posted below runs only after
				// every piece.
				LoopResult result = loop.write(message, piece -> Platform.runLater(
						() -> fences.accept(piece, this.shell::appendChatToken, this.shell::appendChatCode)));
				Platform.runLater(() -> {
					fences.flush(this.shell::appendChatToken, this.shell::appendChatCode);
					this.deliver(result);
				});
			}
			catch (Throwable hard) {
				// Any failure of the loop falls back to the single-turn chat.
				Platform.runLater(() -> this.sendSingleTurnChat(message));
			}
		}, "agr-hogan-driver");
		// A daemon thread does not keep the JVM alive if the window closes mid-reply.
		t.setDaemon(true);
		t.start();
		return true;
	}

	/**
	 * Answers a message that wants no program in prose, through the loop's own model. Called on the worker thread.
	 *
	 * @param loop The loop to answer with.
	 *
	 * @param message What the user asked.
	 */
	private void replyInProse(HoganLoop loop, String message) {
		// As in startHoganLoop, the splitter is used only inside posted tasks, and the flush is
		// posted after the last piece.
		FenceSplitter fences = new FenceSplitter();
		try {
			loop.reply(message, piece -> Platform.runLater(
					() -> fences.accept(piece, this.shell::appendChatToken, this.shell::appendChatCode)));
		}
		catch (Exception e) {
			Platform.runLater(() -> {
				this.shell.appendChatError("Hogan could not answer that: " + e.getMessage());
				this.shell.endChatTurn();
			});
			return;
		}
		Platform.runLater(() -> {
			fences.flush(this.shell::appendChatToken, this.shell::appendChatCode);
			this.shell.endChatTurn();
		});
	}

	/**
	 * Answers a documentation question from Hogan's search index: the matching entries, as links with their
	 * snippets. When the index is not ready or nothing matches, the message goes to the single-turn chat.
	 *
	 * @param message What the user asked.
	 */
	private void deliverDocs(String message) {
		// This runs on the JavaFX thread, posted from the worker. Until the index is ready, the
		// question goes on to the single-turn chat after the notice.
		if (this.loopDocs == null || !this.loopDocs.isReady()) {
			this.shell.appendChatNotice("The documentation index is not ready yet (" + this.docIndexState()
					+ "), so I could not look that up.");
			this.sendSingleTurnChat(message);
			return;
		}
		// DOC_HITS, 3, is passed as the number of hits wanted.
		var entries = this.loopDocs.searchFirst(message, AgrApp.DOC_HITS).hits();
		if (entries.isEmpty()) {
			this.shell.appendChatNotice("Nothing in the documentation matched that.");
			this.sendSingleTurnChat(message);
			return;
		}
		this.shell.appendChatHeading("Documentation for that:");
		for (DocSearchIndex.Hit hit : entries) {
			this.shell.appendChatLink(hit.name(), hit.htmlPath());
			String snippet = hit.snippet();
			if (snippet != null && !snippet.isBlank()) {
				this.shell.appendChatDescription(" - " + snippet.strip());
			}
			else {
				// Each link gets a description call, whether or not its hit has a snippet.
				this.shell.appendChatDescription("");
			}
		}
		this.shell.appendChatNotice("Click a name to open it in the documentation viewer.");
		this.shell.endChatTurn();
	}

	/**
	 * Opens a documentation page in the viewer.
	 *
	 * @param htmlPath The page's rendered path.
	 */
	private void showDocPage(String htmlPath) {
		this.showDocs();
		// showDocs creates the window when needed, so docWindow is not null here.
		this.docWindow.showPage(htmlPath);
	}

	/**
	 * Says where the documentation index stands, for the notice shown when a question cannot be answered from it yet.
	 *
	 * @return A short phrase for the state.
	 */
	private String docIndexState() {
		if (this.loopDocs == null) {
			return "not started";
		}
		return this.loopDocs.state();
	}

	/**
	 * Delivers what the loop produced: an error or a note, or the program, run in the Engine or put in the code
	 * window according to its destination.
	 * @param r The loop's result.
	 */
	private void deliver(LoopResult r) {
		if (r.getOutcome() == LoopResult.Outcome.ERROR) {
			this.shell.appendChatError(r.getNote());
			this.shell.endChatTurn();
			return;
		}
		if (r.getOutcome() == LoopResult.Outcome.NO_PROGRAM) {
			this.shell.appendChatNotice(r.getNote());
			this.shell.endChatTurn();
			return;
		}

		HoganPrompts.Destination want = r.getDestination();
		// The engine, when allowed: the program is run in the current Engine.
		if (want == HoganPrompts.Destination.ENGINE && r.mayExecute()) {
			this.shell.setBufferText(r.getProgram());
			this.runCurrent();
			this.shell.appendChatNotice("Code executed in the current Engine. See the Log tab for its output.");
			this.finish(r);
			return;
		}
		// The code window: the program replaces its contents, to be run by the user.
		if (want == HoganPrompts.Destination.CODE_WINDOW) {
			this.shell.setBufferText(r.getProgram());
			this.shell.selectCodeTab();
			this.shell.appendChatNotice("Put the program in the code window. Press Run when ready.");
			this.finish(r);
			return;
		}
		// The engine was wanted but running is not allowed: say so.
		if (want == HoganPrompts.Destination.ENGINE) {
			this.shell.appendChatNotice("This was not run for you.");
		}
		this.finish(r);
	}

	/**
	 * Reports the part of every reply that does not depend on where the code went: the check message, any error
	 * text, and the work summary.
	 *
	 * @param r The loop's result.
	 */
	private void finish(LoopResult r) {
		String message = r.getCheckMessage();
		// getCheckMessage, getErrorText and getWorkSummary are used without null checks, so a
		// result reaching here must carry non-null strings.
		if (!message.isBlank()) {
			this.shell.appendChatNotice(message);
		}
		if (!r.getErrorText().isBlank()) {
			this.shell.appendChatError(r.getErrorText());
		}
		this.shell.appendChatNotice(r.getWorkSummary());
		this.shell.endChatTurn();
	}

	/**
	 * Shows the Hogan Configuration dialog.
	 */
	private void showHoganConfig() {
		new HoganConfigDialog(
				this.stage,
				this.scene,
				ModelRegistry.bundled(),
				new ModelStore(this.paths.modelsDir()),
				this.hoganModelFile(),
				this.globalConfig.isHoganLoopEnabled(),
				this::useHoganModel,
				this::disableHogan)
				.show();
	}

	/**
	 * Makes the given model Hogan's model and switches the loop on, saving the global configuration. The loop is
	 * rebuilt with the new model on the next message.
	 *
	 * @param model The `.gguf` file.
	 */
	private void useHoganModel(Path model) {
		if (model == null) {
			return;
		}
		this.globalConfig.setHoganModelPath(model.toString());
		this.globalConfig.setHoganLoopEnabled(true);
		try {
			this.globalConfig.save(this.paths.configFile());
		}
		catch (IOException e) {
			this.shell.appendChatError("Could not save the model choice: " + e.getMessage());
		}
		// Drop everything built from the old model, so the next message rebuilds it.
		if (this.loopModel != null) {
			this.loopModel.close();
			this.loopModel = null;
		}
		this.hoganLoop = null;
		this.closeLoopDocs();
		this.shell.appendChatNotice("Hogan will use " + model.getFileName() +
				" from your next message. Other AGR windows keep the model they already loaded until they restart.");
	}

	/**
	 * Turns the Hogan loop off and releases its model in this window. The downloaded model file is left in place.
	 */
	private void disableHogan() {
		this.globalConfig.setHoganLoopEnabled(false);
		try {
			this.globalConfig.save(this.paths.configFile());
		}
		catch (IOException e) {
			this.shell.appendChatError("Could not save that: " + e.getMessage());
		}
		if (this.loopModel != null) {
			this.loopModel.close();
			this.loopModel = null;
		}
		this.hoganLoop = null;
		this.closeLoopDocs();
		// This is cleared so the next time the chat is shown, warmUpChat runs again. With the loop
		// now off, it warms the single-turn model.
		this.chatWarmStarted = false;
		this.shell.appendChatNotice("Hogan is turned off. Your model is still downloaded - "
				+ "turn it back on from Help > Hogan Configuration.");
	}

	/** Closes the loop's documentation index and releases its handle, if one was opened. */
	private void closeLoopDocs() {
		if (this.loopDocs != null) {
			this.loopDocs.close();
			this.loopDocs = null;
		}
	}

	/**
	 * The Hogan loop, built on first use: its model, its documentation index (built in the background when the
	 * documentation is local), and a sandbox with the stdlib include path.
	 *
	 * @return The loop, or null when there is no model to drive it.
	 */
	private HoganLoop hoganLoop() {
		// The loop is built once. When no model is found nothing is cached, so every message
		// repeats the check and the error.
		if (this.hoganLoop != null) {
			return this.hoganLoop;
		}
		Path modelFile = this.hoganModelFile();
		if (modelFile == null) {
			this.shell.appendChatError("The Hogan loop is enabled but no model is configured. "
					+ "Set \"hoganModelPath\" (or \"chatModelPath\") in " + this.paths.configFile()
					+ " to a .gguf file, then restart AGR.");
			return null;
		}
		// The Turn below reads loopModel on each call rather than capturing it, so it always uses
		// the current field.
		this.loopModel = new LoopChatModel(modelFile, this.globalConfig.getLlamaLibPath());
		DocPaths dp = DocPaths.resolve(this.globalConfig.getDocsPath());
		this.loopDocs = new DocSearchIndex(dp.markdownDir(), dp.htmlDir(), this.paths.docIndexDir());
		// A build is started only for local documentation. Otherwise the index is created but no
		// build starts here.
		if (dp.isLocal()) {
			this.loopDocs.buildAsync(null);
		}
		HoganLoop.Turn turn = new HoganLoop.Turn()
		{
			@Override
			public String ask(String system, String prompt, int maxTokens) throws Exception
			{
				return AgrApp.this.loopModel.askBlocking(system, prompt, maxTokens);
			}

			@Override
			public String ask(String system, String prompt, int maxTokens, Consumer<String> onToken) throws Exception
			{
				return AgrApp.this.loopModel.askBlocking(system, prompt, maxTokens, onToken);
			}
		};
		this.hoganLoop = new HoganLoop(
				turn,
				new Sandbox(),
				List.of(this.stdlibIncludePath()),
				AgrApp.SANDBOX_TIMEOUT_MILLIS);
		return this.hoganLoop;
	}

	/**
	 * The model the loop drives: the configured Hogan model path, or else the chat model path.
	 *
	 * @return The resolved model file, or null when no usable file is configured.
	 */
	private Path hoganModelFile() {
		String configured = this.globalConfig.getHoganModelPath();
		// A blank Hogan path falls back to the chat model path. Either way, the path must name a
		// regular file; a missing file or a directory means no loop.
		if (configured == null || configured.isBlank()) {
			configured = this.globalConfig.getChatModelPath();
		}
		if (configured == null || configured.isBlank()) {
			return null;
		}
		Path f = Path.of(configured);
		if (!Files.isRegularFile(f)) {
			return null;
		}
		return f;
	}

	/**
	 * The stdlib source path given to the loop's sandbox.
	 *
	 * @return The stdlib include path.
	 */
	private Path stdlibIncludePath() {
		return Path.of("src/com/jalsalix/zenvenex/stdlib/aus");
	}

	/**
	 * Warms up the chat the first time it is shown: the Hogan loop when it is enabled, otherwise the single-turn
	 * chat model.
	 */
	private void warmUpChat() {
		if (this.chatWarmStarted) {
			return;
		}
		// The flag is set before the warm-up starts, so showing the chat again does nothing, even
		// when the warm-up fails or finds no model.
		this.chatWarmStarted = true;

		if (this.globalConfig.isHoganLoopEnabled()) {
			this.warmUpHogan();
			return;
		}
		this.warmUpFallbackChat();
	}

	/**
	 * Builds the Hogan loop and warms its model in the background, announcing in the chat when it is ready or
	 * failed.
	 */
	private void warmUpHogan() {
		HoganLoop ready = this.hoganLoop();
		// hoganLoop() has already reported a missing model, so nothing more is said here.
		if (ready == null || this.loopModel == null) {
			return;
		}
		this.shell.appendChatNotice("Hogan is warming up ...");
		this.loopModel.warmUp(
				seconds -> Platform.runLater(() -> {
					this.shell.appendChatNotice(String.format(
							"Hogan is ready (%.1fs). I am your Zenvenex assistant: I can write Zenvenex code for the "
									+ "REPL or the code window, and find the documentation for a class when you ask for it.",
							seconds));
					this.offerGuide();
				}),
				failure -> Platform.runLater(() -> this.shell.appendChatError("Hogan could not start: " + failure)));
	}

	/**
	 * Links the Hogan guide in the chat.
	 */
	private void offerGuide() {
		this.shell.appendChatLink("Read the Hogan guide", AgrApp.HOGAN_GUIDE_PAGE);
		this.shell.appendChatDescription(" - what it can do, and how to ask for it.");
	}

	/**
	 * Cancels the single-turn chat's current reply, if there is a chat model.
	 */
	private void stopChat() {
		// Only the single-turn chat can be stopped; a loop reply on the worker thread is not
		// touched.
		if (this.chatModel != null) {
			this.chatStopRequested = true;
			this.chatModel.cancelReply();
		}
	}

	/**
	 * Warms the single-turn chat model in the background, announcing in the chat when it is ready or failed.
	 */
	private void warmUpFallbackChat() {
		// report is false here, so a missing model is reported only when a message is sent.
		Path modelFile = this.chatModelFile(false);
		if (modelFile == null) {
			return;
		}

		if (this.chatModel == null) {
			this.chatModel = new ChatModel(modelFile,
					this.globalConfig.getLlamaLibPath(), this.paths.chatCacheDir());
		}
		this.shell.appendChatNotice("Hogan is warming up ...");
		this.chatModel.warmUp(new ChatModel.WarmSink()
		{
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void ready(double seconds)
			{
				Platform.runLater(() -> {
					AgrApp.this.shell.appendChatNotice(String.format(
							"Hogan is ready (%.1fs). I am your Zenvenex assistant: I can write Zenvenex code for the "
									+ "REPL or the code window, and find the documentation for a class when you ask for it.",
							seconds));
					AgrApp.this.offerGuide();
				});
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void failed(String failure)
			{
				Platform.runLater(() -> AgrApp.this.shell.appendChatError("Hogan could not start: " + failure));
			}
		});
	}

	/**
	 * Resolves and checks the configured chat model file.
	 *
	 * @param report Whether a problem should be written into the chat when the file cannot be found.
	 *
	 * @return The file, or null when it is not configured or not there.
	 */
	private Path chatModelFile(boolean report) {
		String configured = this.globalConfig.getChatModelPath();
		if (configured == null || configured.isBlank()) {
			if (report) {
				this.shell.appendChatError("No model is configured. Set \"chatModelPath\" in "
						+ this.paths.configFile() + " to the path of a .gguf model file, then restart AGR.");
			}
			return null;
		}
		Path modelFile = Path.of(configured);
		// A relative path resolves against the working directory, so the message shows it made
		// absolute.
		if (!Files.isRegularFile(modelFile)) {
			if (report) {
				this.shell.appendChatError("Model file not found: " + modelFile.toAbsolutePath()
						+ ". Correct \"chatModelPath\" in " + this.paths.configFile() + ", then restart AGR.");
			}
			return null;
		}
		return modelFile;
	}

	/**
	 * Opens an Zenvenex file in the scratchpad, asking first when it has unsaved changes.
	 */
	private void scratchOpen() {
		if (this.shell.isScratchDirty() &&
				!this.confirm("The scratchpad has unsaved changes - discard them and open a file?")) {
			return;
		}
		FileChooser fc = this.scratchChooser("Open Scratchpad File");
		File file = fc.showOpenDialog(this.stage);
		if (file == null) {
			return;
		}
		try {
			String text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
			this.shell.setScratchText(text);
			// The file association and the remembered folder change only after the read succeeds.
			// A failed read leaves the scratchpad as it was.
			this.scratchFile = file.toPath();
			this.rememberScratchDir(file.toPath());
			if (this.scratchLsp != null) {
				this.scratchLsp.setDocument(text);
			}
			this.persist();
		}
		catch (IOException e) {
			this.shell.appendError("Could not open file: " + e.getMessage());
		}
	}

	/**
	 * Saves the scratchpad to its current file, asking only when there is none yet.
	 */
	private void scratchSave() {
		if (this.scratchFile == null) {
			this.scratchSaveAs();
			return;
		}
		this.writeScratch(this.scratchFile);
	}

	/**
	 * Saves the scratchpad to a chosen file, which becomes its current file.
	 */
	private void scratchSaveAs() {
		FileChooser fc = this.scratchChooser("Save Scratchpad As");
		if (this.scratchFile != null) {
			fc.setInitialFileName(this.scratchFile.getFileName().toString());
		}
		else {
			fc.setInitialFileName("scratch.aus");
		}
		File file = fc.showSaveDialog(this.stage);
		if (file == null) {
			return;
		}
		// The association moves to the new file only when the write succeeds, so a failed Save As
		// keeps the old one.
		if (this.writeScratch(file.toPath())) {
			this.scratchFile = file.toPath();
			this.rememberScratchDir(file.toPath());
		}
	}

	/**
	 * Clears the scratchpad and forgets its file association.
	 */
	private void scratchClear() {
		if (this.shell.isScratchDirty() &&
				!this.confirm("The scratchpad has unsaved changes - discard them and clear it?")) {
			return;
		}
		this.shell.clearScratch();
		// The association is cleared and persisted, so the next start does not re-associate the
		// old file.
		this.scratchFile = null;
		if (this.scratchLsp != null) {
			this.scratchLsp.setDocument("");
		}
		this.persist();
	}

	/**
	 * Writes the scratchpad to a path and marks it saved.
	 * @param path The destination.
	 * @return True on success.
	 */
	private boolean writeScratch(Path path) {
		try {
			// This creates the file, or truncates an existing one before writing.
			Files.writeString(path, this.shell.getScratchText(), StandardCharsets.UTF_8);
			this.shell.markScratchSaved();
			this.persist();
			return true;
		}
		catch (IOException e) {
			this.shell.appendError("Could not save file: " + e.getMessage());
			return false;
		}
	}

	/**
	 * A file chooser filtered to Zenvenex files and opening where the
	 * scratchpad folder left off last time.
	 * @param title The dialog title.
	 * @return The chooser.
	 */
	private FileChooser scratchChooser(String title) {
		FileChooser fc = new FileChooser();
		fc.setTitle(title);
		fc.getExtensionFilters()
				.addAll(
						new FileChooser.ExtensionFilter("Zenvenex files", "*.aus"),
						new FileChooser.ExtensionFilter("All files", "*.*"));
		String dir = this.config.getLastScratchDir(this.workspace.root().toString());
		// This is skipped when no folder is remembered or the folder no longer exists, leaving the
		// chooser's own default.
		if (dir != null) {
			File d = new File(dir);
			if (d.isDirectory()) {
				fc.setInitialDirectory(d);
			}
		}
		return fc;
	}

	/**
	 * Remembers the folder a scratchpad file lives in, for the next chooser.
	 * @param path The file.
	 */
	private void rememberScratchDir(Path path) {
		Path parent = path.getParent();
		if (parent != null) {
			this.config.setLastScratchDir(parent.toString());
		}
	}

	/**
	 * Puts a freshly loaded workspace on screen: the document in the code
	 * window, the transcript and history panes, the scratchpad, and a live
	 * engine with its inspector.
	 *
	 * @param ls The loaded state.
	 * @throws Exception When the engine cannot be installed.
	 */
	private void installWorkspace(Workspace.Loaded ls) throws Exception {
		Session s = this.workspace.current();
		// The engine is installed first; if it throws, start() fails before any pane is filled.
		this.installEngine(s);

		this.shell.setBufferText(ls.getBuffer());
		this.shell.setTranscript(ls.getTranscript());
		this.shell.setHistory(ls.getHistory());
		// The cursor is reset after the new history list is set, so stepping starts from the
		// loaded entries.
		this.history.reset();

		this.shell.setScratchText(ls.getScratchpad());
		// Re-associate the scratchpad with its file from the last session,
		// so a later Save does not need to ask where to put the file again
		String sf = this.config.getScratchpadFile();
		if (sf != null && !sf.isBlank()) {
			this.scratchFile = Path.of(sf);
		}
		else {
			this.scratchFile = null;
		}

		if (this.lsp != null) {
			this.lsp.setDocument(ls.getBuffer());
		}
		if (this.scratchLsp != null) {
			this.scratchLsp.setDocument(ls.getScratchpad());
		}

		// Readiness is polled again for the newly started Fxgl scene.
		this.pollGraphicsReady();
	}

	/**
	 * Attaches the engine's Fxgl node and the live inspector to the shell,
	 * and binds the drawing pane to the engine. Used both when the workspace is
	 * first opened and when Reset engine rebuilds it.
	 *
	 * @param s The running session.
	 * @throws Exception When the Fxgl engine cannot start.
	 */
	private void installEngine(Session s) throws Exception {
		// A rebuilt engine is a new object, so the logger is set on it again.
		if (this.outputLog != null) {
			s.getEngine().setLogger(this.outputLog);
		}
		// Graphics are marked down until the poll sees the Fxgl scene again.
		this.themeRuntime.markGraphicsDown();
		FXGLPane node = s.startFxgl();
		this.shell.setFxglNode(node);
		GraphicsPane graphics = this.shell.getGraphics();
		AgrBridge.bindDrawPane(s.getEngine(),
				graphics.getDrawPane());
		this.shell.setInspectorModel(new InspectorModel(s.getEngine(), s.getScriptScope()));
		graphics.clearDrawPane();
		// Visibility follows the session's stored setting.
		graphics.applyDrawPaneVisible(s.isDrawPaneVisible());
	}

	/**
	 * Throws away the live Engine and builds a fresh one: every variable, class and include is gone and the
	 * graphics pane is empty again.
	 */
	private void resetEngine() {
		try {
			// reset() gives a new session. installEngine reattaches it, and the poll marks
			// graphics ready once its scene is live.
			Session fresh = this.workspace.reset();
			this.installEngine(fresh);
			this.pollGraphicsReady();
			this.shell.appendValue("Engine reset. Every variable, class and include is gone, and the graphics pane is empty.");
			this.shell.refreshInspector();
		}
		catch (Exception e) {
			this.shell.appendError("Could not reset the Engine: " + e.getMessage());
		}
	}

	/**
	 * Watches the Fxgl engine and tells the theme runtime once its scene
	 * exists.
	 */
	private void pollGraphicsReady() {
		// A timer asks each frame until the Fxgl scene is live; it gives up after six seconds.
		AnimationTimer poll = new AnimationTimer()
		{
			private long start = -1L;

			@Override
			public void handle(long now)
			{
				// The timer's timestamps are in nanoseconds, and the first frame only records its
				// start. The limit of 6_000_000_000 is therefore six seconds after polling began.
				// A start of -1 means no frame has run yet.
				if (this.start < 0L) {
					this.start = now;
				}
				// The timer stops before markGraphicsReady, so the runtime is told only once.
				// After a timeout the runtime stays marked down.
				if (AgrApp.isFxglReady()) {
					this.stop();
					AgrApp.this.themeRuntime.markGraphicsReady();
				}
				else if (now - this.start > 6_000_000_000L) {
					this.stop();
				}
			}
		};
		poll.start();
	}

	/**
	 * True when the Fxgl engine's scene exists.
	 * @return Readiness.
	 */
	private static boolean isFxglReady() {
		try {
			// Before the Fxgl engine is up, this call can throw rather than return null, so any
			// throwable counts as not ready.
			return FXGL.getGameScene() != null;
		}
		catch (Throwable notReady) {
			return false;
		}
	}

	/**
	 * The stylesheet converter handed to CSSFX: a stylesheet loaded from a regular file url gets that file as its
	 * {@link Path}, so CSSFX live-reloads it as the file changes on disk. Any other stylesheet is not watched.
	 */
	private static Path watchableFile(String uri) {
		try {
			// Only file: urls can be watched. A stylesheet from a jar or the network, a malformed
			// url, or a path that is not a regular file all return null, meaning not watched.
			if (uri == null || !uri.startsWith("file:")) {
				return null;
			}
			Path p = Path.of(URI.create(uri));
			if (!Files.isRegularFile(p)) {
				return null;
			}
			return p;
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Evaluates the code window against the workspace's session. The buffer is cleared unless the evaluation
	 * failed.
	 */
	private void runCurrent() {
		Session cur = this.workspace.current();
		if (cur == null) {
			return;
		}
		String src = this.shell.getBufferText();
		if (src != null && !src.isBlank()) {
			this.shell.appendEcho(src);
			EvalResult r = cur.evaluate(src);
			// Kinds other than VALUE and ERROR print nothing, but the source is still recorded in
			// history.
			switch (r.getKind()) {
				case VALUE -> this.shell.appendValue(r.getText());
				case ERROR -> this.shell.appendError(r.getText());
				default -> {	}
			}
			this.shell.pushHistory(src);
			this.history.reset();
			this.shell.refreshInspector();
			try {
				this.workspace.recordHistory(src, System.currentTimeMillis());
			}
			catch (IOException e) {
				this.shell.appendError("Could not save history: " + e.getMessage());
			}
			// Evaluated code leaves the window; code that does not evaluate stays put.
			if (!r.isError()) {
				this.shell.setBufferText("");
			}
			// The whole workspace is persisted after every evaluation.
			this.persist();
		}
	}

	/**
	 * Applies the selected theme.
	 *
	 * @param name The theme's name.
	 */
	private void selectTheme(String name) {
		this.applyTheme(name);
	}

	/**
	 * Replaces the scene's stylesheets with the theme's, records the choice, and refreshes the docs viewer and
	 * the theme runtime.
	 *
	 * @param name The theme's name.
	 */
	private void applyTheme(String name) {
		String url = this.themes.cssUrl(name);
		// The list is cleared first so no rule of the previous theme lingers. With no url the
		// scene is left without a stylesheet, yet the name is still recorded.
		this.scene.getStylesheets().clear();
		if (url != null) {
			this.scene.getStylesheets().add(url);
		}
		this.config.setTheme(name);
		if (this.docWindow != null) {
			this.docWindow.refreshTheme();
		}
		if (this.themeRuntime != null) {
			this.themeRuntime.apply(name);
		}
	}

	/**
	 * Shows the modal About dialog, styled with the main scene's stylesheets and
	 * framed with the AGR title bar.
	 */
	private void showAbout() {
		Label appName = new Label("Zenvenex Graphical REPL (AGR)");
		appName.getStyleClass().add("about-title");

		VBox lines = new VBox(6,
				aboutLine("Zenvenex version: " + Main.version),
				aboutLine("Copyright \u00a9 2026 Sam Placeholder"),
				aboutLine("License: GNU General Public License, Version 2 with the Classpath Exception"));

		Button close = new Button("Close");
		close.getStyleClass().add("agr-run");

		VBox content = new VBox(16, appName, lines, close);
		content.getStyleClass().add("about-dialog");
		content.setAlignment(Pos.CENTER_LEFT);
		content.setPadding(new Insets(24));

		// The same custom frame as the main window, close-only.
		Stage dialog = new Stage();
		dialog.initOwner(this.stage);
		dialog.initModality(Modality.APPLICATION_MODAL);
		dialog.setTitle("About AGR");
		Parent root = AgrWindowDecorations.decorate(dialog,
				"About AGR", content, false, List.of(FxTitleBarButton.CLOSE), dialog::close);
		Scene s = new Scene(root);
		// This copies the main scene's stylesheets at opening; a theme change while the dialog is
		// open does not restyle it.
		s.getStylesheets().setAll(this.scene.getStylesheets());
		dialog.setScene(s);
		close.setOnAction(e -> dialog.close());
		// This blocks until the dialog closes, and the modality keeps the main window from taking
		// input meanwhile.
		dialog.showAndWait();
	}

	/**
	 * One About dialog line.
	 * @param text The line.
	 * @return The label.
	 */
	private Label aboutLine(String text) {
		Label l = new Label(text);
		l.getStyleClass().add("about-line");
		l.setWrapText(true);
		return l;
	}

	/**
	 * Asks a yes/no question.
	 * @param message The question.
	 * @return True for Yes.
	 */
	private boolean confirm(String message) {
		return AgrConfirm.ask(this.stage, this.scene, "Confirm", message);
	}

	/**
	 * Saves the layout, the buffer, the transcript, the scratchpad and the workspace configuration. Best effort - a
	 * failed write is ignored.
	 */
	private void persist() {
		try {
			this.config.setOuterDivider(this.shell.getOuterDivider());
			this.config.setInnerDivider(this.shell.getInnerDivider());
			this.config.setWindowMaximized(this.stage.isMaximized());
			// Width and height are saved only while not maximized, so the size kept is the last
			// normal window size.
			if (!this.stage.isMaximized()) {
				this.config.setWindowWidth(this.scene.getWidth());
				this.config.setWindowHeight(this.scene.getHeight());
			}
			Session cur = this.workspace.current();
			if (cur != null) {
				// Recorded even when there is no file, so a cleared association stays cleared.
				String sf = null;
				if (this.scratchFile != null) {
					sf = this.scratchFile.toString();
				}
				this.config.setScratchpadFile(sf);
			}
			this.workspace.persist(this.shell.getBufferText(), this.shell.getTranscriptText(),
					this.shell.getScratchText());
			// An IOException at any step skips the steps after it, this save included.
			this.config.save(this.paths.workspaceConfigFile());
		}
		catch (IOException ignored) {
			// Saving is best effort.
		}
	}

	/**
	 * Asks for a single line of text.
	 * @param header The header text.
	 * @param label The field label.
	 * @param initial The initial value.
	 * @return The entered value, when not cancelled.
	 */
	private Optional<String> prompt(String header, String label, String initial) {
		TextInputDialog d = new TextInputDialog(initial);
		d.initOwner(this.stage);
		d.setTitle("agr");
		d.setHeaderText(header);
		d.setContentText(label);
		return d.showAndWait();
	}
}
