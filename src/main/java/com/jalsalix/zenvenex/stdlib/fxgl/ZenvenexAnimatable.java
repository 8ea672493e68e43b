/*
 * Exposes an animatable target whose ten property getters and two origin setters are each served
 * by a separately registered Zenvenex callback. Getters go through doubleFor, which calls the
 * callback with no arguments and unwraps its result with unwrapDoubleProperty. Origin setters wrap
 * the Point3D with wrapPoint and pass it on. Each getter or origin call reads the current callback
 * field, so replacing a callback through its setter takes effect on the next call.
 */
package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.animation.Animatable;
import com.zenvenex.Environment;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexType;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Point3D;

/**
 * Subclassable Animatable. Override each known property via callback;
 * any property callback not set (or not returning a DoubleProperty)
 * yields a fresh property holding 0.0. Origin setters without a
 * callback do nothing.
 */
public class ZenvenexAnimatable implements Animatable {
    /**
     * Handed to every callback invocation and used to reach the engine when wrapping points.
     */
    private final Environment env;
    private ZenvenexCallback onXPropertyCb;
    private ZenvenexCallback onYPropertyCb;
    private ZenvenexCallback onZPropertyCb;
    private ZenvenexCallback onScaleXPropertyCb;
    private ZenvenexCallback onScaleYPropertyCb;
    private ZenvenexCallback onScaleZPropertyCb;
    private ZenvenexCallback onRotationXPropertyCb;
    private ZenvenexCallback onRotationYPropertyCb;
    private ZenvenexCallback onRotationZPropertyCb;
    private ZenvenexCallback onOpacityPropertyCb;
    /**
     * Origin callbacks receive a single argument, the wrapped pivot point.
     */
    private ZenvenexCallback onSetScaleOriginCb;
    private ZenvenexCallback onSetRotationOriginCb;

    public ZenvenexAnimatable(Environment env) {
        this.env = env;
    }

    public void setOnXProperty(ZenvenexCallback cb) { this.onXPropertyCb = cb; }
    public void setOnYProperty(ZenvenexCallback cb) { this.onYPropertyCb = cb; }
    public void setOnZProperty(ZenvenexCallback cb) { this.onZPropertyCb = cb; }
    public void setOnScaleXProperty(ZenvenexCallback cb) { this.onScaleXPropertyCb = cb; }
    public void setOnScaleYProperty(ZenvenexCallback cb) { this.onScaleYPropertyCb = cb; }
    public void setOnScaleZProperty(ZenvenexCallback cb) { this.onScaleZPropertyCb = cb; }
    public void setOnRotationXProperty(ZenvenexCallback cb) { this.onRotationXPropertyCb = cb; }
    public void setOnRotationYProperty(ZenvenexCallback cb) { this.onRotationYPropertyCb = cb; }
    public void setOnRotationZProperty(ZenvenexCallback cb) { this.onRotationZPropertyCb = cb; }
    public void setOnOpacityProperty(ZenvenexCallback cb) { this.onOpacityPropertyCb = cb; }
    public void setOnSetScaleOrigin(ZenvenexCallback cb) { this.onSetScaleOriginCb = cb; }
    public void setOnSetRotationOrigin(ZenvenexCallback cb) { this.onSetRotationOriginCb = cb; }

    /**
     * Nothing is cached: every getter call runs its callback again, so a callback that builds a
     * new property each time gives the caller a different object per request.
     */
    @Override public DoubleProperty xProperty() { return doubleFor(onXPropertyCb); }
    @Override public DoubleProperty yProperty() { return doubleFor(onYPropertyCb); }
    @Override public DoubleProperty zProperty() { return doubleFor(onZPropertyCb); }
    @Override public DoubleProperty scaleXProperty() { return doubleFor(onScaleXPropertyCb); }
    @Override public DoubleProperty scaleYProperty() { return doubleFor(onScaleYPropertyCb); }
    @Override public DoubleProperty scaleZProperty() { return doubleFor(onScaleZPropertyCb); }
    @Override public DoubleProperty rotationXProperty() { return doubleFor(onRotationXPropertyCb); }
    @Override public DoubleProperty rotationYProperty() { return doubleFor(onRotationYPropertyCb); }
    @Override public DoubleProperty rotationZProperty() { return doubleFor(onRotationZPropertyCb); }
    @Override public DoubleProperty opacityProperty() { return doubleFor(onOpacityPropertyCb); }

    @Override
    public void setScaleOrigin(Point3D pivotPoint) {
        // The pivot reaches the callback as its only argument, wrapped as a raw ZenvenexJavaObject
        // rather than a typed class. The callback's return value is ignored.
        if (onSetScaleOriginCb != null) {
            ZenvenexList args = new ZenvenexList();
            args.add(wrapPoint(pivotPoint));
            onSetScaleOriginCb.call(env, args);
        }
    }

    @Override
    public void setRotationOrigin(Point3D pivotPoint) {
        // Same flow as setScaleOrigin, but using the rotation-origin callback.
        if (onSetRotationOriginCb != null) {
            ZenvenexList args = new ZenvenexList();
            args.add(wrapPoint(pivotPoint));
            onSetRotationOriginCb.call(env, args);
        }
    }

    // ---- Internal helpers ---------------------------------------------

    private DoubleProperty doubleFor(ZenvenexCallback cb) {
        // Without a callback, each call creates a new property, so a value set on one returned
        // property is not seen by the next getter call.
        if (cb == null) return new SimpleDoubleProperty(0.0);
        // The callback gets an empty argument list; a null from unwrapping falls back to a 0.0
        // property below.
        DoubleProperty p = unwrapDoubleProperty(cb.call(env, new ZenvenexList()));
        return p != null ? p : new SimpleDoubleProperty(0.0);
    }

    /**
     * Accepts either a raw ZenvenexJavaObject or an Zenvenex object whose "obj" member holds one.
     * Anything else, including an Zenvenex null, yields null, which doubleFor turns into a 0.0
     * property.
     */
    private DoubleProperty unwrapDoubleProperty(ZenvenexType ret) {
        // A Java null and an Zenvenex null are treated alike.
        if (ret == null || ret.isNull()) return null;
        Object backing = ret;
        // The extern object is checked first; the "obj" member is consulted only when the extern
        // is not a ZenvenexJavaObject.
        if (ret instanceof ZenvenexObject ao) {
            Object ext = ao.getExternObject();
            if (ext instanceof ZenvenexJavaObject) {
                backing = ((ZenvenexJavaObject) ext).getObj();
            } else {
                // Example: a typed wrapper with no Java extern but an "obj" member wrapping a
                // SimpleDoubleProperty yields that property; if "obj" wraps a Point3D instead, the
                // check below fails and null is returned.
                ZenvenexType om = ao.getMembers().get("obj");
                if (om instanceof ZenvenexObject) {
                    Object oExt = ((ZenvenexObject) om).getExternObject();
                    if (oExt instanceof ZenvenexJavaObject) {
                        backing = ((ZenvenexJavaObject) oExt).getObj();
                    }
                }
            }
        }
        // If neither unwrapping path matched, backing is still the returned Zenvenex value itself,
        // and this test alone decides.
        return (backing instanceof DoubleProperty) ? (DoubleProperty) backing : null;
    }

    /**
     * Builds a new ZenvenexJavaObject on every call, holding the point and its runtime class name.
     */
    private ZenvenexObject wrapPoint(Point3D pt) {
        try {
            ZenvenexObject ao = env.getEngine().instantiateObject("ZenvenexJavaObject");
            ZenvenexJavaObject ajo = (ZenvenexJavaObject) ao.getExternObject();
            ajo.setObj(pt);
            // A null point throws here, and the catch below rethrows it wrapped in a
            // RuntimeException.
            ajo.setName(pt.getClass().getName());
            return ao;
        } catch (Exception ex) {
            // Any failure, checked or not, leaves the origin setter as an unchecked exception.
            throw new RuntimeException(ex);
        }
    }
}
