/*
 * Checks and repairs data adjustment bills against the summary table of their analysis model. The
 * adjustment grid is stored as JSON. Its dataStyle marks rows by color under keys of the form
 * "adjustdatastate,<row>", and slot 1 of each column meta holds a field name. The color and column
 * helpers feed getJsonValidAndUnvalidRowIndexs, which builds an equality filter for each gray row
 * and asks isValidRowData for a matching summary row. Other entry points read the before/after
 * entry rows, keyed by billid and fieldkey, to find source ids that no longer exist, re-link
 * originid values, detect changed model columns and recompute the bill's receiving organizations.
 * The two multi-bill source-id checks throw unless the bills share exactly one analysis model.
 */
package kd.fi.pa.dataAdjust;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.pa.dataadjust.DataAdjustEntryConstant;
import kd.fi.pa.dto.PADynamicEntryDTO;
import kd.fi.pa.dynamicEntry.dto.GenerateDynamicEntryDTO;
import kd.fi.pa.enums.MeasureTypeEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

public class DataAdjustUtils {

    private static final Log logger = LogFactory.getLog(DataAdjustUtils.class);

    /**
     * 获取源数据的行索引。具有置灰效果的数据行为源数据
     *
     * @param dataStyle 点阵数据
     * @return 源数据的索引集合
     */
    public static Set<Integer> getSourceDataRowIndex(Map<String, String> dataStyle) {
        return getIndexByColor("gray", dataStyle);
    }

    /**
     * 获取修改数据的行索引。具有橙色效果的数据行为修改的数据
     *
     * @param dataStyle 点阵数据
     * @return 修改数据的索引集合
     */
    public static Set<Integer> getModifyDataRowIndex(Map<String, String> dataStyle) {
        return getIndexByColor("orange", dataStyle);
    }

    /**
     * 获取新增数据的行索引。具有红色效果的数据行为新增的数据
     *
     * @param dataStyle 点阵数据
     * @return 新增数据的索引集合
     */
    public static Set<Integer> getAddNewDataRowIndex(Map<String, String> dataStyle) {
        return getIndexByColor("red", dataStyle);
    }

    /**
     * 按照指定的颜色获取具有该颜色的标识的数据行索引
     *
     * @param color     颜色
     * @param dataStyle 点阵数据
     * @return 指定颜色标识的数据行索引集合
     */
    private static Set<Integer> getIndexByColor(String color, Map<String, String> dataStyle) {
        // Keys have the form "column,rowIndex". Only entries whose column part is adjustdatastate
        // and whose value equals the color count, so {"adjustdatastate,3":"red", "amount,3":"red"}
        // yields {3} for red. Such keys must carry an integer after the comma, or parsing throws.
        return dataStyle.entrySet().stream()
                .filter(entry -> color.equals(entry.getValue()) && entry.getKey().split(",")[0].equals("adjustdatastate"))
                .map(entry -> Integer.parseInt(entry.getKey().split(",")[1])).collect(Collectors.toSet());
    }

    /**
     * 获取数据行索引所在的数据行id的列索引
     *
     * @param columns 点阵主键metas
     * @return id数据行的索引
     */
    public static int getIdFieldIndex(Object[][] columns) {
        // Exact match on the name "id"; the result is -1 when the grid has no id column.
        return getFieldIndexByName(columns, "id", true);
    }

    /**
     * 根据指定的字段名称获取字段的索引
     *
     * @param columns   点阵主键metas
     * @param name      字段名
     * @param fullMatch 只有两者完全一致才能认为是想要的字段
     * @return 该字段名称的字段索引
     */
    public static int getFieldIndexByName(Object[][] columns, String name, boolean fullMatch) {
        // Null names are skipped, the first matching index wins and -1 means no match. Without
        // full match, a name followed by "?" and more text also matches, e.g. "amount?x" is found
        // when looking for "amount".
        if (fullMatch) {
            return IntStream.range(0, columns.length)
                    .filter(index -> columns[index][1] != null && columns[index][1].toString().equals(name))
                    .findFirst().orElse(-1);
        } else {
            return IntStream.range(0, columns.length)
                    .filter(index -> columns[index][1] != null && (columns[index][1].toString().equals(name) || columns[index][1].toString().split("\\?")[0].equals(name)))
                    .findFirst().orElse(-1);
        }
    }

    /**
     * Keeps the number of each bill whose JSON grid has at least one gray source row with no match
     * in the model's summary table. item1 of the tuple is that set of unmatched row indexes.
     */
    public static List<String> getJsonUnValidRowBillNo(DynamicObject[] bills) {
        return Arrays.stream(bills)
                .filter(bill -> !getJsonValidAndUnvalidRowIndexs(bill).item1.isEmpty())
                .map(bill -> bill.getString("billno"))
                .collect(Collectors.toList());
    }

    /**
     * 选择源数据行公共的查询条件
     *
     * @param bill 单据
     * @return filter
     */
    public static QFilter selectRowCommonDataFilter(DynamicObject bill) {
        // Period and model may arrive as loaded objects or as raw ids; any other type, including
        // null, leaves the value at 0.
        Long period = 0L;
        Object periodObj = bill.get("period");
        if (periodObj instanceof DynamicObject) {
            period = (Long) ((DynamicObject) periodObj).getPkValue();
        } else if (periodObj instanceof Long) {
            period = (Long) periodObj;
        }
        Object analysisObj = bill.get("analysismodel");
        Long analysis = 0L;
        if (analysisObj instanceof DynamicObject) {
            analysis = (Long) ((DynamicObject) analysisObj).getPkValue();
        } else if (analysisObj instanceof Long) {
            analysis = (Long) analysisObj;
        }
        DynamicObject analysismodel = PAAnalysisModelHelper.loadAnalysisModelFromCache(analysis);
        // When the model is not in the cache, the method returns the always-true condition 1=1, so
        // callers get no row restriction.
        if (analysismodel == null) {
            return new QFilter("1", "=", "1");
        }
        String periodDimNum = PAAnalysisModelHelper.getPeriodDimNum(analysismodel);
        // Otherwise rows must have collectstatus 1, situationtype 0 and del not 1, and the model's
        // period dimension must equal the bill's period.
        return new QFilter("collectstatus", "=", 1)
                .and("situationtype", "=", 0)
                .and("del", "!=", 1)
                .and(periodDimNum, "=", period);
    }

    /**
     * 获取转换之前的字段key和模型字段num的映射关系
     *
     * @param analysisModel 分析模型
     * @return 映射关系map
     */
    public static Map<String, String> getConvertKeyMapping(DynamicObject analysisModel) {
        // Each dimension and measure number returned by the helper becomes the field key it has in
        // the before-adjustment entry by adding that entry's suffix, and the key maps back to the
        // plain number. If two numbers produce the same key, the first is kept.
        // checkAndUpdateUnvalidRow uses this to turn stored field keys into summary-table columns.
        String fieldSuffix = PADataAdjustDataUtil.RelOfEntryKeyAndSuffix.get("beforeadjustentry");
        return PAAnalysisModelHelper.queryModelDimMeasureNums(analysisModel, true, true, false)
                .stream().collect(Collectors.toMap(key -> GenerateDynamicEntryDTO.convertToFieldKey(key, null, fieldSuffix),
                        value -> value, (a, b) -> a));
    }

    /**
     * 查询调整前分录中的源数据id
     *
     * @param pks 单据的集合
     * @return 单据id和源数据id的集合
     */
    private static DynamicObjectCollection queryDataAdjustBeforeCollection(Object[] pks) {
        // Only rows whose fieldkey is originid are read, so each result pairs a bill id with one
        // stored source-row id held as text.
        String selectField = String.join(",", "billid", "fieldvalue");
        return QueryServiceHelper.query("pa_dataadjust_before", selectField,
                new QFilter[]{new QFilter("billid", "in", pks), new QFilter("fieldkey", "=", "originid")});
    }

    /**
     * 获取billId和origin集合的映射关系
     *
     * @param pks 单据集合
     * @return map
     */
    private static Map<Long, Set<Long>> getBillAndOriginIdsMap(Object[] pks) {
        // Rows of the same bill merge into one set, so a bill with origin rows "11" and "12" maps
        // to {11, 12}. Each fieldvalue must parse as a long. Bills without originid rows are
        // absent from the map.
        return queryDataAdjustBeforeCollection(pks)
                .stream().collect(Collectors.toMap(
                        key -> key.getLong("billid"),
                        value -> {
                            Set<Long> orgIds = new HashSet<>(12);
                            orgIds.add(Long.valueOf(value.getString("fieldvalue")));
                            return orgIds;
                        }, (o1, o2) -> {
                            o1.addAll(o2);
                            return o1;
                        }));
    }

    /**
     * 获取各单据中在分析模型里已不存在的源数据id
     *
     * @param pks 单据集合
     * @return 单据id和无效源数据id集合的映射
     */

    public static Map<Long, Set<Long>> getUnValidDataId(Object[] pks) {

        // Only bills that have originid rows take part. When there are none, an empty map is
        // returned before any model check.
        Map<Long, Set<Long>> billAndOriginIdMap = getBillAndOriginIdsMap(pks);
        if (billAndOriginIdMap == null || billAndOriginIdMap.isEmpty()) {
            return new HashMap<>();
        }

        // The bills are reloaded to read their models; zero models or more than one raise a
        // business exception.
        Set<Long> analysisModelOfBill = getAnalysisModelOfBill(getDataAdjustBill(billAndOriginIdMap.keySet().toArray()));

        if (analysisModelOfBill.isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString("请指定一个分析模型。", "DataAdjustUtils_6",
                            "fi-pa-business", new Object[0]));
        }

        if (analysisModelOfBill.size() != 1) {
            throw new KDBizException(
                    ResManager.loadKDString("分析模型不一致，不允许统一操作。", "DataAdjustUtils_3",
                            "fi-pa-business", new Object[0]));
        }

        // The source rows live in the summary table of that single model.
        AnalysisModelTable analysisModelTable = new AnalysisModelTable(analysisModelOfBill.stream().findFirst().get());
        //分析模型实体
        String analysisModelEntity = analysisModelTable.buildSummaryEntityNum();
        Set<Long> originIds = billAndOriginIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());

        // One query checks all source ids at once; any id missing from the result no longer exists
        // in the summary table.
        DynamicObjectCollection originIdsInDbColl = QueryServiceHelper.query(analysisModelEntity, "id", new QFilter[]{new QFilter("id", "in", originIds)});
        Set<Long> originIdsInDb = originIdsInDbColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

        Map<Long, Set<Long>> pkAndUnvalidPk = new HashMap<>(pks.length);
        // If every id was found, the map stays empty. Otherwise every bill gets an entry, possibly
        // an empty set. For example, with bill 1 → {11, 12} and only 11 found, bill 1 maps to
        // {12}.
        if (originIds.size() == originIdsInDb.size()) {
            return pkAndUnvalidPk;
        }

        Set<Map.Entry<Long, Set<Long>>> entries = billAndOriginIdMap.entrySet();

        for (Map.Entry<Long, Set<Long>> entry : entries) {
            Long billPk = entry.getKey();
            Set<Long> originIdsOfBill = entry.getValue();
            HashSet<Long> tmp = new HashSet<>(originIdsOfBill);
            tmp.removeAll(originIdsInDb);
            pkAndUnvalidPk.put(billPk, tmp);
        }

        return pkAndUnvalidPk;
    }

    /**
     * 获取动态表对应的pk 可以是object，long，或int
     *
     * @param entity 实体
     * @return pk
     */
    public static Long getPk(Object entity) {
        // Logs the runtime class of the argument, or null.
        logger.info("getPk:" + (entity == null ? null : entity.getClass().toString()));
        // A loaded object yields its primary key, converted through its text form when it is not
        // already a Long. A Long is returned as is and an Integer is widened, e.g. 5 becomes 5L.
        // Any other type, or null, gives null.
        if (entity instanceof DynamicObject) {
            Object pkValue = ((DynamicObject) entity).getPkValue();
            if (pkValue instanceof Long) {
                return (Long) pkValue;
            } else {
                return Long.valueOf(pkValue.toString());
            }
        } else if (entity instanceof Long) {
            return (Long) entity;
        } else if (entity instanceof Integer) {
            return Long.valueOf(entity.toString());
        }

        return null;
    }

    /**
     * 获取调整单的对象
     *
     * @param pks pk的数组
     * @return 调整单的对象
     */
    public static DynamicObject[] getDataAdjustBill(Object[] pks) {
        // Loads only id, analysis model, bill number and period, which are the fields the model
        // and period checks read.
        String selectFields = String.join(",", "id", "analysismodel", "billno", "period");
        return BusinessDataServiceHelper.load("pa_dataadjust", selectFields, new QFilter[]{new QFilter("id", "in", pks)});
    }

    /**
     * 获取调整单的分析模型列表
     *
     * @param bills 调整单
     * @return 调整单的分析模型列表
     */
    public static Set<Long> getAnalysisModelOfBill(DynamicObject[] bills) {
        // Collecting into a set removes duplicates, so ten bills on the same model give a
        // one-element set. Bills whose model does not resolve to a key are left out, and callers
        // see that as an empty set.
        Set<Long> analysisModel = new HashSet<>(bills.length);

        for (DynamicObject bill : bills) {
            String billNo = bill.getString("billno");
            Long modelPk = getPk(bill.get("analysismodel"));
            if (modelPk != null) {
                analysisModel.add(modelPk);
                logger.info("getAnalysisModelOfBill:billNo" + billNo + ";analysisModel:" + modelPk);
            }
        }

        return analysisModel;
    }

    /**
     * 检测并更新无效行。
     * 能在分析模型中匹配到的行，会更新其源数据行id
     *
     * @param bills 单据
     * @return 出现无效行的单据编号
     */
    public static List<String> checkAndUpdateUnvalidRow(DynamicObject[] bills) {
        // Null or empty input returns an empty list without touching the database.
        if (bills == null || bills.length == 0) {
            return new ArrayList<>(0);
        }

        // As in getUnValidDataId, the bills must share exactly one model; zero or several raise a
        // business exception.
        Set<Long> analysisModelIds = getAnalysisModelOfBill(bills);
        if (analysisModelIds.size() == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("请指定一个分析模型。", "DataAdjustUtils_6",
                            "fi-pa-business", new Object[0]));
        }

        if (analysisModelIds.size() != 1) {
            throw new KDBizException(
                    ResManager.loadKDString("分析模型不一致，不允许统一操作。", "DataAdjustUtils_3",
                            "fi-pa-business", new Object[0]));
        }

        List<String> unValidBillNos = new ArrayList<>(bills.length);

        Long analysisModelPk = analysisModelIds.stream().findFirst().get();

        // baseDataId names the entity holding the before-adjustment field rows, which are read
        // below one bill at a time.
        String baseDataId = PADataAdjustDataUtil.RelOfEntryKeyAndBasedataId.get("beforeadjustentry");
        DynamicObject analysisModel =
                BusinessDataServiceHelper.loadSingleFromCache(analysisModelPk, "pa_analysismodel");

        Map<String, String> convertKeyMapping = getConvertKeyMapping(analysisModel);
        String summaryEntityNum = new AnalysisModelTable(analysisModel).buildSummaryEntityNum();
        List<DynamicObject> updateOriginList = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            long billId = bill.getLong("id");
            String billNo = bill.getString("billno");
            // Every field row of this bill is loaded and then grouped by detailid, so each group
            // holds the stored field values of one source line.
            DynamicObject[] subEntryDataLoad = BusinessDataServiceHelper.load(baseDataId,
                    DataAdjustEntryConstant.getAllFields(), new QFilter[]{new QFilter("billid", "=", billId)});

            Map<Long, List<DynamicObject>> subEntryDataMap =
                    Arrays.stream(subEntryDataLoad).collect(Collectors.groupingBy(subData -> subData.getLong("detailid")));

            for (Map.Entry<Long, List<DynamicObject>> subEntryDataMapEntry : subEntryDataMap.entrySet()) {
                // A fresh base filter is built for each line because and adds conditions to the
                // filter it is called on. Reusing one filter would mix the conditions of different
                // lines.
                QFilter rowCommonDataFilter = new QFilter("collectstatus", "=", 1)
                        .and("situationtype", "=", 0)
                        .and("del", "!=", 1);
                List<DynamicObject> fieldsDynamicObjects = subEntryDataMapEntry.getValue();
                DynamicObject originIdFieldDyn = null;
                for (DynamicObject fieldsDynamicObject : fieldsDynamicObjects) {
                    String fieldKey = fieldsDynamicObject.getString("fieldkey");
                    // The originid row is not used as a match condition. It is held aside so it
                    // can be rewritten with the id of the matching summary row.
                    if (fieldKey.equals("originid")) {
                        originIdFieldDyn = fieldsDynamicObject;
                        continue;
                    }
                    String fieldType = fieldsDynamicObject.getString("fieldtype");
                    String fieldvalue = fieldsDynamicObject.getString("fieldvalue");
                    // The stored key is mapped to the model's column number, and the text value is
                    // restored to its typed form according to fieldtype. A value that fails date
                    // parsing aborts the whole check with a business exception after the key, type
                    // and value are logged.
                    String dimOrMesNum = convertKeyMapping.get(fieldKey);
                    Object originValue = null;
                    try {
                        originValue = PADataAdjustDataUtil.restordValue(fieldType, fieldvalue);
                    } catch (ParseException e) {
                        String message = String.format("DataAdjustUtils>>>date format fail." +
                                "fieldKey:%s,fieldType:%s,fieldvalue:%s", fieldKey, fieldType, fieldvalue);
                        logger.info(message);
                        throw new KDBizException(e, new ErrorCode("", message), new Object[]{null});
                    }
                    QFilter qFilter = new QFilter(dimOrMesNum, "=", originValue);
                    if (rowCommonDataFilter == null) {
                        rowCommonDataFilter = qFilter;
                        continue;
                    }
                    rowCommonDataFilter.and(qFilter);
                }

                // A line is valid when some summary row equals it on every stored column. The bill
                // number is added once per unmatched line, so one bill can appear several times in
                // the result.
                DynamicObject validRowData = isValidRowData(summaryEntityNum, new QFilter[]{rowCommonDataFilter});
                if (validRowData == null) {
                    unValidBillNos.add(billNo);
                    continue;
                }

                // On a match, the stored source id is pointed at the found row, e.g. originid 11
                // becomes 57 if the matching row now has id 57.
                if (originIdFieldDyn != null) {
                    originIdFieldDyn.set("fieldvalue", validRowData.getLong("id"));
                    updateOriginList.add(originIdFieldDyn);
                }
            }
        }
        // All changed originid rows are saved in one call after every bill is processed. Nothing
        // is saved if no line matched.
        if (!updateOriginList.isEmpty()) {
            SaveServiceHelper.save(updateOriginList.toArray(new DynamicObject[0]));
        }
        return unValidBillNos;
    }

    /**
     * 获取json数据的无效行索引,和有效行id
     *
     * @param bill 调整单对象
     * @return 无效行的索引和有效行id的map
     */
    public static Tuple<Set<Integer>, Map<Integer, Long>> getJsonValidAndUnvalidRowIndexs(DynamicObject bill) {
        // Null bills and bills without adjustment JSON give two empty results.
        if (bill == null) {
            return Tuple.create(new HashSet<>(0), new HashMap<>(0));
        }

        // Bookkeeping columns that are excluded from the match conditions; every other grid column
        // becomes an equality condition.
        List<String> skipFields = Arrays.asList("id", "adjustseq", "adjustdatastate", "remark", "valid");
        QFilter commonQfilter = new QFilter("collectstatus", "=", 1)
                .and("situationtype", "=", 0)
                .and("del", "!=", 1);

        String adjustJson = bill.getString("adjustjson_tag");

        if (StringUtils.isEmpty(adjustJson)) {
            return Tuple.create(new HashSet<>(0), new HashMap<>(0));
        }

        DynamicObject anaModel = bill.getDynamicObject("analysismodel");
        // The bill must carry its analysis model, because the model id selects the summary table.
        String summaryEntityNum = new AnalysisModelTable(anaModel.getLong("id")).buildSummaryEntityNum();

        // Only the first grid of the parsed JSON list is examined.
        List<PADynamicEntryDTO> dynamicEntryDTOs = JSON.parseObject(adjustJson, new TypeReference<List<PADynamicEntryDTO>>() {
        }, new Feature[0]);

        PADynamicEntryDTO paDynamicEntryDTO = dynamicEntryDTOs.get(0);
        String[][] columns = paDynamicEntryDTO.getColumns();
        Object[][] data = paDynamicEntryDTO.getData();
        // Only gray rows, which are the source rows, are checked; added and modified rows are
        // ignored.
        Set<Integer> sourceDataRow = getSourceDataRowIndex(paDynamicEntryDTO.getDataStyle());

        Set<Integer> unvalidIndexs = new HashSet<>(columns.length);
        Map<Integer, Long> validIndexs = new HashMap<>(columns.length);

        for (int i = 0; i < data.length; i++) {
            Object[] rowData = data[i];
            if (sourceDataRow.contains(i)) {
                // Each row starts from a copy of the shared base filter, so conditions from
                // earlier rows do not carry over.
                QFilter rowColumnFilter = commonQfilter.copy();
                for (int j = 0; j < columns.length; j++) {
                    String fieldName = columns[j][1];
                    if (skipFields.contains(fieldName)) {
                        continue;
                    }
                    // Column j's name and the row's value form the condition, so the grid's column
                    // names must be the summary table's field names.
                    rowColumnFilter.and(new QFilter(fieldName, "=", rowData[j]));
                }
                DynamicObject validData = DataAdjustUtils.isValidRowData(summaryEntityNum,
                        new QFilter[]{rowColumnFilter});
                // Row index i goes to the valid map with the matched id, otherwise to the invalid
                // set. For example, gray rows {0, 2}, where only row 2 matches id 57, yield ({0},
                // {2→57}).
                if (validData != null) {
                    validIndexs.put(i, validData.getLong("id"));
                } else {
                    unvalidIndexs.add(i);
                }
            }
        }

        return Tuple.create(unvalidIndexs, validIndexs);
    }

    /**
     * 查询分析模型中满足条件的数据行
     *
     * @param entityNumber entityNumber
     * @param qFilters     filters
     * @return 匹配到的数据行，不存在时为null
     */
    public static DynamicObject isValidRowData(String entityNumber, QFilter[] qFilters) {
        // Logs the entity and filters, then queries the id of a single matching row; null means no
        // row matched.
        logger.info("isValidRowData:entityNumber:[" + entityNumber + "],qfilter:" + Arrays.toString(qFilters));
        return QueryServiceHelper.queryOne(entityNumber, "id", qFilters);
    }

    /**
     * 获取调整json数据错误的调整单的单据编号
     *
     * @param pks 单据集合
     * @return 调整json的列与分析模型不一致的单据编号
     */
    public static List<String> getWrongAdjustJsonDataBillno(Object[] pks) {
        // Only bills with status A are loaded, so bills in other statuses are never reported. Of
        // those, a bill is kept when its grid columns differ from the model.
        String selectFields = String.join(",", "billno", "adjustjson_tag", "billstatus", "analysismodel");
        DynamicObject[] bills = BusinessDataServiceHelper.load("pa_dataadjust", selectFields,
                new QFilter[]{new QFilter("id", "in", pks), new QFilter("billstatus", "=", "A")});

        return Arrays.stream(bills).filter(bill -> !checkAdjustJsonDataRight(bill)).map(bill -> bill.getString("billno"))
                .collect(Collectors.toList());
    }

    /**
     * 检查分析模型有没有改变
     *
     * @param pks 单据集合
     * @return 指定单据的分析模型有没有发生改变
     */
    public static List<String> checkAnalysisModelInBillChanged(Object[] pks) {

        // Only bills in status A are considered; if none are found, the result is empty.
        String selectFields = String.join(",", "analysismodel", "id", "billno");
        DynamicObjectCollection bills = QueryServiceHelper.query("pa_dataadjust", selectFields, new QFilter[]{new QFilter("id", "in", pks), new QFilter("billstatus", "=", "A")});

        if (bills.size() == 0) {
            return new ArrayList<>(0);
        }

        // Two lookup maps keyed by bill id, one holding the bill's model id and one its bill
        // number.
        Map<Long, Long> pkAndAnaModelPks = new HashMap<>(pks.length);
        Map<Long, String> pkAndBillNos = new HashMap<>(pks.length);
        for (DynamicObject bill : bills) {
            pkAndAnaModelPks.put(bill.getLong("id"), bill.getLong("analysismodel"));
            pkAndBillNos.put(bill.getLong("id"), bill.getString("billno"));
        }
        List<String> billnos = new ArrayList<>(pks.length);

        String entryKey = "afteradjustentry";
        String entrySuffix = PADataAdjustDataUtil.RelOfEntryKeyAndSuffix.get(entryKey);
        // The models are loaded from cache in one call and attached to each bill by model id.
        Map<Object, DynamicObject> analysisModels =
                BusinessDataServiceHelper.loadFromCache(pkAndAnaModelPks.values().toArray(), "pa_analysismodel");
        Map<Long, DynamicObject> pkAndAnaDynMap = new HashMap<>(pks.length);
        for (Map.Entry<Long, Long> pkAndAnalysisModelPksEntry : pkAndAnaModelPks.entrySet()) {
            pkAndAnaDynMap.put(pkAndAnalysisModelPksEntry.getKey(), analysisModels.get(pkAndAnalysisModelPksEntry.getValue()));
        }

        selectFields = String.join(",", "fieldkey", "billid");
        // Loads the after-adjustment field rows of all the bills, ordered by billid. If there are
        // none, no bill is reported.
        DynamicObject[] entryDatas = BusinessDataServiceHelper.load(PADataAdjustDataUtil.RelOfEntryKeyAndBasedataId.get(entryKey), selectFields,
                new QFilter[]{new QFilter("billid", "in", pks)}, "billid");
        if (entryDatas == null || entryDatas.length == 0) {
            return billnos;
        }

        Map<Long, Set<String>> dimMeaNumOfBill = new HashMap<>(pks.length);
        // Collects for each bill the distinct field keys that end with the after-entry suffix, so
        // a key repeated across lines counts once.
        for (DynamicObject entryData : entryDatas) {
            long pk = entryData.getLong("billid");
            Set<String> dimMesNums = dimMeaNumOfBill.get(pk);
            if (dimMesNums == null) {
                dimMesNums = new HashSet<>(47);
            }
            String fieldkey = entryData.getString("fieldkey");
            if (fieldkey.endsWith(entrySuffix)) {
                dimMesNums.add(fieldkey);
            }
            dimMeaNumOfBill.put(pk, dimMesNums);
        }

        // Bills without any after-entry rows are skipped.
        for (Map.Entry<Long, DynamicObject> pkAndAnaDynEntry : pkAndAnaDynMap.entrySet()) {
            Long pk = pkAndAnaDynEntry.getKey();
            if (!dimMeaNumOfBill.containsKey(pk)) {
                continue;
            }
            // The model's current dimension and measure numbers get the same suffix, so both lists
            // are in field-key form. After sorting, any added, removed or renamed column makes the
            // lists differ, and the bill number is reported.
            List<String> dimMeaNums = PAAnalysisModelHelper.queryModelDimMeasureNums(pkAndAnaDynEntry.getValue(), true, true, false);
            dimMeaNums = dimMeaNums.stream().map(e -> GenerateDynamicEntryDTO.convertToFieldKey(e, null, entrySuffix))
                    .collect(Collectors.toList());
            Collections.sort(dimMeaNums);
            List<String> dimMeaNumOfBillList = new ArrayList<>(dimMeaNumOfBill.get(pk));
            Collections.sort(dimMeaNumOfBillList);
            logger.info(String.format("DataAdjustUtils:checkAnalysisModelInBillChanged>>>pk:%s\n" +
                    "dimMeaNums:%s\ndimMeaNumOfBillList:%s", pk, dimMeaNums.toString(), dimMeaNumOfBillList.toString()));

            if (!dimMeaNums.equals(dimMeaNumOfBillList)) {
                billnos.add(pkAndBillNos.get(pk));
            }
        }

        return billnos;
    }

    /**
     * 检查数据库中有没有这张表。没有表说明分析模没有发布
     *
     * @param pk DataAdjust调整单pk
     * @return 校验不通过时的提示信息，通过时为空字符串
     */
    public static String existDBTable(Object pk) {
        // The checks run in order and return the first failure's localized message: missing bill,
        // missing model, table not created, then ClickHouse model. An empty string means every
        // check passed.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("pa_dataadjust", "analysismodel",
                new QFilter[]{new QFilter("id", "=", pk)});

        if (bill == null) {
            return ResManager.loadKDString("单据不存在。", "DataAdjustUtils_2",
                    "fi-pa-business", new Object[0]);
        }

        DynamicObject analysisModel = bill.getDynamicObject("analysismodel");
        if (analysisModel == null) {
            return ResManager.loadKDString("分析模型不存在。", "DataAdjustUtils_4",
                    "fi-pa-business", new Object[0]);
        }
        long modelId = analysisModel.getLong("id");
        if (!AnalysisModelTable.isTableCreated(modelId)) {
            return ResManager.loadKDString("本单所选模型未建立数据表，不允许打开。", "DataAdjustUtils_1",
                    "fi-pa-business", new Object[0]);
        }
        //ClickHouse类型的模型不支持查看
        if (new AnalysisModelTable(modelId).isUseCk()) {
            return ResManager.loadKDString("调整单所属分析模型的数据库类型是ClickHouse，不支持查看。",
                    "DataAdjustUtils_5", "fi-pa-business", new Object[0]);
        }
        return "";
    }

    /**
     * 校验点阵json数据是否正确。点阵中的列必须和分析模型中的列一致。
     *
     * @param bill 需要检查的单据对象
     * @return 检查结果。true是正确，false是错误
     */
    public static boolean checkAdjustJsonDataRight(DynamicObject bill) {
        // Bills without grid JSON count as correct.
        String adjustJson = bill.getString("adjustjson_tag");
        if (StringUtils.isEmpty(adjustJson)) {
            return true;
        }

        PADynamicEntryDTO dynamicEntryDTO = JSON.parseObject(adjustJson, new TypeReference<List<PADynamicEntryDTO>>() {
        }, new Feature[0]).get(0);

        String[][] columns = dynamicEntryDTO.getColumns();

        List<String> skipFields = Arrays.asList("id", "adjustseq", "adjustdatastate", "valid", "remark");
        // Takes the grid column names minus the bookkeeping fields. The hashCode ordering is
        // replaced by the natural sort below, before the comparison.
        List<String> checkColumns = Arrays.stream(columns).filter(column -> !skipFields.contains(column[1])).map(column -> column[1])
                .sorted(Comparator.comparing(String::hashCode)).collect(Collectors.toList());

        DynamicObject analysisModel = bill.getDynamicObject("analysismodel");
        Map<String, DynamicObject[]> columnMap = PAAnalysisModelHelper.queryDimensionAndMeasureById(analysisModel.get("id"));
        // Dimension numbers are lower-cased; only measures of the ordinary type are taken, with
        // their number as stored.
        List<String> dimFields = Arrays.stream(columnMap.get("dimensionmapentry")).map(dim -> dim.getString("number").toLowerCase(Locale.ENGLISH)).collect(Collectors.toList());
        List<String> meaFields = Arrays.stream(columnMap.get("measuremapentry")).filter(mea -> MeasureTypeEnum.ORDINARY == MeasureTypeEnum.getEnum(mea.getString("measuretype"))).map(mea -> mea.getString("number")).collect(Collectors.toList());
        dimFields.addAll(meaFields);

        Collections.sort(checkColumns);
        Collections.sort(dimFields);
        logger.info(String.format("DataAdjustUtils:checkAdjustJsonDataRight>>>billno:%s\n" +
                "checkColumns:%s\ndimFields:%s", bill.getString("billno"), checkColumns.toString(), dimFields.toString()));

        // The two sorted lists must match element by element, so a missing, extra or duplicated
        // column makes the bill wrong. For example, columns [amount, org] pass against model
        // fields [org, amount].
        return dimFields.equals(checkColumns);
    }

    /**
     * 获取调整后实体的组织维度的dimNumber
     */
    public static String getAdjustAfterOrgDimNumber(DynamicObject analysisModel) {
        // Field key of the organization dimension in the after-adjustment entry, built with the _p
        // suffix. A blank organization dimension gives an empty string.
        String accountDimNum = PAAnalysisModelHelper.getOrgDimNum(analysisModel);
        if (StringUtils.isBlank(accountDimNum)) {
            return "";
        }
        return GenerateDynamicEntryDTO.convertToFieldKey(accountDimNum, null, "_p");
    }

    /**
     * 获取调整前实体的组织维度的dimNumber
     */
    public static String getAdjustBeforeOrgDimNumber(DynamicObject analysisModel) {
        // Same as the after-entry version, but with the _b suffix used by the before-adjustment
        // entry.
        String accountDimNum = PAAnalysisModelHelper.getOrgDimNum(analysisModel);
        if (StringUtils.isBlank(accountDimNum)) {
            return "";
        }
        return GenerateDynamicEntryDTO.convertToFieldKey(accountDimNum, null, "_b");
    }

    /**
     * 根据分录的标识获取组织的集合。如果一个分录有多个子表数据，那么就有多个组织
     *
     * @param fieldDatas 查询到子分录的集合
     * @return 分录和组织集合的映射关系
     */
    private static Map<Long, Set<String>> getOrgSetGroupByEntryId(DynamicObjectCollection fieldDatas) {
        // Groups organization values by entry id, so an entry with field rows "101" and "102" maps
        // to {"101", "102"}.
        Map<Long, Set<String>> tmp = new HashMap<>(fieldDatas.size());
        for (DynamicObject fieldData : fieldDatas) {
            long entryId = fieldData.getLong("entryid");
            String orgIdStr = fieldData.getString("fieldvalue");

            Set<String> orgSetStr = tmp.get(entryId);
            if (orgSetStr == null) {
                orgSetStr = new HashSet<>(fieldDatas.size() / 2);
            }
            orgSetStr.add(orgIdStr);
            tmp.put(entryId, orgSetStr);
        }
        return tmp;
    }

    /**
     * 根据调整前后组织的差异重新设置调整单的接收组织
     */
    public static void setReceiveOrg(Object pk) {

        // The bill must exist. Its model id is read first to find the organization field keys of
        // both entries.
        DynamicObject adjustBill = QueryServiceHelper.queryOne("pa_dataadjust",
                "analysismodel",
                new QFilter[]{new QFilter("id", "=", pk)});
        long analysismodelPk = adjustBill.getLong("analysismodel");
        DynamicObject analysisModel = BusinessDataServiceHelper.
                loadSingle(analysismodelPk, MetadataServiceHelper.getDataEntityType("pa_analysismodel"));
        QFilter pkQFilter = new QFilter("billid", "=", pk);
        String fields = String.join(",", "entryid", "fieldvalue");
        DynamicObjectCollection adjustBeforeFieldDatas = QueryServiceHelper
                .query("pa_dataadjust_before", fields,
                        new QFilter[]{pkQFilter,
                                new QFilter("fieldkey", "=",
                                        getAdjustBeforeOrgDimNumber(analysisModel))});
        Map<Long, Set<String>> borgSet = getOrgSetGroupByEntryId(adjustBeforeFieldDatas);

        DynamicObjectCollection adjustAfterFieldDatas = QueryServiceHelper
                .query("pa_dataadjust_after", fields,
                        new QFilter[]{pkQFilter,
                                new QFilter("fieldkey", "=",
                                        getAdjustAfterOrgDimNumber(analysisModel))});
        Map<Long, Set<String>> aorgSet = getOrgSetGroupByEntryId(adjustAfterFieldDatas);

        // Collects the organizations of entries whose after-set differs from the before-set and
        // turns them into distinct ids; each value must parse as a long.
        Object[] objects = getResultSet(borgSet, aorgSet)
                .stream().map(Long::parseLong).distinct().toArray();

        DynamicObject dataadjustBill =
                BusinessDataServiceHelper.loadSingle(pk, "pa_dataadjust");
        DynamicObjectCollection receiveOrg = dataadjustBill.getDynamicObjectCollection("receiveorg");

        // If the bill has no receiveorg collection, nothing is changed or saved.
        if (receiveOrg == null) {
            return;
        }
        // The existing receiving organizations are cleared. When there are no organization ids,
        // the cleared collection is saved and the bill ends up without receiving organizations.
        receiveOrg.clear();
        if (objects.length != 0) {
            DynamicObjectCollection collection = new DynamicObjectCollection();
            // Each loaded organization gets a new row of the receiveorg type whose fbasedataid
            // points at it, and the new collection replaces the old one.
            DynamicObject[] bos_orgs = BusinessDataServiceHelper.load(objects,
                    MetadataServiceHelper.getDataEntityType("bos_org"));
            for (DynamicObject bos_org : bos_orgs) {
                DynamicObject tmpDynObj =
                        new DynamicObject(receiveOrg.getDynamicObjectType());
                tmpDynObj.set("fbasedataid", bos_org);
                collection.add(tmpDynObj);
            }
            dataadjustBill.set("receiveorg", collection);
        } else {
            dataadjustBill.set("receiveorg", receiveOrg);
        }

        // The bill is saved in both branches.
        SaveServiceHelper.save(new DynamicObject[]{dataadjustBill});
    }

    /**
     * 汇总调整前后组织集合不一致的分录的调整后组织
     */
    private static Set<String> getResultSet(Map<Long, Set<String>> borgSet,
                                            Map<Long, Set<String>> aorgSet) {
        // Only entries present in the after map are examined. Each one contributes its after-set
        // when that set differs from its before-set.
        Set<String> resultSet = new HashSet<>(borgSet.size() + aorgSet.size());
        for (Map.Entry<Long, Set<String>> aorgEntrySet : aorgSet.entrySet()) {
            Long entryId = aorgEntrySet.getKey();
            Set<String> aorgPks = aorgEntrySet.getValue();
            Set<String> borgPks = borgSet.get(entryId);
            resultSet.addAll(getResultSet(borgPks, aorgPks));
        }
        return resultSet;
    }

    /**
     * When an entry has no before-set, the after-set itself is returned, and equal sets contribute
     * nothing. For differing sets, the loop removes only elements absent from set2, which the copy
     * never holds, so the result equals set2: before {101} and after {101, 102} give {101, 102}.
     */
    private static Set<String> getResultSet(Set<String> set1, Set<String> set2) {
        if (set1 == null) {
            return set2;
        }
        Set<String> resultSet = new HashSet<>(set2);
        if (set1.equals(set2)) {
            return new HashSet<>(0);
        } else {
            for (String element : set1) {
                if (!set2.contains(element)) {
                    resultSet.remove(element);
                }
            }
        }
        return resultSet;
    }
}
