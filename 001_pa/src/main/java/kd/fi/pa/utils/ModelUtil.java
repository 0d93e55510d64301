/*
 * Turns analysis-dimension settings into query pieces: the data type of a dimension's values, a
 * comma-joined value string built from stored text or ids, and a QFilter for a condition on a
 * dimension field. getDimValue and getDimQFilter resolve a type string through DimensionTypeEnum,
 * while getDimDataType takes a PADimensionTypeEnum and, for DATABASE, asks getDataType for the
 * entity's id type. The NOTHING, PERIOD and DATE kinds produce a null value or a null filter, so
 * callers must handle null. Unrecognised kinds throw KDBizException("dimType error").
 */
package kd.fi.pa.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.model.impl.PADimensionModel;

public class ModelUtil {

    private static final Log logger = LogFactory.getLog(ModelUtil.class);

    private ModelUtil() {
    }

    /**
     * Asks the ORM for row metadata covering only this one field of the entity and returns that
     * field's declared type.
     */
    public static DataType getDataType(String entityNumber, String fieldNumber) {
        RowMeta rowMeta = ORM.create().createRowMeta(entityNumber, fieldNumber);
        Field field = rowMeta.getField(fieldNumber);
        return field.getDataType();
    }

    /**
     * If text is non-blank, the value is parsed from it according to the dimension kind. Otherwise
     * it falls back to valueStr for OTHER and to idStr for every other kind. Example: DATABASE
     * with text {"101":"A","102":"B"} gives "101,102" in the map's key order, and OTHER with
     * "a\nb" gives "a,b".
     */
    public static String getDimValue(String type, String text, String idStr, String valueStr){
        String value = null;
        DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(type);
        if (StringUtils.isNotBlank(text)) {
            switch (dimType) {
                case DATABASE:
                case ASSISTANTDATA:
                case DENUMS:
                    // String类型的index字段存储多个选中的id或者滤值
                    Map<String, String> map = JSON.parseObject(text, new TypeReference<Map<String, String>>(){});
                    // Only the keys (the selected ids or values) are kept; the map's values are
                    // discarded.
                    value = String.join(",", map.keySet());
                    break;
                case OTHER: // 普通文本的输入框控件，存储多个滤值
                    // Each line of the text box becomes one comma-separated value.
                    value = text.replace('\n', ',');
                    break;
                // These kinds leave value null even when text is present.
                case NOTHING: // 自定义列表值空
                case PERIOD: // 期间、日期是使用的dimValue
                case DATE:
                    break;
                default:
                    throw new KDBizException("dimType error");
            }
        } else {
            if (dimType == DimensionTypeEnum.OTHER) {
                value = valueStr;
            } else {
                value = idStr;
            }
        }
        return value;
    }

    /**
     * Only DATABASE consults entity metadata; every other kind maps to a fixed type. The null
     * check comes first because a switch on a null enum throws NullPointerException instead of
     * reaching default.
     */
    public static DataType getDimDataType(PADimensionTypeEnum dimensionType, String entityNumber) {
        if (dimensionType == null) {
            throw new KDBizException("dimType error");
        }
        switch (dimensionType) {
            case DATABASE:
                return ModelUtil.getDataType(entityNumber, "id"); // 获取对应基础资料的id的类型
            case ASSISTANTDATA:
            case PERIOD:
                return DataType.LongType;
            case DATE:
                return DataType.DateType;
            case OTHER:
            case DENUMS:
                return DataType.StringType;
            case UNDEFINED:
                return DataType.NullType;
            default:
                throw new KDBizException("dimType error");
        }
    }

    /**
     * Returns null, meaning no restriction, for ALL and for the NOTHING, PERIOD and DATE kinds.
     * For base-data kinds, whether the referenced entity has a string or a numeric primary key
     * decides how emptiness and id lists are expressed.
     */
    public static QFilter getDimQFilter(String type, String number, String baseEntityId, String condition, String value) {
        QFilter qFilter = null;
        DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(type);
        FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(condition);
        switch (conditionEnum) {
            case IS_NULL:
                switch (dimType) {
                    case DATABASE:
                    case ASSISTANTDATA:
                        // With string keys, "", " " and SQL null all count as empty. With numeric
                        // keys, only 0 counts as empty.
                        boolean isString = PADimensionModel.isStringPrimaryKeyType(baseEntityId);
                        qFilter = isString ?
                                new QFilter(number, "=", "").or(number, "=", " ").or(number, "is null", null) :
                                new QFilter(number, "=", 0);
                        break;
                    case DENUMS: // 数据库值不会是null '' ' '
                    case OTHER:
                        qFilter = new QFilter(number, "=", "").or(number, "=", " ").or(number, "is null", null);
                        break;
                    case NOTHING:
                    case PERIOD:
                    case DATE:
                        break;
                    default:
                        throw new KDBizException("dimType error");
                }
                break;
            case IS_NOTNULL:
                switch (dimType) {
                    case DATABASE:
                    case ASSISTANTDATA:
                        // This is the negation of the IS_NULL case, so the three string conditions
                        // are joined with AND instead of OR.
                        boolean isString = PADimensionModel.isStringPrimaryKeyType(baseEntityId);
                        qFilter = isString ?
                                new QFilter(number, "!=", "").and(number, "!=", " ").and(number, "is not null", null) :
                                new QFilter(number, "!=", 0);
                        break;
                    case DENUMS: // 数据库值不会是null '' ' '
                    case OTHER:
                        qFilter = new QFilter(number, "!=", "").and(number, "!=", " ").and(number, "is not null", null);
                        break;
                    case NOTHING:
                    case PERIOD:
                    case DATE:
                        break;
                    default:
                        throw new KDBizException("dimType error");
                }
                break;
            case IN:
            case NOT_IN:
                switch (dimType) {
                    case DATABASE:
                    case ASSISTANTDATA:
                        boolean isString = PADimensionModel.isStringPrimaryKeyType(baseEntityId);
                        // Example: value "1,2" gives [1L, 2L] for a numeric key and ["1", "2"] for
                        // a string key. A non-numeric part with a numeric key propagates
                        // NumberFormatException.
                        List<Object> idList = Stream.of(value.split(",")).
                                map(idStr -> isString ? idStr : Long.valueOf(idStr)).
                                collect(Collectors.toList());
                        // conditionEnum.getValue() supplies the operator, so the same code serves
                        // both IN and NOT_IN.
                        qFilter = new QFilter(number, conditionEnum.getValue(), idList);
                        break;
                    case DENUMS: // 数据库值不会是null '' ' '
                    case OTHER:
                        // The parts are not trimmed, so "a, b" yields " b".
                        String[] values = value.split(",");
                        qFilter = new QFilter(number, conditionEnum.getValue(), values);
                        break;
                    case NOTHING:
                    case PERIOD:
                    case DATE:
                        break;
                    default:
                        throw new KDBizException("dimType error");
                }
                break;
            case ALL:
                break;
            default:
                throw new KDBizException("dimType error");
        }
        return qFilter;
    }
}
