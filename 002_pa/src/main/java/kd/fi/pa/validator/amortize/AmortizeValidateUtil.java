/*
 * Static helpers shared by the save and submit validators. validateEmptyMea scans the lines of
 * either a source or a target entry and collects one message for each line whose key is the
 * model's organization, period or account number and whose value is blank or "0".
 * findDuplicateSerials takes lines grouped by row number, builds each row's list of dimension
 * values, and returns the groups of row numbers that share an identical list.
 */
package kd.fi.pa.validator.amortize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.pa.amortize.AmortizeDataModel;

/**
 * 摊销校验工具类
 */
public class AmortizeValidateUtil {

    /**
     * 校验组织、期间、科目维度的值不能为空
     */
    public static List<String> validateEmptyMea(AmortizeDataModel amortizeDataModel, DynamicObjectCollection entryDyCol) {
        List<String> errorMsgs = new ArrayList<>(8);
        String orgNumber = amortizeDataModel.getOrgNumber();
        String periodNumber = amortizeDataModel.getPeriodNumber();
        String accountNumber = amortizeDataModel.getAccountNumber();
        // Properties are looked up by name on the collection's type. Target entries have t_ fields
        // and source entries have s_ fields, so one method serves both.
        DynamicObjectType objectType = entryDyCol.getDynamicObjectType();
        for (DynamicObject obj : entryDyCol) {
            DynamicProperty property = objectType.getProperty("t_key");
            if (property == null) {
                property = objectType.getProperty("s_key");
            }
            DynamicProperty property1 = objectType.getProperty("t_value");
            if (property1 == null) {
                property1 = objectType.getProperty("s_value");
            }
            DynamicProperty property2 = objectType.getProperty("t_sort");
            if (property2 == null) {
                property2 = objectType.getProperty("s_sort");
            }
            // If the type has no key or no value property, every line is skipped and the list
            // comes back empty.
            if (property != null && property1 != null) {
                // The casts require the key and row-number properties to hold strings.
                String  fieldKey = (String) property.getValue(obj);
                Object  fieldValue = property1.getValue(obj);
                String  sort = (String) property2.getValue(obj);
                // Keys match without regard to case, and a value counts as empty when blank or
                // equal to the String "0". For example, key ORG with value "0" on row 5 yields the
                // organization message for row 5. The three ifs are independent, so one line can
                // add more than one message.
                if(orgNumber.equalsIgnoreCase(fieldKey) && (StringUtils.isBlank(fieldValue) || "0".equals(fieldValue))){
                    String msgTemplate = String.format(ResManager.loadKDString(" 第 %1$s 行的组织字段值不允许为空。",
                            "AmortizeValidateUtil_0",
                            "fi-pa-opplugin", new Object[0]), sort);
                    String msg = String.format(msgTemplate) + "\r\n";
                    errorMsgs.add(msg);
                }
                if(periodNumber.equalsIgnoreCase(fieldKey) && (StringUtils.isBlank(fieldValue) || "0".equals(fieldValue))){
                    String msgTemplate = String.format(ResManager.loadKDString(" 第 %1$s 行的期间字段值不允许为空。",
                            "AmortizeValidateUtil_1",
                            "fi-pa-opplugin", new Object[0]), sort);
                    String msg = String.format(msgTemplate) + "\r\n";
                    errorMsgs.add(msg);
                }
                if(accountNumber.equalsIgnoreCase(fieldKey) && (StringUtils.isBlank(fieldValue) || "0".equals(fieldValue))){
                    String msgTemplate = String.format(ResManager.loadKDString(" 第 %1$s 行的科目字段值不允许为空。",
                            "AmortizeValidateUtil_2",
                            "fi-pa-opplugin", new Object[0]), sort);
                    String msg = String.format(msgTemplate) + "\r\n";
                    errorMsgs.add(msg);
                }
            }
        }

        return errorMsgs;
    }

    /**
     * 按维度值对行序号分组，返回维度值完全相同的行序号组
     */
    public static  List<List<String>> findDuplicateSerials(Map<String, List<DynamicObject>> sourceEntryMap, Set<String> dimNumberSet) {
        // The map keys are value lists, so two rows match only if their lists are equal element by
        // element, in the same order.
        Map<List<String>, List<String>> rowMap = new HashMap<>();
        for (Map.Entry<String, List<DynamicObject>> entry : sourceEntryMap.entrySet()) {
            // Values follow the order of lines within each row, and only keys in dimNumberSet
            // count. A null s_value becomes "", so null and empty compare as equal. For example,
            // rows "1" and "3" that both give [ORG1, P1] land in the same bucket.
            List<String> values = entry.getValue().stream().filter(d -> dimNumberSet.contains(d.get("s_key").toString()))
                    .map(d -> d.get("s_value") == null ? "" : d.get("s_value").toString())
                    .collect(Collectors.toList());
            rowMap.computeIfAbsent(values, k -> new ArrayList<>()).add(entry.getKey());
        }
        List<List<String>> duplicates = new ArrayList<>();
        for (List<String> serials : rowMap.values()) {
            // Row numbers whose value list is unique form one-element buckets and are dropped.
            // Group order follows HashMap iteration.
            if (serials.size() > 1) {
                duplicates.add(serials);
            }
        }
        return duplicates;
    }
}
