/*
 * Holds one run of a configured process and converts it to and from the pa_processinstance record.
 * buildProcessInstance reads a stored record and deserializes the Base64 process info to fill the
 * process name and notified users. getProcessInstanceDyn goes the other way, assigning a fresh id
 * and bill number as it builds a new record. The eleven-argument constructor sets the fields that
 * record needs. getProcessInstanceDyn does not write endTime, costTime, progress, the node
 * collection, asConfigured or exceptionMessage.
 */
package kd.fi.pa.arrange.model;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.arrange.enums.ExecuteStateEnum;
import kd.fi.pa.arrange.enums.ExecuteTypeEnum;
import kd.fi.pa.arrange.helper.CodeRuleHelper;
import kd.fi.pa.arrangement.model.ProcessModel;

/**
 * 流程实例模型类
 */
public class ProcessInstance {

    private Long id;
    private String billNo;
    private ExecuteTypeEnum executeTypeEnum;
    private Long executor;
    private Long period;
    private Date startTime;
    private Date endTime;
    private String costTime;     // 耗时
    private String progress;
    private ExecuteStateEnum stateEnum;     // 执行状态
    /**
     * Base64-serialized ProcessModel, stored as processinfo_tag; buildProcessInstance derives
     * processName and noticedUserIds from it.
     */
    private String processInfo;     // 执行计划
    private Long processId;     // 流程
    private String processName;

    private Long anaSystemId;   // 分析体系
    private List<Long> noticedUserIds;     // 异常通知人
    private Collection<ProcessNode> allProcessNode;
    /**
     * buildProcessInstance leaves this null and sets asConfigured to true when the record has no
     * execute orgs. Otherwise it fills this list and sets asConfigured to false.
     */
    private List<Long> executeOrgs;
    /**
     * Defaults to true. getProcessInstanceDyn does not persist it, so after a reload it is derived
     * again from whether executeorg has entries.
     */
    private boolean asConfigured = true;
    private String batchNo;
    private String exceptionMessage;

    public ProcessInstance() {
    }

    /**
     * Rebuilds an instance from a loaded pa_processinstance record. Reference fields are read
     * through their .id paths, so only ids are kept. The process info string is both kept raw and
     * deserialized into a ProcessModel for the name and notified users, so that field must hold a
     * serialized ProcessModel.
     */
    public static ProcessInstance buildProcessInstance(DynamicObject instDyn) {
        ProcessInstance instance = new ProcessInstance();
        instance.setId(instDyn.getLong("id"));
        instance.setBillNo(instDyn.getString("billno"));
        instance.setExecuteTypeEnum(ExecuteTypeEnum.getExecuteTypeEnum(instDyn.getString("executetype")));
        instance.setExecutor(instDyn.getLong("executor.id"));
        instance.setPeriod(instDyn.getLong("period.id"));
        instance.setStartTime(instDyn.getDate("starttime"));
        instance.setProgress(instDyn.getString("progress"));
        instance.setStateEnum(ExecuteStateEnum.getExecuteStateEnum(instDyn.getString("executestate")));
        instance.setProcessId(instDyn.getLong("process.id"));
        instance.setAnaSystemId(instDyn.getLong("system.id"));
        instance.setProcessInfo(instDyn.getString("processinfo_tag"));
        instance.setBatchNo(instDyn.getString("batchno"));
        ProcessModel processModel = (ProcessModel) SerializationUtils.deSerializeFromBase64(instDyn.getString("processinfo_tag"));
        instance.setProcessName(processModel.getProcessName());
        instance.setNoticedUserIds(processModel.getNoticedUserIds());
        DynamicObjectCollection executeOrgs = instDyn.getDynamicObjectCollection("executeorg");
        if (CollectionUtils.isEmpty(executeOrgs)) {
            instance.setAsConfigured(true);
        } else {
            // Each multi-basedata entry holds the org id under fbasedataid_id, the reverse of the
            // fbasedataid entries written by getProcessInstanceDyn.
            instance.setExecuteOrgs(executeOrgs.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toList()));
            instance.setAsConfigured(false);
        }
        return instance;
    }

    /**
     * Sets what getProcessInstanceDyn needs; executeTypeEnum and stateEnum must be non-null
     * because that method calls getCode on them. The executeOrgs list is stored by reference, not
     * copied.
     */
    public ProcessInstance(ExecuteTypeEnum executeTypeEnum, Long executor, Long period, Date startTime, ExecuteStateEnum stateEnum,
                           String processInfo, Long processId, Long systemId, List<Long> executeOrgs, boolean asConfigured, String batchNo) {
        this.executeTypeEnum = executeTypeEnum;
        this.executor = executor;
        this.period = period;
        this.startTime = startTime;
        this.stateEnum = stateEnum;
        this.processInfo = processInfo;
        this.processId = processId;
        this.anaSystemId = systemId;
        this.executeOrgs = executeOrgs;
        this.asConfigured = asConfigured;
        this.batchNo = batchNo;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ExecuteTypeEnum getExecuteTypeEnum() {
        return executeTypeEnum;
    }

    public void setExecuteTypeEnum(ExecuteTypeEnum executeTypeEnum) {
        this.executeTypeEnum = executeTypeEnum;
    }

    public Long getExecutor() {
        return executor;
    }

    public void setExecutor(Long executor) {
        this.executor = executor;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getCostTime() {
        return costTime;
    }

    public void setCostTime(String costTime) {
        this.costTime = costTime;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public ExecuteStateEnum getStateEnum() {
        return stateEnum;
    }

    public void setStateEnum(ExecuteStateEnum stateEnum) {
        this.stateEnum = stateEnum;
    }

    public String getProcessInfo() {
        return processInfo;
    }

    public void setProcessInfo(String processInfo) {
        this.processInfo = processInfo;
    }

    public Long getAnaSystemId() {
        return anaSystemId;
    }

    public void setAnaSystemId(Long anaSystemId) {
        this.anaSystemId = anaSystemId;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public List<Long> getNoticedUserIds() {
        return noticedUserIds;
    }

    public void setNoticedUserIds(List<Long> noticedUserIds) {
        this.noticedUserIds = noticedUserIds;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Collection<ProcessNode> getAllProcessNode() {
        return allProcessNode;
    }

    public void setAllProcessNode(Collection<ProcessNode> allProcessNode) {
        this.allProcessNode = allProcessNode;
    }

    public List<Long> getExecuteOrgs() {
        return executeOrgs;
    }

    public void setExecuteOrgs(List<Long> executeOrgs) {
        this.executeOrgs = executeOrgs;
    }

    public boolean isAsConfigured() {
        return asConfigured;
    }

    public void setAsConfigured(boolean asConfigured) {
        this.asConfigured = asConfigured;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    /**
     * Builds a new pa_processinstance record from this object and, as a side effect, stores a
     * newly generated id and bill number on this object. Each call generates another id, so two
     * calls give two distinct records and leave this object holding the second id.
     */
    public DynamicObject getProcessInstanceDyn() {
        DynamicObject processInstance = BusinessDataServiceHelper.newDynamicObject("pa_processinstance");
        // The id must be generated before the bill number, because the string passed to the code
        // rule is built from it.
        this.id = DB.genLongId("t_pa_processinstance");
        this.billNo = CodeRuleHelper.generateNumber("pa_processinstance", processInstance, null, "ProcessInstance-" + id);

        processInstance.set("id", id);
        processInstance.set("billno", billNo);
        processInstance.set("executetype", executeTypeEnum.getCode());
        processInstance.set("executor", executor);
        processInstance.set("period", period);
        processInstance.set("starttime", startTime);
        processInstance.set("executestate", stateEnum.getCode());
        processInstance.set("processinfo_tag", processInfo);
        processInstance.set("process", processId);
        processInstance.set("system", anaSystemId);
        processInstance.set("batchno", batchNo);
        // Execute orgs are written only when present; with none, executeorg stays as created, and
        // buildProcessInstance on that record reports asConfigured true.
        if (!CollectionUtils.isEmpty(executeOrgs)) {
            MulBasedataDynamicObjectCollection collection = (MulBasedataDynamicObjectCollection) processInstance.get("executeorg");
            for (Long executeOrg : executeOrgs) {
                // Each org becomes one entry of the collection's own entry type with the id in
                // fbasedataid; for example, orgs [10, 20] give two entries.
                DynamicObject entry = new DynamicObject(collection.getDynamicObjectType());
                entry.set("fbasedataid", executeOrg);
                collection.add(entry);
            }
            processInstance.set("executeorg", collection);
        }
        return processInstance;
    }
}
