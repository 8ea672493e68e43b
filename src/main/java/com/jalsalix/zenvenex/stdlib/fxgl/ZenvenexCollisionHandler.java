package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.entity.Entity;
import com.almasb.fxgl.physics.CollisionHandler;
import com.almasb.fxgl.physics.HitBox;
import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.ast.astClass;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;

/**
 * Bridge for {@link CollisionHandler}. Construct with a type pair, then
 * register per-event callbacks. Pass to {@code physicsWorld.addCollisionHandler(h)}.
 *
 * <p>
 * All four overrides default to no-op if no callback is registered.
 *
 * <p>
 * The first two constructor args are the two collision types. They're
 * forwarded to the super constructor as-is, no unboxing.
 */
public class ZenvenexCollisionHandler extends CollisionHandler {
    private final Environment env;
    private ZenvenexCallback onBegin;
    private ZenvenexCallback onActive;
    private ZenvenexCallback onEnd;
    private ZenvenexCallback onHitBox;

    /**
     * Both types go to the super constructor unchanged and unconverted, so they are matched
     * exactly as passed.
     */
    public ZenvenexCollisionHandler(Environment env, Object aType, Object bType) {
        super(aType, bType);
        this.env = env;
    }

    public void setOnCollisionBegin(ZenvenexCallback cb) { this.onBegin = cb; }
    public void setOnCollision(ZenvenexCallback cb) { this.onActive = cb; }
    public void setOnCollisionEnd(ZenvenexCallback cb) { this.onEnd = cb; }
    public void setOnHitBoxTrigger(ZenvenexCallback cb) { this.onHitBox = cb; }

    @Override
    protected void onCollisionBegin(Entity a, Entity b) {
        dispatch(onBegin, a, b);
    }

    @Override
    protected void onCollision(Entity a, Entity b) {
        dispatch(onActive, a, b);
    }

    @Override
    protected void onCollisionEnd(Entity a, Entity b) {
        dispatch(onEnd, a, b);
    }

    @Override
    protected void onHitBoxTrigger(Entity a, Entity b, HitBox boxA, HitBox boxB) {
        // Arguments arrive in the order a, b, boxA, boxB. Only the entities get the typed wrapper.
        if (onHitBox == null) return;
        ZenvenexList args = new ZenvenexList();
        args.add(wrapEntity(a));
        args.add(wrapEntity(b));
        // HitBoxes are passed as raw ZenvenexJavaObjects, not typed classes.
        args.add(wrapRawObject(boxA));
        args.add(wrapRawObject(boxB));
        onHitBox.call(env, args);
    }

    /**
     * Wrap an object as a plain {@code ZenvenexJavaObject} without trying
     * to instantiate an Zenvenex class — for opaque types like HitBox.
     */
    private ZenvenexObject wrapRawObject(Object o) {
        try {
            ZenvenexObject ao = env.getEngine().instantiateObject("ZenvenexJavaObject");
            ZenvenexJavaObject ajo = (ZenvenexJavaObject) ao.getExternObject();
            ajo.setObj(o);
            ajo.setName(o.getClass().getName());
            return ao;
        } catch (zenvenexException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Begin, active and end callbacks all receive the two entities in the order the physics world
     * reports them.
     */
    private void dispatch(ZenvenexCallback cb, Entity a, Entity b) {
        if (cb == null) return;
        ZenvenexList args = new ZenvenexList();
        args.add(wrapEntity(a));
        args.add(wrapEntity(b));
        cb.call(env, args);
    }

    /**
     * Same wrapping strategy as {@link ZenvenexComponent#wrapEntity} —
     * typed {@code Entity} if interpreter has it loaded, untyped
     * {@code ZenvenexJavaObject} otherwise.
     */
    private ZenvenexObject wrapEntity(Entity entity) {
        Engine eng = env.getEngine();
        try {
            // The typed wrapper is used only when an Entity class is registered with the engine.
            // Otherwise a raw wrapper is built, so callbacks still fire.
            if (eng.getClasses().containsKey("Entity")) {
                astClass ac = env.getClassByName("Entity");
                ZenvenexObject ao = (ZenvenexObject) ac.instantiate(env, false, new ZenvenexList());
                ZenvenexObject ajoHolder = eng.instantiateObject("ZenvenexJavaObject");
                ZenvenexJavaObject ajo = (ZenvenexJavaObject) ajoHolder.getExternObject();
                ajo.setObj(entity);
                ajo.setName(entity.getClass().getName());
                // The Java entity hangs off the "obj" member. The unwrap helpers in this package
                // look under that name for the backing object.
                ao.getMembers().add("obj", ajoHolder);
                return ao;
            } else {
                ZenvenexObject ao = eng.instantiateObject("ZenvenexJavaObject");
                ZenvenexJavaObject ajo = (ZenvenexJavaObject) ao.getExternObject();
                ajo.setObj(entity);
                ajo.setName(entity.getClass().getName());
                return ao;
            }
        } catch (zenvenexException ex) {
            throw new RuntimeException(ex);
        }
    }
}
