package kd.fi.pa.formplugin.init;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;

/**
 * Job 28: the initialization guide pa_initguide (PaInitGuideFormPlugin) names its rows 3 to 7 after the set-up entities;
 * a row's link opens the system picker pa_selectsystem (PaSelectSystemFormPlugin) with the row's tab, and the system
 * chosen there is carried to the set-up form pa_anasystemconfig. A row with no set-up item opens nothing.
 */
class InitGuideTest {

    @Test
    void stepsOpenTheirSetUpForms() {
        Host.start(1L, 101L);
        Host.load("""
            {"data": {"pa_anasystemsetting": [{"id": 5, "number": "S1", "name": "体系", "enable": "1"}],
              "bos_entityobject": [{"id": "pa_dimension", "number": "pa_dimension", "name": "维度"}, {"id": "pa_measure", "number": "pa_measure", "name": "度量"},
                {"id": "pa_analysismodel", "number": "pa_analysismodel", "name": "分析模型"},
                {"id": "pa_mappingrelationship", "number": "pa_mappingrelationship", "name": "映射关系"},
                {"id": "pa_syncdataschema", "number": "pa_syncdataschema", "name": "同步方案"}]}}
            """);
        BaseView guide = Forms.openForm("pa_initguide");
        List<Object> names = new ArrayList<>();
        for (int row = 0; row < 7; row++) {
            // String concatenation prints null as "null", so the expected "/" for the first two
            // rows means both fields hold empty strings there.
            names.add(guide.getModel().getValue("inititemname", row) + "/" + guide.getModel().getValue("inititems_card", row));
        }
        assertEquals(List.of("/", "/", "维度/维度", "度量/度量", "分析模型/分析模型", "映射关系/映射关系", "同步方案/同步方案"), names);

        EntryGrid grid = guide.getControl("inititemsentry");
        // Row 0 has no set-up item, so its link must show no form at all.
        grid.hyperLinkClick("inititemname", 0);
        assertEquals(0, guide.getShownForms().size());
        // Row 4 is the analysis-model row; its tab key module_setting goes to the picker and is
        // then passed on to the set-up form.
        grid.hyperLinkClick("inititemname", 4);
        BaseView picker = Forms.lastShown(guide);
        assertEquals("pa_selectsystem module_setting", picker.getFormId() + " " + picker.getFormShowParameter().getCustomParam("tabKey"));
        Forms.setValue(picker, "system", 5L);
        Forms.click(picker, "btnok");
        FormShowParameter config = Forms.lastShown(guide).getFormShowParameter();
        // The system chosen in the picker (5) arrives as anaSystemId, and fromCustom is true.
        assertEquals("pa_anasystemconfig module_setting 5 true", config.getFormId() + " " + config.getCustomParam("tabKey") + " "
                + config.getCustomParam("anaSystemId") + " " + config.getCustomParam("fromCustom"));
    }
}
