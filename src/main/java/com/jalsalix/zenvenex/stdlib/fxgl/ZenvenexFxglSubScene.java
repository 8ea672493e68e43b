package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.scene.SubScene;

/**
 * Plain concrete subclass of FXGL's `SubScene`, used as the extern
 * delegate for `fxgl::fxglSubScene`.
 */
public class ZenvenexFxglSubScene extends SubScene {
}
