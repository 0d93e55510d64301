/*
 * Stand-in for the host class kd.bos.kscript.runtime.Interpreter: evaluates a parsed condition over a map of
 * variables. Plain calls f(a, b) go to the function providers in list order: the first public method named f
 * that takes the arguments (varargs allowed) is called. Member calls a.m(b) use the Java object's public
 * methods; a dotted name such as org.number is looked up whole among the variables. == compares numbers by
 * value and dates by time; && and || give Boolean.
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
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.kscript.dom.expr.BinaryOpExpr;
import kd.bos.kscript.dom.expr.CodeExpr;
import kd.bos.kscript.dom.expr.IdentifierExpr;
import kd.bos.kscript.dom.expr.MethodInvokeExpr;
import kd.bos.kscript.dom.expr.PrimitiveExpr;
import kd.bos.kscript.dom.expr.PropertyExpr;
import kd.bos.kscript.dom.expr.UnaryExpr;
import kd.bos.kscript.dom.stmt.CodeStmt;
import kd.bos.kscript.dom.stmt.ExprStmt;

public class Interpreter {

    private static final Object NO = new Object();

    /** Objects whose public methods are the script's functions, asked in order. */
    public List<Object> funcProviderList = new ArrayList<>();

    public void addFunctionProvider(Object provider) {
        funcProviderList.add(provider);
    }

    /** Set by callers that run scripts in back-end jobs; this stand-in runs the same either way. */
    public void setForBot(boolean forBot) {
    }

    /**
     * Evaluates the parsed expression statements with ctx's entries as variables; returns the value of the
     * last one, null when there is none.
     */
    public Object execute(List<CodeStmt> stmtList, Map<String, ?> ctx) {
        Object last = null;
        for (CodeStmt stmt : stmtList) {
            last = eval(((ExprStmt) stmt).expr, ctx);
        }
        return last;
    }

    private static Object get(Map<String, ?> ctx, String name) {
        if (ctx == null || !ctx.containsKey(name)) {
            throw new IllegalArgumentException("Variable '" + name + "' is not defined");
        }
        return ctx.get(name);
    }

    private Object eval(CodeExpr e, Map<String, ?> ctx) {
        if (e instanceof PrimitiveExpr) {
            return ((PrimitiveExpr) e).value;
        } else if (e instanceof IdentifierExpr) {
            return get(ctx, ((IdentifierExpr) e).value);
        } else if (e instanceof PropertyExpr) {
            String path = dottedPath(e);
            if (path == null) {
                throw new IllegalArgumentException("Cannot evaluate " + e);
            }
            return get(ctx, path);
        } else if (e instanceof MethodInvokeExpr) {
            MethodInvokeExpr m = (MethodInvokeExpr) e;
            List<Object> args = new ArrayList<>();
            for (CodeExpr arg : m.paramList) {
                args.add(eval(arg, ctx));
            }
            if (m.owner != null) {
                Object target = eval(m.owner, ctx);
                if (target == null) {
                    throw new IllegalArgumentException("Cannot call " + m.methodName + " on null: " + m.owner);
                }
                return invoke(target, target.getClass(), m.methodName, args);
            }
            for (Object provider : funcProviderList) {
                Object result = invoke(provider, provider.getClass(), m.methodName, args);
                if (result != NO) {
                    return result;
                }
            }
            throw new IllegalArgumentException("Function '" + m.methodName + "' with " + args.size() + " argument(s) is not defined");
        } else if (e instanceof BinaryOpExpr) {
            BinaryOpExpr b = (BinaryOpExpr) e;
            switch (b.op) {
                case "&&":
                    return truthy(eval(b.left, ctx)) && truthy(eval(b.right, ctx));
                case "||":
                    return truthy(eval(b.left, ctx)) || truthy(eval(b.right, ctx));
                default:
                    return binary(b.op, eval(b.left, ctx), eval(b.right, ctx));
            }
        } else if (e instanceof UnaryExpr) {
            UnaryExpr u = (UnaryExpr) e;
            Object value = eval(u.expr, ctx);
            return "!".equals(u.op) ? !truthy(value) : sign(u.op, value);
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

    /** A signed number: -5 stays Integer (Long past the int range), -5.5 is BigDecimal; +x is x. */
    private static Object sign(String op, Object v) {
        if (!(v instanceof Number)) {
            throw new IllegalArgumentException("Operator " + op + " needs a number: " + v);
        }
        if ("+".equals(op)) {
            return v;
        }
        if (integral(v)) {
            long n = Math.negateExact(((Number) v).longValue());
            return !(v instanceof Long) && n == (int) n ? (Object) (int) n : (Object) n;
        }
        return toBig((Number) v).negate();
    }

    private static boolean binary(String op, Object l, Object r) {
        switch (op) {
            case "==":
                return looseEquals(l, r);
            case "!=":
                return !looseEquals(l, r);
            default:
                Integer c = compare(l, r);
                return c != null && ("<".equals(op) ? c < 0 : "<=".equals(op) ? c <= 0 : ">".equals(op) ? c > 0 : c >= 0);
        }
    }

    /** Script truth: null, false, zero and "" are false. */
    private static boolean truthy(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return toBig((Number) v).signum() != 0;
        }
        return v != null && !"".equals(v);
    }

    /** Script equality: numbers by value, dates by time. */
    private static boolean looseEquals(Object l, Object r) {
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
