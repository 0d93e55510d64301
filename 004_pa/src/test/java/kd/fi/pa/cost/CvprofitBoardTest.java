package kd.fi.pa.cost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;

/**
 * Job 25: a CVP schema pa_cvprofitschema (CvprofitSchemaEdit) takes income, variable cost and fixed cost as sums of the
 * model's amount filtered by cost type (set in pa_cvprofitformula with CvprofitFormulaPlugin and pa_cvprofitfilterdialog
 * with CvprofitFilterDialogPlugin) and the sales volume as the sum of qty; it is saved and enabled (CvprofitSchemaEnableOp
 * with CvprofitSchemaSaveValidator). The board pa_cvprofitboard (CvprofitBoardRptPlugin) computes the figures from the
 * model's rows of the chosen orgs and period; the result saved as a snapshot pa_cvprofitsnapshoot shows them again when
 * opened. Rows are added with the tree entry's add-row; insertentry adds a child under the current row (its filled values
 * cleared once confirmed), and the fixed cost sums two children, one of them a whole-number figure. A formula without rows
 * is refused, and so is a board query without orgs and period.
 */
class CvprofitBoardTest {

    @Test
    void schemaBoardAndSnapshot() {
        Host.start(1L, 101L);
        // The summary table and its detail table share one field list; row 6 lies in 202402 and
        // must never be counted.
        Host.load("""
            {"metadata": {"pa_t251": {"type": "bill", "fields": {%1$s}}, "pa_t251_d": {"type": "bill", "fields": {%1$s}}},
             "data": {
              "bos_org": [{"id": 101, "number": "O1", "name": "组织一"}, {"id": 102, "number": "O2", "name": "组织二"}],
              "bd_periodtype": [{"id": 1, "number": "M"}],
              "bd_period": [{"id": 202401, "number": "202401", "periodtype": 1}, {"id": 202402, "number": "202402", "periodtype": 1}],
              "bos_entityobject": [{"id": "bos_org", "number": "bos_org"}, {"id": "bd_period", "number": "bd_period"}],
              "pa_anasystemsetting": [{"id": 5, "number": "S1", "name": "体系", "enable": "1"}],
              "pa_dimension": [{"id": 11, "number": "org", "name": "组织", "dimensiontype": "1", "dimensionsource": "bos_org"},
                               {"id": 12, "number": "period", "name": "期间", "dimensiontype": "1", "dimensionsource": "bd_period",
                                "typefield": "periodtype", "group": 1},
                               {"id": 15, "number": "costtype", "name": "成本类型", "dimensiontype": "3"}],
              "pa_measure": [{"id": 21, "number": "amount", "name": "金额"}, {"id": 22, "number": "qty", "name": "数量"}],
              "pa_analysismodel": [{"id": 7, "number": "M1", "name": "模型", "analysis_system": 5, "tablenumber": "t251", "enable": "1",
                 "measure_entry": [{"measure": 21}, {"measure": 22}],
                 "dimension_entry": [{"dimension": 11, "necessity_dim": "0"}, {"dimension": 12, "necessity_dim": "1"}, {"dimension": 15}]}],
              "pa_t251": [%2$s, %3$s, %4$s, %5$s, %6$s, %7$s]}}
            """.formatted("\"org\": \"basedata:bos_org\", \"period\": \"basedata:bd_period\", \"costtype\": \"text\", \"amount\": \"decimal\", \"qty\": \"decimal\"",
                row(1, 101, 202401, "IN", 1000, 8), row(2, 101, 202401, "VC", 400, 0), row(3, 101, 202401, "FC", 300, 0),
                row(4, 102, 202401, "IN", 500, 2), row(5, 102, 202401, "VC", 100, 0), row(6, 101, 202402, "IN", 9999, 99)));

        BaseView schema = Forms.openForm("pa_cvprofitschema");
        Forms.setValue(schema, "number", "CVP1");
        Forms.setValue(schema, "name", "本量利");
        Forms.setValue(schema, "useorg", 101L);
        Forms.pick(Forms.openF7(schema, "model", -1), 7L);
        // One add-row plus three newentry calls give rows 0 to 3 for the four items.
        Forms.addRow(schema, "treeentryentity");
        for (int i = 0; i < 3; i++) {
            Forms.invokeOperation(schema, "newentry");
        }
        // Sales volume has no cost type, so its formula takes qty without a filter.
        String[][] items = {{"收入", "income", "IN"}, {"变动成本", "variable_cost", "VC"}, {"固定成本", "fixed_cost", "FC"}, {"销量", "sales_volume", null}};
        for (int row = 0; row < items.length; row++) {
            fill(schema, row, items[row][0], items[row][1], items[row][2], null);
        }
        // a child under the filled fixed-cost row: confirmed, the row is cleared and becomes the group of two children
        ((EntryGrid) schema.getControl("treeentryentity")).selectRows(2);
        Forms.invokeOperation(schema, "insertentry");
        // The row already holds values, so inserting under it asks first.
        Forms.answerConfirm(schema, MessageBoxResult.Yes);
        DynamicObjectCollection rows = schema.getModel().getEntryEntity("treeentryentity");
        // fill uses index 3 for both children, so each new child lands right below row 2.
        assertEquals(rows.get(2).getPkValue(), rows.get(3).getLong("pid"));
        assertNull(rows.get(2).get("attribute"));
        assertNull(rows.get(2).get("evaluation"));
        fill(schema, 3, "固定成本一", "fixed_cost", "FC", null);
        ((EntryGrid) schema.getControl("treeentryentity")).selectRows(2);
        // Nothing is answered here, since row 2 holds no values any more.
        Forms.invokeOperation(schema, "insertentry");
        // The second child is a whole-number figure of 50 with no measure or filter.
        fill(schema, 3, "固定成本二", "fixed_cost", null, new BigDecimal("50"));
        // The formula text names the measure only; the cost type filter is not part of it.
        assertEquals("sum(金额)", schema.getModel().getValue("evaluation", 0));
        assertTrue(Forms.invokeOperation(schema, "save").isSuccess(), schema.getMessages().toString());
        assertTrue(Forms.invokeOperation(schema, "enable").isSuccess(), schema.getMessages().toString());
        Object schemaId = schema.getModel().getDataEntity().getPkValue();
        // This reads the stored flag, not the view.
        assertEquals("1", Host.query("pa_cvprofitschema", "enable", new QFilter("id", "=", schemaId)).get(0).getString("enable"));

        Forms.invokeOperation(schema, "cvpboard");
        BaseView board = Forms.lastShown(schema);
        // The board refuses the query until orgs and a period are set.
        assertEquals(List.of("请按要求填写“组织”、“期间”。"), board.getMessages("tip"));
        Forms.setValue(board, "orgset", new Object[]{101L, 102L});
        Forms.setValue(board, "period", 202401L);
        Forms.searchReport(board);
        // orgs 101 and 102 in 202401: income 1000 + 500 over 8 + 2 units, variable cost 400 + 100, fixed cost 300 + the figure 50
        Map<String, Object> original = figures(board);
        // TreeMap keys sort alphabetically, so the text is stable. Unit price is 1500 / 10 = 150
        // and unit variable cost is 500 / 10 = 50; row 6 (9999 in 202402) is left out.
        assertEquals("{fixed_cost=350, income=1500, sales_volume=10, unit_price=150, unit_variable_cost=50, unit_variable_expenses=null, variable_cost=500}",
                original.toString());

        Forms.itemClick(board, "toolbarap", "tblsaveas");
        // The click alone gives one tip; the data comes from the control's event below.
        assertEquals(1, board.getMessages("tip").size());
        // the board's control sends back the data it shows
        Forms.customEvent(board, "cvprofitboard", "saveas", JSON.toJSONString(((Map<?, ?>) ((CustomControl) board.getControl("cvprofitboard")).getData()).get("data"),
                SerializerFeature.WriteMapNullValue));
        // The data was sent with nulls written out, so unit_variable_expenses stays a key with
        // null in the snapshot and the compare below still holds.
        BaseView snapshotAs = Forms.lastShown(board);
        Forms.setValue(snapshotAs, "number", "KZ1");
        Forms.setValue(snapshotAs, "name", "快照一");
        assertTrue(Forms.invokeOperation(snapshotAs, "save").isSuccess(), snapshotAs.getMessages().toString());

        // The snapshot is read back from storage by its key.
        BaseView snapshot = Forms.openForm("pa_cvprofitsnapshoot", snapshotAs.getModel().getDataEntity().getPkValue());
        // The control's mounted event is raised before its data is read, as a shown page would do.
        Forms.customEvent(snapshot, "cvprofitboard", "mounted", null);
        assertEquals(original.toString(), figures(snapshot).toString());
    }

    /** Sets a schema row's item and attribute and its formula in the formula dialog: the amount of a cost type, the qty, or a figure. */
    private static void fill(BaseView schema, int row, String item, String attribute, String costType, BigDecimal figure) {
        Forms.setValue(schema, "reportitem", item, row);
        Forms.setValue(schema, "attribute", attribute, row);
        ((EntryGrid) schema.getControl("treeentryentity")).selectRows(row);
        ((LargeTextEdit) schema.getControl("evaluation")).detailClick(Collections.emptyMap());
        BaseView formula = Forms.lastShown(schema);
        // Only on the first row, confirming with no formula rows is checked to be refused before a
        // row is added.
        if (row == 0) {
            Forms.click(formula, "btnok");
            assertEquals(List.of("取值公式不能为空。"), formula.getMessages("tip"));
        }
        int line = Forms.addRow(formula, "entryentity");
        if (figure != null) {
            Forms.setValue(formula, "v", figure, line);
        } else {
            // Measure 22 is qty and is used only when there is no cost type; 21 is amount.
            Forms.setValue(formula, "m", costType == null ? 22L : 21L, line);
        }
        // A cost type adds a costtype filter through the condition dialog.
        if (costType != null) {
            Forms.click(formula, "dt");
            BaseView filter = Forms.lastShown(formula);
            FilterCondition condition = new FilterCondition();
            condition.setFilterRow(Collections.singletonList(new SimpleFilterRow("costtype", "83", costType)));
            ((FilterGrid) filter.getControl("filtergridap")).getFilterGridState().setFilterCondition(condition);
            Forms.click(filter, "btnok");
        }
        Forms.click(formula, "btnok");
    }

    private static String row(long id, long org, long period, String type, int amount, int qty) {
        return "{\"id\": %d, \"org\": %d, \"period\": %d, \"costtype\": \"%s\", \"amount\": %d, \"qty\": %d}".formatted(id, org, period, type, amount, qty);
    }

    /** The figures the board's control got, by attribute (numbers without trailing zeros). */
    private static Map<String, Object> figures(BaseView view) {
        Map<?, ?> data = (Map<?, ?>) ((Map<?, ?>) ((CustomControl) view.getControl("cvprofitboard")).getData()).get("data");
        // Sorted keys give the same toString for the board and the snapshot.
        Map<String, Object> figures = new TreeMap<>();
        ((Map<?, ?>) data.get("original")).forEach((k, v) -> figures.put((String) k,
                v == null ? null : new BigDecimal(v.toString()).stripTrailingZeros().toPlainString()));
        return figures;
    }
}
