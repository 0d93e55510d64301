/*
 * Drives one business rule form from start to finish against metadata and data loaded once before
 * the test. Four step rows each open a pa_derivationrule form. Those forms are kept and filled in
 * only after a first save is refused, and a second save is then checked by querying what was
 * stored. The query reads each step row's link to its derivation record, and the rule helper loads
 * that record so each mode's stored fields can be compared with what the forms were given.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Job 7: derivation steps of a business rule, one per mode the pa_derivationrule form offers. A step left in the
 * default mapping-table mode without a source entity is refused with the form's message; then the steps are set up as
 * mapping table (source entity picked in its lookup, its condition built in pa_expression, join and target fields
 * picked in pa_fieldlist), mapping relationship (picked from its lookup, the dimensions filled from it), custom conditions (the filter built in
 * pa_expression, the target dimension field picked in pa_fieldlist, a text value) and script with a sender condition
 * on an enumerated dimension (values picked in pa_dimensioninfo), and saved.
 */
class DerivationRuleFormTest {

    /**
     * One schema serves both the model's table pa_t701 and its pa_t701_d companion, so they are
     * built with the same org, period, dept, channel and amount fields.
     */
    private static final String TABLE = "{\"type\": \"bill\", \"fields\": {\"org\": \"basedata:bos_org\", \"period\": \"basedata:bd_period\","
            + " \"dept\": \"text\", \"channel\": \"text\", \"amount\": \"decimal\"}}";

    /**
     * Runs once for the class, so the host and its data are shared by the single test and are not
     * reset between steps.
     */
    @BeforeAll
    static void load() {
        Host.start(1L, 101L);
        // Model 7 names table number t701, which ties it to the pa_t701 metadata. Relationship 81
        // maps dimension 11 to 13, which the relationship step later expects to see copied.
        // Dimension 14's first enum entry is the one the script step selects.
        Host.load("{\"metadata\": {\"pa_t701\": " + TABLE + ", \"pa_t701_d\": " + TABLE + ","
                + "\"cus_orgdept\": {\"type\": \"basedata\", \"fields\": {\"org\": \"basedata:bos_org\", \"dept\": \"text\"}}},"
                + "\"data\": {"
                + "\"bos_entityobject\": [{\"id\": \"bos_org\", \"number\": \"bos_org\", \"pkfieldtype\": 1}, {\"id\": \"bd_period\", \"number\": \"bd_period\", \"pkfieldtype\": 1},"
                + "   {\"id\": \"cus_orgdept\", \"number\": \"cus_orgdept\", \"name\": \"组织部门对照\", \"modeltype\": \"BaseFormModel\"}],"
                + "\"bos_org\": [{\"id\": 101, \"number\": \"O1\", \"name\": \"组织1\"}],"
                + "\"bd_periodtype\": [{\"id\": 1, \"number\": \"M\", \"name\": \"月\"}],"
                + "\"pa_anasystemsetting\": [{\"id\": 5, \"number\": \"S1\", \"name\": \"体系\", \"enable\": \"1\"}],"
                + "\"pa_dimension\": [{\"id\": 11, \"number\": \"org\", \"name\": \"组织\", \"dimensiontype\": \"1\", \"dimensionsource\": \"bos_org\","
                + "    \"dimensionentryentity\": [{\"fieldname\": \"内码\", \"fieldnumber\": \"id\", \"datatype\": \"2\"}]},"
                + "   {\"id\": 12, \"number\": \"period\", \"name\": \"期间\", \"dimensiontype\": \"1\", \"dimensionsource\": \"bd_period\"},"
                + "   {\"id\": 13, \"number\": \"dept\", \"name\": \"部门\", \"dimensiontype\": \"3\","
                + "    \"dimensionentryentity\": [{\"fieldname\": \"部门\", \"fieldnumber\": \"dept\", \"datatype\": \"1\"}]},"
                + "   {\"id\": 14, \"number\": \"channel\", \"name\": \"渠道\", \"dimensiontype\": \"6\","
                + "    \"entryentityenums\": [{\"title\": \"线上\", \"value\": \"01\"}, {\"title\": \"线下\", \"value\": \"02\"}]}],"
                + "\"pa_measure\": [{\"id\": 21, \"number\": \"amount\", \"name\": \"金额\", \"measuretype\": \"1\", \"precision\": 2}],"
                + "\"pa_analysismodel\": [{\"id\": 7, \"number\": \"M1\", \"name\": \"模型\", \"analysis_system\": 5, \"tablenumber\": \"t701\","
                + "   \"enable\": \"1\", \"version\": \"1\", \"periodtype\": 1,"
                + "   \"dimension_entry\": [{\"dimension\": 11, \"necessity_dim\": \"0\", \"field_name\": \"内码\"}, {\"dimension\": 12, \"necessity_dim\": \"1\"},"
                + "                        {\"dimension\": 13, \"field_name\": \"部门\"}, {\"dimension\": 14}],"
                + "   \"measure_entry\": [{\"measure\": 21}]}],"
                + "\"pa_mappingrelationship\": [{\"id\": 81, \"number\": \"MR1\", \"name\": \"组织对部门\", \"enable\": \"1\", \"sourcedim\": [11], \"targetdim\": [13]}]}}");
    }

    /**
     * Each of the four steps reuses the same rule view, so the order matters: rows are added and
     * their forms captured first, the failing save comes next, and only then are the forms filled.
     */
    @Test
    void derivationStepsInEveryModeAreSavedWithTheRule() {
        BaseView rule = Forms.openForm("pa_businessrule");
        Forms.setValue(rule, "analysissystem", 5L);
        Forms.setValue(rule, "createorg", 101L);
        Forms.setValue(rule, "number", "BR7");
        Forms.setValue(rule, "name", "推导");
        EntryGrid steps = rule.getControl("stepentry");
        String[] names = {"映射表", "映射关系", "自定义条件", "脚本"};
        BaseView[] forms = new BaseView[4];
        // For each index, newentry adds a row and clickRow selects it, so the handletype and
        // stepname values land on that row. Setting handletype opens that row's form, and
        // lastShown captures it into forms[i]. forms[0] therefore belongs to the first step row,
        // the one the refusal names as "01".
        for (int i = 0; i < 4; i++) {
            Forms.invokeOperation(rule, "newentry");
            steps.clickRow(i);
            Forms.setValue(rule, "handletype", "A");
            Forms.setValue(rule, "stepname", names[i]);
            forms[i] = Forms.lastShown(rule);
            assertEquals("pa_derivationrule", forms[i].getFormId());
        }

        // the mistake: the first step is still in mapping-table mode and names no source entity
        OperationResult refused = Forms.invokeOperation(rule, "save");
        // The save must return a result that is not a success; a null result also fails this
        // check.
        assertTrue(refused != null && !refused.isSuccess());
        // The message is read from the rule's tips; the second argument prints every message when
        // the expected one is missing.
        assertTrue(rule.getMessages("tip").contains("执行顺序为“01”的步骤保存失败：请先选择来源实体对象。"), rule.getMessages().toString());

        // mapping table: the source entity picked in its lookup, a condition on it, the org's id joined to its org field
        // and its dept field given to the dept dimension (dimensions and fields picked in their lookups and field lists)
        BaseView table = forms[0];
        // The mapping-map button opens a list, and picking cus_orgdept there is expected to store
        // its name in mappingmap and its number in mappingmaptype.
        Forms.click(table, "mappingmap");
        Forms.pick((ListView) Forms.lastShown(table), "cus_orgdept");
        // The condition dialog's filter grid state is replaced directly, and btnok hands the
        // condition back. Only its field name, dept, is checked after saving.
        Forms.click(table, "entitycondtiondesc");
        BaseView objCondition = Forms.lastShown(table);
        FilterCondition notEmpty = new FilterCondition();
        notEmpty.setFilterRow(Collections.singletonList(new SimpleFilterRow("dept", "84", "")));
        ((FilterGrid) objCondition.getControl("ffiltergrid")).getFilterGridState().setFilterCondition(notEmpty);
        Forms.click(objCondition, "btnok");
        // Row 0 of the source entry gets dimension 11, then its field id (the dimension's one
        // entry field) and the mapping table's org field to join on.
        Forms.pick(Forms.openF7(table, "mt_source", 0), 11L);
        pickField(table, "mt_sourcefield", "id");
        pickField(table, "mt_m_sourcefield", "org");
        // Row 0 of the target entry gets dimension 13 and the mapping table's dept field.
        Forms.pick(Forms.openF7(table, "mt_target", 0), 13L);
        pickField(table, "mt_m_targetfield", "dept");

        // mapping relationship: the picked relationship fills its source and target dimensions
        BaseView relation = forms[1];
        // Mode B switches the form to the relationship layout. Row -1 opens the lookup of a header
        // field rather than an entry row.
        Forms.setValue(relation, "derivationmode", "B");
        Forms.pick(Forms.openF7(relation, "mappingrelationship", -1), 81L);
        // Picking relationship 81 copies its sourcedim [11] and targetdim [13] into row 0 of the
        // source and target entries.
        assertEquals(11L, ((DynamicObject) relation.getModel().getValue("sourcefield", 0)).getLong("id"));
        assertEquals(13L, ((DynamicObject) relation.getModel().getValue("targetfield", 0)).getLong("id"));

        // custom conditions: filter on the model's summary table, target dimension field and a text value
        BaseView custom = forms[2];
        Forms.setValue(custom, "derivationmode", "C");
        Forms.click(custom, "filtercondition");
        BaseView expression = Forms.lastShown(custom);
        assertEquals("pa_expression", expression.getFormId());
        FilterCondition condition = new FilterCondition();
        // The value D0 given here is what is read back from the stored JSON after the save.
        condition.setFilterRow(Collections.singletonList(new SimpleFilterRow("dept", "83", "D0")));
        ((FilterGrid) expression.getControl("ffiltergrid")).getFilterGridState().setFilterCondition(condition);
        Forms.click(expression, "btnok");
        // The target dimension 13 is set on row 0 before its field list is opened, since that list
        // is expected to show dimension 13's fields.
        Forms.setValue(custom, "targetdim", 13L, 0);
        Forms.click(custom, "targetdimfield");
        BaseView fields = Forms.lastShown(custom);
        assertEquals("pa_fieldlist", fields.getFormId());
        ((EntryGrid) fields.getControl("entryentity")).selectRows(0);
        Forms.click(fields, "btnok");
        Forms.setValue(custom, "defaulttext", "D1", 0);

        // script, sending only the online channel (picked among the dimension's values)
        BaseView script = forms[3];
        Forms.setValue(script, "derivationmode", "X");
        // addRow returns the new row's index, which the next setValue calls and the value dialog
        // work on.
        int send = Forms.addRow(script, "sendentryentity");
        Forms.setValue(script, "senddimension", 14L, send);
        Forms.setValue(script, "combofield", "A", send);
        Forms.click(script, "dimensionvalue_e");
        BaseView values = Forms.lastShown(script);
        assertEquals("pa_dimensioninfo", values.getFormId());
        ((EntryGrid) values.getControl("entryentity")).selectRows(0);
        Forms.click(values, "btnok");

        // With every step now complete, the same save is expected to succeed. The message list is
        // printed if it does not.
        OperationResult saved = Forms.invokeOperation(rule, "save");
        assertTrue(saved != null && saved.isSuccess(), rule.getMessages().toString());
        // Reads the steps ordered by seq so that rows.get(i) matches forms[i]. The alias d holds
        // the id of the step's derivation record.
        DynamicObjectCollection rows = QueryServiceHelper.query("pa_businessrule",
                "stepentry.cardstepname as name, stepentry.cardderivationmodel as d", new QFilter[]{new QFilter("number", "=", "BR7")}, "stepentry.seq");
        assertEquals(4, rows.size());

        // For the mapping-table step, nine stored values are joined with | so that one assert
        // checks them in order, e.g. source 11 with field id and join field org, target 13 with
        // field dept.
        DynamicObject t = rule(rows.get(0), "name, derivationmode, mappingmap, mappingmaptype, entitycondtionjson_tag as f,"
                + " mt_source_entryentity.mt_source as s, mt_source_entryentity.mt_sourcefield_number as sf,"
                + " mt_source_entryentity.mt_m_sourcefield_number as msf, mt_target_entryentity.mt_target as t,"
                + " mt_target_entryentity.mt_m_targetfield_number as mtf");
        assertEquals("映射表|A|组织部门对照|cus_orgdept|11|id|org|13|dept", String.join("|", t.getString("name"), t.getString("derivationmode"),
                t.getString("mappingmap"), t.getString("mappingmaptype"), t.getString("s"), t.getString("sf"), t.getString("msf"),
                t.getString("t"), t.getString("mtf")));
        // The stored condition is JSON; it is turned back into a FilterCondition to read its first
        // row's field name.
        assertEquals("dept", SerializationUtils.fromJsonString(t.getString("f"), FilterCondition.class).getFilterRow().get(0).getFieldName());

        // The relationship step's stored ids should match what the form showed: relationship 81,
        // source 11 and target 13.
        DynamicObject r = rule(rows.get(1), "name, derivationmode, mappingrelationship, source_entryentity.sourcefield as s, target_entryentity.targetfield as t");
        assertEquals("映射关系", r.getString("name"));
        assertEquals("B", r.getString("derivationmode"));
        assertEquals(81L, r.getLong("mappingrelationship"));
        assertEquals(11L, r.getLong("s"));
        assertEquals(13L, r.getLong("t"));

        // The custom step keeps its filter, target dimension, field and text value in
        // custom_entryentity.
        DynamicObject c = rule(rows.get(2), "derivationmode, custom_entryentity.filterconditionjson_tag as f, custom_entryentity.targetdim as t,"
                + " custom_entryentity.targetdimfieldnum as tf, custom_entryentity.defaulttextvalue as v");
        assertEquals("C", c.getString("derivationmode"));
        SimpleFilterRow filter = SerializationUtils.fromJsonString(c.getString("f"), FilterCondition.class).getFilterRow().get(0);
        assertEquals("dept", filter.getFieldName());
        assertEquals("D0", filter.getValue().get(0).getValue());
        assertEquals(13L, c.getLong("t"));
        assertEquals("dept", c.getString("tf"));
        assertEquals("D1", c.getString("v"));

        // The script step's sender row keeps dimension 14, the comparison A and the chosen value
        // title.
        DynamicObject x = rule(rows.get(3), "derivationmode, sendentryentity.senddimension as dim, sendentryentity.combofield as cmp,"
                + " sendentryentity.dimensionvalue_e as v");
        assertEquals("X", x.getString("derivationmode"));
        assertEquals(14L, x.getLong("dim"));
        assertEquals("A", x.getString("cmp"));
        assertEquals("线上", x.getString("v"));
    }

    /** Clicks a field-name field of the mapping table's first rows and ticks the field in the pa_fieldlist it opens. */
    private static void pickField(BaseView view, String key, String field) {
        // Finds the row whose propname equals the wanted field, so the test does not depend on
        // where that field sits in pa_fieldlist.
        Forms.click(view, key);
        BaseView fields = Forms.lastShown(view);
        List<String> names = fields.getModel().getEntryEntity("entryentity").stream().map(f -> f.getString("propname")).toList();
        ((EntryGrid) fields.getControl("entryentity")).selectRows(names.indexOf(field));
        Forms.click(fields, "btnok");
    }

    /**
     * Loads the pa_derivationrule record whose id is the step row's d value, with the caller's
     * select list and aliases. queryOne returns that single record.
     */
    private static DynamicObject rule(DynamicObject step, String fields) {
        return QueryServiceHelper.queryOne("pa_derivationrule", fields, new QFilter[]{new QFilter("id", "=", step.getLong("d"))});
    }
}
