package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Job 4: an adjustment type is set up on its form (model, pinned dimension and measure, and the data range built in
 * the range dialog it opens); a bill of that type with rows outside the range is refused at submit, one inside passes.
 */
class DataAdjustTypeTest {

    /** A model id past the int range, as the platform's ids are: the range dialog gets it back from JSON as a long. */
    private static final long MODEL = 7_000_000_007L;

    /**
     * This field set is used for both pa_t008 and pa_t008_d.
     */
    private static final String TABLE = "{\"type\": \"bill\", \"fields\": {\"org\": \"basedata:bos_org\", \"period\": \"basedata:bd_period\","
            + " \"channel\": \"text\", \"amount\": \"decimal\"}}";

    @Test
    void anAdjustmentTypeLimitsTheRowsABillMaySubmit() {
        Host.start(1L, 101L);
        // The one period spans the current month, so it always contains the day the test runs.
        LocalDate month = LocalDate.now().withDayOfMonth(1);
        Host.load("{\"metadata\": {\"pa_t008\": " + TABLE + ", \"pa_t008_d\": " + TABLE + "},"
                + "\"data\": {"
                + "\"bos_entityobject\": [{\"id\": 1, \"number\": \"bos_org\", \"pkfieldtype\": 1}, {\"id\": 2, \"number\": \"bd_period\", \"pkfieldtype\": 1}],"
                + "\"bos_org\": [{\"id\": 101, \"number\": \"O1\", \"name\": \"组织1\"}],"
                + "\"bd_periodtype\": [{\"id\": 1, \"number\": \"M\", \"name\": \"月\"}],"
                + "\"bd_period\": [{\"id\": 202, \"number\": \"P1\", \"name\": \"P1\", \"periodtype\": 1, \"periodyear\": " + month.getYear()
                + ", \"periodnumber\": " + month.getMonthValue() + ", \"begindate\": \"" + month + "\", \"enddate\": \"" + month.plusMonths(1).minusDays(1) + "\"}],"
                + "\"pa_anasystemsetting\": [{\"id\": 5, \"number\": \"S1\", \"name\": \"体系\", \"enable\": \"1\"}],"
                + "\"pa_dimension\": [{\"id\": 11, \"number\": \"org\", \"name\": \"组织\", \"dimensiontype\": \"1\", \"dimensionsource\": 1, \"system\": 5},"
                + "   {\"id\": 12, \"number\": \"period\", \"name\": \"期间\", \"dimensiontype\": \"1\", \"dimensionsource\": 2, \"system\": 5},"
                + "   {\"id\": 13, \"number\": \"channel\", \"name\": \"渠道\", \"dimensiontype\": \"3\", \"system\": 5}],"
                + "\"pa_measure\": [{\"id\": 21, \"number\": \"amount\", \"name\": \"金额\", \"measuretype\": \"1\", \"precision\": 2, \"system\": 5}],"
                + "\"pa_analysismodel\": [{\"id\": " + MODEL + ", \"number\": \"M1\", \"name\": \"模型\", \"analysis_system\": 5, \"tablenumber\": \"t008\","
                + "   \"enable\": \"1\", \"version\": \"1\", \"periodtype\": 1,"
                + "   \"dimension_entry\": [{\"dimension\": 11, \"necessity_dim\": \"0\"}, {\"dimension\": 12, \"necessity_dim\": \"1\"}, {\"dimension\": 13}],"
                + "   \"measure_entry\": [{\"measure\": 21}]}],"
                + "\"pa_accperiodlock\": [{\"id\": 301, \"analysissystem\": 5, \"analysismodel\": " + MODEL + ", \"choseorg\": 101, \"period\": 202, \"isopen\": \"1\"}]}}");

        // the type: a model is picked on its row only once a system is chosen (the plug-in's own tip)
        BaseView type = Forms.openForm("pa_dataadjusttype");
        int row = Forms.addRow(type, "entryentity");
        EntryGrid grid = type.getControl("entryentity");
        grid.selectRows(row);
        // With no system chosen, no model F7 opens. The tip is read as the form's last message.
        assertNull(Forms.openF7(type, "analmodel", row));
        assertEquals("请先选择“分析体系”。", type.getMessages().get(type.getMessages().size() - 1).text);
        Forms.setValue(type, "number", "AT1");
        Forms.setValue(type, "name", "渠道调整");
        Forms.setValue(type, "analysissystem", 5L);
        Forms.pick(Forms.openF7(type, "analmodel", row), MODEL);
        // 13 is the channel dimension and 21 the amount measure defined above.
        Forms.pick(Forms.openF7(type, "dimension", row), 13L);
        Forms.pick(Forms.openF7(type, "measure", row), 21L);

        assertTrue(Forms.invokeOperation(type, "save").isSuccess(), type.getMessages().toString());
        // The id is read back by number, the unique value set on the form.
        long typeId = QueryServiceHelper.queryOne("pa_dataadjusttype", "id", new QFilter[]{new QFilter("number", "=", "AT1")}).getLong("id");

        // the list opens with the saved (enabled) type offered by its adjustment-type filter, which sets no filter yet,
        // and with the model's period as the period filter's only choice and its default
        ListView list = Forms.openList("pa_dataadjust");
        FilterColumn typeColumn = column(list, "dataadjusttype.id");
        // The filter offers only the one type saved above.
        assertEquals(List.of(String.valueOf(typeId)), typeColumn.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
        assertNull(list.getControlFilters().getFilter("dataadjusttype.id"));
        FilterColumn periodColumn = column(list, "period.name");
        assertEquals(List.of("202"), periodColumn.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList()));
        assertEquals(List.of("202"), periodColumn.getDefaultValues());
        // The period default is applied as a filter value, as the id string "202".
        assertEquals(List.of("202"), list.getControlFilters().getFilter("period.id"));

        // two bills of the type are saved from its filtered list while it has no range yet: channel B and channel A
        Map<String, List<Object>> panel = Map.of("analysissystem.id", List.of(5L), "analysismodel.id", List.of(MODEL), "dataadjusttype.id", List.of(typeId));
        Forms.search(list, panel);
        // Both bills are saved before the type has a range, so saving them is not held back by it.
        long billB = bill(list, typeId, "TZ-B", "B");
        long billA = bill(list, typeId, "TZ-A", "A");
        // Searching again makes the list show the two new bills, which submit() then selects.
        Forms.search(list, panel);

        // the range: the dialog offers the model's dimensions but the period; the user keeps channel A only
        Forms.click(type, "checkconditiondesc");
        BaseView range = Forms.lastShown(type);
        assertEquals("pa_filter_config", range.getFormId());
        FilterGrid filter = range.getControl("filtergridap");
        assertEquals("[org.number, org.name, channel]", filter.getFilterColumns().stream().map(c -> ((Map<?, ?>) c).get("fieldName")).collect(Collectors.toList()).toString());
        filter.getFilterGridState().getFilterCondition().getFilterRow().add(new SimpleFilterRow("channel", "83", "A"));
        Forms.click(range, "btnok");
        // The type is saved again, so the range set in the dialog reaches the stored entry.
        OperationResult saved = Forms.invokeOperation(type, "save");
        assertTrue(saved != null && saved.isSuccess(), type.getMessages().toString());
        DynamicObject stored = QueryServiceHelper.queryOne("pa_dataadjusttype",
                "analysissystem, entryentity.analmodel as model, entryentity.dimension.fbasedataid as dim,"
                        + " entryentity.measure.fbasedataid as mea, entryentity.checkconditiondesc as descr, entryentity.checkcondition_tag as cond",
                new QFilter[]{new QFilter("id", "=", typeId)});
        assertEquals(5L, stored.getLong("analysissystem"));
        assertEquals(MODEL, stored.getLong("model"));
        assertEquals(13L, stored.getLong("dim"));
        assertEquals(21L, stored.getLong("mea"));
        assertTrue(stored.getString("descr").contains("A"), stored.getString("descr"));
        String cond = stored.getString("cond");
        // The stored condition is JSON text; it must name the channel field and the value A.
        assertTrue(cond.contains("\"fieldName\":\"channel\"") && cond.contains("\"value\":\"A\""), cond);

        // submitted now from the list (the bill form's own submit leaves the range to the save), the channel B bill is
        // outside the range and refused; the channel A one passes
        assertEquals("调整单录入的数据不在允许调整的数据范围内，请检查后再提交。", submit(list, billB));
        assertNull(submit(list, billA));
    }

    /** The list's common filter column of this field. */
    private static FilterColumn column(ListView list, String fieldName) {
        return list.getCommonFilterColumns().stream().filter(c -> fieldName.equals(c.getFieldName())).findFirst().orElseThrow();
    }

    /** A bill of the type with one new-data card of one row in this channel, saved. */
    private static long bill(ListView list, long typeId, String billNo, String channel) {
        BaseView bill = list.showBill(null);
        // A bill opened from a list filtered by type takes that type.
        assertEquals(typeId, ((DynamicObject) bill.getModel().getValue("dataadjusttype")).getLong("id"));
        Forms.setValue(bill, "createorg", 101L);
        Forms.setValue(bill, "period", 202L);
        Forms.setValue(bill, "billno", billNo);
        int card = Forms.addRow(bill, "summaryentry");
        Forms.setValue(bill, "adjtitle", "卡片", card);
        // adjtype "1" is a new-data card, so it gets only an after row and no before row.
        Forms.setValue(bill, "adjtype", "1", card);
        int after = Forms.addRow(bill, "afteradjustentry");
        Forms.setValue(bill, "org_p", 101L, after);
        Forms.setValue(bill, "channel_p", channel, after);
        Forms.setValue(bill, "amount_p", new BigDecimal("30"), after);
        OperationResult saved = Forms.invokeOperation(bill, "save");
        assertTrue(saved != null && saved.isSuccess(), bill.getMessages().toString());
        return (Long) bill.getModel().getValue("id");
    }

    /** The bill selected in the list and submitted: the submit's first message, or null when it is submitted. */
    private static String submit(ListView list, long billId) {
        Forms.selectListRows(list, billId);
        OperationResult submitted = Forms.invokeOperation(list, "submit");
        // Status is read back from storage to confirm what the submit left behind.
        String status = QueryServiceHelper.queryOne("pa_dataadjust", "billstatus", new QFilter[]{new QFilter("id", "=", billId)}).getString("billstatus");
        if (submitted.isSuccess()) {
            // A submit that passes leaves the bill at B.
            assertEquals("B", status);
            return null;
        }
        // A refused bill stays saved (A), and the first error message is returned.
        assertEquals("A", status);
        return submitted.getAllErrorOrValidateInfo().get(0).getMessage();
    }
}
