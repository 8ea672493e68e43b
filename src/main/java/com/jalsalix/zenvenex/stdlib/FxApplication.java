package com.jalsalix.zenvenex.stdlib;

import com.jalsalix.zenvenex.stdlib.fxgl.ZenvenexFxgl;
import com.zenvenex.Environment;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexDouble;
import com.zenvenex.types.ZenvenexInt;
import com.zenvenex.types.ZenvenexType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * The Java side of the {@code fx} module. An instance behind the script class {@code FxApp} is one
 * window opened by {@code fx.fxApp(title, width, height)}: an undecorated Stage framed by
 * {@link FxWindowDecorations} with an {@link FxTitleBar}, whose content is a vertical box the
 * script adds nodes to. The instance behind the static {@code fx} only serves {@code shutdown()}.
 *
 * <p>{@code show()} blocks the script's thread until the window is closed (its close button or
 * {@code fx.shutdown()}), so a program ends when its window does: the command line exits the JVM
 * once the script returns, and no script code runs on two threads at once except the callbacks
 * JavaFX calls meanwhile.
 */
public class FxApplication {
    /** True once fx.fxApp has started (or joined) the JavaFX toolkit in this JVM. */
    private static volatile boolean instantiated = false;
    /** Windows being shown; fx.shutdown() closes them. */
    private static final List<FxApplication> SHOWING = new CopyOnWriteArrayList<>();

    private Stage stage;
    private VBox content;
    /** Released when the window is hidden; show() waits on it. */
    private volatile CountDownLatch closed = new CountDownLatch(0);

    /** Creates an instance with no window; fx.fxApp opens one through open(). */
    public FxApplication() {
    }

    /**
     * Whether fx.fxApp has started JavaFX in this JVM; an FXGL standalone launch is refused then.
     * @return boolean
     */
    public static boolean isInstantiated() {
        return instantiated;
    }

    /**
     * open(title, width, height): starts JavaFX once and builds the framed window (not shown yet).
     * @param Env environment
     * @param Args title, width, height
     * @return the script object, for chaining
     * @throws zenvenexException if JavaFX cannot start or the window cannot be built
     */
    public ZenvenexType open(Environment Env, ArrayList<ZenvenexType> Args) throws zenvenexException {
        String title = Args.get(0).getValueString();
        double w = number(Args.get(1)), h = number(Args.get(2));
        startToolkit();
        onFx(() -> {
            stage = new Stage();
            // The undecorated stage still carries the title for the task bar and window lists.
            stage.setTitle(title);
            stage.initStyle(StageStyle.UNDECORATED);
            content = new VBox(8);
            content.setPadding(new Insets(10));
            FxTitleBar bar = new FxTitleBar(stage, title, FxTitleBarButton.defaults(), stage::close);
            stage.setScene(new Scene(FxWindowDecorations.wrap(stage, bar, content, true), w, h));
            stage.setOnHidden(e -> {
                SHOWING.remove(this);
                closed.countDown();
            });
        });
        return Env.getClassInstance();
    }

    /**
     * add(node): appends a node (an FxObj or an aji object holding a JavaFX Node) to the window.
     * @param Env environment
     * @param Args the node
     * @return the script object, for chaining
     * @throws zenvenexException if the argument holds no Node or there is no window
     */
    public ZenvenexType add(Environment Env, ArrayList<ZenvenexType> Args) throws zenvenexException {
        Object n = ZenvenexJavaObject.unwrap(Args.get(0));
        if (!(n instanceof Node)) {
            throw new zenvenexException("add(): expected an FxObj or aji object holding a JavaFX Node, got " + Args.get(0) + ".");
        }
        window();
        onFx(() -> content.getChildren().add((Node) n));
        return Env.getClassInstance();
    }

    /**
     * show(): shows the window and, off the JavaFX thread, waits until it is closed. On the
     * JavaFX thread (a callback) it cannot wait and returns at once.
     * @param Env environment
     * @param Args none
     * @return the script object
     * @throws zenvenexException if there is no window
     */
    public ZenvenexType show(Environment Env, ArrayList<ZenvenexType> Args) throws zenvenexException {
        window();
        CountDownLatch c = new CountDownLatch(1);
        onFx(() -> {
            closed = c;
            SHOWING.add(this);
            stage.show();
        });
        if (!Platform.isFxApplicationThread()) {
            try {
                c.await();
            } catch (InterruptedException e) {
                // A cancelled run (AGR, sandbox) must not leave its window behind.
                Thread.currentThread().interrupt();
                Platform.runLater(stage::close);
            }
        }
        return Env.getClassInstance();
    }

    /**
     * shutdown(): closes every window fx.fxApp is showing, which lets each waiting show() return
     * and so the script end.
     * @param Env environment
     * @param Args none
     * @return null
     * @throws zenvenexException if a window fails to close
     */
    public ZenvenexType shutdown(Environment Env, ArrayList<ZenvenexType> Args) throws zenvenexException {
        for (FxApplication a : SHOWING) {
            onFx(a.stage::close);
        }
        return null;
    }

    /** Starts the toolkit once; a toolkit that is already up (AGR, FXGL) is joined instead. */
    private static synchronized void startToolkit() throws zenvenexException {
        // A standalone game's JavaFX ends with it and cannot start again; while the game runs its
        // window is showing and the toolkit is joined below.
        if (ZenvenexFxgl.isStandaloneRegistered() && Window.getWindows().isEmpty()) {
            throw new zenvenexException("fx.fxApp(): JavaFX ended with the FXGL standalone game in this process. Use embeddedLaunch instead.");
        }
        if (instantiated) return;
        CountDownLatch up = new CountDownLatch(1);
        try {
            Platform.startup(up::countDown);
        } catch (IllegalStateException alreadyRunning) {
            up.countDown();
        }
        await(up);
        // Closing the last window must not end the toolkit: a script may open another one, and a
        // host such as AGR or a test JVM keeps using JavaFX. A standalone game's toolkit must end
        // once the game and these windows are closed, or its launch() never returns.
        if (!ZenvenexFxgl.isStandaloneRegistered()) Platform.setImplicitExit(false);
        instantiated = true;
    }

    /** Runs R on the JavaFX thread and waits for it; its failure is rethrown here. */
    private static void onFx(Runnable R) throws zenvenexException {
        if (Platform.isFxApplicationThread()) {
            R.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        RuntimeException[] err = new RuntimeException[1];
        Platform.runLater(() -> {
            try {
                R.run();
            } catch (RuntimeException e) {
                err[0] = e;
            } finally {
                done.countDown();
            }
        });
        await(done);
        if (err[0] != null) throw new zenvenexException(String.valueOf(err[0]));
    }

    private static void await(CountDownLatch L) throws zenvenexException {
        try {
            L.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new zenvenexException("Interrupted while waiting for JavaFX.");
        }
    }

    private void window() throws zenvenexException {
        if (stage == null) throw new zenvenexException("No window here; open one with fx.fxApp(title, width, height).");
    }

    private static double number(ZenvenexType V) throws zenvenexException {
        if (V instanceof ZenvenexInt) return ((ZenvenexInt) V).getValue();
        if (V instanceof ZenvenexDouble) return ((ZenvenexDouble) V).getValue();
        throw new zenvenexException("fx.fxApp(): width and height must be numbers, got " + V + ".");
    }
}
