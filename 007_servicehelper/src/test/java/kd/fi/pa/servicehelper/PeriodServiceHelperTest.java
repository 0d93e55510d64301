package kd.fi.pa.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

class PeriodServiceHelperTest {

    @BeforeAll
    static void load() {
        Host.start(1L, 10L);
        Host.load("{\"data\": {"
                + "\"bd_period\": [{\"id\": 201, \"number\": \"2026-01\", \"begindate\": \"2026-01-01\", \"periodyear\": 2026, \"periodnumber\": 1},"
                + "                {\"id\": 202, \"number\": \"2026-02\", \"begindate\": \"2026-02-01\", \"periodyear\": 2026, \"periodnumber\": 2}],"
                + "\"pa_accperiodlock\": [{\"id\": 301, \"analysismodel\": 7, \"choseorg\": 10, \"period\": 201, \"isopen\": \"1\"},"
                + "                       {\"id\": 302, \"analysismodel\": 7, \"choseorg\": 10, \"period\": 202, \"isopen\": \"0\"}]}}");
    }

    @Test
    void loadedPeriodsAreQueriedBack() {
        DynamicObjectCollection rows = Host.query("bd_period", "id, number, periodnumber as no",
                new QFilter("periodyear", "=", 2026).and("begindate", ">=", java.sql.Date.valueOf("2026-01-01")));
        assertEquals(2, rows.size());
        assertEquals("2026-02", rows.stream().filter(r -> r.getLong("id") == 202L).findFirst().get().getString("number"));
        assertEquals(1, rows.stream().filter(r -> r.getLong("id") == 201L).findFirst().get().getInt("no"));
    }

    @Test
    void periodChecksAnswerFromTheControlRecords() {
        assertTrue(PeriodServiceHelper.checkSingle(7L, 10L, 201L));
        assertFalse(PeriodServiceHelper.checkSingle(7L, 10L, 202L));
        assertFalse(PeriodServiceHelper.checkSingle(8L, 10L, 201L));
        assertTrue(PeriodServiceHelper.batchCheckPeriod(7L, Collections.singleton(10L), Collections.singleton(201L)));
        assertFalse(PeriodServiceHelper.batchCheckPeriod(7L, Collections.singleton(10L), new HashSet<>(Arrays.asList(201L, 202L))));
        assertFalse(PeriodServiceHelper.checkPeriodOrgTuple(7L, Arrays.asList(new Tuple<>(10L, 201L), new Tuple<>(10L, 202L))));
    }

    @Test
    void openingAPeriodChangesLaterChecks() {
        assertTrue(PeriodServiceHelper.openPeriod(302L));
        assertTrue(PeriodServiceHelper.checkPeriodOrgTuple(7L, Collections.singletonList(new Tuple<>(10L, 202L)), true));
        assertTrue(PeriodServiceHelper.closePeriod(302L));
        assertFalse(PeriodServiceHelper.checkSingle(7L, 10L, 202L));
    }
}
