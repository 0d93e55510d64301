/*
 * List plugin for sync-data parameter records. When the filter panel opens, it fills the
 * model-name filter's choices with the models of the analysis system taken from the list's
 * "system.id" control filter. Before an "enable" status operation, it loads each selected record
 * and checks its model through the validator helper. Records whose operation is process execution
 * are skipped. The first non-empty message cancels the whole operation.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.ExecuteOperationEnum;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;
import kd.fi.pa.helper.PAAnalysisModelHelper;

/**
 * @Description 同步数据参数设置插件
 **/
public class PASyncDataParamListPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Picks the filter column on "model.name"; if the scheme has no such column, there is
        // nothing to populate.
        SchemeFilterColumn modelSchemeFilterColumn = (SchemeFilterColumn)args.getSchemeFilterColumns().stream().filter(v->v.getFieldName().equals("model.name")).findFirst().orElse(null);
        if(modelSchemeFilterColumn==null){
            return;
        }

        // An empty list is passed here whenever the system filter is missing or blank, leaving the
        // model filter without choices.
        modelSchemeFilterColumn.setComboItems(getComboItemList());

    }

    private List<ComboItem> getComboItemList() {
        List<ComboItem> comboItemList = new ArrayList<>();
        ControlFilters controlFilters = ((IListView)getView()).getControlFilters();
        if(controlFilters==null){
            return comboItemList;
        }
        // Only the first value of the "system.id" filter is used; it must be a numeric string, or
        // Long.parseLong throws.
        List<Object> filterList = controlFilters.getFilter("system.id");
        if(filterList==null || filterList.isEmpty()) {return comboItemList; }
        String systemId = (String)filterList.get(0);
        if(StringUtils.isEmpty(systemId)){
            return comboItemList;
        }
        //查询分析方案下所有模型
        DynamicObjectCollection dyCol = PAAnalysisModelHelper.queryModelByAnaSystem(new Object[]{Long.parseLong(systemId)});

        // Each model becomes one choice: caption is its name, value its id as text, e.g. id 1001
        // gives value "1001".
        dyCol.forEach(dy -> {
            long id = dy.getLong("id");
            String name = dy.getString("name");
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(name));
            item.setValue(String.valueOf(id));
            item.setItemVisible(true);
            comboItemList.add(item);
        });

        return comboItemList;
    }




    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //启用
        if(args.getSource() instanceof StatusConvert) {
            StatusConvert source = (StatusConvert) args.getSource();
            if ("enable".equals(source.getOperateKey())) {
                // Each selected row is loaded and checked.
                for (int i = 0; i < source.getListSelectedData().size(); i++) {
                    Object primaryKeyValue = source.getListSelectedData().get(i).getPrimaryKeyValue();
                    // Each selected row is read from the database one at a time by its primary
                    // key.
                    DynamicObject dynObj = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "pa_syncdataparam");
                    // 同步类型
                    String operation = dynObj.getString("operation");
                    ExecuteOperationEnum executeOperationEnum = ExecuteOperationEnum.getExecuteOperationEnum(operation);
                    // 发送流程，不用校验
                    if (ExecuteOperationEnum.PROCESS_EXECUTE == executeOperationEnum) {
                        continue;
                    }

                    String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(dynObj.getLong("model_id"));
                    // The first non-empty message is shown, the operation is cancelled, and the
                    // remaining rows are not checked.
                    if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                        this.getView().showTipNotification(modelNewVersionMsg);
                        args.setCancel(true);
                        return;
                    }
                }
            }
        }
    }
}
