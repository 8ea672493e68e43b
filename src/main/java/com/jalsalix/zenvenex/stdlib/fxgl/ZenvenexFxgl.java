package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.dsl.FXGL;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;
import com.zenvenex.Environment;
import com.zenvenex.ast.astClass;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexBool;
import com.zenvenex.types.ZenvenexDouble;
import com.zenvenex.types.ZenvenexInt;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexString;
import com.zenvenex.types.ZenvenexType;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The Java side of the script static class {@code fxgl} (module fxgl): builds games, reaches the
 * game scene and builds the callback bridges of this package with the caller's Environment, which
 * their constructors take first and scripts cannot name.
 */
public class ZenvenexFxgl {
    /** Marks an argument that does not fit a parameter. */
    private static final Object NO = new Object();

    /** True once an FXGL standalone launch has taken the JavaFX toolkit in this JVM. */
    private static volatile boolean standaloneRegistered = false;

    /** Creates the delegate of the static script class fxgl. */
    public ZenvenexFxgl() {
    }

    /** Records that FXGL standalone owns the JavaFX toolkit; called just before its launch. */
    public static void markStandaloneRegistered() {
        standaloneRegistered = true;
    }

    /**
     * Whether an FXGL standalone launch has taken the JavaFX toolkit in this JVM.
     * @return boolean
     */
    public static boolean isStandaloneRegistered() {
        return standaloneRegistered;
    }

    /**
     * gameApp(title, width, height): a new script fxglApp whose ZenvenexFxglApp is configured with
     * the caller's Environment, so its hooks run there.
     * @param Env environment
     * @param Args title, width, height
     * @return the fxglApp object
     * @throws zenvenexException if fxglApp is not defined or an argument does not fit
     */
    public ZenvenexType gameApp(Environment Env, ArrayList<ZenvenexType> Args) throws zenvenexException {
        String title = (String) arg(Args, 0, String.class);
        int w = (Integer) arg(Args, 1, int.class), h = (Integer) arg(Args, 2, int.class);
        ZenvenexObject app = Env.getEngine().instantiateObject("fxglApp");
        ((ZenvenexFxglApp) app.getExternObject()).configure(Env, title, w, h);
        return app;
    }

    /**
     * getGameScene(): the running game's scene in a script GameScene (module fxgl.GameScene).
     * @param Env environment
     * @param Args none
     * @return the GameScene object
     * @throws zenvenexException if no game runs or GameScene is not defined
     */
    public ZenvenexType getGameScene(Environment Env, ArrayList<ZenvenexType> Args) throws zenvenexException {
        astClass sceneClass = Env.getClassByName("GameScene");
        if (sceneClass == null) throw new zenvenexException("fxgl.getGameScene(): class 'GameScene' not found; include fxgl.GameScene.");
        ZenvenexList args = new ZenvenexList();
        args.add(ZenvenexJavaObject.wrap(Env, FXGL.getGameScene()));
        return sceneClass.instantiate(Env, false, args);
    }

    /**
     * bridge(className, args...): creates a class of this package, e.g. "ZenvenexUserAction",
     * and wraps it in a script ZenvenexJavaObject. A constructor that takes an Environment first
     * gets the caller's and is preferred; the script arguments fill the rest. Strings, numbers and
     * bools become Java values, parsables unwrap, callbacks stay as they are.
     * @param Env environment
     * @param Args simple class name, then the constructor arguments
     * @return the wrapped Java object
     * @throws zenvenexException if the class or a fitting constructor is missing or it throws
     */
    public ZenvenexType bridge(Environment Env, ArrayList<ZenvenexType> Args) throws zenvenexException {
        String name = (String) arg(Args, 0, String.class);
        Constructor<?>[] ctors;
        try {
            ctors = Class.forName(ZenvenexFxgl.class.getPackageName() + "." + name).getConstructors();
        } catch (ClassNotFoundException e) {
            throw new zenvenexException("fxgl.bridge(): no class '" + name + "'.");
        }
        Arrays.sort(ctors, Comparator.comparing((Constructor<?> ctor) -> !takesEnv(ctor)));
        for (Constructor<?> ctor : ctors) {
            Class<?>[] params = ctor.getParameterTypes();
            int off = takesEnv(ctor) ? 1 : 0;
            if (params.length - off != Args.size() - 1) continue;
            Object[] javaArgs = new Object[params.length];
            if (off == 1) javaArgs[0] = Env;
            boolean fits = true;
            for (int i = off; i < params.length && fits; i++) {
                javaArgs[i] = toJava(Args.get(i - off + 1), params[i]);
                fits = javaArgs[i] != NO;
            }
            if (!fits) continue;
            try {
                return ZenvenexJavaObject.wrap(Env, ctor.newInstance(javaArgs));
            } catch (InvocationTargetException e) {
                throw new zenvenexException("fxgl.bridge(): " + name + ": " + e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new zenvenexException("fxgl.bridge(): " + name + ": " + e);
            }
        }
        throw new zenvenexException("fxgl.bridge(): no constructor of " + name + " takes these " + (Args.size() - 1) + " argument(s).");
    }

    private static boolean takesEnv(Constructor<?> K) {
        return K.getParameterCount() > 0 && K.getParameterTypes()[0] == Environment.class;
    }

    /** Argument I converted for Type, or a script error naming it. */
    static Object arg(ArrayList<ZenvenexType> Args, int I, Class<?> Type) throws zenvenexException {
        Object v = I < Args.size() ? toJava(Args.get(I), Type) : NO;
        if (v == NO) throw new zenvenexException("Argument " + (I + 1) + " must be a " + Type.getSimpleName() + ".");
        return v;
    }

    /** Converts a script value for a Java parameter type; NO when it does not fit. */
    private static Object toJava(ZenvenexType V, Class<?> T) {
        if (V.isNull()) return T.isPrimitive() ? NO : null;
        Class<?> boxed = MethodType.methodType(T).wrap().returnType();
        Object value;
        if (V instanceof ZenvenexString) value = ((ZenvenexString) V).getValue();
        else if (V instanceof ZenvenexBool) value = ((ZenvenexBool) V).getValue();
        else if (V instanceof ZenvenexInt) value = boxed == Integer.class ? (Object) (int) ((ZenvenexInt) V).getValue()
            : boxed == Double.class ? (Object) (double) ((ZenvenexInt) V).getValue() : (Object) ((ZenvenexInt) V).getValue();
        else if (V instanceof ZenvenexDouble) value = ((ZenvenexDouble) V).getValue();
        else value = ZenvenexJavaObject.unwrap(V);
        if (boxed.isInstance(value)) return value;
        // Callbacks (and other script values a bridge takes) go as they are.
        return T.isInstance(V) ? V : NO;
    }
}
