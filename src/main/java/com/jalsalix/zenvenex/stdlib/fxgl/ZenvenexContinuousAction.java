package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.entity.action.ContinuousAction;
import com.zenvenex.Environment;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexDouble;
import com.zenvenex.types.ZenvenexList;

/**
 * Subclassable {@link ContinuousAction}. Mirrors {@link ZenvenexAction} but
 * adds the {@code perform(double tpf)} hook (called every frame
 * while the action is active).
 */
public class ZenvenexContinuousAction extends ContinuousAction {
    private final Environment env;
    private ZenvenexCallback performCb;
    private ZenvenexCallback onQueuedCb;
    private ZenvenexCallback onStartedCb;
    private ZenvenexCallback onCompletedCb;
    private ZenvenexCallback onCancelledCb;

    public ZenvenexContinuousAction(Environment env) {
        this.env = env;
    }

    public void setOnPerform(ZenvenexCallback cb) { this.performCb = cb; }
    public void setOnQueued(ZenvenexCallback cb) { this.onQueuedCb = cb; }
    public void setOnStarted(ZenvenexCallback cb) { this.onStartedCb = cb; }
    public void setOnCompleted(ZenvenexCallback cb) { this.onCompletedCb = cb; }
    public void setOnCancelled(ZenvenexCallback cb) { this.onCancelledCb = cb; }

    /**
     * The single argument is the frame time as an ZenvenexDouble. Unlike ZenvenexAction, this class
     * has no onUpdate hook, so per-frame logic goes here.
     */
    @Override
    protected void perform(double tpf) {
        if (performCb != null) {
            ZenvenexList args = new ZenvenexList();
            args.add(new ZenvenexDouble(tpf));
            performCb.call(env, args);
        }
    }

    /**
     * These lifecycle callbacks get an empty argument list, and their return values are ignored.
     */
    @Override protected void onQueued() { if (onQueuedCb != null) onQueuedCb.call(env, new ZenvenexList()); }
    @Override protected void onStarted() { if (onStartedCb != null) onStartedCb.call(env, new ZenvenexList()); }
    @Override protected void onCompleted() { if (onCompletedCb != null) onCompletedCb.call(env, new ZenvenexList()); }
    @Override protected void onCancelled() { if (onCancelledCb != null) onCancelledCb.call(env, new ZenvenexList()); }
}
