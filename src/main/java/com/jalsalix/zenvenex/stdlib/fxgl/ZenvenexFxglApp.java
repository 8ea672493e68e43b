package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.app.FXGLPane;
import com.almasb.fxgl.app.GameApplication;
import com.almasb.fxgl.app.GameSettings;
import com.almasb.fxgl.dsl.FXGL;
import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.ast.astClass;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexDouble;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexType;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;
import com.jalsalix.zenvenex.stdlib.FxApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * FXGL application entry point. FXGL's lifecycle hooks call back
 * into Zenvenex callbacks registered on this object.
 *
 * Launch paths:
 *
 *  - `launch()` : uses FXGL's own `GameApplication.launch(...)`.
 *    Refused if `fx.fxApp` has already initialized JavaFX in this
 *    process.
 *
 *  - `embeddedLaunch()` : wraps FXGL's `GameApplication.embeddedLaunch`
 *    and returns an `fxglPane` the caller can add to a JavaFX scene
 *    graph.
 *
 *  - `embeddedLaunchAndWait()` : embedded launch that blocks until
 *    `exit()` is called (or a timeout), then shuts down.
 */
public class ZenvenexFxglApp extends GameApplication {

    /**
     * Thread-local holder for the configured instance during
     * `launch`. FXGL instantiates the app class itself through the
     * zero-arg ctor, which copies the configured state from here.
     */
    private static final ThreadLocal<ZenvenexFxglApp> PENDING = new ThreadLocal<>();

    /**
     * Written by the constructor and the launch paths, cleared by the shutdown paths. exit() uses
     * it to reach the game that is actually running.
     */
    private static volatile ZenvenexFxglApp running = null;

    /**
     * Process-wide flag set once the FX toolkit has been started and
     * the implicit-exit policy turned off. Guarded by `FX_LOCK`.
     */
    private static volatile boolean fxStarted = false;
    private static final Object FX_LOCK = new Object();

    /**
     * The exit latch used by embeddedLaunchAndWait(). Released by
     * exit().
     */
    private volatile CountDownLatch exitLatch;

    // Per-instance configuration, applied in `initSettings`.
    private Environment env;
    private String title;
    private int width;
    private int height;
    /**
     * 0 or less leaves FXGL's default tick rate in place.
     */
    private int ticksPerSecond = 0;

    // Hook callbacks. Each field is set via the matching Zenvenex
    // registration method and invoked from the matching Java
    // lifecycle override.
    private ZenvenexCallback onInitSettings;
    private ZenvenexCallback onPreInit;
    private ZenvenexCallback onInitInput;
    private ZenvenexCallback onInitGameVars;
    private ZenvenexCallback onInitGame;
    private ZenvenexCallback onInitPhysics;
    private ZenvenexCallback onInitUI;
    private ZenvenexCallback onUpdate;

    /**
     * Zero-arg ctor. If PENDING has been prepared on this thread,
     * copy its fields here and mark this instance as running;
     * otherwise fields are left at their defaults.
     */
    public ZenvenexFxglApp() {
        // Only a construction on the thread that set PENDING sees the configured instance.
        // Anywhere else, the fields stay at their defaults.
        ZenvenexFxglApp p = PENDING.get();
        if (p != null) {
            this.env = p.env;
            this.title = p.title;
            this.width = p.width;
            this.height = p.height;
            this.ticksPerSecond = p.ticksPerSecond;
            this.onInitSettings = p.onInitSettings;
            this.onPreInit = p.onPreInit;
            this.onInitInput = p.onInitInput;
            this.onInitGameVars = p.onInitGameVars;
            this.onInitGame = p.onInitGame;
            this.onInitPhysics = p.onInitPhysics;
            this.onInitUI = p.onInitUI;
            this.onUpdate = p.onUpdate;
            // Cleared right after the copy so a later construction on this thread does not pick up
            // stale configuration.
            PENDING.remove();
            // running becomes FXGL's own instance, not the configured object that called launch.
            running = this;
        }
    }

    /**
     * Set the environment, window title and size used when the game
     * is launched.
     */
    public void configure(Environment env, String title, int width, int height) {
        this.env = env;
        this.title = title;
        this.width = width;
        this.height = height;
    }

    /**
     * The currently-running `ZenvenexFxglApp` instance, or null if no
     * game is running.
     */
    public static ZenvenexFxglApp getRunning() {
        return running;
    }

    /**
     * Set the target FXGL tick rate. Applied through
     * `GameSettings.setTicksPerSecond` during `initSettings` when
     * greater than zero.
     */
    public void setTicksPerSecond(int ticks) {
        this.ticksPerSecond = ticks;
    }

    // ---------------------------------------------------------------
    // FXGL lifecycle overrides - each one forwards to an Zenvenex hook
    // ---------------------------------------------------------------

    @Override
    protected void initSettings(GameSettings settings) {
        // Apply the configured values before handing the settings
        // wrapper to user code.
        if (title != null) {
            settings.setTitle(title);
        }
        // A null title and non-positive sizes leave FXGL's defaults. For example, width 0 keeps
        // FXGL's default width.
        if (width > 0) {
            settings.setWidth(width);
        }
        if (height > 0) {
            settings.setHeight(height);
        }
        if (ticksPerSecond > 0) {
            settings.setTicksPerSecond(ticksPerSecond);
        }
        // The callback runs after the configured values are applied, so it can override any of
        // them.
        if (onInitSettings != null) {
            ZenvenexObject wrapper = newSettingsWrapper(settings);
            ZenvenexList args = new ZenvenexList();
            args.add(wrapper);
            onInitSettings.call(env, args);
        }
    }

    @Override
    protected void onPreInit() {
        invoke(onPreInit);
    }

    @Override
    protected void initInput() {
        invoke(onInitInput);
    }

    @Override
    protected void initGameVars(Map<String, Object> vars) {
        // The vars map is not passed to the Zenvenex callback.
        invoke(onInitGameVars);
    }

    @Override
    protected void initGame() {
        invoke(onInitGame);
    }

    @Override
    protected void initPhysics() {
        invoke(onInitPhysics);
    }

    @Override
    protected void initUI() {
        invoke(onInitUI);
    }

    @Override
    protected void onUpdate(double tpf) {
        if (onUpdate != null) {
            ZenvenexList args = new ZenvenexList();
            // The frame time goes to the callback as an ZenvenexDouble, which is its only argument.
            args.add(new ZenvenexDouble(tpf));
            onUpdate.call(env, args);
        }
    }

    private void invoke(ZenvenexCallback cb) {
        if (cb != null) {
            cb.call(env, new ZenvenexList());
        }
    }

    /**
     * Build an Zenvenex 'GameSettings' object whose extern object is an
     * `ZenvenexGameSettings` backed by the real FXGL `GameSettings`.
     */
    private ZenvenexObject newSettingsWrapper(GameSettings target) {
        Engine eng = env.getEngine();
        if (!eng.getClasses().containsKey("GameSettings")) {
            throw new RuntimeException(
                "ZenvenexFxglApp.initSettings(): class 'GameSettings' not found.");
        }
        try {
            // Instantiate as non-extern, then attach the backing
            // delegate by hand.
            astClass ac = env.getClassByName("GameSettings");
            // ZenvenexGameSettings needs the live FXGL settings, which instantiation cannot supply,
            // so the delegate is attached afterwards. The extern flag is restored at once so other
            // instantiations of 'GameSettings' are unaffected.
            ac.setExtern(false);
            ZenvenexObject ao = (ZenvenexObject) ac.instantiate(env, false, new ZenvenexList());
            ac.setExtern(true);
            ao.setExternObject(new ZenvenexGameSettings(target));
            return ao;
        } catch (zenvenexException e) {
            throw new RuntimeException(e);
        }
    }

    // ---------------------------------------------------------------
    // Registration methods Zenvenex calls from the fxglApp() builder
    // ---------------------------------------------------------------

    public ZenvenexType onInitSettings(Environment env, ArrayList<ZenvenexType> args) {
        // Zenvenex null clears the hook; any other non-callback argument fails the cast. Returning
        // the class instance lets builder calls chain. The same rules hold for each registration
        // method below.
        this.onInitSettings = args.get(0).isNull() ? null : (ZenvenexCallback) args.get(0);
        return env.getClassInstance();
    }

    public ZenvenexType onPreInit(Environment env, ArrayList<ZenvenexType> args) {
        this.onPreInit = args.get(0).isNull() ? null : (ZenvenexCallback) args.get(0);
        return env.getClassInstance();
    }

    public ZenvenexType onInitInput(Environment env, ArrayList<ZenvenexType> args) {
        this.onInitInput = args.get(0).isNull() ? null : (ZenvenexCallback) args.get(0);
        return env.getClassInstance();
    }

    public ZenvenexType onInitGameVars(Environment env, ArrayList<ZenvenexType> args) {
        this.onInitGameVars = args.get(0).isNull() ? null : (ZenvenexCallback) args.get(0);
        return env.getClassInstance();
    }

    public ZenvenexType onInitGame(Environment env, ArrayList<ZenvenexType> args) {
        this.onInitGame = args.get(0).isNull() ? null : (ZenvenexCallback) args.get(0);
        return env.getClassInstance();
    }

    public ZenvenexType onInitPhysics(Environment env, ArrayList<ZenvenexType> args) {
        this.onInitPhysics = args.get(0).isNull() ? null : (ZenvenexCallback) args.get(0);
        return env.getClassInstance();
    }

    public ZenvenexType onInitUI(Environment env, ArrayList<ZenvenexType> args) {
        this.onInitUI = args.get(0).isNull() ? null : (ZenvenexCallback) args.get(0);
        return env.getClassInstance();
    }

    public ZenvenexType onUpdate(Environment env, ArrayList<ZenvenexType> args) {
        this.onUpdate = args.get(0).isNull() ? null : (ZenvenexCallback) args.get(0);
        return env.getClassInstance();
    }

    /**
     * Launch via FXGL's own standalone `GameApplication.launch`.
     *
     * Throws `zenvenexException` if `fx.fxApp` has already initialized
     * JavaFX in this process; the message points at `embeddedLaunch`.
     */
    public ZenvenexType launch(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
        // Checked before anything else, so a refused launch leaves PENDING and running untouched.
        if (FxApplication.isInstantiated()) {
            throw new zenvenexException(
                "fxglApp.launch(): cannot start an FXGL standalone game after "
                + "fx.fxApp has already initialized JavaFX in this process. "
                + "Use embeddedLaunch instead.");
        }
        ZenvenexFxgl.markStandaloneRegistered();
        this.env = env;
        PENDING.set(this);
        try {
            GameApplication.launch(ZenvenexFxglApp.class, new String[0]);
        } finally {
            // Cleared in finally so a launch that throws before FXGL constructs the app leaves no
            // configuration for a later construction on this thread. The game has ended here, so
            // no game is running any more.
            PENDING.remove();
            running = null;
        }
        return env.getClassInstance();
    }

    /**
     * Launch in embedded mode. Returns an `fxglPane` instance wrapping
     * the FXGL pane, which the caller can add to a JavaFX scene.
     */
    public ZenvenexType embeddedLaunch(Environment env, ArrayList<ZenvenexType> args)
            throws zenvenexException {
        this.env = env;
        // Set before launching so exit() can reach this instance as soon as the game starts.
        running = this;
        FXGLPane pane = GameApplication.embeddedLaunch(this);

        // Wrap the FXGLPane in an ZenvenexJavaObject and pass it to the
        // 'fxglPane' constructor.
        Engine eng = env.getEngine();
        ZenvenexObject ajoHolder = eng.instantiateObject("ZenvenexJavaObject");
        ZenvenexJavaObject ajo = (ZenvenexJavaObject) ajoHolder.getExternObject();
        ajo.setObj(pane);
        ajo.setName(pane.getClass().getName());

        if (!eng.getClasses().containsKey("fxglPane")) {
            throw new zenvenexException(
                "fxglApp.embeddedLaunch(): class 'fxglPane' not found.");
        }
        astClass ac = env.getClassByName("fxglPane");
        ZenvenexList ctorArgs = new ZenvenexList();
        ctorArgs.add(ajoHolder);
        return ac.instantiate(env, false, ctorArgs);
    }

    /**
     * Tear down an FXGL embedded session. Mirrors
     * `GameApplication.embeddedShutdown()`.
     */
    public ZenvenexType embeddedShutdown(Environment env, ArrayList<ZenvenexType> args) {
        GameApplication.embeddedShutdown();
        running = null;
        return env.getClassInstance();
    }

    /**
     * Embedded launch + block on the exit latch, then tear down.
     *
     * 1. Start the FX toolkit if needed and revive FXGL's `Async`
     *    thread pools if an earlier session shut them down.
     *
     * 2. Launch FXGL on the FX Application Thread and wait up to 10s
     *    for the launch to finish.
     *
     * 3. Wait up to 30s for `exit()` to release the exit latch, then
     *    call `GameApplication.embeddedShutdown()` on the FX
     *    Application Thread and clear the `running` slot.
     */
    public ZenvenexType embeddedLaunchAndWait(Environment env, ArrayList<ZenvenexType> args)
            throws zenvenexException {
        this.env = env;
        running = this;

        ensureFxStarted();
        reviveAsyncIfDead();

        // A fresh latch on every call, so an exit() from an earlier session cannot release this
        // wait at once.
        exitLatch = new CountDownLatch(1);
        CountDownLatch launchedLatch = new CountDownLatch(1);
        // One-element array because the lambda can only capture effectively final locals; the
        // error raised on the FX thread is read back here.
        final Throwable[] launchError = new Throwable[1];
        Platform.runLater(() -> {
            try {
                GameApplication.embeddedLaunch(this);
            } catch (Throwable t) {
                launchError[0] = t;
            } finally {
                launchedLatch.countDown();
            }
        });
        try {
            // The await result is not checked. If the launch takes longer than 10 s, the method
            // goes on to the exit wait without an error.
            launchedLatch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            // Interrupt status is restored for the caller, and the method still continues to
            // shutdown.
            Thread.currentThread().interrupt();
        }
        if (launchError[0] != null) {
            running = null;
            throw new zenvenexException(
                "fxglApp.embeddedLaunchAndWait(): " + launchError[0].getMessage());
        }

        try {
            // If exit() is not called within 30 s, the game is shut down anyway.
            exitLatch.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }

        // Short pause before tearing FXGL down.
        try {
            Thread.sleep(50);
        } catch (InterruptedException ignored) {
            // Non-fatal - shutdown still runs; the sleep cleared the flag, so it is restored.
            Thread.currentThread().interrupt();
        }
        CountDownLatch shutdownLatch = new CountDownLatch(1);
        // Shutdown runs on the FX Application Thread. Its errors are swallowed so the latch is
        // always released and running is always cleared.
        Platform.runLater(() -> {
            try {
                GameApplication.embeddedShutdown();
            } catch (Throwable ignored) {
                // Still release the latch and the running slot.
            } finally {
                shutdownLatch.countDown();
            }
        });
        try {
            // In the worst case the caller blocks about 10 + 30 + 0.05 + 5 = 45.05 s in total.
            shutdownLatch.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }

        running = null;
        return env.getClassInstance();
    }

    /**
     * Exit the running game and release any thread blocked in
     * `embeddedLaunchAndWait`.
     */
    public ZenvenexType exit(Environment env, ArrayList<ZenvenexType> args) {
        // Read once: the waiting thread may clear the slot meanwhile.
        ZenvenexFxglApp game = running;
        // The game controller is only touched when a game is running.
        if (game != null) {
            // FXGL's exit shuts its Async pools for good (reviveAsyncIfDead cannot replace final
            // fields), so an embedded wait only stops the loop; the waiter shuts the game down.
            if (game.exitLatch != null) FXGL.getGameController().pauseEngine();
            else FXGL.getGameController().exit();
        }
        if (exitLatch != null) {
            exitLatch.countDown();
        }
        // Releases the waiter when exit() is called on a different instance from the one blocked
        // in embeddedLaunchAndWait.
        if (game != null && game.exitLatch != null && game != this) {
            game.exitLatch.countDown();
        }
        return env.getClassInstance();
    }

    /**
     * Recreate FXGL's `Async` thread-pool singletons if the
     * existing ones are shut down. Called from
     * `embeddedLaunchAndWait` so that a launch after a prior
     * session in the same JVM doesn't see a dead executor.
     */
    private static void reviveAsyncIfDead() {
        try {
            Class<?> asyncClass =
                Class.forName("com.almasb.fxgl.core.concurrent.Async");
            // The Async singleton is read from its static INSTANCE field.
            Object instance = asyncClass.getField("INSTANCE").get(null);
            // The plain pool and the scheduler are revived separately; each replacement must match
            // the field's type or set fails.
            reviveExecutor(asyncClass, instance, "service", false);
            reviveExecutor(asyncClass, instance, "schedulerService", true);
        } catch (Throwable ignored) {
            // Best-effort: if reflection or API has changed, fall
            // through to whatever FXGL has.
        }
    }

    private static void reviveExecutor(Class<?> owner, Object instance,
                                       String fieldName, boolean scheduled)
            throws Exception {
        Field f = owner.getDeclaredField(fieldName);
        f.setAccessible(true);
        Object current = f.get(instance);
        boolean dead = false;
        // A null field, or one holding something that is not an ExecutorService, counts as alive
        // and is left unchanged.
        if (current instanceof ExecutorService es) {
            dead = es.isShutdown();
        }
        if (!dead) {
            return;
        }
        // The scheduler gets 2 threads; the plain service gets an unbounded cached pool.
        Object fresh = scheduled
            ? Executors.newScheduledThreadPool(2)
            : Executors.newCachedThreadPool();
        f.set(instance, fresh);
    }

    /**
     * Start the JavaFX toolkit once per process and turn off its
     * implicit-exit policy.
     */
    private static void ensureFxStarted() {
        // Lock-free fast path. The flag is volatile, so seeing it set means startup has already
        // been handled.
        if (fxStarted) {
            return;
        }
        synchronized (FX_LOCK) {
            if (fxStarted) {
                return;
            }
            CountDownLatch latch = new CountDownLatch(1);
            try {
                // Waits up to 10 s for the startup runnable. A toolkit that is already running
                // throws IllegalStateException, which is caught below.
                Platform.startup(latch::countDown);
                try {
                    latch.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            } catch (IllegalStateException ignored) {
                // Toolkit already running.
            }
            // With implicit exit on, closing the last window ends the FX toolkit, and later
            // runLater calls from an embedded launch would not run.
            Platform.runLater(() -> Platform.setImplicitExit(false));
            // Set even after a timeout or an already-running toolkit, so startup is attempted only
            // once per process.
            fxStarted = true;
        }
    }
}
