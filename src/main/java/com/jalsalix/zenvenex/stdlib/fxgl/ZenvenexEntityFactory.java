package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.entity.EntityFactory;
import com.zenvenex.Environment;
import com.zenvenex.types.ZenvenexCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The FXGL EntityFactory behind the script class EntityFactory: spawn name -> script callback,
 * plus the Environment the callbacks run in. ZenvenexEntityFactoryHelper puts its spawners into
 * the game world.
 */
public class ZenvenexEntityFactory implements EntityFactory {
    private final Environment env;
    private final Map<String, ZenvenexCallback> callbacks = new ConcurrentHashMap<>();

    /**
     * @param Env the environment spawner callbacks run in (supplied by fxgl.bridge)
     */
    public ZenvenexEntityFactory(Environment Env) {
        this.env = Env;
    }

    /** Stores or replaces the spawner callback of a name. */
    public void putCallback(String Name, ZenvenexCallback Cb) {
        callbacks.put(Name, Cb);
    }

    /** Drops the spawner callback of a name. */
    public void removeCallback(String Name) {
        callbacks.remove(Name);
    }

    /** The spawner callback of a name, or null. */
    public ZenvenexCallback getCallback(String Name) {
        return callbacks.get(Name);
    }

    /** The environment spawner callbacks run in. */
    public Environment getEnvironment() {
        return env;
    }
}
