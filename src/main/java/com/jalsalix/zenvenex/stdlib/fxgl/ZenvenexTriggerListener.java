/*
 * Bridges FXGL trigger events to script callbacks: each of the nine overridden listener hooks
 * hands its trigger to dispatch along with the matching callback field. dispatch wraps the trigger
 * through wrapRaw in a fresh ZenvenexJavaObject instance made by the engine, then calls the
 * callback with that one argument in the stored Environment. A setter can be called at any time,
 * and a hook reads whatever field value is current when it fires.
 */
package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.input.KeyTrigger;
import com.almasb.fxgl.input.MouseTrigger;
import com.almasb.fxgl.input.Trigger;
import com.almasb.fxgl.input.TriggerListener;
import com.zenvenex.Environment;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;

/**
 * Zenvenex-callback {@link TriggerListener} for binding an Zenvenex action or key
 * to callbacks.
 */
public class ZenvenexTriggerListener extends TriggerListener {
    /**
     * Passed to every callback call, and also used to reach the engine that creates each wrapper
     * object.
     */
    private final Environment env;
    /**
     * Each callback field stays null until its setter runs, and a null field turns its hook into a
     * no-op.
     */
    private ZenvenexCallback onActionBeginCb;
    private ZenvenexCallback onActionCb;
    private ZenvenexCallback onActionEndCb;
    private ZenvenexCallback onKeyBeginCb;
    private ZenvenexCallback onKeyCb;
    private ZenvenexCallback onKeyEndCb;
    private ZenvenexCallback onButtonBeginCb;
    private ZenvenexCallback onButtonCb;
    private ZenvenexCallback onButtonEndCb;

    public ZenvenexTriggerListener(Environment env) {
        this.env = env;
    }

    public void setOnActionBegin(ZenvenexCallback cb) { this.onActionBeginCb = cb; }
    public void setOnAction(ZenvenexCallback cb) { this.onActionCb = cb; }
    public void setOnActionEnd(ZenvenexCallback cb) { this.onActionEndCb = cb; }
    public void setOnKeyBegin(ZenvenexCallback cb) { this.onKeyBeginCb = cb; }
    public void setOnKey(ZenvenexCallback cb) { this.onKeyCb = cb; }
    public void setOnKeyEnd(ZenvenexCallback cb) { this.onKeyEndCb = cb; }
    public void setOnButtonBegin(ZenvenexCallback cb) { this.onButtonBeginCb = cb; }
    public void setOnButton(ZenvenexCallback cb) { this.onButtonCb = cb; }
    public void setOnButtonEnd(ZenvenexCallback cb) { this.onButtonEndCb = cb; }

    /**
     * Action hooks get a plain Trigger, while key and button hooks get KeyTrigger or MouseTrigger,
     * but all go through the same dispatch, so the script side receives the trigger wrapped the
     * same way.
     */
    @Override protected void onActionBegin(Trigger trigger) { dispatch(onActionBeginCb, trigger); }
    @Override protected void onAction(Trigger trigger) { dispatch(onActionCb, trigger); }
    @Override protected void onActionEnd(Trigger trigger) { dispatch(onActionEndCb, trigger); }
    @Override protected void onKeyBegin(KeyTrigger t) { dispatch(onKeyBeginCb, t); }
    @Override protected void onKey(KeyTrigger t) { dispatch(onKeyCb, t); }
    @Override protected void onKeyEnd(KeyTrigger t) { dispatch(onKeyEndCb, t); }
    @Override protected void onButtonBegin(MouseTrigger m) { dispatch(onButtonBeginCb, m); }
    @Override protected void onButton(MouseTrigger m) { dispatch(onButtonCb, m); }
    @Override protected void onButtonEnd(MouseTrigger m) { dispatch(onButtonEndCb, m); }

    /**
     * Unset callbacks are skipped, so that event does nothing. When set, the callback gets exactly
     * one argument: the trigger wrapped as an ZenvenexJavaObject.
     */
    private void dispatch(ZenvenexCallback cb, Object trigger) {
        if (cb == null) {
            return;
        }
        ZenvenexList args = new ZenvenexList();
        args.add(wrapRaw(trigger));
        // The callback's return value is ignored.
        cb.call(env, args);
    }

    /**
     * Wraps a Java object in a new ZenvenexJavaObject instance so script code can reach it. The
     * overridden listener methods cannot declare zenvenexException, so a failure is rethrown
     * unchecked.
     */
    private ZenvenexObject wrapRaw(Object o) {
        try {
            ZenvenexObject ao = env.getEngine().instantiateObject("ZenvenexJavaObject");
            // The new script-side instance holds its Java peer as the extern object, and the cast
            // expects that peer to be a ZenvenexJavaObject.
            ZenvenexJavaObject ajo = (ZenvenexJavaObject)ao.getExternObject();
            ajo.setObj(o);
            // The name is the runtime class of the trigger, so a key event gets the fully
            // qualified KeyTrigger class name rather than a generic Trigger name.
            ajo.setName(o.getClass().getName());
            return ao;
        } catch (zenvenexException ex) {
            throw new RuntimeException(ex);
        }
    }
}
