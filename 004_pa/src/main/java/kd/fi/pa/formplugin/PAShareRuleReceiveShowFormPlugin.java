/*
 * Builds an entry whose columns are defined when the form opens, then fills it with saved rows.
 * Both steps read two JSON custom parameters, the column list and the row list. Each column's key
 * is the param's column number joined by "_" to its position in the list, so both loops must walk
 * the columns in the same order for row values to land in the properties made for them. Each
 * column gets its type from its mate type: text, decimal, or a base data reference with its own id
 * property.
 */
package kd.fi.pa.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.common.constant.PAShareRuleConstants;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.model.impl.PADimensionModel;

/**
 * 分摊规则接收方明细（pa_sharerulereceiveshow）：按父页面传入的列（params）在分录 entryentity 上生成
 * "columnNumber_序号" 列，并以 detailParams 中已保存的行填充；父页面保存时读取这些行。
 */
public class PAShareRuleReceiveShowFormPlugin extends AbstractFormPlugin {

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // With no column list the form keeps its designed entity type unchanged.
        List<Map<String, Object>> params = getParam(PAShareRuleConstants.PARAMS);
        if (CollectionUtils.isEmpty(params)) {
            return;
        }
        MainEntityType newMainType;
        try {
            // The columns are added to a clone of the original type, which is handed back through
            // setNewEntityType at the end.
            newMainType = (MainEntityType) e.getOriginalEntityType().clone();
        } catch (CloneNotSupportedException ex) {
            // The entity type is Cloneable, so this does not happen.
            throw new IllegalStateException(ex);
        }
        EntryType entryType = (EntryType) newMainType.getAllEntities().get(PAShareRuleConstants.SUB_VIEW_ENTRYENTITY);
        int i = 0;
        for (Map<String, Object> param : params) {
            // The position suffix keeps keys distinct when two params share a column number, e.g.
            // two params numbered "org" give "org_0" and "org_1".
            String column = param.get(PAShareRuleConstants.COLUMN_NUMBER) + "_" + i++;
            Object mateType = param.get(PAShareRuleConstants.RECEIVE_MATE_TYPE);
            LocaleString name = new LocaleString(String.valueOf(param.get(PAShareRuleConstants.COLUMN_NAME)));
            if (isText(mateType)) {
                TextProp prop = new TextProp();
                prop.setName(column);
                prop.setDisplayName(name);
                entryType.addProperty(prop);
            } else if ("decimal".equalsIgnoreCase(mateType.toString())) {
                DecimalProp prop = new DecimalProp();
                prop.setName(column);
                prop.setDisplayName(name);
                entryType.addProperty(prop);
            } else {
                // Any mate type other than text or "decimal" makes a base data column: the mate
                // name is the base entity's number, and the reference id sits in a separate
                // property named column + "_id", a varchar or a long depending on whether that
                // entity's primary key is string-typed.
                String baseEntity = param.get(PAShareRuleConstants.RECEIVE_MATE_NAME).toString();
                BasedataProp prop = new BasedataProp();
                prop.setName(column);
                prop.setDisplayName(name);
                prop.setBaseEntityId(baseEntity);
                prop.setComplexType(EntityMetadataCache.getDataEntityType(baseEntity));
                PKFieldProp idProp = PADimensionModel.isStringPrimaryKeyType(baseEntity) ? new VarcharProp() : new LongProp();
                idProp.setName(column + "_id");
                prop.setRefIdProp(idProp);
                prop.setRefIdPropName(idProp.getName());
                entryType.addProperty(prop);
                entryType.addProperty(idProp);
            }
        }
        // Property indexes are rebuilt once, after all columns have been added.
        newMainType.createPropIndexsNoCache();
        e.setNewEntityType(newMainType);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<Map<String, Object>> params = getParam(PAShareRuleConstants.PARAMS);
        // Each saved row is a map keyed by the same column keys built in getEntityType; nothing is
        // filled unless both the columns and the rows are present.
        List<Map<String, Object>> rows = getParam(PAShareRuleConstants.PARAM_DETAIL);
        if (CollectionUtils.isEmpty(params) || CollectionUtils.isEmpty(rows)) {
            return;
        }
        DynamicObjectCollection entry = getModel().getEntryEntity(PAShareRuleConstants.SUB_VIEW_ENTRYENTITY);
        for (Map<String, Object> row : rows) {
            DynamicObject dy = entry.addNew();
            // The counter restarts for every row so that each row's keys match the column keys.
            int i = 0;
            for (Map<String, Object> param : params) {
                String column = param.get(PAShareRuleConstants.COLUMN_NUMBER) + "_" + i++;
                Object value = row.get(column);
                Object mateType = param.get(PAShareRuleConstants.RECEIVE_MATE_TYPE);
                // A null value is set as is for every column type, so empty decimal or base data
                // cells stay empty.
                if (Objects.isNull(value) || isText(mateType)) {
                    dy.set(column, value);
                } else if ("decimal".equalsIgnoreCase(mateType.toString())) {
                    // Decimal values go through their text form, so a number or a numeric string
                    // both become a BigDecimal.
                    dy.set(column, new java.math.BigDecimal(value.toString()));
                } else {
                    // Base data cells hold the object loaded from cache for the stored primary
                    // key, using the param's base entity.
                    dy.set(column, BusinessDataServiceHelper.loadSingleFromCache(value,
                            param.get(PAShareRuleConstants.RECEIVE_MATE_NAME).toString()));
                }
            }
        }
    }

    private static boolean isText(Object mateType) {
        // A null, OTHER or DENUMS mate type all count as a text column.
        return Objects.isNull(mateType) || PADimensionTypeEnum.OTHER.getCode().equals(mateType.toString()) || PADimensionTypeEnum.DENUMS.getCode().equals(mateType.toString());
    }

    private List<Map<String, Object>> getParam(String key) {
        Object value = getView().getFormShowParameter().getCustomParam(key);
        // The custom parameter is a JSON string; an absent key gives null, which both callers
        // treat like an empty list.
        return Objects.isNull(value) ? null : (List<Map<String, Object>>) SerializationUtils.fromJsonString((String) value, List.class);
    }
}
