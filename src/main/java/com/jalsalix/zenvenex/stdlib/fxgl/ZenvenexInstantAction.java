/*
 * Adapts FXGL's InstantAction so each overridable hook runs an optional script callback instead of
 * built-in behaviour. Setters store one callback per hook, and each override calls its callback
 * with the shared environment, or does nothing when the field is null. Only performOnce passes an
 * argument: the frame time.
 */
package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.entity.action.InstantAction;
import com.zenvenex.Environment;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexDouble;
import com.zenvenex.types.ZenvenexList;

/**
 * Zenvenex-callback-backed `InstantAction`. Each lifecycle hook FXGL
 * exposes as an overridable protected method is instead routed to a
 * user-assigned `ZenvenexCallback`; unset hooks do nothing.
 */
public class ZenvenexInstantAction extends InstantAction {
    /**
     * Fixed at construction and passed to every callback call.
     */
    private final Environment env;
    private ZenvenexCallback performOnceCb;
    private ZenvenexCallback onQueuedCb;
    private ZenvenexCallback onStartedCb;
    private ZenvenexCallback onCompletedCb;
    private ZenvenexCallback onCancelledCb;

    public ZenvenexInstantAction(Environment env) {
        this.env = env;
    }

    /**
     * A later call replaces the earlier callback; passing null turns the hook back into a no-op.
     */
    public void setOnPerformOnce(ZenvenexCallback cb) {
        this.performOnceCb = cb;
    }

    public void setOnQueued(ZenvenexCallback cb) {
        this.onQueuedCb = cb;
    }

    public void setOnStarted(ZenvenexCallback cb) {
        this.onStartedCb = cb;
    }

    public void setOnCompleted(ZenvenexCallback cb) {
        this.onCompletedCb = cb;
    }

    public void setOnCancelled(ZenvenexCallback cb) {
        this.onCancelledCb = cb;
    }

    @Override
    protected void performOnce(double tpf) {
        if (performOnceCb != null) {
            ZenvenexList args = new ZenvenexList();
            // The frame time is the callback's only argument, for example 0.016 arrives as an
            // ZenvenexDouble of 0.016.
            args.add(new ZenvenexDouble(tpf));
            performOnceCb.call(env, args);
        }
    }

    @Override
    protected void onQueued() {
        // The callback's return value is discarded, as in every hook here.
        if (onQueuedCb != null) onQueuedCb.call(env, new ZenvenexList());
    }

    @Override
    protected void onStarted() {
        if (onStartedCb != null) onStartedCb.call(env, new ZenvenexList());
    }

    @Override
    protected void onCompleted() {
        if (onCompletedCb != null) onCompletedCb.call(env, new ZenvenexList());
    }

    @Override
    protected void onCancelled() {
        if (onCancelledCb != null) onCancelledCb.call(env, new ZenvenexList());
    }
}
