package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.input.Input;
import com.almasb.fxgl.input.virtual.VirtualButton;
import com.almasb.fxgl.input.virtual.VirtualController;
import com.zenvenex.Environment;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexString;
import com.zenvenex.types.ZenvenexType;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;

import javafx.scene.Group;
import javafx.scene.Node;

/**
 * Zenvenex-callback {@link VirtualController}. {@code onCreateView} is invoked
 * with {@code (btnName)} and may return another parsable's return value —
 * this wrapper also handles ZenvenexJavaObject unwrapping.
 */
public class ZenvenexVirtualController extends VirtualController {
    private final Environment env;
    private ZenvenexCallback onCreateViewCb;

    public ZenvenexVirtualController(Environment env, Input input) {
        super(input);
        this.env = env;
    }

    public void setOnCreateView(ZenvenexCallback cb) { this.onCreateViewCb = cb; }

    /**
     * The callback gets the button's name as a string. If there is no callback, or the result
     * holds no JavaFX Node, an empty Group is returned, so this never yields null.
     */
    @Override
    public Node createView(VirtualButton btn) {
        if (onCreateViewCb == null) {
            return new Group();
        }

        ZenvenexList args = new ZenvenexList();
        args.add(new ZenvenexString(btn.name()));

        Node n = unwrapNode(onCreateViewCb.call(env, args));
        return n != null ? n : new Group();
    }

    /**
     * Given an zenvenex return value, return the underlying JavaFX Node if any.
     */
    private Node unwrapNode(ZenvenexType ret) {
        if (ret == null || ret.isNull()) {
            return null;
        }

        // Two result shapes are accepted: an ZenvenexJavaObject directly, or an object whose obj
        // member holds one. Any other value fails the Node check below and gives null.
        Object backing = ret;
        if (ret instanceof ZenvenexObject) {
            ZenvenexObject ao = (ZenvenexObject)ret;
            Object ext = ao.getExternObject();
            if (ext instanceof ZenvenexJavaObject) {
                backing = ((ZenvenexJavaObject)ext).getObj();
            } else {
                // Another of our parsables - they store the wrapped object in `obj`.
                ZenvenexType om = ao.getMembers().get("obj");
                if (om instanceof ZenvenexObject) {
                    Object oExt = ((ZenvenexObject)om).getExternObject();
                    if (oExt instanceof ZenvenexJavaObject) {
                        backing = ((ZenvenexJavaObject)oExt).getObj();
                    }
                }
            }
        }

        // A wrapped object that is not a Node, such as a Point2D, also gives null.
        return backing instanceof Node ? (Node)backing : null;
    }
}
