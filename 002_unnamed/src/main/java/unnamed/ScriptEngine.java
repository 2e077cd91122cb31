package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The script engine of the pages: a small JavaScript on whole numbers, strings, booleans, arrays and
 * elements (see {@link ScriptValue}) with <code>var</code>, <code>function</code>, <code>if</code>/<code>else</code>,
 * <code>while</code>, <code>for</code>, <code>break</code>, <code>continue</code>, <code>return</code> and the
 * operators of JavaScript with their precedence.
 * <p>
 * A source is read into a tree of {@link Cell}s: <code>op</code> is the operation (the operator codes are
 * those {@link ScriptValue#applyBinaryOp} and {@link ScriptValue#compare} know), <code>line</code> the line,
 * <code>attr</code> a literal or a name, a list is a chain of {@link #SEQ} cells.
 * <p>
 * A ScriptEngine is one of three things: the engine ({@link #getInstance()}, its variables are the globals),
 * a frame (the variables and <code>this</code> of one running script or function call), or for a moment the
 * reader of one source ({@link #parse}). Every run has its own frames, so scripts may run on several threads.
 * <p>
 * Names that are no variable: <code>ui</code> is the page and <code>ui.name</code> its element of that name;
 * <code>obj.method(args)</code> is a {@link ScriptCommand} for <code>navigator</code> and <code>contentserver</code>
 * ({@link AppController#handleCommand}), for <code>dialog</code> ({@link DialogHelper}) and for every handler
 * {@link AppController#getHandler} knows. A command whose result comes back null is an unknown method: it is
 * reported to the page's <code>errorCallback</code>.
 */
public final class ScriptEngine {

    // statements
    private static final int SEQ = 1, VAR = 2, FUNCTION = 3, IF = 4, WHILE = 5, FOR = 6,
            BREAK = 7, CONTINUE = 8, RETURN = 9, EXPR = 10;

    // expressions; 51-55 compare, 73-85 binary and 61-72 compound operators are ScriptValue's codes
    private static final int CONST = 20, NAME = 21, THIS = 22, MEMBER = 23, INDEX = 24, CALL = 25,
            METHOD = 26, NEW = 27, ARRAY = 28, ASSIGN = 50, NE = 56, AND = 57, OR = 58, NOT = 59,
            NEG = 60, BITNOT = 66, COND = 67, PREINC = 86, PREDEC = 87, POSTINC = 88, POSTDEC = 89,
            PLUS = 90;

    /**
     * Each operator text lines up by index with LEVEL and BINARY_CODE. A higher level binds
     * tighter: "*" at 10 binds before "+" at 9.
     */
    private static final String[] BINARY = {"||", "&&", "|", "^", "&", "==", "!=", "===", "!==",
            "<", ">", "<=", ">=", "<<", ">>", ">>>", "+", "-", "*", "/", "%"};
    private static final int[] LEVEL = {1, 2, 3, 4, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 9, 9, 10, 10, 10};
    /**
     * "===" and "!==" get the same codes as "==" and "!=", so they compare the same way.
     */
    private static final int[] BINARY_CODE = {OR, AND, 74, 76, 73, 53, NE, 53, NE,
            55, 54, 52, 51, 77, 78, 79, 81, 82, 85, 83, 84};
    private static final String[] ASSIGNING = {"=", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=",
            "<<=", ">>=", ">>>="};
    /**
     * Lines up by index with ASSIGNING; every code but ASSIGN is a compound operator that eval
     * stores back.
     */
    private static final int[] ASSIGN_CODE = {ASSIGN, 68, 69, 70, 71, 72, 61, 62, 75, 63, 64, 65};
    /**
     * Longer operators come before their prefixes, so ">>>=" is read whole and not as ">>>"
     * followed by "=".
     */
    private static final String[] PUNCTUATORS = {">>>=", "===", "!==", ">>>", "<<=", ">>=", "==", "!=",
            "<=", ">=", "&&", "||", "++", "--", "+=", "-=", "*=", "/=", "%=", "&=", "|=", "^=", "<<", ">>"};
    /**
     * The spaces at both ends let name() match whole words only: "for" matches, "fo" does not.
     */
    private static final String KEYWORDS =
            " var function if else while for break continue return true false null undefined this new ";

    /**
     * How a statement ended; exec hands it up until a loop or a function call takes it.
     */
    private static final int NORMAL = 0, BROKE = 1, CONTINUED = 2, RETURNED = 3;
    private static final int T_EOF = 0, T_NAME = 1, T_NUMBER = 2, T_STRING = 3, T_OP = 4;

    /** The engine. */
    private static ScriptEngine instance;

    /** The functions by name ({@link ScriptFunction}). */
    private static final Hashtable functions = new Hashtable();

    /** Counts the calls of {@link #cancelAll}; a frame of an older run stops at its next statement. */
    private static volatile int runs;

    /**
     * One shared instance, recognised by identity so that cancellation is never wrapped in a
     * ScriptError or printed.
     */
    private static final RuntimeException CANCELLED = new RuntimeException("cancelled");

    /** The application the commands go to. */
    public AppController controller;

    // ---- a frame ----

    /** The variables: the globals for the engine and the scripts at top level. */
    private Hashtable vars;

    /** <code>this</code>: the element the script belongs to, or null. */
    private Object self;

    /** The value of {@link #runs} the run started with. */
    private int run;

    /** The value of the last expression statement, or the one returned. */
    private ScriptValue result = ScriptValue.UNDEFINED;

    // ---- the reader ----

    private String src;
    private int pos;
    private int line = 1;
    private int tok;
    private String text;
    private int number;
    /**
     * The line of the current token.
     */
    private int tokLine = 1;
    /**
     * The line of the token before it; comparing it with tokLine tells whether a line break lies
     * between them.
     */
    private int prevLine = 1;

    private ScriptEngine() {
        this.vars = new Hashtable();
    }

    private ScriptEngine(Hashtable vars, Object self, int run) {
        this.vars = vars;
        this.self = self;
        this.run = run;
    }

    private ScriptEngine(String source) {
        this.src = source;
    }

    public static synchronized ScriptEngine getInstance() {
        if (instance == null) {
            instance = new ScriptEngine();
        }
        return instance;
    }

    /**
     * Throws when the number of arguments is not between min and max.
     */
    public static void check(ScriptValue[] args, int min, int max) {
        int count = args == null ? 0 : args.length;
        if (count < min || count > max) {
            throw new RuntimeException("Wrong number of arguments");
        }
    }

    /**
     * Reads a script.
     *
     * @param source the script; null gives null
     * @return its tree, null when it holds no statement
     * @throws RuntimeException "line n: ..." on a syntax error
     */
    public static Cell parse(String source) {
        if (source == null) {
            return null;
        }
        ScriptEngine reader = new ScriptEngine(source);
        // Reads the first token; the parser always looks at the current token before consuming it.
        reader.next();
        return reader.statements(null);
    }

    /**
     * The variables a function starts with: those of the frame it was defined in.
     *
     * @param outer the frame
     * @param buf the table to fill, or null for a new one
     */
    public static Hashtable copyScope(ScriptEngine outer, Hashtable buf) {
        // Puts the same ScriptValue objects into the table, so a store through copyFrom in the
        // function changes the outer variable too.
        Hashtable table = buf != null ? buf : new Hashtable();
        for (Enumeration keys = outer.vars.keys(); keys.hasMoreElements();) {
            Object key = keys.nextElement();
            table.put(key, outer.vars.get(key));
        }
        return table;
    }

    /**
     * Runs a script file.
     *
     * @param path the file, read through {@link FileUtil}
     * @param scope its variables, null for the globals
     */
    public final void loadScript(String path, Hashtable scope) {
        try {
            byte[] data = AppController.resources.read(path);
            start(parse(new String(data, "UTF-8")), scope != null ? scope : vars, null);
        } catch (IOException e) {
            System.out.println("Script error, " + path + ": " + e.getMessage());
        } catch (RuntimeException e) {
            report(e);
        }
    }

    /**
     * Prepares a page before it is read. The pages hold their scripts in their attributes, so there is
     * nothing to do.
     *
     * @return the page; null would send the client to its home page
     */
    public final byte[] preprocess(byte[] page, String url, boolean isPage) {
        return page;
    }

    /**
     * Runs a script; errors are printed with their line.
     *
     * @param code the script
     * @param target <code>this</code> for the script
     */
    public final void execute(Cell code, Object target) {
        try {
            start(code, vars, target);
        } catch (RuntimeException e) {
            report(e);
        }
    }

    /**
     * Runs a script.
     *
     * @return the value of its last expression statement
     * @throws RuntimeException "line n: ..." when the script fails
     */
    public final ScriptValue run(Cell code) {
        try {
            return start(code, vars, null);
        } catch (RuntimeException e) {
            // A cancelled script gives undefined; any other error is rethrown with "line n: " in
            // front.
            if (e == CANCELLED) {
                return ScriptValue.UNDEFINED;
            }
            throw new RuntimeException(message(e));
        }
    }

    /**
     * Reads and runs a script; errors are printed with their line.
     *
     * @return the value of its last expression statement
     */
    public final ScriptValue evaluate(String source) {
        try {
            return start(parse(source), vars, null);
        } catch (RuntimeException e) {
            report(e);
            return ScriptValue.UNDEFINED;
        }
    }

    public final boolean hasFunction(String name) {
        return functions.containsKey(name);
    }

    /** Calls a function without arguments. */
    public final ScriptValue call(String name) {
        return callWithArgs(name, new ScriptValue[0]);
    }

    /**
     * Calls a function; errors are printed with their line.
     *
     * @return what it returns
     */
    public final ScriptValue callWithArgs(String name, ScriptValue[] args) {
        try {
            // The frame takes the current run count, so a cancelAll made before this call does not
            // stop it.
            return new ScriptEngine(vars, null, runs).call(name, args);
        } catch (RuntimeException e) {
            report(e);
            return ScriptValue.UNDEFINED;
        }
    }

    /** Stops every script that runs now, at its next statement. */
    public final void cancelAll() {
        // Frames compare their start value with this count before each statement and loop turn.
        runs++;
    }

    private ScriptValue start(Cell code, Hashtable scope, Object target) {
        ScriptEngine frame = new ScriptEngine(scope, target, runs);
        // Top-level functions are defined before any statement runs, so a script may call a
        // function written further down. Functions inside a block or a function body are defined
        // only when exec reaches them.
        for (Cell c = code; c != null; c = c.linkB) {
            if (c.linkA.op == FUNCTION) {
                frame.define(c.linkA);
            }
        }
        frame.exec(code);
        return frame.result;
    }

    private static void report(RuntimeException e) {
        if (e != CANCELLED) {
            System.out.println("Script error, " + message(e));
        }
    }

    private static String message(RuntimeException e) {
        if (e instanceof ScriptError) {
            ScriptError error = (ScriptError) e;
            // The line is that of the innermost statement that failed, since exec wraps an error
            // once and passes an existing ScriptError on unchanged.
            return "line " + error.statement.line + ": " + message(error.cause);
        }
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    // ---- running ----

    private int exec(Cell c) {
        if (c == null) {
            return NORMAL;
        }
        // Chains carry no check of their own; each statement in them is checked for cancellation.
        if (c.op == SEQ) {
            for (; c != null; c = c.linkB) {
                int done = exec(c.linkA);
                if (done != NORMAL) {
                    return done;
                }
            }
            return NORMAL;
        }
        if (run != runs) {
            throw CANCELLED;
        }
        try {
            switch (c.op) {
                case VAR:
                    // "var x;" without a value leaves an existing x as it is.
                    declare(c.attr.toString(), c.linkA == null ? null : eval(c.linkA));
                    return NORMAL;
                case FUNCTION:
                    define(c);
                    return NORMAL;
                case IF:
                    return exec(eval(c.linkA).toBoolean() ? c.linkB : c.linkC);
                case WHILE:
                case FOR:
                    if (c.op == FOR) {
                        exec(c.linkA);
                    }
                    Cell condition = c.op == FOR ? c.linkB : c.linkA;
                    // A for without a condition runs until break, return or cancellation.
                    while (condition == null || eval(condition).toBoolean()) {
                        int done = exec(c.op == FOR ? c.linkD : c.linkB);
                        // CONTINUED is not handled here on purpose: it ends the body, then the
                        // step runs and the condition is tested again.
                        if (done == BROKE) {
                            break;
                        } else if (done == RETURNED) {
                            return done;
                        }
                        if (c.op == FOR && c.linkC != null) {
                            eval(c.linkC);
                        }
                        // Checked on every turn as well, so a loop with an empty body can still be
                        // stopped.
                        if (run != runs) {
                            throw CANCELLED;
                        }
                    }
                    return NORMAL;
                case BREAK:
                    return BROKE;
                case CONTINUE:
                    return CONTINUED;
                case RETURN:
                    result = c.linkA == null ? ScriptValue.UNDEFINED : eval(c.linkA);
                    return RETURNED;
                default:
                    result = eval(c.linkA);
                    return NORMAL;
            }
        } catch (ScriptError e) {
            throw e;
        } catch (RuntimeException e) {
            if (e == CANCELLED) {
                throw e;
            }
            throw new ScriptError(c, e);
        }
    }

    private void declare(String name, ScriptValue value) {
        ScriptValue old = (ScriptValue) vars.get(name);
        boolean global = vars == instance.vars;
        // At top level a redeclaration reuses the variable. In a function only its own locals are
        // reused; a name it got from outside is replaced by a new local, so the outer variable
        // keeps its value.
        if (old != null && (old.local || global)) {
            if (value != null) {
                old.copyFrom(value);
            }
        } else {
            old = new ScriptValue(value != null ? value : ScriptValue.UNDEFINED);
            old.local = !global;
            vars.put(name, old);
        }
    }

    private void define(Cell c) {
        int count = 0;
        for (Cell p = c.linkA; p != null; p = p.linkB) {
            count++;
        }
        String[] params = new String[count];
        count = 0;
        for (Cell p = c.linkA; p != null; p = p.linkB) {
            params[count++] = p.linkA.attr.toString();
        }
        // A top-level function gets the engine as its outer frame, any other the frame it is
        // defined in. Function names are global: a later definition of the same name replaces the
        // earlier one, even from inside a function.
        ScriptEngine outer = vars == instance.vars ? instance : this;
        functions.put(c.attr.toString(), new ScriptFunction(outer, c.attr.toString(), params, c.linkB));
    }

    private ScriptValue lookup(String name) {
        ScriptValue v = (ScriptValue) vars.get(name);
        // Names not in the frame are looked up among the globals.
        if (v == null && vars != instance.vars) {
            v = (ScriptValue) instance.vars.get(name);
        }
        return v;
    }

    /** True when c is the name n and no variable has that name. */
    private boolean isObject(Cell c, String n) {
        // A variable of the same name hides the object, so "var ui" makes ui.x a member access on
        // that variable.
        return c.op == NAME && (n == null || n.equals(c.attr.toString())) && lookup(c.attr.toString()) == null;
    }

    private ScriptValue eval(Cell c) {
        ScriptValue v;
        switch (c.op) {
            case CONST:
                return c.attr;
            case NAME:
                // An undefined name is an error, except ui, which is the current page.
                if ((v = lookup(c.attr.toString())) == null) {
                    if (!"ui".equals(c.attr.toString())) {
                        throw new RuntimeException("'" + c.attr + "' is not defined");
                    }
                    v = new ScriptValue(PageCanvas.getInstance().page);
                }
                return v;
            case THIS:
                return self instanceof Element ? new ScriptValue((Element) self) : ScriptValue.UNDEFINED;
            case MEMBER:
                if (isObject(c.linkA, "ui")) {
                    Element e = PageCanvas.getInstance().findByName(c.attr.toString());
                    // An element not on the page gives undefined, not an error.
                    return e != null ? new ScriptValue(e) : ScriptValue.UNDEFINED;
                }
                v = eval(c.linkA).getMember(c.attr.toString());
                return v != null ? v : ScriptValue.UNDEFINED;
            case INDEX:
                v = eval(c.linkA).getElement(eval(c.linkB));
                return v != null ? v : ScriptValue.UNDEFINED;
            case CALL:
                return call(c.attr.toString(), arguments(c.linkA));
            case METHOD:
                // Only a name that is no variable is sent on as a command to navigator, dialog, a
                // handler and so on.
                if (isObject(c.linkA, null)) {
                    return command(c.linkA.attr.toString(), c.attr.toString(), arguments(c.linkB));
                }
                v = eval(c.linkA).callMethod(c.attr.toString(), arguments(c.linkB));
                return v != null ? v : ScriptValue.UNDEFINED;
            case NEW:
                // The arguments of "new Array(...)" are dropped; the array always starts empty.
                if ("Array".equals(c.attr.toString())) {
                    return ScriptValue.newArray(0);
                }
                Element created = PageLoader.createElementByName(c.attr.toString());
                if (created == null) {
                    throw new RuntimeException("Unknown type '" + c.attr + "'");
                }
                return new ScriptValue(created);
            case ARRAY:
                v = ScriptValue.newArray(0);
                int index = 0;
                for (Cell e = c.linkA; e != null; e = e.linkB) {
                    v.setElement(new ScriptValue(index++), new ScriptValue(eval(e.linkA)));
                }
                return v;
            case ASSIGN:
                v = eval(c.linkB);
                store(c.linkA, v);
                // Returns the value itself, so "a = b = 1" sets both.
                return v;
            case AND:
                v = eval(c.linkA);
                // && and || short-circuit and give one of their operands, not a boolean: "0 ||
                // 'x'" gives "x".
                return v.toBoolean() ? eval(c.linkB) : v;
            case OR:
                v = eval(c.linkA);
                return v.toBoolean() ? v : eval(c.linkB);
            case NOT:
                return eval(c.linkA).toBoolean() ? ScriptValue.FALSE : ScriptValue.TRUE;
            case NEG:
                int n = eval(c.linkA).toInt();
                return new ScriptValue(n == 2147483645 ? n : -n);
            case PLUS:
                return new ScriptValue(eval(c.linkA).toInt());
            case BITNOT:
                return new ScriptValue(~eval(c.linkA).toInt());
            case COND:
                return eval(eval(c.linkA).toBoolean() ? c.linkB : c.linkC);
            case PREINC:
            case PREDEC:
            case POSTINC:
            case POSTDEC:
                // With x at 5, x++ gives 5 and ++x gives 6; either way x becomes 6.
                int old = eval(c.linkA).toInt();
                v = new ScriptValue(c.op == PREINC || c.op == POSTINC ? old + 1 : old - 1);
                store(c.linkA, v);
                return c.op == PREINC || c.op == PREDEC ? v : new ScriptValue(old);
            case 53:
            case NE:
                return eval(c.linkA).looselyEquals(eval(c.linkB), c.op) ? ScriptValue.TRUE : ScriptValue.FALSE;
            case 51:
            case 52:
            case 54:
            case 55:
                return eval(c.linkA).compare(eval(c.linkB), c.op);
            default:
                v = eval(c.linkA).applyBinaryOp(eval(c.linkB), c.op);
                // Codes below 73, and 75 for "^=", are compound assignments and store their result
                // back; the plain operators 73 to 85 do not.
                if (c.op < 73 || c.op == 75) {
                    store(c.linkA, v);
                }
                return v;
        }
    }

    private void store(Cell target, ScriptValue v) {
        if (target.op == NAME) {
            ScriptValue old = lookup(target.attr.toString());
            // copyFrom changes the variable in place, so every table holding that object sees the
            // new value.
            if (old != null) {
                old.copyFrom(v);
            } else {
                // Assigning a name that no variable has creates a global, even from inside a
                // function.
                instance.vars.put(target.attr.toString(), new ScriptValue(v));
            }
        } else if (target.op == INDEX) {
            eval(target.linkA).setElement(eval(target.linkB), new ScriptValue(v));
        } else {
            ScriptValue o = eval(target.linkA);
            // Only elements take members; "Cannot set" for anything else.
            if (!(o.value instanceof Element)) {
                throw new RuntimeException("Cannot set '" + target.attr + "'");
            }
            ((Element) o.value).setAttribute(target.attr.toString(), new ScriptValue(v));
        }
    }

    private ScriptValue[] arguments(Cell list) {
        int count = 0;
        for (Cell c = list; c != null; c = c.linkB) {
            count++;
        }
        ScriptValue[] args = new ScriptValue[count];
        count = 0;
        for (Cell c = list; c != null; c = c.linkB) {
            args[count++] = new ScriptValue(eval(c.linkA));
        }
        return args;
    }

    /** Calls a function of the scripts, or else one of the built-in ones. */
    private ScriptValue call(String name, ScriptValue[] args) {
        ScriptFunction f = (ScriptFunction) functions.get(name);
        if (f != null) {
            // The called frame keeps this and the run of its caller, so cancelAll also stops the
            // function. A script function hides a built-in one of the same name.
            ScriptEngine frame = new ScriptEngine(f.bindArgs(null, args), self, run);
            return frame.exec(f.body) == RETURNED ? frame.result : ScriptValue.UNDEFINED;
        }
        // Without arguments the built-ins get null; only matchpattern checks its count.
        String s = args.length > 0 ? args[0].toString() : null;
        if ("escape".equals(name)) {
            return new ScriptValue(StringEncoder.escape(s));
        } else if ("encodeurl".equals(name)) {
            return new ScriptValue(StringEncoder.encodeUrl(s));
        } else if ("decodeurl".equals(name)) {
            return new ScriptValue(StringEncoder.decodeUrlStatic(s));
        } else if ("encodexml".equals(name)) {
            return new ScriptValue(StringEncoder.encodeXml(s));
        } else if ("decodexml".equals(name)) {
            return new ScriptValue(StringEncoder.decodeXml(s));
        } else if ("matchpattern".equals(name)) {
            check(args, 2, 2);
            return new ScriptValue(StringEncoder.matchPattern(s, args[1].toString()));
        }
        throw new RuntimeException("Unknown function '" + name + "'");
    }

    /** <code>target.name(args)</code> on a name that is no variable. */
    private ScriptValue command(String target, String name, ScriptValue[] args) {
        AppController app = instance.controller;
        if ("ui".equals(target)) {
            ScriptValue v = new ScriptValue(PageCanvas.getInstance().page).callMethod(name, args);
            return v != null ? v : ScriptValue.UNDEFINED;
        } else if (app == null) {
            // Without a controller only ui works; every other object name is undefined.
            throw new RuntimeException("'" + target + "' is not defined");
        } else if ("dialog".equals(target)) {
            if ("alert".equals(name)) {
                check(args, 1, 2);
                DialogHelper.getInstance().showAlert(args[0].toString(), args.length > 1 ? args[1].toString() : "", app);
                return ScriptValue.UNDEFINED;
            }
            return DialogHelper.showDialog(name, args, app);
        }
        ScriptCommand cmd = new ScriptCommand(target, name, args);
        // Receivers that know the method overwrite it; those that leave it null mark the method as
        // unknown.
        cmd.result = ScriptValue.UNDEFINED;
        if ("navigator".equals(target) || "contentserver".equals(target)) {
            app.handleCommand(cmd);
        } else {
            CommandHandler handler = app.getHandler(target);
            if (handler != null) {
                handler.execute(cmd, app);
            } else {
                cmd.result = null;
            }
        }
        // An unknown method is sent to the controller as an event and gives undefined; the script
        // goes on.
        if (cmd.result == null) {
            app.onEvent(null, (byte) 123, new TaggedString(target, target + "." + name, 2048));
            return ScriptValue.UNDEFINED;
        }
        return cmd.result;
    }

    // ---- reading ----

    private void error(String message) {
        throw new RuntimeException("line " + tokLine + ": " + message);
    }

    private static boolean isLetter(char c) {
        // Every character above 127 counts as a letter, so non-ASCII names are read as names.
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' || c == '$' || c > 127;
    }

    private void next() {
        prevLine = tokLine;
        int length = src.length();
        for (;;) {
            if (pos >= length) {
                tok = T_EOF;
                text = "";
                tokLine = line;
                return;
            }
            char c = src.charAt(pos);
            // The newline is left to the whitespace branch, which counts it.
            if (c == '/' && src.startsWith("//", pos)) {
                while (pos < length && src.charAt(pos) != '\n') {
                    pos++;
                }
            } else if (c == '/' && src.startsWith("/*", pos)) {
                int end = src.indexOf("*/", pos + 2);
                if (end < 0) {
                    tokLine = line;
                    error("comment not closed");
                }
                // Line breaks inside the comment are counted so later errors give the right line.
                for (; pos < end + 2; pos++) {
                    if (src.charAt(pos) == '\n') {
                        line++;
                    }
                }
            } else if (c <= ' ') {
                if (c == '\n') {
                    line++;
                }
                pos++;
            } else {
                break;
            }
        }
        tokLine = line;
        char c = src.charAt(pos);
        int start = pos;
        if (isLetter(c)) {
            while (pos < length && (isLetter(src.charAt(pos)) || Character.isDigit(src.charAt(pos)))) {
                pos++;
            }
            tok = T_NAME;
            text = src.substring(start, pos);
        } else if (Character.isDigit(c)) {
            int radix = 10;
            if (src.startsWith("0x", pos) || src.startsWith("0X", pos)) {
                radix = 16;
                pos += 2;
                start = pos;
            }
            // "0x" without digits leaves the text empty; parseLong then fails with "bad number".
            while (pos < length && Character.digit(src.charAt(pos), radix) >= 0) {
                pos++;
            }
            tok = T_NUMBER;
            text = src.substring(start, pos);
            try {
                long value = Long.parseLong(text, radix);
                // Hex may use the whole 32 bits, decimal only up to Integer.MAX_VALUE. 0xFFFFFFFF
                // becomes -1 at the cast, 0x80000000 becomes -2147483648; 2147483648 in decimal is
                // an error.
                if (value > (radix == 16 ? 0xFFFFFFFFL : Integer.MAX_VALUE)) {
                    error("number too large: " + text);
                }
                number = (int) value;
            } catch (NumberFormatException e) {
                error("bad number");
            }
        } else if (c == '"' || c == '\'') {
            StringBuffer buf = new StringBuffer();
            pos++;
            for (;;) {
                if (pos >= length) {
                    error("string not closed");
                }
                char d = src.charAt(pos++);
                if (d == c) {
                    break;
                } else if (d == '\n') {
                    line++;
                } else if (d == '\\' && pos < length) {
                    d = src.charAt(pos++);
                    if (d == 'n') {
                        d = '\n';
                    } else if (d == 'r') {
                        d = '\r';
                    } else if (d == 't') {
                        d = '\t';
                    } else if (d == 'b') {
                        d = '\b';
                    } else if (d == 'f') {
                        d = '\f';
                    } else if (d == 'u') {
                        try {
                            d = (char) Integer.parseInt(src.substring(pos, pos + 4), 16);
                        } catch (RuntimeException e) {
                            error("bad \\u escape");
                        }
                        pos += 4;
                    }
                }
                buf.append(d);
            }
            tok = T_STRING;
            text = buf.toString();
        } else {
            tok = T_OP;
            for (int i = 0; i < PUNCTUATORS.length; i++) {
                if (src.startsWith(PUNCTUATORS[i], pos)) {
                    text = PUNCTUATORS[i];
                    pos += text.length();
                    return;
                }
            }
            if ("{}()[];,.?:=<>+-*/%&|^!~".indexOf(c) < 0) {
                error("unexpected character '" + c + "'");
            }
            text = String.valueOf(c);
            pos++;
        }
    }

    private boolean is(String s) {
        return (tok == T_OP || tok == T_NAME) && text.equals(s);
    }

    private boolean accept(String s) {
        if (is(s)) {
            next();
            return true;
        }
        return false;
    }

    private void expect(String s) {
        if (!accept(s)) {
            error("'" + s + "' expected" + (tok == T_EOF ? " at the end" : " before '" + text + "'"));
        }
    }

    private String name() {
        if (tok != T_NAME || KEYWORDS.indexOf(" " + text + " ") >= 0) {
            error("name expected" + (tok == T_EOF ? " at the end" : " before '" + text + "'"));
        }
        String n = text;
        next();
        return n;
    }

    /** Ends a statement: a ';', or a '}', the end or a new line after it. */
    private void end() {
        // As in JavaScript, a line break, a closing brace or the end may stand in for the
        // semicolon; "a = 1 b = 2" on one line is an error.
        if (!accept(";") && !is("}") && tok != T_EOF && tokLine == prevLine) {
            error("';' expected before '" + text + "'");
        }
    }

    private static Cell named(Cell c, String name) {
        c.attr = new ScriptValue(name);
        return c;
    }

    /** Appends item to the list whose last link is last; returns the new last link. */
    private static Cell append(Cell last, Cell item) {
        Cell link = new Cell(SEQ, item.line, item);
        if (last != null) {
            last.linkB = link;
        }
        return link;
    }

    private Cell statements(String end) {
        Cell first = null;
        Cell last = null;
        // With end null the list runs to the end of the source; otherwise it stops at end and the
        // caller consumes it. Empty statements are left out, so an empty list is null.
        while (end == null ? tok != T_EOF : !is(end)) {
            if (tok == T_EOF) {
                error("'" + end + "' expected at the end");
            }
            Cell s = statement();
            if (s != null) {
                last = append(last, s);
                if (first == null) {
                    first = last;
                }
            }
        }
        return first;
    }

    private Cell statement() {
        int at = tokLine;
        Cell c;
        if (accept(";")) {
            return null;
        } else if (accept("{")) {
            c = statements("}");
            expect("}");
            return c;
        } else if (accept("var")) {
            c = variables(at);
            end();
            return c;
        } else if (accept("function")) {
            String n = name();
            expect("(");
            Cell first = null;
            Cell last = null;
            if (!is(")")) {
                do {
                    last = append(last, named(new Cell(NAME, tokLine), name()));
                    if (first == null) {
                        first = last;
                    }
                } while (accept(","));
            }
            expect(")");
            expect("{");
            c = new Cell(FUNCTION, at, first, statements("}"));
            expect("}");
            return named(c, n);
        } else if (accept("if")) {
            expect("(");
            Cell condition = expression();
            expect(")");
            Cell then = statement();
            // else belongs to the nearest if, since the inner statement() takes it first.
            return new Cell(IF, at, condition, then, accept("else") ? statement() : null);
        } else if (accept("while")) {
            expect("(");
            Cell condition = expression();
            expect(")");
            return new Cell(WHILE, at, condition, statement());
        } else if (accept("for")) {
            expect("(");
            // A var in the init gives a chain of VAR cells; exec runs it like a block.
            Cell init = is(";") ? null : accept("var") ? variables(at) : new Cell(EXPR, at, expression());
            expect(";");
            Cell condition = is(";") ? null : expression();
            expect(";");
            Cell step = is(")") ? null : expression();
            expect(")");
            return new Cell(FOR, at, init, condition, step, statement());
        } else if (accept("break")) {
            c = new Cell(BREAK, at);
        } else if (accept("continue")) {
            c = new Cell(CONTINUE, at);
        } else if (accept("return")) {
            // return takes a value only on its own line; "return" then a line break returns
            // undefined.
            c = new Cell(RETURN, at, is(";") || is("}") || tok == T_EOF || tokLine != at ? null : expression());
        } else {
            c = new Cell(EXPR, at, expression());
        }
        end();
        return c;
    }

    private Cell variables(int at) {
        Cell first = null;
        Cell last = null;
        do {
            String n = name();
            last = append(last, named(new Cell(VAR, at, accept("=") ? expression() : null), n));
            if (first == null) {
                first = last;
            }
        } while (accept(","));
        return first;
    }

    private Cell expression() {
        int at = tokLine;
        Cell left = binary(1);
        if (is("?")) {
            next();
            Cell then = expression();
            expect(":");
            return new Cell(COND, at, left, then, expression());
        }
        // The right side is a whole expression, so assignment groups to the right: "a = b += 1" is
        // "a = (b += 1)".
        for (int i = 0; tok == T_OP && i < ASSIGNING.length; i++) {
            if (text.equals(ASSIGNING[i])) {
                assignable(left);
                next();
                return new Cell(ASSIGN_CODE[i], at, left, expression());
            }
        }
        return left;
    }

    private Cell assignable(Cell c) {
        if (c.op != NAME && c.op != MEMBER && c.op != INDEX) {
            error("cannot assign to this");
        }
        return c;
    }

    private Cell binary(int level) {
        Cell left = unary();
        for (;;) {
            // A token text is whole, so at most one entry matches; the search order does not
            // matter.
            int i = BINARY.length - 1;
            while (i >= 0 && !(tok == T_OP && text.equals(BINARY[i]))) {
                i--;
            }
            if (i < 0 || LEVEL[i] < level) {
                return left;
            }
            int at = tokLine;
            next();
            // The right side is read one level higher, so equal levels group to the left: "8 - 4 -
            // 2" is (8 - 4) - 2 = 2.
            left = new Cell(BINARY_CODE[i], at, left, binary(LEVEL[i] + 1));
        }
    }

    private Cell unary() {
        int at = tokLine;
        if (accept("!")) {
            return new Cell(NOT, at, unary());
        } else if (accept("-")) {
            return new Cell(NEG, at, unary());
        } else if (accept("+")) {
            return new Cell(PLUS, at, unary());
        } else if (accept("~")) {
            return new Cell(BITNOT, at, unary());
        } else if (accept("++")) {
            return new Cell(PREINC, at, assignable(unary()));
        } else if (accept("--")) {
            return new Cell(PREDEC, at, assignable(unary()));
        }
        Cell c = postfix();
        // A ++ or -- on the next line is not postfix; "a\n++b" reads as two statements.
        if ((is("++") || is("--")) && tokLine == prevLine) {
            c = new Cell(is("++") ? POSTINC : POSTDEC, at, assignable(c));
            next();
        }
        return c;
    }

    private Cell postfix() {
        Cell c = primary();
        for (;;) {
            int at = tokLine;
            if (accept(".")) {
                String n = name();
                // A name followed by "(" is a method call, otherwise a member.
                c = named(is("(") ? new Cell(METHOD, at, c, arguments("(", ")")) : new Cell(MEMBER, at, c), n);
            } else if (accept("[")) {
                c = new Cell(INDEX, at, c, expression());
                expect("]");
            } else {
                return c;
            }
        }
    }

    private Cell arguments(String open, String close) {
        expect(open);
        Cell first = null;
        Cell last = null;
        if (!is(close)) {
            do {
                last = append(last, expression());
                if (first == null) {
                    first = last;
                }
            } while (accept(","));
        }
        expect(close);
        return first;
    }

    private Cell primary() {
        int at = tokLine;
        Cell c;
        if (tok == T_NUMBER || tok == T_STRING) {
            c = new Cell(CONST, at);
            c.attr = tok == T_NUMBER ? new ScriptValue(number) : new ScriptValue(text);
            next();
            return c;
        } else if (accept("(")) {
            c = expression();
            expect(")");
            return c;
        } else if (is("[")) {
            return new Cell(ARRAY, at, arguments("[", "]"));
        } else if (is("true") || is("false") || is("null") || is("undefined")) {
            c = new Cell(CONST, at);
            // null and undefined are the same value here.
            c.attr = is("true") ? ScriptValue.TRUE : is("false") ? ScriptValue.FALSE : ScriptValue.UNDEFINED;
            next();
            return c;
        } else if (accept("this")) {
            return new Cell(THIS, at);
        } else if (accept("new")) {
            c = named(new Cell(NEW, at), name());
            if (is("(")) {
                // Constructor arguments are read for the syntax, then dropped.
                arguments("(", ")");
            }
            return c;
        }
        String n = name();
        // A name followed by "(" is a call of a function, otherwise a variable.
        return named(is("(") ? new Cell(CALL, at, arguments("(", ")")) : new Cell(NAME, at), n);
    }
}
