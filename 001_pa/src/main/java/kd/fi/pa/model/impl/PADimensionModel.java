/*
 * Turns a stored dimension into a model holding its dimension type, an optional source reference
 * and the value type it stores. It also formats raw dimension values as strings.
 * loadFromDynamicObject sets dataType first, because getSourceField and the switch that picks
 * dbType both read it. valueToString uses the same dataType to decide how a value becomes a
 * string, mapping placeholders such as zero ids and a single space to an empty string.
 */
package kd.fi.pa.model.impl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.fi.pa.enums.DataValueTypeEnum;
import kd.fi.pa.enums.DimensionTypeEnum;

/**
 * 维度Model
 */
public class PADimensionModel extends BasePropModel {

    private static final long serialVersionUID = -3205289484341410814L;

    private DimensionTypeEnum dataType;

    /**
     * Never null after loading. For types without a source field it is an empty BasePropModel that
     * was never loaded.
     */
    private BasePropModel source;

    private DataValueTypeEnum dbType;

    @Override
    public void loadFromDynamicObject(DynamicObject sourceDynamicObject, boolean fetchBaseValue) {
        super.loadFromDynamicObject(sourceDynamicObject, fetchBaseValue);
        dataType = DimensionTypeEnum.getCode(sourceDynamicObject.getString("dimensiontype"));
        source = new BasePropModel();
        // DATABASE and PERIOD read dimensionsource, ASSISTANTDATA reads assistantsource, and every
        // other type leaves source unloaded.
        String sourceField = getSourceField();
        if (StringUtils.isNotBlank(sourceField)) {
            source.loadFromDynamicObject(sourceDynamicObject.getDynamicObject(sourceField), fetchBaseValue);
        }
        switch (dataType) {
            case NOTHING:
            case OTHER:
            case DENUMS:
                dbType = DataValueTypeEnum.String;
                break;
            case DATABASE:
                // For DATABASE the source id is used as an entity name. A primary key that passes
                // the string check gives String; anything else, including an empty id, gives Int.
                dbType = isStringPrimaryKeyType((String) source.getId()) ? DataValueTypeEnum.String : DataValueTypeEnum.Int;
                break;
            case ASSISTANTDATA:
            case PERIOD:
                dbType = DataValueTypeEnum.Int;
                break;
            case DATE:
                dbType = DataValueTypeEnum.Date;
                break;
            default:
                // Types not listed above reach this branch and fail with the raw dimensiontype
                // text.
                throw new KDBizException("unsupported dimension type " + sourceDynamicObject.getString("dimensiontype"));
        }
    }

    private String getSourceField() {
        switch (this.dataType) {
            case DATABASE:
            case PERIOD:
                return "dimensionsource";
            case ASSISTANTDATA:
                return "assistantsource";
            default:
                return "";
        }
    }

    /**
     * 主要处理以下情况：
     * 1、基础类型对象数据转主键
     * 2、string类型的数据库非空""
     *
     * @param data
     * @return
     */
    public String valueToString(Object data) {
        // A null value always gives the empty string, before the type is looked at.
        if (data == null) {
            return "";
        }
        Object value;
        switch (dataType) {
            case OTHER:
            case DENUMS:
                //用 空格来占位
                value = " ".equals(data) ? "" : data;
                break;
            case DATABASE:
            case ASSISTANTDATA:
            case PERIOD:
                // A DynamicObject is replaced by its primary key, so a referenced record and its
                // bare id give the same string.
                data = data instanceof DynamicObject ? ((DynamicObject) data).getPkValue() : data;
                // 维度值为 0 或 空格 时视为空
                if (data instanceof Integer && (Integer) data == 0 ||
                        data instanceof Long && (Long) data == 0L) {
                    value = "";
                } else if (data instanceof String && " ".equals(data)) {
                    value = "";
                } else {
                    value = data;
                }
                break;
            case DATE:
                // Dates become epoch milliseconds, for example new Date(0) gives "0". A value that
                // is not a Date throws ClassCastException here.
                value = ((Date) data).getTime();
                break;
            default:
                // NOTHING and any unlisted type return String.valueOf of the value unchanged.
                value = data;
        }

        return String.valueOf(value);
    }

    /**
     * 是字符串主键
     *
     * @param baseEntityNUmber
     * @return
     */
    public static boolean isStringPrimaryKeyType(String baseEntityNUmber) {
        // A null or empty name returns false, which leads the DATABASE branch to choose Int.
        if (StringUtils.isEmpty(baseEntityNUmber)) {
            return false;
        }
        MainEntityType baseEntity = EntityMetadataCache.getDataEntityType(baseEntityNUmber);
        // Compares the primary key's db type with 12; any other value returns false.
        int type = baseEntity.getPrimaryKey().getDbType();
        return type == 12;
    }

    public void setDataType(DimensionTypeEnum dataType) {
        this.dataType = dataType;
    }

    public void setSource(BasePropModel source) {
        this.source = source;
    }

    public BasePropModel getSource() {
        return this.source;
    }

    public DimensionTypeEnum getDataType() {
        return dataType;
    }

    public DataValueTypeEnum getDbType() {
        return dbType;
    }

    public void setDbType(DataValueTypeEnum dbType) {
        this.dbType = dbType;
    }

    @Override
    public String toString() {
        return "PADimensionModel{" +
                "v1=" + id +
                ", v2=" + number +
                ", v3=" + name +
                ", dataType=" + dataType +
                ", source=" + source +
                ", dbType=" + dbType +
                '}';
    }
}
