package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.model.impl.PADimensionModel;

public class PABusinessRuleExportAndImportListPlugin extends AbstractListPlugin implements UploadListener {

    /**
     * 数据校验异常
     */
    private static class ValidateException extends KDBizException {

        private static final long serialVersionUID = 6116024770916341768L;

        public ValidateException(String message) {
            super(message);
        }
    }

    /**
     * 临时的分摊规则实体，用来替代分摊规则
     */
    private static class ExtendShareRuleDynamicObject extends ExtendDynamicObject {

        //步骤执行顺序
        private int stepIndex;
        /**
         * Step name used in every validation message together with stepIndex.
         */
        private String name;
        //发送方
        private String[][] sendEntryEntity;
        //接收方
        private String[][] receiveEntryEntity;
        //记录明细集合
        private String[][] saveSubFlexData;
        //记录明细限定标识组合
        private String[][] saveSubLimit;
        //记录明细分摊标识
        private String[][] flagEntryEntity;

        @Override
        void numberConvertId(Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {
            //发送方NUMBER转id
            sendAndReceiveNumberConvertId(sendEntryEntity, baseDataItemMap, true);
            //接收方NUMBER转id
            sendAndReceiveNumberConvertId(receiveEntryEntity, baseDataItemMap, false);
            //记录明细集合
            detailsAndLimitNumberConvertId(saveSubFlexData, baseDataItemMap, dimensionMap, true);
            //记录明细限定标识组合
            detailsAndLimitNumberConvertId(saveSubLimit, baseDataItemMap, dimensionMap, false);

            //记录明细分摊标识
            flagNumberConvertId(flagEntryEntity, baseDataItemMap, dimensionMap);
        }

        /**
         * 执行记录明细和接收方限定组合的NUMBER转ID
         * 1、获取每一行分录的接收方/记录详情的状态字段
         * 2、把JSON字符串的转化为对象
         * 3、获取每一个维度Number，然后再去基础资料缓存集合获取对应的Id
         * 4、如果找不到对应的维度，则抛出异常
         * 5、遍历完Map对象后，再把值转换为JSON字符串
         *
         * @param entryData       分录数据
         * @param baseDataItemMap 基础资料缓存集合
         * @param dimensionMap    维度缓存集合
         * @param isDetails       是否为记录明细，是：记录明细  否：记录接收方限定组合
         */
        private void detailsAndLimitNumberConvertId(String[][] entryData, Map<String, BaseDataItem> baseDataItemMap,
                                                    Map<String, DynamicObject> dimensionMap, boolean isDetails) {
            // A step without this entry list has nothing to convert.
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                String jsonStr = entryData[i][1];
                Map<String, Object> numberMapType = JSON.parseObject(jsonStr, new TypeReference<Map<String, Object>>() {
                });
                Map<String, Object> idMapType = new HashMap<>(16);
                for (Map.Entry<String, Object> entry : numberMapType.entrySet()) {
                    //key的格式为: 维度编号_后缀
                    String dimensionNumber = entry.getKey().substring(0, entry.getKey().lastIndexOf("_"));
                    Object value = entry.getValue();
                    // The original value is copied first, so keys that are skipped later (share
                    // rate, non-convertible types, no cache, null value) are passed on unchanged.
                    idMapType.put(entry.getKey(), value);
                    // Share-rate entries are not dimensions and have no lookup, so they keep their
                    // value.
                    if ("sharerate".equals(dimensionNumber)) {
                        continue;
                    }
                    DynamicObject dim = dimensionMap.get(dimensionNumber);
                    if (dim == null) {
                        String error = isDetails ? ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方详情第%3$s行找不到编号为%4$s的维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_37", "fi-pa-formplugin", new Object[0]) :
                                ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方限定组合第%3$s行找不到编号为%4$s的维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_38", "fi-pa-formplugin", new Object[0]);
                        // Rows are reported 1-based, so i + 1.
                        throw new ValidateException(String.format(error, stepIndex, name, i + 1, dimensionNumber));
                    }
                    //维度类型
                    DimensionTypeEnum dataType = DimensionTypeEnum.getCode(dim.getString("dimensiontype"));
                    //基础资料维度、期间维度、辅助资料维度从基础资料缓存集合获取Id
                    //其他类型不进行NUMBER转ID
                    String entityNumber = null;
                    switch (dataType) {
                        case DATABASE:
                        case PERIOD:
                            // For base-data and period dimensions, the source object's id serves
                            // as the cache key.
                            entityNumber = dim.getDynamicObject("dimensionsource").getString("id");
                            break;
                        case ASSISTANTDATA:
                            // Assistant-data dimensions all share one fixed cache entity.
                            entityNumber = "bos_assistantdata_detail";
                            break;
                        default:
                            break;
                    }
                    // A null entity number means a dimension type that is not converted.
                    if (StringUtils.isNotEmpty(entityNumber)) {
                        BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                        if (baseDataItem == null || value == null) {
                            continue;
                        }
                        // An unmatched number becomes null in the output map. This path does not
                        // throw, unlike the send/receive and flag conversions.
                        Object id = baseDataItem.numberToIdMap.get(String.valueOf(value));
                        idMapType.put(entry.getKey(), id);
                    }
                }
                // Column 1 is replaced in place. Output key order follows the HashMap, not the
                // input.
                entryData[i][1] = JSON.toJSONString(idMapType);
            }
        }

        /**
         * 执行发送方和接收方的NUMBER转ID
         * 1、维度值映射字段不为空时，把JSON字符串转对象，再把每一个维度number到基础资料缓存集合中获取对应的ID值，
         * 遍历结束后再把集合转换为JSON字符串
         * 2、否则把NUMBER对应的ID，拼接为字符串，并用","号分隔
         * 3、找不到基础资料或对应的ID时抛出异常
         *
         * @param entryData       分录数据
         * @param baseDataItemMap 基础资料缓存集合
         * @param isSend          是否为发送方，是：发送方  否：接收方
         */
        private void sendAndReceiveNumberConvertId(String[][] entryData, Map<String, BaseDataItem> baseDataItemMap, boolean isSend) {
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                //获取基础资料实体编号，用来获取对应维度number的ID
                String key = entryData[i][5];
                if (StringUtils.isNotEmpty(key)) {
                    BaseDataItem baseDataItem = baseDataItemMap.get(key);
                    if (baseDataItem == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("业务规则：分摊规则%1$s赋值到发送方或接收方第%2$d行，维度值找不到对应的基础资料。", "PABusinessRuleExportAndImportListPlugin_26", "fi-pa-formplugin", new Object[0]),
                                name, i + 1));
                    }
                    // The value-mapping JSON in column 4 takes precedence over the comma list in
                    // column 3. Only one of them is converted per row.
                    if (StringUtils.isNotEmpty(entryData[i][4])) {
                        Map<String, String> numberMap = JSON.parseObject(entryData[i][4], new TypeReference<Map<String, String>>() {
                        });
                        Map<String, String> idMap = new HashMap<>(numberMap.size());
                        // The lambda needs an effectively final copy of the row index for the
                        // error message.
                        int finalI = i;
                        numberMap.forEach((k, v) -> {
                            Object id = baseDataItem.numberToIdMap.get(k);
                            if (id == null) {
                                String error = isSend ? ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：发送方第%3$s行找不到编号为%4$s的维度值。", "PABusinessRuleExportAndImportListPlugin_29", "fi-pa-formplugin", new Object[0]) :
                                        ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方条件第%3$s行找不到编号为%4$s的维度值。", "PABusinessRuleExportAndImportListPlugin_27", "fi-pa-formplugin", new Object[0]);
                                throw new ValidateException(String.format(error, stepIndex, name, finalI + 1, k));
                            }
                            // Keys change from number to id and the mapped values are kept. Two
                            // numbers resolving to the same id would collapse into one entry.
                            idMap.put(String.valueOf(id), v);
                        });
                        // Column 4 is overwritten only after every key has resolved. A throw
                        // inside forEach leaves the row untouched and aborts the whole conversion.
                        entryData[i][4] = JSON.toJSONString(idMap);
                    } else if (StringUtils.isNotEmpty(entryData[i][3])) {
                        // Empty items are skipped, so "A,,B" with A→1 and B→2 becomes "1,2".
                        String[] numbers = entryData[i][3].split(",");
                        List<String> idList = new ArrayList<>(numbers.length);
                        for (String number : numbers) {
                            if (StringUtils.isNotEmpty(number)) {
                                Object id = baseDataItem.numberToIdMap.get(number);
                                if (id == null) {
                                    String error = isSend ? ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：发送方第%3$s行找不到编号为%4$s的维度值。", "PABusinessRuleExportAndImportListPlugin_29", "fi-pa-formplugin", new Object[0]) :
                                            ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方条件第%3$s行找不到编号为%4$s的维度值。", "PABusinessRuleExportAndImportListPlugin_27", "fi-pa-formplugin", new Object[0]);
                                    error = String.format(error, stepIndex, name, i + 1, number);
                                    throw new ValidateException(error);
                                }
                                idList.add(String.valueOf(id));
                            }
                        }
                        entryData[i][3] = String.join(",", idList);
                    }
                }
            }
        }

        /**
         * 分摊标识：执行NUMBER转ID的操作
         * 1、查找分录的分摊标识设置字段，如果找不到目标维度的话，抛出异常
         * 2、如果目标维度的维度类型为基础资料维度，则获取记录分摊标识值到对应的基础资料缓存集合中获取对应的ID值
         * 3、基础资料维度number转ID之后，回显到记录分摊标识值字段中
         *
         * @param entryData       分录数据
         * @param baseDataItemMap 基础资料缓存集合
         * @param dimensionMap    维度缓存集合
         */
        private void flagNumberConvertId(String[][] entryData, Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                String value = entryData[i][3];
                if (StringUtils.isNotEmpty(value)) {
                    String targetDimNumber = entryData[i][0];
                    DynamicObject targetDimDy = dimensionMap.get(targetDimNumber);
                    if (targetDimDy == null) {
                        throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行找不到编号为%4$s的维度，请检查记录分摊标识维度。",
                                "PABusinessRuleExportAndImportListPlugin_56", "fi-pa-formplugin", new Object[0]), stepIndex, name, i + 1, targetDimNumber));
                    }
                    // Column 0 is the target dimension number, and column 3 is the flag value.
                    DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(targetDimDy.getString("dimensiontype"));
                    //非基础资料类型维度，无需NUMBER转ID，保持原值
                    if (DimensionTypeEnum.isDataBaseType(dimType)) {
                        String entityNumber = achieveBaseEntity(targetDimDy);
                        BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                        if (baseDataItem == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$d行，记录分摊标识维度编号为%4$s找不到对应的基础资料。",
                                    "PABusinessRuleExportAndImportListPlugin_62", "fi-pa-formplugin", new Object[0]),
                                    stepIndex, name, i + 1, targetDimNumber));
                        }
                        Object id = baseDataItem.numberToIdMap.get(value);
                        // A constant number missing from the base data stops the import.
                        if (id == null) {
                            throw new ValidateException(String.format(ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：分摊标识设置第%3$s行找不到编号为%4$s的常量。",
                                    "PABusinessRuleExportAndImportListPlugin_61", "fi-pa-formplugin", new Object[0]),
                                    stepIndex, name, i + 1, value));
                        }
                        // The id is written back as text in the same column that held the number.
                        entryData[i][3] = String.valueOf(id);
                    }
                }
            }
        }

        /**
         * 执行记录明细和接收方限定组合的ID转NUMBER
         */
        private void detailsAndLimitIdConvertNumber(String[][] entryData, Map<String, BaseDataItem> baseDataItemMap,
                                                    Map<String, DynamicObject> dimensionMap, boolean isDetails) {
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                String jsonStr = entryData[i][1];
                Map<String, Object> mapType = JSON.parseObject(jsonStr, new TypeReference<Map<String, Object>>() {
                });
                Map<String, Object> numberMapType = new HashMap<>(16);
                for (Map.Entry<String, Object> entry : mapType.entrySet()) {
                    //key的格式为: 维度编号_后缀
                    String dimensionNumber = entry.getKey().substring(0, entry.getKey().lastIndexOf("_"));
                    Object value = entry.getValue();
                    numberMapType.put(entry.getKey(), value);
                    if ("sharerate".equals(dimensionNumber)) {
                        continue;
                    }
                    DynamicObject dim = dimensionMap.get(dimensionNumber);
                    if (dim == null) {
                        String error = isDetails ? ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方详情第%3$s行找不到编号为%4$s的维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_37", "fi-pa-formplugin", new Object[0]) :
                                ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方限定组合第%3$s行找不到编号为%4$s的维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_38", "fi-pa-formplugin", new Object[0]);
                        throw new ValidateException(String.format(error, stepIndex, name, i + 1, dimensionNumber));
                    }
                    //维度类型
                    DimensionTypeEnum dataType = DimensionTypeEnum.getCode(dim.getString("dimensiontype"));
                    //基础资料维度、期间维度、辅助资料维度从基础资料缓存集合获取编号
                    //其他类型不进行ID转NUMBER
                    String entityNumber = null;
                    switch (dataType) {
                        case DATABASE:
                        case PERIOD:
                            entityNumber = dim.getDynamicObject("dimensionsource").getString("id");
                            break;
                        case ASSISTANTDATA:
                            entityNumber = "bos_assistantdata_detail";
                            break;
                        default:
                            break;
                    }
                    if (StringUtils.isNotEmpty(entityNumber)) {
                        BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                        if (baseDataItem == null || value == null) {
                            continue;
                        }
                        // Ids are looked up with the value exactly as parsed from JSON.
                        String number = baseDataItem.idToNumberMap.get(value);
                        numberMapType.put(entry.getKey(), number);
                    }
                }
                entryData[i][1] = JSON.toJSONString(numberMapType);
            }
        }

        /**
         * 执行发送方和接收方的ID转NUMBER
         */
        private void sendAndReceiveIdConvertNumber(String[][] entryData, Map<String, BaseDataItem> baseDataItemMap) {
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                //获取基础资料实体编号，用来获取对应维度ID的number
                String key = entryData[i][5];
                if (StringUtils.isNotEmpty(key)) {
                    BaseDataItem baseDataItem = baseDataItemMap.get(key);
                    // On the id-to-number path, a missing cache item skips the row instead of
                    // throwing as the number-to-id path does.
                    if (baseDataItem == null) {
                        continue;
                    }
                    boolean isString = PADimensionModel.isStringPrimaryKeyType(key);
                    if (StringUtils.isNotEmpty(entryData[i][4])) {
                        Map<String, String> idMap = JSON.parseObject(entryData[i][4], new TypeReference<Map<String, String>>() {
                        });
                        Map<String, String> numberMap = new HashMap<>(idMap.size());
                        idMap.forEach((k, v) -> {
                            // Cache keys were stored as Long unless the entity has a string
                            // primary key (see processSendAndReceive), so the lookup key must be
                            // converted the same way. Long.valueOf throws on non-numeric text.
                            Object id = isString ? k : Long.valueOf(k);
                            String number = baseDataItem.idToNumberMap.get(id);
                            // An id with no cached number puts a null key into the map.
                            numberMap.put(number, v);
                        });
                        entryData[i][4] = JSON.toJSONString(numberMap);
                    } else if (StringUtils.isNotEmpty(entryData[i][3])) {
                        String[] ids = entryData[i][3].split(",");
                        List<String> numberList = new ArrayList<>(ids.length);
                        for (String id : ids) {
                            if (StringUtils.isNotEmpty(id)) {
                                Object pk = isString ? id : Long.valueOf(id);
                                String number = baseDataItem.idToNumberMap.get(pk);
                                // An unresolved id adds a null to the list, and String.join writes
                                // it as "null".
                                numberList.add(number);
                            }
                        }
                        // Column 3 is rewritten as numbers in the same order as the ids.
                        entryData[i][3] = String.join(",", numberList);
                    }
                }
            }
        }

        /**
         * 分摊标识：执行ID转NUMBER的操作
         */
        private void flagIdConvertNumber(String[][] entryData, Map<String, BaseDataItem> baseDataItemMap, Map<String, DynamicObject> dimensionMap) {
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                String value = entryData[i][3];
                if (StringUtils.isNotEmpty(value)) {
                    String targetDimNumber = entryData[i][0];
                    DynamicObject targetDimDy = dimensionMap.get(targetDimNumber);
                    if (targetDimDy == null) {
                        // Unknown dimensions are skipped here, whereas flagNumberConvertId throws
                        // for them.
                        continue;
                    }
                    String entityNumber = achieveBaseEntity(targetDimDy);
                    if (StringUtils.isNotEmpty(entityNumber)) {
                        BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
                        if (baseDataItem == null) {
                            continue;
                        }
                        boolean isString = PADimensionModel.isStringPrimaryKeyType(entityNumber);
                        // The stored id is parsed to Long unless the entity uses a string key, to
                        // match how the cache was filled.
                        Object id = isString ? value : Long.valueOf(value);
                        String number = baseDataItem.idToNumberMap.get(id);
                        entryData[i][3] = number;
                    }
                }
            }
        }

        /**
         * 第一次遍历发送方或接收方集合
         * 1、找不到目标维度时抛出异常
         * 2、按分录的基础资料实体编号获取或初始化基础资料缓存对象baseDataItem，按编号收集时根据维度生成对应的过滤条件
         * 3、把分录中的每一个值放入基础资料缓存对象，数据格式为{Key:number,Value:null}/{Key:id,Value:null}
         *
         * @param entryData       发送方或接收方数据
         * @param dimensionMap    维度缓存集合
         * @param baseDataItemMap 基础资料缓存集合
         * @param isId            是否为id，是:ID  否:NUMBER，如果为true，key是id,value是number；如果为false，key是number,value是id
         * @param isSend          是否为发送方，是:发送方  否:接收方
         */
        private void processSendAndReceive(String[][] entryData, Map<String, DynamicObject> dimensionMap, Map<String, BaseDataItem> baseDataItemMap, boolean isId, boolean isSend) {
            if (entryData == null) {
                return;
            }
            for (int i = 0; i < entryData.length; i++) {
                //获取基础资料实体编号，用来存放基础资料信息缓存集合
                String key = entryData[i][5];
                //获取目标维度编号，在dimensionMap中找到对应的维度对象，用来获取目标维度类型
                String dimensionNumber = entryData[i][0];
                DynamicObject dimension = dimensionMap.get(dimensionNumber);
                // The dimension is checked before the entity number, so a row with an empty entity
                // column still fails when its dimension is unknown.
                if (dimension == null) {
                    String error = isSend ? ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：发送方第%3$s行找不到编号为%4$s的维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_30", "fi-pa-formplugin", new Object[0]) :
                            ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方条件第%3$s行找不到编号为%4$s的维度，请检查维度配置。", "PABusinessRuleExportAndImportListPlugin_36", "fi-pa-formplugin", new Object[0]);
                    throw new ValidateException(String.format(error, stepIndex, name, i + 1, dimensionNumber));
                }
                if (StringUtils.isNotEmpty(key)) {
                    BaseDataItem baseDataItem = baseDataItemMap.get(key);
                    if (baseDataItem == null) {
                        //初始化过滤器
                        QFilter filter = null;
                        if (!isId) {
                            // The filter narrows the number lookup to what this dimension type
                            // allows.
                            filter = achieveDimensionTypeFilter(dimension);
                        }
                        // One cache item per entity number. Its filter comes from the dimension of
                        // the first row that creates it, and later rows with the same entity reuse
                        // that item. Filters are only built when collecting numbers, not ids.
                        baseDataItem = isId ? new BaseDataItem(new HashMap<>(10)) : new BaseDataItem(new HashMap<>(10), filter);
                        baseDataItemMap.put(key, baseDataItem);
                    }
                    boolean isString = PADimensionModel.isStringPrimaryKeyType(key);
                    if (StringUtils.isNotEmpty(entryData[i][4])) {
                        Map<String, String> map = JSON.parseObject(entryData[i][4], new TypeReference<Map<String, String>>() {
                        });
                        final BaseDataItem finalBaseDataItem = baseDataItem;
                        // Values are stored as null placeholders. Only the set of keys matters
                        // until the cache is filled.
                        map.forEach((k, v) -> {
                            if (isId) {
                                // The key type chosen here (String or Long) is the one every later
                                // idToNumberMap lookup must use. A Long key never matches a String
                                // lookup.
                                finalBaseDataItem.idToNumberMap.put(isString ? k : Long.valueOf(k), null);
                            } else {
                                finalBaseDataItem.numberToIdMap.put(k, null);
                            }
                        });

                    } else if (StringUtils.isNotEmpty(entryData[i][3])) {
                        // Empty items between commas are ignored, the same way the conversions
                        // ignore them.
                        String[] ids = entryData[i][3].split(",");
                        for (String id : ids) {
                            if (StringUtils.isNotEmpty(id)) {
                                if (isId) {
                                    baseDataItem.idToNumberMap.put(isString ? id : Long.valueOf(id), null);
                                } else {
                                    baseDataItem.numberToIdMap.put(id, null);
                                }
                            }
                        }
                    }
                }
            }
        }

    }
}
