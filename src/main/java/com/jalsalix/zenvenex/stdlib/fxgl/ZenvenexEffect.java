package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.dsl.components.Effect;
import com.almasb.fxgl.entity.Entity;
import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.ast.astClass;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexDouble;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;

import javafx.util.Duration;

/**
 * FXGL {@link Effect} whose lifecycle methods are forwarded to Zenvenex callbacks.
 *
 * Lifecycle hooks (settable callbacks):
 *   onStart(entity)           - invoked when the effect starts.
 *   onUpdate(entity, tpf)     - invoked on each update while active.
 *   onEnd(entity)             - invoked when the effect ends.
 *
 * The entity is passed as an Zenvenex Entity object (with the Java entity stored in
 * its "obj" member) if that class is loaded, otherwise as an ZenvenexJavaObject.
 */
public class ZenvenexEffect extends Effect {

    private final Environment env;
    private ZenvenexCallback onStartCb;
    private ZenvenexCallback onUpdateCb;
    private ZenvenexCallback onEndCb;

    /**
     * The duration is passed to the FXGL Effect. This class only adds the callback forwarding.
     */
    public ZenvenexEffect(Environment env, Duration duration) {
        super(duration);
        this.env = env;
    }

    // Setter methods for the lifecycle callbacks.

    public void setOnStart(ZenvenexCallback cb) {
        this.onStartCb = cb;
    }

    public void setOnUpdate(ZenvenexCallback cb) {
        this.onUpdateCb = cb;
    }

    public void setOnEnd(ZenvenexCallback cb) {
        this.onEndCb = cb;
    }

    @Override
    public void onStart(Entity entity) {
        // When no callback is set, the entity is not wrapped at all, so no Zenvenex object is
        // created.
        if (onStartCb != null) {
            ZenvenexList args = new ZenvenexList();
            args.add(wrapEntity(entity));
            onStartCb.call(env, args);
        }
    }

    @Override
    public void onUpdate(Entity entity, double tpf) {
        if (onUpdateCb != null) {
            ZenvenexList args = new ZenvenexList();
            args.add(wrapEntity(entity));
            // tpf is the second argument, as an ZenvenexDouble.
            args.add(new ZenvenexDouble(tpf));
            onUpdateCb.call(env, args);
        }
    }

    @Override
    public void onEnd(Entity entity) {
        if (onEndCb != null) {
            ZenvenexList args = new ZenvenexList();
            args.add(wrapEntity(entity));
            onEndCb.call(env, args);
        }
    }

    private ZenvenexObject wrapEntity(Entity e) {
        Engine eng = env.getEngine();
        try {
            // The class is checked first so that a script without an Entity class falls back to
            // the plain wrapper instead of failing.
            if (eng.getClasses().containsKey("Entity")) {
                astClass ac = env.getClassByName("Entity");
                // A new Entity object is built on every call, so anything the script stores on it
                // does not carry over to the next call.
                ZenvenexObject ao = (ZenvenexObject)(ac.instantiate(env, false, new ZenvenexList()));
                ZenvenexObject ajoHolder = eng.instantiateObject("ZenvenexJavaObject");
                ZenvenexJavaObject ajo = (ZenvenexJavaObject)ajoHolder.getExternObject();
                ajo.setObj(e);
                ajo.setName(e.getClass().getName());
                ao.getMembers().add("obj", ajoHolder);
                return ao;
            }
            ZenvenexObject ao = eng.instantiateObject("ZenvenexJavaObject");
            ZenvenexJavaObject ajo = (ZenvenexJavaObject)ao.getExternObject();
            ajo.setObj(e);
            ajo.setName(e.getClass().getName());
            return ao;
        } catch (zenvenexException ex) {
            // Rethrown unchecked because the Effect overrides cannot declare zenvenexException.
            throw new RuntimeException(ex);
        }
    }
}
