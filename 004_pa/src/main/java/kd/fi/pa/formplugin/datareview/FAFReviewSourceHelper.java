/*
 * Opens the faf_reviewsource report in a new main tab and fills its custom parameters, either from
 * an execution log pair or from a prepared FAFReviewSourceDTO. Both overloads build the same kind
 * of ReportShowParameter. Any failure inside either overload is rethrown through
 * PluginExceptionHelper.throwKDBizException, so callers see one business exception path.
 */
package kd.fi.pa.formplugin.datareview;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.report.ReportShowParameter;
import kd.fi.pa.enums.BusinessRuleStepTypeEnum;
import kd.fi.pa.formplugin.datareview.dto.FAFReviewSourceDTO;
import kd.fi.pa.formplugin.util.PluginExceptionHelper;

public class FAFReviewSourceHelper {

    private FAFReviewSourceHelper() {

    }

    /**
     * Takes the model id from execLogObj's analysis_model reference and the sub-log id from
     * ruleExecLog. A null analysis_model fails inside the try block and is rethrown as a business
     * exception.
     */
    public static void showReviewSourceForm(IFormView view, DynamicObject execLogObj, DynamicObject ruleExecLog) {
        try {
            DynamicObject analysisModel = execLogObj.getDynamicObject("analysis_model");
            Long modelId = analysisModel.getLong("id");
            ReportShowParameter parameter = new ReportShowParameter();
            parameter.setFormId("faf_reviewsource");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCustomParam("analysis_model", modelId);
            parameter.setCustomParam("subexeclogid", ruleExecLog.getLong("id"));
            // True only when rule_type equals the GENERATE step code; for any other rule type, or
            // a null one, the flag is sent as false.
            Boolean onlyShowProcessAfter = BusinessRuleStepTypeEnum.GENERATE.getCode().equals(ruleExecLog.getString("rule_type"));
            parameter.setCustomParam("onlyShowProcessAfter", onlyShowProcessAfter);
            view.showForm(parameter);
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    /**
     * Forwards the DTO's values unchanged, so null lists or JSON strings reach the report as null.
     * This overload sends the onlyShowProcessBefore key, not the onlyShowProcessAfter key used
     * above.
     */
    public static void showReviewSourceForm(IFormView view, FAFReviewSourceDTO reviewSourceDTO) {
        try {
            ReportShowParameter parameter = new ReportShowParameter();
            parameter.setFormId("faf_reviewsource");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCustomParam("analysis_model", reviewSourceDTO.getModelId());
            parameter.setCustomParam("subexeclogid", reviewSourceDTO.getSubExecLogId());
            parameter.setCustomParam("detailid", reviewSourceDTO.getDetailId());
            parameter.setCustomParam("shownumber", reviewSourceDTO.isShowNumber());
            parameter.setCustomParam("onlyShowProcessBefore",reviewSourceDTO.isOnlyShowProcessBefore());
            parameter.setCustomParam("orgIds", reviewSourceDTO.getOrgIds());
            parameter.setCustomParam("accountIds", reviewSourceDTO.getAccountIds());
            parameter.setCustomParam("customFilterJson", reviewSourceDTO.getCustomFilterJson());
            parameter.setCustomParam("dimFilterValueJson", reviewSourceDTO.getDimFilterValueJson());
            view.showForm(parameter);
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e);
        }
    }
}
