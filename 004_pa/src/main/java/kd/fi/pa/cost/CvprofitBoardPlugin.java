package kd.fi.pa.cost;

import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportShowParameter;

/**
 * 分析看板入口：从分析方案（或快照）打开看板报表，看板据来源单据预填条件（见 CvprofitBoardRptPlugin）。
 */
public class CvprofitBoardPlugin {

    /**
     * Report form id of the board.
     */
    public static final String FORMID = "pa_cvprofitboard";

    private CvprofitBoardPlugin() {
    }

    /**
     * Opens the board in a new tab for the source record (form id and pk) under the given use org.
     */
    public static void openBy(AbstractFormPlugin plugin, String useOrg, String sourceFormId, Object sourcePkValue) {
        ReportShowParameter rsp = new ReportShowParameter();
        rsp.setFormId(FORMID);
        // It opens as a new main tab, not a modal, so nothing is returned to the caller.
        rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The board reads these exact keys, including the spelling "sourcepkValue", so a rename
        // must be made on both sides.
        rsp.setCustomParam("useorg", useOrg);
        rsp.setCustomParam("sourceformid", sourceFormId);
        rsp.setCustomParam("sourcepkValue", sourcePkValue);
        plugin.getView().showForm(rsp);
    }
}
