/*
 * Runs on submit with the same checks 1 to 6 as the save validator. It then adds check 7, which
 * compares the number of periods from getAfterPeriods with getAmortizedPeriodCount, and check 8,
 * the period-open check of the execution validator. Checks 7 and 8 apply to every amortization
 * type. They are reached only when no earlier check ended the bill with continue. Failures in
 * checks 4, 6 and 7 do not stop the bill, so one submit can report several problems.
 */
package kd.fi.pa.validator.amortize;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.pa.amortize.AmortizeDataModel;
import kd.fi.pa.enums.AmortizeTypeEnum;
import kd.fi.pa.servicehelper.PeriodServiceHelper;

/**
 * 摊销单提交时，校验
 */
public class AmortizeSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject amoBillObj = dataEntity.getDataEntity();
            AmortizeDataModel amortizeModel  = new AmortizeDataModel(amoBillObj);
            DynamicObjectCollection sourceEntryDyCol = amoBillObj.getDynamicObjectCollection("sourceentry");
            DynamicObjectCollection targetEntryDyCol = amoBillObj.getDynamicObjectCollection("targetentry");

            // 校验1 待摊数据不能为空
            if (sourceEntryDyCol == null || sourceEntryDyCol.isEmpty()) {
                String msgTemplate = ResManager.loadKDString( "没有需要摊销的数据。",
                                "AmortizeSubmitValidator_0",
                                "fi-pa-opplugin", new Object[0]);
                String msg = String.format(msgTemplate) + "\r\n";
                this.addErrorMessage(dataEntity, msg);
                continue;
            }

            // 校验2 待摊数据中部分维度不能为空
            List<String> validateSourceEntry = AmortizeValidateUtil.validateEmptyMea(amortizeModel, sourceEntryDyCol);
            // Each message names its row and gets the source prefix. The bill stops so that
            // duplicate grouping does not run on incomplete rows.
            if (!validateSourceEntry.isEmpty()) {
                 String prefix = ResManager.loadKDString("待摊数据：", "AmortizeSubmitValidator_1", "fi-pa-opplugin", new Object[0]);
                for (String msg : validateSourceEntry) {
                    this.addErrorMessage(dataEntity,prefix+msg);
                }
                continue;
            }

            // 校验3 待摊数据不能存在维度完全一致的数据
            Map<String, List<DynamicObject>> sourceEntryMap = sourceEntryDyCol.stream().collect(Collectors.groupingBy(dy -> dy.getString("s_sort")));
            Set<String> meaSet = amortizeModel.getDimListData().keySet();
            // The comparison covers only the dimension numbers from getDimListData. For example,
            // rows 2 and 5 with equal values give the group ["2","5"], reported as "2 , 5".
            List<List<String>> duplicateGroups = AmortizeValidateUtil.findDuplicateSerials(sourceEntryMap,meaSet);
            if(!duplicateGroups.isEmpty()){
                String msgPrefix = ResManager.loadKDString("待摊数据存在维度完全一致的数据行：", "AmortizeSubmitValidator_2", "fi-pa-opplugin", new Object[0]);
                StringBuilder sb = new StringBuilder();
                sb.append(msgPrefix).append("\r\n");
                for (List<String> group : duplicateGroups) {
                    String str= String.join(" , ", group);
                    String msgTemplate = String.format(ResManager.loadKDString("第 %1$s 行", "AmortizeSubmitValidator_3", "fi-pa-opplugin", new Object[0]), str);
                    sb.append(msgTemplate).append("\r\n");
                }
                this.addErrorMessage(dataEntity, sb.toString());
                continue;
            }

            String amortizedType = amoBillObj.getString("amortizedtype");
            // Only the CUSTOM type checks the target entry. Other types go straight to check 7.
            if (StringUtils.equals(AmortizeTypeEnum.CUSTOM.getCode(),amortizedType)) {
                 // 自定义单独校验不能为空
                if (targetEntryDyCol.isEmpty()) {
                    String msgTemplate = ResManager.loadKDString( "摊销数据不允许为空。",
                            "AmortizeSubmitValidator_4",
                            "fi-pa-opplugin", new Object[0]);
                    String msg = String.format(msgTemplate) + "\r\n";
                    this.addErrorMessage(dataEntity, msg);
                    continue;
                }

                // 自定义下  校验 4 摊销数据有效性
                String prefix = ResManager.loadKDString("摊销数据：", "AmortizeSubmitValidator_5", "fi-pa-opplugin", new Object[0]);
                // Only the first line of each t_sort group is read for t_srcsort, so all lines of
                // one target row are assumed to share it.
                Map<String, List<DynamicObject>>  tEntryMap =  targetEntryDyCol.stream().collect(Collectors.groupingBy(dy -> dy.getString("t_sort")));
                for (Map.Entry<String, List<DynamicObject>> entry : tEntryMap.entrySet()) {
                    String key = entry.getKey();
                    List<DynamicObject> value = entry.getValue();
                    if (value != null) {
                        Object srcSort = value.get(0).get("t_srcsort");
                        // A value of 0 means the target row has no source row. A null value
                        // passes. The loop reports every such row and lets check 5 run.
                        if (srcSort != null && Integer.parseInt(srcSort.toString()) == 0) {
                            String msgTemplate = String.format(ResManager.loadKDString(" 第 %1$s 行的待摊行序号字段值不允许为空。",
                                    "AmortizeSubmitValidator_6",
                                    "fi-pa-opplugin", new Object[0]), key);
                            String msg = prefix+String.format(msgTemplate) + "\r\n";
                            this.addErrorMessage(dataEntity, msg);
                        }
                    }
                }

                // 校验 5 摊销数据维度不为空
                List<String> validateTargetEntry = AmortizeValidateUtil.validateEmptyMea(amortizeModel, targetEntryDyCol);
                // Blank organization, period or account values on target lines stop the bill, so
                // checks 6 to 8 do not run.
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
                Set<String> symmetricDifference = new HashSet<>();
                symmetricDifference.addAll(setA.stream().filter(e -> !setB.contains(e)).collect(Collectors.toSet()));
                // The set holds numbers found on only one side. For example, {1,2} against {2,5}
                // yields {1,5}. A mismatch adds an error, but checks 7 and 8 still run.
                symmetricDifference.addAll(setB.stream().filter(e -> !setA.contains(e)).collect(Collectors.toSet()));
                if (!symmetricDifference.isEmpty()) {
                    String msgTemplate = ResManager.loadKDString( "请确保摊销前后序号完全匹配。以下序号未找到对应数据：",
                            "AmortizeSubmitValidator_7",
                            "fi-pa-opplugin", new Object[0]);
                    String msg = String.format(msgTemplate) + "\r\n"+String.join(" , ", symmetricDifference);
                    this.addErrorMessage(dataEntity, msg);
                }

            }

            // 提交时的校验  7 根据摊销设置创建的期间的数量是否与摊销期间数相等
            List<DynamicObject> periods = amortizeModel.getAfterPeriods();
            // Any count mismatch adds the error. For example, 10 periods returned against an
            // amortized period count of 12. Check 8 still runs afterward.
            if (periods.size()!=amortizeModel.getAmortizedPeriodCount()) {
                String msgTemplate = ResManager.loadKDString( "摊销数据涉及还未创建的期间, 请先进行创建再提交。",
                        "AmortizeSubmitValidator_8",
                        "fi-pa-opplugin", new Object[0]);
                String msg = String.format(msgTemplate) + "\r\n";
                this.addErrorMessage(dataEntity, msg);
            }

            // 校验 8 期间都已打开
            List<Tuple<Long, Long>> orgPeriodTupleList;
            // The amortizedType value read before the CUSTOM branch chooses the pair source again,
            // as in the execution validator.
            if (StringUtils.equals(AmortizeTypeEnum.CUSTOM.getCode(),amortizedType)) {
                orgPeriodTupleList = amortizeModel.getOrgPeriodByCustom();
            }else {
                orgPeriodTupleList = amortizeModel.getOrgPeriodByRatio();
            }
            // With no pairs, the open-period check is skipped. A false result from the helper adds
            // the open-periods error to this bill.
            if (!orgPeriodTupleList.isEmpty()) {
                Object modelId = amoBillObj.get("model.id");
                Boolean success = PeriodServiceHelper.checkPeriodOrgTuple((Long)modelId , orgPeriodTupleList , true );
                if (!success) {
                    String msgTemplate = ResManager.loadKDString("请打开所有待摊和摊销数据涉及的期间以及其后的期间。", "AmortizeSubmitValidator_9", "fi-pa-opplugin", new Object[0]);
                    String msg = String.format(msgTemplate)+"\r\n";
                    this.addErrorMessage(dataEntity, msg);
                }
            }
        }
    }
}
