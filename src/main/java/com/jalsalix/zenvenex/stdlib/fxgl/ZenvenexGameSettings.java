package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.app.GameSettings;
import com.almasb.fxgl.app.scene.SceneFactory;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;
import com.zenvenex.Environment;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexType;

import java.util.ArrayList;

/**
 * The extern of the script class GameSettings, the argument of an fxglApp's onInitSettings
 * callback. Its setters forward to the live FXGL settings and return the script object, so calls
 * chain.
 */
public class ZenvenexGameSettings {
    private final GameSettings settings;

    /**
     * @param Settings the settings FXGL passes to initSettings
     */
    public ZenvenexGameSettings(GameSettings Settings) {
        this.settings = Settings;
    }

    /** setTitle(title). */
    public ZenvenexType setTitle(Environment Env, ArrayList<ZenvenexType> Args) throws zenvenexException {
        settings.setTitle((String) ZenvenexFxgl.arg(Args, 0, String.class));
        return Env.getClassInstance();
    }

    /** setVersion(version). */
    public ZenvenexType setVersion(Environment Env, ArrayList<ZenvenexType> Args) throws zenvenexException {
        settings.setVersion((String) ZenvenexFxgl.arg(Args, 0, String.class));
        return Env.getClassInstance();
    }

    /** setWidth(pixels). */
    public ZenvenexType setWidth(Environment Env, ArrayList<ZenvenexType> Args) throws zenvenexException {
        settings.setWidth((Integer) ZenvenexFxgl.arg(Args, 0, int.class));
        return Env.getClassInstance();
    }

    /** setHeight(pixels). */
    public ZenvenexType setHeight(Environment Env, ArrayList<ZenvenexType> Args) throws zenvenexException {
        settings.setHeight((Integer) ZenvenexFxgl.arg(Args, 0, int.class));
        return Env.getClassInstance();
    }

    /** setTicksPerSecond(ticks). */
    public ZenvenexType setTicksPerSecond(Environment Env, ArrayList<ZenvenexType> Args) throws zenvenexException {
        settings.setTicksPerSecond((Integer) ZenvenexFxgl.arg(Args, 0, int.class));
        return Env.getClassInstance();
    }

    /** setMainMenuEnabled(bool). */
    public ZenvenexType setMainMenuEnabled(Environment Env, ArrayList<ZenvenexType> Args) throws zenvenexException {
        settings.setMainMenuEnabled((Boolean) ZenvenexFxgl.arg(Args, 0, boolean.class));
        return Env.getClassInstance();
    }

    /** setGameMenuEnabled(bool). */
    public ZenvenexType setGameMenuEnabled(Environment Env, ArrayList<ZenvenexType> Args) throws zenvenexException {
        settings.setGameMenuEnabled((Boolean) ZenvenexFxgl.arg(Args, 0, boolean.class));
        return Env.getClassInstance();
    }

    /** setIntroEnabled(bool). */
    public ZenvenexType setIntroEnabled(Environment Env, ArrayList<ZenvenexType> Args) throws zenvenexException {
        settings.setIntroEnabled((Boolean) ZenvenexFxgl.arg(Args, 0, boolean.class));
        return Env.getClassInstance();
    }

    /** setSceneFactory(factory): a script SceneFactory (or any parsable holding a SceneFactory). */
    public ZenvenexType setSceneFactory(Environment Env, ArrayList<ZenvenexType> Args) throws zenvenexException {
        if (!(ZenvenexJavaObject.unwrap(Args.get(0)) instanceof SceneFactory f)) {
            throw new zenvenexException("setSceneFactory(): the argument must hold a SceneFactory.");
        }
        settings.setSceneFactory(f);
        return Env.getClassInstance();
    }

    /**
     * addEngineService(className): the script class's methods onInit, onUpdate(tpf), onExit and
     * the other EngineService events run for the game (see ZenvenexEngineService.register).
     */
    public ZenvenexType addEngineService(Environment Env, ArrayList<ZenvenexType> Args) throws zenvenexException {
        ZenvenexEngineService.register(Env, (String) ZenvenexFxgl.arg(Args, 0, String.class));
        // One FXGL service dispatches to every registered class; a second would call each twice.
        if (!settings.getEngineServices().contains(ZenvenexEngineService.class)) {
            settings.addEngineService(ZenvenexEngineService.class);
        }
        return Env.getClassInstance();
    }
}
