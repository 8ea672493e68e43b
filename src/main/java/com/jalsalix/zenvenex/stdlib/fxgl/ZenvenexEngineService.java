package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.core.EngineService;
import com.almasb.fxgl.core.collection.PropertyMap;
import com.almasb.fxgl.core.serialization.Bundle;
import com.zenvenex.CallStack;
import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.ast.astClass;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexDouble;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexType;
import com.zenvenex.types.Members;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bridge that lets Zenvenex classes receive FXGL EngineService lifecycle events.
 * Zenvenex classes are registered by name with register(); the instance created by
 * the no-arg constructor takes over all registrations made so far and forwards
 * each lifecycle event to every registered instance that declares a method of
 * the same name, then to the matching callback set via setOn*.
 *
 * If there is no environment, or the Zenvenex class does not declare the method
 * and no callback is set, the dispatch silently no-ops.
 *
 * Exposed to Zenvenex lifecycle callbacks (all receive zero args unless listed):
 *   onInit
 *   onMainLoopStarting
 *   onGameReset
 *   onExit
 *   onMainLoopPausing
 *   onMainLoopResumed
 *   onUpdate(tpf)
 *   onGameUpdate(tpf)
 *   onVarsInitialized(vars)    // args[0] = ZenvenexJavaObject wrapping a PropertyMap
 *   onGameReady(vars)          // args[0] = ZenvenexJavaObject wrapping a PropertyMap
 *   write(bundle)              // args[0] = ZenvenexJavaObject wrapping a Bundle
 *   read(bundle)               // args[0] = ZenvenexJavaObject wrapping a Bundle
 */
public class ZenvenexEngineService extends EngineService {

    // Instances created by register(), keyed by Zenvenex class name. The no-arg
    // constructor copies these into its own services map.
    private static final Map<String, ZenvenexObject> pending = new LinkedHashMap<>();

    // Environment passed to the last register() call; taken over by the no-arg constructor.
    private static volatile Environment pendingEnv = null;

    // The most recent instance created by the no-arg constructor.
    private static volatile ZenvenexEngineService live = null;

    /**
     * Copied when the object is constructed, so register() calls made later never reach this
     * instance.
     */
    private final Map<String, ZenvenexObject> services;
    private final Environment env;

    private ZenvenexCallback onInitCb;
    private ZenvenexCallback onMainLoopStartingCb;
    private ZenvenexCallback onVarsInitializedCb;
    private ZenvenexCallback onGameReadyCb;
    private ZenvenexCallback onUpdateCb;
    private ZenvenexCallback onGameUpdateCb;
    private ZenvenexCallback onGameResetCb;
    private ZenvenexCallback onExitCb;
    private ZenvenexCallback onMainLoopPausingCb;
    private ZenvenexCallback onMainLoopResumedCb;
    private ZenvenexCallback onWriteCb;
    private ZenvenexCallback onReadCb;

    public ZenvenexEngineService() {
        // Uses the same lock as the static synchronized methods, so copying pending and pendingEnv
        // and setting live happen as one step relative to register() and reset().
        synchronized (ZenvenexEngineService.class) {
            this.services = new LinkedHashMap<>(pending);
            // Null if register() was never called. In that case every dispatch, including the
            // setOn* callbacks, does nothing.
            this.env = pendingEnv;
            live = this;
        }
    }

    /**
     * This constructor does not read pending and does not set live. Its services map stays empty,
     * so only setOn* callbacks ever fire.
     */
    public ZenvenexEngineService(Environment env) {
        this.services = new LinkedHashMap<>();
        this.env = env;
    }

    /**
     * Instantiates the Zenvenex class by name and stashes the instance so it
     * can be picked up by the next ZenvenexEngineService created with the
     * no-arg constructor.
     */
    public static synchronized void register(Environment env, String zenvenexClassName) throws zenvenexException {
        Engine eng = env.getEngine();
        // Checked before getClassByName so that an unloaded class produces an error that names it.
        if (!eng.getClasses().containsKey(zenvenexClassName)) {
            throw new zenvenexException("ZenvenexEngineService.register(): Zenvenex class '" +
                    zenvenexClassName + "' not loaded.");
        }
        astClass ac = env.getClassByName(zenvenexClassName);
        ZenvenexType inst = ac.instantiate(env, false, new ZenvenexList());
        if (!(inst instanceof ZenvenexObject)) {
            throw new zenvenexException("ZenvenexEngineService.register(): instantiating '" +
                    zenvenexClassName + "' did not return an object.");
        }
        // Registering the same name again replaces the earlier instance but keeps its original
        // position in dispatch order. pendingEnv is taken from the latest call.
        pending.put(zenvenexClassName, (ZenvenexObject)inst);
        pendingEnv = env;
    }

    /**
     * Returns the registered instance from the live service if it has one,
     * otherwise the pending instance.
     */
    public static synchronized ZenvenexObject lookup(String zenvenexClassName) {
        // A class registered after the live service was built exists only in pending, so lookup
        // falls back to pending.
        if (live != null) {
            ZenvenexObject ao = live.services.get(zenvenexClassName);
            if (ao != null)
                return ao;
        }
        return pending.get(zenvenexClassName);
    }

    /**
     * True once an ZenvenexEngineService has been created with the no-arg constructor.
     */
    public static synchronized boolean isLive() {
        return live != null;
    }

    /** Returns the current registrations (live if available, otherwise pending). */
    public static synchronized Map<String, ZenvenexObject> registrations() {
        // Returns a read-only view, not a copy, so later changes to the map are visible through
        // it.
        if (live != null)
            return Collections.unmodifiableMap(live.services);
        return Collections.unmodifiableMap(pending);
    }

    /** Clears all pending and live registrations. */
    public static synchronized void reset() {
        // Instances that already exist keep their copied services and env and continue
        // dispatching.
        pending.clear();
        pendingEnv = null;
        live = null;
    }

    public void setOnInit(ZenvenexCallback cb) { this.onInitCb = cb; }

    public void setOnMainLoopStarting(ZenvenexCallback cb) { this.onMainLoopStartingCb = cb; }

    public void setOnVarsInitialized(ZenvenexCallback cb) { this.onVarsInitializedCb = cb; }

    public void setOnGameReady(ZenvenexCallback cb) { this.onGameReadyCb = cb; }

    public void setOnUpdate(ZenvenexCallback cb) { this.onUpdateCb = cb; }

    public void setOnGameUpdate(ZenvenexCallback cb) { this.onGameUpdateCb = cb; }

    public void setOnGameReset(ZenvenexCallback cb) { this.onGameResetCb = cb; }

    public void setOnExit(ZenvenexCallback cb) { this.onExitCb = cb; }

    public void setOnMainLoopPausing(ZenvenexCallback cb) { this.onMainLoopPausingCb = cb; }

    public void setOnMainLoopResumed(ZenvenexCallback cb) { this.onMainLoopResumedCb = cb; }

    public void setOnWrite(ZenvenexCallback cb) { this.onWriteCb = cb; }

    public void setOnRead(ZenvenexCallback cb) { this.onReadCb = cb; }

    @Override
    public void onInit() {
        dispatch("onInit", new ZenvenexList(), onInitCb);
    }

    @Override
    public void onMainLoopStarting() {
        dispatch("onMainLoopStarting", new ZenvenexList(), onMainLoopStartingCb);
    }

    @Override
    public void onGameReset() {
        dispatch("onGameReset", new ZenvenexList(), onGameResetCb);
    }

    @Override
    public void onExit() {
        dispatch("onExit", new ZenvenexList(), onExitCb);
    }

    @Override
    public void onMainLoopPausing() {
        dispatch("onMainLoopPausing", new ZenvenexList(), onMainLoopPausingCb);
    }

    @Override
    public void onMainLoopResumed() {
        dispatch("onMainLoopResumed", new ZenvenexList(), onMainLoopResumedCb);
    }

    @Override
    public void onUpdate(double tpf) {
        ZenvenexList args = new ZenvenexList();
        args.add(new ZenvenexDouble(tpf));
        dispatch("onUpdate", args, onUpdateCb);
    }

    @Override
    public void onGameUpdate(double tpf) {
        ZenvenexList args = new ZenvenexList();
        args.add(new ZenvenexDouble(tpf));
        dispatch("onGameUpdate", args, onGameUpdateCb);
    }

    @Override
    public void onVarsInitialized(PropertyMap vars) {
        ZenvenexList args = new ZenvenexList();
        args.add(wrapRaw(vars, "com.almasb.fxgl.core.collection.PropertyMap"));
        dispatch("onVarsInitialized", args, onVarsInitializedCb);
    }

    @Override
    public void onGameReady(PropertyMap vars) {
        ZenvenexList args = new ZenvenexList();
        args.add(wrapRaw(vars, "com.almasb.fxgl.core.collection.PropertyMap"));
        dispatch("onGameReady", args, onGameReadyCb);
    }

    @Override
    public void write(Bundle bundle) {
        ZenvenexList args = new ZenvenexList();
        args.add(wrapRaw(bundle, "com.almasb.fxgl.core.serialization.Bundle"));
        dispatch("write", args, onWriteCb);
    }

    @Override
    public void read(Bundle bundle) {
        ZenvenexList args = new ZenvenexList();
        args.add(wrapRaw(bundle, "com.almasb.fxgl.core.serialization.Bundle"));
        dispatch("read", args, onReadCb);
    }

    /**
     * Order matters: registered instances are called in registration order, then the callback. All
     * of them receive the same args list.
     */
    private void dispatch(String method, ZenvenexList args, ZenvenexCallback cb) {
        if (env == null)
            return;

        // Forward to every Zenvenex instance that declared this method.
        for (Map.Entry<String, ZenvenexObject> e : services.entrySet()) {
            ZenvenexObject ao = e.getValue();
            astClass ac = ao.getClassDef();
            // Instances whose class lacks the method are skipped without error.
            if (ac == null || !ac.hasAnyFunctionByName(method))
                continue;
            try {
                callOnInstance(ac, ao, method, args);
            } catch (zenvenexException ex) {
                // The first failure stops the dispatch, so later instances and the callback are
                // not called for this event.
                throw new RuntimeException("ZenvenexEngineService '" + e.getKey() + "'." + method +
                        "() threw: " + ex.getMessage(), ex);
            }
        }

        // Forward to a lambda hook supplied via setOn*.
        if (cb != null)
            cb.call(env, args);
    }

    private void callOnInstance(astClass ac, ZenvenexObject target, String method, ZenvenexList args)
            throws zenvenexException {
        // Each call runs in a new Environment with the target as its object. The call stack is
        // linked to the caller's so errors show where they came from.
        Environment tenv = new Environment(env.getEngine());
        CallStack st = new CallStack(ac.getFileName(), ac.getLineNum(), ac.getName(), method,
                "ZenvenexEngineService dispatch.");
        st.setParent(env.getCallStack());
        tenv.setEnvironment(target, new Members(), st);
        ac.call(tenv, false, method, args);
    }

    /**
     * Uses the given type name rather than the runtime class name of the value.
     */
    private ZenvenexObject wrapRaw(Object value, String typeName) {
        // Without an environment dispatch is a no-op, so there is nothing to wrap.
        if (env == null)
            return null;
        try {
            Engine eng = env.getEngine();
            ZenvenexObject ao = eng.instantiateObject("ZenvenexJavaObject");
            ZenvenexJavaObject ajo = (ZenvenexJavaObject)ao.getExternObject();
            ajo.setObj(value);
            ajo.setName(typeName);
            return ao;
        } catch (zenvenexException ex) {
            throw new RuntimeException(ex);
        }
    }
}
