package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.review.model.AbstractNode;
import kd.fi.pa.review.model.MoreNode;
import kd.fi.pa.review.model.Node;
import kd.fi.pa.review.model.TraceModel;

/**
 * Job 15: D1's summary value 9.25 is traced on pa_datatrace (PADataTraceCustomControlFormPlugin): its graph names the
 * allocation BR1 sent from D0 (1.25, 25% of the 5.00 sent; three other receivers folded), the "+" of the rest traces
 * back to adjustment bill TZ-1's 3.00 and the loaded 5.00; the folded receivers are picked in the dialog
 * pa_data_review_select, where unticking the traced receiver is refused with the dialog's message. X2's 1.25 traces
 * through BR3's derivation step to D2 and on to the allocation that gave D2 its 1.25. GD1's 1.85, made by
 * BR2's generate step from D1's 9.25, traces to that rule, and its detail form (pa_data_reviewgendetail) shows both rows.
 */
class DataTraceFormTest extends AllocatedModel {

    /**
     * Returns the map the plugin last set on custom_control. Each check reads it straight after
     * the event whose reply it tests, because the next event puts its own reply there.
     */
    private static Map<String, Object> sent(BaseView view) {
        return (Map<String, Object>) ((CustomControl) view.getControl("custom_control")).getData();
    }

    /** The first node of a graph with this business type. */
    private static Node node(TraceModel graph, String typeValue) {
        // The instanceof check skips MoreNode and "+" nodes. orElseThrow fails here if no node has
        // this type, before any later cast or lookup can.
        return (Node) graph.getNodes().stream().filter(n -> n instanceof Node && typeValue.equals(((Node) n).getData().getTypeValue()))
                .findFirst().orElseThrow();
    }

    /** The nodes with an edge into the target, as "type value" (folded ones as "label percentage"). */
    private static List<String> into(TraceModel graph, AbstractNode target) {
        return linked(graph, target, true);
    }

    /** The nodes an edge of the source leads to, likewise. */
    private static List<String> outOf(TraceModel graph, AbstractNode source) {
        return linked(graph, source, false);
    }

    /**
     * Edges hold only node ids, so the ids are first mapped back to nodes; toMap throws if a graph
     * repeats an id. The result is sorted so the assertions do not depend on edge order. A node
     * that is neither Node nor MoreNode, like the "+", is listed by its type.
     */
    private static List<String> linked(TraceModel graph, AbstractNode node, boolean into) {
        Map<String, AbstractNode> byId = graph.getNodes().stream().collect(Collectors.toMap(AbstractNode::getId, n -> n));
        return graph.getEdges().stream().filter(e -> (into ? e.getTarget() : e.getSource()).equals(node.getId()))
                .map(e -> byId.get(into ? e.getSource() : e.getTarget()))
                .map(n -> n instanceof Node ? ((Node) n).getData().getTypeValue() + " " + ((Node) n).getData().getMeasureValue()
                        : n instanceof MoreNode ? ((MoreNode) n).getLabel() + " " + ((MoreNode) n).getPercentage() : n.getType())
                .sorted().collect(Collectors.toList());
    }

    private static String text(BaseView view, String label) {
        return ((Label) view.getControl(label)).getText();
    }

    @Test
    void summaryValuesAreTracedBackThroughTheRulesAndBillsThatMadeThem() {
        // This parameter object is reused for the X2 and GD1 traces further down with only
        // summaryId changed, so the other three values hold for all three traces.
        FormShowParameter p = new FormShowParameter();
        p.setFormId("pa_datatrace");
        p.setCustomParam("modelId", 7L);
        p.setCustomParam("summaryId", 9002L);
        p.setCustomParam("measureNumber", "amount");
        p.setCustomParam("subExecLogId", 0L);
        BaseView view = Forms.open(p);
        Forms.customEvent(view, "custom_control", "mounted", null);
        TraceModel graph = (TraceModel) sent(view).get("init");
        // 9.25 = 1.25 received from the allocation + 8.00 before it
        Node root = (Node) graph.getNodes().get(0);
        assertEquals("9.25 费用", root.getData().getMeasureValue() + " " + root.getData().getAccount());
        assertEquals(List.of("share_detail 1.25", "summary 8.00"), into(graph, root));
        Node received = node(graph, "share_detail");
        // 1.25 of the 5.00 sent is 25%, so each of the four receivers gets an equal share.
        assertEquals("25.00%", received.getData().getApportion().getPercentage());
        // D0's 10.00 sent 5.00 (the -5.00 row) to D1 and three folded receivers (75%)
        Node sender = node(graph, "share_summary");
        assertEquals("10.00", sender.getData().getMeasureValue());
        assertEquals(List.of("固定", "按部门接收"), sender.getData().getRules().stream().map(r -> r.getText()).collect(Collectors.toList()));
        // D0 sends 5.00 and books it as the -5.00 offset row: D1's 1.25 plus the fold's 75%, which
        // is 3 × 1.25 = 3.75.
        assertEquals(List.of("3个分摊 75.00%", "share_detail 1.25", "share_off_detail -5.00"), outOf(graph, sender));
        // clicking it shows the business rule and its sender condition
        Forms.customEvent(view, "custom_control", "nodeClick", JSON.toJSONString(sender));
        assertEquals("分摊规则", text(view, "rulelabel"));
        assertEquals("D0", view.getModel().getValue("sourcevalue", 0));
        assertEquals("部门 全部", view.getModel().getValue("targetname", 0) + " " + view.getModel().getValue("targetvalue", 0));

        // the "+" left of the 8.00 traces it further: adjustment 3.00 and the loaded 5.00
        Node before = (Node) graph.getNodes().stream().filter(n -> n instanceof Node && "8.00".equals(((Node) n).getData().getMeasureValue()))
                .findFirst().orElseThrow();
        // Expanding a "+" needs its id and the node it stands beside as "relative". The reply
        // gives a partial graph under "add" and names the "+" under "replace", so that node is
        // swapped out.
        AbstractNode plus = graph.getNodes().stream().filter(n -> "source".equals(n.getType())).findFirst().orElseThrow();
        JSONObject click = new JSONObject();
        click.put("type", "source");
        click.put("id", plus.getId());
        click.put("relative", JSON.toJSONString(before));
        Forms.customEvent(view, "custom_control", "nodeClick", click.toJSONString());
        TraceModel added = (TraceModel) sent(view).get("add");
        assertEquals(plus.getId(), sent(view).get("replace"));
        // 3.00 + 5.00 = 8.00, so the two sources account for the whole value before the
        // allocation.
        assertEquals(List.of("adjust_detail 3.00", "summary 5.00"), into(added, before));
        Forms.customEvent(view, "custom_control", "nodeClick", JSON.toJSONString(node(added, "adjust_detail")));
        assertEquals("TZ-1", text(view, "billlabel"));
        assertEquals("部门调整", view.getModel().getValue("adjustcontent1"));

        // the three folded receivers are picked in the dialog; D1, the traced one, cannot be unticked
        MoreNode folded = (MoreNode) graph.getNodes().stream().filter(n -> n instanceof MoreNode).findFirst().orElseThrow();
        assertEquals("3个分摊 75.00%", folded.getLabel() + " " + folded.getPercentage());
        click = new JSONObject();
        click.put("type", "more");
        click.put("id", folded.getId());
        // The receivers already on the graph go along as "brothers"; D1 among them is the one the
        // dialog then refuses to untick.
        click.put("brothers", List.of(received, node(graph, "share_off_detail")));
        click.put("relative", JSON.toJSONString(sender));
        Forms.customEvent(view, "custom_control", "nodeClick", click.toJSONString());
        BaseView dialog = Forms.lastShown(view);
        assertEquals("金额 : 10.00 固定", text(dialog, "amountlabel") + " " + text(dialog, "sharerulelabel"));
        // Four cards at 25% each: D1 is the traced receiver, and D2 to D4 are the three that were
        // folded.
        assertEquals(List.of("部门 : D1 金额 1.25 占比25.00%", "部门 : D2 金额 1.25 占比25.00%", "部门 : D3 金额 1.25 占比25.00%",
                "部门 : D4 金额 1.25 占比25.00%"), dialog.getModel().getEntryEntity("cardentry").stream()
                .map(c -> c.getString("carddimension") + " " + c.getString("cardamount") + " " + c.getString("proportion")).collect(Collectors.toList()));
        CardEntry cards = dialog.getControl("cardentry");
        // Card 0 is D1, so the refusal tip is expected. Card 2 is D3, the one then shown on its
        // own.
        cards.clickCard(0);
        assertEquals(List.of("被追溯的数据不能隐藏。"), dialog.getMessages("tip"));
        cards.clickCard(2);
        Forms.click(dialog, "confirm");
        // D3 is shown on its own, D2 and D4 stay folded (50%), the old fold goes
        JSONObject shown = JSON.parseObject(JSON.toJSONString(sent(view)));
        assertEquals("remove", shown.getString("event"));
        assertEquals(List.of(folded.getId()), shown.getJSONObject("remove").getJSONArray("nodes").stream()
                .map(n -> ((JSONObject) n).getString("id")).collect(Collectors.toList()));
        // The new fold's 50% is D2 plus D4 at 25% each; D3 keeps its 1.25.
        assertEquals(List.of("部门：D3 1.25", "2个分摊 50.00%"), shown.getJSONObject("add").getJSONArray("nodes").stream().map(n -> (JSONObject) n)
                .map(n -> n.containsKey("label") ? n.getString("label") + " " + n.getString("percentage")
                        : n.getJSONObject("data").getJSONObject("apportion").getString("dimension") + " " + n.getJSONObject("data").getString("measureValue"))
                .collect(Collectors.toList()));

        // X2's 1.25 was derived by BR3 from D2, which had received it from the allocation
        p.setCustomParam("summaryId", Host.query("pa_t151", "id", new QFilter("dept", "=", "X2")).get(0).getLong("id"));
        BaseView derived = Forms.open(p);
        Forms.customEvent(derived, "custom_control", "mounted", null);
        graph = (TraceModel) sent(derived).get("init");
        // X2 has a single incoming edge: its whole value came from the derivation step.
        assertEquals(List.of("derivation_detail 1.25"), into(graph, graph.getNodes().get(0)));
        Node source = node(graph, "derivation_summary");
        // The derivation moves D2's whole 1.25: D2 gets a -1.25 offset row and X2 the matching
        // detail.
        assertEquals(List.of("derivation_detail 1.25", "derivation_off_detail -1.25"), outOf(graph, source));
        assertEquals(List.of("自定义条件", "无 → 部门"), source.getData().getRules().stream().map(r -> r.getText()).collect(Collectors.toList()));
        Forms.customEvent(derived, "custom_control", "nodeClick", JSON.toJSONString(source));
        assertEquals("推导规则 自定义条件", text(derived, "rulelabel") + " " + text(derived, "label_name"));
        plus = graph.getNodes().stream().filter(n -> "source".equals(n.getType())).findFirst().orElseThrow();
        click = new JSONObject();
        click.put("type", "source");
        click.put("id", plus.getId());
        click.put("relative", JSON.toJSONString(source));
        Forms.customEvent(derived, "custom_control", "nodeClick", click.toJSONString());
        added = (TraceModel) sent(derived).get("add");
        assertEquals(List.of("share_detail 1.25"), into(added, source));
        // The allocation reached from D2 shows the same fold and offset row as in the first trace.
        assertEquals(List.of("3个分摊 75.00%", "share_detail 1.25", "share_off_detail -5.00"), outOf(added, node(added, "share_summary")));
        assertEquals(List.of(), derived.getMessages("error"));

        // GD1's 1.85 was generated by BR2 from D1's 9.25; its detail form shows the rule's sender and generated rows
        p.setCustomParam("summaryId", Host.query("pa_t151", "id", new QFilter("dept", "=", "GD1")).get(0).getLong("id"));
        BaseView generated = Forms.open(p);
        Forms.customEvent(generated, "custom_control", "mounted", null);
        graph = (TraceModel) sent(generated).get("init");
        assertEquals(List.of("generate_detail 1.85"), into(graph, graph.getNodes().get(0)));
        Node made = node(graph, "generate_detail");
        Forms.customEvent(generated, "custom_control", "nodeClick", JSON.toJSONString(made));
        assertEquals("生成规则", text(generated, "rulelabel1"));
        // The "generate_detail" event opens the detail form; the nodeClick before it only fills
        // the rule labels.
        Forms.customEvent(generated, "custom_control", "generate_detail", JSON.toJSONString(made));
        BaseView detail = Forms.lastShown(generated);
        // setScale(2) makes the check independent of the stored scale. It throws if more than two
        // decimals would need rounding.
        assertEquals("金额 1.85", detail.getModel().getValue("factorname") + " " + ((BigDecimal) detail.getModel().getValue("factorvalue")).setScale(2));
        // Lists are keyed by the container they are shown in, and toMap throws on a repeated
        // container. The D1 row is the sender D1 in one list and GD1 in the other. 1.85 is a fifth
        // of 9.25.
        assertEquals(Map.of("sendpanel", "9.25", "generatepanel", "1.85"), detail.getShownForms().stream().collect(Collectors.toMap(
                v -> v.getFormShowParameter().getOpenStyle().getTargetKey(), v -> ((ListView) v).getListData().stream()
                        .filter(r -> r.getString("dept").endsWith("D1")).findFirst().orElseThrow().getBigDecimal("amount").setScale(2).toString())));
        // Checked only at the end, so an error raised by any event on the first view counts.
        assertEquals(List.of(), view.getMessages("error"));
        assertEquals(List.of(), generated.getMessages("error"));
    }
}
