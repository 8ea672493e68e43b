package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.entity.component.Component;
import com.almasb.fxgl.entity.component.ComponentListener;
import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.ast.astClass;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;

/**
 * Bridge for {@link ComponentListener}. Adds an entity-level lifecycle
 * listener: fires when ANY component is added to or removed from the
 * entity. Distinct from {@link ZenvenexComponent} which is for the
 * component itself.
 */
public class ZenvenexComponentListener implements ComponentListener {
    private final Environment env;
    private final ZenvenexCallback onAdded;
    private final ZenvenexCallback onRemoved;

    /**
     * Callbacks are fixed at construction and cannot be changed later. Either may be null, and
     * that event is then ignored.
     */
    public ZenvenexComponentListener(Environment env, ZenvenexCallback onAdded, ZenvenexCallback onRemoved) {
        this.env = env;
        this.onAdded = onAdded;
        this.onRemoved = onRemoved;
    }

    @Override
    public void onAdded(Component component) {
        if (onAdded != null) {
            ZenvenexList args = new ZenvenexList();
            args.add(wrapComponent(component));
            onAdded.call(env, args);
        }
    }

    @Override
    public void onRemoved(Component component) {
        if (onRemoved != null) {
            ZenvenexList args = new ZenvenexList();
            args.add(wrapComponent(component));
            onRemoved.call(env, args);
        }
    }

    /**
     * Builds a typed Component, with the Java object under "obj", when that class is registered.
     * Otherwise it builds a raw ZenvenexJavaObject. Instantiation errors are rethrown unchecked.
     */
    private ZenvenexObject wrapComponent(Component component) {
        Engine eng = env.getEngine();
        try {
            if (eng.getClasses().containsKey("Component")) {
                astClass ac = env.getClassByName("Component");
                ZenvenexObject ao = (ZenvenexObject) ac.instantiate(env, false, new ZenvenexList());
                ZenvenexObject ajoHolder = eng.instantiateObject("ZenvenexJavaObject");
                ZenvenexJavaObject ajo = (ZenvenexJavaObject) ajoHolder.getExternObject();
                ajo.setObj(component);
                // Records the runtime class name, so a subclass such as ZenvenexComponent is named
                // as itself, not as Component.
                ajo.setName(component.getClass().getName());
                ao.getMembers().add("obj", ajoHolder);
                return ao;
            } else {
                ZenvenexObject ao = eng.instantiateObject("ZenvenexJavaObject");
                ZenvenexJavaObject ajo = (ZenvenexJavaObject) ao.getExternObject();
                ajo.setObj(component);
                ajo.setName(component.getClass().getName());
                return ao;
            }
        } catch (zenvenexException ex) {
            throw new RuntimeException(ex);
        }
    }
}
