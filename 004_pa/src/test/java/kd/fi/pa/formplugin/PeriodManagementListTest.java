package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

/**
 * Job 20: on the period-management list the user closes and opens a model's periods; an audited adjustment bill of a
 * closed period is then refused by the adjustment list; several periods cannot be closed at once, a period not before
 * the earlier ones are closed, nor opened before the later ones are open.
 */
class PeriodManagementListTest {

    /**
     * The model table t020 and its _d table share one layout of org, period and amount.
     */
    private static final String TABLE = "{\"type\": \"bill\", \"fields\": {\"org\": \"basedata:bos_org\", \"period\": \"basedata:bd_period\", \"amount\": \"decimal\"}}";

    /**
     * Every period of model 7 and org 101 starts open, with isopen "1".
     */
    private static String lock(int id, int period, String start) {
        return "{\"id\": " + id + ", \"analysissystem\": 5, \"analysismodel\": 7, \"choseorg\": 101, \"period\": " + period
                + ", \"startdate\": \"" + start + "\", \"isopen\": \"1\"}";
    }

    private static String isOpen(long id) {
        // This reads the stored flag rather than the list, so a refused action must leave it
        // unchanged.
        return Host.query("pa_accperiodlock", "isopen", new QFilter("id", "=", id)).get(0).getString("isopen");
    }

    @Test
    void periodsAreClosedAndOpenedOneAtATime() {
        Host.start(1L, 101L);
        Host.load("{\"metadata\": {\"pa_t020\": " + TABLE + ", \"pa_t020_d\": " + TABLE + "},"
                + "\"data\": {"
                + "\"bos_org\": [{\"id\": 101, \"number\": \"O1\", \"name\": \"组织1\"}],"
                + "\"bd_period\": [{\"id\": 201, \"number\": \"2026-01\", \"begindate\": \"2026-01-01\"}, {\"id\": 202, \"number\": \"2026-02\", \"begindate\": \"2026-02-01\"}],"
                + "\"pa_anasystemsetting\": [{\"id\": 5, \"number\": \"S1\", \"name\": \"体系\", \"enable\": \"1\"}],"
                + "\"pa_dimension\": [{\"id\": 11, \"number\": \"org\", \"dimensiontype\": \"1\"}, {\"id\": 12, \"number\": \"period\", \"dimensiontype\": \"1\"}],"
                + "\"pa_analysismodel\": [{\"id\": 7, \"number\": \"M1\", \"name\": \"模型\", \"analysis_system\": 5, \"tablenumber\": \"t020\", \"enable\": \"1\", \"version\": \"1\","
                + "   \"dimension_entry\": [{\"dimension\": 11, \"necessity_dim\": \"0\"}, {\"dimension\": 12, \"necessity_dim\": \"1\"}]}],"
                + "\"pa_accperiodlock\": [" + lock(301, 201, "2026-01-01") + ", " + lock(302, 202, "2026-02-01") + "],"
                + "\"pa_dataadjust\": [{\"id\": 401, \"billno\": \"TZ-1\", \"analysissystem\": 5, \"analysismodel\": 7, \"createorg\": 101, \"period\": 201,"
                + "   \"billstatus\": \"E\", \"adjuststatus\": \"0\"}]}}");
        ListView periods = Forms.openList("pa_accperiodlock");
        // The same panel filter, system 5 and model 7, serves both lists.
        Map<String, List<Object>> panel = Map.of("analysissystem.id", List.of(5L), "analysismodel.id", List.of(7L));
        Forms.search(periods, panel);

        // closing both periods at once is refused, and nothing changes
        Forms.selectListRows(periods, 301L, 302L);
        Forms.itemClick(periods, "_toolbar_", "closeperiod", "closeperiod");
        assertEquals("tip: 不支持批量关闭期间，请重新选择期间。", WriteOffFormTest.lastMessage(periods));
        // The flags are for 301 then 302, where "1" is open and "0" is closed. The refused batch
        // leaves both periods open.
        assertEquals("11", isOpen(301) + isOpen(302));

        // February cannot be closed while January is open; January can
        Forms.selectListRows(periods, 302L);
        Forms.itemClick(periods, "_toolbar_", "closeperiod", "closeperiod");
        assertEquals("tip: 请先关闭之前的期间，再关闭当期的期间。", WriteOffFormTest.lastMessage(periods));
        Forms.selectListRows(periods, 301L);
        Forms.itemClick(periods, "_toolbar_", "closeperiod", "closeperiod");
        // Only January is closed now.
        assertEquals("01", isOpen(301) + isOpen(302));

        // the audited January bill is not adjusted while its period is closed
        ListView bills = Forms.openList("pa_dataadjust");
        Forms.search(bills, panel);
        Forms.selectListRows(bills, 401L);
        // Bill 401 lies in period 201, which is closed by now. The refusal must leave adjuststatus
        // at "0".
        Forms.invokeOperation(bills, "dataadjust");
        assertEquals("tip: 当前期间处于“关闭”状态，请到【基础设置】-【期间管理】打开数据期间。", WriteOffFormTest.lastMessage(bills));
        assertEquals("0", Host.query("pa_dataadjust", "adjuststatus", new QFilter("id", "=", 401L)).get(0).getString("adjuststatus"));

        // with February closed too, January cannot be opened before it; February is opened first, then January
        Forms.selectListRows(periods, 302L);
        // Closing February succeeds because January is already closed, so both periods are closed
        // for the next step.
        Forms.itemClick(periods, "_toolbar_", "closeperiod", "closeperiod");
        Forms.selectListRows(periods, 301L);
        Forms.itemClick(periods, "_toolbar_", "openperiod", "openperiod");
        assertEquals("tip: 请先打开之后的期间，再打开当期的期间。", WriteOffFormTest.lastMessage(periods));
        assertEquals("00", isOpen(301) + isOpen(302));
        Forms.selectListRows(periods, 302L);
        Forms.itemClick(periods, "_toolbar_", "openperiod", "openperiod");
        Forms.selectListRows(periods, 301L);
        // With February open, opening January shows no message, so the count stays the same.
        int shown = periods.getMessages().size();
        Forms.itemClick(periods, "_toolbar_", "openperiod", "openperiod");
        assertEquals(shown, periods.getMessages().size());
        assertEquals("11", isOpen(301) + isOpen(302));
    }
}
