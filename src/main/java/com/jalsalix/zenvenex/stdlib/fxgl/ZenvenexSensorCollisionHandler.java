package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.physics.SensorCollisionHandler;
import com.zenvenex.Environment;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexList;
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
    protected void onCollisionBegin(com.almasb.fxgl.entity.Entity other) {
        dispatch(onBegin, other);
    }

    @Override
    protected void onCollision(com.almasb.fxgl.entity.Entity other) {
        dispatch(onActive, other);
    }

    @Override
    protected void onCollisionEnd(com.almasb.fxgl.entity.Entity other) {
        dispatch(onEnd, other);
    }

    /**
     * Begin, ongoing and end events share this path. Each one is a no-op while its callback is
     * unset.
     */
    private void dispatch(ZenvenexCallback cb, com.almasb.fxgl.entity.Entity other) {
        if (cb == null) return;
        ZenvenexList args = new ZenvenexList();
        args.add(wrapEntity(other));
        cb.call(env, args);
    }

    private com.zenvenex.types.ZenvenexObject wrapEntity(com.almasb.fxgl.entity.Entity e) {
        com.zenvenex.Engine eng = env.getEngine();
        try {
            // When a script class named "Entity" is loaded, the entity arrives as an instance of
            // it with the Java wrapper in member "obj". Otherwise it arrives as a bare
            // ZenvenexJavaObject. Callbacks see whichever shape the loaded classes produce.
            if (eng.getClasses().containsKey("Entity")) {
                com.zenvenex.ast.astClass ac = env.getClassByName("Entity");
                // The script class is instantiated with an empty argument list; the Java entity is
                // attached afterwards.
                com.zenvenex.types.ZenvenexObject ao = (com.zenvenex.types.ZenvenexObject) ac.instantiate(env, false, new ZenvenexList());
                com.zenvenex.types.ZenvenexObject ajoHolder = eng.instantiateObject("ZenvenexJavaObject");
                ZenvenexJavaObject ajo = (ZenvenexJavaObject) ajoHolder.getExternObject();
                ajo.setObj(e);
                // The entity must be non-null because getClass() is called on it.
                ajo.setName(e.getClass().getName());
                ao.getMembers().add("obj", ajoHolder);
                return ao;
            } else {
                com.zenvenex.types.ZenvenexObject ao = eng.instantiateObject("ZenvenexJavaObject");
                ZenvenexJavaObject ajo = (ZenvenexJavaObject) ao.getExternObject();
                ajo.setObj(e);
                ajo.setName(e.getClass().getName());
                return ao;
            }
        } catch (com.zenvenex.ast.zenvenexException ex) {
            // Rethrown unchecked because the collision overrides cannot declare zenvenexException.
            throw new RuntimeException(ex);
        }
    }
}
