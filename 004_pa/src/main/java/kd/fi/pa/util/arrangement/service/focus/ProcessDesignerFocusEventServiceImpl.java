/*
 * Handles focus events on the task flow designer form by switching between the content panel and
 * the node panel. Focusing a data fetch, business rule, rule group or data check node, or any
 * relation, opens a detail form inside the node panel through showPage and returns that form's
 * page id. Focusing the process or any other node type shows the content panel again and returns
 * null.
 */
package kd.fi.pa.util.arrangement.service.focus;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.fi.pa.arrangement.param.backend.FocusEventParam;
import kd.fi.pa.enums.TaskNodeTypeEnum;

/**
 * 任务流设计事件场景集合
 *
 */
public class ProcessDesignerFocusEventServiceImpl implements FocusEventService {

    @Override
    public String focusProcess(IFormView view, FocusEventParam param) {
        view.setVisible(Boolean.TRUE, "contentpanelflex");
        view.setVisible(Boolean.FALSE, "nodepanelflex");
        return null;
    }

    @Override
    public String focusNode(IFormView view, FocusEventParam param) {
        // The node type comes from the designer's node entry row whose nodeid matches. A node id
        // with no matching row throws instead of falling through to the default branch.
        TaskNodeTypeEnum nodeTypeEnum = view.getModel().getEntryEntity("nodeentryentity").stream()
                .filter(nodeEntry -> param.getNodeId().equals(nodeEntry.getString("nodeid")))
                .map(nodeEntry -> TaskNodeTypeEnum.getEnumByCode(nodeEntry.getString("nodetype")))
                .findFirst()
                .orElseThrow(() -> new KDBizException("[ProcessDesignerFocusEventServiceImpl#focusNode] nodeId is not exist..."));
        String pageId = null;
        switch (nodeTypeEnum) {
            case DATA_FETCH:
            case BUSINESS_RULE:
            case RULE_GROUP:
            case DATA_CHECK:
                Map<String, Object> params = new HashMap<>(2);
                params.put("nodeId", param.getNodeId());
                // The designer's current status field value is passed as a custom parameter of the
                // detail page, together with the node id.
                params.put("status", view.getModel().getValue("status"));
                pageId = showPage(view, "pa_tasknodeinfo", params);
                break;
            default:
                view.setVisible(Boolean.TRUE, "contentpanelflex");
                view.setVisible(Boolean.FALSE, "nodepanelflex");
                break;
        }
        return pageId;
    }

    @Override
    public String focusRelation(IFormView view, FocusEventParam param) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("relationId", param.getRelationId());
        return showPage(view, "pa_tasknoderelationinfo", params);
    }

    private String showPage(IFormView view, String formId, Map<String, Object> params) {
        // The panels are toggled before the form opens, so only the node panel, which the form
        // targets as its container, is visible.
        view.setVisible(Boolean.FALSE, "contentpanelflex");
        view.setVisible(Boolean.TRUE, "nodepanelflex");

        //参数设置
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("nodepanelflex");
        formShowParameter.getCustomParams().putAll(params);

        //呈现界面
        view.showForm(formShowParameter);
        return formShowParameter.getPageId();
    }
}
