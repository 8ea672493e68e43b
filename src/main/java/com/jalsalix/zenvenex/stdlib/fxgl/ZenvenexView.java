package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.core.View;
import com.zenvenex.Environment;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexDouble;
import com.zenvenex.types.ZenvenexList;

import javafx.scene.Node;

/**
 * Zenvenex-callback {@link View}. The underlying {@link Node} is supplied at
 * construction. Lifecycle callbacks dispatch into the zenvenex env.
 */
public class ZenvenexView implements View {
    private final Environment env;
    private final Node node;
    private ZenvenexCallback onUpdateCb;
    private ZenvenexCallback onDisposeCb;

    public ZenvenexView(Environment env, Node node) {
        this.env = env;
        this.node = node;
    }

    public void setOnUpdate(ZenvenexCallback cb) { this.onUpdateCb = cb; }
    public void setOnDispose(ZenvenexCallback cb) { this.onDisposeCb = cb; }

    /**
     * Passes tpf as the only argument, wrapped in an ZenvenexDouble. If no callback is set, updates
     * are ignored.
     */
    @Override
    public void onUpdate(double tpf) {
        if (onUpdateCb == null) {
            return;
        }
        ZenvenexList args = new ZenvenexList();
        args.add(new ZenvenexDouble(tpf));
        onUpdateCb.call(env, args);
    }

    @Override
    public void dispose() {
        if (onDisposeCb == null) {
            return;
        }
        onDisposeCb.call(env, new ZenvenexList());
    }

    /**
     * Always returns the node given at construction. The callbacks cannot replace it.
     */
    @Override
    public Node getNode() {
        return node;
    }
}
