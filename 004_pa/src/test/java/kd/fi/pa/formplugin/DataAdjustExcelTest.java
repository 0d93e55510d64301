/*
 * Drives the adjustment bill through an Excel round trip of its after rows. It builds a bill on
 * model 7 whose card holds one before row and one after row, then downloads the import template
 * and checks its header and data rows. It uploads a file with an unknown org, which is refused,
 * then a valid file, whose rows replace the card's after rows. Finally it exports the whole bill
 * and compares the last three rows with the card's rows. The errors helper reads the messages that
 * the upload-result form lists.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

/** Job 2: the adjustment bill's after rows round-trip through Excel: template, import, whole-bill export. */
class DataAdjustExcelTest {

    /**
     * One bill layout with org and period base-data fields and a decimal amount, used for both
     * pa_t006 and pa_t006_d.
     */
    private static final String TABLE = "{\"type\": \"bill\", \"fields\": {\"org\": {\"type\": \"basedata:bos_org\", \"name\": \"组织\"},"
            + " \"period\": {\"type\": \"basedata:bd_period\", \"name\": \"期间\"}, \"amount\": {\"type\": \"decimal\", \"name\": \"金额\"}}}";

    @Test
    void afterRowsAreImportedFromExcelAndTheBillIsExported() throws IOException {
        Host.start(1L, 101L);
        // The first day of the current month. Its first seven characters (year-month) are both the
        // number and the name of period 202, so the expected template and export cells can be
        // built from it.
        String month = LocalDate.now().withDayOfMonth(1).toString();
        // Period lock 301 opens period 202 for org 101 under system 5 and model 7. The model's
        // period dimension 12 is the required one.
        Host.load("{\"metadata\": {\"pa_t006\": " + TABLE + ", \"pa_t006_d\": " + TABLE + "}, \"data\": {"
                + "\"bos_entityobject\": [{\"id\": 1, \"number\": \"bos_org\"}, {\"id\": 2, \"number\": \"bd_period\"}],"
                + "\"bos_org\": [{\"id\": 101, \"number\": \"O1\", \"name\": \"组织1\", \"enable\": \"1\"}, {\"id\": 102, \"number\": \"O2\", \"name\": \"组织2\", \"enable\": \"1\"}],"
                + "\"bd_periodtype\": [{\"id\": 1, \"number\": \"M\", \"name\": \"月\"}],"
                + "\"bd_period\": [{\"id\": 202, \"number\": \"" + month.substring(0, 7) + "\", \"name\": \"" + month.substring(0, 7)
                + "\", \"periodtype\": 1, \"begindate\": \"" + month + "\"}],"
                + "\"pa_anasystemsetting\": [{\"id\": 5, \"number\": \"S1\", \"name\": \"体系\", \"enable\": \"1\"}],"
                + "\"pa_dimension\": [{\"id\": 11, \"number\": \"org\", \"name\": \"组织\", \"dimensiontype\": \"1\", \"dimensionsource\": 1},"
                + "  {\"id\": 12, \"number\": \"period\", \"name\": \"期间\", \"dimensiontype\": \"1\", \"dimensionsource\": 2, \"typefield\": \"periodtype\", \"group\": 1}],"
                + "\"pa_measure\": [{\"id\": 21, \"number\": \"amount\", \"name\": \"金额\", \"measuretype\": \"1\", \"precision\": 2}],"
                + "\"pa_analysismodel\": [{\"id\": 7, \"number\": \"M1\", \"name\": \"模型\", \"analysis_system\": 5, \"tablenumber\": \"t006\","
                + "  \"enable\": \"1\", \"version\": \"1\", \"periodtype\": 1, \"measure_entry\": [{\"measure\": 21}],"
                + "  \"dimension_entry\": [{\"dimension\": 11, \"necessity_dim\": \"0\"}, {\"dimension\": 12, \"necessity_dim\": \"1\"}]}],"
                + "\"pa_accperiodlock\": [{\"id\": 301, \"analysissystem\": 5, \"analysismodel\": 7, \"choseorg\": 101, \"period\": 202, \"isopen\": \"1\"}]}}");
        ListView list = Forms.openList("pa_dataadjust");
        // Filtering on system 5 and model 7 makes the new bill opened from the list start on that
        // system and model.
        Forms.search(list, Map.of("analysissystem.id", List.of(5L), "analysismodel.id", List.of(7L)));
        BaseView bill = list.showBill(null);
        Host.setValue(bill, "createorg", 101L);
        Host.setValue(bill, "period", 202L);
        Host.setValue(bill, "billno", "TZ-X1");
        // The card is clicked below so that the before and after rows added next belong to it.
        int card = Forms.addRow(bill, "summaryentry");
        Forms.setValue(bill, "adjtitle", "卡片1", card);
        Forms.setValue(bill, "adjtype", "0", card);
        ((EntryGrid) bill.getControl("summaryentry")).clickRow(card);
        int before = Forms.addRow(bill, "beforeadjustentry");
        Forms.setValue(bill, "org_b", 101L, before);
        Forms.setValue(bill, "amount_b", new BigDecimal("100"), before);
        // This after row of 80 is what the template shows and what the good import later replaces.
        int old = Forms.addRow(bill, "afteradjustentry");
        Forms.setValue(bill, "org_p", 101L, old);
        Forms.setValue(bill, "amount_p", new BigDecimal("80"), old);

        // the import dialog's template: field numbers in row 2, the card's after row below the names
        Forms.itemClick(bill, "advcontoolbarap3", "advimpafter");
        BaseView dialog = Forms.lastShown(bill);
        assertEquals("pa_excelimport", dialog.getFormId());
        Forms.click(dialog, "downloadtemplate");
        List<List<String>> template = Workbooks.read(dialog.getDownloads().get(0));
        // Template row 2 holds field numbers; each base-data field spans a number column and a
        // name column.
        assertEquals(List.of("org.number", "org.name", "period.number", "period.name", "amount"), template.get(2));
        String period = month.substring(0, 7);
        // Template row 4 repeats the card's existing after row: O1, its name, the period twice and
        // 80.
        assertEquals(List.of("O1", "组织1", period, period, "80"), template.get(4));

        // a file with an unknown org number is reported and changes nothing
        Workbooks.upload(dialog, template, List.of(List.of("O1", "", period, "", "30"), List.of("O9", "", period, "", "70")));
        BaseView result = Forms.lastShown(bill);
        assertEquals("pa_uploadresshow", result.getFormId());
        // The only message names the O9 row; the O1 row in the same file is not applied either.
        assertEquals(List.of("第6行: 组织编码值O9不存在"), errors(result));
        // The card still has just its original after row, so a refused file changes nothing.
        assertEquals(1, bill.getModel().getEntryEntity("summaryentry").get(0).getDynamicObjectCollection("afteradjustentry").size());

        // two good rows replace the card's after rows
        Forms.itemClick(bill, "advcontoolbarap3", "advimpafter");
        Workbooks.upload(Forms.lastShown(bill), template, List.of(List.of("O1", "", period, "", "30"), List.of("O2", "", period, "", "70")));
        DynamicObject cardRow = bill.getModel().getEntryEntity("summaryentry").get(0);
        // Two rows rather than three shows that the import replaced the 80 row instead of adding
        // to it.
        assertEquals(2, cardRow.getDynamicObjectCollection("afteradjustentry").size());
        // The value at after row 1 of card 0 is O2, whose id is 102.
        assertEquals(102L, ((DynamicObject) bill.getModel().getValue("org_p", 1, 0)).getLong("id"));

        // the whole bill exported: its head values, then the card's before row and its two after rows
        Forms.invokeOperation(bill, "exportbilldata");
        // The export is the most recent download, so the last entry of the downloads list is read.
        List<List<String>> export = Workbooks.read(bill.getDownloads().get(bill.getDownloads().size() - 1));
        // Row 1 of the export carries the head value and ends with the bill number after a
        // full-width colon.
        assertTrue(export.get(1).get(0).endsWith("：TZ-X1"));
        // The row-type column of the export shows each entry's display name, taken here from the
        // model rather than written out.
        String beforeType = cardRow.getDynamicObjectCollection("beforeadjustentry").getDynamicObjectType().getDisplayName().toString();
        String afterType = cardRow.getDynamicObjectCollection("afteradjustentry").getDynamicObjectType().getDisplayName().toString();
        // The before row has empty period cells because no period was set on it. The after rows
        // carry the imported 30 and 70.
        assertEquals(List.of(List.of("卡片1", "", beforeType, "O1", "组织1", "", "", "100"), List.of("卡片1", "", afterType, "O1", "组织1", period, period, "30"),
                List.of("卡片1", "", afterType, "O2", "组织2", period, period, "70")), export.subList(export.size() - 3, export.size()));
    }

    /**
     * Collects the errormsg of each row of the result form's entryentity, in row order.
     */
    private static List<String> errors(BaseView result) {
        List<String> errors = new ArrayList<>();
        result.getModel().getEntryEntity("entryentity").forEach(r -> errors.add(r.getString("errormsg")));
        return errors;
    }
}
