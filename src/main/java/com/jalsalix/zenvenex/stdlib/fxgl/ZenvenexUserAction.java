/*
 * Provides an FXGL user action whose four lifecycle hooks run script callbacks: begin, ongoing,
 * end and double-begin. Each hook calls its own callback with an empty argument list in the stored
 * Environment and drops the return value. A hook whose callback is still null does nothing, and
 * calling a setter replaces the callback for later events.
 */
package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.input.UserAction;
import com.zenvenex.Environment;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexList;

/**
 * Zenvenex-callback {@link UserAction}. Methods which are overridden in Java
 * delegate to Zenvenex callbacks.
 */
public class ZenvenexUserAction extends UserAction {
    private final Environment env;
    private ZenvenexCallback onActionBeginCb;
    private ZenvenexCallback onActionCb;
    private ZenvenexCallback onActionEndCb;
    private ZenvenexCallback onDoubleActionBeginCb;

    public ZenvenexUserAction(Environment env, String name) {
        // The name is handed unchanged to the UserAction constructor.
        super(name);
        this.env = env;
    }

    public void setOnActionBegin(ZenvenexCallback cb) { this.onActionBeginCb = cb; }
    public void setOnAction(ZenvenexCallback cb) { this.onActionCb = cb; }
    public void setOnActionEnd(ZenvenexCallback cb) { this.onActionEndCb = cb; }
    public void setOnDoubleActionBegin(ZenvenexCallback cb) { this.onDoubleActionBeginCb = cb; }

    @Override
    protected void onActionBegin() {
        if (onActionBeginCb != null) {
            onActionBeginCb.call(env, new ZenvenexList());
        }
    }

    @Override
    protected void onAction() {
        if (onActionCb != null) {
            onActionCb.call(env, new ZenvenexList());
        }
    }

    @Override
    protected void onActionEnd() {
        if (onActionEndCb != null) {
            onActionEndCb.call(env, new ZenvenexList());
        }
    }

    @Override
    protected void onDoubleActionBegin() {
        if (onDoubleActionBeginCb != null) {
            onDoubleActionBeginCb.call(env, new ZenvenexList());
        }
    }
}
