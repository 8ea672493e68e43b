package com.jalsalix.zenvenex.stdlib;

import com.jalsalix.zenvenex.ZenvenexClassLoader;
import com.zenvenex.Environment;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexBool;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexDouble;
import com.zenvenex.types.ZenvenexException;
import com.zenvenex.types.ZenvenexInt;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexNull;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexString;
import com.zenvenex.types.ZenvenexType;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Holds a Java object for scripts (the extern of the script classes ZenvenexJavaObject and aji)
 * and implements the aji calls: creating objects, calling methods and reading and setting
 * fields, instance and static, with script values converted both ways.
 */
public class ZenvenexJavaObject {
    /** Marks an argument that does not fit a parameter. */
    private static final Object NO = new Object();

    private volatile Object obj = null;
    private volatile String name = "null";

    /**
     * Creates an empty holder.
     */
    public ZenvenexJavaObject() {
    }

    /**
     * Gets the held Java object.
     * @return Object or null
     */
    public Object getObj() {
        return this.obj;
    }

    /**
     * Sets the held Java object.
     * @param Obj the object
     */
    public void setObj(Object Obj) {
        this.obj = Obj;
    }

    /**
     * Gets the name, usually the held object's class name.
     * @return String
     */
    public String getName() {
        return this.name;
    }

    /**
     * Sets the name.
     * @param Name the name
     */
    public void setName(String Name) {
        this.name = Name;
    }

    // ----- script calls -----

    /**
     * newObj(className, ctorArgs...): creates a Java object (zenvenex.aji.object.create).
     * @param env environment
     * @param args class name, then the constructor arguments
     * @return the new object, always wrapped (even a List), so scripts can call it
     * @throws zenvenexException if the class or a fitting constructor is missing or it throws
     */
    public ZenvenexType newObj(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
        env.getEngine().checkPermission(env, "zenvenex.aji.object.create");
        Class<?> c = findClass(text(args, 0));
        Object[] a = new Object[args.size() - 1];
        Constructor<?> ctor = (Constructor<?>) pick(c.getConstructors(), args.subList(1, args.size()), a);
        if (ctor == null) throw noFit(c.getName() + " constructor", args.size() - 1);
        return wrap(env, call(ctor, null, a));
    }

    /**
     * invoke(method, args...): calls a public method of the held object (zenvenex.aji.invoke).
     * @param env environment
     * @param args method name, then its arguments
     * @return the result, converted or wrapped
     * @throws zenvenexException if no method fits or it throws
     */
    public ZenvenexType invoke(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
        env.getEngine().checkPermission(env, "zenvenex.aji.invoke");
        Object o = this.held();
        return callMethod(env, o.getClass(), o, text(args, 0), args.subList(1, args.size()));
    }

    /**
     * invokeStatic(className, method, args...): calls a public static method (zenvenex.aji.static.invoke).
     * @param env environment
     * @param args class name, method name, then its arguments
     * @return the result, converted or wrapped
     * @throws zenvenexException if the class or a fitting method is missing or it throws
     */
    public ZenvenexType invokeStatic(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
        env.getEngine().checkPermission(env, "zenvenex.aji.static.invoke");
        return callMethod(env, findClass(text(args, 0)), null, text(args, 1), args.subList(2, args.size()));
    }

    /**
     * getMember(field): reads a public field of the held object (zenvenex.aji.getmember).
     * @param env environment
     * @param args field name
     * @return the value, converted or wrapped
     * @throws zenvenexException if there is no such field
     */
    public ZenvenexType getMember(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
        env.getEngine().checkPermission(env, "zenvenex.aji.getmember");
        Object o = this.held();
        return getField(env, field(o.getClass(), text(args, 0)), o);
    }

    /**
     * setMember(field, value): sets a public field of the held object (zenvenex.aji.setmember).
     * @param env environment
     * @param args field name, value
     * @return null
     * @throws zenvenexException if there is no such field or the value does not fit
     */
    public ZenvenexType setMember(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
        env.getEngine().checkPermission(env, "zenvenex.aji.setmember");
        Object o = this.held();
        return setField(field(o.getClass(), text(args, 0)), o, arg(args, 1));
    }

    /**
     * getStatic(className, field): reads a public static field (zenvenex.aji.static.getmember).
     * @param env environment
     * @param args class name, field name
     * @return the value, converted or wrapped
     * @throws zenvenexException if the class or field is missing
     */
    public ZenvenexType getStatic(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
        env.getEngine().checkPermission(env, "zenvenex.aji.static.getmember");
        return getField(env, field(findClass(text(args, 0)), text(args, 1)), null);
    }

    /**
     * setStatic(className, field, value): sets a public static field (zenvenex.aji.static.setmember).
     * @param env environment
     * @param args class name, field name, value
     * @return null
     * @throws zenvenexException if the class or field is missing or the value does not fit
     */
    public ZenvenexType setStatic(Environment env, ArrayList<ZenvenexType> args) throws zenvenexException {
        env.getEngine().checkPermission(env, "zenvenex.aji.static.setmember");
        return setField(field(findClass(text(args, 0)), text(args, 1)), null, arg(args, 2));
    }

    /**
     * loadJar(path): adds a jar to the system class loader (zenvenex.app.loadjar); it works only
     * when the JVM runs with -Djava.system.class.loader=com.jalsalix.zenvenex.ZenvenexClassLoader.
     * @param env environment
     * @param args the jar path
     * @return null
     * @throws Exception the class loader's error when the flag is missing, or a bad path
     */
    public ZenvenexType loadJar(Environment env, ArrayList<ZenvenexType> args) throws Exception {
        env.getEngine().checkPermission(env, "zenvenex.app.loadjar");
        ZenvenexClassLoader.getSystemZenvenexClassLoader().addJar(text(args, 0));
        return new ZenvenexNull();
    }

    // ----- conversions (public for the Java bridges) -----

    /**
     * Unwraps a "parsable": an object whose extern is a ZenvenexJavaObject, or whose member obj
     * holds one.
     * @param Value the script value
     * @return the held Java object, or null when the value is no parsable
     */
    public static Object unwrap(ZenvenexType Value) {
        if (!(Value instanceof ZenvenexObject)) return null;
        ZenvenexObject o = (ZenvenexObject) Value;
        if (o.getExternObject() instanceof ZenvenexJavaObject) return ((ZenvenexJavaObject) o.getExternObject()).getObj();
        ZenvenexType m = o.getMembers().get("obj");
        if (m instanceof ZenvenexObject && ((ZenvenexObject) m).getExternObject() instanceof ZenvenexJavaObject) {
            return ((ZenvenexJavaObject) ((ZenvenexObject) m).getExternObject()).getObj();
        }
        return null;
    }

    /**
     * Converts a Java value to a script value: numbers, strings, booleans, null and arrays
     * convert; a ZenvenexType stays; any other object, a list too (so changes reach it), comes
     * back wrapped in a new script object of class ZenvenexJavaObject (defined by the aji module).
     * @param Env environment whose engine builds the wrapper
     * @param Value the Java value
     * @return the script value
     * @throws zenvenexException if the wrapper class is not defined
     */
    public static ZenvenexType toScript(Environment Env, Object Value) throws zenvenexException {
        if (Value == null) return new ZenvenexNull();
        if (Value instanceof ZenvenexType) return (ZenvenexType) Value;
        if (Value instanceof Boolean) return new ZenvenexBool((Boolean) Value);
        if (Value instanceof Long || Value instanceof Integer || Value instanceof Short || Value instanceof Byte) {
            return new ZenvenexInt(((Number) Value).longValue());
        }
        if (Value instanceof Number) return new ZenvenexDouble(((Number) Value).doubleValue());
        if (Value instanceof String || Value instanceof Character) return new ZenvenexString(Value.toString());
        if (Value.getClass().isArray()) {
            ZenvenexList l = new ZenvenexList();
            for (int i = 0; i < Array.getLength(Value); i++) l.add(toScript(Env, Array.get(Value, i)));
            return l;
        }
        return wrap(Env, Value);
    }

    /**
     * Wraps a Java object in a new script object of class ZenvenexJavaObject (defined by the aji
     * module), named after the object's class.
     * @param Env environment whose engine builds the wrapper
     * @param Value the Java object
     * @return the script object
     * @throws zenvenexException if the wrapper class is not defined
     */
    public static ZenvenexObject wrap(Environment Env, Object Value) throws zenvenexException {
        ZenvenexObject w = Env.getEngine().instantiateObject("ZenvenexJavaObject");
        ZenvenexJavaObject h = (ZenvenexJavaObject) w.getExternObject();
        h.setObj(Value);
        h.setName(Value == null ? "null" : Value.getClass().getName());
        return w;
    }

    /**
     * Converts a script value for a Java parameter type.
     * @param Value the script value
     * @param Type the parameter type
     * @return the Java value, or NO when it does not fit
     */
    @SuppressWarnings("unchecked")
    private static Object toJava(ZenvenexType Value, Class<?> Type) {
        if (Value == null || Value.isNull()) return Type.isPrimitive() ? NO : null;
        Class<?> t = box(Type);
        if (Value instanceof ZenvenexInt || Value instanceof ZenvenexDouble) {
            Number n = Value instanceof ZenvenexInt ? (Number) ((ZenvenexInt) Value).getValue() : (Number) ((ZenvenexDouble) Value).getValue();
            if (t == Long.class) return n.longValue();
            if (t == Integer.class) return n.intValue();
            if (t == Double.class) return n.doubleValue();
            if (t == Float.class) return n.floatValue();
            if (t == Short.class) return n.shortValue();
            if (t == Byte.class) return n.byteValue();
            return t.isInstance(n) ? n : NO;
        }
        if (Value instanceof ZenvenexString) return t.isAssignableFrom(String.class) ? ((ZenvenexString) Value).getValue() : NO;
        if (Value instanceof ZenvenexBool) return t == Boolean.class || t == Object.class ? ((ZenvenexBool) Value).getValue() : NO;
        if (Value instanceof ZenvenexList && (t.isArray() || t.isAssignableFrom(ArrayList.class) || t.isAssignableFrom(ObservableList.class))) {
            List<ZenvenexType> items = ((ZenvenexList) Value).getValue();
            Object out = t.isArray() ? Array.newInstance(t.getComponentType(), items.size())
                : t.isAssignableFrom(ArrayList.class) ? new ArrayList<Object>() : FXCollections.observableArrayList();
            for (int i = 0; i < items.size(); i++) {
                Object e = toJava(items.get(i), t.isArray() ? t.getComponentType() : Object.class);
                if (e == NO) return NO;
                if (t.isArray()) Array.set(out, i, e);
                else ((List<Object>) out).add(e);
            }
            return out;
        }
        Object u = unwrap(Value);
        if (u != null && t.isInstance(u)) return u;
        // Other script values (callbacks, script objects) go as they are when the type takes them.
        if (t.isInstance(Value)) return Value;
        // A callback given for a functional interface (an event handler, a Runnable) becomes one.
        if (Value instanceof ZenvenexCallback && t.isInterface()) return listener((ZenvenexCallback) Value, t);
        return NO;
    }

    /**
     * Implements a Java interface with a script callback: every call of its abstract method calls
     * the callback with the converted arguments; an exception value it returns is thrown.
     */
    private static Object listener(ZenvenexCallback Cb, Class<?> Type) {
        return Proxy.newProxyInstance(Type.getClassLoader(), new Class<?>[] { Type }, (proxy, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                if (m.getName().equals("equals")) return proxy == a[0];
                return m.getName().equals("hashCode") ? System.identityHashCode(proxy) : "callback " + Type.getName();
            }
            if (m.isDefault()) return InvocationHandler.invokeDefault(proxy, m, a);
            ZenvenexList args = new ZenvenexList();
            if (a != null) {
                for (Object o : a) args.add(toScript(Cb.getEnv(), o));
            }
            ZenvenexType r = Cb.call(Cb.getEnv(), args);
            if (r != null && r.isEx()) throw new RuntimeException(((ZenvenexException) r).getText());
            Object out = m.getReturnType() == void.class ? null : toJava(r, m.getReturnType());
            return out == NO ? null : out;
        });
    }

    /** How well a script value fits a type; lower is better (an exact Java type is 0). */
    private static int cost(ZenvenexType Value, Class<?> Type) {
        if (Value instanceof ZenvenexInt) return Type == long.class ? 0 : Type == int.class ? 1 : Type.isPrimitive() ? 2 : 3;
        if (Value instanceof ZenvenexDouble) return Type == double.class ? 0 : Type == float.class ? 1 : Type.isPrimitive() ? 2 : 3;
        if (Value instanceof ZenvenexString) return Type == String.class ? 0 : 1;
        // A list fits the array whose element type fits its first item best: [1, 2] is a long[].
        if (Value instanceof ZenvenexList && Type.isArray() && !((ZenvenexList) Value).getValue().isEmpty()) {
            return cost(((ZenvenexList) Value).getValue().get(0), Type.getComponentType());
        }
        return Type == Object.class ? 2 : 0;
    }

    private static Class<?> box(Class<?> Type) {
        if (!Type.isPrimitive()) return Type;
        if (Type == long.class) return Long.class;
        if (Type == int.class) return Integer.class;
        if (Type == double.class) return Double.class;
        if (Type == float.class) return Float.class;
        if (Type == short.class) return Short.class;
        if (Type == byte.class) return Byte.class;
        if (Type == boolean.class) return Boolean.class;
        return Type == char.class ? Character.class : Void.class;
    }

    // ----- reflection -----

    /**
     * Picks the constructor or method whose parameter count fits and whose types fit the
     * arguments best, and fills Out with the converted arguments.
     */
    private static Executable pick(Executable[] Cands, List<ZenvenexType> Args, Object[] Out) {
        Executable best = null;
        int bestCost = Integer.MAX_VALUE;
        for (Executable e : Cands) {
            Class<?>[] p = e.getParameterTypes();
            if (p.length != Args.size()) continue;
            Object[] conv = new Object[p.length];
            int c = 0;
            for (int i = 0; i < p.length && c != Integer.MAX_VALUE; i++) {
                conv[i] = toJava(Args.get(i), p[i]);
                c = conv[i] == NO ? Integer.MAX_VALUE : c + cost(Args.get(i), p[i]);
            }
            if (c < bestCost) {
                best = e;
                bestCost = c;
                System.arraycopy(conv, 0, Out, 0, p.length);
            }
        }
        return best;
    }

    private static ZenvenexType callMethod(Environment Env, Class<?> Cls, Object Target, String Name, List<ZenvenexType> Args) throws zenvenexException {
        List<Method> cands = new ArrayList<Method>();
        for (Method m : Cls.getMethods()) {
            if (m.getName().equals(Name) && (Target != null || Modifier.isStatic(m.getModifiers()))) cands.add(m);
        }
        Object[] a = new Object[Args.size()];
        Method m = (Method) pick(cands.toArray(new Executable[0]), Args, a);
        if (m == null) throw noFit(Cls.getName() + "." + Name + "()", Args.size());
        return toScript(Env, call(accessible(m), Target, a));
    }

    /**
     * A public method declared in a hidden class (such as a JDK implementation class) cannot be
     * called through that class; the same method of a public, exported supertype can.
     */
    private static Method accessible(Method M) {
        if (open(M.getDeclaringClass()) || Modifier.isStatic(M.getModifiers())) return M;
        List<Class<?>> todo = new ArrayList<Class<?>>(List.of(M.getDeclaringClass()));
        for (int i = 0; i < todo.size(); i++) {
            Class<?> c = todo.get(i);
            if (open(c)) {
                try {
                    return c.getMethod(M.getName(), M.getParameterTypes());
                } catch (NoSuchMethodException e) {
                    // Not on this supertype; keep looking.
                }
            }
            if (c.getSuperclass() != null) todo.add(c.getSuperclass());
            todo.addAll(List.of(c.getInterfaces()));
        }
        return M;
    }

    private static boolean open(Class<?> C) {
        return Modifier.isPublic(C.getModifiers()) && C.getModule().isExported(C.getPackageName());
    }

    private static Object call(Executable E, Object Target, Object[] Args) throws zenvenexException {
        try {
            return E instanceof Method ? ((Method) E).invoke(Target, Args) : ((Constructor<?>) E).newInstance(Args);
        } catch (InvocationTargetException e) {
            throw new zenvenexException(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new zenvenexException("Cannot call " + E + ": " + e);
        }
    }

    private static Field field(Class<?> Cls, String Name) throws zenvenexException {
        try {
            return Cls.getField(Name);
        } catch (NoSuchFieldException e) {
            throw new zenvenexException("No public field '" + Name + "' in " + Cls.getName() + ".");
        }
    }

    private static ZenvenexType getField(Environment Env, Field F, Object Target) throws zenvenexException {
        try {
            return toScript(Env, F.get(Target));
        } catch (IllegalAccessException | IllegalArgumentException | NullPointerException e) {
            throw new zenvenexException("Cannot read " + F + ": " + e);
        }
    }

    private static ZenvenexType setField(Field F, Object Target, ZenvenexType Value) throws zenvenexException {
        Object v = toJava(Value, F.getType());
        if (v == NO) throw new zenvenexException("A " + Value.getType() + " value does not fit " + F + ".");
        try {
            F.set(Target, v);
        } catch (IllegalAccessException | IllegalArgumentException | NullPointerException e) {
            throw new zenvenexException("Cannot set " + F + ": " + e);
        }
        return new ZenvenexNull();
    }

    /** Finds a class through the system class loader, which also sees jars added by loadJar. */
    private static Class<?> findClass(String Name) throws zenvenexException {
        try {
            return Class.forName(Name, true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            try {
                // A host such as a test runner may load the app outside the system class loader.
                return Class.forName(Name, true, ZenvenexJavaObject.class.getClassLoader());
            } catch (ClassNotFoundException e2) {
                throw new zenvenexException("Java class '" + Name + "' not found.");
            }
        }
    }

    private Object held() throws zenvenexException {
        Object o = this.obj;
        if (o == null) throw new zenvenexException("No Java object is held here (" + this.name + ").");
        return o;
    }

    private static zenvenexException noFit(String What, int Count) {
        return new zenvenexException("No " + What + " takes these " + Count + " argument(s).");
    }

    private static String text(List<ZenvenexType> Args, int I) throws zenvenexException {
        if (I >= Args.size() || !(Args.get(I) instanceof ZenvenexString)) {
            throw new zenvenexException("Argument " + (I + 1) + " must be a string (a class, method or field name).");
        }
        return ((ZenvenexString) Args.get(I)).getValue();
    }

    private static ZenvenexType arg(List<ZenvenexType> Args, int I) {
        return I < Args.size() ? Args.get(I) : new ZenvenexNull();
    }
}
