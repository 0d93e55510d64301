/* Stand-in for the host class kd.bos.kscript.parser.TokenList: all tokens of a script, read with a cursor. */
package kd.bos.kscript.parser;

import java.util.ArrayList;
import java.util.List;

import kd.bos.kscript.parser.Lexer.Token;

public class TokenList {

    private final List<Token> tokens = new ArrayList<>();
    private int index;

    public TokenList(Lexer lexer) {
        Token t;
        do {
            t = lexer.next();
            tokens.add(t);
        } while (t.kind != Token.EOF);
    }

    /** The token ahead by the given offset from the cursor; EOF past the end. */
    public Token peek(int offset) {
        return tokens.get(Math.min(index + offset, tokens.size() - 1));
    }

    public Token peek() {
        return peek(0);
    }

    public Token next() {
        Token t = peek();
        if (index < tokens.size() - 1) {
            index++;
        }
        return t;
    }

    /** Moves past the token when it is s. */
    public boolean accept(String s) {
        if (peek().is(s)) {
            next();
            return true;
        }
        return false;
    }

    public Token expect(String s) {
        if (!peek().is(s)) {
            throw error("'" + s + "' expected");
        }
        return next();
    }

    public IllegalArgumentException error(String message) {
        Token t = peek();
        return new IllegalArgumentException(message + " but found '" + t.text + "' at " + t.pos);
    }
}
