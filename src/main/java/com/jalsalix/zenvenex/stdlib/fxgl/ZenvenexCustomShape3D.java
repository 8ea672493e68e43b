package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.scene3d.CustomShape3D;
import com.zenvenex.Environment;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexType;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;

import javafx.scene.shape.Mesh;
import javafx.scene.shape.TriangleMesh;

/**
 * Subclassable {@link CustomShape3D}. The abstract method
 * {@link CustomShape3D#createMesh()} is routed to an Zenvenex callback
 * that returns a {@code javafx.scene.shape.Mesh}. If no callback is set
 * or it returns no Mesh, an empty {@code TriangleMesh} is used.
 */
public class ZenvenexCustomShape3D extends CustomShape3D {
    private final Environment env;
    private ZenvenexCallback onCreateMeshCb;

    public ZenvenexCustomShape3D(Environment env) {
        this.env = env;
    }

    public void setOnCreateMesh(ZenvenexCallback cb) { this.onCreateMeshCb = cb; }

    /**
     * Rebuild the mesh from the registered callback and apply it.
     */
    public void updateMeshNow() {
        // Each call reruns the callback and replaces the current mesh with whatever it yields, or
        // with an empty TriangleMesh.
        this.setMesh(createMesh());
    }

    @Override
    protected Mesh createMesh() {
        if (onCreateMeshCb == null) {
            // Empty mesh rather than null.
            return new TriangleMesh();
        }
        // The callback is called with no arguments. Its result is used only if it unwraps to a
        // Mesh.
        Mesh m = unwrapMesh(onCreateMeshCb.call(env, new ZenvenexList()));
        return m != null ? m : new TriangleMesh();
    }

    /**
     * Same unwrapping rules as ZenvenexAnimatable: a raw ZenvenexJavaObject, or an object whose "obj"
     * member holds one.
     */
    private Mesh unwrapMesh(ZenvenexType ret) {
        if (ret == null || ret.isNull()) return null;
        Object backing = ret;
        if (ret instanceof ZenvenexObject ao) {
            Object ext = ao.getExternObject();
            if (ext instanceof ZenvenexJavaObject) {
                backing = ((ZenvenexJavaObject) ext).getObj();
            } else {
                ZenvenexType om = ao.getMembers().get("obj");
                if (om instanceof ZenvenexObject) {
                    Object oExt = ((ZenvenexObject) om).getExternObject();
                    if (oExt instanceof ZenvenexJavaObject) {
                        backing = ((ZenvenexJavaObject) oExt).getObj();
                    }
                }
            }
        }
        // Any Mesh subtype is accepted. Other values return null, which createMesh replaces with
        // an empty TriangleMesh.
        return (backing instanceof Mesh) ? (Mesh) backing : null;
    }
}
