package com.jalsalix.agr.ui;

import com.jalsalix.agr.keys.AgrAction;
import com.jalsalix.agr.keys.KeyBindings;
import com.jalsalix.agr.keys.KeyContext;
import com.jalsalix.zenvenex.stdlib.FxTitleBarButton;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * The modal Key Bindings dialog: a row per editable {@link AgrAction} with its current binding, a "Set" button that records the next
 * key chord and an "X" button that clears it. A chord without a modifier is refused (with a warning) for actions in text-typing
 * contexts unless the key only navigates or manages. A chord already bound to another action moves to the new one after confirmation.
 * Presets (AGR, VS Code, IntelliJ, Emacs, Vim) replace the current set; bindings can be imported from and exported to YAML files, and
 * reset restores the defaults. Bindings are saved when the dialog closes.
 */
public final class KeyBindingsDialog {

	/** Keys allowed without a modifier: they only navigate/manage, never type a character. */
	private static final Set<KeyCode> BARE_OK = Set.of(KeyCode.HOME, KeyCode.END, KeyCode.LEFT, KeyCode.RIGHT, KeyCode.UP, KeyCode.DOWN, KeyCode.PAGE_UP,
			KeyCode.PAGE_DOWN, KeyCode.BACK_SPACE, KeyCode.DELETE, KeyCode.TAB, KeyCode.ENTER, KeyCode.ESCAPE, KeyCode.INSERT, KeyCode.F1,
			KeyCode.F2, KeyCode.F3, KeyCode.F4, KeyCode.F5, KeyCode.F6, KeyCode.F7, KeyCode.F8, KeyCode.F9, KeyCode.F10, KeyCode.F11,
			KeyCode.F12);

	private final Stage owner;
	private final Scene parentScene;
	private final KeyBindings keys;
	private final Stage stage = new Stage();
	private final VBox table = new VBox();

	/** The labels showing each action's binding, so rows stay in sync as bindings change. */
	private final Map<AgrAction, Label> bindingLabels = new EnumMap<>(AgrAction.class);

	/** The action currently awaiting a chord, or null. */
	private AgrAction recording;
	/**
	 * Kept in a field so removeEventFilter gets the same instance that was added; a fresh method
	 * reference would not match and the filter would stay installed.
	 */
	private final EventHandler<KeyEvent> recordFilter = this::onRecordKey;

	public KeyBindingsDialog(Stage owner, Scene parentScene, KeyBindings keys) {
		this.owner = owner;
		this.parentScene = parentScene;
		this.keys = keys;
	}

	public void show() {
		Label title = new Label("Key Bindings");
		title.getStyleClass().add("keybindings-title");

		VBox content = new VBox(14, title, buildPresetBar(), buildTableScroll(), buildFileBar(), buildCloseBar());
		content.getStyleClass().add("keybindings-dialog");
		content.setPadding(new Insets(20));
		// Index 2 is the table's scroll pane in the order passed above, so reordering those
		// children changes which one grows.
		VBox.setVgrow(content.getChildren().get(2), Priority.ALWAYS);

		// Fills bindingLabels before the window opens, so the recording methods can find each
		// row's label.
		renderRows();

		stage.initOwner(owner);
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.setTitle("Key Bindings");
		Parent root = AgrWindowDecorations.decorate(stage, "Key Bindings", content, true, List.of(FxTitleBarButton.CLOSE), stage::close);
		Scene s = new Scene(root, 640, 620);
		// Copies the owner's stylesheets so the dialog uses the same style classes and theme.
		s.getStylesheets().setAll(parentScene.getStylesheets());
		stage.setScene(s);
		// Persist whatever the user changed, however the window is closed.
		stage.setOnHidden(e -> persist());
		stage.showAndWait();
	}

	// -----------------------------------------------------------------
	// Layout
	// -----------------------------------------------------------------

	private HBox buildPresetBar() {
		Label label = new Label("Preset:");
		label.getStyleClass().add("keybindings-section");
		HBox bar = new HBox(8, label,
				presetButton("AGR", "agr"), presetButton("VS Code", "vscode"), presetButton("IntelliJ", "intellij"),
				presetButton("Emacs", "emacs"), presetButton("Vim", "vim"));
		bar.setAlignment(Pos.CENTER_LEFT);
		return bar;
	}

	private Button presetButton(String text, String preset) {
		Button b = new Button(text);
		b.setOnAction(e -> {
			if (confirmOverwrite("Load the " + text + " preset? This replaces your current bindings.")) {
				cancelRecording();
				keys.loadPreset(preset);
				renderRows();
			}
		});
		return b;
	}

	private ScrollPane buildTableScroll() {
		table.getStyleClass().add("keybindings-table");
		table.setSpacing(2);
		ScrollPane sp = new ScrollPane(table);
		sp.setFitToWidth(true);
		sp.getStyleClass().add("keybindings-scroll");
		return sp;
	}

	private HBox buildFileBar() {
		Button importBtn = new Button("Import...");
		importBtn.setOnAction(e -> doImport());
		Button exportBtn = new Button("Export...");
		exportBtn.setOnAction(e -> doExport());
		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		Button reset = new Button("Reset to Defaults");
		reset.setOnAction(e -> {
			if (confirmOverwrite("Reset all bindings to the defaults? This replaces your current bindings.")) {
				cancelRecording();
				keys.reset();
				renderRows();
			}
		});
		HBox bar = new HBox(8, importBtn, exportBtn, spacer, reset);
		bar.setAlignment(Pos.CENTER_LEFT);
		return bar;
	}

	private HBox buildCloseBar() {
		Button close = new Button("Close");
		close.getStyleClass().add("agr-run");
		close.setOnAction(e -> stage.close());
		HBox bar = new HBox(close);
		bar.setAlignment(Pos.CENTER_RIGHT);
		return bar;
	}

	// -----------------------------------------------------------------
	// Table rendering
	// -----------------------------------------------------------------

	private void renderRows() {
		table.getChildren().clear();
		bindingLabels.clear();
		// Starts as null so the first editable action always gets a header. A header is added only
		// when the category changes, so an action of one category placed between actions of
		// another produces a repeated header.
		String category = null;
		for (AgrAction a : AgrAction.values()) {
			if (!a.isEditable()) {
				continue; // non-editable actions get no row
			}
			if (!a.category().equals(category)) {
				category = a.category();
				Label header = new Label(category);
				header.getStyleClass().add("keybindings-category");
				table.getChildren().add(header);
			}
			table.getChildren().add(buildRow(a));
		}
	}

	private HBox buildRow(AgrAction action) {
		Label name = new Label(action.label());
		name.getStyleClass().add("keybindings-action");
		name.setPrefWidth(220);
		Label binding = new Label(displayOf(action));
		binding.getStyleClass().add("keybindings-binding");
		binding.setPrefWidth(180);
		bindingLabels.put(action, binding);
		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		Button set = new Button("Set");
		set.setOnAction(e -> startRecording(action));
		Button clear = new Button("X");
		clear.setOnAction(e -> {
			// Ends any pending recording first, so a half-recorded chord cannot land after the
			// clear.
			cancelRecording();
			keys.setBinding(action, null);
			refreshLabels();
		});
		HBox row = new HBox(10, name, binding, spacer, set, clear);
		row.getStyleClass().add("keybindings-row");
		row.setAlignment(Pos.CENTER_LEFT);
		return row;
	}

	private String displayOf(AgrAction action) {
		KeyCombination c = keys.combo(action);
		return c == null ? "(unbound)" : c.getDisplayText();
	}

	private void refreshLabels() {
		for (Map.Entry<AgrAction, Label> e : bindingLabels.entrySet()) {
			e.getValue().setText(displayOf(e.getKey()));
		}
	}

	// -----------------------------------------------------------------
	// Recording
	// -----------------------------------------------------------------

	private void startRecording(AgrAction action) {
		// Only one action records at a time. Cancelling the previous recording removes its filter,
		// so the filter is never added twice.
		cancelRecording();
		recording = action;
		Label l = bindingLabels.get(action);
		if (l != null) {
			l.setText("Press a key... (Esc to cancel)");
		}
		stage.getScene().addEventFilter(KeyEvent.KEY_PRESSED, recordFilter); // capture before buttons see Tab/Enter/arrows/Esc
	}

	private void cancelRecording() {
		// Does nothing when nothing is recording, so every path that rebuilds or closes can call
		// it freely.
		if (recording == null) {
			return;
		}
		stage.getScene().removeEventFilter(KeyEvent.KEY_PRESSED, recordFilter);
		AgrAction was = recording;
		recording = null;
		Label l = bindingLabels.get(was);
		if (l != null) {
			l.setText(displayOf(was));
		}
	}

	private void onRecordKey(KeyEvent e) {
		e.consume(); // never let the chord reach another handler while recording
		if (recording == null) {
			return;
		}
		KeyCode code = e.getCode();
		// Pressing Ctrl or Shift alone arrives as its own KEY_PRESSED; the chord is taken from the
		// first non-modifier key.
		if (code.isModifierKey()) {
			return; // wait for the real key
		}
		// Only a bare Esc cancels. Esc with a modifier is recorded like any other chord, so a bare
		// Esc can never be bound here.
		if (code == KeyCode.ESCAPE && noModifiers(e)) {
			cancelRecording();
			return;
		}
		// Shortcut is not added as its own modifier; the chord keeps whichever of Ctrl or Meta was
		// physically down.
		List<KeyCombination.Modifier> mods = modifiersOf(e);
		AgrAction action = recording;

		// Guard: a bare printable key, or one with Shift alone, in a text-editing context would eat
		// typed text.
		if ((mods.isEmpty() || mods.equals(List.of(KeyCombination.SHIFT_DOWN))) && !BARE_OK.contains(code)) {
			if (action.context() == KeyContext.EDITOR || action.context() == KeyContext.CHAT || action.context() == KeyContext.TEXT_FONT) {
				warn("Where text is typed, add a modifier such as Ctrl - a plain key would be typed as text.");
				cancelRecording();
				return;
			}
		}

		KeyCodeCombination combo = new KeyCodeCombination(code, mods.toArray(new KeyCombination.Modifier[0]));
		// Null when no other action already uses this chord.
		AgrAction clash = keys.conflict(action, combo);
		if (clash != null) {
			if (!confirmOverwrite("\"" + combo.getDisplayText() + "\" is already bound to \"" + clash.label() + "\". Move it to \""
					+ action.label() + "\"?")) {
				cancelRecording();
				return;
			}
		}
		// Ends recording without restoring the old label text, because refreshLabels below
		// rewrites every label from the new bindings.
		stage.getScene().removeEventFilter(KeyEvent.KEY_PRESSED, recordFilter);
		recording = null;
		if (clash != null) {
			// The other action is cleared before the new one is set, so the chord ends up bound to
			// exactly one action.
			keys.setBinding(clash, null); // displaced; the user was warned via the prompt
		}
		keys.setBinding(action, combo);
		refreshLabels();
	}

	private static boolean noModifiers(KeyEvent e) {
		return !e.isControlDown() && !e.isShiftDown() && !e.isAltDown() && !e.isMetaDown() && !e.isShortcutDown();
	}

	private static List<KeyCombination.Modifier> modifiersOf(KeyEvent e) {
		List<KeyCombination.Modifier> mods = new ArrayList<>();
		if (e.isControlDown()) {
			mods.add(KeyCombination.CONTROL_DOWN);
		}
		if (e.isShiftDown()) {
			mods.add(KeyCombination.SHIFT_DOWN);
		}
		if (e.isAltDown()) {
			mods.add(KeyCombination.ALT_DOWN);
		}
		if (e.isMetaDown()) {
			mods.add(KeyCombination.META_DOWN);
		}
		return mods;
	}

	// -----------------------------------------------------------------
	// Import / export / persist
	// -----------------------------------------------------------------

	private void doImport() {
		// Confirms before the file chooser opens; cancelling the chooser leaves the bindings
		// untouched.
		if (!confirmOverwrite("Import bindings from a file? This replaces your current bindings.")) {
			return;
		}
		FileChooser fc = new FileChooser();
		fc.setTitle("Import Key Bindings");
		fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("YAML", "*.yaml", "*.yml"));
		File file = fc.showOpenDialog(stage);
		if (file == null) {
			return;
		}
		try {
			cancelRecording();
			// Rows are rebuilt only if the import succeeds; on failure the warning shows the
			// exception's message.
			keys.importFrom(file.toPath());
			renderRows();
		} catch (Exception ex) {
			warn("Could not import bindings: " + ex.getMessage());
		}
	}

	private void doExport() {
		FileChooser fc = new FileChooser();
		fc.setTitle("Export Key Bindings");
		fc.setInitialFileName("keybindings.yaml");
		fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("YAML", "*.yaml", "*.yml"));
		File file = fc.showSaveDialog(stage);
		if (file == null) {
			return;
		}
		try {
			keys.exportTo(file.toPath());
		} catch (Exception ex) {
			warn("Could not export bindings: " + ex.getMessage());
		}
	}

	/** Saves the bindings (run when the dialog closes). */
	private void persist() {
		// Removes any recording filter before saving, so a half-recorded chord is dropped.
		cancelRecording();
		try {
			keys.save();
		} catch (Exception ex) {
			// Said, so the changes are not lost unnoticed; the dialog still closes.
			warn("Could not save the bindings: " + ex.getMessage());
		}
	}

	private boolean confirmOverwrite(String message) {
		Alert a = new Alert(Alert.AlertType.CONFIRMATION, message, ButtonType.OK, ButtonType.CANCEL);
		a.initOwner(stage);
		a.setHeaderText(null);
		// True only for OK; Cancel or closing the alert returns false.
		return a.showAndWait().filter(b -> b == ButtonType.OK).isPresent();
	}

	private void warn(String message) {
		Alert a = new Alert(Alert.AlertType.WARNING, message, ButtonType.OK);
		// A failed save is said after this dialog has hidden, so over the main window, which gets
		// the focus back.
		a.initOwner(stage.isShowing() ? stage : owner);
		a.setHeaderText(null);
		a.showAndWait();
	}

}
