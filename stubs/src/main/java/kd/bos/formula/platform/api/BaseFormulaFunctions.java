/*
 * Stand-in for the host class kd.bos.formula.platform.api.BaseFormulaFunctions: the platform's own formula
 * function library, registered after the application's (kd.fi.pa.common.util.PAFormulaFunctions). Each public
 * method of a provider is a function scripts call by name (see kd.bos.kscript.runtime.Interpreter). The
 * platform's library is not rebuilt: the functions the application's conditions use come from its own provider.
 */
package kd.bos.formula.platform.api;

public class BaseFormulaFunctions {
}
