package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.profile.DataFile;
import com.almasb.fxgl.profile.SaveLoadHandler;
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
 * {@link com.almasb.fxgl.profile.SaveLoadHandler}. Zenvenex code
 * supplies callbacks for:
 * <ul>
 *   <li>{@code onSave(DataFile file)} - fill in save data</li>
 *   <li>{@code onLoad(DataFile file)} - read save data</li>
 * </ul>
 *
 * <p>The {@code DataFile} is passed as a wrapped {@link ZenvenexJavaObject}
 * (or as an instance of {@code DataFile} if a wrapping Zenvenex class
 * named {@code "DataFile"} is registered with the engine).</p>
 */
public class ZenvenexSaveLoadHandler implements SaveLoadHandler {

    private final Environment env;
    private ZenvenexCallback onSaveCb;
    private ZenvenexCallback onLoadCb;

    public ZenvenexSaveLoadHandler(Environment env) {
        this.env = env;
    }

    public void setOnSave(ZenvenexCallback cb) { this.onSaveCb = cb; }
    public void setOnLoad(ZenvenexCallback cb) { this.onLoadCb = cb; }

    @Override
    public void onSave(DataFile data) {
        dispatch(onSaveCb, data);
    }

    @Override
    public void onLoad(DataFile data) {
        dispatch(onLoadCb, data);
    }

    /**
     * Shared by save and load. An unset callback leaves the DataFile untouched.
     */
    private void dispatch(ZenvenexCallback cb, DataFile data) {
        if (cb == null) return;
        ZenvenexList args = new ZenvenexList();
        args.add(wrapDataFile(data));
        cb.call(env, args);
    }

    private ZenvenexObject wrapDataFile(DataFile data) {
        Engine eng = env.getEngine();
        try {
            // If a "DataFile" Zenvenex class is registered, instantiate it.
            if (eng.getClasses().containsKey("DataFile")) {
                astClass ac = env.getClassByName("DataFile");
                ZenvenexObject ao = (ZenvenexObject) ac.instantiate(env, false, new ZenvenexList());
                // Store the wrapped Java DataFile as member "obj".
                ZenvenexObject ajoHolder = eng.instantiateObject("ZenvenexJavaObject");
                ZenvenexJavaObject ajo = (ZenvenexJavaObject) ajoHolder.getExternObject();
                ajo.setObj(data);
                // data must be non-null because getClass() is called on it in both branches.
                ajo.setName(data.getClass().getName());
                // ZenvenexSceneFactory.unwrapAs reads this same "obj" member when unwrapping
                // script-side wrapper objects.
                ao.getMembers().add("obj", ajoHolder);
                return ao;
            } else {
                // Fallback: pass raw wrapped DataFile
                ZenvenexObject ao = eng.instantiateObject("ZenvenexJavaObject");
                ZenvenexJavaObject ajo = (ZenvenexJavaObject) ao.getExternObject();
                ajo.setObj(data);
                ajo.setName(data.getClass().getName());
                return ao;
            }
        } catch (zenvenexException ex) {
            // Rethrown unchecked because onSave and onLoad cannot declare zenvenexException.
            throw new RuntimeException(ex);
        }
    }
}
