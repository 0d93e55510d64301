/*
 * Round-trips a business rule through the pa_businessrule list's dts export and import on a host
 * loaded with fixture data. The test snapshots rule BR1 and exports it, then checks the file's
 * line kinds and that org values are written by number. It then deletes the rule and uploads first
 * an altered copy, which is refused, and then the original, which is accepted. snapshot flattens a
 * rule into strings: a head line, then for each step a card line and its step rule's rows.
 * Comparing the two snapshots shows what the import rebuilt, so the first snapshot must be taken
 * before the delete.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Toolbar;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import org.apache.commons.io.IOUtils;

/**
 * Job 10: an audited rule of a derivation, an allocation and a generate step is exported from the pa_businessrule
 * list as a .dts file, the rule is deleted (its step rules with it), and the file is uploaded through the list's
 * toolbar: the rule is created again with its three steps, the references found by number. An edited file is
 * refused first with the import's own message.
 */
class BusinessRuleExportImportTest {

    @Test
    void anExportedRuleIsImportedAgainWithItsSteps() throws Exception {
        Host.start(1L, 101L);
        // Rule 41 references its steps by id: derivation 61, allocation 31 and generate 81. Both
        // the derivation's org text tag and the allocation's flex rows hold org id 101, which the
        // file is expected to carry as number O1.
        Host.load("""
            {"data": {
              "bos_org": [{"id": 101, "number": "O1", "name": "组织一", "enable": "1"}],
              "bos_entityobject": [{"id": "bos_org", "number": "bos_org"}, {"id": "bd_period", "number": "bd_period"}],
              "bd_periodtype": [{"id": 1, "number": "M", "name": "月"}],
              "bd_period": [{"id": 202401, "number": "202401", "name": "2024-01", "periodtype": 1, "begindate": "2024-01-01"}],
              "pa_anasystemsetting": [{"id": 5, "number": "S1", "name": "体系", "enable": "1"}],
              "pa_dimension": [{"id": 11, "number": "org", "name": "组织", "dimensiontype": "1", "dimensionsource": "bos_org"},
                               {"id": 12, "number": "period", "name": "期间", "dimensiontype": "1", "dimensionsource": "bd_period"},
                               {"id": 14, "number": "dept", "name": "部门", "dimensiontype": "3"},
                               {"id": 15, "number": "project", "name": "项目", "dimensiontype": "3"}],
              "pa_measure": [{"id": 21, "number": "amount", "name": "金额", "measuretype": "1", "precision": 2}],
              "pa_analysismodel": [{"id": 7, "number": "M1", "name": "模型", "analysis_system": 5, "tablenumber": "t010", "enable": "1",
                 "dimension_entry": [{"dimension": 11, "necessity_dim": "0"}, {"dimension": 12, "necessity_dim": "1"}, {"dimension": 14}, {"dimension": 15}],
                 "measure_entry": [{"measure": 21}]}],
              "pa_mappingrelationship": [{"id": 71, "number": "MR1", "name": "部门到项目", "enable": "1"}],
              "pa_derivationrule": [{"id": 61, "number": "DR1", "name": "推导项目", "analysismodel": 7, "analysissystem": 5, "status": "C",
                 "enable": "1", "derivationmode": "B", "mappingrelationship": 71,
                 "sendentryentity": [{"senddimension": 14, "combofield": "A", "dimensiontext_tag": "A0"},
                                     {"senddimension": 11, "combofield": "A", "dimensiontype_basedata": "bos_org", "dimensiontext_tag": "{\\"101\\":\\"组织一\\"}"}],
                 "source_entryentity": [{"sourcefield": 14}], "target_entryentity": [{"targetfield": 15}]}],
              "pa_sharerulenew": [{"id": 31, "number": "SR1", "name": "费用分摊", "analysismodel": 7, "analysissystem": 5, "status": "C", "enable": "1",
                 "mulbasedatafield": [21], "sendratetype": "A", "sendrate": 100, "receiverule": "C", "taildifferencetype": "A",
                 "sendentryentity": [{"senddimension": 14, "combofield": "A", "dimensionvalue": "B0"}],
                 "receiveentryentity": [{"receivedimension": 14}, {"receivedimension": 11}],
                 "savesubflexdata": [{"subvalue_tag": "{\\"dept_0\\": \\"B1\\", \\"org_1\\": 101, \\"sharerate_2\\": 40}"},
                                     {"subvalue_tag": "{\\"dept_0\\": \\"B2\\", \\"org_1\\": 101, \\"sharerate_2\\": 60}"}]}],
              "pa_generaterule": [{"id": 81, "number": "GR1", "name": "四倍生成", "analysismodel": 7, "analysissystem": 5, "status": "C",
                 "enable": "1", "runstatus": "B", "crossorg": false, "script_context_tag": "var x = 1;",
                 "entryentity": [{"datasource": "bos_org", "datafield_tag": "number"}]}],
              "pa_businessrule": [{"id": 41, "number": "BR1", "name": "月末规则", "analysismodel": 7, "analysissystem": 5, "createorg": 101,
                 "useorg": 101, "status": "C", "enable": "1", "periodbasetype": "bd_period", "startperiod": 202401, "endperiod": 202401,
                 "stepentry": [{"cardhandletype": "A", "cardstepname": "推导", "cardderivationmodel": 61},
                               {"cardhandletype": "B", "cardstepname": "分摊", "cardsharemodel": 31},
                               {"cardhandletype": "C", "cardstepname": "生成", "cardgeneratemodel": 81}]}]}}
            """);
        // The snapshot is taken now because the delete further down removes every row it reads.
        List<String> exported = snapshot("BR1");
        ListView list = Forms.openList("pa_businessrule");
        // The search narrows the list to system, model and org, so the rule can be selected as a
        // row of the list.
        Forms.search(list, Map.of("analysissystem.name", List.of("体系"), "analysismodel.name", List.of("模型"), "useorg.id", List.of(101L)));
        Forms.selectListRows(list, 41L);
        // Exporting leaves a download URL on the list rather than returning the file.
        Forms.invokeOperation(list, "exportdts");
        String url = list.getDownloads().get(0);
        TempFileCache files = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The download URL is a key in the temp file cache, so the file's text is read back from
        // there as UTF-8.
        String dts = IOUtils.toString(files.getInputStream(url), StandardCharsets.UTF_8);
        // one line per step, then the rule: "<kind>:<data>"
        assertEquals(List.of("derivationrule", "sharerule", "generaterule", "bizrule"),
                dts.lines().map(l -> l.substring(0, l.indexOf(':'))).toList());
        // the derivation step's org value goes by its number, not by its id
        String derivation = dts.lines().findFirst().get();
        // The data after the first colon is Base64. Decoding it as ISO-8859-1 turns every byte
        // into one char, so this never fails on multi-byte text, and the ASCII search text still
        // matches.
        assertTrue(new String(Base64.getDecoder().decode(derivation.substring(derivation.indexOf(':') + 1)), StandardCharsets.ISO_8859_1)
                .contains("{\"O1\":"));
        // so does the org of the allocation step's receivers
        String allocation = dts.lines().skip(1).findFirst().get();
        // Inside the flex row's JSON, the org_1 value is expected as the quoted number O1 in place
        // of the id 101 from the fixture.
        assertTrue(new String(Base64.getDecoder().decode(allocation.substring(allocation.indexOf(':') + 1)), StandardCharsets.ISO_8859_1)
                .contains("\"org_1\":\"O1\""));

        // the rule is deleted with its step rules: the system holds no rule any more
        Forms.invokeOperation(list, "delete");
        // Each count is non-negative, so a sum of 0 proves that all four tables are empty.
        assertEquals(0, QueryServiceHelper.query("pa_derivationrule", "id", new QFilter[0]).size()
                + QueryServiceHelper.query("pa_sharerulenew", "id", new QFilter[0]).size()
                + QueryServiceHelper.query("pa_generaterule", "id", new QFilter[0]).size()
                + QueryServiceHelper.query("pa_businessrule", "id", new QFilter[0]).size());

        // an edited file is refused and creates nothing
        Toolbar toolbar = list.getControl("toolbarap");
        // Renaming the second line's kind gives a file whose content no longer matches what the
        // export wrote.
        String edited = dts.replace("sharerule:", "allocation:");
        // The altered bytes are stored in the temp file cache, and their URL is handed to the
        // toolbar's importdts upload.
        toolbar.upload("importdts", files.saveAsFullUrl("edited.dts", edited.getBytes(StandardCharsets.UTF_8), 60));
        assertEquals(List.of("无法解析导入的文件，请检查文件内容是否被修改过。"), list.getMessages(null));
        // A refused import must not leave even the business rule head behind.
        assertEquals(0, QueryServiceHelper.query("pa_businessrule", "id", new QFilter[0]).size());

        // Clearing the messages lets the next assertion see only what the second import reports.
        list.getMessages().clear();
        toolbar.upload("importdts", files.saveAsFullUrl("rule.dts", dts.getBytes(StandardCharsets.UTF_8), 60));
        assertEquals(List.of("导入成功。"), list.getMessages(null));
        // The list now holds exactly one row, the rule created under the IMPORT_ prefix.
        assertEquals(List.of("IMPORT_BR1"), list.getListData().stream().map(r -> r.getString("number")).toList());
        // created again as a new, saved rule numbered IMPORT_BR1, its steps and their rules as exported
        List<String> imported = snapshot("IMPORT_BR1");
        // The heads are left out because the exported rule was audited (status C) while the import
        // yields a saved one. Every step line must match as exported.
        assertEquals(exported.subList(1, exported.size()), imported.subList(1, imported.size()));
        // This matches the exported head except for status: the fixture gives C, and the rebuilt
        // rule has A.
        assertEquals("月末规则 A 1 7 5 101 202401 202401", imported.get(0));
    }

    /** The rule's head, then per step its card and the values of its step rule that the export carries. */
    private static List<String> snapshot(String number) {
        List<String> lines = new ArrayList<>();
        // The rule is found by its number, so the old and the imported rule are read the same way.
        DynamicObject rule = QueryServiceHelper.queryOne("pa_businessrule",
                "id, name, status, enable, analysismodel, analysissystem, createorg, startperiod, endperiod",
                new QFilter[]{new QFilter("number", "=", number)});
        lines.add(String.join(" ", rule.getString("name"), rule.getString("status"), rule.getString("enable"), rule.getString("analysismodel"),
                rule.getString("analysissystem"), rule.getString("createorg"), rule.getString("startperiod"), rule.getString("endperiod")));
        // The rule's id filters the step entry rows, since the steps are queried as fields of
        // pa_businessrule.
        QFilter ofRule = new QFilter("id", "=", rule.getLong("id"));
        // Rows come sorted by stepentry.seq, so the lines follow card order. The aliases a, b and
        // c match the lower-cased type codes.
        for (DynamicObject step : QueryServiceHelper.query("pa_businessrule", "stepentry.cardhandletype as t, stepentry.cardstepname as n,"
                + " stepentry.cardderivationmodel as a, stepentry.cardsharemodel as b, stepentry.cardgeneratemodel as c", ofRule.toArray(), "stepentry.seq")) {
            String t = step.getString("t");
            // The type picks the column: "A" reads alias a (derivation model), "B" reads b (share
            // model) and "C" reads c (generate model).
            QFilter ofStep = new QFilter("id", "=", step.getLong(t.toLowerCase()));
            lines.add(t + " " + step.getString("n"));
            if ("A".equals(t)) {
                QueryServiceHelper.query("pa_derivationrule", "name, analysismodel, derivationmode, mappingrelationship,"
                        + " sendentryentity.senddimension, sendentryentity.combofield, sendentryentity.dimensiontext_tag,"
                        + " source_entryentity.sourcefield, target_entryentity.targetfield", ofStep.toArray()).forEach(r -> lines.add(r.toString()));
            } else if ("B".equals(t)) {
                // Flex rows are sorted by seq. Each row's JSON is replaced by a TreeMap's text, so
                // key order cannot make otherwise equal snapshots differ.
                QueryServiceHelper.query("pa_sharerulenew", "name, analysismodel, mulbasedatafield.fbasedataid, sendratetype, sendrate,"
                        + " receiverule, taildifferencetype, sendentryentity.senddimension, sendentryentity.dimensionvalue,"
                        + " receiveentryentity.receivedimension, savesubflexdata.subvalue_tag as d", ofStep.toArray(), "savesubflexdata.seq")
                        .forEach(r -> lines.add(r.toString().replace(r.getString("d"), new TreeMap<>(JSON.parseObject(r.getString("d"))).toString())));
            } else {
                // Every type other than A and B is read as a generate rule, which covers the
                // fixture's C step.
                QueryServiceHelper.query("pa_generaterule", "name, analysismodel, crossorg, script_context_tag,"
                        + " entryentity.datasource, entryentity.datafield_tag", ofStep.toArray()).forEach(r -> lines.add(r.toString()));
            }
        }
        // A head and three card lines already make 4 lines. More than 4 requires at least one step
        // rule row, so two empty snapshots cannot pass as equal.
        assertTrue(lines.size() > 4, lines.toString());
        return lines;
    }
}
