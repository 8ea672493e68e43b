package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.scene.SubScene;

/**
 * Plain concrete subclass of FXGL's `SubScene`, held in the `obj` of
 * `fxgl::fxglSubScene`.
 */
public class ZenvenexFxglSubScene extends SubScene {
}
