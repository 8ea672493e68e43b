/*
 * Lets script callbacks supply FXGL's startup, intro, loading, main-menu and game-menu scenes,
 * with FXGL's default scenes used otherwise. Each new* method reads its callback field, calls it
 * in the shared env and passes the result to unwrapAs with the scene class it must return. If the
 * callback is unset, returns a null or script null, or returns something of the wrong type, the
 * method builds the FXGL default instead. Setters can replace callbacks at any time, and each
 * later scene request uses whatever is set then.
 */
package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.app.scene.FXGLDefaultMenu;
import com.almasb.fxgl.app.scene.FXGLIntroScene;
import com.almasb.fxgl.app.scene.FXGLLoadingScene;
import com.almasb.fxgl.app.scene.FXGLMenu;
import com.almasb.fxgl.app.scene.FXGLStartupScene;
import com.almasb.fxgl.app.scene.IntroScene;
import com.almasb.fxgl.app.scene.LoadingScene;
import com.almasb.fxgl.app.scene.MenuType;
import com.almasb.fxgl.app.scene.SceneFactory;
import com.almasb.fxgl.app.scene.StartupScene;
import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexInt;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexType;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;

/**
 * Zenvenex bridge for
 * {@link com.almasb.fxgl.app.scene.SceneFactory}. The scenes built by
 * {@code newStartup} / {@code newIntro} / {@code newLoadingScene} /
 * {@code newMainMenu} / {@code newGameMenu} can be supplied by Zenvenex callbacks.
 *
 * <p>If the supplied callback is unset (or does not return a scene of the
 * expected type), the FXGL default scene is used.</p>
 */
public class ZenvenexSceneFactory extends SceneFactory {

    /**
     * Environment that every callback runs in and that wrapRaw uses to reach the engine.
     */
    private final Environment env;
    private ZenvenexCallback onStartup;
    private ZenvenexCallback onIntro;
    private ZenvenexCallback onLoading;
    private ZenvenexCallback onMainMenu;
    private ZenvenexCallback onGameMenu;

    public ZenvenexSceneFactory(Environment env) {
        this.env = env;
    }

    public void setOnStartupScene(ZenvenexCallback cb) { this.onStartup = cb; }
    public void setOnIntroScene(ZenvenexCallback cb) { this.onIntro = cb; }
    public void setOnLoadingScene(ZenvenexCallback cb) { this.onLoading = cb; }
    public void setOnMainMenu(ZenvenexCallback cb) { this.onMainMenu = cb; }
    public void setOnGameMenu(ZenvenexCallback cb) { this.onGameMenu = cb; }

    @Override
    public StartupScene newStartup(int width, int height) {
        // Unset callback skips the script call entirely; the default gets the same width and
        // height FXGL passed in.
        if (onStartup == null) return new FXGLStartupScene(width, height);
        ZenvenexList args = new ZenvenexList();
        // Only the startup callback gets arguments: width then height, each as a ZenvenexInt. The
        // other callbacks get an empty list.
        args.add(new ZenvenexInt(width));
        args.add(new ZenvenexInt(height));
        StartupScene s = unwrapAs(onStartup.call(env, args), StartupScene.class);
        // A result that unwrapAs rejects, for example a wrapped LoadingScene, falls back to the
        // default startup scene rather than failing.
        return s != null ? s : new FXGLStartupScene(width, height);
    }

    @Override
    public IntroScene newIntro() {
        if (onIntro == null) return new FXGLIntroScene();
        IntroScene s = unwrapAs(onIntro.call(env, new ZenvenexList()), IntroScene.class);
        return s != null ? s : new FXGLIntroScene();
    }

    @Override
    public LoadingScene newLoadingScene() {
        if (onLoading == null) return new FXGLLoadingScene();
        LoadingScene s = unwrapAs(onLoading.call(env, new ZenvenexList()), LoadingScene.class);
        return s != null ? s : new FXGLLoadingScene();
    }

    @Override
    public FXGLMenu newMainMenu() {
        // The main and game menus share FXGLMenu as the checked type and differ only in the
        // MenuType given to the default.
        if (onMainMenu == null) return new FXGLDefaultMenu(
                MenuType.MAIN_MENU);
        FXGLMenu m = unwrapAs(onMainMenu.call(env, new ZenvenexList()), FXGLMenu.class);
        return m != null ? m : new FXGLDefaultMenu(
                MenuType.MAIN_MENU);
    }

    @Override
    public FXGLMenu newGameMenu() {
        if (onGameMenu == null) return new FXGLDefaultMenu(
                MenuType.GAME_MENU);
        FXGLMenu m = unwrapAs(onGameMenu.call(env, new ZenvenexList()), FXGLMenu.class);
        return m != null ? m : new FXGLDefaultMenu(
                MenuType.GAME_MENU);
    }

    /**
     * Accepts three shapes: an ZenvenexObject wrapping an ZenvenexJavaObject, an ZenvenexObject whose
     * "obj" member holds such a wrapper (as the class-based wrappers build), or any other
     * ZenvenexType tested as-is. Returns null when the result is not an instance of type, so callers
     * use their default.
     */
    private <T> T unwrapAs(ZenvenexType ret, Class<T> type) {
        if (ret == null || ret.isNull()) return null;
        // Starts as the script value itself, so a ZenvenexType that is already an instance of the
        // type is returned unchanged.
        Object backing = ret;
        if (ret instanceof ZenvenexObject ao) {
            Object ext = ao.getExternObject();
            if (ext instanceof ZenvenexJavaObject) {
                backing = ((ZenvenexJavaObject) ext).getObj();
            } else {
                // Class-based wrappers keep the Java wrapper in member "obj". A member holding
                // anything but a ZenvenexJavaObject leaves backing as the script object, which
                // then fails the type check.
                ZenvenexType om = ao.getMembers().get("obj");
                if (om instanceof ZenvenexObject) {
                    Object oExt = ((ZenvenexObject) om).getExternObject();
                    if (oExt instanceof ZenvenexJavaObject) {
                        backing = ((ZenvenexJavaObject) oExt).getObj();
                    }
                }
            }
        }
        // isInstance is false for null, so a wrapper holding null also yields null and the
        // caller's default.
        if (type.isInstance(backing)) return type.cast(backing);
        return null;
    }

    private ZenvenexObject wrapRaw(Object o) {
        // Null passes through as null; engine errors are rethrown unchecked.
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
