package com.jalsalix.zenvenex.stdlib.fxgl;

import com.almasb.fxgl.ui.DialogFactoryService;
import com.zenvenex.Engine;
import com.zenvenex.Environment;
import com.zenvenex.ast.zenvenexException;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexObject;
import com.zenvenex.types.ZenvenexString;
import com.zenvenex.types.ZenvenexType;
import com.jalsalix.zenvenex.stdlib.ZenvenexJavaObject;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;

/**
 * FXGL DialogFactoryService override that forwards every dialog factory call to an
 * Zenvenex callback. Each method returns the <code>javafx.scene.layout.Pane</code>
 * returned by the Zenvenex callback (which should itself return an ZenvenexJavaObject
 * wrapping a JavaFX Pane). If no callback is set, the method returns null.
 *
 * Java values (Runnable, Consumer, Predicate, options, nodes, buttons, throwables)
 * are exposed to Zenvenex as stored Java objects on an ZenvenexJavaObject wrapper.
 *
 * Exposed to Zenvenex Callback fields:
 *   onMessageDialog            (message)
 *   onMessageDialogCb          (message, callback)
 *   onConfirmationDialog       (message, callback(boolean))
 *   onChoiceDialogVarargs      (message, resultConsumer, first, others)
 *   onChoiceDialogList         (message, options, resultConsumer)
 *   onInputDialog              (message, callback(string))
 *   onInputDialogFiltered      (message, filter(string->bool), callback(string))
 *   onInputDialogWithCancel    (message, filter(string->bool), callback(string))
 *   onErrorDialogThrowable     (throwable)
 *   onErrorDialogThrowableCb   (throwable, callback)
 *   onErrorDialogMessage       (message)
 *   onErrorDialogMessageCb     (message, callback)
 *   onProgressDialog           (message, observable, callback)
 *   onProgressDialogIndeterminate (message, callback)
 *   onCustomDialog             (message, content, callback, buttons)
 */
public class ZenvenexDialogFactoryService extends DialogFactoryService {

    /**
     * Environment used for every callback call and for creating the ZenvenexJavaObject wrappers in
     * wrap().
     */
    private final Environment env;

    /**
     * Each field serves exactly one overload. While a field is null, its overload returns null
     * without calling into Zenvenex, and setting it back to null turns that dialog off again.
     */
    private ZenvenexCallback onMessageDialog;
    private ZenvenexCallback onMessageDialogCb;
    private ZenvenexCallback onConfirmationDialog;
    private ZenvenexCallback onChoiceDialogVarargs;
    private ZenvenexCallback onChoiceDialogList;
    private ZenvenexCallback onInputDialog;
    private ZenvenexCallback onInputDialogFiltered;
    private ZenvenexCallback onInputDialogWithCancel;
    private ZenvenexCallback onErrorDialogThrowable;
    private ZenvenexCallback onErrorDialogThrowableCb;
    private ZenvenexCallback onErrorDialogMessage;
    private ZenvenexCallback onErrorDialogMessageCb;
    private ZenvenexCallback onProgressDialog;
    private ZenvenexCallback onProgressDialogIndeterminate;
    private ZenvenexCallback onCustomDialog;

    public ZenvenexDialogFactoryService(Environment env) {
        this.env = env;
    }

    public void setOnMessageDialog(ZenvenexCallback cb) { this.onMessageDialog = cb; }
    public void setOnMessageDialogCb(ZenvenexCallback cb) { this.onMessageDialogCb = cb; }
    public void setOnConfirmationDialog(ZenvenexCallback cb) { this.onConfirmationDialog = cb; }
    public void setOnChoiceDialogVarargs(ZenvenexCallback cb) { this.onChoiceDialogVarargs = cb; }
    public void setOnChoiceDialogList(ZenvenexCallback cb) { this.onChoiceDialogList = cb; }
    public void setOnInputDialog(ZenvenexCallback cb) { this.onInputDialog = cb; }
    public void setOnInputDialogFiltered(ZenvenexCallback cb) { this.onInputDialogFiltered = cb; }
    public void setOnInputDialogWithCancel(ZenvenexCallback cb) { this.onInputDialogWithCancel = cb; }
    public void setOnErrorDialogThrowable(ZenvenexCallback cb) { this.onErrorDialogThrowable = cb; }
    public void setOnErrorDialogThrowableCb(ZenvenexCallback cb) { this.onErrorDialogThrowableCb = cb; }
    public void setOnErrorDialogMessage(ZenvenexCallback cb) { this.onErrorDialogMessage = cb; }
    public void setOnErrorDialogMessageCb(ZenvenexCallback cb) { this.onErrorDialogMessageCb = cb; }
    public void setOnProgressDialog(ZenvenexCallback cb) { this.onProgressDialog = cb; }
    public void setOnProgressDialogIndeterminate(ZenvenexCallback cb) { this.onProgressDialogIndeterminate = cb; }
    public void setOnCustomDialog(ZenvenexCallback cb) { this.onCustomDialog = cb; }

    @Override
    public Pane messageDialog(String message) {
        if (onMessageDialog == null)
            return null;
        ZenvenexList args = new ZenvenexList();
        args.add(new ZenvenexString(message));
        return resultPane(onMessageDialog.call(env, args));
    }

    @Override
    public Pane messageDialog(String message, Runnable callback) {
        if (onMessageDialogCb == null)
            return null;
        ZenvenexList args = new ZenvenexList();
        args.add(new ZenvenexString(message));
        // wrap() returns null for a null Runnable, and that null is added as the argument
        // unchanged.
        args.add(wrap(callback));
        return resultPane(onMessageDialogCb.call(env, args));
    }

    @Override
    public Pane confirmationDialog(String message, Consumer<Boolean> callback) {
        if (onConfirmationDialog == null)
            return null;
        ZenvenexList args = new ZenvenexList();
        args.add(new ZenvenexString(message));
        args.add(wrap(callback));
        return resultPane(onConfirmationDialog.call(env, args));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Pane choiceDialog(String message, Consumer<T> resultCallback, T firstOption, T... options) {
        if (onChoiceDialogVarargs == null)
            return null;
        ZenvenexList args = new ZenvenexList();
        args.add(new ZenvenexString(message));
        args.add(wrap(resultCallback));
        args.add(wrap(firstOption));
        ZenvenexList opts = new ZenvenexList();
        // A null varargs array becomes an empty list, so the callback always receives four
        // arguments.
        if (options != null) {
            for (T o : options) {
                opts.add(wrap(o));
            }
        }
        args.add(opts);
        return resultPane(onChoiceDialogVarargs.call(env, args));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Pane choiceDialog(String message, List<T> options, Consumer<T> resultCallback) {
        if (onChoiceDialogList == null)
            return null;
        // Unlike the varargs overload, the options list comes before the consumer here, matching
        // the Java parameter order.
        ZenvenexList args = new ZenvenexList();
        args.add(new ZenvenexString(message));
        ZenvenexList opts = new ZenvenexList();
        // A null options list becomes an empty list instead of being skipped, so the consumer
        // stays the third argument.
        if (options != null) {
            for (T o : options) {
                opts.add(wrap(o));
            }
        }
        args.add(opts);
        args.add(wrap(resultCallback));
        return resultPane(onChoiceDialogList.call(env, args));
    }

    @Override
    public Pane inputDialog(String message, Consumer<String> callback) {
        if (onInputDialog == null)
            return null;
        ZenvenexList args = new ZenvenexList();
        args.add(new ZenvenexString(message));
        args.add(wrap(callback));
        return resultPane(onInputDialog.call(env, args));
    }

    @Override
    public Pane inputDialog(String message, Predicate<String> filter, Consumer<String> callback) {
        if (onInputDialogFiltered == null)
            return null;
        ZenvenexList args = new ZenvenexList();
        args.add(new ZenvenexString(message));
        // The Predicate is passed as a wrapped Java object, so the Zenvenex side has to call it
        // through the wrapper to test input.
        args.add(wrap(filter));
        args.add(wrap(callback));
        return resultPane(onInputDialogFiltered.call(env, args));
    }

    @Override
    public Pane inputDialogWithCancel(String message, Predicate<String> filter, Consumer<String> callback) {
        // Takes the same arguments as the filtered overload. Only the callback field differs.
        if (onInputDialogWithCancel == null)
            return null;
        ZenvenexList args = new ZenvenexList();
        args.add(new ZenvenexString(message));
        args.add(wrap(filter));
        args.add(wrap(callback));
        return resultPane(onInputDialogWithCancel.call(env, args));
    }

    @Override
    public Pane errorDialog(Throwable error) {
        if (onErrorDialogThrowable == null)
            return null;
        ZenvenexList args = new ZenvenexList();
        args.add(wrap(error));
        return resultPane(onErrorDialogThrowable.call(env, args));
    }

    @Override
    public Pane errorDialog(Throwable error, Runnable callback) {
        if (onErrorDialogThrowableCb == null)
            return null;
        ZenvenexList args = new ZenvenexList();
        args.add(wrap(error));
        args.add(wrap(callback));
        return resultPane(onErrorDialogThrowableCb.call(env, args));
    }

    @Override
    public Pane errorDialog(String errorMessage) {
        if (onErrorDialogMessage == null)
            return null;
        ZenvenexList args = new ZenvenexList();
        args.add(new ZenvenexString(errorMessage));
        return resultPane(onErrorDialogMessage.call(env, args));
    }

    @Override
    public Pane errorDialog(String errorMessage, Runnable callback) {
        if (onErrorDialogMessageCb == null)
            return null;
        ZenvenexList args = new ZenvenexList();
        args.add(new ZenvenexString(errorMessage));
        args.add(wrap(callback));
        return resultPane(onErrorDialogMessageCb.call(env, args));
    }

    @Override
    public Pane progressDialog(String message, ReadOnlyDoubleProperty observable, Runnable callback) {
        if (onProgressDialog == null)
            return null;
        ZenvenexList args = new ZenvenexList();
        args.add(new ZenvenexString(message));
        // The property object itself is wrapped, not its current value, so the Zenvenex side can
        // read later progress from it.
        args.add(wrap(observable));
        args.add(wrap(callback));
        return resultPane(onProgressDialog.call(env, args));
    }

    @Override
    public Pane progressDialogIndeterminate(String message, Runnable callback) {
        if (onProgressDialogIndeterminate == null)
            return null;
        ZenvenexList args = new ZenvenexList();
        args.add(new ZenvenexString(message));
        args.add(wrap(callback));
        return resultPane(onProgressDialogIndeterminate.call(env, args));
    }

    @Override
    public Pane customDialog(String message, Node content, Runnable callback, Button... buttons) {
        if (onCustomDialog == null)
            return null;
        ZenvenexList args = new ZenvenexList();
        args.add(new ZenvenexString(message));
        args.add(wrap(content));
        args.add(wrap(callback));
        // Buttons are collected into one list as the last argument. A null varargs array becomes
        // an empty list.
        ZenvenexList btns = new ZenvenexList();
        if (buttons != null) {
            for (Button b : buttons) {
                btns.add(wrap(b));
            }
        }
        args.add(btns);
        return resultPane(onCustomDialog.call(env, args));
    }

    /**
     * Unwraps an ZenvenexJavaObject-wrapped javafx.scene.layout.Pane (or subclass) from an
     * Zenvenex return value. Returns null if the value isn't such a wrapper.
     */
    private Pane resultPane(ZenvenexType ret) {
        // A null result, and any result that is not a wrapped Pane, both give null, the same
        // result as an unset callback.
        if (ret == null || ret.isNull())
            return null;
        if (ret instanceof ZenvenexObject) {
            Object backing = ((ZenvenexObject)ret).getExternObject();
            if (backing instanceof ZenvenexJavaObject) {
                Object obj = ((ZenvenexJavaObject)backing).getObj();
                if (obj instanceof Pane) {
                    return (Pane)obj;
                }
            }
        }
        return null;
    }

    /**
     * Makes a new ZenvenexJavaObject for each value, named after its runtime class; for a lambda
     * that is a generated class name. A null value gives null and creates nothing.
     */
    private ZenvenexObject wrap(Object o) {
        if (o == null)
            return null;
        Engine eng = env.getEngine();
        try {
            ZenvenexObject ao = eng.instantiateObject("ZenvenexJavaObject");
            ZenvenexJavaObject ajo = (ZenvenexJavaObject)ao.getExternObject();
            ajo.setObj(o);
            ajo.setName(o.getClass().getName());
            return ao;
        } catch (zenvenexException ex) {
            // The zenvenexException is rethrown unchecked because the overridden FXGL methods cannot
            // declare it.
            throw new RuntimeException(ex);
        }
    }
}
