package kd.fi.pa.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;

/**
 * Job 21: after a data sync the other application calls the after-sync service; the exec parent ids of the model's
 * reversed-amortization detail rows (datastatus -5) of the first period and the orgs become their summary ids.
 */
class AfterSyncDataServiceTest {

    /**
     * Arguments in order: id, datastatus, period, org, summaryid, execparentbillid.
     */
    private static String row(int id, int status, int period, int org, int summary, int parent) {
        return "{\"id\": " + id + ", \"datastatus\": " + status + ", \"period\": " + period + ", \"org\": " + org
                + ", \"summaryid\": " + summary + ", \"execparentbillid\": " + parent + "}";
    }

    @Test
    void execParentsOfTheReversedRowsPointToTheirSummaries() {
        Host.start(1L, 10L);
        // Rows 1 and 2 both map parent 500 to summary 900, so row 4, which shares parent 500, has
        // a single target whatever the row order.
        Host.load("{\"metadata\": {\"pa_t021_d\": {\"type\": \"bill\", \"fields\": {\"org\": \"basedata:bos_org\", \"period\": \"basedata:bd_period\","
                + "   \"datastatus\": \"integer\", \"summaryid\": \"long\", \"execparentbillid\": \"long\"}}},"
                + "\"data\": {"
                + "\"bos_org\": [{\"id\": 10, \"number\": \"O1\"}, {\"id\": 11, \"number\": \"O2\"}],"
                + "\"bd_period\": [{\"id\": 201, \"number\": \"2026-01\"}, {\"id\": 202, \"number\": \"2026-02\"}],"
                + "\"pa_dimension\": [{\"id\": 11, \"number\": \"org\", \"dimensiontype\": \"1\"}, {\"id\": 12, \"number\": \"period\", \"dimensiontype\": \"1\"}],"
                + "\"pa_analysismodel\": [{\"id\": 7, \"number\": \"M1\", \"tablenumber\": \"t021\","
                + "   \"dimension_entry\": [{\"dimension\": 11, \"necessity_dim\": \"0\"}, {\"dimension\": 12, \"necessity_dim\": \"1\"}]}],"
                + "\"pa_t021_d\": [" + row(1, -5, 201, 10, 900, 500) + ", " + row(2, -5, 201, 10, 900, 500) + ", " + row(3, -5, 201, 10, 901, 501) + ", "
                + row(4, 5, 202, 10, 800, 500) + ", " + row(5, -5, 202, 10, 902, 502) + ", " + row(6, -5, 201, 11, 903, 503) + ", "
                + row(7, 5, 201, 10, 904, 504) + "]}}");

        // the other application forgets the orgs: the service refuses with its message
        KDBizException refused = assertThrows(KDBizException.class, () -> Host.call("fi", "pa", "AfterSyncDataService", "updateExecParent",
                7L, Arrays.asList(201L, 202L), new HashSet<Long>()));
        // Only containment is checked, so the service may add text around the message.
        assertTrue(refused.getMessage().contains("组织不能为空。"), refused.getMessage());

        // Arguments: model id, then period ids (only the first, 201, is applied), then org ids,
        // which must not be empty.
        assertTrue((Boolean) Host.call("fi", "pa", "AfterSyncDataService", "updateExecParent",
                7L, Arrays.asList(201L, 202L), new HashSet<>(Collections.singleton(10L))));
        Map<Long, Long> parents = new TreeMap<>();
        for (DynamicObject r : Host.query("pa_t021_d", "id, execparentbillid")) {
            parents.put(r.getLong("id"), r.getLong("execparentbillid"));
        }
        // rows 1-3 (reversed, period 201, org 10) take their summary ids; row 4 shares the old parent 500, so it is
        // re-pointed to 900 too; rows 5 (period 202, only the first period counts), 6 (org 11) and 7 (status 5) stay
        Map<Long, Long> expected = new TreeMap<>();
        // Each pair is a row id and its expected execparentbillid. The TreeMap lists ids in order
        // when the test fails; map equality itself ignores order.
        long[][] figures = {{1, 900}, {2, 900}, {3, 901}, {4, 900}, {5, 502}, {6, 503}, {7, 504}};
        for (long[] f : figures) {
            expected.put(f[0], f[1]);
        }
        assertEquals(expected, parents);
    }
}
