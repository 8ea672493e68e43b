package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.entity.Entity;
import com.almasb.fxgl.physics.SensorCollisionHandler;
import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.ast.astClass;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;

/**
 * Zenvenex callback bridge for
 * {@link com.almasb.fxgl.physics.SensorCollisionHandler}. Zenvenex
 * code registers callbacks via {@code setOnCollisionBegin},
 * {@code setOnCollision}, {@code setOnCollisionEnd}; the wrapper
 * forwards sensor collision events to those callbacks.
 */
public class ZenvenexSensorCollisionHandler extends SensorCollisionHandler {

    private final Environment env;
    private ZenvenexCallback onBegin;
    private ZenvenexCallback onActive;
    private ZenvenexCallback onEnd;

    public ZenvenexSensorCollisionHandler(Environment env) {
        this.env = env;
    }

    public void setOnCollisionBegin(ZenvenexCallback cb) { this.onBegin = cb; }
    public void setOnCollision(ZenvenexCallback cb) { this.onActive = cb; }
    public void setOnCollisionEnd(ZenvenexCallback cb) { this.onEnd = cb; }

    @Override
    protected void onCollisionBegin(Entity other) {
        dispatch(onBegin, other);
    }

    @Override
    protected void onCollision(Entity other) {
        dispatch(onActive, other);
    }

    @Override
    protected void onCollisionEnd(Entity other) {
        dispatch(onEnd, other);
    }

    /**
     * Begin, ongoing and end events share this path. Each one is a no-op while its callback is
     * unset.
     */
    private void dispatch(ZenvenexCallback cb, Entity other) {
        if (cb == null) return;
        ZenvenexList args = new ZenvenexList();
        args.add(wrapEntity(other));
        cb.call(env, args);
    }

    private ZenvenexObject wrapEntity(Entity e) {
        Engine eng = env.getEngine();
        try {
            // When a script class named "Entity" is loaded, the entity arrives as an instance of
            // it with the Java wrapper in member "obj". Otherwise it arrives as a bare
            // ZenvenexJavaObject. Callbacks see whichever shape the loaded classes produce.
            if (eng.getClasses().containsKey("Entity")) {
                astClass ac = env.getClassByName("Entity");
                // The script class is instantiated with an empty argument list; the Java entity is
                // attached afterwards.
                ZenvenexObject ao = (ZenvenexObject) ac.instantiate(env, false, new ZenvenexList());
                ZenvenexObject ajoHolder = eng.instantiateObject("ZenvenexJavaObject");
                ZenvenexJavaObject ajo = (ZenvenexJavaObject) ajoHolder.getExternObject();
                ajo.setObj(e);
                // The entity must be non-null because getClass() is called on it.
                ajo.setName(e.getClass().getName());
                ao.getMembers().add("obj", ajoHolder);
                return ao;
            } else {
                ZenvenexObject ao = eng.instantiateObject("ZenvenexJavaObject");
                ZenvenexJavaObject ajo = (ZenvenexJavaObject) ao.getExternObject();
                ajo.setObj(e);
                ajo.setName(e.getClass().getName());
                return ao;
            }
        } catch (zenvenexException ex) {
            // Rethrown unchecked because the collision overrides cannot declare zenvenexException.
            throw new RuntimeException(ex);
        }
    }
}
