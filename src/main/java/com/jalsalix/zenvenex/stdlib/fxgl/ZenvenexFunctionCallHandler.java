package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.cutscene.dialogue.FunctionCallHandler;
import com.zenvenex.Environment;
import com.zenvenex.types.ZenvenexBool;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexDouble;
import com.zenvenex.types.ZenvenexInt;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexString;
import com.zenvenex.types.ZenvenexType;

/**
 * Callback-backed `FunctionCallHandler`. When FXGL calls
 * `handle(String, String[])`, we forward the function name and its
 * arguments into a user-supplied Zenvenex callback and return its
 * value. Returning null / Zenvenex null returns 0 as a safe fallback.
 */
public class ZenvenexFunctionCallHandler extends FunctionCallHandler {
    private final Environment env;
    private ZenvenexCallback onHandle;

    public ZenvenexFunctionCallHandler(Environment env) {
        this.env = env;
    }

    public void setOnHandle(ZenvenexCallback cb) {
        this.onHandle = cb;
    }

    /**
     * The callback gets two arguments: the function name and a list of argument strings. A null
     * args array becomes an empty list.
     */
    @Override
    protected Object handle(String functionName, String[] args) {
        if (onHandle == null) {
            // With no callback set, every dialogue function call evaluates to 0.
            return 0;
        }
        ZenvenexList list = new ZenvenexList();
        list.add(new ZenvenexString(functionName));
        ZenvenexList argList = new ZenvenexList();
        if (args != null) {
            for (String a : args) {
                argList.add(new ZenvenexString(a));
            }
        }
        list.add(argList);
        ZenvenexType ret = onHandle.call(env, list);
        if (ret == null || ret.isNull()) {
            return 0;
        }
        // FXGL's branch nodes take only a java.lang.Boolean, and its comparisons Java ints, doubles
        // and strings, so those values are converted; any other value is returned as it is.
        if (ret instanceof ZenvenexBool) return ((ZenvenexBool) ret).getValue();
        if (ret instanceof ZenvenexInt) return (int) ((ZenvenexInt) ret).getValue();
        if (ret instanceof ZenvenexDouble) return ((ZenvenexDouble) ret).getValue();
        if (ret instanceof ZenvenexString) return ((ZenvenexString) ret).getValue();
        return ret;
    }
}
