/*
 * Syntax-tree nodes that also run themselves: expression kinds override eval, statement kinds
 * override exec, and each delegates lookup, operators, calls and assignment to static helpers in
 * Interp. Control flow travels as Java exceptions: Break, Continue and Return from Interp, and
 * ScriptError for script exceptions. Loops and Try catch these. Every loop round first calls the
 * engine's checkCancel. The parser fills line, col and text for the nodes it passes through at().
 */
package com.zenvenex.ast;

import com.zenvenex.Environment;
import com.zenvenex.types.ZenvenexBool;
import com.zenvenex.types.ZenvenexCallback;
import com.zenvenex.types.ZenvenexException;
import com.zenvenex.types.ZenvenexInt;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexMap;
import com.zenvenex.types.ZenvenexNull;
import com.zenvenex.types.ZenvenexString;
import com.zenvenex.types.ZenvenexType;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the syntax tree: an expression (eval) or a statement (exec). The node kinds are
 * nested here to keep the tree in one place.
 */
public abstract class astNode {
  /**
   * Set only on nodes the parser passes through at(). Other nodes keep 0.
   */
  int line;
  int col;
  /** The source line a statement starts on, shown in stack frames. */
  String text = "";

  /**
   * The parser never places a statement kind where a value is expected, so reaching this default
   * signals an internal error.
   */
  ZenvenexType eval(Environment env) {
    throw Interp.err(env, "INTERNAL_ERROR", "Not an expression.");
  }

  void exec(Environment env) {
    // Expression kinds run as statements by evaluating and discarding the value.
    eval(env);
  }

  /**
   * Shared value for null literals and for a return without an expression.
   */
  static final ZenvenexNull NULL = new ZenvenexNull();

  static final class Lit extends astNode {
    final ZenvenexType v;
    Lit(ZenvenexType v) { this.v = v; }
    /**
     * Returns the same value object on every evaluation.
     */
    ZenvenexType eval(Environment env) { return v; }
  }

  static final class ListLit extends astNode {
    final List<astNode> items;
    ListLit(List<astNode> items) { this.items = items; }
    ZenvenexType eval(Environment env) {
      ZenvenexList l = new ZenvenexList();
      for (astNode n : items) l.add(n.eval(env));
      return l;
    }
  }

  static final class MapLit extends astNode {
    final List<astNode> keys, vals;
    MapLit(List<astNode> keys, List<astNode> vals) { this.keys = keys; this.vals = vals; }
    ZenvenexType eval(Environment env) {
      ZenvenexMap m = new ZenvenexMap();
      // Each key is evaluated and turned into a map key by Interp.key before its value is
      // evaluated, pair by pair, from left to right.
      for (int i = 0; i < keys.size(); i++) m.put(Interp.key(keys.get(i).eval(env)), vals.get(i).eval(env));
      return m;
    }
  }

  static final class Name extends astNode {
    final String name;
    Name(String name) { this.name = name; }
    ZenvenexType eval(Environment env) { return Interp.lookup(env, name); }
  }

  static final class This extends astNode {
    ZenvenexType eval(Environment env) {
      // Uses the environment's class instance, so outside a class body the lookup fails with
      // NO_THIS instead of returning null.
      if (env.getClassInstance() == null) throw Interp.err(env, "NO_THIS", "'this' is only available inside class bodies.");
      return env.getClassInstance();
    }
  }

  static final class Unary extends astNode {
    final String op; final astNode e;
    Unary(String op, astNode e) { this.op = op; this.e = e; }
    ZenvenexType eval(Environment env) { return Interp.unary(env, op, e.eval(env)); }
  }

  static final class Binary extends astNode {
    final String op; final astNode l, r;
    Binary(String op, astNode l, astNode r) { this.op = op; this.l = l; this.r = r; }
    ZenvenexType eval(Environment env) {
      // && and || evaluate their right side only when needed.
      if (op.equals("&&")) return new ZenvenexBool(Interp.truth(env, l.eval(env)) && Interp.truth(env, r.eval(env)));
      if (op.equals("||")) return new ZenvenexBool(Interp.truth(env, l.eval(env)) || Interp.truth(env, r.eval(env)));
      // Both sides are evaluated, left first, before Interp.binary applies the operator.
      return Interp.binary(env, op, l.eval(env), r.eval(env));
    }
  }

  static final class Member extends astNode {
    final astNode obj; final String name;
    Member(astNode obj, String name) { this.obj = obj; this.name = name; }
    ZenvenexType eval(Environment env) { return Interp.getMember(env, obj.eval(env), name); }
  }

  static final class Index extends astNode {
    final astNode obj, idx;
    Index(astNode obj, astNode idx) { this.obj = obj; this.idx = idx; }
    ZenvenexType eval(Environment env) { return Interp.getIndex(env, obj.eval(env), idx.eval(env)); }
  }

  static List<ZenvenexType> evalArgs(Environment env, List<astNode> args) {
    // Arguments are evaluated left to right before the call itself happens.
    List<ZenvenexType> out = new ArrayList<ZenvenexType>(args.size());
    for (astNode a : args) out.add(a.eval(env));
    return out;
  }

  /** A call by bare name: a callback variable, a method of this, or print/println. */
  static final class NameCall extends astNode {
    final String name; final List<astNode> args;
    NameCall(String name, List<astNode> args) { this.name = name; this.args = args; }
    ZenvenexType eval(Environment env) { return Interp.callName(env, name, evalArgs(env, args)); }
  }

  static final class MethodCall extends astNode {
    final astNode obj; final String name; final List<astNode> args;
    MethodCall(astNode obj, String name, List<astNode> args) { this.obj = obj; this.name = name; this.args = args; }
    ZenvenexType eval(Environment env) {
      // The receiver is evaluated before the arguments.
      ZenvenexType recv = obj.eval(env);
      return Interp.callMethod(env, recv, name, evalArgs(env, args));
    }
  }

  static final class ValueCall extends astNode {
    final astNode fn; final List<astNode> args;
    ValueCall(astNode fn, List<astNode> args) { this.fn = fn; this.args = args; }
    ZenvenexType eval(Environment env) {
      ZenvenexType f = fn.eval(env);
      // Only callbacks can be called. The error names the type of the value that was tried.
      if (!(f instanceof ZenvenexCallback)) throw Interp.err(env, "TYPE_ERROR", "A " + Interp.typeName(f) + " value cannot be called.");
      return Interp.invokeCallback(env, (ZenvenexCallback) f, evalArgs(env, args));
    }
  }

  static final class New extends astNode {
    final String cls; final List<astNode> args;
    New(String cls, List<astNode> args) { this.cls = cls; this.args = args; }
    ZenvenexType eval(Environment env) {
      // The class is looked up by name at run time, so it only has to be defined by the time this
      // runs.
      astClass c = env.getEngine().getClassByName(cls);
      if (c == null) throw Interp.err(env, "CLASS_NOT_FOUND", "Class '" + cls + "' is not defined.");
      // A static class is used through its single instance, so new on it is rejected.
      if (c.isStatic) throw Interp.err(env, "STATIC_CLASS", "Class '" + cls + "' is static; use it by name.");
      return Interp.instantiate(env, c, evalArgs(env, args));
    }
  }

  static final class Lambda extends astNode {
    final List<String> params; final List<astNode> body; final String file;
    Lambda(List<String> params, List<astNode> body, String file) { this.params = params; this.body = body; this.file = file; }
    /**
     * Captures the environment current at evaluation time together with the source line stored by
     * the parser.
     */
    ZenvenexType eval(Environment env) { return new ZenvenexCallback(env, params, body, file, line); }
  }

  // ----- statements -----

  /** Marks statements whose value evalLine returns. */
  static final class ExprStmt extends astNode {
    final astNode e;
    ExprStmt(astNode e) { this.e = e; }
    ZenvenexType eval(Environment env) { return e.eval(env); }
  }

  static final class Assign extends astNode {
    final astNode target; final String op; final astNode value;
    Assign(astNode target, String op, astNode value) { this.target = target; this.op = op; this.value = value; }
    void exec(Environment env) {
      if (op.equals("=")) {
        Interp.assign(env, target, value.eval(env));
        return;
      }
      // Compound forms read the target once, then write the combined value back.
      ZenvenexType cur = target.eval(env);
      // A null value means ++ or --, so "x++" computes x + 1.
      ZenvenexType rhs = value == null ? new ZenvenexInt(1) : value.eval(env);
      // The operator character drives Interp.binary: "+=" gives "+", "%=" gives "%", and "--"
      // gives "-".
      String bop = op.equals("++") ? "+" : op.equals("--") ? "-" : op.substring(0, 1);
      Interp.assign(env, target, Interp.binary(env, bop, cur, rhs));
    }
  }

  static final class If extends astNode {
    final astNode cond; final List<astNode> then, other;
    If(astNode cond, List<astNode> then, List<astNode> other) { this.cond = cond; this.then = then; this.other = other; }
    void exec(Environment env) {
      if (Interp.truth(env, cond.eval(env))) Interp.execBlock(env, then, false);
      else if (other != null) Interp.execBlock(env, other, false);
    }
  }

  static final class While extends astNode {
    final astNode cond; final List<astNode> body;
    While(astNode cond, List<astNode> body) { this.cond = cond; this.body = body; }
    void exec(Environment env) {
      while (true) {
        // Cancellation is checked before each condition test, so even a loop with an empty body
        // can be stopped.
        env.getEngine().checkCancel(env);
        if (!Interp.truth(env, cond.eval(env))) break;
        try {
          Interp.execBlock(env, body, false);
        } catch (Interp.Break b) {
          break;
        } catch (Interp.Continue c) {
          // next round
        }
      }
    }
  }

  static final class For extends astNode {
    final astNode init, cond, update; final List<astNode> body;
    For(astNode init, astNode cond, astNode update, List<astNode> body) { this.init = init; this.cond = cond; this.update = update; this.body = body; }
    void exec(Environment env) {
      // The initialiser runs once. A null condition never ends the loop, so only break, return or
      // an exception leaves it.
      if (init != null) init.exec(env);
      while (true) {
        env.getEngine().checkCancel(env);
        if (cond != null && !Interp.truth(env, cond.eval(env))) break;
        try {
          Interp.execBlock(env, body, false);
        } catch (Interp.Break b) {
          break;
        } catch (Interp.Continue c) {
          // fall through to the update
        }
        if (update != null) update.exec(env);
      }
    }
  }

  static final class ForEach extends astNode {
    final String var; final astNode src; final List<astNode> body;
    ForEach(String var, astNode src, List<astNode> body) { this.var = var; this.src = src; this.body = body; }
    void exec(Environment env) {
      ZenvenexType s = src.eval(env);
      List<ZenvenexType> items = new ArrayList<ZenvenexType>();
      // A snapshot is walked, so the body may change the list or map it iterates.
      if (s instanceof ZenvenexList) {
        // The list is copied while holding its backing list's lock, and the copy is then walked
        // without it.
        synchronized (((ZenvenexList) s).getValue()) { items.addAll(((ZenvenexList) s).getValue()); }
      } else if (s instanceof ZenvenexMap) {
        // A map yields its keys as strings in sortedKeys order, not its values.
        for (String k : ((ZenvenexMap) s).sortedKeys()) items.add(new ZenvenexString(k));
      } else {
        throw Interp.err(env, "TYPE_ERROR", "for (x : v) needs a list or map, not a " + Interp.typeName(s) + ".");
      }
      for (ZenvenexType item : items) {
        env.getEngine().checkCancel(env);
        // The loop variable is set through the same assignment path as a script "var = item".
        Interp.assign(env, new Name(var), item);
        try {
          Interp.execBlock(env, body, false);
        } catch (Interp.Break b) {
          break;
        } catch (Interp.Continue c) {
          // next item
        }
      }
    }
  }

  static final class Break extends astNode {
    /**
     * Caught by the nearest enclosing While, For or ForEach. The parser only allows break inside a
     * loop body.
     */
    void exec(Environment env) { throw new Interp.Break(); }
  }

  static final class Continue extends astNode {
    void exec(Environment env) { throw new Interp.Continue(); }
  }

  static final class Return extends astNode {
    final astNode e;
    Return(astNode e) { this.e = e; }
    /**
     * Carries the value up to whoever runs the method or callback body.
     */
    void exec(Environment env) { throw new Interp.Return(e == null ? NULL : e.eval(env)); }
  }

  static final class Try extends astNode {
    final List<astNode> body, handler; final String var;
    Try(List<astNode> body, String var, List<astNode> handler) { this.body = body; this.var = var; this.handler = handler; }
    void exec(Environment env) {
      try {
        Interp.execBlock(env, body, false);
      } catch (ScriptError e) {
        // A cancellation is rethrown, so no script handler can stop it.
        if (e.cancel) throw e;
        // The caught exception value is bound to the catch variable before the handler runs.
        Interp.assign(env, new Name(var), e.ex);
        Interp.execBlock(env, handler, false);
      }
    }
  }

  static final class Throw extends astNode {
    final astNode e;
    Throw(astNode e) { this.e = e; }
    void exec(Environment env) {
      ZenvenexType v = e.eval(env);
      // A thrown exception value is raised as it is. Any other value becomes a USER_EXCEPTION
      // whose text is that value's string form.
      if (v instanceof ZenvenexException) throw new ScriptError((ZenvenexException) v, false);
      throw Interp.errTyped(env, "USER_EXCEPTION", Interp.str(env, v), "User");
    }
  }

  static final class Include extends astNode {
    final String module;
    Include(String module) { this.module = module; }
    void exec(Environment env) { env.getEngine().includeModule(env, module); }
  }

  static final class ClassDecl extends astNode {
    final astClass cls;
    ClassDecl(astClass cls) { this.cls = cls; }
    void exec(Environment env) {
      // The class is registered with the engine first, then Interp.createStatic is called with it.
      env.getEngine().defineClass(cls);
      Interp.createStatic(env, cls);
    }
  }
}
