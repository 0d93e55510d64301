/*
 * Wraps a dimension record (loaded from pa_dimension) or a bare algo DataType, and uses it to
 * decide which entity properties can feed that dimension and to build an algo Field or a report
 * column for it. Building from a record derives the DataType once, from the dimensiontype and, for
 * DATABASE dimensions, from the kind of the source entity's primary key. match() first applies the
 * optional extra and excluded type-code sets, then the DataType shortcuts, then rules per
 * dimension type, so callers must set those sets before calling it. getNumber, getName,
 * createField and createReportColumn read the record; match on a DataType-only instance takes the
 * UNDEFINED branch.
 */
package kd.fi.pa.bservice;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DateTimeReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.cost.DimensionTypeEnum;

public class MatchDimension {

    /**
     * Dimension record read by the number, name, type and source getters; null when built from a
     * DataType alone.
     */
    private final DynamicObject dynamic;
    private final DataType dataType;

    /**
     * Type codes that force match to return false; null skips the check, and only codes 6 and 5
     * have an effect.
     */
    private Set<Integer> notMatchDataType;

    /**
     * Type codes that let match return true early; null skips the check, and only codes 6, 3 and 1
     * have an effect.
     */
    private Set<Integer> extMatchDataType;

    public MatchDimension(DynamicObject dynamic) {
        this.dynamic = dynamic;
        // Computed once here, so the record must carry dimensiontype, and a source for DATABASE
        // dimensions, when it is passed in.
        this.dataType = this.getDimensionAlgoDataType();
    }

    public MatchDimension(DataType dataType) {
        this.dynamic = null;
        this.dataType = dataType;
    }

    /**
     * Accepts either a loaded record or a primary key; a key is resolved through the pa_dimension
     * cache before wrapping.
     */
    public static MatchDimension create(Object obj) {
        if (obj instanceof DynamicObject) {
            return new MatchDimension((DynamicObject) obj);
        }
        DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(obj, "pa_dimension");
        return new MatchDimension(dimension);
    }

    public String getNumber() {
        return this.dynamic.getString("number");
    }

    public String getName() {
        return this.dynamic.getString("name");
    }

    /**
     * Returns UNDEFINED when no record is held, which sends match to its default branch and
     * getTargetEntityname to null.
     */
    public DimensionTypeEnum getDimensiontype() {
        if (this.dynamic == null) {
            return DimensionTypeEnum.UNDEFINED;
        }
        return DimensionTypeEnum.getEnum(this.dynamic.getString("dimensiontype"));
    }

    public final DataType getDimensionAlgoDataType() {

        String dimensiontype = this.dynamic.getString("dimensiontype");
        if (DimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
            // The source's primary key value is used as the entity number whose metadata is looked
            // up.
            Object dimensionsource = this.dynamic.getDynamicObject("dimensionsource").getPkValue();
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType((String) dimensionsource);
            ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
            // A varchar primary key gives StringType; any other key kind gives LongType.
            return primaryKey instanceof VarcharProp ? DataType.StringType : DataType.LongType;
        } else if (DimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
            return DataType.LongType;
        } else if (DimensionTypeEnum.OTHER.eqScene(dimensiontype)) {
            return DataType.StringType;
        } else if (DimensionTypeEnum.DENUMS.eqScene(dimensiontype)) {
            return DataType.StringType;
        } else if (DimensionTypeEnum.DATE.eqScene(dimensiontype)) {
            return DataType.DateType;
        } else {
            // Any type not matched above falls back to StringType.
            return DataType.StringType;
        }
    }

    /**
     * Entity id that a basedata property must reference to match: the configured source entity for
     * DATABASE, fixed ids for assistant data and periods, and null otherwise.
     */
    public String getTargetEntityname() {

        DimensionTypeEnum dimensionTypeEnum = this.getDimensiontype();
        switch (dimensionTypeEnum) {
            case DATABASE:
                return this.dynamic.getString("dimensionsource_id");
            case ASSISTANTDATA:
                return "bos_assistantdata_detail";
            case PERIOD:
                return "pa_analysisperiod";
            default:
                return null;
        }
    }

    public Long getAssistanttype() {
        return this.dynamic.getLong("assistantsource_id");
    }

    public DataType getDataType() {
        return dataType;
    }

    /**
     * 判断字段是否匹配
     */
    public boolean match(IDataEntityProperty property) {

        // Extension codes widen matching: 6 accepts date-time properties, 3 big-int or long
        // properties, and 1 text or varchar properties; any hit returns true before the exclusions
        // are checked.
        Set<Integer> matchTypes = this.getExtMatchDataType();
        if (matchTypes != null) {
            for (Integer datatype : matchTypes) {
                // 扩展类型，多个类型都满足即可
                if (6 == datatype && property instanceof DateTimeProp) {
                    return true;
                }
                if (3 == datatype
                        && (property instanceof BigIntProp || property instanceof LongProp)) {
                    return true;
                }
                if (1 == datatype
                        && (property instanceof TextProp || property instanceof VarcharProp)) {
                    return true;
                }
            }
        }


        // Exclusions: 6 rejects date-time properties, and 5 rejects decimal properties unless they
        // are also integer properties.
        matchTypes = this.getNotMatchDataType();
        if (matchTypes != null) {
            for (Integer notDataType : matchTypes) {
                // 排除的类型
                if (6 == notDataType && property instanceof DateTimeProp) {
                    return false;
                }
                if (5 == notDataType && property instanceof DecimalProp
                        && !(property instanceof IntegerProp)) {
                    return false;
                }
            }
        }

        // AnyType accepts every property that got past the exclusions; BigDecimalType accepts only
        // decimal properties.
        if (this.dataType == DataType.AnyType) {
            return true;
        }
        if (this.dataType == DataType.BigDecimalType) {
            return property instanceof DecimalProp;
        }
        DimensionTypeEnum dimensiontype = this.getDimensiontype();
        switch (dimensiontype) {
            case ASSISTANTDATA:
                // An assistant property matches only if its type id equals assistantsource_id as a
                // string, e.g. 100 gives "100"; other properties fall through to the DATABASE and
                // PERIOD checks.
                if (property instanceof AssistantProp) {
                    return Objects.equals(((AssistantProp) property).getAsstTypeId(),
                            String.valueOf(this.getAssistanttype()));
                }
            case DATABASE:
            case PERIOD:
                // Item-class properties are rejected before the basedata check is reached.
                if (property instanceof ItemClassProp) {
                    return false;
                }
                if (property instanceof BasedataProp) {
                    // E.g. for PERIOD, a basedata property whose base entity is pa_analysisperiod
                    // matches.
                    return Objects.equals(((BasedataProp) property).getBaseEntityId(), this.getTargetEntityname());
                }
                // Properties that are not basedata end as no match.
                break;
            case OTHER: // fall through
            case DENUMS:
                return property instanceof TextProp || property instanceof ComboProp;
            case DATE:
                return property instanceof DateTimeProp;
            default:
                break;
        }
        return false;
    }

    /**
     * A property is usable only when it has a display name, and neither the display text nor the
     * alias is empty or starts with ##, e.g. an alias of ##temp makes it unusable.
     */
    public boolean isUsable(IDataEntityProperty property) {

        LocaleString displayName = property.getDisplayName();
        if (displayName == null) {
            return false;
        }
        return !unUsable(displayName.toString()) && !unUsable(property.getAlias());
    }

    private boolean unUsable(String propertyName) {

        return StringUtils.isEmpty(propertyName) || propertyName.startsWith("##");
    }

    public Field createField() {
        // Field keyed by the dimension number, with the type fixed at construction.
        return new Field(this.getNumber(), this.getDataType());
    }

    public AbstractReportColumn createReportColumn() {

        DimensionTypeEnum dimensiontype = this.getDimensiontype();
        switch (dimensiontype) {
            case DATABASE:
            case ASSISTANTDATA:
            case PERIOD:
                // Basedata columns get the target entity id so the report can resolve the
                // referenced records.
                ReportColumn reportColumn = this.createReportColumn(this.getNumber(), "basedata", this.getName());
                reportColumn.setEntityId(this.getTargetEntityname());
                return reportColumn;
            case DENUMS:
                // Each enum entry row becomes one combo item, built from its value and title.
                DynamicObjectCollection entryentityenums = this.dynamic.getDynamicObjectCollection("entryentityenums");
                List<ValueMapItem> comboItems = entryentityenums.stream()
                        .map(dy -> new ValueMapItem(null, dy.getString("value"),
                                new LocaleString(dy.getString("title"))))
                        .collect(Collectors.toList());
                return this.createComboReportColumn(this.getNumber(), this.getName(), comboItems);
            case DATE:
                return this.createReportColumn(this.getNumber(), "datetime", this.getName());
            case OTHER:
            default:
                return this.createReportColumn(this.getNumber(), "text", this.getName());
        }
    }

    /**
     * 创建下拉列表的字段
     */
    private AbstractReportColumn createComboReportColumn(String fieldKey, String caption,
                                                         List<ValueMapItem> comboItems) {
        ComboReportColumn reportColumn = new ComboReportColumn();
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setCaption(new LocaleString(caption));
        reportColumn.setFieldType("combofield");
        // An empty or null list leaves the column's combo items unset.
        if (!CollectionUtils.isEmpty(comboItems)) {
            reportColumn.setComboItems(comboItems);
        }
        return reportColumn;
    }

    /**
     * @param fieldKey  字段编码
     * @param fieldType 字段类型
     * @param caption   字段显示名称
     */
    private ReportColumn createReportColumn(String fieldKey, String fieldType, String caption) {

        ReportColumn reportColumn = new ReportColumn();
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setCaption(new LocaleString(caption));
        reportColumn.setFieldType(fieldType);
        // checkbox gets show style 1; datetime returns a dedicated column instead, and the
        // ReportColumn built above is dropped.
        if ("checkbox".equals(fieldType)) {
            reportColumn.setCheckBoxReportShowStyle(1);
        } else if ("datetime".equals(fieldType)) {
            return this.createDateTimeReportColumn(fieldKey, caption);
        }
        return reportColumn;
    }

    /**
     * 创建日期字段的格式
     */
    private ReportColumn createDateTimeReportColumn(String fieldKey, String caption) {

        DateTimeReportColumn reportColumn = new DateTimeReportColumn();
        reportColumn.setFieldKey(fieldKey);
        reportColumn.setCaption(new LocaleString(caption));
        // The field type is date, but the mask shows date and time down to seconds, with
        // formatting switched on.
        reportColumn.setFieldType("date");
        reportColumn.setNeedFormat(true);
        reportColumn.setMask("yyyy-MM-dd HH:mm:ss");
        return reportColumn;
    }

    public Set<Integer> getNotMatchDataType() {
        return notMatchDataType;
    }

    public void setNotMatchDataType(Set<Integer> notMatchDataType) {
        this.notMatchDataType = notMatchDataType;
    }

    public Set<Integer> getExtMatchDataType() {
        return extMatchDataType;
    }

    public void setExtMatchDataType(Set<Integer> extMatchDataType) {
        this.extMatchDataType = extMatchDataType;
    }
}
