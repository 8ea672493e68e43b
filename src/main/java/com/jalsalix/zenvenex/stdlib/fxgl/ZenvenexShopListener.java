/*
 * Forwards FXGL shop sold and bought events to script callbacks set through the two setters. Both
 * overrides go through dispatch, which skips an unset callback and otherwise calls it in env with
 * the TradeItem wrapped as its single argument.
 */
package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.trade.ShopListener;
import com.almasb.fxgl.trade.TradeItem;
import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;

/**
 * Zenvenex callback bridge for
 * {@link com.almasb.fxgl.trade.ShopListener}. Zenvenex code registers
 * callbacks via {@code setOnSold} / {@code setOnBought}.
 */
public class ZenvenexShopListener implements ShopListener<Object> {

    private final Environment env;
    private ZenvenexCallback onSold;
    private ZenvenexCallback onBought;

    public ZenvenexShopListener(Environment env) {
        this.env = env;
    }

    public void setOnSold(ZenvenexCallback cb) { this.onSold = cb; }
    public void setOnBought(ZenvenexCallback cb) { this.onBought = cb; }

    @Override
    public void onSold(TradeItem<Object> item) {
        dispatch(onSold, item);
    }

    @Override
    public void onBought(TradeItem<Object> item) {
        dispatch(onBought, item);
    }

    private void dispatch(ZenvenexCallback cb, TradeItem<Object> item) {
        // An unset callback silently drops the event.
        if (cb == null) return;
        ZenvenexList args = new ZenvenexList();
        args.add(wrap(item));
        cb.call(env, args);
    }

    private ZenvenexObject wrap(Object o) {
        Engine eng = env.getEngine();
        try {
            ZenvenexObject ao = eng.instantiateObject("ZenvenexJavaObject");
            ZenvenexJavaObject ajo = (ZenvenexJavaObject) ao.getExternObject();
            ajo.setObj(o);
            // Unlike null-returning wrappers, a null item is still wrapped and named "null", so
            // the callback always gets an object.
            ajo.setName(o == null ? "null" : o.getClass().getName());
            return ao;
        } catch (zenvenexException e) {
            // Rethrown unchecked because onSold and onBought cannot declare zenvenexException.
            throw new RuntimeException(e);
        }
    }
}
