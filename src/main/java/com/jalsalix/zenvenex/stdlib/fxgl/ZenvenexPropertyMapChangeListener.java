package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.core.collection.PropertyMapChangeListener;
import com.zenvenex.Environment;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexString;
import com.zenvenex.types.ZenvenexType;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;

/**
 * Zenvenex callback bridge for
 * {@link com.almasb.fxgl.core.collection.PropertyMapChangeListener}.
 * Forwards property-updated / property-removed events to Zenvenex
 * callbacks supplied at construction.
 */
public class ZenvenexPropertyMapChangeListener implements PropertyMapChangeListener {

    private final Environment env;
    private final ZenvenexCallback onUpdated;
    private final ZenvenexCallback onRemoved;

    /**
     * @param onUpdated callback fired on property update   - args: (String propertyName, ZenvenexType value)
     * @param onRemoved callback fired on property removal  - same arg shape
     */
    public ZenvenexPropertyMapChangeListener(Environment env, ZenvenexCallback onUpdated, ZenvenexCallback onRemoved) {
        this.env = env;
        this.onUpdated = onUpdated;
        this.onRemoved = onRemoved;
    }

    @Override
    public void onUpdated(String propertyName, Object propertyValue) {
        // Either callback may be null; that event is then dropped silently.
        if (onUpdated != null) {
            ZenvenexList args = new ZenvenexList();
            args.add(new ZenvenexString(propertyName));
            // The value is always wrapped, even when null, so both callbacks always receive
            // exactly two arguments.
            args.add(wrapValue(propertyValue));
            onUpdated.call(env, args);
        }
    }

    @Override
    public void onRemoved(String propertyName, Object propertyValue) {
        if (onRemoved != null) {
            ZenvenexList args = new ZenvenexList();
            args.add(new ZenvenexString(propertyName));
            args.add(wrapValue(propertyValue));
            onRemoved.call(env, args);
        }
    }

    /**
     * Builds the ZenvenexJavaObject itself and attaches it with setExternObject, replacing the
     * extern the engine created. A null value is named "null" instead of a class name. Any
     * exception, not only zenvenexException, is rethrown unchecked.
     */
    private ZenvenexType wrapValue(Object value) {
        try {
            ZenvenexJavaObject ajo = new ZenvenexJavaObject();
            ajo.setObj(value);
            if (value != null)
                ajo.setName(value.getClass().getName());
            else
                ajo.setName("null");
            ZenvenexObject ao = env.getEngine().instantiateObject("ZenvenexJavaObject");
            ao.setExternObject(ajo);
            return ao;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
