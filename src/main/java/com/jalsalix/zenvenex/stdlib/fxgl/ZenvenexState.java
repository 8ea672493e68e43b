package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.core.fsm.State;
import com.zenvenex.Environment;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;

/**
 * Zenvenex bridge for
 * {@link com.almasb.fxgl.core.fsm.State}. Lifecycle hooks dispatch to
 * Zenvenex callbacks.
 *
 * <p>Zenvenex code supplies callbacks for {@code onCreate()},
 * {@code onDestroy()}, {@code onEnteredFrom(ZenvenexState)} and
 * {@code onExitingTo(ZenvenexState)} as needed; they are called in the
 * Zenvenex environment.</p>
 */
public class ZenvenexState implements State<ZenvenexState> {

    private final Environment env;
    /**
     * Both flags are fixed at construction. FXGL's state machine reads them through isSubState and
     * isAllowConcurrency.
     */
    private final boolean isSubState;
    private final boolean isAllowConcurrency;

    private ZenvenexCallback onCreateCb;
    private ZenvenexCallback onDestroyCb;
    private ZenvenexCallback onEnteredFromCb;
    private ZenvenexCallback onExitingToCb;

    public ZenvenexState(Environment env, boolean isSubState, boolean isAllowConcurrency) {
        this.env = env;
        this.isSubState = isSubState;
        this.isAllowConcurrency = isAllowConcurrency;
    }

    @Override public boolean isSubState() { return isSubState; }
    @Override public boolean isAllowConcurrency() { return isAllowConcurrency; }

    // ---- setters ----
    public void setOnCreate(ZenvenexCallback cb) { this.onCreateCb = cb; }
    public void setOnDestroy(ZenvenexCallback cb) { this.onDestroyCb = cb; }
    public void setOnEnteredFrom(ZenvenexCallback cb) { this.onEnteredFromCb = cb; }
    public void setOnExitingTo(ZenvenexCallback cb) { this.onExitingToCb = cb; }

    @Override
    public void onCreate() {
        // onCreate and onDestroy pass the script no arguments.
        if (onCreateCb != null) onCreateCb.call(env, new ZenvenexList());
    }

    @Override
    public void onDestroy() {
        if (onDestroyCb != null) onDestroyCb.call(env, new ZenvenexList());
    }

    @Override
    public void onEnteredFrom(ZenvenexState prevState) {
        if (onEnteredFromCb != null) {
            ZenvenexList args = new ZenvenexList();
            // The previous state reaches the script as a plain ZenvenexJavaObject around the Java
            // ZenvenexState.
            args.add(wrapState(prevState));
            onEnteredFromCb.call(env, args);
        }
    }

    @Override
    public void onExitingTo(ZenvenexState nextState) {
        if (onExitingToCb != null) {
            ZenvenexList args = new ZenvenexList();
            // The next state is wrapped the same way as the previous state in onEnteredFrom.
            args.add(wrapState(nextState));
            onExitingToCb.call(env, args);
        }
    }

    /**
     * state must be non-null because getClass() is called on it. Each call builds a new wrapper
     * object.
     */
    private ZenvenexObject wrapState(ZenvenexState state) {
        try {
            ZenvenexObject ao = env.getEngine().instantiateObject("ZenvenexJavaObject");
            ZenvenexJavaObject ajo = (ZenvenexJavaObject) ao.getExternObject();
            ajo.setObj(state);
            ajo.setName(state.getClass().getName());
            return ao;
        } catch (zenvenexException ex) {
            // Rethrown unchecked because the State overrides cannot declare zenvenexException.
            throw new RuntimeException(ex);
        }
    }
}
