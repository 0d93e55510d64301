/*
 * Stand-in for the host class kd.bos.kscript.parser.KScriptParser: a recursive-descent parser of the one
 * condition expression a script holds (as built by kd.fi.pa.common.util.ScriptBuilder) into the
 * kd.bos.kscript.dom classes. Lowest binding first: ||, &&, == !=, < <= > >=, prefix ! - +, then calls
 * f(a), members a.b and a.b(c), literals and brackets.
 */
package kd.bos.kscript.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.kscript.dom.expr.BinaryOpExpr;
import kd.bos.kscript.dom.expr.CodeExpr;
import kd.bos.kscript.dom.expr.IdentifierExpr;
import kd.bos.kscript.dom.expr.MethodInvokeExpr;
import kd.bos.kscript.dom.expr.PrimitiveExpr;
import kd.bos.kscript.dom.expr.PropertyExpr;
import kd.bos.kscript.dom.expr.UnaryExpr;
import kd.bos.kscript.dom.stmt.CodeStmt;
import kd.bos.kscript.dom.stmt.ExprStmt;
import kd.bos.kscript.parser.Lexer.Token;

public class KScriptParser {

    /** Binary operators by level, loosest first; all left-associative. */
    private static final List<List<String>> LEVELS = Arrays.asList(Arrays.asList("||"), Arrays.asList("&&"),
        Arrays.asList("==", "!="), Arrays.asList("<", "<=", ">", ">="));

    private final TokenList tokens;
    /** The script's expression as one ExprStmt, filled by parse(); empty for an empty script. */
    public List<CodeStmt> stmtList = new ArrayList<>();

    public KScriptParser(TokenList tokens) {
        this.tokens = tokens;
    }

    public void parse() {
        if (tokens.peek().kind != Token.EOF) {
            stmtList.add(new ExprStmt(binary(0)));
            if (tokens.peek().kind != Token.EOF) {
                throw tokens.error("End expected");
            }
        }
    }

    private String identifier() {
        Token t = tokens.peek();
        if (t.kind != Token.IDENT) {
            throw tokens.error("Name expected");
        }
        return tokens.next().text;
    }

    private CodeExpr binary(int level) {
        if (level == LEVELS.size()) {
            return unary();
        }
        CodeExpr left = binary(level + 1);
        while (tokens.peek().kind == Token.OP && LEVELS.get(level).contains(tokens.peek().text)) {
            String op = tokens.next().text;
            left = new BinaryOpExpr(left, op, binary(level + 1));
        }
        return left;
    }

    private CodeExpr unary() {
        Token t = tokens.peek();
        if (t.is("!") || t.is("-") || t.is("+")) {
            tokens.next();
            return new UnaryExpr(t.text, unary());
        }
        return postfix(primary());
    }

    private CodeExpr postfix(CodeExpr e) {
        while (tokens.accept(".")) {
            String name = identifier();
            e = tokens.peek().is("(") ? new MethodInvokeExpr(e, name, arguments()) : new PropertyExpr(e, name);
        }
        return e;
    }

    private CodeExpr primary() {
        Token t = tokens.peek();
        if (t.kind == Token.NUMBER || t.kind == Token.STRING) {
            return new PrimitiveExpr(tokens.next().value);
        }
        if (tokens.accept("(")) {
            CodeExpr e = binary(0);
            tokens.expect(")");
            return e;
        }
        if (t.kind != Token.IDENT) {
            throw tokens.error("Expression expected");
        }
        tokens.next();
        switch (t.text) {
            case "true": return new PrimitiveExpr(Boolean.TRUE);
            case "false": return new PrimitiveExpr(Boolean.FALSE);
            case "null": return new PrimitiveExpr(null);
            default:
        }
        if (tokens.peek().is("(")) {
            return new MethodInvokeExpr(null, t.text, arguments());
        }
        return new IdentifierExpr(t.text);
    }

    private List<CodeExpr> arguments() {
        tokens.expect("(");
        List<CodeExpr> list = new ArrayList<>();
        if (!tokens.accept(")")) {
            do {
                list.add(binary(0));
            } while (tokens.accept(","));
            tokens.expect(")");
        }
        return list;
    }
}
