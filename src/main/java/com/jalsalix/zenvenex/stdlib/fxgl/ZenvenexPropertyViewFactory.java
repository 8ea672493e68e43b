package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.ui.property.PropertyViewFactory;
import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexType;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;

import javafx.beans.property.ObjectProperty;
import javafx.scene.Node;

/**
 * Zenvenex bridge for
 * {@link com.almasb.fxgl.ui.property.PropertyViewFactory}. Creates
 * UI views for observable properties.
 *
 * <p>Zenvenex code supplies callbacks for:
 * <ul>
 *   <li>{@code makeView(ObjectProperty value)} - return a Node view</li>
 *   <li>{@code onPropertyChanged(ObjectProperty value, Node view)} - react to property updates</li>
 *   <li>{@code onViewChanged(ObjectProperty value, Node view)} - react to view updates</li>
 * </ul>
 */
public class ZenvenexPropertyViewFactory implements PropertyViewFactory {

    private final Environment env;
    private ZenvenexCallback onMakeViewCb;
    private ZenvenexCallback onPropertyChangedCb;
    private ZenvenexCallback onViewChangedCb;

    public ZenvenexPropertyViewFactory(Environment env) {
        this.env = env;
    }

    public void setOnMakeView(ZenvenexCallback cb) { this.onMakeViewCb = cb; }
    public void setOnPropertyChanged(ZenvenexCallback cb) { this.onPropertyChangedCb = cb; }
    public void setOnViewChanged(ZenvenexCallback cb) { this.onViewChangedCb = cb; }

    @Override
    public Node makeView(ObjectProperty value) {
        // With no makeView callback the factory supplies a null view.
        if (onMakeViewCb == null) return null;
        ZenvenexList args = new ZenvenexList();
        args.add(wrap(value));
        // The script's return value becomes the view and must be a wrapped Node; see unwrapNode.
        return unwrapNode(onMakeViewCb.call(env, args));
    }

    @Override
    public void onPropertyChanged(ObjectProperty value, Node view) {
        if (onPropertyChangedCb == null) return;
        ZenvenexList args = new ZenvenexList();
        args.add(wrap(value));
        // view may be null; wrap then adds a null argument.
        args.add(wrap(view));
        onPropertyChangedCb.call(env, args);
    }

    @Override
    public void onViewChanged(ObjectProperty value, Node view) {
        if (onViewChangedCb == null) return;
        ZenvenexList args = new ZenvenexList();
        args.add(wrap(value));
        args.add(wrap(view));
        onViewChangedCb.call(env, args);
    }

    /**
     * Only an ZenvenexObject whose extern is an ZenvenexJavaObject holding a Node is accepted. A
     * script null, a plain Zenvenex value or a wrapped non-Node all yield null instead of a
     * ClassCastException.
     */
    private Node unwrapNode(ZenvenexType ret) {
        if (ret == null || ret.isNull()) return null;
        if (ret instanceof ZenvenexObject ao) {
            Object backing = ao.getExternObject();
            if (backing instanceof ZenvenexJavaObject) {
                Object obj = ((ZenvenexJavaObject) backing).getObj();
                if (obj instanceof Node) return (Node) obj;
            }
        }
        return null;
    }

    /**
     * Null passes through as null. Engine errors are rethrown unchecked because the overridden
     * methods cannot declare zenvenexException.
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
