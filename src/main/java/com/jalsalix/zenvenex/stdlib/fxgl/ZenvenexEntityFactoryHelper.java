package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.entity.Entity;
import com.almasb.fxgl.entity.GameWorld;
import com.almasb.fxgl.entity.SpawnData;
import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexException;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexType;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.Function;

/**
 * Pure-Java helpers used by `fxgl::ZenvenexEntityFactory`. FXGL's
 * `GameWorld.entitySpawners` is a private map, so spawners are
 * registered by reflecting on that map directly.
 */
public class ZenvenexEntityFactoryHelper {

    // ---------------------------------------------------------------
    // EntityFactory spawner registration / dispatch
    // ---------------------------------------------------------------

    /** Register an Zenvenex callback as a spawner on the given world.
     *  The callback is stored on `factory` by name, and the world's
     *  spawner for that name dispatches to it. */
    public static void addSpawner(GameWorld world,
                                  ZenvenexEntityFactory factory,
                                  String name,
                                  ZenvenexCallback cb) {
        // The callback is stored before the world map gets its entry, so by the time a spawn by
        // this name can reach dispatch, the factory already holds a callback for it.
        factory.putCallback(name, cb);
        // The lambda captures only the factory and the name, and looks the callback up on each
        // spawn. A later putCallback with the same name therefore changes behaviour without
        // re-registering. put also replaces any spawner the world already had under this name.
        accessSpawners(world).put(name, (data)
                -> ZenvenexEntityFactoryHelper.dispatch(factory, name, data)
        );
    }

    /** Deregister a spawner. Pairs with `addSpawner`. */
    public static void removeSpawner(GameWorld world,
                                     ZenvenexEntityFactory factory,
                                     String name) {
        // The callback and the map entry are removed together. A map entry left without its
        // callback would make every spawn by this name throw in dispatch.
        factory.removeCallback(name);
        accessSpawners(world).remove(name);
    }

    /** Whether a spawner with this name is currently registered on
     *  the given world. Read directly from the reflected spawners
     *  map so it reflects whatever FXGL has, not just our own
     *  bookkeeping. */
    public static boolean hasSpawner(GameWorld world, String name) {
        // This is true for a spawner registered by any means, including FXGL's own factory
        // registration, and not only for names added through addSpawner.
        return accessSpawners(world).containsKey(name);
    }

    /** Register the factory with the world via FXGL's public API. */
    public static void registerWith(Object worldObj, Object factoryObj) {
        ((GameWorld) worldObj).addEntityFactory((ZenvenexEntityFactory) factoryObj);
    }

    /** Deregister a factory from a world. */
    public static void deregisterFrom(Object worldObj, Object factoryObj) {
        ((GameWorld) worldObj).removeEntityFactory((ZenvenexEntityFactory) factoryObj);
    }

    // ---------------------------------------------------------------
    // Reflection on GameWorld.entitySpawners (private Map field)
    // ---------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private static Map<String, Function<SpawnData, Entity>> accessSpawners(GameWorld world) {
        try {
            // The field is looked up by name on every call. If FXGL renames it, each spawner
            // operation throws the RuntimeException below.
            Field f = GameWorld.class.getDeclaredField("entitySpawners");
            f.setAccessible(true);
            // This returns the world's live map, so put and remove on it change the world's
            // spawners directly.
            return (Map<String, Function<SpawnData, Entity>>) f.get(world);
        } catch (NoSuchFieldException | IllegalAccessException ex) {
            throw new RuntimeException(
                    "Could not access GameWorld.entitySpawners; FXGL API may have changed",
                    ex);
        }
    }

    // ---------------------------------------------------------------
    // Dispatch: Java spawn name -> registered Zenvenex callback
    // ---------------------------------------------------------------

    private static Entity dispatch(ZenvenexEntityFactory factory, String name, SpawnData data) {
        ZenvenexCallback cb = factory.getCallback(name);
        // This is null when the name is still in the world map but its callback was removed from
        // the factory, or was never stored through addSpawner.
        if (cb == null) {
            throw new RuntimeException(
                    "EntityFactory: no callback registered for spawn name '" + name + "'");
        }
        Environment env = factory.getEnvironment();
        ZenvenexList args = new ZenvenexList();
        args.add(wrapSpawnData(env, data));
        // The callback receives exactly one argument, the wrapped SpawnData.
        ZenvenexType ret = cb.call(env, args);
        // Script errors come back as a return value rather than a Java exception. They are turned
        // into an exception here; otherwise unwrapEntity would reject the exception object with a
        // message about the wrong type.
        if (ret instanceof ZenvenexException aex) {
            throw new RuntimeException(
                    "EntityFactory spawner '" + name + "' threw: "
                            + aex.getText() + "\n" + aex.getStackTrace());
        }
        return unwrapEntity(ret);
    }

    private static ZenvenexObject wrapSpawnData(Environment env, SpawnData data) {
        Engine eng = env.getEngine();
        try {
            // Prefer the Zenvenex 'SpawnData' class if it's been defined.
            // Fall back to raw ZenvenexJavaObject wrapper otherwise.
            if (eng.getClasses().containsKey("SpawnData")) {
                // If the script defines 'SpawnData', the callback gets an instance of it with the
                // Java wrapper in its 'obj' member. Otherwise it gets the bare ZenvenexJavaObject.
                // The Zenvenex constructor runs with no arguments, before 'obj' is attached.
                ZenvenexObject wrap = (ZenvenexObject) env
                        .getClassByName("SpawnData")
                        .instantiate(env, false, new ZenvenexList());
                ZenvenexObject ajoHolder = eng.instantiateObject("ZenvenexJavaObject");
                ZenvenexJavaObject ajo = (ZenvenexJavaObject) ajoHolder.getExternObject();
                ajo.setObj(data);
                ajo.setName(SpawnData.class.getName());
                wrap.getMembers().add("obj", ajoHolder);
                return wrap;
            }
            ZenvenexObject ajoHolder = eng.instantiateObject("ZenvenexJavaObject");
            ZenvenexJavaObject ajo = (ZenvenexJavaObject) ajoHolder.getExternObject();
            ajo.setObj(data);
            ajo.setName(SpawnData.class.getName());
            return ajoHolder;
        } catch (zenvenexException ex) {
            // Rethrown unchecked because this runs inside the Function that FXGL calls, which
            // cannot declare checked exceptions.
            throw new RuntimeException(ex);
        }
    }

    /**
     * The only accepted shape is an ZenvenexObject whose 'obj' member is an ZenvenexObject. That
     * member's extern object must be an ZenvenexJavaObject holding an Entity.
     */
    private static Entity unwrapEntity(ZenvenexType ret) {
        // Expect the callback to return an ZenvenexObject whose 'obj'
        // member wraps an Entity.
        if (!(ret instanceof ZenvenexObject wrap)) {
            throw new RuntimeException(
                    "EntityFactory spawner returned " + ret.getClass().getSimpleName()
                            + "; expected an Entity wrapper");
        }
        ZenvenexType om = wrap.getMembers().get("obj");
        if (om == null) {
            throw new RuntimeException(
                    "EntityFactory spawner returned a wrapper without an 'obj' member");
        }
        if (om instanceof ZenvenexObject) {
            // The cast assumes the extern object is an ZenvenexJavaObject. Any other extern object
            // fails here with ClassCastException rather than with the messages below.
            Object javaInner = ((ZenvenexJavaObject) ((ZenvenexObject) om).getExternObject()).getObj();
            if (javaInner instanceof Entity) {
                return (Entity) javaInner;
            }
            throw new RuntimeException(
                    "EntityFactory spawner's wrapper.obj is "
                            + (javaInner == null ? "null" : javaInner.getClass().getName())
                            + "; expected com.almasb.fxgl.entity.Entity");
        }
        throw new RuntimeException(
                "EntityFactory spawner's obj member is " + om.getClass().getName()
                        + "; expected an ZenvenexObject");
    }
}
