/*
 * Stand-in for the host class kd.bos.kscript.parser.Lexer: splits script text into tokens (identifiers
 * and keywords, numbers, quoted strings, the operators of a condition), skipping white space.
 */
package kd.bos.kscript.parser;

import java.math.BigDecimal;

public class Lexer {

    /** Longest operators first, so "==" is not read as "=" "=". */
    private static final String[] OPERATORS = {"==", "!=", "<=", ">=", "&&", "||", "+", "-", "<", ">", "!", "(",
        ")", ",", "."};

    /** One token; kind is IDENT, NUMBER, STRING, OP or EOF, value the number or unescaped string. */
    public static class Token {
        public static final int IDENT = 1, NUMBER = 2, STRING = 3, OP = 4, EOF = 5;
        public final int kind;
        public final String text;
        public final Object value;
        public final int pos;

        Token(int kind, String text, Object value, int pos) {
            this.kind = kind;
            this.text = text;
            this.value = value;
            this.pos = pos;
        }

        public boolean is(String s) {
            return kind != STRING && text.equals(s);
        }
    }

    private final String src;
    private int pos;

    public Lexer(String src) {
        this.src = src == null ? "" : src;
    }

    /** The next token; an EOF token at the end. */
    public Token next() {
        skipBlank();
        int start = pos;
        if (pos >= src.length()) {
            return new Token(Token.EOF, "<end>", null, pos);
        }
        char c = src.charAt(pos);
        if (Character.isJavaIdentifierStart(c)) {
            while (pos < src.length() && Character.isJavaIdentifierPart(src.charAt(pos))) {
                pos++;
            }
            return new Token(Token.IDENT, src.substring(start, pos), null, start);
        }
        if (Character.isDigit(c)) {
            return number(start);
        }
        if (c == '"' || c == '\'') {
            return string(c, start);
        }
        for (String op : OPERATORS) {
            if (src.startsWith(op, pos)) {
                pos += op.length();
                return new Token(Token.OP, op, null, start);
            }
        }
        throw new IllegalArgumentException("Unexpected character '" + c + "' at " + pos);
    }

    private void skipBlank() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) {
            pos++;
        }
    }

    /** Whole numbers become Integer (Long when too big), others BigDecimal. */
    private Token number(int start) {
        boolean decimal = false;
        while (pos < src.length()) {
            char c = src.charAt(pos);
            if (c == '.' && !decimal && pos + 1 < src.length() && Character.isDigit(src.charAt(pos + 1))) {
                decimal = true;
            } else if ((c == 'e' || c == 'E') && pos + 1 < src.length()) {
                decimal = true;
                if (src.charAt(pos + 1) == '+' || src.charAt(pos + 1) == '-') {
                    pos++;
                }
            } else if (!Character.isDigit(c)) {
                break;
            }
            pos++;
        }
        String text = src.substring(start, pos);
        Object value;
        if (decimal) {
            value = new BigDecimal(text);
        } else {
            long l = Long.parseLong(text);
            value = l == (int) l ? (Object) (int) l : (Object) l;
        }
        return new Token(Token.NUMBER, text, value, start);
    }

    private Token string(char quote, int start) {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (true) {
            if (pos >= src.length()) {
                throw new IllegalArgumentException("Unclosed string at " + start);
            }
            char c = src.charAt(pos++);
            if (c == quote) {
                break;
            }
            if (c == '\\' && pos < src.length()) {
                char e = src.charAt(pos++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'u':
                        sb.append((char) Integer.parseInt(src.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        return new Token(Token.STRING, src.substring(start, pos), sb.toString(), start);
    }
}
