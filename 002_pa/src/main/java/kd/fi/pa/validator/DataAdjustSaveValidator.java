/*
 * Validates a data-adjustment bill on save. It requires at least one card, before data on cards of
 * adjustment type "0" and after data on every card. When the bill's adjustment type and analysis
 * model yield a range filter, it also checks each card's entries against that filter.
 * checkAdjustData builds an in-memory dataset whose columns come from buildRowMeta and whose rows
 * come from buildDataList, which reads values through getValue. It runs the filter and returns the
 * sequence numbers of entries the filter drops; addNotification turns these into one sorted error
 * message per card and side.
 */
package kd.fi.pa.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.helper.DataAdjustTypeHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.utils.CommonFilterUtils;

/**
 * 调整单保存校验器。
 * 该类继承了 AbstractValidator，并实现了其中的 {@code validate()} 方法，
 * 实现了对数据实体进行验证的逻辑。
 */
public class DataAdjustSaveValidator extends AbstractValidator {
    /**
     * Used for info logging and for errors caught during the range check.
     */
    private static final Log logger = LogFactory.getLog(DataAdjustSaveValidator.class);

    /**
     * 判断具体的保存校验逻辑
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject billEntity = dataEntity.getDataEntity();
            List<Integer> bfIndex;
            Set<Integer> notAllowRowSeqs;
            String tmp;
            DynamicObjectCollection summaryEntry = billEntity.getDynamicObjectCollection("summaryentry");
            // A bill without cards gets a single error and none of the other checks.
            if (summaryEntry == null || summaryEntry.isEmpty()) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("\u65e0\u6cd5\u4fdd\u5b58\uff0c\u8bf7\u81f3\u5c11\u6dfb\u52a0\u4e00\u5f20\u8c03\u6574\u5361\u7247\u3002", "DataAdjustSaveValidator_1", "fi-pa-opplugin", new Object[0]));
                continue;
            }
            String filterExp = "";
            Object analModelId = billEntity.get("analysismodel_id");
            Object adjustTypeId = billEntity.get("dataadjusttype_id");
            // Without both an analysis model and an adjustment type, filterExp stays blank and the
            // range checks are skipped, but the missing-data checks still run.
            if (!ObjectUtils.isEmpty(analModelId) && !ObjectUtils.isEmpty(adjustTypeId)) {
                // 根据分析方案及调整单类型查询出过滤器
                QFilter filter = DataAdjustTypeHelper.getConditionQFilter("", (Long) adjustTypeId, (Long) analModelId);
                // The filter built for the model and type is turned into an algo expression string
                // so it can run against an in-memory DataSet.
                filterExp = filter == null ? "" : filter.tryConvertToAlgoExpression();
            }
            List<Integer> afIndex = new ArrayList<>(summaryEntry.size());
            bfIndex = new ArrayList<>(summaryEntry.size());
            for (DynamicObject summaryRow : summaryEntry) {
                int seq = summaryRow.getInt("seq");
                String cardTitle = summaryRow.getString("adjtitle");
                String adjType = summaryRow.getString("adjtype");
                // Only cards whose adjustment type is "0" must carry before entries; after entries
                // are checked for every card.
                if ("0".equals(adjType)) {
                    DynamicObjectCollection bfAdjEntry = summaryRow.getDynamicObjectCollection("beforeadjustentry");
                    if (bfAdjEntry == null || bfAdjEntry.isEmpty()) {
                        bfIndex.add(seq);
                    } else {
                        // 校验调整前分录数据范围是否在调整单类型规定调整的数据范围中
                        if (!StringUtils.isBlank(filterExp)) {
                            // The "_b" suffix lets getValue find before-entry fields stored under
                            // a suffixed name, e.g. a filter field org resolved as org_b; after
                            // entries use "_p" the same way.
                            notAllowRowSeqs = checkAdjustData(analModelId, "_b", filterExp, bfAdjEntry);
                            if (!notAllowRowSeqs.isEmpty()) {
                                tmp = String.format(
                                        ResManager.loadKDString("\u540d\u79f0\u4e3a\u201c%1$s\u201d\u7684\u5361\u7247\u5185\uff0c\u201c%2$s\u201d\u5206\u5f55\u7684\u6570\u636e\u4e0d\u5728\u5141\u8bb8\u8c03\u6574\u7684\u6570\u636e\u8303\u56f4\u91cc\uff0c\u8bf7\u67e5\u770b\u8c03\u6574\u5355\u7c7b\u578b\u7684\u201c\u89c4\u5b9a\u8c03\u6574\u8303\u56f4\u201d\u3002", "DataAdjustSaveValidator_3", "fi-pa-opplugin", new Object[0])
                                        , cardTitle, ResManager.loadKDString("\u8c03\u6574\u524d", "DataAdjustSaveValidator_4", "fi-pa-opplugin", new Object[0]));
                                // Each card and side with out-of-range rows adds its own fatal
                                // message, independent of the missing-data messages below.
                                addNotification(dataEntity, tmp, notAllowRowSeqs);
                            }
                        }
                    }
                }
                DynamicObjectCollection afAdjEntry = summaryRow.getDynamicObjectCollection("afteradjustentry");
                if (afAdjEntry == null || afAdjEntry.isEmpty()) {
                    afIndex.add(seq);
                } else {
                    if (!StringUtils.isBlank(filterExp)) {
                        notAllowRowSeqs = checkAdjustData(analModelId, "_p", filterExp, afAdjEntry);
                        if (!notAllowRowSeqs.isEmpty()) {
                            tmp = String.format(
                                    ResManager.loadKDString("\u540d\u79f0\u4e3a\u201c%1$s\u201d\u7684\u5361\u7247\u5185\uff0c\u201c%2$s\u201d\u5206\u5f55\u7684\u6570\u636e\u4e0d\u5728\u5141\u8bb8\u8c03\u6574\u7684\u6570\u636e\u8303\u56f4\u91cc\uff0c\u8bf7\u67e5\u770b\u8c03\u6574\u5355\u7c7b\u578b\u7684\u201c\u89c4\u5b9a\u8c03\u6574\u8303\u56f4\u201d\u3002", "DataAdjustSaveValidator_3", "fi-pa-opplugin", new Object[0])
                                    , cardTitle, ResManager.loadKDString("\u8c03\u6574\u540e", "DataAdjustSaveValidator_5", "fi-pa-opplugin", new Object[0]));
                            addNotification(dataEntity, tmp, notAllowRowSeqs);
                        }
                    }
                }
            }
            // Missing before data takes precedence: the bill reports those card sequence numbers,
            // e.g. [2, 4], and skips the missing-after message.
            if (!bfIndex.isEmpty()) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u4ee5\u4e0b\u5361\u7247\u672a\u5f55\u5165\u8c03\u6574\u524d\u6570\u636e\uff1a%s\u3002", "DataAdjustSaveValidator_2", "fi-pa-opplugin", new Object[]{bfIndex.toString()}));
                continue;
            }
            if (!afIndex.isEmpty()) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("\u4ee5\u4e0b\u5361\u7247\u672a\u5f55\u5165\u8c03\u6574\u540e\u6570\u636e\uff1a%s\u3002", "DataAdjustSaveValidator_0", "fi-pa-opplugin", new Object[]{afIndex.toString()}));
            }
        }
    }

    /**
     * 校验调整前/后分录的数据范围
     *
     * @param analModelId 分析模型id
     * @param fieldSuffix 字段后缀，调整前"_b", 调整后"_p"
     * @param filterExp   过滤表达式
     * @param entries     分录集合
     * @return 不在允许调整范围内的分录序号
     */
    private Set<Integer> checkAdjustData(Object analModelId, String fieldSuffix, String filterExp, DynamicObjectCollection entries) {
        // Returns the seq numbers of entries the filter rejects: entries 1, 2 and 3 with the
        // filter keeping 1 and 3 give {2}. Null or empty entries, and any exception while loading
        // the model or running the filter, give an empty set, so the card then produces no range
        // message.
        if (entries == null || entries.isEmpty()) {
            logger.info("Entries is empty or null. Returning an empty set.");
            return Collections.emptySet();
        }

        try {
            // The filterable fields are the model's dimensions plus its period dimension, looked
            // up on the model's detail entity, so the columns follow the model's configuration.
            DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analModelId, "pa_analysismodel");
            AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModel);
            List<String> dimensionNumbers = analysisModelDimension.getDimensionNumberList();
            String periodNumber = analysisModelDimension.getPeriodDim().getNumber();
            AnalysisModelTable analysisModelTable = new AnalysisModelTable(analysisModel);
            String entityNumber = analysisModelTable.buildDetailEntityNum();
            List<Map<String, Object>> filterFields = CommonFilterUtils.getFilterFields(entityNumber, dimensionNumbers, Collections.singletonList(periodNumber));
            // The row meta and the data rows come from the same field list in the same order,
            // because buildDataList fills each row by column index.
            RowMeta rowMeta = buildRowMeta(filterFields, fieldSuffix);
            List<Object[]> list = buildDataList(entries, rowMeta, fieldSuffix);

            Set<Integer> matchedSeqs = new HashSet<>();
            // The DataSet is created from the row list, filtered by the expression and closed by
            // try-with-resources; the seq values of surviving rows mark the entries in range.
            try (DataSet ds = Algo.create(this.getClass().toString()).createDataSet(list.iterator(), rowMeta).filter(filterExp)) {
                while (ds.hasNext()) {
                    Row row = ds.next();
                    Integer seq = row.getInteger("seq");
                    matchedSeqs.add(seq);
                }
            } catch (Exception e) {
                logger.error("Error processing dataset with filterExp: " + filterExp, e);
                return Collections.emptySet();
            }

            // Duplicate seq values collapse in both sets, so entries sharing a seq are reported
            // once.
            return entries.stream()
                    .map(p -> p.getInt("seq"))
                    .filter(seq -> !matchedSeqs.contains(seq))
                    .collect(Collectors.toSet());
        } catch (Exception e) {
            logger.error("Error during adjust data range check", e);
            return Collections.emptySet();
        }
    }

    /**
     * 构建数据集
     *
     * @param entries     分录集合
     * @param rowMeta     行信息
     * @param fieldSuffix 字段后缀
     */
    private List<Object[]> buildDataList(DynamicObjectCollection entries, RowMeta rowMeta, String fieldSuffix) {
        // Builds one Object[] per entry in entry order, with values placed in the row meta's
        // column order; a field that cannot be resolved stays null in its slot.
        List<Object[]> list = new ArrayList<>(entries.size());
        // 获取数据行与行元数据
        for (DynamicObject obj : entries) {
            // 初始化数组,准备存储当前对象的字段值
            Object[] row = new Object[rowMeta.getFieldCount()];
            // 遍历行元数据中的字段，并根据每个字段的名称从当前对象中获取对应的值
            for (int i = 0; i < rowMeta.getFieldCount(); i++) {
                Field fld = rowMeta.getField(i);
                Object value = getValue(fieldSuffix, obj, fld.getName());
                // 此时，row[i] 存储的就是 obj 对应字段的值 ，row[0]是序号 row[1]是分析维度字段值 ...
                row[i] = value;
            }
            list.add(row);
        }
        return list;
    }

    /**
     * 递归获取数据
     */
    private Object getValue(String fieldSuffix, DynamicObject obj, String fieldName) {
        // Resolves a possibly dotted field path on an entry. Each name segment is looked up as
        // given, then with the side suffix added. For a dotted path the first segment must be a
        // base-data property, and the rest of the path is resolved on the referenced object. For
        // example, "org.number" with suffix "_b" finds org_b, follows its reference and reads
        // number there. An empty reference, a non-base-data head or an unknown property all give
        // null.
        Object value = null;
        IDataEntityType dt = obj.getDataEntityType();
        // 递归调用跳出条件，最里面的属性非基础资料属性该判断直接不成立，所以能直接跳出递归
        if (fieldName.contains(".")) {
            String[] fieldNameArr = fieldName.split("\\.", 2);
            IDataEntityProperty prop = dt.getProperties().get(fieldNameArr[0]);
            if (prop == null) {
                prop = dt.getProperties().get(fieldNameArr[0] + fieldSuffix);
            }
            if (prop instanceof BasedataProp) {
                // prop.getValue gives the referenced base-data object, which is null when the
                // reference is empty.
                DynamicObject bsdObj = (DynamicObject) prop.getValue(obj);
                if (bsdObj != null) {
                    value = getValue(fieldSuffix, bsdObj, fieldNameArr[1]);
                } else {
                    logger.info("prop is not basedata name : " + prop.getName());
                }
            }
        } else {
            IDataEntityProperty prop = dt.getProperties().get(fieldName);
            if (prop == null) {
                prop = dt.getProperties().get(fieldName + fieldSuffix);
            }
            if (prop != null) {
                // A leaf that is itself base-data is represented by its primary key, matching the
                // LongType columns that buildRowMeta adds for base-data prefixes.
                if (prop instanceof BasedataProp) {
                    DynamicObject bsdObj = (DynamicObject) prop.getValue(obj);
                    if (bsdObj != null) {
                        value = bsdObj.getPkValue();
                    }
                } else {
                    value = prop.getValue(obj);
                }
            }
        }
        return value;
    }

    /**
     * 创建行的元数据信息
     */
    private RowMeta buildRowMeta(List<Map<String, Object>> filterFields, String fieldSuffix) {
        int size = filterFields.size();
        List<Field> fields = new ArrayList<>(size);
        // Column 0 is always seq, typed as an integer, so each row can be traced back to its entry
        // after filtering.
        fields.add(new Field("seq", DataType.IntegerType));

        for (int i = 0; i < size; i++) {
            Map<String, Object> item = filterFields.get(i);
            // Each filter field map must provide type, fieldName and fieldType, where fieldType is
            // a numeric SQL type code turned into a column type by DataType.fromSqlType; a missing
            // key throws.
            String type = item.get("type").toString();
            String fieldName = item.get("fieldName").toString();
            int sqlType = Integer.parseInt(item.get("fieldType").toString());
            if ("basedata".equals(type)) {
                // Each base-data prefix is added once before the full path. For
                // "org.parent.number", the fields "org" and "org.parent" are added, each typed as
                // a long primary key, and the full path is added after them.
                String[] fieldNameArr = fieldName.split("\\.");
                // 基础资料添加的时候，父级的也要添加
                if (fieldNameArr.length >= 2) {
                    String bsdName = "";
                    for (int j = 0; j < fieldNameArr.length - 1; j++) {
                        if (StringUtils.isBlank(bsdName)) {
                            bsdName = fieldNameArr[j];
                        } else {
                            bsdName = bsdName + "." + fieldNameArr[j];
                        }
                        String finalBsdName = bsdName;
                        // Prefix columns are added only if not already present, so two paths
                        // sharing a prefix share its column; the full field name itself is added
                        // without this check.
                        Optional<Field> opt = fields.stream().filter(p -> p.getName().equals(finalBsdName)).findAny();
                        if (!opt.isPresent()) {
                            Field f = new Field(bsdName, DataType.LongType);
                            fields.add(f);
                        }
                    }
                }
            }
            Field f = new Field(fieldName, DataType.fromSqlType(sqlType));
            fields.add(f);
        }

        return new RowMeta(fields.toArray(new Field[0]));
    }

    /**
     * 添加通知信息到数据实体中，不允许调整的分录序号按升序排列，每个序号占一行
     * 例如："名称为“测试调整卡片”的卡片内，“调整前”分录的数据不在允许调整的数据范围里，请查看调整单类型的“规定调整范围”。\r\n第1行；\r\n第2行；\r\n第3行；"
     */
    private void addNotification(ExtendedDataEntity dataEntity, String initialText, Set<Integer> notAllowedRowSequences) {
        // Null text or a null set is rejected with IllegalArgumentException before any message is
        // built.
        if (initialText == null || notAllowedRowSequences == null) {
            throw new IllegalArgumentException("Initial text and notAllowedRowSequences must not be null.");
        }

        // 使用 TreeSet 来自动排序序号
        Set<Integer> sortedSet = new TreeSet<>(notAllowedRowSequences);
        StringBuilder sb = new StringBuilder(initialText);
        sb.append("\r\n");

        // Row numbers appear in ascending order whatever order the set had, e.g. {3, 1} gives the
        // line for 1 before the line for 3, each followed by CRLF.
        for (Integer rowSequence : sortedSet) {
            sb.append(String.format(ResManager.loadKDString("\u7b2c%1$s\u884c\uff1b", "DataAdjustSaveValidator_6", "fi-pa-opplugin", new Object[0]), rowSequence));
            sb.append("\r\n");
        }

        // The trailing CRLF is cut from the last line; with empty text and no rows the buffer is
        // just CRLF, length 2, and is left as is.
        if (sb.length() > 2) {
            // 直接截取字符串，去除最后的 "\r\n"
            sb.setLength(sb.length() - 2);
        }

        this.addFatalErrorMessage(dataEntity, sb.toString());
    }

}
