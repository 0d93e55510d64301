package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Toolbar;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * Job 17: share factors. A fixed factor over org and dept gets its rows in the detail grid (a row without its dept is
 * refused), from the grid's template filled in and imported (a file row repeating a grid row replaces it), is saved,
 * exported, submitted and audited; its rows keep the "ids,joined" key and value the allocation engine reads. A period
 * factor gets its values per period on a pa_sharefactor_period bill opened from the factor list: a bill without period
 * and a second bill for the same period are refused, the saved/audited bill is written back to the factor's
 * shareperiodentry (id, period, number, status C as the engine demands) and removed from it when deleted - also when
 * two bills of the factor are deleted together from the list.
 */
class ShareFactorFormTest {

    @Test
    void factorRowsAreSavedImportedAndWrittenBackByPeriod() throws Exception {
        Host.start(1L, 101L);
        Host.load("""
            {"data": {
              "bos_org": [{"id": 101, "number": "O1", "name": "组织一", "enable": "1"}, {"id": 102, "number": "O2", "name": "组织二", "enable": "1"}],
              "bd_periodtype": [{"id": 1, "number": "M", "name": "月"}],
              "bd_period": [{"id": 202401, "number": "202401", "name": "202401", "periodtype": 1, "begindate": "2024-01-01", "enddate": "2024-01-31"},
                            {"id": 202402, "number": "202402", "name": "202402", "periodtype": 1, "begindate": "2024-02-01", "enddate": "2024-02-29"}],
              "bos_entityobject": [{"id": "bos_org", "number": "bos_org"}, {"id": "bd_period", "number": "bd_period"}],
              "pa_anasystemsetting": [{"id": 5, "number": "S1", "name": "体系", "enable": "1"}],
              "pa_dimension": [{"id": 11, "number": "org", "name": "组织", "dimensiontype": "1", "dimensionsource": "bos_org", "system": 5},
                               {"id": 12, "number": "period", "name": "期间", "dimensiontype": "4", "dimensionsource": "bd_period", "system": 5},
                               {"id": 14, "number": "dept", "name": "部门", "dimensiontype": "3", "system": 5}],
              "pa_analysismodel": [{"id": 7, "number": "M1", "name": "模型", "analysis_system": 5, "tablenumber": "t171", "enable": "1",
                 "dimension_entry": [{"dimension": 11, "necessity_dim": "0"}, {"dimension": 12, "necessity_dim": "1"}, {"dimension": 14}]}]}}
            """);
        ListView list = Forms.openList("pa_sharefactor");
        // The list is filtered to system 5 and model 7, and a new factor takes its model from that
        // filter.
        Forms.search(list, Map.of("analysis_system.id", List.of(5L), "analysis_model.id", List.of(7L)));
        BaseView form = list.showBill(null);
        assertEquals(7L, form.getModel().getValue("analysis_model_id"));
        Forms.setValue(form, "number", "SF1");
        Forms.setValue(form, "name", "人数");
        Forms.setValue(form, "factortype", "1");
        // Picking the org and dept dimensions opens the detail grid as a child view, taken next.
        Forms.setValue(form, "dimension", new Long[] {11L, 14L});
        BaseView grid = Forms.lastShown(form);
        int r = Forms.addRow(grid, "show_entry");
        Forms.setValue(grid, "org", 101L, r);
        Forms.setValue(grid, "value", new BigDecimal("1"), r);
        // The dept is still blank, so the first grid row is incomplete and save is refused.
        assertFalse(Forms.invokeOperation(form, "save").isSuccess());
        assertEquals(List.of("第1行维度需全部填写。"), form.getMessages("tip"));
        Forms.setValue(grid, "dept", "G1", r);

        // the grid's template: field numbers in row 2; the filled-in file adds two rows and replaces 101,G1
        Forms.itemClick(grid, "tbmain", "downtemplate");
        List<List<String>> template = Workbooks.read(grid.getDownloads().get(0));
        assertEquals(List.of("org.number", "org.name", "dept", "value"), template.get(2));
        // The file row O1/G1 has the same key as the grid row 101,G1, so it replaces that row's
        // value 1 with 5 instead of adding a fourth row.
        upload(grid, template, List.of(List.of("O2", "", "G2", "2"), List.of("O1", "", "G3", "3"), List.of("O1", "", "G1", "5")));
        Forms.invokeOperation(form, "save");
        Forms.invokeOperation(form, "submit");
        Forms.invokeOperation(form, "audit");
        // The key joins the row's ids in dimension order with a comma: org 101 and dept G1 give
        // "101,G1".
        assertEquals(Map.of("101,G1", new BigDecimal("5"), "101,G3", new BigDecimal("3"), "102,G2", new BigDecimal("2")), factorRows("pa_sharefactor"));
        assertEquals("C", Host.query("pa_sharefactor", "status", new QFilter("number", "=", "SF1")).get(0).getString("status"));
        Forms.itemClick(grid, "tbmain", "exportentry");
        // This is the second download of the grid, after the template.
        List<List<String>> export = Workbooks.read(grid.getDownloads().get(1));
        // The replaced G1 row comes last, in the order of the file rows.
        assertEquals(List.of(List.of("O2", "组织二", "G2", "2"), List.of("O1", "组织一", "G3", "3"), List.of("O1", "组织一", "G1", "5")),
                export.subList(4, export.size()));

        // a period factor: its values for 202401 on a period bill opened from the factor list
        BaseView form2 = list.showBill(null);
        Forms.setValue(form2, "number", "SF2");
        Forms.setValue(form2, "name", "面积");
        // Type "0" is the period factor, valued per period on separate bills.
        Forms.setValue(form2, "factortype", "0");
        Forms.setValue(form2, "dimension", new Long[] {14L});
        Forms.invokeOperation(form2, "save");
        DynamicObject saved = Host.query("pa_sharefactor", "status, enable", new QFilter("number", "=", "SF2")).get(0);
        // A saved, unsubmitted factor is status A and enabled.
        assertEquals("A1", saved.getString("status") + saved.getString("enable"));
        BaseView bill = periodBill(list, form2.getModel().getValue("id"), "QJ-1");
        // The period is still empty at this point.
        assertEquals("期间不能为空。", Forms.invokeOperation(bill, "save").getAllMessage());
        Forms.setValue(bill, "period", 202401L);
        // Setting the period opens the values grid as a child of the bill.
        BaseView values = Forms.lastShown(bill);
        for (String[] row : new String[][] {{"G1", "1"}, {"G2", "3"}}) {
            r = Forms.addRow(values, "show_entry");
            Forms.setValue(values, "dept", row[0], r);
            Forms.setValue(values, "value", new BigDecimal(row[1]), r);
        }
        Forms.invokeOperation(bill, "save");
        Object billId = bill.getModel().getValue("id");
        // saved, not submitted: the bill is A and opens again from its list for editing
        ListView bills = Forms.openList("pa_sharefactor_period");
        Forms.search(bills, Map.of("analysis_system.id", List.of(5L), "analysis_model.id", List.of(7L)));
        // A bill in status A opens in edit mode.
        assertEquals(BillOperationStatus.EDIT, ((BillView) bills.showBill(billId)).getBillStatus());
        Forms.invokeOperation(bill, "submit");
        Forms.invokeOperation(bill, "audit");
        // A period bill's key starts with the period id: "202401,G1".
        assertEquals(Map.of("202401,G1", new BigDecimal("1"), "202401,G2", new BigDecimal("3")), factorRows("pa_sharefactor_period"));
        DynamicObject written = Host.query("pa_sharefactor", "shareperiodentry.shareperiodid id, shareperiodentry.shareperiodperiod period,"
                + " shareperiodentry.shareperiodnum num, shareperiodentry.shareperiodstatus status", new QFilter("number", "=", "SF2")).get(0);
        // The write-back puts the bill's id, period, bill number and status C on the factor.
        assertEquals(List.of(billId, 202401L, "QJ-1", "C"), List.of(written.get("id"), written.get("period"), written.get("num"), written.get("status")));

        BaseView bill2 = periodBill(list, form2.getModel().getValue("id"), "QJ-2");
        Forms.setValue(bill2, "period", 202401L);
        // SF2 already has the audited bill for 202401.
        assertEquals("所选分摊因子已存在相同期间的期间因子值，请重新选择期间。", Forms.invokeOperation(bill2, "save").getAllMessage());
        // the user takes the next period for it instead; both bills of SF2 are then deleted together from the list
        Forms.setValue(bill2, "period", 202402L);
        Forms.invokeOperation(bill2, "save");
        Object bill2Id = bill2.getModel().getValue("id");

        // Only the first bill was audited, so only it is unaudited before the delete.
        Forms.selectListRows(bills, billId);
        Forms.invokeOperation(bills, "unaudit");
        Forms.selectListRows(bills, billId, bill2Id);
        Forms.invokeOperation(bills, "delete");
        assertEquals(0, Host.query("pa_sharefactor_period", "id", new QFilter("id", "=", billId)).size());
        // No shareperiodentry row with a positive bill id may remain on SF2 once both bills are
        // deleted.
        assertEquals(0, Host.query("pa_sharefactor", "shareperiodentry.shareperiodid id", new QFilter("number", "=", "SF2"),
                new QFilter("shareperiodentry.shareperiodid", ">", 0L)).size());
    }

    /** The factor list's "set period values" on one factor opens a new period bill with the factor's fields. */
    private static BaseView periodBill(ListView list, Object factorId, String billNo) {
        // Refreshes so that a factor saved after the list opened can be selected.
        list.refresh();
        Forms.selectListRows(list, factorId);
        Forms.invokeOperation(list, "setsharefactor_period");
        BaseView bill = Forms.lastShown(list);
        assertEquals(factorId, bill.getModel().getValue("sharefactor_id"));
        Forms.setValue(bill, "billno", billNo);
        return bill;
    }

    /** The saved factor rows (of all factors or bills of the entity): the dimension key and its value. */
    private static Map<String, BigDecimal> factorRows(String entity) {
        Map<String, BigDecimal> rows = new TreeMap<>();
        for (DynamicObject row : Host.query(entity, "share_factor_entry.value_pks_tag k, share_factor_entry.value v")) {
            // Rows with a null or empty key are skipped, so they do not enter the map.
            if (row.getString("k") != null && !row.getString("k").isEmpty()) {
                rows.put(row.getString("k"), row.getBigDecimal("v").stripTrailingZeros());
            }
        }
        return rows;
    }

    /** The user fills the template's data rows in and uploads the file on the grid's toolbar. */
    private static void upload(BaseView grid, List<List<String>> template, List<List<String>> rows) throws Exception {
        byte[] xlsx = Workbooks.fill(template, rows);
        // The file goes to the attachment service first, and the toolbar's importentry item reads
        // it from that URL.
        String url = FileServiceFactory.getAttachmentFileService().upload("/pa/factor.xlsx", new ByteArrayInputStream(xlsx));
        ((Toolbar) grid.getControl("tbmain")).upload("importentry", url);
    }
}
