/*
 * Stand-in for the host class kd.sdk.kingscript.engine.KingScriptEngine. A script is run by Rhino
 * (org.mozilla:rhino, ES6 language level) in its own top-level scope; eval returns the names the script
 * defines at top level (name -> value, Java objects unwrapped). Scripts reach Java classes through
 * module-style imports, which are turned into Rhino's Java access before the run:
 * {@code import { RowX, MapFunction as MF } from "@scope/module/kd/bos/algox";} binds RowX to
 * kd.bos.algox.RowX (the part after "@scope/module/" is the Java package), and an {@code export} keyword
 * or {@code export { a, b };} list is dropped, since every top-level name is returned anyway. A Java
 * abstract class or interface is implemented the Rhino way, e.g.
 * {@code var func = new ScriptMapFunction({ map: function (row, ctx) { ... return row; } });}
 * inside such methods {@code this} is the Java object, so inherited methods are at hand.
 * The Rhino context is entered only while a script runs; adapter methods called later from any thread
 * enter one themselves.
 */
package kd.sdk.kingscript.engine;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class KingScriptEngine implements AutoCloseable {

    private static final Pattern IMPORT = Pattern.compile(
            "^\\s*import\\s*\\{([^}]*)\\}\\s*from\\s*['\"]([^'\"]+)['\"]\\s*;?", Pattern.MULTILINE);
    private static final Pattern EXPORT_LIST = Pattern.compile("^\\s*export\\s*\\{[^}]*\\}\\s*;?", Pattern.MULTILINE);
    private static final Pattern EXPORT_DECL = Pattern.compile("^(\\s*)export\\s+(default\\s+)?", Pattern.MULTILINE);

    private Scriptable scope;

    private KingScriptEngine() {
    }

    public static KingScriptEngine create() {
        return new KingScriptEngine();
    }

    /**
     * Runs the script and returns a Map of the names it defined at top level. Script errors propagate
     * as Rhino's exceptions (RhinoException, EvaluatorException).
     */
    public Object eval(String script) {
        return ContextFactory.getGlobal().call(cx -> {
            cx.setLanguageVersion(Context.VERSION_ES6);
            if (scope == null) {
                scope = new ImporterTopLevel(cx);
            }
            Set<Object> before = new HashSet<>(java.util.Arrays.asList(scope.getIds()));
            cx.evaluateString(scope, toRhino(script), "script", 1, null);
            Map<String, Object> defined = new LinkedHashMap<>();
            for (Object id : scope.getIds()) {
                if (id instanceof String && !before.contains(id)) {
                    Object value = scope.get((String) id, scope);
                    defined.put((String) id, value instanceof Wrapper ? ((Wrapper) value).unwrap()
                            : value instanceof Undefined ? null : value);
                }
            }
            return defined;
        });
    }

    /** Module imports become Java class bindings; export keywords are dropped. */
    static String toRhino(String script) {
        Matcher m = IMPORT.matcher(script);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String path = m.group(2);
            if (path.startsWith("@")) {
                path = path.replaceFirst("^@[^/]+/[^/]+/", "");
            }
            String pkg = path.replace('/', '.');
            StringBuilder vars = new StringBuilder();
            for (String item : m.group(1).split(",")) {
                String[] parts = item.trim().split("\\s+as\\s+");
                if (!parts[0].isEmpty()) {
                    String alias = parts.length > 1 ? parts[1].trim() : parts[0];
                    vars.append("var ").append(alias).append(" = Packages.").append(pkg).append('.').append(parts[0]).append("; ");
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(vars.toString()));
        }
        m.appendTail(sb);
        String text = EXPORT_LIST.matcher(sb.toString()).replaceAll("");
        return EXPORT_DECL.matcher(text).replaceAll("$1");
    }

    /** Drops the script's scope; nothing else is held between runs. */
    @Override
    public void close() {
        scope = null;
    }
}
