package kd.fi.pa.formplugin.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Evaluates arithmetic over named values: operands are written in brackets, e.g.
 * "[1001]+[1002]*([1003]-[2])/[4]". A bracketed name missing from the value map reads as zero when
 * it is one of the members (a member with no value), else as its number when it is one (so "[2]"
 * is 2), else as zero; a null value is zero. Operators are
 * + - * / with the usual precedence, unary minus and parentheses. Several formulas may be given
 * separated by ";", giving one result each.
 *
 * @param <T> the value type; the results are BigDecimal values
 */
public class CalculateUtils<T extends Number> {

    /**
     * Quotients keep ten decimals, half up: 1/3 gives 0.3333333333 and 2/3 gives 0.6666666667.
     */
    private static final int DIVIDE_SCALE = 10;

    private final Map<String, T> values;

    private final Collection<String> members;

    /**
     * expr and pos hold one formula's parse state and are reset for each formula, so one instance
     * must not parse on two threads at once.
     */
    private String expr;

    private int pos;

    public CalculateUtils(Map<String, T> values, Collection<String> members) {
        this.values = values;
        this.members = members;
    }

    /**
     * One result per ";"-separated formula, in order. Division by zero gives zero.
     */
    @SuppressWarnings("unchecked")
    public List<T> calculate(String formula) {
        List<T> results = new ArrayList<>(1);
        // split drops trailing empty parts, so "[a];" gives one result; an empty part between two
        // ";" fails as a format error.
        for (String part : formula.split(";")) {
            // Whitespace is removed everywhere, also inside brackets: "[a b]" looks up "ab".
            expr = part.replaceAll("\\s+", "");
            pos = 0;
            BigDecimal value = parseSum();
            // Text left over after a full sum, such as the second ")" in "[a])", is a format
            // error.
            if (pos != expr.length()) {
                throw error();
            }
            results.add((T) value);
        }
        return results;
    }

    private BigDecimal parseSum() {
        BigDecimal value = parseProduct();
        while (pos < expr.length() && (peek() == '+' || peek() == '-')) {
            char op = expr.charAt(pos++);
            BigDecimal right = parseProduct();
            value = op == '+' ? value.add(right) : value.subtract(right);
        }
        return value;
    }

    private BigDecimal parseProduct() {
        BigDecimal value = parseFactor();
        while (pos < expr.length() && (peek() == '*' || peek() == '/')) {
            char op = expr.charAt(pos++);
            BigDecimal right = parseFactor();
            if (op == '*') {
                value = value.multiply(right);
            } else {
                // A zero divisor gives zero whatever the dividend: "[a]/0" is 0.
                value = right.signum() == 0 ? BigDecimal.ZERO : value.divide(right, DIVIDE_SCALE, RoundingMode.HALF_UP);
            }
        }
        return value;
    }

    private BigDecimal parseFactor() {
        if (pos >= expr.length()) {
            throw error();
        }
        char c = peek();
        // A sign binds tighter than * and / and may repeat: "--[a]" is [a], and "-[a]*[b]" is
        // (-[a])*[b].
        if (c == '-' || c == '+') {
            pos++;
            BigDecimal value = parseFactor();
            return c == '-' ? value.negate() : value;
        }
        if (c == '(') {
            pos++;
            BigDecimal value = parseSum();
            expect(')');
            return value;
        }
        if (c == '[') {
            // The first "]" closes the name, so names cannot contain "]" and brackets do not nest.
            int end = expr.indexOf(']', pos);
            if (end < 0) {
                throw error();
            }
            String name = expr.substring(pos + 1, end);
            pos = end + 1;
            return operand(name);
        }
        // A bare number, e.g. "2" in "[a]*2".
        int start = pos;
        while (pos < expr.length() && (Character.isDigit(peek()) || peek() == '.')) {
            pos++;
        }
        if (start == pos) {
            throw error();
        }
        return new BigDecimal(expr.substring(start, pos));
    }

    private BigDecimal operand(String name) {
        // containsKey, not a null check on get, so a key mapped to null reads as 0 and never as
        // its number: with {"2": null}, "[2]" is 0.
        if (values.containsKey(name)) {
            T value = values.get(name);
            // Going through toString keeps a Double 0.1 as exactly 0.1 rather than its binary
            // expansion.
            return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
        }
        // Members come before the number check, so a member named "2" with no value reads as 0,
        // not 2.
        if (members.contains(name)) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(name);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private char peek() {
        return expr.charAt(pos);
    }

    private void expect(char c) {
        if (pos >= expr.length() || peek() != c) {
            throw error();
        }
        pos++;
    }

    private KDBizException error() {
        return new KDBizException(String.format(ResManager.loadKDString("计算公式“%s”格式不正确。", "CalculateUtils_0", "fi-pa-formplugin"), expr));
    }
}
