/*
 * Lets a user pick enum entries of a dimension from a popup grid and hands the picks back to the
 * form that opened it. afterBindData loads the dimension named by the custom parameter
 * "dimensionId" from cache. It copies each row of that dimension's "entryentityenums" collection
 * into the entry grid and preselects rows whose value appears in the comma-joined "choseEnum"
 * parameter. It then sets single or multi selection from "ismultiselect". Clicking btnok joins the
 * selected rows' ids, titles and values with commas, returns them as JSON with a value-to-title
 * map, and closes the view.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class PADimensionInfoPlugin extends AbstractFormPlugin {

    private static final String CONTROL_BTNOK = "btnok";
    private static final String ENTRY_ENTITY = "entryentity";

    private static final String FIELD_TITLE = "title";
    private static final String FIELD_VALUE = "value";
    private static final String FIELD_ID = "id";

    @Override
    public void registerListener(EventObject e) {
        // Registering btnok here is what makes click receive that button's events.
        addClickListeners(new String[]{CONTROL_BTNOK});
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter fsp = getView().getFormShowParameter();
        Map<String, Object> map = fsp.getCustomParams();
        Object dimensionId = map.get("dimensionId");
        Object choseEnum = map.get("choseEnum");
        Object isMultiSelect = map.get("ismultiselect");
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "pa_dimension");
        DynamicObjectCollection cols = dimension.getDynamicObjectCollection("entryentityenums");
        // With no enum rows the method returns early, so the grid stays empty and the multi-select
        // setting at the end is never applied.
        if(CollectionUtils.isEmpty(cols)){
            return;
        }
        IDataModel model = this.getModel();
        // All rows are created up front so grid row i lines up with source row i in the loop
        // below; both collections then have the same size.
        model.batchCreateNewEntryRow(ENTRY_ENTITY,cols.size());
        final DynamicObjectCollection dys = model.getDataEntity().getDynamicObjectCollection(ENTRY_ENTITY);
        DynamicProperty titleProp = dys.getDynamicObjectType().getProperty(FIELD_TITLE);
        DynamicProperty valueProp = dys.getDynamicObjectType().getProperty(FIELD_VALUE);
        DynamicProperty idProp = dys.getDynamicObjectType().getProperty(FIELD_ID);
        List<Integer> selectRows = new ArrayList<>(cols.size());
        for (int i = 0; i < cols.size(); i++) {
            final DynamicObject dy = cols.get(i); // 维度bill
            final DynamicObject row = dys.get(i); //需要填入的 row
            // Values are written straight into the row objects, and the grid is redrawn once after
            // the loop instead of per field.
            titleProp.setValueFast(row,dy.getString("title"));
            final String value = dy.getString("value");
            final Object id = dy.getPkValue();
            // Matches whole entries of the comma-joined string, so a row is preselected only when
            // its value equals one of the chosen values.
            if (ObjectUtils.isNotEmpty(choseEnum) && Arrays.asList(choseEnum.toString().split(",")).contains(value)){
                selectRows.add(i);
            }
            valueProp.setValueFast(row,value);
            idProp.setValueFast(row,id);
        }
        model.endInit();
        this.getView().updateView(ENTRY_ENTITY);
        // Example: choseEnum "A,C" over rows with values A, B, C gives selectRows {0, 2}.
        if (!CollectionUtils.isEmpty(selectRows)){
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            final int[] array = selectRows.stream().mapToInt((selectRow) -> {
                return selectRow;
            }).toArray();
            // The second argument is the row to focus, here the first preselected row.
            entryGrid.selectRows(array,array[0]);
        }
        Map<String,Object> param = new HashMap<>(4);
        // Boolean.parseBoolean gives true only for the text "true" in any case, so any other value
        // sends ismul as false.
        param.put("ismul", Boolean.parseBoolean(isMultiSelect.toString()));
        getView().updateControlMetadata(ENTRY_ENTITY,param);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if (CONTROL_BTNOK.equalsIgnoreCase(control.getKey())){
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            // This guard also ensures each builder below holds at least one trailing comma, so the
            // substring calls never get a negative end.
            if (selectRows == null || selectRows.length == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。", "PADimensionInfoPlugin_0", "fi-pa-formplugin", new Object[0]));
                return;
            }
            DynamicObjectCollection cols = this.getModel().getEntryEntity(ENTRY_ENTITY);
            StringBuilder idSbr = new StringBuilder();
            StringBuilder nameSbr = new StringBuilder();
            StringBuilder valueSbr = new StringBuilder();
            // Keyed by value, so when two selected rows share a value the later row's title wins,
            // while the joined strings keep both.
            Map<Object, String> map = new HashMap<>(selectRows.length);
            for (int row : selectRows) {
                DynamicObject dy = cols.get(row);
                idSbr.append(dy.getPkValue()).append(",");
                nameSbr.append(dy.getString("title")).append(",");
                valueSbr.append(dy.getString("value")).append(",");
                map.put(dy.getString("value"),dy.getString("title"));
            }
            Map<String, String> result = new HashMap<>(4);
            // Strips the final comma, e.g. ids 10 and 12 build "10,12," and return "10,12".
            result.put(FIELD_ID, idSbr.substring(0, idSbr.length() - 1));
            result.put(FIELD_TITLE, nameSbr.substring(0, nameSbr.length() - 1));
            result.put("value", valueSbr.substring(0, valueSbr.length() - 1));
            result.put("text", SerializationUtils.toJsonString(map));
            // The data is handed to the parent before the view closes.
            this.getView().returnDataToParent(SerializationUtils.toJsonString(result));
            this.getView().close();
        }
    }
}
