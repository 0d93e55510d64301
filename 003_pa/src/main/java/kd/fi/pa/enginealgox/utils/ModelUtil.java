/*
 * Static helpers that turn analysis-model dimension settings into query inputs: a dimension's
 * value string, a QFilter for a filter condition, and the field lists of the model's summary and
 * detail tables. getDimValue and getDimQFilter both branch on DimensionTypeEnum, and PERIOD, DATE
 * and NOTHING yield null from each. The comma-joined value that getDimValue builds has the same
 * form that the IN and NOT_IN branches of getDimQFilter split on commas. getModelDetailFieldList
 * builds on getModelFieldList, and isExistField checks a field against entity metadata from
 * MetadataServiceHelper.
 */
package kd.fi.pa.enginealgox.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.filter.XFilter;
import kd.fi.pa.model.impl.PADimensionModel;
import kd.fi.pa.utils.AnalysisModelHashUtil;

public class ModelUtil {

    private static final Log logger = LogFactory.getLog(ModelUtil.class);

    private ModelUtil() {

    }

    /**
     * True only when the entity's metadata declares a property whose name equals fieldNumber
     * exactly, case included; fieldNumber must be non-null because equals is called on it.
     */
    public static boolean isExistField(String entityNumber, String fieldNumber) {
        return MetadataServiceHelper.getDataEntityType(entityNumber)
                .getProperties()
                .stream()
                .anyMatch(iDataEntityProperty -> fieldNumber.equals(iDataEntityProperty.getName()));
    }

	/**
	 * Passes null id and value strings, so blank text always yields null here.
	 */
	public static String getDimValue(String type, String text) {
		return getDimValue(type, text, null, null);
	}

	/**
	 * Non-blank text is parsed by dimension type: for DATABASE, ASSISTANTDATA and DENUMS a JSON
	 * object such as {"101":"A","102":"B"} gives its keys joined as "101,102", and for OTHER
	 * "a\nb" becomes "a,b". Blank text falls back to valueStr for OTHER and to idStr for every
	 * other type.
	 */
	public static String getDimValue(String type, String text, String idStr, String valueStr) {
		String value = null;
		DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(type);
		if (StringUtils.isNotBlank(text)) {
			switch (dimType) {
				case DATABASE:
				case ASSISTANTDATA:
				case DENUMS:
					// Only the map keys are kept and the values are dropped; the join follows the
					// parsed map's key order.
					Map<String, String> map = JSON.parseObject(text, new TypeReference<Map<String, String>>() {});
					value = String.join(",", map.keySet());
					break;
				case OTHER:
					value = text.replace('\n', ',');
					break;
				case PERIOD:
				case DATE:
				case NOTHING:
					// These types carry no value, so value stays null.
					break;
				default:
					throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "dimType error");
			}
		}
		else {
			if (dimType == DimensionTypeEnum.OTHER) {
				value = valueStr;
			}
			else {
				value = idStr;
			}
		}
		return value;
	}

	public static DataType getDimDataType(String code, String entityNumber) {
		// Maps the code to PADimensionTypeEnum and hands off to kd.fi.pa.utils.ModelUtil, whose
		// code is not in this class.
		return kd.fi.pa.utils.ModelUtil.getDimDataType(PADimensionTypeEnum.getEnum(code), entityNumber);
	}

	/**
	 * Returns null for ALL and for PERIOD, DATE and NOTHING dimensions, so callers must handle a
	 * missing filter; an unknown condition or dimension type throws PABusinessException.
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
						// With a string primary key, "empty" means "", a single space or SQL null,
						// joined with or; with a numeric key, empty means 0.
						boolean isString = PADimensionModel.isStringPrimaryKeyType(baseEntityId);
						qFilter = isString
								? new XFilter(number, "=", "").or(number, "=", " ")
								.or(number, "is null", null)
								: new XFilter(number, "=", 0);
						break;
					case DENUMS:
					case OTHER:
						qFilter = new XFilter(number, "=", "").or(number, "=", " ").or(number, "is null", null);
						break;
					case PERIOD:
					case DATE:
					case NOTHING:
						break;
					default:
						throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "dimType error");
				}
				break;
			case IS_NOTNULL:
				switch (dimType) {
					case DATABASE:
					case ASSISTANTDATA:
						// The negation of IS_NULL: each of the three blank forms is excluded with
						// and, or the numeric key must differ from 0.
						boolean isString = PADimensionModel.isStringPrimaryKeyType(baseEntityId);
						qFilter = isString
								? new XFilter(number, "!=", "").and(number, "!=", " ")
								.and(number, "is not null", null) : new XFilter(number, "!=", 0);
						break;
					case DENUMS:
					case OTHER:
						qFilter = new XFilter(number, "!=", "").and(number, "!=", " ").and(number, "is not null", null);
						break;
					case PERIOD:
					case DATE:
					case NOTHING:
						break;
					default:
						throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "dimType error");
				}
				break;
			case IN:
			case NOT_IN:
				switch (dimType) {
					case DATABASE:
					case ASSISTANTDATA:
						boolean isString = PADimensionModel.isStringPrimaryKeyType(baseEntityId);
						// value must be non-null; with numeric keys "11,12" becomes [11L, 12L],
						// and a non-numeric part throws NumberFormatException.
						List<Object> idList = Stream.of(value.split(","))
								.map(idStr -> isString ? idStr : Long.valueOf(idStr))
								.collect(Collectors.toList());
						qFilter = new XFilter(number, conditionEnum.getValue(), idList);
						break;
					case DENUMS:
					case OTHER:
						// Enum and free-text values stay strings, passed as an array.
						String[] values = value.split(",");
						qFilter = new XFilter(number, conditionEnum.getValue(), values);
						break;
					case PERIOD:
					case DATE:
					case NOTHING:
						break;
					default:
						throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "dimType error");
				}
				break;
            case ALL:
                break;
			default:
				throw new PABusinessException(PABusinessErrorCodeBox.SYSTEM, "filterCondition error");
		}
		return qFilter;
	}

    /**
     * Columns come in a fixed order: the eight base fields, then dimhash only when the model has
     * it, then the dimension numbers in entry order, then the measure numbers. Each entry row must
     * reference a dimension or measure object, or getString is called on null.
     */
    @Deprecated
    public static List<String> getModelFieldList(DynamicObject analysisModel) {
        DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");
        DynamicObjectCollection measureEntry = analysisModel.getDynamicObjectCollection("measure_entry");
        
        List<String> basicFieldList = new ArrayList<String>(8);
        basicFieldList.add("id");
        basicFieldList.add("collectstatus");
        basicFieldList.add("datastatus");
        basicFieldList.add("del");
        basicFieldList.add("offstatus");
        basicFieldList.add("operationstatus");
        basicFieldList.add("situationtype");
        basicFieldList.add("createtime");
        if(AnalysisModelHashUtil.isModelContainsDimHash(analysisModel)) {
        	basicFieldList.add("dimhash");
        }
        
        List<String> dimensionFieldList = dimensionEntry.stream().map(dy->{
        	 DynamicObject dim = dy.getDynamicObject("dimension");
        	 return dim.getString("number");
        }).collect(Collectors.toList());
        List<String> measureFieldList = measureEntry.stream()
        .map(dy->{
        	DynamicObject measure = dy.getDynamicObject("measure");
        	return measure.getString("number");
        })
        .collect(Collectors.toList());
        
        List<String> fieldList = new ArrayList<String>(basicFieldList.size() + dimensionFieldList.size() + measureFieldList.size());
        fieldList.addAll(basicFieldList);
        fieldList.addAll(dimensionFieldList);
        fieldList.addAll(measureFieldList);
        return fieldList;
    }

    /**
     *获取明细数据字段列表
     */
    public static List<String> getModelDetailFieldList(DynamicObject analysisModel) {
        // Detail rows use the same columns as the model list with seven tracking fields appended
        // after them, so the model columns keep their positions.
        List<String> modelFieldList = getModelFieldList(analysisModel);
        List<String> extraFieldList = new ArrayList<String>(4);
        extraFieldList.add("summaryid");
        extraFieldList.add("sourceformid");
        extraFieldList.add("sourcebillid");
        extraFieldList.add("execlogid");
        extraFieldList.add("subexeclogid");
        extraFieldList.add("execparentbillid");
        extraFieldList.add("createstamp");
        List<String> fieldList = new ArrayList<String>(modelFieldList.size() + extraFieldList.size());
        fieldList.addAll(modelFieldList);
        fieldList.addAll(extraFieldList);
        return fieldList;
    }
}
