package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.notification.Notification;
import com.almasb.fxgl.notification.view.NotificationView;
import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexDouble;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;

/**
 * Zenvenex bridge for {@link com.almasb.fxgl.notification.view.NotificationView}.
 * Zenvenex code can supply callbacks for four lifecycle hooks:
 * <ul>
 *   <li>{@code onPlayInAnimation} - start an in-animation</li>
 *   <li>{@code onPush(Notification)} - show a notification</li>
 *   <li>{@code onPlayOutAnimation} - start an out-animation</li>
 *   <li>{@code onUpdate(double tpf)} - per-frame update hook</li>
 * </ul>
 *
 * <p>Implements Zenvenex callback dispatch through {@link Environment}.</p>
 */
public class ZenvenexNotificationView extends NotificationView {

    private final Environment env;
    private ZenvenexCallback onPlayInCb;
    private ZenvenexCallback onPushCb;
    private ZenvenexCallback onPlayOutCb;
    private ZenvenexCallback onUpdateCb;

    public ZenvenexNotificationView(Environment env) {
        this.env = env;
    }

    public void setOnPlayInAnimation(ZenvenexCallback cb) { this.onPlayInCb = cb; }
    public void setOnPush(ZenvenexCallback cb) { this.onPushCb = cb; }
    public void setOnPlayOutAnimation(ZenvenexCallback cb) { this.onPlayOutCb = cb; }
    public void setOnUpdate(ZenvenexCallback cb) { this.onUpdateCb = cb; }

    @Override
    public void playInAnimation() {
        // An unset hook makes the call a no-op. A view with no callbacks never animates and
        // ignores pushed notifications.
        if (onPlayInCb == null) return;
        onPlayInCb.call(env, new ZenvenexList());
    }

    @Override
    public void push(Notification notification) {
        if (onPushCb == null) return;
        ZenvenexList args = new ZenvenexList();
        // wrap returns null for a null notification, so the callback then gets a null first
        // argument instead of failing here.
        args.add(wrap(notification));
        onPushCb.call(env, args);
    }

    @Override
    public void playOutAnimation() {
        if (onPlayOutCb == null) return;
        onPlayOutCb.call(env, new ZenvenexList());
    }

    @Override
    public void onUpdate(double tpf) {
        if (onUpdateCb == null) return;
        ZenvenexList args = new ZenvenexList();
        // The frame time is passed to the script unchanged, as its only argument.
        args.add(new ZenvenexDouble(tpf));
        onUpdateCb.call(env, args);
    }

    /**
     * Wraps any Java object in a new ZenvenexJavaObject instance named after its runtime class. Null
     * passes through as null. Engine errors are rethrown unchecked because the overridden methods
     * cannot declare zenvenexException.
     */
    private ZenvenexObject wrap(Object o) {
        if (o == null) return null;
        Engine eng = env.getEngine();
        try {
            ZenvenexObject ao = eng.instantiateObject("ZenvenexJavaObject");
            ZenvenexJavaObject ajo = (ZenvenexJavaObject) ao.getExternObject();
            ajo.setObj(o);
            ajo.setName(o.getClass().getName());
            return ao;
        } catch (zenvenexException ex) {
            throw new RuntimeException(ex);
        }
    }
}
