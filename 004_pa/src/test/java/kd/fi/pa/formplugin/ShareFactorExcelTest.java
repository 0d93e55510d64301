/*
 * Seeds two orgs, one period, a model 7 with org and period dimensions and two audited org-only
 * factors, then calls ShareFactorExportHandler directly with ExportParam built from the loaded
 * model: a template download, an export of factors 21 and 22, and an import of a file filled from
 * the template's own rows. Workbooks turns URLs into lists of rows and rows back into a file, so
 * each assertion compares plain strings. The import is checked by querying the factors flagged
 * isimport. Each action gets a fresh handler, except that the importer is kept to render its own
 * failure map.
 */
package kd.fi.pa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.export.excel.ExportParam;
import kd.fi.pa.export.excel.ImportFile;
import kd.fi.pa.export.excel.ShareFactorExportHandler;
import kd.fi.pa.model.impl.ThreeValueTuple;

/**
 * Job 30: whole share factors through Excel, called as a list's import/export would call ShareFactorExportHandler.
 * The template of a model with an org and a period dimension, an export of two saved factors with their rows, and an
 * import of two new factors (one over two rows) and a factor whose org is unknown, which is refused with its row.
 */
class ShareFactorExcelTest {

    @Test
    void factorsGoThroughTemplateExportAndImport() throws Exception {
        Host.start(1L, 101L);
        // Each factor entry stores its org id in value_pks_tag and a dimension JSON naming org;
        // both factors use only dimension 11, so period columns stay blank in the export.
        Host.load("""
            {"data": {
              "bos_org": [{"id": 101, "number": "O1", "name": "组织一", "enable": "1"}, {"id": 102, "number": "O2", "name": "组织二", "enable": "1"}],
              "bd_periodtype": [{"id": 1, "number": "M", "name": "月"}],
              "bd_period": [{"id": 202401, "number": "202401", "name": "202401", "periodtype": 1, "begindate": "2024-01-01", "enddate": "2024-01-31"}],
              "bos_entityobject": [{"id": "bos_org", "number": "bos_org"}, {"id": "bd_period", "number": "bd_period"}],
              "pa_anasystemsetting": [{"id": 5, "number": "S1", "name": "体系", "enable": "1"}],
              "pa_dimension": [{"id": 11, "number": "org", "name": "组织", "dimensiontype": "1", "dimensionsource": "bos_org", "system": 5},
                               {"id": 12, "number": "period", "name": "期间", "dimensiontype": "4", "dimensionsource": "bd_period", "system": 5}],
              "pa_analysismodel": [{"id": 7, "number": "M1", "name": "模型", "analysis_system": 5, "tablenumber": "t301", "enable": "1",
                 "dimension_entry": [{"dimension": 11, "necessity_dim": "0"}, {"dimension": 12, "necessity_dim": "1"}]}],
              "pa_sharefactor": [
                {"id": 21, "number": "SF1", "name": "人数", "factortype": "1", "analysis_system": 5, "analysis_model": 7, "dimension": [11],
                 "enable": "1", "status": "C", "share_factor_entry": [
                   {"value": 2, "value_pks_tag": "101", "dimensionjson_tag": "[{\\"number\\":\\"org\\",\\"dimensionType\\":\\"DATABASE\\",\\"value\\":101}]"},
                   {"value": 3, "value_pks_tag": "102", "dimensionjson_tag": "[{\\"number\\":\\"org\\",\\"dimensionType\\":\\"DATABASE\\",\\"value\\":102}]"}]},
                {"id": 22, "number": "SF2", "name": "面积", "factortype": "1", "analysis_system": 5, "analysis_model": 7, "dimension": [11],
                 "enable": "1", "status": "C", "share_factor_entry": [
                   {"value": 4, "value_pks_tag": "101", "dimensionjson_tag": "[{\\"number\\":\\"org\\",\\"dimensionType\\":\\"DATABASE\\",\\"value\\":101}]"}]}]}}
            """);
        // the list's caller makes a handler per action and hands it the model, and for an export the chosen factors
        DynamicObject model = BusinessDataServiceHelper.loadSingle(7L, "pa_analysismodel");
        // With no factors (null), the handler produces only the template and returns its download
        // URL.
        String templateUrl = new ShareFactorExportHandler().downloadTemplate(ExportParam.createShareFactorExportParam(model, null));
        // The file name is built from the system's name 体系 and the model's name 模型.
        assertTrue(templateUrl.endsWith("/导入分摊因子模板Excel_体系_模型.xlsx"));
        List<List<String>> template = Workbooks.read(templateUrl);
        // Row index 2 holds the field keys: the factor's header fields first, then a number and a
        // name column for each model dimension, period before org, then value.
        assertEquals(List.of("number", "name", "factortype", "dimension.number", "dimension.name", "describe",
                "period.number", "period.name", "org.number", "org.name", "value"), template.get(2));

        DynamicObject[] factors = BusinessDataServiceHelper.load(new Object[] {21L, 22L}, EntityMetadataCache.getDataEntityType("pa_sharefactor"));
        List<List<String>> export = Workbooks.read(new ShareFactorExportHandler().exportData(ExportParam.createShareFactorExportParam(model, factors)));
        // Data starts at row index 4. A factor's header columns are filled only on its first row:
        // SF1's second entry (O2, 3) leaves them blank, which is also how SF3's second row is read
        // on import. Factortype "1" is written as its display text 固定, and org ids become their
        // numbers and names.
        assertEquals(List.of(List.of("SF1", "人数", "固定", "org", "组织", "", "", "", "O1", "组织一", "2"),
                List.of("", "", "", "", "", "", "", "", "O2", "组织二", "3"),
                List.of("SF2", "面积", "固定", "org", "组织", "", "", "", "O1", "组织一", "4")), export.subList(4, export.size()));

        // the filled file: SF3 over two rows, SF4, and SF5 whose org O9 is no org (sheet row 8)
        byte[] file = Workbooks.fill(template, List.of(
                List.of("SF3", "工时", "固定", "org", "", "", "", "", "O1", "", "6"),
                List.of("", "", "", "", "", "", "", "", "O2", "", "7"),
                List.of("SF4", "收入", "固定", "org", "", "", "", "", "O2", "", "8"),
                List.of("SF5", "坏", "固定", "org", "", "", "", "", "O9", "", "1")));
        // The filled file is put into the temp file cache, and its full URL is wrapped by
        // ImportFile.createTempAttachmentFile below.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl("factors.xlsx", file, 60);
        // Kept in a variable because showMessage is called on the same handler that produced the
        // result.
        ShareFactorExportHandler importer = new ShareFactorExportHandler();
        ThreeValueTuple<String, Object, Map<Integer, List<String>>> result =
                importer.importData(ImportFile.createTempAttachmentFile(url, "factors.xlsx"), ExportParam.createShareFactorExportParam(model, null));
        // Counts are per factor: four data rows hold three factors, and SF3's two rows count as
        // one success, giving 2 and 1.
        assertEquals("文件导入部分成功：导入成功2条，失败1条", result.getKey());
        // Data starts at index 4, so SF5, the fourth data row, is index 7 and sheet row 8 when
        // counted from 1; "\\r\\n" in the source is a literal backslash-r backslash-n.
        assertEquals("第8行，组织number列值不合法，找不到对应基础资料\\r\\n", importer.showMessage(result.getValue()));
        Map<String, BigDecimal> rows = new TreeMap<>();
        // isimport leaves out the seeded SF1 and SF2; the entry fields give one result row per
        // entry.
        for (DynamicObject row : Host.query("pa_sharefactor", "number, name, factortype, analysis_model, share_factor_entry.value_pks_tag k,"
                + " share_factor_entry.value v", new QFilter("isimport", "=", true))) {
            // SF3's O2 row, for example, keys as "SF3 工时 1 7 102": type 1, model 7 and the org's
            // id, not its number.
            rows.put(String.join(" ", row.getString("number"), row.getString("name"), row.getString("factortype"), row.getString("analysis_model"),
                    row.getString("k")), row.getBigDecimal("v").stripTrailingZeros());
        }
        // stripTrailingZeros lets a stored 6.00 equal new BigDecimal("6"); SF5 has no row, and SF3
        // has both its entries.
        assertEquals(Map.of("SF3 工时 1 7 101", new BigDecimal("6"), "SF3 工时 1 7 102", new BigDecimal("7"), "SF4 收入 1 7 102", new BigDecimal("8")), rows);
    }
}
