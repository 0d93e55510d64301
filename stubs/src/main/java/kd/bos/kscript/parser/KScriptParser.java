/*
 * Stand-in for the host class kd.bos.kscript.parser.KScriptParser: a recursive-descent parser of the
 * script language (JavaScript-like statements and expressions) into the kd.bos.kscript.dom classes.
 * Statements: var/let/const, if / else if / else, while, do-while, for, switch, return, break,
 * continue, blocks and expression lists; semicolons are optional. Expressions, lowest binding first:
 * assignment (= += -= *= /=), ?:, ||, &&, == != === !==, < <= > >=, + -, * / %, prefix ! - + ++ --,
 * then calls f(a), members a.b, a.b(c), indexers a[i], postfix ++ --, literals, lambdas (x, y) => e
 * and new T(args) {items}.
 */
package kd.bos.kscript.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import kd.bos.kscript.parser.Lexer.Token;

public class KScriptParser {

    /** Binary operators by level, loosest first; all left-associative. */
    private static final List<List<String>> LEVELS = Arrays.asList(Arrays.asList("||"), Arrays.asList("&&"),
        Arrays.asList("==", "!=", "===", "!=="), Arrays.asList("<", "<=", ">", ">="), Arrays.asList("+", "-"),
        Arrays.asList("*", "/", "%"));
    private static final List<String> ASSIGN = Arrays.asList("=", "+=", "-=", "*=", "/=");

    private final TokenList tokens;
    /** The statements of the script, filled by parse(). */
    public List<CodeStmt> stmtList = new ArrayList<>();

    public KScriptParser(TokenList tokens) {
        this.tokens = tokens;
    }

    public void parse() {
        while (tokens.peek().kind != Token.EOF) {
            CodeStmt stmt = statement();
            if (stmt != null) {
                stmtList.add(stmt);
            }
        }
    }

    private CodeStmt statement() {
        Token t = tokens.peek();
        if (t.kind == Token.IDENT) {
            switch (t.text) {
                case "var": case "let": case "const":
                    tokens.next();
                    return end(varDecl());
                case "if":
                    tokens.next();
                    return ifStmt();
                case "while":
                    tokens.next();
                    CodeExpr test = condition();
                    return new WhileStmt(test, body());
                case "do":
                    tokens.next();
                    List<CodeStmt> body = body();
                    if (!tokens.next().is("while")) {
                        throw tokens.error("'while' expected");
                    }
                    return end(new DoStmt(body, condition()));
                case "for":
                    tokens.next();
                    return forStmt();
                case "switch":
                    tokens.next();
                    return switchStmt();
                case "return":
                    tokens.next();
                    boolean bare = tokens.peek().is(";") || tokens.peek().is("}") || tokens.peek().kind == Token.EOF;
                    return end(new ReturnStmt(bare ? null : expression()));
                case "break": case "continue":
                    tokens.next();
                    return end(new BreakStmt("continue".equals(t.text)));
                default:
            }
        } else if (t.is("{")) {
            return new BlockStmt(body());
        } else if (tokens.accept(";")) {
            return null;
        }
        return end(exprStmt());
    }

    private CodeStmt end(CodeStmt stmt) {
        tokens.accept(";");
        return stmt;
    }

    private VarDeclStmt varDecl() {
        List<VarDeclItem> items = new ArrayList<>();
        do {
            String name = identifier();
            items.add(new VarDeclItem(name, tokens.accept("=") ? assignment() : null));
        } while (tokens.accept(","));
        return new VarDeclStmt(items);
    }

    private CodeStmt exprStmt() {
        List<CodeExpr> list = new ArrayList<>();
        do {
            list.add(expression());
        } while (tokens.accept(","));
        return list.size() == 1 ? new ExprStmt(list.get(0)) : new ExprListStmt(list);
    }

    private IfStmt ifStmt() {
        CodeExpr test = condition();
        List<CodeStmt> trueList = body();
        List<CodeStmt> elseIfs = null;
        List<CodeStmt> elseList = null;
        while (tokens.peek().is("else")) {
            tokens.next();
            if (tokens.accept("if")) {
                CodeExpr elseIfTest = condition();
                if (elseIfs == null) {
                    elseIfs = new ArrayList<>();
                }
                elseIfs.add(new IfStmt(elseIfTest, body(), null, null));
            } else {
                elseList = body();
                break;
            }
        }
        return new IfStmt(test, trueList, elseIfs, elseList);
    }

    private ForStmt forStmt() {
        tokens.expect("(");
        CodeStmt init = null;
        if (!tokens.peek().is(";")) {
            String w = tokens.peek().text;
            if ("var".equals(w) || "let".equals(w) || "const".equals(w)) {
                tokens.next();
                init = varDecl();
            } else {
                init = exprStmt();
            }
        }
        tokens.expect(";");
        CodeExpr test = tokens.peek().is(";") ? null : expression();
        tokens.expect(";");
        CodeStmt increment = tokens.peek().is(")") ? null : exprStmt();
        tokens.expect(")");
        return new ForStmt(init, test, increment, body());
    }

    private SwitchStmt switchStmt() {
        CodeExpr test = condition();
        tokens.expect("{");
        List<CaseItem> items = new ArrayList<>();
        CaseItem defaultItem = null;
        while (!tokens.accept("}")) {
            CodeExpr label = null;
            if (tokens.accept("case")) {
                label = expression();
            } else if (!tokens.accept("default")) {
                throw tokens.error("'case' or 'default' expected");
            }
            tokens.expect(":");
            List<CodeStmt> stmts = new ArrayList<>();
            while (!tokens.peek().is("case") && !tokens.peek().is("default") && !tokens.peek().is("}")) {
                CodeStmt stmt = statement();
                if (stmt != null) {
                    stmts.add(stmt);
                }
            }
            CaseItem item = new CaseItem(label, stmts);
            if (label == null) {
                defaultItem = item;
            } else {
                items.add(item);
            }
        }
        return new SwitchStmt(test, items, defaultItem);
    }

    private CodeExpr condition() {
        tokens.expect("(");
        CodeExpr e = expression();
        tokens.expect(")");
        return e;
    }

    /** A braced statement list or a single statement. */
    private List<CodeStmt> body() {
        List<CodeStmt> list = new ArrayList<>();
        if (tokens.accept("{")) {
            while (!tokens.accept("}")) {
                if (tokens.peek().kind == Token.EOF) {
                    throw tokens.error("'}' expected");
                }
                CodeStmt stmt = statement();
                if (stmt != null) {
                    list.add(stmt);
                }
            }
        } else {
            CodeStmt stmt = statement();
            if (stmt != null) {
                list.add(stmt);
            }
        }
        return list;
    }

    private String identifier() {
        Token t = tokens.peek();
        if (t.kind != Token.IDENT) {
            throw tokens.error("Name expected");
        }
        return tokens.next().text;
    }

    private CodeExpr expression() {
        return assignment();
    }

    private CodeExpr assignment() {
        CodeExpr left = ternary();
        Token t = tokens.peek();
        if (t.kind == Token.OP && ASSIGN.contains(t.text)) {
            tokens.next();
            return new BinaryOpExpr(left, t.text, assignment());
        }
        return left;
    }

    private CodeExpr ternary() {
        CodeExpr test = binary(0);
        if (tokens.accept("?")) {
            CodeExpr trueExpr = assignment();
            tokens.expect(":");
            return new ConditionExpr(test, trueExpr, assignment());
        }
        return test;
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
        if (t.is("!") || t.is("-") || t.is("+") || t.is("++") || t.is("--")) {
            tokens.next();
            return new UnaryExpr(t.text, unary(), false);
        }
        return postfix(primary());
    }

    private CodeExpr postfix(CodeExpr e) {
        while (true) {
            if (tokens.accept(".")) {
                String name = identifier();
                e = tokens.peek().is("(") ? new MethodInvokeExpr(e, name, arguments("(", ")")) : new PropertyExpr(e, name);
            } else if (tokens.accept("[")) {
                e = new ArrayIndexerExpr(e, expression());
                tokens.expect("]");
            } else if (tokens.peek().is("++") || tokens.peek().is("--")) {
                e = new UnaryExpr(tokens.next().text, e, true);
            } else {
                return e;
            }
        }
    }

    private CodeExpr primary() {
        Token t = tokens.peek();
        if (t.kind == Token.NUMBER || t.kind == Token.STRING) {
            return new PrimitiveExpr(tokens.next().value);
        }
        if (t.is("(")) {
            if (isLambda()) {
                List<CodeExpr> params = arguments("(", ")");
                tokens.expect("=>");
                return new LambdaExpr(params, assignment());
            }
            tokens.next();
            CodeExpr e = expression();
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
            case "new": return objectCreate();
            default:
        }
        if (tokens.peek().is("=>")) {
            tokens.next();
            return new LambdaExpr(new ArrayList<>(Arrays.asList(new IdentifierExpr(t.text))), assignment());
        }
        if (tokens.peek().is("(")) {
            return new MethodInvokeExpr(null, t.text, arguments("(", ")"));
        }
        return new IdentifierExpr(t.text);
    }

    /** At "(": whether the matching ")" is followed by "=>". */
    private boolean isLambda() {
        int depth = 0;
        for (int i = 0; ; i++) {
            Token t = tokens.peek(i);
            if (t.kind == Token.EOF) {
                return false;
            } else if (t.is("(")) {
                depth++;
            } else if (t.is(")") && --depth == 0) {
                return tokens.peek(i + 1).is("=>");
            }
        }
    }

    private ObjectCreateExpr objectCreate() {
        StringBuilder type = new StringBuilder(identifier());
        while (tokens.accept(".")) {
            type.append('.').append(identifier());
        }
        List<CodeExpr> params = tokens.peek().is("(") ? arguments("(", ")") : new ArrayList<>();
        List<CodeExpr> inits = tokens.peek().is("{") ? arguments("{", "}") : null;
        return new ObjectCreateExpr(type.toString(), params, inits);
    }

    private List<CodeExpr> arguments(String open, String close) {
        tokens.expect(open);
        List<CodeExpr> list = new ArrayList<>();
        if (!tokens.accept(close)) {
            do {
                list.add(assignment());
            } while (tokens.accept(","));
            tokens.expect(close);
        }
        return list;
    }
}
