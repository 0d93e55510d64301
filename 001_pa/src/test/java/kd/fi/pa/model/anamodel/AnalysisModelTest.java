/*
 * Loads one in-memory fixture into the host before all tests, then reads it back through
 * PAAnalysisModelHelper, AnalysisModelDimension and AnalysisModelTable. Model 7 carries a table
 * number, three dimension entries and one measure. Model 8 has neither a table number nor entries,
 * and id 99 is absent. All tests share that host state, and the table test adds metadata midway,
 * so its later checks depend on that load.
 */
package kd.fi.pa.model.anamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.fi.pa.helper.PAAnalysisModelHelper;

/**
 * No job of its own: guards the first commit's model rules that every job rests on - an analysis model loaded through the
 * host answers its dimensions in order (org and period among them), its measures, its table numbers and whether its
 * tables exist; a model without a table number, and a missing model, are refused.
 */
class AnalysisModelTest {

    /**
     * Starts the host and loads the fixture once for the whole class, so every test reads the same
     * rows.
     */
    @BeforeAll
    static void load() {
        Host.start(1L, 10L);
        // Model 7 lists org, period and channel in that entry order, and only org and period carry
        // a dimensionsource. Model 8 points at system 5 but has no tablenumber and no entries.
        Host.load("{\"data\": {"
                + "\"bos_entityobject\": [{\"id\": 1, \"number\": \"bos_org\", \"pkfieldtype\": 1}, {\"id\": 2, \"number\": \"bd_period\", \"pkfieldtype\": 1}],"
                + "\"pa_anasystemsetting\": [{\"id\": 5, \"number\": \"S1\", \"name\": \"体系\"}],"
                + "\"pa_dimension\": [{\"id\": 11, \"number\": \"org\", \"name\": \"组织\", \"dimensiontype\": \"1\", \"dimensionsource\": 1},"
                + "                   {\"id\": 12, \"number\": \"period\", \"name\": \"期间\", \"dimensiontype\": \"4\", \"dimensionsource\": 2},"
                + "                   {\"id\": 13, \"number\": \"channel\", \"name\": \"渠道\", \"dimensiontype\": \"3\"}],"
                + "\"pa_measure\": [{\"id\": 21, \"number\": \"amount\", \"name\": \"金额\", \"measuretype\": \"1\", \"precision\": 2}],"
                + "\"pa_analysismodel\": [{\"id\": 7, \"number\": \"M1\", \"name\": \"模型\", \"analysis_system\": 5, \"tablenumber\": \"t001\","
                + "   \"dimension_entry\": [{\"dimension\": 11, \"necessity_dim\": \"0\"}, {\"dimension\": 12, \"necessity_dim\": \"1\"}, {\"dimension\": 13}],"
                + "   \"measure_entry\": [{\"measure\": 21}]},"
                + "  {\"id\": 8, \"number\": \"M2\", \"name\": \"未建表\", \"analysis_system\": 5}]}}");
    }

    @Test
    void necessaryDimensionsComeFromTheModelEntries() {
        DynamicObject model = PAAnalysisModelHelper.loadAnalysisModel(7L);
        assertEquals("org", PAAnalysisModelHelper.getOrgDimNum(model));
        assertEquals("period", PAAnalysisModelHelper.getPeriodDimNum(model));
        // The fixture gives model 7 exactly one measure entry, amount.
        assertEquals(1, PAAnalysisModelHelper.queryModelMeasures(7L).size());
        // Model 8 has no dimension entries, so the org lookup yields an empty string instead of
        // failing.
        assertEquals("", PAAnalysisModelHelper.getOrgDimNum(PAAnalysisModelHelper.loadAnalysisModel(8L)));
    }

    @Test
    void modelDimensionsKeepTheirOrderAndSources() {
        AnalysisModelDimension dims = new AnalysisModelDimension(7L);
        // The order follows the dimension_entry list of model 7.
        assertEquals(Arrays.asList("org", "period", "channel"), dims.getDimensionNumberList());
        assertEquals("org", dims.getOrgDim().getNumber());
        assertEquals("period", dims.getPeriodDim().getNumber());
    }

    @Test
    void tableNumbersAndCreationFollowTheModelTables() {
        AnalysisModelTable table = new AnalysisModelTable(7L);
        // The table number t001 gets a pa_ prefix for the summary entity; the detail table wraps
        // it as t_pa_t001_d.
        assertEquals("pa_t001", table.buildSummaryEntityNum());
        assertEquals("t_pa_t001_d", table.buildDetailTableNum());
        // No metadata for pa_t001 is loaded yet, so the table counts as not created.
        assertFalse(table.isTableCreated());
        Host.load("{\"metadata\": {\"pa_t001\": {\"type\": \"bill\", \"fields\": {\"org\": \"basedata:bos_org\"}},"
                + "\"pa_t001_d\": {\"type\": \"bill\", \"fields\": {\"org\": \"basedata:bos_org\"}}}}");
        // The same object now reports true after the load, so the check is made on each call and
        // not fixed at construction.
        assertTrue(table.isTableCreated());
        // Model 8 can be wrapped, but building its entity number throws because it has no table
        // number.
        assertEquals("分析模型未创建数据表。",
                assertThrows(TableNotCreatedException.class, () -> new AnalysisModelTable(8L).buildSummaryEntityNum()).getMessage());
        // Id 99 is not in the fixture, so here the constructor itself throws, unlike model 8.
        assertThrows(KDBizException.class, () -> new AnalysisModelTable(99L));
    }
}
