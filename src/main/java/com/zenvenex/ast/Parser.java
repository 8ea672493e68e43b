/*
 * Turns source text into a list of statement nodes in two passes: lex fills toks with every token
 * and ends it with an EOF token, then recursive-descent methods walk that list through the cursor
 * p. Statement methods call the expression methods, which go from the lowest precedence (||) down
 * to primary, and classDecl gathers members and methods into an astClass. The fields loopDepth and
 * inFunc record whether break, continue and return are legal here; method and fn bodies save them,
 * reset them and restore them in finally. Statements, lambdas and member initialisers get their
 * position and source text from at(). The first error throws Failure and parsing stops.
 */
package com.zenvenex.ast;

import com.zenvenex.types.ZenvenexBool;
import com.zenvenex.types.ZenvenexDouble;
import com.zenvenex.types.ZenvenexInt;
import com.zenvenex.types.ZenvenexList;
import com.zenvenex.types.ZenvenexNull;
import com.zenvenex.types.ZenvenexString;
import com.zenvenex.types.ZenvenexType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Lexer and recursive-descent parser. Stops at the first error with its position.
 */
public final class Parser {

  /** A parse error: the absolute line and column, and what was expected or found. */
  public static final class Failure extends Exception {
    private static final long serialVersionUID = 1L;
    /** Absolute line. */
    public final int line;
    /** Column, 1-based. */
    public final int col;

    Failure(String what, int line, int col) {
      super(what + " at line " + line + " column " + col);
      this.line = line;
      this.col = col;
    }
  }

  /**
   * Token kinds. Keywords are lexed as ID and are told apart only by KEYWORDS, so is() and
   * accept() match them by text.
   */
  private static final int ID = 0, INT = 1, DBL = 2, STR = 3, OP = 4, EOF = 5;
  /**
   * ident() rejects these words, so they can never be variable, member, class or parameter names.
   * primary() and the statement methods match them by text instead.
   */
  private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("include", "class", "static", "extern",
      "new", "this", "null", "true", "false", "if", "else", "while", "for", "break", "continue", "return", "try",
      "catch", "throw", "fn"));
  /**
   * Checked before single characters so that "<=" becomes one token and not '<' followed by '='.
   * All entries are two characters long and distinct, so at most one can match at a given
   * position.
   */
  private static final String[] OPS2 = {"==", "!=", "<=", ">=", "&&", "||", "+=", "-=", "*=", "/=", "%=", "++", "--"};

  /**
   * val holds the parsed literal for INT, DBL and STR tokens and is null otherwise. line is
   * absolute and col is 1-based.
   */
  private static final class Tok {
    final int kind;
    final String text;
    final ZenvenexType val;
    final int line, col;

    Tok(int kind, String text, ZenvenexType val, int line, int col) {
      this.kind = kind;
      this.text = text;
      this.val = val;
      this.line = line;
      this.col = col;
    }
  }

  private final String file;
  private final int firstLine;
  private final String[] lines;
  private final List<Tok> toks = new ArrayList<Tok>();
  /**
   * Index into toks of the next token. It never moves past the EOF token, because every advance
   * first matches a token that is not EOF.
   */
  private int p = 0;
  /**
   * Number of loop bodies enclosing the current point inside the current method or fn body; break
   * and continue need it to be above zero.
   */
  private int loopDepth = 0;
  /**
   * True while parsing a method or fn body; return needs it.
   */
  private boolean inFunc = false;

  private Parser(String src, String file, int firstLine) {
    this.file = file;
    this.firstLine = firstLine;
    // The limit -1 keeps trailing empty lines, so the index line - firstLine used by at() stays in
    // step with the lexer's line count.
    this.lines = src.split("\n", -1);
  }

  /**
   * Parses source.
   * @param Src the source
   * @param FileName file name recorded on classes and functions
   * @param FirstLine the number of the source's first line
   * @param ScriptMode true to allow top-level statements; otherwise only includes and classes
   * @return the statements
   * @throws Failure on the first syntax error
   */
  public static astStatementList parse(String Src, String FileName, int FirstLine, boolean ScriptMode) throws Failure {
    Parser ps = new Parser(Src, FileName, FirstLine);
    ps.lex(Src);
    List<astNode> out = new ArrayList<astNode>();
    while (ps.peek().kind != EOF) out.add(ps.topStatement(ScriptMode));
    return new astStatementList(out, FileName);
  }

  // ----- lexer -----

  private void lex(String s) throws Failure {
    // line counts newlines from the start of src, and lineStart is the index of the current line's
    // first character. With firstLine 10, a token on the third line gets ln 12.
    int i = 0, n = s.length(), line = 0, lineStart = 0;
    while (i < n) {
      char c = s.charAt(i);
      int col = i - lineStart + 1, ln = firstLine + line;
      // Newlines are tested before the general whitespace case so that they advance the line
      // count. A // comment stops just before its newline so that this branch still counts it.
      if (c == '\n') {
        line++;
        lineStart = ++i;
      } else if (Character.isWhitespace(c)) {
        i++;
      } else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '/') {
        while (i < n && s.charAt(i) != '\n') i++;
      } else if (c == '/' && i + 1 < n && s.charAt(i + 1) == '*') {
        // Newlines inside a block comment are counted by the loop below, so positions after the
        // comment stay correct.
        int end = s.indexOf("*/", i + 2);
        if (end < 0) throw new Failure("unterminated comment", ln, col);
        for (int k = i; k < end; k++) {
          if (s.charAt(k) == '\n') {
            line++;
            lineStart = k + 1;
          }
        }
        i = end + 2;
      } else if (Character.isLetter(c) || c == '_') {
        // Identifiers and keywords alike become ID tokens.
        int st = i;
        while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) i++;
        toks.add(new Tok(ID, s.substring(st, i), null, ln, col));
      } else if (Character.isDigit(c)) {
        // A fraction needs a digit after the '.', so "1.x" lexes as INT 1, OP '.' and ID x, while
        // "3.5" is DBL. An exponent counts only when digits follow: "1e3" is DBL 1000.0, but "2e"
        // is INT 2 followed by ID e.
        int st = i;
        boolean dbl = false;
        while (i < n && Character.isDigit(s.charAt(i))) i++;
        if (i + 1 < n && s.charAt(i) == '.' && Character.isDigit(s.charAt(i + 1))) {
          dbl = true;
          i++;
          while (i < n && Character.isDigit(s.charAt(i))) i++;
        }
        if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
          int k = i + 1;
          if (k < n && (s.charAt(k) == '+' || s.charAt(k) == '-')) k++;
          if (k < n && Character.isDigit(s.charAt(k))) {
            dbl = true;
            i = k;
            while (i < n && Character.isDigit(s.charAt(i))) i++;
          }
        }
        String t = s.substring(st, i);
        try {
          // Integer literals outside the long range, such as 9223372036854775808, make parseLong
          // throw, and that is reported as too large. Because '-' is a separate token, the digits
          // of a negative literal must fit on their own.
          toks.add(new Tok(dbl ? DBL : INT, t, dbl ? new ZenvenexDouble(Double.parseDouble(t)) : new ZenvenexInt(Long.parseLong(t)), ln, col));
        } catch (NumberFormatException e) {
          throw new Failure("number '" + t + "' is too large", ln, col);
        }
      } else if (c == '"') {
        // A string must close on the same line. A backslash as the last character of the input
        // reads as ' ', which ends in the unknown-escape error.
        StringBuilder sb = new StringBuilder();
        i++;
        while (true) {
          if (i >= n || s.charAt(i) == '\n') throw new Failure("unterminated string", ln, col);
          char d = s.charAt(i++);
          if (d == '"') break;
          if (d == '\\') {
            char e = i < n ? s.charAt(i++) : ' ';
            switch (e) {
              case '\\': sb.append('\\'); break;
              case '"': sb.append('"'); break;
              case 'n': sb.append('\n'); break;
              case 'r': sb.append('\r'); break;
              case 't': sb.append('\t'); break;
              default: throw new Failure("unknown escape '\\" + e + "'", ln, i - 1 - lineStart);
            }
          } else {
            sb.append(d);
          }
        }
        // The token text is the decoded value, and show() quotes it in error messages.
        toks.add(new Tok(STR, sb.toString(), new ZenvenexString(sb.toString()), ln, col));
      } else {
        String op = null;
        // Only the characters listed on the next line may form a single-character operator, so a
        // lone '&' or '|' is an unexpected character.
        for (String o : OPS2) if (s.startsWith(o, i)) op = o;
        if (op == null && "+-*/%<>=!(){}[],;.:@".indexOf(c) >= 0) op = String.valueOf(c);
        if (op == null) throw new Failure("unexpected character '" + c + "'", ln, col);
        toks.add(new Tok(OP, op, null, ln, col));
        i += op.length();
      }
    }
    // The EOF token sits just past the last character of the last line, so "found end of input"
    // errors point there.
    toks.add(new Tok(EOF, "", null, firstLine + line, n - lineStart + 1));
  }

  // ----- helpers -----

  private Tok peek() {
    return toks.get(p);
  }

  private Tok peekAt(int k) {
    // Clamps to the EOF token, so lookahead near the end never goes out of range.
    return toks.get(Math.min(p + k, toks.size() - 1));
  }

  private boolean is(String text) {
    Tok t = peek();
    // Only OP and ID tokens match, so a string literal "if" never counts as the keyword.
    return (t.kind == OP || t.kind == ID) && t.text.equals(text);
  }

  private boolean accept(String text) {
    if (is(text)) {
      p++;
      return true;
    }
    return false;
  }

  private static String show(Tok t) {
    if (t.kind == EOF) return "end of input";
    if (t.kind == STR) return "string \"" + t.text + "\"";
    return "'" + t.text + "'";
  }

  /**
   * Returns the Failure rather than throwing it, so callers write throw fail(...) and the compiler
   * sees that the branch ends.
   */
  private Failure fail(String what) {
    Tok t = peek();
    return new Failure(what + " but found " + show(t), t.line, t.col);
  }

  private Tok expect(String text) throws Failure {
    if (!is(text)) throw fail("expected '" + text + "'");
    return toks.get(p++);
  }

  private String ident() throws Failure {
    Tok t = peek();
    if (t.kind != ID || KEYWORDS.contains(t.text)) throw fail("expected a name");
    p++;
    return t.text;
  }

  private <T extends astNode> T at(T node, Tok t) {
    node.line = t.line;
    node.col = t.col;
    int i = t.line - firstLine;
    String s = i >= 0 && i < lines.length ? lines[i].trim() : "";
    node.text = s.length() > 80 ? s.substring(0, 80) + "..." : s;
    return node;
  }

  // ----- statements -----

  private astNode topStatement(boolean scriptMode) throws Failure {
    // Taken before the annotations, so an annotated class is positioned at its first '@'.
    Tok t = peek();
    Map<String, Map<String, ZenvenexType>> anns = annotations();
    if (is("static") || is("extern") || is("class")) return at(new astNode.ClassDecl(classDecl(anns, t)), t);
    // Annotations are only allowed on a class at this level. Anything else after them is an error.
    if (!anns.isEmpty()) throw fail("expected 'class' after an annotation");
    if (accept("include")) {
      // Reads a dotted module name such as a.b.c, one identifier per part.
      StringBuilder sb = new StringBuilder(ident());
      while (accept(".")) sb.append('.').append(ident());
      expect(";");
      return at(new astNode.Include(sb.toString()), t);
    }
    // When ScriptMode is off, only classes and includes may appear at the top level.
    if (!scriptMode) throw fail("expected 'class' or 'include'");
    return statement();
  }

  private List<astNode> block() throws Failure {
    expect("{");
    List<astNode> out = new ArrayList<astNode>();
    while (!is("}")) {
      // Without this check, an unclosed block would fall through to statement() and report a less
      // direct error.
      if (peek().kind == EOF) throw fail("expected '}'");
      out.add(statement());
    }
    p++;
    return out;
  }

  private List<astNode> loopBody() throws Failure {
    // Only the body counts as inside the loop, so a break in a while condition is rejected. The
    // finally block restores the count even when a Failure escapes.
    loopDepth++;
    try {
      return block();
    } finally {
      loopDepth--;
    }
  }

  private astNode statement() throws Failure {
    Tok t = peek();
    if (accept("if")) {
      expect("(");
      astNode c = expr();
      expect(")");
      List<astNode> then = block();
      List<astNode> other = null;
      if (accept("else")) {
        if (is("if")) {
          other = new ArrayList<astNode>();
          // "else if" becomes a one-statement else branch holding the nested If, so a chain of
          // them nests.
          other.add(statement());
        } else {
          other = block();
        }
      }
      return at(new astNode.If(c, then, other), t);
    }
    if (accept("while")) {
      expect("(");
      astNode c = expr();
      expect(")");
      return at(new astNode.While(c, loopBody()), t);
    }
    if (accept("for")) {
      expect("(");
      // Lookahead for "for (x : items)": a name followed by an OP ':'. Anything else is taken as
      // the three-part form.
      if (peek().kind == ID && peekAt(1).text.equals(":") && peekAt(1).kind == OP) {
        String var = ident();
        expect(":");
        astNode src = expr();
        expect(")");
        return at(new astNode.ForEach(var, src, loopBody()), t);
      }
      // Init and update go through simple(), so "i = 0" and "i++" are allowed. Both are positioned
      // at the 'for' token, and a missing condition leaves cond null, so the loop runs until a
      // break.
      astNode init = is(";") ? null : at(simple(), t);
      expect(";");
      astNode cond = is(";") ? null : expr();
      expect(";");
      astNode upd = is(")") ? null : at(simple(), t);
      expect(")");
      return at(new astNode.For(init, cond, upd, loopBody()), t);
    }
    if (is("break") || is("continue")) {
      // loopDepth is reset to 0 inside method and fn bodies, so a break inside a fn that sits
      // inside a loop is still rejected.
      if (loopDepth == 0) throw new Failure("'" + t.text + "' is only allowed inside a loop", t.line, t.col);
      p++;
      expect(";");
      return at(t.text.equals("break") ? new astNode.Break() : new astNode.Continue(), t);
    }
    if (is("return")) {
      if (!inFunc) throw new Failure("'return' is only allowed inside a method or fn", t.line, t.col);
      p++;
      astNode e = is(";") ? null : expr();
      expect(";");
      return at(new astNode.Return(e), t);
    }
    if (accept("try")) {
      List<astNode> body = block();
      expect("catch");
      expect("(");
      String var = ident();
      expect(")");
      return at(new astNode.Try(body, var, block()), t);
    }
    if (accept("throw")) {
      astNode e = expr();
      expect(";");
      return at(new astNode.Throw(e), t);
    }
    // Declarations cannot be nested in blocks, and a leading '@' is rejected here as well.
    if (is("class") || is("include") || is("static") || is("extern") || is("@")) {
      throw new Failure("'" + t.text + "': classes and includes are only allowed at the top level", t.line, t.col);
    }
    astNode s = simple();
    expect(";");
    return at(s, t);
  }

  private astNode simple() throws Failure {
    astNode e = expr();
    Tok t = peek();
    // The compound test accepts two-character operators ending in '=' whose first character is one
    // of + - * / %. "==" fails the test because '=' is not in that set.
    if (t.kind == OP && (t.text.equals("=") || (t.text.length() == 2 && t.text.charAt(1) == '=' && "+-*/%".indexOf(t.text.charAt(0)) >= 0))) {
      // The whole left side is parsed as an expression first and only checked afterwards. Because
      // the right side is a single expr(), "a = b = c" fails at the second '='.
      if (!(e instanceof astNode.Name || e instanceof astNode.Member || e instanceof astNode.Index)) {
        throw fail("expected a name, member or index before '" + t.text + "'");
      }
      p++;
      return new astNode.Assign(e, t.text, expr());
    }
    if (t.kind == OP && (t.text.equals("++") || t.text.equals("--"))) {
      if (!(e instanceof astNode.Name || e instanceof astNode.Member || e instanceof astNode.Index)) {
        throw fail("expected a name, member or index before '" + t.text + "'");
      }
      p++;
      // A null value marks ++ and --. Assign.exec then treats it as a right side of 1.
      return new astNode.Assign(e, t.text, null);
    }
    return new astNode.ExprStmt(e);
  }

  // ----- classes and annotations -----

  private Map<String, Map<String, ZenvenexType>> annotations() throws Failure {
    // Accepts @name and @name(k = v, ...). A trailing comma before ')' is accepted, and a repeated
    // name or key replaces the earlier value while keeping its first position.
    Map<String, Map<String, ZenvenexType>> out = new LinkedHashMap<String, Map<String, ZenvenexType>>();
    while (accept("@")) {
      String name = ident();
      Map<String, ZenvenexType> args = new LinkedHashMap<String, ZenvenexType>();
      if (accept("(")) {
        while (!is(")")) {
          String k = ident();
          expect("=");
          args.put(k, annValue());
          if (!is(")")) expect(",");
        }
        p++;
      }
      out.put(name, args);
    }
    return out;
  }

  private ZenvenexType annValue() throws Failure {
    // List values nest, for example [1, [2, "a"]]. A trailing comma is accepted here too.
    if (accept("[")) {
      ZenvenexList l = new ZenvenexList();
      while (!is("]")) {
        l.add(annValue());
        if (!is("]")) expect(",");
      }
      p++;
      return l;
    }
    // A leading '-' is allowed only before a numeric literal, so -"a" or -true fails with
    // "expected a literal annotation value".
    boolean neg = accept("-");
    Tok t = peek();
    if (t.kind == INT || t.kind == DBL) {
      p++;
      if (!neg) return t.val;
      return t.kind == INT ? new ZenvenexInt(-((ZenvenexInt) t.val).getValue()) : new ZenvenexDouble(-((ZenvenexDouble) t.val).getValue());
    }
    if (!neg && t.kind == STR) {
      p++;
      return t.val;
    }
    // t was read before accept, so t.text is the keyword that was just consumed.
    if (!neg && (accept("true") || accept("false"))) return new ZenvenexBool(t.text.equals("true"));
    if (!neg && accept("null")) return new ZenvenexNull();
    throw fail("expected a literal annotation value");
  }

  private astClass classDecl(Map<String, Map<String, ZenvenexType>> anns, Tok start) throws Failure {
    // The modifiers must come in this order: "extern static class" reads extern, then
    // expect("class") finds 'static' and fails.
    boolean isStatic = accept("static");
    boolean isExtern = accept("extern");
    expect("class");
    String name = ident();
    String ext = null;
    // Only an extern class may name a Java class after ':', and an extern class must name one, as
    // in "extern class X : a.b.C {".
    if (is(":")) {
      if (!isExtern) throw fail("expected '{' (only an extern class binds a Java class)");
      p++;
      StringBuilder sb = new StringBuilder(ident());
      while (accept(".")) sb.append('.').append(ident());
      ext = sb.toString();
    } else if (isExtern) {
      throw fail("expected ':' and a Java class name");
    }
    expect("{");
    List<String> mNames = new ArrayList<String>();
    List<astNode> mInits = new ArrayList<astNode>();
    // The astClass is built before the body is read and holds these same list objects, so the
    // member names and initialisers added below end up in it.
    astClass cls = new astClass(name, file, start.line, isStatic, isExtern, ext, mNames, mInits, anns);
    while (!is("}")) {
      if (peek().kind == EOF) throw fail("expected '}'");
      Map<String, Map<String, ZenvenexType>> fanns = annotations();
      Tok ft = peek();
      String fname = ident();
      // A name followed by '(' is a method, and anything else is a member. A method with a
      // repeated name replaces the earlier one in functions.
      if (is("(")) {
        List<String> params = params();
        boolean savedIn = inFunc;
        int savedLoop = loopDepth;
        // Method bodies start with no enclosing loop and with return allowed. The finally block
        // restores the previous state even on error.
        inFunc = true;
        loopDepth = 0;
        try {
          cls.functions.put(fname, new astFunctDef(fname, params, block(), file, ft.line, fanns));
        } finally {
          inFunc = savedIn;
          loopDepth = savedLoop;
        }
      } else {
        if (!fanns.isEmpty()) throw fail("expected '(' (annotations belong on methods)");
        astNode init = null;
        if (accept("=")) init = at(expr(), ft);
        expect(";");
        // mNames and mInits stay parallel: the same index gives a member and its initialiser,
        // which is null when the member has no "= expr".
        mNames.add(fname);
        mInits.add(init);
      }
    }
    p++;
    return cls;
  }

  private List<String> params() throws Failure {
    // A trailing comma is accepted, and repeated names are not checked.
    expect("(");
    List<String> out = new ArrayList<String>();
    while (!is(")")) {
      out.add(ident());
      if (!is(")")) expect(",");
    }
    p++;
    return out;
  }

  // ----- expressions -----

  private astNode expr() throws Failure {
    // Each precedence level parses the next tighter level and then loops, so operators group left
    // to right: "a - b - c" becomes Binary(-, Binary(-, a, b), c), and "a < b < c" becomes (a < b)
    // < c.
    astNode l = and();
    while (is("||")) {
      p++;
      l = new astNode.Binary("||", l, and());
    }
    return l;
  }

  private astNode and() throws Failure {
    astNode l = equality();
    while (is("&&")) {
      p++;
      l = new astNode.Binary("&&", l, equality());
    }
    return l;
  }

  private astNode equality() throws Failure {
    astNode l = comparison();
    while (is("==") || is("!=")) {
      String op = toks.get(p++).text;
      l = new astNode.Binary(op, l, comparison());
    }
    return l;
  }

  private astNode comparison() throws Failure {
    astNode l = additive();
    while (is("<") || is("<=") || is(">") || is(">=")) {
      String op = toks.get(p++).text;
      l = new astNode.Binary(op, l, additive());
    }
    return l;
  }

  private astNode additive() throws Failure {
    astNode l = multiplicative();
    while (is("+") || is("-")) {
      String op = toks.get(p++).text;
      l = new astNode.Binary(op, l, multiplicative());
    }
    return l;
  }

  private astNode multiplicative() throws Failure {
    astNode l = unary();
    while (is("*") || is("/") || is("%")) {
      String op = toks.get(p++).text;
      l = new astNode.Binary(op, l, unary());
    }
    return l;
  }

  private astNode unary() throws Failure {
    // Right-recursive, so "- - x" nests. Unary binds tighter than every binary operator but looser
    // than postfix: "-a * b" is (-a) * b, and "-a.b" is -(a.b).
    if (is("!") || is("-")) {
      String op = toks.get(p++).text;
      return new astNode.Unary(op, unary());
    }
    return postfix();
  }

  private List<astNode> args() throws Failure {
    expect("(");
    List<astNode> out = new ArrayList<astNode>();
    while (!is(")")) {
      out.add(expr());
      if (!is(")")) expect(",");
    }
    p++;
    return out;
  }

  private astNode postfix() throws Failure {
    astNode e = primary();
    while (true) {
      if (accept(".")) {
        String name = ident();
        // ".name(" becomes a single MethodCall that keeps the receiver, not a Member followed by a
        // ValueCall.
        e = is("(") ? new astNode.MethodCall(e, name, args()) : new astNode.Member(e, name);
      } else if (accept("[")) {
        astNode ix = expr();
        expect("]");
        e = new astNode.Index(e, ix);
      } else if (is("(")) {
        // Calls any value, so chains such as f(1)(2) or a.b[0](x) work.
        e = new astNode.ValueCall(e, args());
      } else {
        return e;
      }
    }
  }

  private astNode primary() throws Failure {
    Tok t = peek();
    if (t.kind == INT || t.kind == DBL || t.kind == STR) {
      p++;
      return new astNode.Lit(t.val);
    }
    if (accept("true")) return new astNode.Lit(new ZenvenexBool(true));
    if (accept("false")) return new astNode.Lit(new ZenvenexBool(false));
    if (accept("null")) return new astNode.Lit(astNode.NULL);
    if (accept("this")) return new astNode.This();
    if (accept("new")) {
      String cls = ident();
      // The constructor call always needs parentheses, even when it has no arguments.
      return new astNode.New(cls, args());
    }
    if (accept("fn")) {
      List<String> params = params();
      boolean savedIn = inFunc;
      int savedLoop = loopDepth;
      inFunc = true;
      loopDepth = 0;
      try {
        // at() stores the 'fn' token's line on the node, and Lambda.eval passes that line on to
        // the callback.
        return at(new astNode.Lambda(params, block(), file), t);
      } finally {
        inFunc = savedIn;
        loopDepth = savedLoop;
      }
    }
    if (accept("(")) {
      astNode e = expr();
      expect(")");
      return e;
    }
    if (accept("[")) {
      List<astNode> items = new ArrayList<astNode>();
      while (!is("]")) {
        items.add(expr());
        if (!is("]")) expect(",");
      }
      p++;
      return new astNode.ListLit(items);
    }
    // A '{' in expression position is a map literal. Because statement() falls through to
    // simple(), a bare '{' at the start of a statement is parsed as a map, not as a block.
    if (accept("{")) {
      List<astNode> keys = new ArrayList<astNode>(), vals = new ArrayList<astNode>();
      while (!is("}")) {
        keys.add(expr());
        expect(":");
        vals.add(expr());
        if (!is("}")) expect(",");
      }
      p++;
      return new astNode.MapLit(keys, vals);
    }
    if (t.kind == ID && !KEYWORDS.contains(t.text)) {
      p++;
      // A bare name followed by '(' becomes a NameCall, so "f(x)" never passes through ValueCall.
      if (is("(")) return new astNode.NameCall(t.text, args());
      return new astNode.Name(t.text);
    }
    throw fail("expected an expression");
  }
}
