/*
 * Wraps one dimension DynamicObject and caches what is read from it: id, number, name, dimension
 * type, data type and group. For database-type dimensions it also resolves the source entity
 * number, which the data type and includeProperty depend on. The caller sets the comma-separated
 * display field codes and names after construction, and they are split only on demand.
 */
package kd.fi.pa.model.anamodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.util.Assert;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.utils.ModelUtil;

/**
 * @Description 分析模型维度类
 */
public class Dimension implements Serializable {
    private static final long serialVersionUID = 3130220339190483360L;

    private DynamicObject dimensionDy;
    private Long id;
    private String number;
    private String name;
    private DimensionNecessityEnum necessity;
    private PADimensionTypeEnum dimensionType;
    private String srcEntityNum;
    private DataType dataType;
    private Long assistantSourceId;
    private Long groupId;

    /**
     * 数据库维度展示的多个基础字段(字段编码逗号分隔)
     */
    private String fieldNumbers;

    /**
     * 数据库维度展示的多个基础字段(字段名称逗号分隔)
     */
    private String fieldNames;

    /**
     * 日期类型
     */
    private String dateType;

    public Dimension(DynamicObject dimensionDy) {
        this(dimensionDy, null);
    }

    public Dimension(DynamicObject dimensionDy, DimensionNecessityEnum necessity) {
        Assert.notNull(dimensionDy, "dimension must not be null");
        this.necessity = necessity;
        this.init(dimensionDy);
    }

    private void init(DynamicObject dimensionDy) {
        this.dimensionDy = dimensionDy;
        // The primary key must be a Long, or this cast throws ClassCastException.
        this.id = (Long) dimensionDy.getPkValue();
        this.number = dimensionDy.getString("number");
        this.name = dimensionDy.getString("name");
        this.dimensionType = PADimensionTypeEnum.getEnum(dimensionDy.getString("dimensiontype"));

        if (dimensionType.isDataBaseType()) {
            // A database-type dimension without a dimensionsource falls back to
            // bos_assistantdata_detail. Only the ASSISTANTDATA type also keeps assistantsource_id.
            DynamicObject dimensionSourceDy = dimensionDy.getDynamicObject("dimensionsource");
            srcEntityNum = dimensionSourceDy != null ? dimensionSourceDy.getString("number") : "bos_assistantdata_detail";
            if (PADimensionTypeEnum.ASSISTANTDATA == dimensionType) {
                assistantSourceId = dimensionDy.getLong("assistantsource_id");
            }
        }
        // For non-database types srcEntityNum is still null when the data type is derived.
        this.dataType = ModelUtil.getDimDataType(dimensionType, srcEntityNum);

        //日期类型处理
        if (dataType == DataType.DateType) {
            dateType = dimensionDy.getString("DateType");
        }

        //组信息
        groupId = dimensionDy.getLong("group_id");
    }

    /**
     * 判断维度下是否包含属性字段(基础数据的属性)
     * @param property 属性名称
     * @return 如包含true , 否则false
     */
    public boolean includeProperty(String property){
        // Only database-type dimensions are checked, by exact name match against the properties in
        // the source entity's metadata. Every other type returns false.
        if(this.dimensionType.isDataBaseType()){
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.srcEntityNum);
            DataEntityPropertyCollection properties = dataEntityType.getProperties();
            Optional<IDataEntityProperty> any = properties.stream().filter(p -> property.equals(p.getName())).findAny();
            return any.isPresent();
        }
        return false;
    }

    /**
     * Splits on commas without trimming. String.split drops trailing empty items, so "a,b," gives
     * [a, b], while "a,,b" keeps an empty middle item. An empty or null string gives an empty
     * list.
     */
    public List<String> getDisplayFieldNums() {
        if (StringUtils.isNotEmpty(fieldNumbers)) {
            return Arrays.stream(fieldNumbers.split(",")).collect(Collectors.toList());
        }
        else {
            return new ArrayList<>(0);
        }
    }

    public List<String> getDisplayFieldNames() {
        if (StringUtils.isNotEmpty(fieldNames)) {
            return Arrays.stream(fieldNames.split(",")).collect(Collectors.toList());
        }
        else {
            return new ArrayList<>(0);
        }
    }

    public DynamicObject getDimensionDy() {
        return dimensionDy;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public DimensionNecessityEnum getNecessity() {
        return necessity;
    }

    public PADimensionTypeEnum getDimensionType() {
        return dimensionType;
    }

    public String getSrcEntityNum() {
        return srcEntityNum;
    }

    public DataType getDataType() {
        return dataType;
    }

    public Long getAssistantSourceId() {
        return assistantSourceId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public String getFieldNumbers() {
        return fieldNumbers;
    }

    public void setFieldNumbers(String fieldNumbers) {
        this.fieldNumbers = fieldNumbers;
    }

    public String getFieldNames() {
        return fieldNames;
    }

    public void setFieldNames(String fieldNames) {
        this.fieldNames = fieldNames;
    }

    public String getDateType() {
        return dateType;
    }
}
