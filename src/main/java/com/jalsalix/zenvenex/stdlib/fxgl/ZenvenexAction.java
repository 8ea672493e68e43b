package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.entity.action.Action;
import com.zenvenex.Environment;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexDouble;
import com.zenvenex.types.ZenvenexList;

/**
 * Subclassable action. Each of our Zenvenex-overridden hooks dispatches
 * to a registered callback. Hooks without a callback do nothing.
 * onUpdate receives the frame time as its only argument.
 */
public class ZenvenexAction extends Action {
    private final Environment env;
    private ZenvenexCallback onQueuedCb;
    private ZenvenexCallback onStartedCb;
    private ZenvenexCallback onUpdateCb;
    private ZenvenexCallback onCompletedCb;
    private ZenvenexCallback onCancelledCb;

    public ZenvenexAction(Environment env) {
        this.env = env;
    }

    public void setOnQueued(ZenvenexCallback cb) { this.onQueuedCb = cb; }
    public void setOnStarted(ZenvenexCallback cb) { this.onStartedCb = cb; }
    public void setOnUpdate(ZenvenexCallback cb) { this.onUpdateCb = cb; }
    public void setOnCompleted(ZenvenexCallback cb) { this.onCompletedCb = cb; }
    public void setOnCancelled(ZenvenexCallback cb) { this.onCancelledCb = cb; }

    @Override protected void onQueued() { fire(onQueuedCb, null); }
    @Override protected void onStarted() { fire(onStartedCb, null); }
    @Override protected void onUpdate(double tpf) { fire(onUpdateCb, tpf); }
    @Override protected void onCompleted() { fire(onCompletedCb, null); }
    @Override protected void onCancelled() { fire(onCancelledCb, null); }

    /**
     * Hooks without a frame time pass null for tpf, so their callback gets an empty argument list.
     * onUpdate passes tpf boxed and gets exactly one ZenvenexDouble. The callback's return value is
     * ignored.
     */
    private void fire(ZenvenexCallback cb, Double tpf) {
        if (cb == null) return;
        ZenvenexList args = new ZenvenexList();
        if (tpf != null) args.add(new ZenvenexDouble(tpf));
        cb.call(env, args);
    }
}
