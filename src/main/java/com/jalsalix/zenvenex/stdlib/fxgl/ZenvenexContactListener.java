/*
 * Forwards the four Box2D contact events to optional Zenvenex callbacks, each registered through
 * its own setter. beginContact and endContact share dispatchOne and pass the contact alone.
 * preSolve and postSolve build a two-item list: the contact plus the old manifold or the impulse.
 * Every argument goes through wrap, and an event with no callback returns before anything is
 * wrapped.
 */
package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.physics.box2d.callbacks.ContactImpulse;
import com.almasb.fxgl.physics.box2d.callbacks.ContactListener;
import com.almasb.fxgl.physics.box2d.collision.Manifold;
import com.almasb.fxgl.physics.box2d.dynamics.contacts.Contact;
import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;

/**
 * Bridge for {@link ContactListener}. Callbacks fire for low-level
 * Box2D contact events — finer-grained than {@link ZenvenexCollisionHandler}
 * (which deals at the FXGL entity/collision-type level).
 *
 * <p>
 * The {@code Contact}, {@code Manifold}, and {@code ContactImpulse} args
 * wrap as raw {@link ZenvenexJavaObject}s rather than typed classes.
 */
public class ZenvenexContactListener implements ContactListener {
    /**
     * Handed to each callback and used to reach the engine in wrap.
     */
    private final Environment env;
    private ZenvenexCallback onBegin;
    private ZenvenexCallback onEnd;
    private ZenvenexCallback onPreSolve;
    private ZenvenexCallback onPostSolve;

    public ZenvenexContactListener(Environment env) {
        this.env = env;
    }

    public void setOnBeginContact(ZenvenexCallback cb) { this.onBegin = cb; }
    public void setOnEndContact(ZenvenexCallback cb) { this.onEnd = cb; }
    public void setOnPreSolve(ZenvenexCallback cb) { this.onPreSolve = cb; }
    public void setOnPostSolve(ZenvenexCallback cb) { this.onPostSolve = cb; }

    @Override
    public void beginContact(Contact contact) {
        dispatchOne(onBegin, contact);
    }

    @Override
    public void endContact(Contact contact) {
        dispatchOne(onEnd, contact);
    }

    @Override
    public void preSolve(Contact contact, Manifold oldManifold) {
        // The early return skips all wrapping when no callback is set.
        if (onPreSolve == null) return;
        ZenvenexList args = new ZenvenexList();
        args.add(wrap(contact));
        args.add(wrap(oldManifold));
        onPreSolve.call(env, args);
    }

    @Override
    public void postSolve(Contact contact, ContactImpulse impulse) {
        if (onPostSolve == null) return;
        ZenvenexList args = new ZenvenexList();
        args.add(wrap(contact));
        // The contact comes first and the impulse second, matching preSolve's
        // contact-then-manifold layout.
        args.add(wrap(impulse));
        onPostSolve.call(env, args);
    }

    private void dispatchOne(ZenvenexCallback cb, Object arg) {
        if (cb == null) return;
        ZenvenexList args = new ZenvenexList();
        args.add(wrap(arg));
        cb.call(env, args);
    }

    /** Wrap an opaque Box2D / FXGL value as a plain {@code ZenvenexJavaObject}. */
    private ZenvenexObject wrap(Object o) {
        // A null value yields a Java null rather than a wrapper, and callers add that result to
        // the argument list unchanged.
        if (o == null) return null;
        Engine eng = env.getEngine();
        try {
            ZenvenexObject ao = eng.instantiateObject("ZenvenexJavaObject");
            ZenvenexJavaObject ajo = (ZenvenexJavaObject) ao.getExternObject();
            ajo.setObj(o);
            // Uses the runtime class name, so the wrapper names the concrete Box2D or FXGL class.
            ajo.setName(o.getClass().getName());
            return ao;
        } catch (zenvenexException ex) {
            // Rethrown unchecked, so an instantiation failure propagates out of whichever listener
            // method triggered it.
            throw new RuntimeException(ex);
        }
    }
}
