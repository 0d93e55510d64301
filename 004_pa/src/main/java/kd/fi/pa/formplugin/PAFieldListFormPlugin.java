/*
 * Fills an entry grid with selectable fields and sends the user's picks back to the calling form.
 * When the form binds data, afterBindData reads the custom params and builds the rows in a
 * TableValueSetter. The rows come either from dimension columns in the "data" JSON or from the
 * metadata of the entity named by "entitynumber", which can include its primary key. The rows are
 * then written to the grid in one batch. When the OK button is clicked, the selected rows are read
 * back through the same three field keys, returned to the parent, and the form closes.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.pa.enums.DataValueTypeEnum;
import kd.fi.pa.helper.EntityMetaHelper;
import kd.fi.pa.utils.IDataValueUtil;

public class PAFieldListFormPlugin extends AbstractFormPlugin {
    /**
     * Key shared by the grid control and the model entry, so fill and read-back address the same
     * rows.
     */
    private static final String FIELD_ENTRYENTITY = "entryentity";
    private static final String FIELD_PROPDISPLAYNAME = "propdisplayname";
    private static final String FIELD_PROPNAME = "propname";
    private static final String FIELD_PROPTYPE = "proptype";
    private static final String CONTROL_BTNOK = "btnok";


    @Override
    public void registerListener(EventObject e) {
        // Only the OK button is registered, so click below reacts to this key alone.
        addClickListeners(new String[]{CONTROL_BTNOK});
    }

    @Override
    public void afterBindData(EventObject e) {

        FormShowParameter fsp = this.getView().getFormShowParameter();
        String billType = (String) fsp.getCustomParam("entitynumber");
        String data = (String) fsp.getCustomParam("data");
        // Expects needPrimaryKey to be passed as a Boolean custom param, since it is unboxed
        // directly.
        boolean needPrimaryKey = (boolean) fsp.getCustomParam("needPrimaryKey");

        if (StringUtils.isBlank(billType)) {
            billType = "er_dailyloanbill";
        }

        if (StringUtils.isBlank(billType)) {
            return;
        }

        TableValueSetter tvs = new TableValueSetter();
        // The order fields are added here fixes the slot order of every addRow array: display
        // name, then name, then type.
        tvs.addField(FIELD_PROPDISPLAYNAME, new Object[0]);
        tvs.addField(FIELD_PROPNAME, new Object[0]);
        tvs.addField(FIELD_PROPTYPE, new Object[0]);
        //传入了维度数据时，只加载名称包含在 fieldName 中的维度字段
        if (StringUtils.isNotBlank(data)){
            JSONObject obj = JSONObject.parseObject(data);
            String fieldName = obj.getString("fieldName");
            String dimensionCols = obj.getString("dimensionCols");
            JSONArray jsonArray = JSONObject.parseArray(dimensionCols);
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String name = jsonObject.getString("fieldname");
                String number = jsonObject.getString("fieldnumber");
                String type = jsonObject.getString("datatype");
                // The match is a substring test, so with fieldName "dept,org" a column named "org"
                // is kept and one named "cost" is dropped.
                if (fieldName.contains(name)) {
                    // The JSON "fieldname" fills the display column and "fieldnumber" fills the
                    // name column.
                    tvs.addRow(new Object[]{name,number,type});
                }
            }
        } else {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billType);
            // Each returned map carries the keys showname, shownumber and showdatatype, which are
            // read below.
            List<Map<String, String>> returnDataList = EntityMetaHelper.parseEntryeEtityFields(entityType, null, null);
            if (needPrimaryKey) {
                Map<String, String> idMap = genIdField(entityType);
                // genIdField returns an empty map when the entity has no primary key, so no row is
                // added then.
                if (!idMap.isEmpty()) {
                    returnDataList.add(idMap);
                }
            }
            for (Map<String, String> map : returnDataList) {
                String showName = map.get("showname");
                String showNumber = map.get("shownumber");
                String showdatatype = map.get("showdatatype");
                tvs.addRow(new Object[]{showName, showNumber, showdatatype});
            }
        }

        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // Wrapping the batch insert in beginInit/endInit keeps the model in init mode, and
        // updateView then redraws the grid.
        model.beginInit();
        int count = tvs.getCount();
        if (count > 0) {
            model.batchCreateNewEntryRow(FIELD_ENTRYENTITY, tvs);
        }
        model.endInit();
        this.getView().updateView(FIELD_ENTRYENTITY);
    }

    /**
     * Builds a row map for the primary key in the same shape the metadata helper uses. The display
     * name falls back to a localized resource string when it is null, and the type is stored as
     * the DataValueTypeEnum code in text.
     */
    private Map<String, String> genIdField(MainEntityType entityType) {
        ISimpleProperty primaryKey = entityType.getPrimaryKey();
        Map<String, String> idMap = new HashMap(5);
        if (primaryKey != null) {
            LocaleString displayName = primaryKey.getDisplayName();

            String pkMsg = ResManager.loadKDString("内码", "PAFieldListFormPlugin_0",
                    "fi-pa-formplugin", new Object[0]);
            idMap.put("showname", displayName == null ? pkMsg : String.valueOf(primaryKey.getDisplayName()));
            idMap.put("shownumber", primaryKey.getName());
            DataValueTypeEnum propertyDataType = IDataValueUtil.getDataType(primaryKey);
            idMap.put("showdatatype", String.valueOf(propertyDataType.getCode()));
        }
        return idMap;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // Compares keys without regard to case.
        if (CONTROL_BTNOK.equalsIgnoreCase(control.getKey())) {
            EntryGrid entry = this.getControl(FIELD_ENTRYENTITY);
            int[] indexes = entry.getSelectRows();
            String[][] fields = new String[indexes.length][2];
            int i = 0;
            for (int index : indexes) {
                // Each slot is replaced by a three-element row, ordered name, display name, type,
                // which differs from the grid's column order. Rows follow the order getSelectRows
                // reports, and zero selections return an empty array.
                String[] row = new String[3];
                row[0] = (String) getModel().getValue(FIELD_PROPNAME, index);
                row[1] = (String) getModel().getValue(FIELD_PROPDISPLAYNAME, index);
                row[2] = (String) getModel().getValue(FIELD_PROPTYPE, index);
                fields[i++] = row;
            }
            this.getView().returnDataToParent(fields);
            this.getView().close();
        }
    }

}
