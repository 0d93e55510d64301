/*
 * Loads five data-adjust bills of model 7 and create org 10 once for the class, then calls the pa
 * service fetchDataPostProcess for org 10 and period 201. It reads back each bill's status pair to
 * see which bills were reset. A second test checks the refusal when the model id is 0. Both tests
 * share the same loaded data.
 */
package kd.fi.pa.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

/** Job 5: the data-adjust post-processing service resets the adjustment bills of a model, org and period. */
class DataAdjustDataServiceTest {

    @BeforeAll
    static void load() {
        Host.start(1L, 10L);
        // Bills 1 to 4 are in period 201 and differ in billstatus, adjuststatus and the adjtype of
        // their single summary row. Bill 5 repeats bill 4's values in period 202.
        Host.load("{\"data\": {"
                + "\"bos_org\": [{\"id\": 10, \"number\": \"O1\"}],"
                + "\"bd_period\": [{\"id\": 201, \"number\": \"2026-01\"}, {\"id\": 202, \"number\": \"2026-02\"}],"
                + "\"pa_dimension\": [{\"id\": 11, \"number\": \"org\", \"dimensiontype\": \"3\"}],"
                + "\"pa_measure\": [{\"id\": 21, \"number\": \"amount\", \"measuretype\": \"1\"}],"
                + "\"pa_analysismodel\": [{\"id\": 7, \"number\": \"M1\", \"tablenumber\": \"t005\","
                + "   \"dimension_entry\": [{\"dimension\": 11, \"necessity_dim\": \"0\"}], \"measure_entry\": [{\"measure\": 21}]}],"
                + "\"pa_dataadjust\": ["
                + bill(1, "C", "2", "0", 201) + "," + bill(2, "B", "0", "1", 201) + "," + bill(3, "E", "2", "1", 201) + ","
                + bill(4, "C", "2", "1", 201) + "," + bill(5, "C", "2", "1", 202) + "]}}");
    }

    private static String bill(int id, String billStatus, String adjustStatus, String adjType, int period) {
        // Every bill belongs to model 7 and create org 10 and carries exactly one summary entry
        // row holding the adjType.
        return "{\"id\": " + id + ", \"billno\": \"ADJ-" + id + "\", \"analysismodel\": 7, \"createorg\": 10, \"period\": " + period
                + ", \"billstatus\": \"" + billStatus + "\", \"adjuststatus\": \"" + adjustStatus + "\","
                + " \"summaryentry\": [{\"adjtype\": \"" + adjType + "\"}]}";
    }

    private static String status(long id) {
        DynamicObject row = Host.query("pa_dataadjust", "billstatus, adjuststatus", new QFilter("id", "=", id)).get(0);
        // Joins the two statuses into one string: billstatus C with adjuststatus 2 gives "C2".
        return row.getString("billstatus") + row.getString("adjuststatus");
    }

    @Test
    void billsOfTheModelOrgAndPeriodAreResetAsTheServiceSays() {
        // The arguments are org ids, then period ids, then the model id. Each set holds a single
        // id.
        Object done = Host.call("fi", "pa", "DataAdjustDataService", "fetchDataPostProcess",
                new HashSet<>(Collections.singleton(10L)), new HashSet<>(Collections.singleton(201L)), 7L);
        assertTrue((Boolean) done);
        // Across bills 1 to 4 the adjust status ends as 1 whatever it was before (2, 0, 2, 2). The
        // billstatus moves to A only for the two bills that were C, and adjtype 0 or 1 makes no
        // difference to this outcome.
        assertEquals("A1", status(1), "a bill that modifies data goes back to saved");
        assertEquals("B1", status(2), "a submitted bill keeps its status");
        assertEquals("E1", status(3), "an approved bill keeps its status");
        assertEquals("A1", status(4), "an audited bill that had taken effect goes back to saved");
        // Bill 5 matches bill 4 except for its period, 202, and so keeps its starting C2.
        assertEquals("C2", status(5), "a bill of another period is left alone");
    }

    @Test
    void aMissingModelIsRefused() {
        // A model id of 0 counts as missing. The whole exception message must equal this text, not
        // merely contain it.
        assertEquals("分析模型不能为空。", assertThrows(KDBizException.class, () -> Host.call("fi", "pa", "DataAdjustDataService", "fetchDataPostProcess",
                new HashSet<>(Collections.singleton(10L)), new HashSet<>(Collections.singleton(201L)), 0L)).getMessage());
    }
}
