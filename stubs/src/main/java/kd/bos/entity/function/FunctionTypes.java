/*
 * Stand-in for the host class kd.bos.entity.function.FunctionTypes: the functions the expression designer offers,
 * grouped by their provider: every public method of the host's formula function library
 * (kd.bos.formula.platform.api.BaseFormulaFunctions), with its parameter count.
 */
package kd.bos.entity.function;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.formula.platform.api.BaseFormulaFunctions;

public class FunctionTypes {

    /** Function name -> parameter count, by provider group. */
    private final Map<String, Map<String, Integer>> groups = new TreeMap<>();

    public static FunctionTypes get() {
        FunctionTypes types = new FunctionTypes();
        Map<String, Integer> functions = new TreeMap<>();
        for (Method m : BaseFormulaFunctions.class.getMethods()) {
            if (m.getDeclaringClass() == BaseFormulaFunctions.class && Modifier.isPublic(m.getModifiers())) {
                functions.put(m.getName(), m.getParameterCount());
            }
        }
        types.groups.put(BaseFormulaFunctions.class.getSimpleName(), functions);
        return types;
    }

    /** <FunctionTypes><FunctionType Name="..."><Function Name="..." ParamCount="n"/>...</FunctionType></FunctionTypes> */
    public static String serializeToXML(FunctionTypes types) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        types.groups.forEach((group, functions) -> {
            xml.append("<FunctionType Name=\"").append(group).append("\">");
            functions.forEach((name, count) -> xml.append("<Function Name=\"").append(name).append("\" ParamCount=\"").append(count).append("\"/>"));
            xml.append("</FunctionType>");
        });
        return xml.append("</FunctionTypes>").toString();
    }
}
