package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.input.Input;
import com.almasb.fxgl.input.virtual.VirtualJoystick;
import com.zenvenex.Environment;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexDouble;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexType;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;

import javafx.geometry.Point2D;

/**
 * Zenvenex-callback {@link VirtualJoystick}. Both {@code getCenter} and
 * {@code getMaxDistance} can be overridden by Zenvenex callbacks which return
 * a Point2D and a double, respectively.
 */
public class ZenvenexVirtualJoystick extends VirtualJoystick {
    private final Environment env;
    private ZenvenexCallback onGetCenterCb;
    private ZenvenexCallback onGetMaxDistanceCb;

    public ZenvenexVirtualJoystick(Environment env, Input input) {
        super(input);
        this.env = env;
    }

    public void setOnGetCenter(ZenvenexCallback cb) { this.onGetCenterCb = cb; }
    public void setOnGetMaxDistance(ZenvenexCallback cb) { this.onGetMaxDistanceCb = cb; }

    /**
     * With no callback, or when the callback returns no Point2D, the center is Point2D.ZERO.
     */
    @Override
    public Point2D getCenter() {
        if (onGetCenterCb == null) {
            return Point2D.ZERO;
        }
        // The callback runs on every call, so a changing center is picked up each time. Nothing is
        // cached.
        Point2D p = unwrapPoint(onGetCenterCb.call(env, new ZenvenexList()));
        return p != null ? p : Point2D.ZERO;
    }

    /**
     * Returns 100.0 when no callback is set or the callback returns anything other than an
     * ZenvenexDouble. A callback returning 250.0 as an ZenvenexDouble yields 250.0.
     */
    @Override
    protected double getMaxDistance() {
        if (onGetMaxDistanceCb == null) {
            return 100.0;
        }
        ZenvenexType ret = onGetMaxDistanceCb.call(env, new ZenvenexList());
        if (ret instanceof ZenvenexDouble) {
            return ((ZenvenexDouble)ret).getValue();
        }
        return 100.0;
    }

    /**
     * Uses the same unwrapping as the view builders, either a direct ZenvenexJavaObject or its obj
     * member, but only accepts a Point2D.
     */
    private Point2D unwrapPoint(ZenvenexType ret) {
        if (ret == null || ret.isNull()) {
            return null;
        }
        Object backing = ret;
        if (ret instanceof ZenvenexObject) {
            ZenvenexObject ao = (ZenvenexObject)ret;
            Object ext = ao.getExternObject();
            if (ext instanceof ZenvenexJavaObject) {
                backing = ((ZenvenexJavaObject)ext).getObj();
            } else {
                ZenvenexType om = ao.getMembers().get("obj");
                if (om instanceof ZenvenexObject) {
                    Object oExt = ((ZenvenexObject)om).getExternObject();
                    if (oExt instanceof ZenvenexJavaObject) {
                        backing = ((ZenvenexJavaObject)oExt).getObj();
                    }
                }
            }
        }
        return backing instanceof Point2D
            ? (Point2D)backing : null;
    }
}
