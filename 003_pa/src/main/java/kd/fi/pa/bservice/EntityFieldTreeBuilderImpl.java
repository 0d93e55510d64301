/*
 * Collects the fields of one main entity whose type matches a MatchDimension into an ordered map
 * from field path to display path, following basedata and bill references. setParam must run
 * first: it stores the param, derives the dimension and calls build, which would otherwise
 * dereference nulls. build clears the map, filters fields through isUsed and validEntryAndHead,
 * and recurses into references, extending paths with EntityProppertyPath.nextPath.
 */
package kd.fi.pa.bservice;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.logging.LogFactory;

public class EntityFieldTreeBuilderImpl {

    private final MainEntityType dataEntityType;

    /**
     * Insertion-ordered: the primary key comes first, and re-putting a key replaces its text but
     * keeps its place.
     */
    private final Map<String, String> map = new LinkedHashMap<>();

    private MatchDimension dimension;

    private MatchParam param;

    public EntityFieldTreeBuilderImpl(String entityNumber) {
        this.dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
    }

    /**
     * Returns the segment before the first dot only if it names one of the entity's entities; e.g.
     * "entryentity.amount" gives "entryentity", while "amount" or null gives null.
     */
    public String parseEntryEntity(String fieldKey){
        if(fieldKey == null){
            return null;
        }
        if(fieldKey.contains(".")){
            String substring = fieldKey.substring(0, fieldKey.indexOf("."));
            Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
            if(allEntities.containsKey(substring)){
                return substring;
            }
        }
        return null;
    }

    public void build() {
        map.clear();
        final ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
        // The primary key is matched apart from the field filters; its label falls back to its
        // name when no display name is set.
        if (dimension.match(primaryKey)) {
            map.put(primaryKey.getName(), primaryKey.getDisplayName() != null ? primaryKey.getDisplayName().toString() : primaryKey.getName());
        }
        matchAndPut(dataEntityType.getAllFields());
    }

    private void matchAndPut(Map<String, IDataEntityProperty> allFields) {
        Collection<IDataEntityProperty> properties = allFields.values();
        for (IDataEntityProperty property : properties) {
            if (!isUsed(property)) {
                continue;
            }
            EntityProppertyPath proppertyPath = EntityUtils.getEntityProppertyPath(property);
            if (dimension.match(property)) { // 判断是否实现 要匹配的类型接口
                map.put(proppertyPath.getName(), proppertyPath.getDisplayName());
            }
            if (property instanceof DynamicComplexProperty) {
                expandedDynamicComplexProperty((DynamicComplexProperty) property, proppertyPath, 1);
            }
        }
    }

    private boolean isUsed(IDataEntityProperty property) {
        if (property instanceof MulBasedataProp) {
            return false;
        }
        if (property instanceof ItemClassProp) {
            return false;
        }
        if(property instanceof FlexProp){
            return false;
        }
        if (!validEntryAndHead(property)) {
            return false;
        }
        // Beyond the excluded property kinds and the entry/header rule, a field needs a non-empty
        // display name and alias.
        return property.getDisplayName() != null && StringUtils.isNotEmpty(property.getDisplayName().toString()) && StringUtils.isNotEmpty(property.getAlias());
    }

    private void expandedDynamicComplexProperty(DynamicComplexProperty prop, EntityProppertyPath proppertyPath, int level) {
        // With match level 0 nothing is expanded; with 1 only fields of directly referenced
        // entities are added.
        if (level > param.getMatchLevel()) {
            return;
        }
        // 如果分录行为动态属性，维度信息忽略
        if (prop instanceof ItemClassProp) {
            return;
        }
        // 判断引用类型
        if (prop instanceof BasedataProp) {
            expandedEntityId(((BasedataProp) prop).getBaseEntityId(), proppertyPath, level);
        } else if (prop instanceof RefBillProp) {
            expandedEntityId(((RefBillProp) prop).getBillEntityId(), proppertyPath, level);
        }
    }

    private void expandedEntityId(String baseEntityId, EntityProppertyPath proppertyPath, int level) {
        if (StringUtils.isEmpty(baseEntityId)) {
            return;
        }
        // decimal类型不展开引用实体
        if(DateType.BigDecimalType == dimension.getDataType()){
            return;
        }
        Collection<IDataEntityProperty> properties;
        // A metadata load failure is logged and drops only this branch, so the rest of the map
        // still builds.
        try {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
            properties = dataEntityType.getFields().values();
        } catch (Exception ex) {
            // 不扩展下去
            LogFactory.getLog(EntityFieldTreeBuilderImpl.class).error("pa.exception", ex);
            return;
        }
        for (IDataEntityProperty property : properties) {
            if (!dimension.isUsable(property)) {
                continue;
            }
            String separator = ".";
            EntityProppertyPath nextPath = proppertyPath.nextPath(separator, property);
            if (dimension.match(property)) {
                // Exclusion only stops a matched field from being listed; recursion below still
                // happens.
                if(!nextPath.isExclude(property)){
                    map.put(nextPath.getName(), nextPath.getDisplayName());
                }
            }
            // Recursion only leaves level 1, so at most two reference hops are followed even when
            // the match level is higher. With level 3, "org.parent.name" can appear, but nothing
            // under "org.parent.x.y".
            if (level < 2 && property instanceof DynamicComplexProperty) {
                expandedDynamicComplexProperty((DynamicComplexProperty) property, nextPath, level + 1);
            }
        }
    }

    private boolean validEntryAndHead(IDataEntityProperty property) {
        IDataEntityType parent = property.getParent();
        if (parent instanceof SubEntryType) {
            if(parent.isDbIgnore()){
                return false;
            }
            return false;
        } else if (parent instanceof EntryType) {
            if(parent.isDbIgnore()){
                return false;
            }
            // 分录+表头
            if (param.getMatchEntryEntity() == null) {
                // When no entry is specified, every non-ignored entry field is accepted alongside
                // header fields.
                return true;
            }
            // 分录模式，要看是否是符合的分录模式的分录
            if (Objects.equals(dataEntityType.getName(), param.getMatchEntryBill())) {
                // In entry mode only the named entry of the named bill passes; entries of any
                // other bill are rejected.
                return Objects.equals(param.getMatchEntryEntity(), parent.getName());
            } else {
                return false;
            }
        } else {
            // Header fields, meaning any parent that is not an entry, pass only when matchHead is
            // exactly "true".
            return Objects.equals("true", param.getMatchHead());
        }
    }

    public MainEntityType getDataEntityType() {
        return dataEntityType;
    }

    public void setParam(MatchParam param) {
        this.param = param;
        // 设置数据类型来匹配字段
        int matchtype =  param.getMatchtype();
        // Types 5, 100 and 9 map straight to the decimal, any and unknown data types; any other
        // value builds the dimension from param.getMatched().
        if(5 == matchtype){
            this.dimension = new MatchDimension(DataType.BigDecimalType);
        } else if(100== matchtype){
            this.dimension = new MatchDimension(DataType.AnyType);
        } else if(9 == matchtype){
            this.dimension = new MatchDimension(DataType.UnknownType);
        }else {
            this.dimension = MatchDimension.create(param.getMatched());
        }
        // 设置排除字段
        this.dimension.setNotMatchDataType(param.getNotMatchType());
        // 设置关联匹配字段类型
        this.dimension.setExtMatchDataType(param.getExtMatchDataType());
        this.build();
    }

    /**
     * Returns the live map, which each later setParam clears and refills.
     */
    public Map<String, String> getMap() {
        return map;
    }
}
