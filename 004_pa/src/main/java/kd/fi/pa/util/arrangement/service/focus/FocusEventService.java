/*
 * Defines how a task flow form reacts when the process, a node or a relation is focused;
 * implementations return the id of any page they open, or null.
 */
package kd.fi.pa.util.arrangement.service.focus;

import kd.bos.form.IFormView;
import kd.fi.pa.arrangement.param.backend.FocusEventParam;

/**
 * 任务流事件场景集合
 *
 */
public interface FocusEventService {

    String focusProcess(IFormView view, FocusEventParam param);

    String focusNode(IFormView view, FocusEventParam param);

    String focusRelation(IFormView view, FocusEventParam param);
}
