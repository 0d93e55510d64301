/*
 * Checks that the organisations on each data-adjustment bill's cards agree with the bill's
 * cross-organisation flag. validate derives, once per analysis model, the before and after
 * organisation dimension field names. It then calls crossOrgVerify with the opposite of the bill's
 * flag, so the verifier looks for the kind of card that flag rules out. crossOrgVerify reads each
 * card's organisation ids from the card's own sub-entries when its type declares them. Otherwise
 * it reads them from the pa_dataadjust_before and pa_dataadjust_after tables, loaded once per call
 * and grouped by card id through subEntryBaseDataOfSummaryEntry.
 */
package kd.fi.pa.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.dataAdjust.DataAdjustUtils;
import kd.fi.pa.dataAdjust.PADataAdjustDataUtil;

public class DataAdjustCrossOrgValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Caches the before and after organisation dimension numbers per analysis model primary
        // key, so bills sharing a model load the model record only once per validate call.
        Map<Long, Tuple<String, String>> orgNumberCaches = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject analysismodel = bill.getDynamicObject("analysismodel");
            Long pkValue = (Long) analysismodel.getPkValue();
            String bfOrgNumber, afOrgNumber;
            Tuple<String, String> orgNumberCache = orgNumberCaches.get(pkValue);
            if (orgNumberCache == null) {
                analysismodel = BusinessDataServiceHelper.loadSingle(pkValue, "pa_analysismodel");
                bfOrgNumber = DataAdjustUtils.getAdjustBeforeOrgDimNumber(analysismodel);
                afOrgNumber = DataAdjustUtils.getAdjustAfterOrgDimNumber(analysismodel);
                orgNumberCaches.put(pkValue, new Tuple<>(bfOrgNumber, afOrgNumber));
            } else {
                bfOrgNumber = orgNumberCache.item1;
                afOrgNumber = orgNumberCache.item2;
            }
            // A true flag runs the verifier in non-cross-org mode, which reports a card that is
            // not cross-org. A false flag runs it in cross-org mode, which reports a cross-org
            // card or one whose after organisations differ from the first card's.
            boolean crossOrg = bill.getBoolean("crossOrg");
            if (crossOrg) {
                if (crossOrgVerify(false, bill, bfOrgNumber, afOrgNumber)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("\u5fc5\u987b\u6bcf\u4e2a\u8c03\u6574\u5361\u7247\u5747\u4e3a\u8de8\u7ec4\u7ec7\u4e1a\u52a1\uff0c\u5373\u6bcf\u4e2a\u8c03\u6574\u5361\u7247\u7684\u8c03\u6574\u540e\u7ec4\u7ec7\u5747\u4e0d\u552f\u4e00\u6216\u8c03\u6574\u524d\u540e\u7ec4\u7ec7\u4e0d\u76f8\u540c\u3002", "DataAdjustCrossOrgValidator_0", "fi-pa-opplugin", new Object[0]));
                }
            } else {
                if (crossOrgVerify(true, bill, bfOrgNumber, afOrgNumber)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("\u5fc5\u987b\u6bcf\u4e2a\u8c03\u6574\u5361\u7247\u5747\u4e3a\u975e\u8de8\u7ec4\u7ec7\u4e1a\u52a1\uff0c\u4e14\u6240\u6709\u8c03\u6574\u5361\u7247\u7684\u8c03\u6574\u540e\u7ec4\u7ec7\u9700\u4e00\u81f4\u3002", "DataAdjustCrossOrgValidator_1", "fi-pa-opplugin", new Object[0]));
                }
            }
        }
    }


    /**
     * 按entryid 分组子分录数据
     *
     * @param subEntryBaseData  子分录数据
     * */
    private Map<Long, Set<Long>> subEntryBaseDataOfSummaryEntry(DynamicObjectCollection subEntryBaseData) {
        // Groups query rows by card id into sets of organisation ids parsed from fieldvalue,
        // merging rows that share an entryid: rows (5, "100"), (5, "200"), (6, "100") give
        // {5=[100, 200], 6=[100]}. A fieldvalue that is not a whole number makes Long.parseLong
        // throw.
        return subEntryBaseData.stream()
                .collect(Collectors.toMap(key -> key.getLong("entryid"), value -> {
                    Set<Long> orgIds = new HashSet<>(12);
                    orgIds.add(Long.parseLong(value.getString("fieldvalue")));
                    return orgIds;
                }, (o1, o2) -> {
                    o1.addAll(o2);
                    return o1;
                }));
    }

    /**
     * Returns true on the first card of the kind being looked for. Returns false when every card
     * passes, or at once when a card has an empty organisation set, leaving later cards
     * unexamined. With isCrossOrg true, a card counts when its after set has several ids, or, for
     * a non-add card, when its before and after sets differ; each after set must also equal the
     * first card's. With isCrossOrg false, a card counts when its after set has one id and, for a
     * non-add card, equals its before set.
     */
    public boolean crossOrgVerify(boolean isCrossOrg, DynamicObject bill, String bfOrgNumber, String afOrgNumber) {
        Long billPkValue = (Long) bill.getPkValue();
        DynamicObjectCollection summaryColl = bill.getDynamicObjectCollection("summaryentry");
        Set<Long> firstDistinctOrgs = null;
        QFilter commonFilter = new QFilter("billid", "=", billPkValue);
        String  commonField = String.join(",", "entryid", "fieldvalue");
        Map<Long, Set<Long>> bfSubEntryBaseDataMap = null, afSubEntryBaseDataMap = null;
        for (int i = 0; i < summaryColl.size(); i++) {
            DynamicObject summaryEntryRow = summaryColl.get(i);
            Long entryRowPkValue = (Long) summaryEntryRow.getPkValue();

            // 调整前组织去重
            Set<Long> bfOrgIds;
            // The card's entity type decides the source: when it declares beforeadjustentry, ids
            // come from that in-memory sub-entry; otherwise they come from the stored table rows.
            IDataEntityProperty bfAdjEntryDt = summaryEntryRow.getDataEntityType().getProperties().get("beforeadjustentry");
            if (bfAdjEntryDt != null) {
                DynamicObjectCollection bfColl = summaryEntryRow.getDynamicObjectCollection("beforeadjustentry");
                bfOrgIds = collectOrgIds(bfColl, bfOrgNumber);
            } else {
                // 初始化或获取子分录关联组织
                if (bfSubEntryBaseDataMap == null) {
                    // Queried lazily on the first card that needs it and reused for the rest, this
                    // fetches the rows of every card of the bill whose fieldkey is the before
                    // organisation dimension.
                    DynamicObjectCollection bfSubEntryBaseData = QueryServiceHelper.query("pa_dataadjust_before",
                            commonField, new QFilter[]{commonFilter, new QFilter("fieldkey", "=", bfOrgNumber)});
                    // 子分录 维度数据分类
                    bfSubEntryBaseDataMap = subEntryBaseDataOfSummaryEntry(bfSubEntryBaseData);
                }
                bfOrgIds = bfSubEntryBaseDataMap.get(entryRowPkValue);
                bfOrgIds = bfOrgIds == null ? new HashSet<>(0) : bfOrgIds;
            }

            // 调整后组织去重
            Set<Long> afOrgIds;
            IDataEntityProperty afAdjEntryDt = summaryEntryRow.getDataEntityType().getProperties().get("afteradjustentry");
            if (afAdjEntryDt != null) {
                DynamicObjectCollection afColl = summaryEntryRow.getDynamicObjectCollection("afteradjustentry");
                afOrgIds = collectOrgIds(afColl, afOrgNumber);
            } else {
                // 初始化或获取子分录关联组织
                if (afSubEntryBaseDataMap == null) {
                    DynamicObjectCollection afSubEntryBaseData = QueryServiceHelper.query("pa_dataadjust_after",
                            commonField, new QFilter[]{commonFilter, new QFilter("fieldkey", "=", afOrgNumber)});
                    // 子分录 维度数据分类
                    afSubEntryBaseDataMap = subEntryBaseDataOfSummaryEntry(afSubEntryBaseData);
                }
                afOrgIds = afSubEntryBaseDataMap.get(entryRowPkValue);
                afOrgIds = afOrgIds == null ? new HashSet<>(0) : afOrgIds;
            }
            String adjtype = summaryEntryRow.getString("adjtype");
            // A missing adjustment type is handled like a stored "0".
            adjtype = adjtype == null ? "0" : adjtype;
            Set<Long> distinctOrgs = afOrgIds;

            // 新增业务校验
            if (PADataAdjustDataUtil.AdjustType.ADDNEW.getValue().equals(adjtype)) {
                if (distinctOrgs.isEmpty()) {
                    // 调整后组织为空
                    return false;
                }
                if (isCrossOrg) {
                   if (distinctOrgs.size() > 1) {
                       return true;
                   }
                } else {
                    // 调整后组织唯一，不属于跨组织
                   if (distinctOrgs.size() == 1) {
                       return true;
                   }
                }
            } else {
                if (distinctOrgs.isEmpty() || bfOrgIds.isEmpty()) {
                    // 调整前或调整后组织为空
                    return false;
                }

                // 删除、调整业务校验
                if (isCrossOrg) {
                    if (distinctOrgs.size() > 1) {
                        return true;
                    }
                    // Here the after set holds exactly one id, so a differing before set means the
                    // organisation changes, e.g. before {A}, after {B}.
                    if (!bfOrgIds.equals(distinctOrgs)) {
                        return true;
                    }
                }  else {
                    if (distinctOrgs.size() == 1 && bfOrgIds.equals(distinctOrgs)) {
                        return true;
                    }
                }
            }

            // 异常校验结束
            if (isCrossOrg) {
                // Only in cross-org mode must all cards share one after set: cards with after {A}
                // and {A} pass, while {A} then {B} returns true on the second card.
                if (i == 0) {
                    firstDistinctOrgs = distinctOrgs;
                } else if (!firstDistinctOrgs.equals(distinctOrgs)) {
                    // 调整后组织与第一张卡片不一致
                    return true;
                }

            }
        }
        // 符合正确场景不用处理.
        return false;
    }

    private Set<Long> collectOrgIds(DynamicObjectCollection coll, String orgNum) {
        if (coll == null || coll.isEmpty()) {
            return new HashSet<>(0);
        }
        // Rows whose organisation field is empty are skipped, and duplicate organisations collapse
        // in the set.
        return coll.stream()
                .filter(row -> row.getDynamicObject(orgNum) != null)
                .map(row -> (Long) row.getDynamicObject(orgNum).getPkValue())
                .collect(Collectors.toSet());
    }

}
