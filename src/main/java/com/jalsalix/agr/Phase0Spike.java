package com.jalsalix.agr;

import com.almasb.fxgl.app.FXGLPane;
import com.zenvenex.Engine;
import com.zenvenex.types.ZenvenexException;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexType;
import com.jalsalix.zenvenex.ZenvenexLang;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

/**
 * De-risk spike. Standalone JavaFX window which creates a live FXGL
 * window owned by an Zenvenex script engine, extracts the FXGLPane from the
 * game.embeddedLaunch result, embeds it in a plain Java JavaFX node, and
 * exercises: transparency (host backing shows through), engine submission into
 * the running game, and a full FXGL teardown plus re-creation (session
 * reload).
 *
 * <p>Every step logs [PASS]/[FAIL] with detail to stdout and onscreen so the
 * spike is self-reporting.
 */
public class Phase0Spike {

  /**
   * These statics are touched only on the FX application thread, by button handlers and
   * PauseTransition callbacks.
   */
  private static SplitPane split;
  private static StackPane fxglHost;
  // Strong magenta backing.
  private static final Color BACKING = Color.rgb(0xFF, 0x00, 0xFF);
  private static SpikeSession current;
  private static int sessionCounter = 0;
  private static Label status;

  public static void main(String[] args) {
    setupLogging();
    // Start the JavaFX toolkit and build the window on the FX application thread.
    Platform.startup(Phase0Spike::buildAndShow);
  }

  private static void setupLogging() {
  }

  private static void buildAndShow() {
    // Closing the last window ends the JavaFX toolkit.
    Platform.setImplicitExit(true);

    split = new SplitPane();
    VBox controls = buildControls();

    // Create the first FXGL session, extract the pane, embed it.
    current = createSession();
    // createSession has already reported the cause, and the window is never shown.
    if (current == null) {
      report("session 1 embed", false, "createSession returned null");
      return;
    }
    report("session 1 embed", true, "FXGLPane extracted, class=" + current.paneNode.getClass().getName());

    // Must exist before installPane, which binds the pane's render size to this host.
    fxglHost = new StackPane();
    // Host backing: this magenta background shows through wherever the FXGL
    // pane's render surface is transparent (left pane area).
    fxglHost.setBackground(new Background(new BackgroundFill(BACKING, null, null)));

    // Embed the pane in the plain JavaFX host.
    installPane(current.paneNode);

    split.getItems().addAll(fxglHost, controls);
    split.setDividerPositions(0.62);

    Stage stage = new Stage();
    stage.setTitle("agr Phase 0 - FXGL embedding spike");
    Scene scene = new Scene(split, 1000, 620);
    stage.setScene(scene);
    stage.show();

    // Deferred so the check runs after the stage is shown and the pane has a scene and a size.
    Platform.runLater(() -> {
      report("session 1 in scene graph", current.paneNode.getScene() != null,
          "w=" + current.paneNode.getWidth() + " h=" + current.paneNode.getHeight());
    });

    // Schedule an automated sequence to exercise the paths without user input.
    runAutomatedSequence();
  }

  private static void installPane(FXGLPane pane) {
    // Lifts the max size so the StackPane can stretch the pane to fill the host.
    pane.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
    // Size the pane by binding its render surface to the host size.
    pane.renderWidthProperty().bind(fxglHost.widthProperty());
    pane.renderHeightProperty().bind(fxglHost.heightProperty());
    // Render surface is transparent so the magenta host backing shows.
    pane.setRenderFill(Color.TRANSPARENT);
    // setAll replaces the previous session's pane instead of stacking a second one.
    fxglHost.getChildren().setAll(pane);
  }

  private static VBox buildControls() {
    VBox box = new VBox(12);
    box.setPadding(new Insets(16));

    Label title = new Label("agr Phase 0 spike");
    Label desc = new Label(
        "Left: a live FXGL window created and owned by an Zenvenex\n" +
        "Engine, embedded in this plain Java SplitPane.\n\n" +
        "Transparency: the FXGL render fill is set transparent and\n" +
        "the pane sits over a MAGENTA host background. If magenta\n" +
        "shows through the left pane, the CSS-driven FXGL background\n" +
        "(design 3.4) works. An opaque/black pane means it does not.\n\n" +
        "Drive: a new engine submission adds text to the running\n" +
        "game. Switch: tears the FXGL window down and builds a\n" +
        "fresh one in a new engine (the session-switch cycle).");
    Button driveBtn = new Button("Drive current session");
    driveBtn.setOnAction(e -> driveCurrent());
    Button switchBtn = new Button("Switch session");
    switchBtn.setOnAction(e -> switchSession());

    status = new Label("ready");
    status.setWrapText(true);
    box.getChildren().addAll(title, desc, driveBtn, switchBtn, status);
    return box;
  }

  /**
   * Each delay counts from this call, not from the previous step, so the steps fire at 1.2, 1.5,
   * 3.0 and 4.5 s. The last drive hits the session created by the switch.
   */
  private static void runAutomatedSequence() {
    // After the pane settles, exercise each path automatically so the spike is
    // self-reporting.
    schedule(1.2, () -> {
      transparencyCheck();
    });
    schedule(1.5, () -> {
      driveCurrent();
    });
    schedule(3.0, () -> {
      switchSession();
    });
    schedule(4.5, () -> {
      driveCurrent();
    });
  }

  private static void transparencyCheck() {
    try {
      // Snapshot the host (pane over the magenta backing) and sample its four
      // inset corners.
      javafx.scene.SnapshotParameters sp = new javafx.scene.SnapshotParameters();
      javafx.scene.image.WritableImage img = fxglHost.snapshot(sp, null);
      javafx.scene.image.PixelReader pr = img.getPixelReader();
      int w = (int) img.getWidth();
      int h = (int) img.getHeight();
      // Samples sit 2 px in from each edge, so the snapshot needs room for them on both sides.
      if (pr == null || w < 6 || h < 6) {
        report("transparency (host shows through)", false, "snapshot unavailable (w=" + w + " h=" + h + ")");
        return;
      }
      Color[] samples = new Color[] {
          pr.getColor(2, 2), pr.getColor(w - 3, 2), pr.getColor(2, h - 3), pr.getColor(w - 3, h - 3)
      };
      int match = 0;
      StringBuilder sb = new StringBuilder();
      for (Color c : samples) {
        if (closeTo(c, BACKING)) {
          match++;
        }
        sb.append(fmt(c)).append(" ");
      }
      // Passes when at least two of the four corners match the backing.
      report("transparency (host shows through)", match >= 2,
          "backing=" + fmt(BACKING) + " corners=[" + sb.toString().trim() + "] matched=" + match + "/4");
    } catch (Exception e) {
      report("transparency (host shows through)", false, e.getClass().getSimpleName() + ": " + e.getMessage());
    }
  }

  private static boolean closeTo(Color a, Color b) {
    // This is the summed channel difference in 0..1 units. For example, #f000ff against #ff00ff
    // gives 15/255, about 0.06, which is under 0.12.
    double d = Math.abs(a.getRed() - b.getRed()) + Math.abs(a.getGreen() - b.getGreen())
        + Math.abs(a.getBlue() - b.getBlue());
    // Require opaque and small total delta to treat as the solid magenta backing.
    return a.getOpacity() > 0.99 && d < 0.12;
  }

  private static String fmt(Color c) {
    return String.format("#%02x%02x%02x@%.2f",
        (int) Math.round(c.getRed() * 255), (int) Math.round(c.getGreen() * 255),
        (int) Math.round(c.getBlue() * 255), c.getOpacity());
  }

  private static void schedule(double seconds, Runnable action) {
    // Runs the action on the FX application thread after the given delay.
    javafx.animation.PauseTransition pause = new javafx.animation.PauseTransition(
        javafx.util.Duration.seconds(seconds));
    // PauseTransition runs onFinished on the FX application thread.
    pause.setOnFinished(e -> action.run());
    pause.play();
  }

  private static SpikeSession createSession() {
    // The counter is incremented before the try, so a failed attempt still uses up its index.
    // Indexes stay unique across the script name, title and HUD text.
    int idx = ++sessionCounter;
    try {
      Engine eng = new ZenvenexLang().setupEngine();
      eng.setScriptFileName("agr-session-" + idx);
      eng.setScriptMode(true);

      String boot = "include fx;\n" +
          "include fxgl;\n" +
          "include fxgl.GameScene;\n" +
          "include aji;\n" +
          "game = fxgl.gameApp(\"agr session " + idx + "\", 400, 300);\n" +
          "pane = game.embeddedLaunch();\n";
      eng.evalLine(boot, 1);

      // Extract the FXGLPane from the pane object.
      ZenvenexType paneObjVal = eng.evalLine("pane.obj;", 500);
      FXGLPane node = extractFxglPane(paneObjVal);
      return new SpikeSession(idx, eng, node);
    } catch (Exception e) {
      report("session " + idx + " create", false, e.getClass().getSimpleName() + ": " + e.getMessage());
      return null;
    }
  }

  /**
   * Unwraps three layers and throws with the actual type at the first mismatch. createSession
   * catches the throw and reports it.
   */
  private static FXGLPane extractFxglPane(ZenvenexType paneObjVal) throws Exception {
    if (!(paneObjVal instanceof ZenvenexObject)) {
      throw new Exception("expected ZenvenexObject for pane.obj, got " + describe(paneObjVal));
    }
    Object ext = ((ZenvenexObject) paneObjVal).getExternObject();
    if (!(ext instanceof ZenvenexJavaObject)) {
      throw new Exception("expected ZenvenexJavaObject extern, got " + describe(ext));
    }
    Object obj = ((ZenvenexJavaObject) ext).getObj();
    if (!(obj instanceof FXGLPane)) {
      throw new Exception("expected FXGLPane, got " + describe(obj));
    }
    return (FXGLPane) obj;
  }

  private static void driveCurrent() {
    SpikeSession s = current;
    // Does nothing until a session exists.
    if (s == null) {
      return;
    }
    try {
      // Add a HUD text node to the running FXGL scene via fxgl.getGameScene().
      String src = "gs = fxgl.getGameScene();\n" +
          "hud = new FxObj();\n" +
          "hud.obj = aji.newObj(\"javafx.scene.text.Text\", \"Hello from the agr engine (session " + s.idx + ")\");\n" +
          "hud.obj.invoke(\"setTranslateX\", 24.0);\n" +
          "hud.obj.invoke(\"setTranslateY\", 48.0);\n" +
          "gs.addUINode(hud);\n";
      ZenvenexType r = s.eng.evalLine(src, s.line());
      // evalLine may return null on success, or an exception wrapper.
      boolean ok = (r == null) || !r.isEx();
      String detail = ok ? "added HUD node to running game"
          : "engine exception: " + ((ZenvenexException) r).getText();
      report("session " + s.idx + " drive", ok, detail);
    } catch (Exception e) {
      report("session " + s.idx + " drive", false, e.getClass().getSimpleName() + ": " + e.getMessage());
    }
  }

  private static void switchSession() {
    SpikeSession old = current;
    if (old != null) {
      // Unbind the old pane so its render-size bindings do not fight the next pane.
      old.paneNode.renderWidthProperty().unbind();
      old.paneNode.renderHeightProperty().unbind();
      try {
        // A failed shutdown is reported, but the switch still goes ahead.
        old.eng.evalLine("game.embeddedShutdown();", old.line());
      } catch (Exception e) {
        report("session " + old.idx + " shutdown", false, e.getClass().getSimpleName() + ": " + e.getMessage());
      }
    }
    // Build a fresh FXGL window in a new engine.
    SpikeSession next = createSession();
    if (next == null) {
      report("switch -> new session", false, "createSession returned null after shutdown");
      return;
    }
    // Replaced only after the new session is built. If building fails, the old, shut-down pane
    // stays installed.
    current = next;
    installPane(next.paneNode);
    report("switch -> session " + next.idx, true,
        "new FXGLPane embedded after shutdown of session " + old.idx);
  }

  private static String describe(Object o) {
    return o == null ? "null" : o.getClass().getName();
  }

  private static void report(String step, boolean ok, String detail) {
    String line = (ok ? "[PASS] " : "[FAIL] ") + step + (detail != null && !detail.isEmpty() ? " - " + detail : "");
    System.out.println(line);
    // Reports made before buildControls runs go to stdout only.
    if (status != null) {
      status.setText(line);
    }
  }

  private static final class SpikeSession {
    final int idx;
    final Engine eng;
    final FXGLPane paneNode;
    int nextLine = 1000;

    SpikeSession(int idx, Engine eng, FXGLPane paneNode) {
      this.idx = idx;
      this.eng = eng;
      this.paneNode = paneNode;
    }

    /**
     * Returns 1100, then 1200, and so on. Each submission gets a distinct base line, apart from
     * the boot (1) and extraction (500) evals.
     */
    int line() {
      nextLine += 100;
      return nextLine;
    }
  }

}
