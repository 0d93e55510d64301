/*
 * Runs the assistant skill PA01 through the host's SkillRunner over a March 2026 window, against
 * one analysis model whose data table pa_t029 is declared in the loaded metadata. It checks three
 * figures the skill reports: the total count, and the first two data entries, which are read by
 * position, so their order matters.
 */
package kd.fi.pa.fatvs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.fatvs.skilldata.SkillRunResult;
import kd.bos.host.Host;
import kd.bos.host.SkillRunner;

/** Job 29: the assistant skill counts allocation indicators from the model tables. */
class SkillRunnableImplTest {

    @Test
    void allocationIndicatorsAreCountedFromTheModelTables() throws Exception {
        Host.start(1L, 10L);
        // Model M29 points at table number t029, whose rows live in pa_t029. The first assertion
        // shows that datastatus -1 marks an allocated row: row 4 matches rows 1 and 3 in time but
        // has status 0.
        Host.load("{\"metadata\": {\"pa_t029\": {\"type\": \"bill\", \"fields\": {\"org\": \"basedata:bos_org\", \"datastatus\": \"integer\","
                + " \"createtime\": \"datetime\"}}},"
                + "\"data\": {\"bos_org\": [{\"id\": 10}, {\"id\": 11}, {\"id\": 12}],"
                + "\"pa_dimension\": [{\"id\": 291, \"number\": \"org\", \"dimensiontype\": \"1\"}],"
                + "\"pa_analysismodel\": [{\"id\": 29, \"number\": \"M29\", \"tablenumber\": \"t029\","
                + "   \"dimension_entry\": [{\"dimension\": 291, \"necessity_dim\": \"0\"}]}],"
                + "\"pa_sharerulenew\": [{\"id\": 2901}, {\"id\": 2902}],"
                + "\"pa_t029\": [{\"id\": 1, \"org\": 10, \"datastatus\": -1, \"createtime\": \"2026-03-02 10:00:00\"},"
                + "              {\"id\": 2, \"org\": 11, \"datastatus\": -1, \"createtime\": \"2026-02-01 10:00:00\"},"
                + "              {\"id\": 3, \"org\": 10, \"datastatus\": -1, \"createtime\": \"2026-03-03 10:00:00\"},"
                + "              {\"id\": 4, \"org\": 12, \"datastatus\": 0, \"createtime\": \"2026-03-02 10:00:00\"}]}}");
        Map<String, Object> params = new HashMap<>();
        params.put("skillNum", "PA01");
        // Rows 1, 3 and 4 were created inside this window and row 2 before it, so no row sits on
        // either boundary.
        params.put("startTime", java.sql.Timestamp.valueOf("2026-03-01 00:00:00"));
        params.put("endTime", java.sql.Timestamp.valueOf("2026-04-01 00:00:00"));

        SkillRunResult result = SkillRunner.run(SkillRunnableImpl.class.getName(), params);

        // Only rows 1 and 3 are both inside the window and at status -1. Row 4 is in the window
        // but has status 0, and row 2 is allocated but dates from February.
        assertEquals(2, result.getTotalCount(), "allocated rows created in the window");
        List<Map<String, String>> data = result.getData();
        // Two is the number of rows loaded into pa_sharerulenew.
        assertEquals("2", data.get(0).get("value"), "share rules");
        // The numerator 2 counts orgs 10 and 11, although org 11's only allocated row is from
        // February, so this ratio is not bounded by the window. The table's rows name three orgs:
        // 10, 11 and 12.
        assertEquals("2/3", data.get(1).get("value"), "orgs with allocated rows / all orgs of the table");
    }
}
