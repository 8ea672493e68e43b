package com.jalsalix.agr.bridge;

import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;
import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * The Java side of the {@code agr} module: the draw pane each engine is bound to. Also the extern of
 * the module's {@code agr} static class and of its {@code AgrPane} class, the pane as a script sees it.
 */
public final class AgrBridge {

    /** Engine to draw pane. Weak keys, so a dropped session's engine is not kept alive. */
    private static final Map<Engine, Pane> PANES = Collections.synchronizedMap(new WeakHashMap<>());

    /** For the engine, which creates one per {@code agr} and {@code AgrPane} object. */
    public AgrBridge() {
    }

    /**
     * Binds the pane {@code agr.getPane()} returns in this engine; AGR binds its draw pane on every
     * engine install or reset, the sandbox a detached pane of its own. Several engines may be bound
     * at once.
     */
    public static void bindDrawPane(Engine engine, Pane pane) {
        PANES.put(engine, pane);
    }

    /**
     * {@code agr.getPane()}: the engine's draw pane as an {@code AgrPane}.
     *
     * @throws zenvenexException when no pane is bound to the engine
     */
    public ZenvenexType getPane(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
        Pane pane = PANES.get(env.getEngine());
        if (pane == null) throw new zenvenexException("agr.getPane(): no draw pane is bound to this engine.");
        return paneObject(env, pane);
    }

    /**
     * {@code pane.add(node)} on an {@code AgrPane}: appends a JavaFX node (an FxObj or an aji object
     * holding a Node) to the pane in its {@code obj} member.
     *
     * @return the pane object, for chaining
     * @throws zenvenexException when the argument holds no Node
     */
    public ZenvenexType add(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
        Object node = args.isEmpty() ? null : ZenvenexJavaObject.unwrap(args.get(0));
        if (!(node instanceof Node)) {
            throw new zenvenexException("add(): expected an FxObj or aji object holding a JavaFX Node.");
        }
        // Scripts run on the JavaFX thread in AGR; the sandbox's pane is never shown, so its worker
        // may change it directly.
        ((Pane) ZenvenexJavaObject.unwrap(env.getClassInstance())).getChildren().add((Node) node);
        return env.getClassInstance();
    }

    /** A new {@code AgrPane} script object whose {@code obj} holds {@code pane} (agr module loaded). */
    static ZenvenexObject paneObject(Environment env, Pane pane) throws zenvenexException {
        ZenvenexObject p = env.getEngine().instantiateObject("AgrPane");
        p.getMembers().add("obj", ZenvenexJavaObject.wrap(env, pane));
        return p;
    }
}
