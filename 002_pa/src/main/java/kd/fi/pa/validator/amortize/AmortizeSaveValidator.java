/*
 * Runs on save for each amortization bill and applies checks in a fixed order. The source entry
 * must be present, its rows must have organization, period and account values, and no two source
 * row numbers may share identical dimension values. For the CUSTOM type, the target entry must
 * also be present, link each row to a source row, have the same required values, and refer to
 * exactly the set of source row numbers. Most failures end with continue, so later checks only see
 * data that passed the earlier ones. The per-line checks come from AmortizeValidateUtil.
 */
package kd.fi.pa.validator.amortize;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.pa.amortize.AmortizeDataModel;
import kd.fi.pa.enums.AmortizeTypeEnum;

/**
 * 摊销单保存时，校验
 */
public class AmortizeSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject amoBillObj = dataEntity.getDataEntity();
            AmortizeDataModel amortizeModel  = new AmortizeDataModel(amoBillObj);
            // The target entry is read here but used only inside the CUSTOM branch.
            DynamicObjectCollection sourceEntryDyCol = amoBillObj.getDynamicObjectCollection("sourceentry");
            DynamicObjectCollection targetEntryDyCol = amoBillObj.getDynamicObjectCollection("targetentry");

            // 校验 1 待摊数据不能为空
            if (sourceEntryDyCol == null || sourceEntryDyCol.isEmpty()) {
                // A null or empty source entry is reported once and the bill is skipped, because
                // every later check scans or groups these rows.
                String msgTemplate = ResManager.loadKDString( "没有需要摊销的数据。",
                                "AmortizeSaveValidator_0",
                                "fi-pa-opplugin", new Object[0]);
                String msg = String.format(msgTemplate) + "\r\n";
                this.addErrorMessage(dataEntity, msg);
                continue;
            }

            // 校验2 待摊数据中部分维度不能为空
            List<String> validateSourceEntry = AmortizeValidateUtil.validateEmptyMea(amortizeModel, sourceEntryDyCol);
            // Each helper message already carries its row number and is added as its own error.
            // Stopping here keeps duplicate detection away from rows with blank key values.
            if (!validateSourceEntry.isEmpty()) {
                String prefix = ResManager.loadKDString("待摊数据：", "AmortizeSaveValidator_1", "fi-pa-opplugin", new Object[0]);
                for (String msg : validateSourceEntry) {
                    this.addErrorMessage(dataEntity,prefix+msg);
                }
                continue;
            }

            // 校验3 待摊数据不能存在维度完全一致的数据
            Map<String, List<DynamicObject>> sourceEntryMap = sourceEntryDyCol.stream().collect(Collectors.groupingBy(dy -> dy.getString("s_sort")));
            // Only dimensions in this key set are compared, so rows that differ only in other keys
            // still count as duplicates.
            Set<String> meaSet = amortizeModel.getDimListData().keySet();
            List<List<String>> duplicateGroups = AmortizeValidateUtil.findDuplicateSerials(sourceEntryMap,meaSet);
            if(!duplicateGroups.isEmpty()){
                String msgPrefix = ResManager.loadKDString("待摊数据存在维度完全一致的数据行：", "AmortizeSaveValidator_8", "fi-pa-opplugin", new Object[0]);
                StringBuilder sb = new StringBuilder();
                sb.append(msgPrefix).append("\r\n");
                for (List<String> group : duplicateGroups) {
                    String str= String.join(" , ", group);
                    // For example, if rows 1 and 3 carry the same dimension values, the group
                    // ["1","3"] is joined to "1 , 3" and adds one line to a single combined
                    // message.
                    String msgTemplate = String.format(ResManager.loadKDString("第 %1$s 行", "AmortizeSaveValidator_9", "fi-pa-opplugin", new Object[0]), str);
                    sb.append(msgTemplate).append("\r\n");
                }
                this.addErrorMessage(dataEntity, sb.toString());
                continue;
            }

            // Bills of any other type skip checks 4 to 6 and are done.
            String amortizedType = amoBillObj.getString("amortizedtype");
            if (StringUtils.equals(AmortizeTypeEnum.CUSTOM.getCode(),amortizedType)) {
                // 自定义单独校验不能为空
                if (targetEntryDyCol == null || targetEntryDyCol.isEmpty()) {
                    String msgTemplate = ResManager.loadKDString( "摊销数据不允许为空。",
                            "AmortizeSaveValidator_2",
                            "fi-pa-opplugin", new Object[0]);
                    String msg = String.format(msgTemplate) + "\r\n";
                    this.addErrorMessage(dataEntity, msg);
                    continue;
                }

                // 自定义下  校验 4 摊销数据有效性
                String prefix = ResManager.loadKDString("摊销数据：", "AmortizeSaveValidator_3", "fi-pa-opplugin", new Object[0]);
                // Lines are grouped by target row number, and only the first line of each group is
                // read for t_srcsort. This assumes every line of a target row carries the same
                // source row number.
                Map<String, List<DynamicObject>>  tEntryMap =  targetEntryDyCol.stream().collect(Collectors.groupingBy(dy -> dy.getString("t_sort")));
                for (Map.Entry<String, List<DynamicObject>> entry : tEntryMap.entrySet()) {
                    String key = entry.getKey();
                    List<DynamicObject> value = entry.getValue();
                    if (value != null) {
                        Object srcSort = value.get(0).get("t_srcsort");
                        // A t_srcsort that parses to 0 means no source row is linked, while a null
                        // value passes. These errors do not stop the bill, so check 5 still runs.
                        if (srcSort != null && Integer.parseInt(srcSort.toString()) == 0) {
                            String msgTemplate = String.format(ResManager.loadKDString(" 第 %1$s 行的待摊行序号字段值不允许为空。",
                                    "AmortizeSaveValidator_6",
                                    "fi-pa-opplugin", new Object[0]), key);
                            String msg = prefix+String.format(msgTemplate) + "\r\n";
                            this.addErrorMessage(dataEntity, msg);
                        }
                    }
                }

                // 校验 5 摊销数据维度不为空
                List<String> validateTargetEntry = AmortizeValidateUtil.validateEmptyMea(amortizeModel, targetEntryDyCol);
                // Unlike check 4, errors here stop the bill before check 6.
                if(!validateTargetEntry.isEmpty()){
                    for (String msg : validateTargetEntry) {
                        this.addErrorMessage(dataEntity,prefix+msg);
                    }
                    continue;
                }

                // 校验 6 待摊与摊销的行序号应完全匹配
                Map<String, List<DynamicObject>>  targetEntryMap = targetEntryDyCol.stream().collect(Collectors.groupingBy(dy -> dy.getString("t_srcsort")));
                Set<String> setA = sourceEntryMap.keySet();
                Set<String> setB = targetEntryMap.keySet();
                // For example, source rows {1,2,3} and target references {2,3,4} give {1,4},
                // listed in one message in HashSet order, which is not sorted.
                Set<String> symmetricDifference = new HashSet<>();
                symmetricDifference.addAll(setA.stream().filter(e -> !setB.contains(e)).collect(Collectors.toSet()));
                symmetricDifference.addAll(setB.stream().filter(e -> !setA.contains(e)).collect(Collectors.toSet()));
                if (!symmetricDifference.isEmpty()) {
                    String msgTemplate = ResManager.loadKDString( "请确保摊销前后序号完全匹配。以下序号未找到对应数据：",
                            "AmortizeSaveValidator_10",
                            "fi-pa-opplugin", new Object[0]);
                    String msg = String.format(msgTemplate) + "\r\n"+String.join(" , ", symmetricDifference)+"\r\n";
                    this.addErrorMessage(dataEntity, msg);
                }

            }

        }
    }

}
