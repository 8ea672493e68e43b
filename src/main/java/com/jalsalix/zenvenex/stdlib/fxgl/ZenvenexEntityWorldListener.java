package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.entity.Entity;
import com.almasb.fxgl.entity.EntityWorldListener;
import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.ast.astClass;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;

/**
 * Bridges FXGL's `EntityWorldListener` to two optional Zenvenex
 * callbacks - one fired when an entity is added to the world, one
 * when it's removed.
 *
 * Both callbacks are optional; pass null to skip either one.
 */
public class ZenvenexEntityWorldListener implements EntityWorldListener {
    private final Environment env;
    private final ZenvenexCallback onAdded;
    private final ZenvenexCallback onRemoved;

    public ZenvenexEntityWorldListener(Environment env, ZenvenexCallback onAdded, ZenvenexCallback onRemoved) {
        this.env = env;
        this.onAdded = onAdded;
        this.onRemoved = onRemoved;
    }

    @Override
    public void onEntityAdded(Entity entity) {
        // With no callback, nothing is wrapped, so no Zenvenex objects are created for events nobody
        // watches.
        if (onAdded != null) {
            ZenvenexList args = new ZenvenexList();
            args.add(wrapEntity(entity));
            // The return value, including a returned exception, is discarded.
            onAdded.call(env, args);
        }
    }

    @Override
    public void onEntityRemoved(Entity entity) {
        if (onRemoved != null) {
            ZenvenexList args = new ZenvenexList();
            args.add(wrapEntity(entity));
            onRemoved.call(env, args);
        }
    }

    /**
     * This uses the same two shapes as spawn data: an 'Entity' instance with 'obj' set when that
     * class is defined, otherwise the bare ZenvenexJavaObject. The recorded name is the runtime
     * class, so Entity subclasses keep their own name.
     */
    private ZenvenexObject wrapEntity(Entity e) {
        Engine eng = env.getEngine();
        try {
            if (eng.getClasses().containsKey("Entity")) {
                astClass ac = env.getClassByName("Entity");
                ZenvenexObject ao = (ZenvenexObject) ac.instantiate(env, false, new ZenvenexList());
                ZenvenexObject ajoHolder = eng.instantiateObject("ZenvenexJavaObject");
                ZenvenexJavaObject ajo = (ZenvenexJavaObject) ajoHolder.getExternObject();
                ajo.setObj(e);
                ajo.setName(e.getClass().getName());
                ao.getMembers().add("obj", ajoHolder);
                return ao;
            }
            ZenvenexObject ao = eng.instantiateObject("ZenvenexJavaObject");
            ZenvenexJavaObject ajo = (ZenvenexJavaObject) ao.getExternObject();
            ajo.setObj(e);
            ajo.setName(e.getClass().getName());
            return ao;
        } catch (zenvenexException ex) {
            // Rethrown unchecked because the listener methods cannot declare checked exceptions.
            throw new RuntimeException(ex);
        }
    }
}
