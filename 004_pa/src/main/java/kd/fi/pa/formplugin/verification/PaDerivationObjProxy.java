/*
 * Proxy that turns the condition editor into a plain filter picker for the single entity named by
 * the customParamFilterForm parameter. afterCreateNewData hides the expression tab and loads that
 * entity's filter columns into the ffiltergrid control. afterBindData refills the grid from a
 * previously saved condition. On OK, the proxy builds the filter string, returns the whole
 * condition to the parent as JSON and closes the form. An OK with no filter rows is refused and
 * the form stays open.
 */
package kd.fi.pa.formplugin.verification;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;

public class PaDerivationObjProxy extends IPaConditionEditProxy {

    public static final String FFILTERGRID = "ffiltergrid";

    /**
     * PaConditionEdit calls this constructor by reflection. The host is kept in the inherited
     * field, and every callback reaches the view through it.
     */
    public PaDerivationObjProxy(PaConditionEdit paConditionEdit) {
        this.paConditionEdit = paConditionEdit;
    }

    @Override
    public void afterBindData(EventObject e) {
        IFormView view = paConditionEdit.getView();

        // customParamConditionJson carries a serialized FilterCondition, the same form as the JSON
        // returned on OK, so reopening the editor shows the earlier condition.
        String conditionJson = (String) view.getFormShowParameter().getCustomParam("customParamConditionJson");
        if (StringUtils.isNotEmpty(conditionJson)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionJson, FilterCondition.class);

            if (filterCondition != null) {
                FilterGrid filterGrid = view.getControl(FFILTERGRID);
                filterGrid.SetValue(filterCondition);
            }

        }


    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        IFormView view = paConditionEdit.getView();
        IDataModel model = view.getModel();

        // Other buttons do nothing here, because PaConditionEdit routes the whole click to the
        // proxy and skips the base handling.
        if("btnok".equalsIgnoreCase(control.getKey())){

            FilterGrid filterGrid = view.getControl(FFILTERGRID);
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            FilterCondition fc = filterGridState.getFilterCondition();

            List<SimpleFilterRow> filterRow = fc.getFilterRow();
            // The rows alone are not returned: FilterBuilder turns them into a filter string using
            // the entity's metadata and the form model, and that string is stored in the condition
            // before serialization.
            if (filterRow != null && !filterRow.isEmpty()) {
                String entityNumber = getEntityNumber();
                MainEntityType dataType = EntityMetadataCache.getDataEntityType(entityNumber);
                FilterBuilder filterBuilder = new FilterBuilder(dataType, fc, model);
                filterBuilder.buildFilter(false);
                FilterObject fo = filterBuilder.getFilterObject();
                fc.setFilter(fo.getFilter());

                // 返回
                view.returnDataToParent(SerializationUtils.toJsonString(fc));
                view.close();

            } else {
                // An empty grid produces only a tip and the form stays open, unlike
                // PaGenerateDataSourceProxy, which returns an empty condition.
                view.showTipNotification(ResManager.loadKDString("请写有效的过滤条件。",
                        "PaDerivationObjProxy_0", "fi-pa-formplugin", new Object[0]));
            }

        }

    }

    @Override
    public void afterCreateNewData(EventObject e){
        // The expression tab is hidden, so the filter grid is the only input.
        paConditionEdit.getView().setVisible(false, new String[]{"tabpageap_expression"});
        String entityNumber = getEntityNumber();
        FilterGrid filterGrid = paConditionEdit.getView().getControl(FFILTERGRID);
        filterGrid.setEntityNumber(entityNumber);

        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        FilterFieldBuildOption option = new FilterFieldBuildOption();
        //不展示高级选项的运算符
        option.setCompatibleProductMode(true);
        //只加载当前实体的元数据列
        option.getSelectedEntity().add(entityNumber);
        // Columns come only from this entity. After they are built, compare types with group id 9
        // are hidden in every column, which assumes each column map holds a compareTypes list.
        List<Map<String, Object>> maps = FormTreeBuilder.buildFilterColumns(entityType, option);
        // 隐藏分组为9的比较符
        maps.forEach(t -> {
            ((List<CompareTypeDto>) t.get("compareTypes")).stream().filter(w -> 9 == w.getGroupId())
                    .forEach(x -> x.setVisible(false));
        });
        filterGrid.setFilterColumns(maps);
    }

    private String getEntityNumber() {
        // Both the grid's entity and the metadata lookups depend on this parameter, which is read
        // again on each call.
        return (String) paConditionEdit.getView().getFormShowParameter().getCustomParam("customParamFilterForm");
    }
}
