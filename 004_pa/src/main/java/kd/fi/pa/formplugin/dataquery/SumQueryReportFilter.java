/*
 * Report filter bar for the summary query. It refuses to search until an analysis model with a
 * created data table is selected. It also turns metadata-missing failures into a message asking
 * the user to switch model or refresh. create copies an existing filter's settings into an
 * instance of this class.
 */
package kd.fi.pa.formplugin.dataquery;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.report.filter.ReportFilter;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * @Desc 汇总查询-报表过滤栏
 */
public class SumQueryReportFilter extends ReportFilter {

    // 通过一个reportFilter 创建新的实例
    public static SumQueryReportFilter create(ReportFilter reportFilter) {
        SumQueryReportFilter sumQueryReportFilter = new SumQueryReportFilter();
        sumQueryReportFilter.setKey(reportFilter.getKey());
        sumQueryReportFilter.setTitle(reportFilter.getTitle());
        sumQueryReportFilter.setView(reportFilter.getView());
        sumQueryReportFilter.setModel(reportFilter.getModel());

        sumQueryReportFilter.setReportFilterFieldConfig(reportFilter.getReportFilterFieldConfig());
        sumQueryReportFilter.setDefaultHiddenFields(reportFilter.getDefaultHiddenFields());
        // The new filter's item list receives the same item objects, not copies.
        sumQueryReportFilter.getItems().addAll(reportFilter.getItems());
        return sumQueryReportFilter;
    }

    @Override
    public void search() {

        if (!validateModel()) {
            getView().showErrorNotification(ResManager.loadKDString("请选择分析模型。", "SumQueryReportFilter_3", "fi-pa-formplugin", new Object[0]));
            return;
        }

        try {
            super.search();
        } catch (Exception e) {
            // The check matches against localized message text, so it only applies when the
            // exception message from super.search contains that text in the current language.
            if (e.getMessage() != null && e.getMessage().contains(ResManager.loadKDString("元数据不存在" , "SumQueryReportFilter_0", "fi-pa-formplugin", new Object[0]))) {
                throw new KDBizException(ResManager.loadKDString("分析模型已变更或者页面缓存失效，请切换模型后重新选择或者请刷新页面。", "SumQueryReportFilter_1", "fi-pa-formplugin", new Object[0]));
            } else {
                throw e;
            }
        }

    }


    private boolean validateModel() {

        DynamicObject analysisModelDy = (DynamicObject) this.getModel().getValue("analysismodel");

        if (analysisModelDy != null) {

            long modelId = analysisModelDy.getLong("id");

            // When the table is missing, this shows its own notification and returns false. search
            // then also shows its select-model notification.
            if (!AnalysisModelTable.isTableCreated(modelId)) {
                getView().showErrorNotification(ResManager.loadKDString("该模型还没有数据表，请先建表。", "SumQueryReportFilter_2", "fi-pa-formplugin", new Object[0]));
                return false;
            }
            return true;
        }
        return false;
    }

}
