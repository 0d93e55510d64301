package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.arrangement.builder.ProcessModelBuilder;
import kd.fi.pa.arrangement.model.ProcessModel;
import kd.fi.pa.arrangement.model.tasknode.BusinessRuleTaskNode;
import kd.fi.pa.arrangement.model.tasknode.DataFetchTaskNode;
import kd.fi.pa.arrangement.model.tasknode.TaskNode;
import kd.fi.pa.arrangement.result.ActionEventResult;
import kd.fi.pa.arrangement.result.InitEventResult;

/**
 * Job 22: a task flow is designed on pa_taskarrangement from its list: the designer control adds a start, a fetch, a
 * rule and two end nodes and joins them by lines; the fetch and rule nodes are filled in the node panel
 * (pa_tasknodeinfo: model, orgs, the audited rule picked in their lookups), a line renamed in the line panel
 * (pa_tasknoderelationinfo). Saved without its rule, the flow is refused by the save validator; submitted with two
 * end nodes, by the designer's check and (from the list) the submit validator. Without the second end node it is
 * submitted, audited, published (users and roles in pa_processpublish), disabled (then refused publishing), unaudited
 * and deleted. The stored flow is the one the user drew, as the designer reloads it and as the executors build it.
 */
class ProcessDesignerFormTest {

    /**
     * This is the drawing text the designer sends with every save and submit. It must come back
     * unchanged both when the designer reloads and in the model the executors build.
     */
    private static final String LAYOUT = "n1>n2>n3>n4";

    /**
     * The data is loaded once for the class, and the single test then runs through the whole life
     * of one flow.
     */
    @BeforeAll
    static void load() {
        Host.start(1L, 101L);
        Host.load("""
            {"metadata": {"pa_t221": {"type": "bill", "fields": {"org": "basedata:bos_org", "amount": "decimal"}},
                          "pa_t221_d": {"type": "bill", "fields": {"org": "basedata:bos_org", "amount": "decimal"}}},
             "data": {
              "bos_user": [{"id": 1, "number": "U1", "name": "管理员"}, {"id": 2, "number": "U2", "name": "用户二"}],
              "perm_role": [{"id": 61, "number": "R1", "name": "角色"}],
              "bos_org": [{"id": 101, "number": "O1", "name": "组织一"}],
              "bd_periodtype": [{"id": 1, "number": "M", "name": "月"}],
              "pa_anasystemsetting": [{"id": 5, "number": "S1", "name": "体系", "enable": "1"}],
              "bos_entityobject": [{"id": "bd_period", "number": "bd_period"}],
              "pa_dimension": [{"id": 12, "number": "period", "name": "期间", "dimensiontype": "4", "dimensionsource": "bd_period"}],
              "pa_analysismodel": [{"id": 7, "number": "M1", "name": "模型", "analysis_system": 5, "tablenumber": "t221", "enable": "1",
                                    "periodtype": 1, "dimension_entry": [{"dimension": 12, "necessity_dim": "1"}]}],
              "pa_businessrule": [{"id": 41, "number": "BR1", "name": "分摊规则", "analysismodel": 7, "analysissystem": 5, "createorg": 101,
                 "useorg": 101, "status": "C", "enable": "1", "stepentry": [{"cardhandletype": "B", "cardstepname": "分摊"}]}]}}
            """);
    }

    @Test
    void aFlowIsDesignedSavedSubmittedPublishedAndDeleted() {
        ListView list = Forms.openList("pa_taskarrangement");
        // showBill(null) opens a new flow from the list, so later list operations see it once it
        // is saved.
        BaseView flow = list.showBill(null);
        Forms.setValue(flow, "number", "F1");
        Forms.setValue(flow, "name", "月结");
        Forms.setValue(flow, "anasystem", 5L);
        Forms.setValue(flow, "periodtype", 1L);
        Forms.setValue(flow, "processmanager", new Object[]{1L});
        // n5 is a second end node joined by no line. It is stored on save and refused only on
        // submit.
        designer(flow, event("init", null), node("n1", "node-start", "开始"), node("n2", "node-fetch-data", "取数"),
                node("n3", "node-exec-rule", "规则"), node("n4", "node-end", "结束"), node("n5", "node-end", "结束2"),
                line("l1", "n1", "n2"), line("l2", "n2", "n3"), line("l3", "n3", "n4"));
        // Focusing a node opens its pa_tasknodeinfo panel, where the model and then the org are
        // picked in their lookups.
        BaseView node = focus(flow, "\"focusType\": \"node\", \"nodeId\": \"n2\"");
        Forms.pick(Forms.openF7(node, "anamodel", -1), 7L);
        Forms.pick(Forms.openF7(node, "fetchdataorg", -1), 101L);
        node = focus(flow, "\"focusType\": \"node\", \"nodeId\": \"n3\"");
        Forms.pick(Forms.openF7(node, "anamodel", -1), 7L);
        Forms.pick(Forms.openF7(node, "executeorg", -1), 101L);
        // Lines l1 and l3 are not renamed. They are expected to get SequenceFlow0 and
        // SequenceFlow2, matching their places 0 and 2 among the lines added.
        BaseView line = focus(flow, "\"focusType\": \"relation\", \"relationId\": \"l2\"");
        Forms.setValue(line, "relationnumber", "取数后");

        // saved before the rule node has its rule: refused by the save validator
        designer(flow, save("save"));
        assertEquals("请输入规则节点的“业务规则”。", last(flow).getAllMessage());
        // node still holds the n3 panel from the second focus, so the rule goes to the rule node.
        Forms.pick(Forms.openF7(node, "businessrule", -1), 41L);
        designer(flow, save("save"));
        assertTrue(last(flow).isSuccess(), last(flow).getAllMessage());
        long id = (Long) flow.getModel().getValue("id");
        // rows() sorts its lines, so entry order does not matter. A missing model or rule prints
        // as null.
        assertEquals(List.of("l1 n1>n2 SequenceFlow0", "l2 n2>n3 取数后", "l3 n3>n4 SequenceFlow2"),
                rows(id, "relationentryentity.relationid, relationentryentity.sourcenodeid, relationentryentity.targetnodeid, relationentryentity.relationnumber", "%s %s>%s %s"));
        assertEquals(List.of("n1 node-start null null", "n2 node-fetch-data 7 null", "n3 node-exec-rule 7 41", "n4 node-end null null", "n5 node-end null null"),
                rows(id, "nodeentryentity.nodeid, nodeentryentity.nodetype, nodeentryentity.anamodel, nodeentryentity.businessrule", "%s %s %s %s"));

        // submitted with two end nodes: the designer's check refuses it, and so does the submit validator from the list
        designer(flow, save("submit"));
        assertEquals("任务流校验不通过，请将鼠标悬停于红色高亮区域查看错误信息。", flow.getMessages("error").get(0));
        // The list is refreshed so that its submit acts on the stored flow.
        Host.invokeOperation(list, "refresh");
        Forms.selectListRows(list, id);
        assertEquals("只允许添加一个结束节点。", Host.invokeOperation(list, "submit").getAllMessage());
        // status() joins the status letter and the enable flag. The refused submit leaves A1.
        assertEquals("A1", status(id));
        // the second end node is removed and the flow submitted, then audited
        designer(flow, event("deleteNode", "\"nodeId\": \"n5\""), save("submit"));
        // Both events ran in one call and in order, so n5 was removed before the submit.
        assertEquals("B1", status(id));
        assertTrue(Host.invokeOperation(list, "audit").isSuccess());
        assertEquals("C1", status(id));

        // reopened, the designer reloads the drawing and the nodes the user made
        BaseView reopened = list.showBill(id);
        designer(reopened, event("init", null));
        InitEventResult init = (InitEventResult) ((List<ActionEventResult>) ((Map<?, ?>) ((CustomControl) reopened.getControl("customcontrolap"))
                .getData()).get("result")).get(0).getData();
        // With n5 gone, the reloaded flow has four node states and status C.
        assertEquals(LAYOUT + " C 4", init.getNodeDataInfo() + " " + init.getArrangementStatus() + " " + init.getNodeStatusInfos().size());

        // published from the list: the dialog names the users and roles taking part
        assertTrue(Host.invokeOperation(list, "publish").isSuccess());
        BaseView publish = Forms.lastShown(list);
        Forms.setValue(publish, "user", new Object[]{2L});
        Forms.setValue(publish, "role", new Object[]{61L});
        Forms.click(publish, "btnok");
        assertEquals(List.of("发布成功。"), list.getMessages("success"));
        // disabled, it may not be published again
        assertTrue(Host.invokeOperation(list, "disable").isSuccess());
        assertEquals("C0", status(id));
        assertEquals("只允许发布“已审核”的可用任务流。", Host.invokeOperation(list, "publish").getAllMessage());
        assertTrue(Host.invokeOperation(list, "unaudit").isSuccess());
        assertEquals("A0", status(id));

        // the executors build the stored flow: start, fetch (model 7, org 101), rule 41 (model 7, org 101), end
        ProcessModel model = ProcessModelBuilder.getInstance().build(id);
        StringBuilder chain = new StringBuilder();
        // Only the first next node of each node is followed, and the chain ends at a node with
        // none. A branch would be missed.
        for (TaskNode n = model.getTaskNode(); n != null; n = n.getNextNodes().isEmpty() ? null : n.getNextNodes().get(0)) {
            chain.append(n.getNodeId()).append(n instanceof DataFetchTaskNode ? " " + ((DataFetchTaskNode) n).getAnaModelId() + ((DataFetchTaskNode) n).getOrgIds() : "")
                    .append(n instanceof BusinessRuleTaskNode ? " " + ((BusinessRuleTaskNode) n).getAnaModelId() + ((BusinessRuleTaskNode) n).getOrgIds()
                            + " " + ((BusinessRuleTaskNode) n).getBusinessRuleId() : "").append(";");
        }
        assertEquals("n1;n2 7[101];n3 7[101] 41;n4;", chain.toString());
        // Manager 1 comes from the flow itself, while user 2 and role 61 come from the publish
        // dialog.
        assertEquals("5 1 [1] [2] [61] " + LAYOUT, model.getAnaSystemId() + " " + model.getPeriodTypeId() + " " + model.getProcessManagerIds() + " "
                + model.getProcessUserIds() + " " + model.getProcessRoleIds() + " " + model.getNodeDataInfo());

        assertTrue(Host.invokeOperation(list, "delete").isSuccess());
        // The query has no filter, so after the delete no flow at all may be left, as this was the
        // only one.
        assertEquals(0, Host.query("pa_taskarrangement", "id").size());
    }

    private static String status(long id) {
        DynamicObject o = Host.query("pa_taskarrangement", "status, enable", new QFilter("id", "=", id)).get(0);
        return o.getString("status") + o.getString("enable");
    }

    private static List<String> rows(long id, String fields, String format) {
        // Each row's values are taken in property order. The format must therefore have one
        // placeholder per queried field, in that order.
        return Host.query("pa_taskarrangement", fields, new QFilter("id", "=", id)).stream()
                .map(r -> String.format(format, r.getDataEntityType().getProperties().stream().map(p -> r.get(p.getName())).toArray()))
                .sorted().collect(Collectors.toList());
    }

    private static kd.bos.entity.operate.result.OperationResult last(BaseView view) {
        // This is the latest operation result, so the view must have run at least one operation.
        return view.getOperationResults().get(view.getOperationResults().size() - 1);
    }

    /** The designer control sends each action the user takes as its own event. */
    private static void designer(BaseView flow, String... events) {
        for (String event : events) {
            // Each event is sent wrapped in an array of one.
            Forms.customEvent(flow, "customcontrolap", "", "[" + event + "]");
        }
    }

    private static String event(String code, String data) {
        // data travels as a JSON string inside the event, so it is wrapped in braces and only its
        // quotes are escaped; it should hold no backslash. For example, event("focus",
        // "\"nodeId\": \"n2\"") gives {"code": "focus", "data": "{\"nodeId\": \"n2\"}"}. Null data
        // leaves the key out.
        return "{\"code\": \"" + code + "\"" + (data == null ? "" : ", \"data\": \"{" + data.replace("\"", "\\\"") + "}\"") + "}";
    }

    /** The user clicks a node or line: its panel opens. */
    private static BaseView focus(BaseView flow, String data) {
        designer(flow, event("focus", data));
        return Forms.lastShown(flow);
    }

    private static String node(String id, String type, String name) {
        return event("addNode", "\"nodeId\": \"" + id + "\", \"nodeType\": \"" + type + "\", \"nodeName\": \"" + name + "\"");
    }

    private static String line(String id, String from, String to) {
        return event("addRelation", "\"relationId\": \"" + id + "\", \"sourceNodeId\": \"" + from + "\", \"targetNodeId\": \"" + to + "\"");
    }

    /** The designer saves or submits with its drawing, which it reloads later. */
    private static String save(String code) {
        return event(code, "\"nodeDataInfo\": \"" + LAYOUT + "\"");
    }
}
