package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.core.serialization.Bundle;
import com.almasb.fxgl.core.serialization.SerializableType;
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
 * {@link com.almasb.fxgl.core.serialization.SerializableType}. Zenvenex
 * code supplies callbacks for {@code write(Bundle)} and {@code read(Bundle)}.
 *
 * <p>The {@code Bundle} is passed as a wrapped {@link ZenvenexJavaObject}
 * (or as an instance of {@code Bundle} if an Zenvenex class named
 * {@code "Bundle"} is registered).</p>
 */
public class ZenvenexSerializableType implements SerializableType {

    private final Environment env;
    private ZenvenexCallback onWriteCb;
    private ZenvenexCallback onReadCb;

    public ZenvenexSerializableType(Environment env) {
        this.env = env;
    }

    public void setOnWrite(ZenvenexCallback cb) { this.onWriteCb = cb; }
    public void setOnRead(ZenvenexCallback cb) { this.onReadCb = cb; }

    @Override
    public void write(Bundle bundle) {
        // With no callback the bundle is left unchanged, so nothing is written for this object.
        if (onWriteCb != null) {
            ZenvenexList args = new ZenvenexList();
            // The bundle is wrapped again on each call; read and write get separate wrapper
            // objects.
            args.add(wrapBundle(bundle));
            onWriteCb.call(env, args);
        }
    }

    @Override
    public void read(Bundle bundle) {
        if (onReadCb != null) {
            ZenvenexList args = new ZenvenexList();
            args.add(wrapBundle(bundle));
            onReadCb.call(env, args);
        }
    }

    private ZenvenexObject wrapBundle(Bundle b) {
        Engine eng = env.getEngine();
        try {
            // If a script class named "Bundle" is loaded, the bundle arrives as an instance of it
            // with the Java wrapper in member "obj". Otherwise it arrives as a bare
            // ZenvenexJavaObject.
            if (eng.getClasses().containsKey("Bundle")) {
                astClass ac = env.getClassByName("Bundle");
                ZenvenexObject ao = (ZenvenexObject) ac.instantiate(env, false, new ZenvenexList());
                ZenvenexObject ajoHolder = eng.instantiateObject("ZenvenexJavaObject");
                ZenvenexJavaObject ajo = (ZenvenexJavaObject) ajoHolder.getExternObject();
                ajo.setObj(b);
                // b must be non-null because getClass() is called on it.
                ajo.setName(b.getClass().getName());
                ao.getMembers().add("obj", ajoHolder);
                return ao;
            } else {
                ZenvenexObject ao = eng.instantiateObject("ZenvenexJavaObject");
                ZenvenexJavaObject ajo = (ZenvenexJavaObject) ao.getExternObject();
                ajo.setObj(b);
                ajo.setName(b.getClass().getName());
                return ao;
            }
        } catch (zenvenexException ex) {
            // Rethrown unchecked because write and read cannot declare zenvenexException.
            throw new RuntimeException(ex);
        }
    }
}
