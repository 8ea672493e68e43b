package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.entity.Entity;
import com.almasb.fxgl.entity.component.Component;
import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.ast.astClass;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexDouble;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;

/**
 * Subclassable {@link Component}. Override the lifecycle hooks by setting
 * the corresponding callbacks; hooks without a callback do nothing.
 *
 * <p>
 * Lifecycle methods supported:
 * <ul>
 *   <li>{@code onAdded(Entity)} — fires when the component is added to
 *       an entity.</li>
 *   <li>{@code onUpdate(Double)} — fires every frame, with the frame
 *       time passed as an Zenvenex double.</li>
 *   <li>{@code onRemoved(Entity)} — fires when the component is removed.</li>
 * </ul>
 *
 * <p>
 * The Entity passed to each callback is typed {@code Entity} when the
 * class is resolvable, untyped {@code ZenvenexJavaObject} otherwise.
 */
public class ZenvenexComponent extends Component {
    private final Environment env;
    private ZenvenexCallback onAddedCb;
    private ZenvenexCallback onUpdateCb;
    private ZenvenexCallback onRemovedCb;

    public ZenvenexComponent(Environment env) {
        this.env = env;
    }

    public void setOnAdded(ZenvenexCallback cb) { this.onAddedCb = cb; }
    public void setOnUpdate(ZenvenexCallback cb) { this.onUpdateCb = cb; }
    public void setOnRemoved(ZenvenexCallback cb) { this.onRemovedCb = cb; }

    @Override
    public void onAdded() {
        if (onAddedCb != null) {
            ZenvenexList args = new ZenvenexList();
            // Passes the inherited entity field, wrapped fresh on each call. The same entity never
            // arrives as the same Zenvenex object twice.
            args.add(wrapEntity(entity));
            onAddedCb.call(env, args);
        }
    }

    @Override
    public void onUpdate(double tpf) {
        if (onUpdateCb != null) {
            ZenvenexList args = new ZenvenexList();
            // A new argument list and ZenvenexDouble are allocated every frame while an update
            // callback is set.
            args.add(new ZenvenexDouble(tpf));
            onUpdateCb.call(env, args);
        }
    }

    @Override
    public void onRemoved() {
        if (onRemovedCb != null) {
            ZenvenexList args = new ZenvenexList();
            args.add(wrapEntity(entity));
            onRemovedCb.call(env, args);
        }
    }

    /**
     * Builds a typed Entity, with the Java object under its "obj" member, when that class is
     * registered. Otherwise it builds a plain ZenvenexJavaObject.
     */
    private ZenvenexObject wrapEntity(Entity entity) {
        Engine eng = env.getEngine();
        if (eng.getClasses().containsKey("Entity")) {
            try {
                astClass ac = env.getClassByName("Entity");
                ZenvenexObject ao = (ZenvenexObject) ac.instantiate(env, false, new ZenvenexList());
                ZenvenexObject ajoHolder = eng.instantiateObject("ZenvenexJavaObject");
                ZenvenexJavaObject ajo = (ZenvenexJavaObject) ajoHolder.getExternObject();
                ajo.setObj(entity);
                ajo.setName(entity.getClass().getName());
                ao.getMembers().add("obj", ajoHolder);
                return ao;
            } catch (zenvenexException ex) {
                throw new RuntimeException(ex);
            }
        }
        // Reached only when no Entity class is registered with the engine.
        try {
            ZenvenexObject ao = eng.instantiateObject("ZenvenexJavaObject");
            ZenvenexJavaObject ajo = (ZenvenexJavaObject) ao.getExternObject();
            ajo.setObj(entity);
            ajo.setName(entity.getClass().getName());
            return ao;
        } catch (zenvenexException ex) {
            throw new RuntimeException(ex);
        }
    }
}
