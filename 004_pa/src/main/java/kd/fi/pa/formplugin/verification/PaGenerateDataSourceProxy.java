/*
 * Proxy that makes the condition editor a filter picker for the entity named by the
 * customParamFilterForm parameter, used when a data source's filter is set by hand. Its setup and
 * restore steps match PaDerivationObjProxy: hide the expression tab, load that entity's filter
 * columns into ffiltergrid, and refill the grid from customParamConditionJson. The difference is
 * on OK, which always returns a condition and closes the form, with an empty FilterCondition
 * standing for no filter.
 */
package kd.fi.pa.formplugin.verification;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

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

/**
 * 生成最终数据源时，手动设置过滤条件
 */
public class PaGenerateDataSourceProxy extends IPaConditionEditProxy {

    public static final String FFILTERGRID = "ffiltergrid";

    /**
     * Invoked by PaConditionEdit through reflection. The host plugin is stored in the inherited
     * field for all callbacks.
     */
    public PaGenerateDataSourceProxy(PaConditionEdit paConditionEdit) {
        this.paConditionEdit = paConditionEdit;
    }

    @Override
    public void afterBindData(EventObject e) {
        IFormView view = paConditionEdit.getView();

        // A blank or unparsable parameter leaves the grid empty, since the grid is set only for a
        // non-null condition.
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

        // Only the OK button is handled. No other click reaches base behavior, because the host
        // passes the whole event here.
        if ("btnok".equalsIgnoreCase(control.getKey())) {

            FilterGrid filterGrid = view.getControl(FFILTERGRID);
            FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
            FilterCondition fc = filterGridState.getFilterCondition();
            List<SimpleFilterRow> filterRow = fc.getFilterRow();
            // With rows present, the filter string is built against the entity metadata and the
            // form model and stored in the condition before it is returned.
            if (filterRow != null && !filterRow.isEmpty()) {
                String entityNumber = getEntityNumber();
                MainEntityType dataType = EntityMetadataCache.getDataEntityType(entityNumber);
                FilterBuilder filterBuilder = new FilterBuilder(dataType, fc, model);
                filterBuilder.buildFilter(false);
                FilterObject fo = filterBuilder.getFilterObject();
                fc.setFilter(fo.getFilter());
            }else{
                // With no rows, a fresh condition replaces the grid's one, so the parent always
                // receives JSON and no tip is shown.
                fc = new FilterCondition();
            }
            // 返回
            view.returnDataToParent(SerializationUtils.toJsonString(fc));
            view.close();
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Only the filter grid remains visible for input once the expression tab is hidden.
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
        // Columns are limited to the selected entity, and compare types in group 9 are then hidden
        // in each column's compareTypes list.
        List<Map<String, Object>> maps = FormTreeBuilder.buildFilterColumns(entityType, option);
        // 隐藏分组为9的比较符
        maps.forEach(t -> {
            ((List<CompareTypeDto>) t.get("compareTypes")).stream().filter(w -> 9 == w.getGroupId())
                    .forEach(x -> x.setVisible(false));
        });
        filterGrid.setFilterColumns(maps);

    }

    private String getEntityNumber() {
        // The entity number is read from the form parameters on every call instead of being
        // cached.
        return (String) paConditionEdit.getView().getFormShowParameter().getCustomParam("customParamFilterForm");
    }
}
