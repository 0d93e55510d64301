/*
 * List plugin for profit schemas. It trims the compare types offered for the model-name filter.
 * After a successful cvpboard operation it opens the board only for a single, enabled schema,
 * using the use-org stored in the page cache.
 */
package kd.fi.pa.cost;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.utils.FilterColumnUtil;

public class CvprofitSchemaList extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // FilterColumnUtil::isNotEqualCompareType is the predicate that picks which compare types
        // to hide on the "model.name" column.
        FilterColumnUtil.hideCompareType(args.getSchemeFilterColumns(), Collections.singletonList("model.name"), FilterColumnUtil::isNotEqualCompareType);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult result = args.getOperationResult();
        // Unlike the edit plugin, a null result stops here as well.
        if (result == null || !result.isSuccess()) {
            return;
        }

        if ("cvpboard".equals(operateKey)) {
            List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
            int selectRows = successPkIds.size();
            // More than one successful id shows a tip; zero ids do nothing.
            if (selectRows > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量选择，请重新选择数据。", "CvprofitSchemaList_0", "fi-pa-formplugin", new Object[0]));
            } else if (selectRows == 1) {
                Object pkValue = successPkIds.get(0);
                // The enable flag is read from the stored schema by id; a missing record counts as
                // not enabled.
                DynamicObject queryOne = QueryServiceHelper.queryOne("pa_cvprofitschema", "enable", new QFilter("id", "=", pkValue).toArray());
                if (queryOne == null || !queryOne.getBoolean("enable")) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先启用分析方案。", "CvprofitSchemaList_1", "fi-pa-formplugin", new Object[0]));
                    return;
                }
                // Without a "useOrg" entry in the page cache the board is not opened and no
                // message is shown.
                if (StringUtils.isEmpty(getPageCache().get("useOrg"))) {
                    return;
                }
                CvprofitBoardPlugin.openBy(this, getPageCache().get("useOrg"), "pa_cvprofitschema", pkValue);
            }
        }

    }

}
