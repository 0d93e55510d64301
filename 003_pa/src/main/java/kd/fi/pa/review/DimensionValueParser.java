/*
 * Reads dimension values from a summary-table row and turns them into detail-table filters or a
 * text key. Both buildDimQFilter and buildDimValueKey walk the model's dimension map in its order
 * and take each value from parseDimValue. That method replaces null or empty strings with a space
 * and null long values of database dimensions with 0, so filters and keys never see those nulls.
 */
package kd.fi.pa.review;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.Dimension;

public class DimensionValueParser {

    private static final Log logger = LogFactory.getLog(DimensionValueParser.class);

    private static final String DELIMITER = ",";

    private AnalysisModelDimension analysisModelDimension;

    public DimensionValueParser(AnalysisModelDimension analysisModelDimension) {
        this.analysisModelDimension = analysisModelDimension;
    }

    /**
     * 根据汇总数据构建查询条件
     *
     * @param modelData 汇总数据
     */
    public QFilter[] buildDimQFilter(DynamicObject modelData) {
        if (modelData == null) {
            return null;
        }
        LinkedHashMap<String, Dimension> dimensionMap = analysisModelDimension.getDimensionMap();
        // One equality condition per dimension, in map order, all applied together when the array
        // is used in a load.
        List<QFilter> qFilterList = new ArrayList<>(dimensionMap.size());
        for (Dimension dimension : dimensionMap.values()) {
            String dimNum = dimension.getNumber();
            Object dimValue = parseDimValue(modelData, dimension);
            // A 0 here may come from a null that parseDimValue replaced, so the filter matches
            // rows holding either NULL or 0.
            if (dimension.getDimensionType().isDataBaseType() && dimValue instanceof Long && (Long) dimValue == 0L) {
                // 过滤条件需要考虑NULL的情况
                qFilterList.add(QFilter.isNull(dimNum).or(new QFilter(dimNum, "=", 0L)));
            } else {
                qFilterList.add(new QFilter(dimNum, "=", dimValue));
            }
        }
        return qFilterList.toArray(new QFilter[0]);
    }

    /**
     * 获取维度值Key<br>
     * 维度值按维度顺序拼接
     *
     * @param modelData 汇总数据
     */
    public String buildDimValueKey(DynamicObject modelData) {
        // Unlike buildDimQFilter, a null row throws here instead of returning null.
        if (modelData == null) {
            throw new KDBizException("modelData must not be null");
        }
        LinkedHashMap<String, Dimension> dimensionMap = analysisModelDimension.getDimensionMap();
        List<String> fieldValues = new ArrayList<>(dimensionMap.size());
        for (Dimension dimension : dimensionMap.values()) {
            Object dimValue = parseDimValue(modelData, dimension);
            // Only values parseDimValue left null become "", for example a null non-database
            // dimension.
            if (dimValue == null) {
                dimValue = "";
            }
            fieldValues.add(dimValue.toString());
        }
        // Values of 101, a space and 0 give the key "101, ,0"; the order follows the dimension
        // map.
        return String.join(DELIMITER, fieldValues);
    }

    /**
     * 获取维度的值
     *
     * @param modelData     模型表数据
     * @param dimension     维度
     */
    private Object parseDimValue(DynamicObject modelData, Dimension dimension) {
        String dimNum = dimension.getNumber();
        Object dimValue = null;
        if (dimension.getDimensionType().isDataBaseType()) {
            // Database-type dimensions are read through their "_id" field, the id of the
            // referenced record, rather than the field itself.
            dimValue = modelData.get(dimNum + "_id");
        } else {
            dimValue = modelData.get(dimNum);
        }

        // 值处理
        if (DataType.StringType == dimension.getDataType()) {
            // 空格填充空，防止出现null，影响过滤条件
            if (dimValue == null || "".equals(dimValue)) {
                dimValue = " ";
            }
        } else if (dimension.getDimensionType().isDataBaseType() && DataType.LongType == dimension.getDataType() && dimValue == null) {
            // NULL转成0，创建查询条件时要考虑NULL值情况
            dimValue = 0L;
        }
        return dimValue;
    }

}
