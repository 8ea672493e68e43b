/*
 * Supplies the view for an FXGL virtual menu key from a script callback that takes no arguments.
 * createView uses unwrapNode to get a JavaFX Node from the callback's result. It falls back to a
 * new empty Group when no callback is set or nothing usable comes back. The key code and the menu
 * flag go straight to VirtualMenuKey.
 */
package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.input.Input;
import com.almasb.fxgl.input.virtual.VirtualMenuKey;
import com.zenvenex.Environment;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexType;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;

/**
 * Zenvenex-callback {@link VirtualMenuKey}. {@code onCreateView} takes no
 * args and returns a parsable wrapping a JavaFX Node.
 */
public class ZenvenexVirtualMenuKey extends VirtualMenuKey {
    private final Environment env;
    private ZenvenexCallback onCreateViewCb;

    public ZenvenexVirtualMenuKey(Environment env, Input input,
                                KeyCode key, boolean isMenuEnabled) {
        super(input, key, isMenuEnabled);
        this.env = env;
    }

    public void setOnCreateView(ZenvenexCallback cb) { this.onCreateViewCb = cb; }

    @Override
    public Node createView() {
        if (onCreateViewCb == null) {
            return new Group();
        }

        // Unlike the d-pad, no button name is passed here, because the argument list is empty.
        Node n = unwrapNode(onCreateViewCb.call(env, new ZenvenexList()));
        return n != null ? n : new Group();
    }

    /**
     * Accepts a direct ZenvenexJavaObject or one held in the obj member. Null results and all other
     * values give null.
     */
    private Node unwrapNode(ZenvenexType ret) {
        if (ret == null || ret.isNull()) {
            return null;
        }

        // If ret is not a ZenvenexObject, backing stays ret and only the final Node check applies.
        Object backing = ret;
        if (ret instanceof ZenvenexObject) {
            ZenvenexObject ao = (ZenvenexObject)ret;
            Object ext = ao.getExternObject();
            // A direct wrapper takes precedence, and the obj member is read only when the extern
            // object is not a ZenvenexJavaObject.
            if (ext instanceof ZenvenexJavaObject) {
                backing = ((ZenvenexJavaObject)ext).getObj();
            } else {
                ZenvenexType om = ao.getMembers().get("obj");
                if (om instanceof ZenvenexObject) {
                    Object oExt = ((ZenvenexObject)om).getExternObject();
                    if (oExt instanceof ZenvenexJavaObject) {
                        // The wrapped Java object can still be something other than a Node, such
                        // as a Point2D, and in that case the final check returns null.
                        backing = ((ZenvenexJavaObject)oExt).getObj();
                    }
                }
            }
        }

        return backing instanceof Node ? (Node)backing : null;
    }
}
