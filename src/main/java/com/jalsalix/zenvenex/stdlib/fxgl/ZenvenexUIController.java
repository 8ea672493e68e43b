/*
 * Lets script code supply the init step of an FXGL UI controller. init calls the callback given to
 * setOnInit with an empty argument list in the stored Environment, and it does nothing while no
 * callback is set.
 */
package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.ui.UIController;
import com.zenvenex.Environment;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexList;

/**
 * Zenvenex-callback {@link UIController} for custom UIs.
 */
public class ZenvenexUIController implements UIController {
    private final Environment env;
    private ZenvenexCallback onInitCb;

    public ZenvenexUIController(Environment env) {
        this.env = env;
    }

    public void setOnInit(ZenvenexCallback cb) {
        this.onInitCb = cb;
    }

    @Override
    public void init() {
        if (onInitCb == null) {
            return;
        }
        onInitCb.call(env, new ZenvenexList());
    }
}
