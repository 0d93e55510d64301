/*
 * Action contract with two no-op defaults; each implementation overrides the overload it uses.
 */
package kd.fi.pa.engine.action;

import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.model.IRule;

/**
 * <p>
 * 执行动作接口
 * </p>
 *
 */

public interface IPaAction {

	default void execute(IRule rule, ExecutorLog log) {

	}
	default void execute() {}
}
