/*
 * Builds the view for each virtual d-pad button from a script callback. createView passes the
 * button's name as a ZenvenexString, and unwrapNode then pulls a JavaFX Node out of the result. If
 * there is no callback, or the result holds no Node, an empty Group is returned, so the d-pad
 * always gets a non-null view.
 */
package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.input.Input;
import com.almasb.fxgl.input.virtual.VirtualButton;
import com.almasb.fxgl.input.virtual.VirtualDpad;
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
 * Zenvenex-callback {@link VirtualDpad}. {@code onCreateView} is invoked with
 * {@code (btnName)} and returns a parsable wrapping a JavaFX Node.
 */
public class ZenvenexVirtualDpad extends VirtualDpad {
    private final Environment env;
    private ZenvenexCallback onCreateViewCb;

    public ZenvenexVirtualDpad(Environment env, Input input) {
        super(input);
        this.env = env;
    }

    public void setOnCreateView(ZenvenexCallback cb) { this.onCreateViewCb = cb; }

    @Override
    public Node createView(VirtualButton btn) {
        if (onCreateViewCb == null) {
            return new Group();
        }

        ZenvenexList args = new ZenvenexList();
        // name() is the enum constant name, so for example the UP button arrives as the string
        // "UP".
        args.add(new ZenvenexString(btn.name()));

        Node n = unwrapNode(onCreateViewCb.call(env, args));
        // A fresh Group is built on each call, so buttons never share one fallback node.
        return n != null ? n : new Group();
    }

    /**
     * Returns the Node carried by the callback result, either in a direct ZenvenexJavaObject or
     * through the obj member. Null results and all other values give null.
     */
    private Node unwrapNode(ZenvenexType ret) {
        if (ret == null || ret.isNull()) {
            return null;
        }

        // If neither unwrap path below applies, backing stays the script value itself and only the
        // final Node check decides the result.
        Object backing = ret;
        if (ret instanceof ZenvenexObject) {
            ZenvenexObject ao = (ZenvenexObject)ret;
            Object ext = ao.getExternObject();
            if (ext instanceof ZenvenexJavaObject) {
                backing = ((ZenvenexJavaObject)ext).getObj();
            } else {
                // This is the fallback shape: a script object whose obj member is itself a
                // ZenvenexJavaObject wrapper. A member that is absent or is not an object fails
                // the instanceof test and leaves backing unchanged.
                ZenvenexType om = ao.getMembers().get("obj");
                if (om instanceof ZenvenexObject) {
                    Object oExt = ((ZenvenexObject)om).getExternObject();
                    if (oExt instanceof ZenvenexJavaObject) {
                        backing = ((ZenvenexJavaObject)oExt).getObj();
                    }
                }
            }
        }

        return backing instanceof Node ? (Node)backing : null;
    }
}
