/*
 * Stand-in for the host class kd.bos.kscript.runtime.Interpreter: runs parsed kscript statements over a
 * map of variables. Plain calls f(a, b) go to the function providers in list order: the first public
 * method named f that takes the arguments (varargs allowed) is called. Member calls a.m(b) and member
 * reads a.b use the Java object's public methods (getter, or get(String) for maps and data objects);
 * a dotted name such as org.number is first looked up whole among the variables. Numbers follow Java:
 * whole numbers stay Integer/Long, others are BigDecimal; "/" gives BigDecimal. == compares numbers by
 * value and dates by time; && and || give Boolean. A switch case does not fall through.
 */
package kd.bos.kscript.runtime;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.kscript.dom.expr.ArrayIndexerExpr;
import kd.bos.kscript.dom.expr.BinaryOpExpr;
import kd.bos.kscript.dom.expr.CodeExpr;
import kd.bos.kscript.dom.expr.ConditionExpr;
import kd.bos.kscript.dom.expr.IdentifierExpr;
import kd.bos.kscript.dom.expr.LambdaExpr;
import kd.bos.kscript.dom.expr.MethodInvokeExpr;
import kd.bos.kscript.dom.expr.ObjectCreateExpr;
import kd.bos.kscript.dom.expr.PrimitiveExpr;
import kd.bos.kscript.dom.expr.PropertyExpr;
import kd.bos.kscript.dom.expr.UnaryExpr;
import kd.bos.kscript.dom.stmt.BlockStmt;
import kd.bos.kscript.dom.stmt.BreakStmt;
import kd.bos.kscript.dom.stmt.CaseItem;
import kd.bos.kscript.dom.stmt.CodeStmt;
import kd.bos.kscript.dom.stmt.DoStmt;
import kd.bos.kscript.dom.stmt.ExprListStmt;
import kd.bos.kscript.dom.stmt.ExprStmt;
import kd.bos.kscript.dom.stmt.ForStmt;
import kd.bos.kscript.dom.stmt.IfStmt;
import kd.bos.kscript.dom.stmt.ReturnStmt;
import kd.bos.kscript.dom.stmt.SwitchStmt;
import kd.bos.kscript.dom.stmt.VarDeclItem;
import kd.bos.kscript.dom.stmt.VarDeclStmt;
import kd.bos.kscript.dom.stmt.WhileStmt;

public class Interpreter {

    private static final Object BREAK = new Object();
    private static final Object CONTINUE = new Object();
    private static final Object NO = new Object();

    /** Objects whose public methods are the script's functions, asked in order. */
    public List<Object> funcProviderList = new ArrayList<>();
    /** Set by callers that run scripts in back-end jobs; this stand-in runs the same either way. */
    private boolean forBot;

    public void addFunctionProvider(Object provider) {
        funcProviderList.add(provider);
    }

    public void setForBot(boolean forBot) {
        this.forBot = forBot;
    }

    /**
     * Runs the statements with ctx's entries as variables; assignments stay inside the run. Returns the
     * value of a return statement, else that of the last expression statement run.
     */
    public Object execute(List<CodeStmt> stmtList, Map<String, ?> ctx) {
        Scope scope = new Scope(null, ctx);
        Object signal = exec(stmtList, scope);
        return signal instanceof Return ? ((Return) signal).value : scope.last;
    }

    private static final class Scope {
        final Scope parent;
        final Map<String, ?> ctx;
        final Map<String, Object> vars = new HashMap<>();
        Object last;

        Scope(Scope parent, Map<String, ?> ctx) {
            this.parent = parent;
            this.ctx = ctx;
        }

        Scope find(String name) {
            for (Scope s = this; s != null; s = s.parent) {
                if (s.vars.containsKey(name) || s.ctx != null && s.ctx.containsKey(name)) {
                    return s;
                }
            }
            return null;
        }

        Object get(String name) {
            Scope s = find(name);
            if (s == null) {
                throw new IllegalArgumentException("Variable '" + name + "' is not defined");
            }
            return s.vars.containsKey(name) ? s.vars.get(name) : s.ctx.get(name);
        }

        void set(String name, Object value) {
            Scope s = find(name);
            while (s == null || s.parent != null && !s.vars.containsKey(name)) {
                s = s == null ? this : s.parent;
            }
            s.vars.put(name, value);
        }
    }

    private static final class Return {
        final Object value;

        Return(Object value) {
            this.value = value;
        }
    }

    /** A script lambda; as a Function it takes one argument. */
    private final class Lambda implements Function<Object, Object> {
        final LambdaExpr expr;
        final Scope scope;

        Lambda(LambdaExpr expr, Scope scope) {
            this.expr = expr;
            this.scope = scope;
        }

        Object call(List<Object> args) {
            Scope s = new Scope(scope, null);
            for (int i = 0; i < expr.paramList.size(); i++) {
                s.vars.put(expr.paramList.get(i).toString(), i < args.size() ? args.get(i) : null);
            }
            return eval(expr.expr, s);
        }

        @Override
        public Object apply(Object arg) {
            List<Object> args = new ArrayList<>();
            args.add(arg);
            return call(args);
        }
    }

    private Object exec(List<CodeStmt> list, Scope s) {
        for (CodeStmt stmt : list) {
            Object signal = exec(stmt, s);
            if (signal != null) {
                return signal;
            }
        }
        return null;
    }

    private Object exec(CodeStmt stmt, Scope s) {
        if (stmt instanceof ExprStmt) {
            s.last = eval(((ExprStmt) stmt).expr, s);
        } else if (stmt instanceof ExprListStmt) {
            for (CodeExpr e : ((ExprListStmt) stmt).exprList) {
                s.last = eval(e, s);
            }
        } else if (stmt instanceof VarDeclStmt) {
            for (VarDeclItem item : ((VarDeclStmt) stmt).varDeclList) {
                s.vars.put(item.name, item.initExpr == null ? null : eval(item.initExpr, s));
            }
        } else if (stmt instanceof BlockStmt) {
            return exec(((BlockStmt) stmt).stmtList, s);
        } else if (stmt instanceof IfStmt) {
            IfStmt st = (IfStmt) stmt;
            if (truthy(eval(st.testExpr, s))) {
                return exec(st.trueStmtList, s);
            }
            if (st.elseIfList != null) {
                for (CodeStmt elseIf : st.elseIfList) {
                    if (truthy(eval(((IfStmt) elseIf).testExpr, s))) {
                        return exec(((IfStmt) elseIf).trueStmtList, s);
                    }
                }
            }
            return st.elseStmtList == null ? null : exec(st.elseStmtList, s);
        } else if (stmt instanceof WhileStmt) {
            WhileStmt st = (WhileStmt) stmt;
            while (truthy(eval(st.testExpr, s))) {
                Object signal = exec(st.stmtList, s);
                if (signal == BREAK || signal instanceof Return) {
                    return signal == BREAK ? null : signal;
                }
            }
        } else if (stmt instanceof DoStmt) {
            DoStmt st = (DoStmt) stmt;
            do {
                Object signal = exec(st.stmtList, s);
                if (signal == BREAK || signal instanceof Return) {
                    return signal == BREAK ? null : signal;
                }
            } while (truthy(eval(st.testExpr, s)));
        } else if (stmt instanceof ForStmt) {
            ForStmt st = (ForStmt) stmt;
            if (st.initStmt != null) {
                exec(st.initStmt, s);
            }
            while (st.testExpr == null || truthy(eval(st.testExpr, s))) {
                Object signal = exec(st.stmtList, s);
                if (signal == BREAK || signal instanceof Return) {
                    return signal == BREAK ? null : signal;
                }
                if (st.incrementStmt != null) {
                    exec(st.incrementStmt, s);
                }
            }
        } else if (stmt instanceof SwitchStmt) {
            SwitchStmt st = (SwitchStmt) stmt;
            Object value = eval(st.testExpr, s);
            CaseItem hit = st.defaultCaseItem;
            for (CaseItem item : st.caseItemList) {
                if (looseEquals(value, eval(item.valueExpr, s))) {
                    hit = item;
                    break;
                }
            }
            Object signal = hit == null ? null : exec(hit.stmtList, s);
            return signal == BREAK ? null : signal;
        } else if (stmt instanceof ReturnStmt) {
            CodeExpr e = ((ReturnStmt) stmt).expr;
            return new Return(e == null ? null : eval(e, s));
        } else if (stmt instanceof BreakStmt) {
            return ((BreakStmt) stmt).isContinue ? CONTINUE : BREAK;
        }
        return null;
    }

    private Object eval(CodeExpr e, Scope s) {
        if (e instanceof PrimitiveExpr) {
            return ((PrimitiveExpr) e).value;
        } else if (e instanceof IdentifierExpr) {
            return s.get(((IdentifierExpr) e).value);
        } else if (e instanceof PropertyExpr) {
            PropertyExpr p = (PropertyExpr) e;
            String path = dottedPath(p);
            if (path != null && s.find(path) != null) {
                return s.get(path);
            }
            return member(eval(p.owner, s), p.name);
        } else if (e instanceof MethodInvokeExpr) {
            MethodInvokeExpr m = (MethodInvokeExpr) e;
            List<Object> args = new ArrayList<>();
            for (CodeExpr arg : m.paramList) {
                args.add(eval(arg, s));
            }
            if (m.owner != null) {
                Object target = eval(m.owner, s);
                if (target == null) {
                    throw new IllegalArgumentException("Cannot call " + m.methodName + " on null: " + m.owner);
                }
                return invoke(target, target.getClass(), m.methodName, args);
            }
            if (s.find(m.methodName) != null && s.get(m.methodName) instanceof Lambda) {
                return ((Lambda) s.get(m.methodName)).call(args);
            }
            for (Object provider : funcProviderList) {
                Object result = invoke(provider, provider.getClass(), m.methodName, args);
                if (result != NO) {
                    return result;
                }
            }
            throw new IllegalArgumentException("Function '" + m.methodName + "' with " + args.size() + " argument(s) is not defined");
        } else if (e instanceof ArrayIndexerExpr) {
            ArrayIndexerExpr a = (ArrayIndexerExpr) e;
            Object target = eval(a.targetObjExpr, s);
            Object index = eval(a.indexExpr, s);
            if (target instanceof Map) {
                return ((Map<?, ?>) target).get(index);
            }
            int i = ((Number) index).intValue();
            return target instanceof List ? ((List<?>) target).get(i)
                : target instanceof String ? String.valueOf(((String) target).charAt(i)) : Array.get(target, i);
        } else if (e instanceof BinaryOpExpr) {
            BinaryOpExpr b = (BinaryOpExpr) e;
            switch (b.op) {
                case "&&":
                    return truthy(eval(b.left, s)) && truthy(eval(b.right, s));
                case "||":
                    return truthy(eval(b.left, s)) || truthy(eval(b.right, s));
                case "=":
                    return assign(b.left, eval(b.right, s), s);
                case "+=": case "-=": case "*=": case "/=":
                    return assign(b.left, binary(b.op.substring(0, 1), eval(b.left, s), eval(b.right, s)), s);
                default:
                    return binary(b.op, eval(b.left, s), eval(b.right, s));
            }
        } else if (e instanceof UnaryExpr) {
            UnaryExpr u = (UnaryExpr) e;
            Object value = eval(u.expr, s);
            switch (u.op) {
                case "!":
                    return !truthy(value);
                case "-":
                    return binary("-", 0, value);
                case "+":
                    return binary("+", 0, value);
                default:
                    Object changed = binary(u.op.substring(1), value, 1);
                    assign(u.expr, changed, s);
                    return u.postfix ? value : changed;
            }
        } else if (e instanceof ConditionExpr) {
            ConditionExpr c = (ConditionExpr) e;
            return truthy(eval(c.testExpr, s)) ? eval(c.trueExpr, s) : eval(c.falseExpr, s);
        } else if (e instanceof LambdaExpr) {
            return new Lambda((LambdaExpr) e, s);
        } else if (e instanceof ObjectCreateExpr) {
            return create((ObjectCreateExpr) e, s);
        }
        throw new IllegalArgumentException("Cannot evaluate " + e);
    }

    /** "a.b.c" when the chain is made of names only, else null. */
    private static String dottedPath(CodeExpr e) {
        if (e instanceof IdentifierExpr) {
            return ((IdentifierExpr) e).value;
        }
        String owner = e instanceof PropertyExpr ? dottedPath(((PropertyExpr) e).owner) : null;
        return owner == null ? null : owner + "." + ((PropertyExpr) e).name;
    }

    @SuppressWarnings("unchecked")
    private Object assign(CodeExpr target, Object value, Scope s) {
        if (target instanceof IdentifierExpr) {
            s.set(((IdentifierExpr) target).value, value);
        } else if (target instanceof ArrayIndexerExpr) {
            ArrayIndexerExpr a = (ArrayIndexerExpr) target;
            Object obj = eval(a.targetObjExpr, s);
            Object index = eval(a.indexExpr, s);
            if (obj instanceof Map) {
                ((Map<Object, Object>) obj).put(index, value);
            } else if (obj instanceof List) {
                ((List<Object>) obj).set(((Number) index).intValue(), value);
            } else {
                Array.set(obj, ((Number) index).intValue(), value);
            }
        } else if (target instanceof PropertyExpr) {
            PropertyExpr p = (PropertyExpr) target;
            Object obj = eval(p.owner, s);
            List<Object> args = new ArrayList<>();
            if (obj instanceof Map) {
                ((Map<Object, Object>) obj).put(p.name, value);
            } else {
                args.add(value);
                if (invoke(obj, obj.getClass(), "set" + capital(p.name), args) == NO) {
                    args.add(0, p.name);
                    if (invoke(obj, obj.getClass(), "set", args) == NO) {
                        throw new IllegalArgumentException("Cannot set " + p.name + " on " + obj.getClass().getName());
                    }
                }
            }
        } else {
            throw new IllegalArgumentException("Cannot assign to " + target);
        }
        return value;
    }

    private static String capital(String name) {
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /** Reads a member: map entry, array length, getter, then get(name). */
    private Object member(Object target, String name) {
        if (target == null) {
            throw new IllegalArgumentException("Cannot read '" + name + "' of null");
        }
        if (target instanceof Map) {
            return ((Map<?, ?>) target).get(name);
        }
        if (target.getClass().isArray() && "length".equals(name)) {
            return Array.getLength(target);
        }
        List<Object> args = new ArrayList<>();
        for (String getter : new String[] {"get" + capital(name), "is" + capital(name), name}) {
            Object value = invoke(target, target.getClass(), getter, args);
            if (value != NO) {
                return value;
            }
        }
        args.add(name);
        Object value = invoke(target, target.getClass(), "get", args);
        if (value == NO) {
            throw new IllegalArgumentException("No member '" + name + "' on " + target.getClass().getName());
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private Object create(ObjectCreateExpr e, Scope s) {
        Class<?> type = null;
        String[] prefixes = e.typeName.contains(".") ? new String[] {""} : new String[] {"java.lang.", "java.util.", "java.math."};
        for (String prefix : prefixes) {
            try {
                type = Class.forName(prefix + e.typeName);
                break;
            } catch (ClassNotFoundException ignore) {
                // next package
            }
        }
        if (type == null) {
            throw new IllegalArgumentException("Class '" + e.typeName + "' is not found");
        }
        List<Object> args = new ArrayList<>();
        for (CodeExpr arg : e.paramList) {
            args.add(eval(arg, s));
        }
        Object obj = null;
        for (Constructor<?> c : type.getConstructors()) {
            Object[] fitted = fit(c, args);
            if (fitted != null) {
                obj = call(c, null, fitted);
                break;
            }
        }
        if (obj == null) {
            throw new IllegalArgumentException("No constructor of " + type.getName() + " takes " + args);
        }
        if (e.initExprList != null) {
            for (CodeExpr item : e.initExprList) {
                ((Collection<Object>) obj).add(eval(item, s));
            }
        }
        return obj;
    }

    /**
     * Calls the first public method of type (or its public supertypes) named name that takes args,
     * Object's own methods left out; NO when there is none.
     */
    private static Object invoke(Object target, Class<?> type, String name, List<Object> args) {
        if (Modifier.isPublic(type.getModifiers())) {
            for (Method m : type.getMethods()) {
                if (m.getName().equals(name) && m.getDeclaringClass() != Object.class) {
                    Object[] fitted = fit(m, args);
                    if (fitted != null) {
                        return call(m, target, fitted);
                    }
                }
            }
            return NO;
        }
        List<Class<?>> supers = new ArrayList<>(List.of(type.getInterfaces()));
        if (type.getSuperclass() != null) {
            supers.add(type.getSuperclass());
        }
        for (Class<?> sup : supers) {
            Object result = invoke(target, sup, name, args);
            if (result != NO) {
                return result;
            }
        }
        return NO;
    }

    private static Object call(Executable m, Object target, Object[] args) {
        try {
            return m instanceof Method ? ((Method) m).invoke(target, args) : ((Constructor<?>) m).newInstance(args);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** The arguments converted to the parameter types (varargs packed), or null when they do not fit. */
    private static Object[] fit(Executable m, List<Object> args) {
        Class<?>[] types = m.getParameterTypes();
        int fixed = m.isVarArgs() ? types.length - 1 : types.length;
        if (args.size() < fixed || !m.isVarArgs() && args.size() != fixed) {
            return null;
        }
        Object[] result = new Object[types.length];
        for (int i = 0; i < fixed; i++) {
            result[i] = coerce(args.get(i), types[i]);
            if (result[i] == NO) {
                return null;
            }
        }
        if (m.isVarArgs()) {
            Class<?> item = types[fixed].getComponentType();
            Object rest = Array.newInstance(item, args.size() - fixed);
            for (int i = fixed; i < args.size(); i++) {
                Object value = coerce(args.get(i), item);
                if (value == NO) {
                    return null;
                }
                Array.set(rest, i - fixed, value);
            }
            result[fixed] = rest;
        }
        return result;
    }

    private static Object coerce(Object value, Class<?> type) {
        if (value == null) {
            return type.isPrimitive() ? NO : null;
        }
        Class<?> boxed = type.isPrimitive() ? box(type) : type;
        if (boxed.isInstance(value)) {
            return value;
        }
        if (value instanceof Number && Number.class.isAssignableFrom(boxed)) {
            BigDecimal n = toBig((Number) value);
            if (boxed == Integer.class) return n.intValue();
            if (boxed == Long.class) return n.longValue();
            if (boxed == Double.class) return n.doubleValue();
            if (boxed == Float.class) return n.floatValue();
            if (boxed == Short.class) return n.shortValue();
            if (boxed == Byte.class) return n.byteValue();
            if (boxed == BigDecimal.class || boxed == Number.class) return n;
            if (boxed == BigInteger.class) return n.toBigInteger();
        }
        return NO;
    }

    private static Class<?> box(Class<?> primitive) {
        return Array.get(Array.newInstance(primitive, 1), 0).getClass();
    }

    private static BigDecimal toBig(Number n) {
        if (n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        if (n instanceof BigInteger) {
            return new BigDecimal((BigInteger) n);
        }
        return n instanceof Double || n instanceof Float ? BigDecimal.valueOf(n.doubleValue()) : BigDecimal.valueOf(n.longValue());
    }

    private static boolean integral(Object n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    private static Object binary(String op, Object l, Object r) {
        switch (op) {
            case "==": case "===":
                return looseEquals(l, r);
            case "!=": case "!==":
                return !looseEquals(l, r);
            case "<": case "<=": case ">": case ">=":
                Integer c = compare(l, r);
                return c != null && ("<".equals(op) ? c < 0 : "<=".equals(op) ? c <= 0 : ">".equals(op) ? c > 0 : c >= 0);
            default:
        }
        if ("+".equals(op) && (l instanceof String || r instanceof String)) {
            return String.valueOf(l) + r;
        }
        if (!(l instanceof Number) || !(r instanceof Number)) {
            throw new IllegalArgumentException("Operator " + op + " needs numbers: " + l + ", " + r);
        }
        if (integral(l) && integral(r) && !"/".equals(op)) {
            long a = ((Number) l).longValue();
            long b = ((Number) r).longValue();
            long v = "+".equals(op) ? Math.addExact(a, b) : "-".equals(op) ? Math.subtractExact(a, b)
                : "*".equals(op) ? Math.multiplyExact(a, b) : a % b;
            return !(l instanceof Long) && !(r instanceof Long) && v == (int) v ? (Object) (int) v : (Object) v;
        }
        BigDecimal a = toBig((Number) l);
        BigDecimal b = toBig((Number) r);
        switch (op) {
            case "+": return a.add(b);
            case "-": return a.subtract(b);
            case "*": return a.multiply(b);
            case "/": return a.divide(b, MathContext.DECIMAL128);
            case "%": return a.remainder(b);
            default: throw new IllegalArgumentException("Unknown operator " + op);
        }
    }

    /** Script truth: null, false, zero and "" are false. */
    public static boolean truthy(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toBig((Number) v).signum() != 0;
        }
        return v != null && !"".equals(v);
    }

    /** Script equality, also used by the function providers: numbers by value, dates by time. */
    public static boolean looseEquals(Object l, Object r) {
        if (l == null || r == null) {
            return l == r;
        }
        Integer c = compare(l, r);
        return c != null ? c == 0 : l.equals(r);
    }

    /** Order of two values, or null when they cannot be compared. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Integer compare(Object l, Object r) {
        l = norm(l);
        r = norm(r);
        if (l == null || r == null) {
            return null;
        }
        if (l instanceof Number && r instanceof String || l instanceof String && r instanceof Number) {
            try {
                return new BigDecimal(l.toString()).compareTo(new BigDecimal(r.toString()));
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        if (l instanceof Number && r instanceof Number) {
            return toBig((Number) l).compareTo(toBig((Number) r));
        }
        if (l instanceof Date && r instanceof Date) {
            return Long.compare(((Date) l).getTime(), ((Date) r).getTime());
        }
        if (l instanceof Comparable && l.getClass() == r.getClass()) {
            return ((Comparable) l).compareTo(r);
        }
        return null;
    }

    private static Object norm(Object v) {
        if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return java.sql.Date.valueOf((LocalDate) v);
        }
        return v instanceof Character ? v.toString() : v;
    }
}
