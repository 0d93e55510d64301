/*
 * Computes and checks "dimhash", a 16-character hex key built from an analysis model's dimension
 * values. queryModelHashDimension supplies the ordered list of dimension numbers. The
 * calculateDimHash overloads then read those fields from an algo Row, a RowX with its RowMeta, or
 * a DynamicObject. Each overload joins the values with the same dimValueToString rules and hashes
 * the result with calculateHash, so all three give the same hash for the same dimension values.
 * isModelContainsDimHash checks whether the model's tables carry the field, and dimhashToIntValue
 * turns a valid hash into an int.
 */
package kd.fi.pa.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

import org.apache.commons.codec.digest.DigestUtils;

public class AnalysisModelHashUtil {

    /**
     * 此类用于集中处理AnalysisModel的dimhash的计算，以及相关的各种操作。
     */
    private static final Log logger = LogFactory.getLog(AnalysisModelHashUtil.class);


    private AnalysisModelHashUtil() {

    }

    /**
     * 判断此模型是否已经添加了dimhash字段。
     *
     * @param analysisModel 分析模型
     * @return ture 表示已经添加了dimhash字段，否则没有添加。
     */
    public static boolean isModelContainsDimHash(final DynamicObject analysisModel) {
        // The detail and summary entity numbers are both derived from the same analysis model
        // record.
        final AnalysisModelTable analysisModelTable = new AnalysisModelTable(analysisModel);
        final String detailEntityNumber = analysisModelTable.buildDetailEntityNum();
        final String summaryEntityNumber = analysisModelTable.buildSummaryEntityNum();

        // Both tables must have the field; a model whose detail table has dimhash but whose
        // summary table does not yields false.
        return isModelContainsDimHash(detailEntityNumber) && isModelContainsDimHash(summaryEntityNumber);
    }

    /**
     * 判断此模型是否已经添加了dimhash字段。
     *
     * @param dataEntityNumber 分析模型的表名，明细或汇总。
     * @return ture 表示已经添加了dimhash字段，否则没有添加。
     */
    public static boolean isModelContainsDimHash(final String dataEntityNumber) {
        final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dataEntityNumber);

        // Presence is judged only by the entity metadata having a property named "dimhash", not by
        // any stored data.
        final DynamicProperty dimHashProperty = dataEntityType.getProperty("dimhash");
        return dimHashProperty != null;
    }


    /**
     * 查出分析模型的分析维度编码（不含期间维度）
     *
     * @param analysisModelId 分析模型id
     * @return 分析维度编码，按维度id排序。
     */
    public static List<String> queryModelHashDimension(final Long analysisModelId) {
        // A model not found by the cached load yields an empty list, so the hash is then computed
        // over no dimensions.
        final DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");

        if (analysisModel != null) {
            return queryModelHashDimension(analysisModel);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * 查出分析模型的分析维度编码（不含期间维度）
     *
     * @param analysisModel 分析模型
     * @return 分析维度编码，按维度id排序。
     */
    public static List<String> queryModelHashDimension(final DynamicObject analysisModel) {
        List<String> modelHashDimensionNumberList = new ArrayList<>();
        if (analysisModel != null) {
            final DynamicObjectCollection dimensionEntry = analysisModel.getDynamicObjectCollection("dimension_entry");

            // Period dimensions are dropped and the rest are sorted ascending by dimension_id.
            // Because values are concatenated in this order, every caller that hashes the same
            // model gets the same field order whatever the entry order is.
            modelHashDimensionNumberList = dimensionEntry.stream()
                    .filter(dy -> !DimensionNecessityEnum.PERIOD.getCode().equals(dy.getString("necessity_dim")))
                    .sorted(Comparator.comparingLong(dy -> dy.getLong("dimension_id")))
                    .map(dy -> dy.getDynamicObject("dimension").getString("number"))
                    .collect(Collectors.toList());
        }

        return modelHashDimensionNumberList;
    }

    /**
     * 计算行数据的dimhash值。用维度的编码取值。
     *
     * @param rowMeta                        行数据的元数据信息
     * @param rowx                           处理后的行数据
     * @param modelHashDimensionNumberList 维度编码
     * @return 计算的dimhash值
     */
    public static String calculateDimHash(final RowMeta rowMeta, final RowX rowx, final List<String> modelHashDimensionNumberList) {
        // Fields missing from the row metadata (negative index) and null values add nothing to the
        // string. A row therefore hashes the same as one where that dimension is absent.
        final StringBuilder sb = new StringBuilder(512);

        for (final String field : modelHashDimensionNumberList) {
            final int index = rowMeta.getFieldIndex(field, false);
            if (index >= 0) {
                final Object value = rowx.get(index);
                if (value != null) {
                    sb.append(dimValueToString(value));
                }
            }
        }

        return calculateHash(sb.toString());
    }

    /**
     * 计算行数据的dimhash值。用维度的编码取值。
     *
     * @param row                            行数据
     * @param modelHashDimensionNumberList 维度编码
     * @return 计算的dimhash值
     */
    public static String calculateDimHash(final Row row, final List<String> modelHashDimensionNumberList) {
        // Reads each dimension by field name from the Row, with the same skipping of null values
        // as the RowX overload.
        final StringBuilder sb = new StringBuilder(512);

        for (final String field : modelHashDimensionNumberList) {
            final Object value = row.get(field);
            if (value != null) {
                sb.append(dimValueToString(value));
            }
        }

        return calculateHash(sb.toString());
    }


    /**
     * 计算行数据的dimhash值。用维度的编码取值。
     *
     * @param modelDetailOrSummaryData     更新的dimhash数据数据
     * @param modelHashDimensionNumberList 维度编码
     * @return 计算的dimhash值
     */
    public static String calculateDimHash(final DynamicObject modelDetailOrSummaryData, final List<String> modelHashDimensionNumberList) {
        // Reads dimension values from a detail or summary DynamicObject. A referenced object
        // contributes its primary key (see dimValueToString).
        final StringBuilder sb = new StringBuilder(512);

        for (final String field : modelHashDimensionNumberList) {
            final Object value = modelDetailOrSummaryData.get(field);
            if (value != null) {
                sb.append(dimValueToString(value));
            }
        }

        return calculateHash(sb.toString());
    }

    /**
     * Normalises one dimension value. A Long 0 becomes empty, so 0 and null hash alike. Strings
     * are trimmed, and a DynamicObject is replaced by its primary key, handled by the same rules.
     * Any other type, such as Integer or BigDecimal, contributes "". Example: values 1001L, 0L and
     * " abc " join to "1001abc".
     */
    private static String dimValueToString(final Object value) {
        if (value != null) {
            if (value instanceof Long) {
                final Long longValue = (Long)value;
                return longValue == 0L ? "" : longValue.toString();
            } else if (value instanceof String) {
                return ((String)value).trim();
            } else if (value instanceof DynamicObject) {
                return dimValueToString(((DynamicObject)value).getPkValue());
            }
        }

        return "";
    }

    private static String calculateHash(final String dimValue) {
        if (dimValue != null) {
            // The MD5 hex digest is 32 characters; only the first 16 are kept, which is the length
            // isValidDimhash demands. An empty input still yields a 16-character hash.
            return DigestUtils.md5Hex(dimValue.getBytes(StandardCharsets.UTF_8)).substring(0, 16).toLowerCase();
        }
        return "";
    }

    /**
     * dimhash的值是否是有效值，即是否是16个字符。
     *
     * @param dimhash 要检查的字符串。
     * @return 如果是dimhash字符串返回true，否则返回false。
     */
    public static boolean isValidDimhash(final String dimhash) {
        return dimhash != null && dimhash.length() == 16;
    }

    /**
     * Only the length (6) of this string is used: it is how many leading hex characters
     * dimhashToIntValue parses. Six hex digits top out at 16777215, well inside int range.
     */
    public static final String HASH_MAX_INT_HEX = "FFFFFF";

    /**
     * 从dimhash中取出前6位16进制字符，转换成整型。
     *
     * @param dimhash 要检查的字符串。
     * @return dimhash值转换为整型返回。
     */
    public static int dimhashToIntValue(final String dimhash) {
        if (!isValidDimhash(dimhash)) {
            throw new KDBizException(String.format("dimhash %s is invalid", dimhash));
        }

        // Example: "a1b2c3d4e5f60718" gives "a1b2c3", parsed as 0xa1b2c3 = 10597059.
        return Integer.parseInt(dimhash.substring(0, HASH_MAX_INT_HEX.length()), 16);
    }

}
