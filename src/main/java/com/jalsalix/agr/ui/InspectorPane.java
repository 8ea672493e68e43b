package com.jalsalix.agr.ui;

import com.zenvenex.types.ZenvenexType;
import com.jalsalix.agr.session.InspectorModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javafx.collections.ObservableList;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

/**
 * The Inspector: a tree of the live scope above a filterable list of the class library.
 *
 * Everything reads from {@link InspectorModel}; this class is wiring and layout.
 */
public final class InspectorPane extends SplitPane {

	/**
	 * Separates the labels of a node path in an expansion key.
	 */
	private static final String SEP = "\u0000";

	private final TreeView<InspectorModel.Entry> tree = new TreeView<>();
	private final ListView<InspectorModel.ClassRow> classList = new ListView<>();

	private final TextField filter = new TextField();
	private final CheckBox showStdlib = new CheckBox("Show stdlib classes");
	private final Button resetEngine = new Button("Reset Engine");

	private InspectorModel model = new InspectorModel(null, null);
	private Runnable onResetEngine;

	public InspectorPane() {
		setOrientation(Orientation.VERTICAL);
		buildTree();

		this.getItems().addAll(buildScopeSection(), buildClassSection());
		this.setDividerPositions(0.6);

		refresh();
	}

	public void setModel(InspectorModel m) {
		this.model = m;
		this.tree.setRoot(null);
		refresh();
	}

	/**
	 * Wire the reset-Engine action. A null action disables the button.
	 */
	public void setOnResetEngine(Runnable action) {
		this.onResetEngine = action;
		this.resetEngine.setDisable(action == null);
	}

	// --- scope screen ---

	private Region buildScopeSection() {
		this.resetEngine.setTooltip(new Tooltip(
			"Throw away the current Engine and start a new one. Clears every "
			+ "variable and class, restarts the FXGL window, and empties the "
			+ "graphics pane. Your code, transcript, history and Scratchpad are kept."));
		this.resetEngine.setDisable(true);
		this.resetEngine.setOnAction(e -> resetEngine());

		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		HBox bar = new HBox(6, new Label("Scope"), spacer, this.resetEngine);
		bar.setAlignment(Pos.CENTER_LEFT);
		bar.getStyleClass().add("agr-inspector-bar");

		VBox box = new VBox(this.tree, bar);
		VBox.setVgrow(this.tree, Priority.ALWAYS);
		return box;
	}

	private void resetEngine() {
		if (this.onResetEngine == null) {
			return;
		}
		boolean ok = confirm("Reset Engine",
			"This throws away the current Engine and starts a new one. "
			+ "Every variable, class and include you have loaded is lost, the "
			+ "FXGL window restarts, and the graphics pane is emptied.\n\n"
			+ "Your code window, transcript, history and Scratchpad are kept. "
			+ "This cannot be undone.");
		if (!ok) {
			return;
		}
		this.onResetEngine.run();
	}

	/** The tree's hidden root, for tests. */
	TreeItem<InspectorModel.Entry> getTreeRootForTest() {
		return this.tree.getRoot();
	}

	private void buildTree() {
		this.tree.getStyleClass().add("agr-inspector-tree");
		this.tree.setShowRoot(false);
		this.tree.setContextMenu(buildTreeMenu());

		this.tree.setCellFactory(tv -> new TreeCell<InspectorModel.Entry>() {
			@Override
			protected void updateItem(InspectorModel.Entry item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					return;
				}
				String text = item.getText();
				if (item.getSlot() == InspectorModel.Slot.CYCLE) {
					text += "  (cycle)";
				}
				setText(text);
			}
		});

		VBox.setVgrow(this.tree, Priority.ALWAYS);
	}

	// --- delete a value node ---

	private ContextMenu buildTreeMenu() {
		MenuItem del = new MenuItem("Delete");
		del.setOnAction(e -> deleteSelectedValue());

		ContextMenu menu = new ContextMenu(del);
		// Rebuild the label for whatever is selected now, and disable when it can't be deleted.
		menu.setOnShowing(e -> {
			InspectorModel.Entry sel = selectedEntry();
			if (sel == null || !sel.isDeletable()) {
				del.setDisable(true);
				del.setText("Delete");
				return;
			}
			del.setDisable(false);
			del.setText(deleteLabel(sel));
		});
		return menu;
	}

	/** The menu wording for the selected entry's kind. */
	private static String deleteLabel(InspectorModel.Entry e) {
		if (e.getSlot() == InspectorModel.Slot.MEMBER) {
			return "Set member to null";
		}
		if (e.getSlot() == InspectorModel.Slot.LIST_ITEM) {
			return "Remove item " + e.getLabel();
		}
		if (e.getSlot() == InspectorModel.Slot.MAP_ENTRY) {
			return "Remove key '" + e.getLabel() + "'";
		}
		return "Delete '" + e.getLabel() + "'";
	}

	private InspectorModel.Entry selectedEntry() {
		TreeItem<InspectorModel.Entry> sel = this.tree.getSelectionModel().getSelectedItem();
		return sel == null ? null : sel.getValue();
	}

	/** Remove the selected value, without confirmation. */
	private void deleteSelectedValue() {
		InspectorModel.Entry sel = selectedEntry();
		if (sel == null || !sel.isDeletable()) {
			return;
		}

		if (this.model.delete(sel)) {
			// Rebuild the tree; expanded paths are kept.
			refresh();
		}
	}

	// --- class library ---

	private Region buildClassSection() {
		this.filter.setPromptText("Filter classes");
		this.filter.textProperty().addListener((o, was, now) -> refreshClasses());
		HBox.setHgrow(this.filter, Priority.ALWAYS);

		this.showStdlib.setSelected(false);
		this.showStdlib.selectedProperty().addListener((o, was, now) -> refreshClasses());

		HBox bar = new HBox(6, this.filter, this.showStdlib);
		bar.setAlignment(Pos.CENTER_LEFT);
		bar.getStyleClass().add("agr-inspector-bar");

		this.classList.getStyleClass().add("agr-inspector-classes");
		this.classList.setContextMenu(buildClassMenu());
		this.classList.setCellFactory(lv -> new ListCell<InspectorModel.ClassRow>() {
			private final Label name = new Label();
			private final Label detail = new Label();
			private final Region spacer = new Region();
			private final HBox box = new HBox(8, name, spacer, detail);
			{
				HBox.setHgrow(spacer, Priority.ALWAYS);
				box.setAlignment(Pos.CENTER_LEFT);
				detail.getStyleClass().add("agr-inspector-dim");
			}
			@Override
			protected void updateItem(InspectorModel.ClassRow item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setGraphic(null);
					setText(null);
					return;
				}
				name.setText(item.getName());
				String d = item.getFile();
				if (item.isStatic()) {
					d = "static  " + d;
				}
				this.detail.setText(d);
				setGraphic(this.box);
				setText(null);
			}
		});

		VBox box = new VBox(bar, this.classList);
		VBox.setVgrow(this.classList, Priority.ALWAYS);
		return box;
	}

	// --- delete a class ---

	/** Right-click menu for the class list. */
	private ContextMenu buildClassMenu() {
		MenuItem del = new MenuItem("Delete");
		del.setOnAction(e -> deleteSelectedClass());

		ContextMenu menu = new ContextMenu(del);
		menu.setOnShowing(e -> {
			InspectorModel.ClassRow sel = this.classList.getSelectionModel().getSelectedItem();
			if (sel == null || !sel.isDeletable()) {
				del.setDisable(true);
				del.setText("Delete");
				return;
			}
			del.setDisable(false);
			del.setText("Delete '" + sel.getName() + "'");
		});
		return menu;
	}

	/** Plan the removal, confirm it, then apply. */
	private void deleteSelectedClass() {
		InspectorModel.ClassRow sel = this.classList.getSelectionModel().getSelectedItem();
		if (sel == null || !sel.isDeletable()) {
			return;
		}

		InspectorModel.DeleteClassPlan plan = this.model.planDelete(sel.getName());
		if (plan.isEmpty()) {
			return;
		}

		if (!confirm("Delete Class", describe(plan))) {
			return;
		}

		this.model.applyDelete(plan);
		refreshClasses();
	}

	/** Spell out exactly what is going, so a cascade is never a surprise. */
	private static String describe(InspectorModel.DeleteClassPlan plan) {
		StringBuilder sb = new StringBuilder();

		List<String> removed = plan.getRemoved();
		if (removed.size() == 1) {
			sb.append("Delete class ").append(removed.get(0)).append("?");
		}
		else {
			sb.append("Delete ").append(removed.size()).append(" classes defined in the same file?\n  ")
				.append( String.join(", ", removed));
		}

		if (!plan.getFile().isBlank()) {
			sb.append("\n\nFile: ").append(plan.getFile());
		}

		if (!plan.getKeptStatic().isEmpty()) {
			sb.append("\n\nKept (static classes are not removed): ")
				.append( String.join(", ", plan.getKeptStatic()))
				.append("\nThe include stays loaded because of them.");
		}
		else if (plan.getIncludeEntry() != null) {
			sb.append("\n\nThe include is cleared, so including this file")
				.append(" again will load the edited definitions.");
		}

		sb.append("\n\nObjects that already exist keep working; only new")
			.append(" instances fail until the file is included again.");

		return sb.toString();
	}

	private boolean confirm(String title, String message) {
		Window owner = null;
		if (getScene() != null) {
			owner = getScene().getWindow();
		}
		return AgrConfirm.ask(owner, getScene(), title, message);
	}

	/** Re-read the open Engine's scope and the loaded include list. */
	public void refresh() {
		refreshTree();
		refreshClasses();
	}

	private void refreshTree() {
		// Save what was expanded before the rebuild, keyed by label path.
		Set<String> expanded = new HashSet<>();
		TreeItem<InspectorModel.Entry> oldRoot = this.tree.getRoot();
		if (oldRoot != null) {
			collectExpanded(oldRoot, "", expanded);
		}

		if (!this.model.hasScope()) {
			this.tree.setRoot(null);
			return;
		}

		TreeItem<InspectorModel.Entry> root = new TreeItem<>(null);
		root.setExpanded(true);
		List<ZenvenexType> empty = new ArrayList<>();
		for (InspectorModel.Entry e : this.model.roots()) {
			root.getChildren().add(new ScopeItem(e, empty));
		}
		this.tree.setRoot(root);
		restoreExpanded(root, "", expanded);
	}

	/** Record the path of every expanded descendant, keyed by label chain. */
	private void collectExpanded(TreeItem<InspectorModel.Entry> node, String prefix, Set<String> out) {
		if (!node.isExpanded()) {
			return;
		}
		for (TreeItem<InspectorModel.Entry> ch : node.getChildren()) {
			InspectorModel.Entry e = ch.getValue();
			if (e == null) {
				continue;
			}
			String key = prefix + SEP + e.getLabel();
			if (ch.isExpanded()) {
				out.add(key);
				collectExpanded(ch, key, out);
			}
		}
	}

	/** Expand only the nodes whose path was open before. Children are lazy, so this forces them. */
	private void restoreExpanded(TreeItem<InspectorModel.Entry> node, String prefix, Set<String> keys) {
		for (TreeItem<InspectorModel.Entry> ch : node.getChildren()) {
			InspectorModel.Entry e = ch.getValue();
			if (e == null) {
				continue;
			}
			String key = prefix + SEP + e.getLabel();
			if (keys.contains(key)) {
				ch.setExpanded(true);
				restoreExpanded(ch, key, keys);
			}
		}
	}

	/** Repopulate the list, keeping the filter and the selection. */
	private void refreshClasses() {
		InspectorModel.ClassRow sel = this.classList.getSelectionModel().getSelectedItem();
		String selName = sel == null ? null : sel.getName();

		List<InspectorModel.ClassRow> rows = this.model.classes(this.showStdlib.isSelected(), this.filter.getText());
		this.classList.getItems().setAll(rows);

		if (selName != null) {
			for (int i = 0; i < rows.size(); i++) {
				if (rows.get(i).getName().equals(selName)) {
					this.classList.getSelectionModel().select(i);
					break;
				}
			}
		}
	}

	/**
	 * A tree node that materialises its children on first access, so the whole scope is
	 * never walked eagerly.
	 */
	private final class ScopeItem extends TreeItem<InspectorModel.Entry> {
		/** The values from the root down to this node. */
		private final List<ZenvenexType> path;

		private boolean loaded = false;

		private ScopeItem(InspectorModel.Entry e, List<ZenvenexType> parentPath) {
			super(e);
			this.path = new ArrayList<>(parentPath);
			if (e.getValue() != null) {
				this.path.add(e.getValue()); // this node is now on the path
			}
		}

		@Override
		public ObservableList<TreeItem<InspectorModel.Entry>> getChildren() {
			if (!this.loaded) {
				this.loaded = true;
				List<TreeItem<InspectorModel.Entry>> kids = new ArrayList<>();

				InspectorModel.Entry e = getValue();
				if (e != null && e.getSlot() != InspectorModel.Slot.CYCLE) {
					for (InspectorModel.Entry c : model.childrenOf(e.getValue(), this.path) ) {
						kids.add(new ScopeItem(c, this.path));
					}
				}

				super.getChildren().setAll(kids);
			}

			return super.getChildren();
		}

		@Override
		public boolean isLeaf() {
			// Answer this without loading. JavaFX calls isLeaf() to draw the expander arrow
			// and to decide whether a node can be expanded at all, so asking it has to be
			// cheap. Fetching a node's children is reserved for real expansion.
			InspectorModel.Entry e = getValue();
			if (e == null || e.getSlot() == InspectorModel.Slot.CYCLE) {
				return true;
			}
			return !InspectorModel.hasChildren(e.getValue());
		}
	}
}
