package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.core.collection.PropertyMap;
import com.almasb.fxgl.cutscene.dialogue.DialogueContext;
import com.almasb.fxgl.cutscene.dialogue.FunctionCallHandler;

/**
 * Static factory producing two Java instances that are awkward to
 * author purely in Zenvenex:
 *
 * - A `FunctionCallHandler` that keeps the base class behaviour,
 *   produced as an anonymous subclass.
 *
 * - A `DialogueContext` backed by an existing `PropertyMap`.
 */
public class ZenvenexFunctionCallHandlerFactory {
    private ZenvenexFunctionCallHandlerFactory() {
        // static-only
    }

    /**
     * The anonymous subclass gives a concrete instance that keeps every base-class method
     * unchanged.
     */
    public static FunctionCallHandler empty() {
        return new FunctionCallHandler() {
        };
    }

    public static DialogueContext contextOf(PropertyMap map) {
        return new DialogueContext() {
            @Override
            public PropertyMap properties() {
                // The context hands out the caller's map itself, so writes made through the
                // context show up in that map.
                return map;
            }
        };
    }
}
