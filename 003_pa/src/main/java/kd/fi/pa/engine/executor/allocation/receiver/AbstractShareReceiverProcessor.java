/*
 * Turns a rule's receiver entry rows into plain Java lists and maps, and provides the matching
 * logic that keeps or drops receivers against limit rows. The parse methods accept a null
 * collection and return an empty result. The parsed limit rows feed two kinds of check with the
 * same matching rule. One kind tests a map of receiver values and the other tests a DataSet Row. A
 * limit row matches when every one of its dimension values equals the receiver's value for that
 * dimension, compared as strings.
 */
package kd.fi.pa.engine.executor.allocation.receiver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.pa.enums.PADimensionTypeEnum;

public abstract class AbstractShareReceiverProcessor implements IShareReceiverProcessor {

    /**
     * Keeps duplicates and entry order, so a dimension listed twice in the entry appears twice in
     * the result.
     */
    public List<String> parseReceiverDimNums(DynamicObjectCollection receiverEntry) {
        if (receiverEntry == null) {
            return new ArrayList<>(0);
        }
        // Each row must reference a receive dimension; its number is the dimension code used as a
        // key everywhere else.
        return receiverEntry.stream().map(dy -> dy.getDynamicObject("receivedimension").getString("number"))
            .collect(Collectors.toCollection(ArrayList::new));
    }

    // result = {"dim1":[{ object } ]}
    public Map<String, List<Object>> parseReceiver(DynamicObjectCollection receiverEntry) {
        if (receiverEntry == null) {
            return new HashMap<>(0);
        }
        Map<String, List<Object>> receiverMap = new HashMap<>(16);
        for (DynamicObject receiverEntryDy : receiverEntry) {
            DynamicObject dimDy = receiverEntryDy.getDynamicObject("receivedimension");
            String dimNumber = dimDy.getString("number");
            String valueStr = receiverEntryDy.getString("receivedimensiontext_tag");

            String dimType = receiverEntryDy.getString("receivedimtype");
            List<Object> dimValueList = new ArrayList<>(16);
            // For OTHER dimensions the tag text holds one value per line, for example "A\nB" gives
            // [A, B]. For any other type the tag holds a JSON object, and only its keys are kept
            // as the values.
            if (PADimensionTypeEnum.OTHER == PADimensionTypeEnum.getEnum(dimType)) {
                String[] values = valueStr.split("\n");
                Collections.addAll(dimValueList, values);
            } else {
                HashMap<String, Object> map = JSON.parseObject(valueStr, new TypeReference<HashMap<String, Object>>() {
                });
                dimValueList = new ArrayList<>(map.keySet());
            }
            // A later row with the same dimension number replaces the earlier row's value list.
            receiverMap.put(dimNumber, dimValueList);
        }
        return receiverMap;
    }

    // result = [{"dim1":10001,"dim2":10003},{"dim1":10005,"dim2":10002},{}]
    public List<Map<String, Object>> parseReceiverLimit(DynamicObjectCollection receiverLimitEntry) {
        if (receiverLimitEntry == null) {
            return new ArrayList<>(0);
        }
        List<Map<String, Object>> receiverLimitList = new ArrayList<>(16);
        for (DynamicObject dy : receiverLimitEntry) {
            Map<String, Object> receiverLimitMap =
                SerializationUtils.fromJsonString(dy.getString("subvaluelimit_tag"), Map.class);
            // 去掉key中最后一个_及其后缀
            Map<String, Object> dimValueMap = new HashMap<>(16);
            for (Map.Entry<String, Object> entry : receiverLimitMap.entrySet()) {
                // For example, the key "dim1_x" becomes "dim1". Keys that share a prefix collapse
                // into one entry, and the last one iterated wins.
                String dimNum = entry.getKey().substring(0, entry.getKey().lastIndexOf("_"));
                dimValueMap.put(dimNum, entry.getValue());
            }
            receiverLimitList.add(dimValueMap);
        }
        return receiverLimitList;
    }

    // result = [{"dim1":10001,"dim2":10003},{"dim1":10005,"dim2":10002},{}]
    public List<Map<String, Object>> parseReceiverDetail(DynamicObjectCollection receiverDetailEntry) {
        if (receiverDetailEntry == null) {
            return new ArrayList<>(0);
        }
        List<Map<String, Object>> receiverDetailList = new ArrayList<>(receiverDetailEntry.size());
        for (DynamicObject dy : receiverDetailEntry) {
            Map<String, Object> dimValueMap = new HashMap<>(16);
            Map<String, Object> receiverDetailMap =
                (Map<String, Object>)SerializationUtils.fromJsonString(dy.getString("subvalue_tag"), Map.class);
            for (Map.Entry<String, Object> entry : receiverDetailMap.entrySet()) {
                dimValueMap.put(entry.getKey().substring(0, entry.getKey().lastIndexOf("_")), entry.getValue());
            }
            receiverDetailList.add(dimValueMap);
        }
        return receiverDetailList;
    }

    // 判断是否满足包含限制 无限制行则返回false
    public boolean includeReceiverLimit(List<Map<String, Object>> receiverLimitList, Map<String, Object> receiverMap) {
        for (Map<String, Object> dimLimitMap : receiverLimitList) {
            boolean isMatch = true;
            for (Map.Entry<String, Object> dimLimitEntry : dimLimitMap.entrySet()) {
                String dimLimitKey = dimLimitEntry.getKey();
                // Both sides go through String.valueOf, so the number 10001 and the string "10001"
                // compare equal. A dimension the receiver lacks becomes "null" and fails the
                // match.
                String dimLimitValue = String.valueOf(dimLimitEntry.getValue());
                String dimValue = String.valueOf(receiverMap.get(dimLimitKey));
                if (!dimLimitValue.equals(dimValue)) {
                    isMatch = false;
                    break;
                }
            }
            // Any single limit row that matches fully is enough. An empty limit row has no entries
            // to fail, so it matches every receiver.
            if (isMatch) {
                return true;
            }
        }
        return false;
    }

    // 判断是否要排除 无限制行则返回true
    public boolean excludeReceiverLimit(List<Map<String, Object>> receiverLimitList, Map<String, Object> receiverMap) {
        for (Map<String, Object> dimLimitMap : receiverLimitList) {
            // A receiver is dropped as soon as one limit row fully matches it. For example, the
            // limit [{dim1:1}] drops {dim1:1, dim2:5} and keeps {dim1:2}.
            boolean isExclude = true;
            for (Map.Entry<String, Object> dimLimitEntry : dimLimitMap.entrySet()) {
                String dimLimitKey = dimLimitEntry.getKey();
                String dimLimitValue = String.valueOf(dimLimitEntry.getValue());
                String dimValue = String.valueOf(receiverMap.get(dimLimitKey));
                if (!dimLimitValue.equals(dimValue)) {
                    isExclude = false;
                    break;
                }
            }
            if (isExclude) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a DataSet filter that keeps a row only if some limit row matches it, using the same
     * string comparison as includeReceiverLimit. The list is captured by reference, so later
     * changes to it affect the filter.
     */
    protected FilterFunction includeReceiverLimitFunc(List<Map<String, Object>> receiverLimitList) {
        return new FilterFunction() {

            private static final long serialVersionUID = 4235161559052111363L;

            @Override
            public boolean test(Row row) {
                for (Map<String, Object> limitRowMap : receiverLimitList) {
                    boolean isMatch = true;
                    for (Map.Entry<String, Object> limitValueEntry : limitRowMap.entrySet()) {
                        String dimNum = limitValueEntry.getKey();
                        String limitValue = String.valueOf(limitValueEntry.getValue());
                        // Each limit dimension must be a field of the row being filtered, since
                        // the value is read by dimension number.
                        String factorDimValue = String.valueOf(row.get(dimNum));
                        if (!limitValue.equals(factorDimValue)) {
                            isMatch = false;
                            break;
                        }
                    }
                    if (isMatch) {
                        return true;
                    }
                }
                return false;
            }

        };
    }

    /**
     * Builds the row filter form of excludeReceiverLimit. It rejects a row once any limit row
     * matches every one of its dimensions, and it keeps every row when the list is empty.
     */
    protected FilterFunction excludeReceiverLimitFunc(List<Map<String, Object>> receiverLimitList) {
        return new FilterFunction() {

            private static final long serialVersionUID = -1960594133042306609L;

            @Override
            public boolean test(Row row) {
                for (Map<String, Object> limitRowMap : receiverLimitList) {
                    boolean isExclude = true;
                    for (Map.Entry<String, Object> limitValueEntry : limitRowMap.entrySet()) {
                        String dimNum = limitValueEntry.getKey();
                        String limitValue = String.valueOf(limitValueEntry.getValue());
                        String factorDimValue = String.valueOf(row.get(dimNum));
                        if (!limitValue.equals(factorDimValue)) {
                            isExclude = false;
                            break;
                        }
                    }
                    if (isExclude) {
                        return false;
                    }
                }
                return true;
            }

        };
    }
}
