/*
 * Builds an ExecutionLogDTO for a business bill, with status NEW and the current time. buildLogDTO
 * and buildLogDTOByPlainObject differ only in how they read references: a minimized object exposes
 * IDs under "_id"-suffixed keys, while a plain object holds the IDs directly under the field
 * names. In adjust mode both also set includeMultiOrgShare through isMultiOrgs. That check queries
 * the data adjustment bill and its before and after entries.
 */
package kd.fi.pa.utils;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.dynamicEntry.dto.GenerateDynamicEntryDTO;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;

public class ExecutionLogUtil {

    /**
     *  通过minimized对象构建ExecutionLogDTO
     * @param dyo 业务单据minimized动态对象
     * @param executionType 执行类型
     * @param idList 业务单据id
     * @param executionModeEnum 执行模式
     * @return 执行日志DTO
     */
    public static ExecutionLogDTO buildLogDTO(DynamicObject dyo, String executionType, List<Long> idList,
            ExecutionModeEnum executionModeEnum) {
        // Only the minimized form's "createorg_id" goes into the org list, so the DTO always
        // carries a single org. The period ID becomes the start period.
        ExecutionLogDTO dto = new ExecutionLogDTO();
        dto.setBusinessIdList(idList);
        dto.setAnalysisSystem(dyo.getLong("analysissystem_id"));
        dto.setAnalysisModel(dyo.getLong("analysismodel_id"));
        dto.setOrgIds(new Long[] { dyo.getLong("createorg_id") });

        dto.setExecutionMode(executionModeEnum);
        dto.setItemClassTypeField(dyo.getString("periodbasetype"));
        dto.setStartPeriod(dyo.getLong("period_id"));
        dto.setExecutionTime(new Date());
        dto.setDetailTime(System.currentTimeMillis());
        dto.setExecutionStatus(PASyncLogStatusEnum.NEW);
        dto.setExecutionType(executionType);
        if (executionModeEnum == ExecutionModeEnum.adjust) {
            dto.setIncludeMultiOrgShare(isMultiOrgs(idList));
        }

        return dto;
    }

    /**
     *  通过Plain对象构建ExecutionLogDTO
     * @param dyo 业务单据Plain对象
     * @param executionType 执行类型
     * @param idList 业务单据id
     * @param executionModeEnum 执行模式
     * @return 执行日志DTO
     */
    public static ExecutionLogDTO buildLogDTOByPlainObject(DynamicObject dyo, String executionType,
                                                   List<Long> idList, ExecutionModeEnum executionModeEnum) {
        // Same fields as buildLogDTO, read from plain field names such as "analysismodel" and
        // "period" that hold the IDs as longs.
        ExecutionLogDTO dto = new ExecutionLogDTO();
        dto.setBusinessIdList(idList);
        dto.setAnalysisSystem(dyo.getLong("analysissystem"));
        dto.setAnalysisModel(dyo.getLong("analysismodel"));
        dto.setOrgIds(new Long[] { dyo.getLong("createorg") });
        dto.setExecutionMode(executionModeEnum);
        dto.setItemClassTypeField(dyo.getString("periodbasetype"));
        dto.setStartPeriod(dyo.getLong("period"));
        dto.setExecutionTime(new Date());
        dto.setDetailTime(System.currentTimeMillis());
        dto.setExecutionStatus(PASyncLogStatusEnum.NEW);
        dto.setExecutionType(executionType);
        if (executionModeEnum == ExecutionModeEnum.adjust) {
            dto.setIncludeMultiOrgShare(isMultiOrgs(idList));
        }

        return dto;
    }

    /**
     * Only the first ID is used to find the adjustment bill and its analysis model, so every ID is
     * treated as belonging to that model. An empty or null list, or a bill that is not found,
     * yields false.
     */
    private static boolean isMultiOrgs(List<Long> idList) {
        if (idList == null || idList.isEmpty()) {
            return false;
        }

        Long dataAdjustPk = idList.get(0);
        QFilter idQfilter = new QFilter("id", "=", dataAdjustPk);
        DynamicObject dataAdjustBill = QueryServiceHelper.queryOne("pa_dataadjust", "analysismodel", new QFilter[] { idQfilter });
        if (dataAdjustBill != null) {
            DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(dataAdjustBill.getLong("analysismodel"), "pa_analysismodel");
            String orgDimNum = PAAnalysisModelHelper.getOrgDimNum(analysisModel);
            QFilter billIdQFilter = new QFilter("billid", "in", idList);
            // The org dimension's field key gets the suffix "_b" for before-adjustment entries and
            // "_p" for after-adjustment entries. Each fieldvalue must be numeric text, because
            // Long.valueOf parses it.
            String beforeEntryOrgDimNum = GenerateDynamicEntryDTO.convertToFieldKey(orgDimNum, null, "_b");
            DynamicObjectCollection beforeEntryOrgColl = QueryServiceHelper.query("pa_dataadjust_before", "fieldvalue", new QFilter[] { billIdQFilter, new QFilter("fieldkey", "=", beforeEntryOrgDimNum) });
            Set<Long> beforeEntryOrgPks = beforeEntryOrgColl.stream().map(entry -> Long.valueOf(entry.getString("fieldvalue"))).collect(Collectors.toSet());
            String afterEntryOrgDimNum = GenerateDynamicEntryDTO.convertToFieldKey(orgDimNum, null, "_p");
            DynamicObjectCollection afterEntryOrgColl = QueryServiceHelper.query("pa_dataadjust_after", "fieldvalue", new QFilter[] { billIdQFilter, new QFilter("fieldkey", "=", afterEntryOrgDimNum) });
            Set<Long> afterEntryOrgPks = afterEntryOrgColl.stream().map(entry -> Long.valueOf(entry.getString("fieldvalue"))).collect(Collectors.toSet());
            // The org IDs from before and after entries across all bills are merged. Example:
            // before {100} and after {100} give false; before {100} and after {200} give true.
            beforeEntryOrgPks.addAll(afterEntryOrgPks);
            return beforeEntryOrgPks.size() > 1;
        }
        return false;
    }
}
