/*
 * Contract for computing a form view's initial node-arrangement state as an InitEventResult.
 */
package kd.fi.pa.util.arrangement.service.init;

import kd.bos.form.IFormView;
import kd.fi.pa.arrangement.result.InitEventResult;

/**
 * 初始化阶段处理接口
 */
public interface InitEventService {

    InitEventResult getInitInfo(IFormView view);
}
