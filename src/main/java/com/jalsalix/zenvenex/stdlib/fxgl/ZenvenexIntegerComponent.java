package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.entity.components.IntegerComponent;

/**
 * Thin subclass of FXGL's own `IntegerComponent`, constructed with
 * an initial value.
 */
public class ZenvenexIntegerComponent extends IntegerComponent {
    public ZenvenexIntegerComponent(int initialValue) {
        // The value is passed straight to IntegerComponent with no range check here.
        super(initialValue);
    }
}
