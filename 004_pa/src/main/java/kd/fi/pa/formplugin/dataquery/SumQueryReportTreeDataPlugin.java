/*
 * Supplies the left account tree for the allocation summary query. It builds a data model from the
 * query parameters, takes its account id set and asks the model's account dimension to turn those
 * ids into tree nodes. nodeId is not read, so each call returns the tree for the full id set.
 */
package kd.fi.pa.formplugin.dataquery;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.AbstractReportTreeDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.pa.mservice.system.AnalysisModel;
import kd.fi.pa.mservice.system.Dimension;

/**
 * 分摊汇总查询左侧科目树
 */
public class SumQueryReportTreeDataPlugin extends AbstractReportTreeDataPlugin {

    @Override
    public List<TreeNode> query(ReportQueryParam reportQueryParam, String nodeId) throws Throwable {
        try {
            SumQueryDataModel sumQueryDataModel = new SumQueryDataModel(reportQueryParam);
            Set<Long> accountIdSet = sumQueryDataModel.getAccountTreeSetData();
            AnalysisModel model =  sumQueryDataModel.getAnalysisModel();
            Dimension dimension = model.getAccountDimension();
            return dimension.createTreeNodes(accountIdSet);
        } catch (Exception ex) {
            // Every exception is wrapped with the tree-building message and the cause's message
            // appended.
            throw new KDBizException(ex, BosErrorCode.reportQueryError, String.format(ResManager.loadKDString("分摊汇总查询左侧树构建失败：%s。", "SumQueryReportTreeDataPlugin_1", "fi-pa-formplugin", new Object[0]), ex.getMessage()));
        }
    }
}
