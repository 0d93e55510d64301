/*
 * Validates a task-flow designer record before it is saved, checking header fields, number
 * uniqueness, per-node fields and organisation counts, then whether the selected business rules or
 * rule groups can be used under each execution organisation. validate runs validateField on each
 * entity, and runs the permission pass only when validateField reports no failure.
 * validateBusinessRulePermissionOfOrg picks a branch by node type: single rules go to
 * verifyBusinessRule, and groups go to verifyRuleGroup. verifyRuleGroup loads the group and calls
 * verifyBusinessRule once for each rule it contains. Every failure is recorded through
 * addErrorMessage, and any exception is rethrown as a KDBizException carrying only the original
 * message.
 */
package kd.fi.pa.validator;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.pa.common.enums.EnableStatusEnum;
import kd.fi.pa.enums.TaskNodeTypeEnum;
import kd.fi.pa.helper.PACustomParamHelper;

public class ProcessDesignerSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        try {
            // An exception thrown for one entity leaves this loop through the catch below, so
            // later entities in the same batch are not validated.
            for (ExtendedDataEntity dataEntity : getDataEntities()) {
                // The permission pass reads anasystem, anamodel, rulegroup and businessrule
                // without null checks. It may run only after validateField has confirmed these are
                // present, and skipping this guard would turn a missing field into a
                // NullPointerException.
                boolean validated = validateField(dataEntity);
                if (validated) {
                    //验证业务规则使用权限
                    validateBusinessRulePermissionOfOrg(dataEntity);
                }
            }
        } catch (Exception exception) {
            // Only the message is kept. The rule-group "no longer exists" KDBizException therefore
            // reaches the caller with its text unchanged, while its original type and stack are
            // dropped.
            throw new KDBizException(exception.getMessage());
        }
    }

    private boolean validateField(ExtendedDataEntity dataEntity) {
        // A failed check sets this to false but does not return early, so the user sees every
        // missing field in a single save attempt.
        boolean result = true;
        DynamicObject newEntity = dataEntity.getDataEntity();

        //任务流编号
        String number = newEntity.getString("number");
        if (StringUtils.isBlank(number)) {
            //请输入任务流设置的“任务流编号”。
            addProcessErrorMessage(dataEntity, ResManager.loadKDString("任务流编号", "ProcessDesignerSaveValidator_2", "fi-pa-opplugin", new Object[0]));
            result = false;
        } else {
            // The record's own id is passed so that re-saving an existing task flow is not
            // reported as a clash with itself. A new record has id 0.
            boolean flag = checkDuplicationOfNumber(newEntity.getLong("id"), number);
            if (flag) {
                //当前任务流已经存在
                addErrorMessage(dataEntity, ResManager.loadKDString("当前任务流编号已经存在。", "ProcessDesignerSaveValidator_15", "fi-pa-opplugin", new Object[0]));
                result = false;
            }
        }

        //任务流名称
        String name = newEntity.getString("name");
        if (StringUtils.isBlank(name)) {
            //请输入任务流设置的“任务流名称”。
            addProcessErrorMessage(dataEntity, ResManager.loadKDString("任务流名称", "ProcessDesignerSaveValidator_3", "fi-pa-opplugin", new Object[0]));
            result = false;
        }

        //分析体系
        DynamicObject anaSystem = newEntity.getDynamicObject("anasystem");
        if (anaSystem == null) {
            //请输入任务流设置的“分析体系”。
            addProcessErrorMessage(dataEntity, ResManager.loadKDString("分析体系", "ProcessDesignerSaveValidator_4", "fi-pa-opplugin", new Object[0]));
            result = false;
        }

        //期间类型
        DynamicObject periodType = newEntity.getDynamicObject("periodtype");
        if (periodType == null) {
            //请输入任务流设置的“期间类型”。
            addProcessErrorMessage(dataEntity, ResManager.loadKDString("期间类型", "ProcessDesignerSaveValidator_5", "fi-pa-opplugin", new Object[0]));
            result = false;
        }

        //任务流管理员
        DynamicObjectCollection processManager = newEntity.getDynamicObjectCollection("processmanager");
        if (CollectionUtils.isEmpty(processManager)) {
            //请输入任务流设置的“任务流管理员”。
            addProcessErrorMessage(dataEntity, ResManager.loadKDString("任务流管理员", "ProcessDesignerSaveValidator_6", "fi-pa-opplugin", new Object[0]));
            result = false;
        }

        // Both limits are read once per entity and shared by all nodes. syncDataOrgSize caps
        // data-fetch organisations, and ruleExecOrgCountLimit caps execution organisations for
        // both business-rule and rule-group nodes.
        int syncDataOrgSize = PACustomParamHelper.getSyncDataOrgSize();
        int ruleExecOrgCountLimit = PACustomParamHelper.getRuleExecOrgCountLimit();
        for (DynamicObject nodeEntry : newEntity.getDynamicObjectCollection("nodeentryentity")) {
            // The node type decides which fields the switch below requires. The name check before
            // it applies to every node.
            TaskNodeTypeEnum nodeTypeEnum = TaskNodeTypeEnum.getEnumByCode(nodeEntry.getString("nodetype"));
            String nodeName = nodeEntry.getString("nodename");

            if (StringUtils.isBlank(nodeName)) {
                //请输入xx节点的“节点名称”。
                addNodeErrorMessage(dataEntity, nodeName, ResManager.loadKDString("节点名称", "ProcessDesignerSaveValidator_7", "fi-pa-opplugin", new Object[0]));
                result = false;
            }

            // Only the four listed node types have extra required fields. A node of any other type
            // passes once its name is filled.
            switch (nodeTypeEnum) {
                case DATA_FETCH:
                    //分析模型
                    DynamicObject anaModel = nodeEntry.getDynamicObject("anamodel");
                    if (anaModel == null) {
                        //请输入xx节点的“分析模型”。
                        addNodeErrorMessage(dataEntity, nodeName, ResManager.loadKDString("分析模型", "ProcessDesignerSaveValidator_8", "fi-pa-opplugin", new Object[0]));
                        result = false;
                    }

                    //取数组织
                    DynamicObjectCollection fetchDataOrg = nodeEntry.getDynamicObjectCollection("fetchdataorg");
                    if (CollectionUtils.isEmpty(fetchDataOrg)) {
                        //请输入xx节点的“取数组织”。
                        addNodeErrorMessage(dataEntity, nodeName, ResManager.loadKDString("取数组织", "ProcessDesignerSaveValidator_9", "fi-pa-opplugin", new Object[0]));
                        result = false;
                    }else if (fetchDataOrg.size() > syncDataOrgSize) {
                        addNodeOgrErrorMessage(dataEntity, nodeName, String.valueOf(syncDataOrgSize));
                        result = false;
                    }
                    break;
                case BUSINESS_RULE:
                    //分析模型
                    DynamicObject anaModelRule = nodeEntry.getDynamicObject("anamodel");
                    if (anaModelRule == null) {
                        //请输入xx节点的“分析模型”。
                        addNodeErrorMessage(dataEntity, nodeName, ResManager.loadKDString("分析模型", "ProcessDesignerSaveValidator_8", "fi-pa-opplugin", new Object[0]));
                        result = false;
                    }

                    //执行组织
                    DynamicObjectCollection executeOrg = nodeEntry.getDynamicObjectCollection("executeorg");
                    if (CollectionUtils.isEmpty(executeOrg)) {
                        //请输入xx节点的“执行组织”。
                        addNodeErrorMessage(dataEntity, nodeName, ResManager.loadKDString("执行组织", "ProcessDesignerSaveValidator_10", "fi-pa-opplugin", new Object[0]));
                        result = false;
                    }else if (executeOrg.size() > ruleExecOrgCountLimit) {
                        addNodeOgrErrorMessage(dataEntity, nodeName, String.valueOf(ruleExecOrgCountLimit));
                        result = false;
                    }

                    //业务规则
                    DynamicObject businessRule = nodeEntry.getDynamicObject("businessrule");
                    if (businessRule == null) {
                        //请输入xx节点的“业务规则”。
                        addNodeErrorMessage(dataEntity, nodeName, ResManager.loadKDString("业务规则", "ProcessDesignerSaveValidator_11", "fi-pa-opplugin", new Object[0]));
                        result = false;
                    }
                    break;
                case RULE_GROUP:
                    //分析模型
                    DynamicObject anaModelRuleGroup = nodeEntry.getDynamicObject("anamodel");
                    if (anaModelRuleGroup == null) {
                        //请输入xx节点的“分析模型”。
                        addNodeErrorMessage(dataEntity, nodeName, ResManager.loadKDString("分析模型", "ProcessDesignerSaveValidator_8", "fi-pa-opplugin", new Object[0]));
                        result = false;
                    }

                    //执行组织
                    DynamicObjectCollection executeOrgRuleGroup = nodeEntry.getDynamicObjectCollection("executeorg");
                    if (CollectionUtils.isEmpty(executeOrgRuleGroup)) {
                        //请输入xx节点的“执行组织”。
                        addNodeErrorMessage(dataEntity, nodeName, ResManager.loadKDString("执行组织", "ProcessDesignerSaveValidator_10", "fi-pa-opplugin", new Object[0]));
                        result = false;
                    }else if (executeOrgRuleGroup.size() > ruleExecOrgCountLimit) {
                        addNodeOgrErrorMessage(dataEntity, nodeName, String.valueOf(ruleExecOrgCountLimit));
                        result = false;
                    }

                    //规则组
                    DynamicObject ruleGroup = nodeEntry.getDynamicObject("rulegroup");
                    if (ruleGroup == null) {
                        //请输入xx节点的“规则组”。
                        addNodeErrorMessage(dataEntity, nodeName, ResManager.loadKDString("规则组", "ProcessDesignerSaveValidator_12", "fi-pa-opplugin", new Object[0]));
                        result = false;
                    }
                    break;
                case DATA_CHECK:
                    //分析模型
                    DynamicObject anaModelCheck = nodeEntry.getDynamicObject("anamodel");
                    if (anaModelCheck == null) {
                        //请输入xx节点的“分析模型”。
                        addNodeErrorMessage(dataEntity, nodeName, ResManager.loadKDString("分析模型", "ProcessDesignerSaveValidator_8", "fi-pa-opplugin", new Object[0]));
                        result = false;
                    }

                    //校验组织
                    DynamicObjectCollection checkOrg = nodeEntry.getDynamicObjectCollection("checkorg");
                    if (CollectionUtils.isEmpty(checkOrg)) {
                        //请输入xx节点的“校验组织”。
                        addNodeErrorMessage(dataEntity, nodeName, ResManager.loadKDString("校验组织", "ProcessDesignerSaveValidator_13", "fi-pa-opplugin", new Object[0]));
                        result = false;
                    }

                    //校验规则
                    MulBasedataDynamicObjectCollection checkRule =(MulBasedataDynamicObjectCollection) nodeEntry.get("checkrule");
                    if (checkRule == null || checkRule.isEmpty()) {
                        //请输入xx节点的“校验规则”。
                        addNodeErrorMessage(dataEntity, nodeName, ResManager.loadKDString("校验规则", "ProcessDesignerSaveValidator_14", "fi-pa-opplugin", new Object[0]));
                        result = false;
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * 验证业务规则使用权限
     */
    private void validateBusinessRulePermissionOfOrg(ExtendedDataEntity dataEntity) {
        // Runs only for an entity that passed validateField, so every business-rule or rule-group
        // node here has a model, execution organisations and a selected rule or group.
        DynamicObject newEntity = dataEntity.getDataEntity();
        for (DynamicObject nodeEntry : newEntity.getDynamicObjectCollection("nodeentryentity")) {
            TaskNodeTypeEnum nodeTypeEnum = TaskNodeTypeEnum.getEnumByCode(nodeEntry.getString("nodetype"));
            String nodeName = nodeEntry.getString("nodename");
            // The model and execution organisations are read for every node but are used only by
            // the two rule-bearing branches below.
            DynamicObject anaModel = nodeEntry.getDynamicObject("anamodel");
            DynamicObjectCollection executeOrg = nodeEntry.getDynamicObjectCollection("executeorg");

            // Only business-rule and rule-group nodes are tested for availability per
            // organisation. Other node types need no permission check.
            switch (nodeTypeEnum) {
                case BUSINESS_RULE:
                    //业务规则
                    DynamicObject businessRule = nodeEntry.getDynamicObject("businessrule");
                    // false tells verifyBusinessRule that businessRule is the rule record itself,
                    // so its own id is looked up.
                    verifyBusinessRule(dataEntity, nodeName, anaModel, executeOrg, businessRule,false);
                    break;
                case RULE_GROUP:
                    //规则组
                    DynamicObject ruleGroup = nodeEntry.getDynamicObject("rulegroup");
                    verifyRuleGroup(dataEntity, nodeName, anaModel, executeOrg, ruleGroup);
                    break;
            }
        }
    }

    /**
     * Reports every execution organisation under which the rule group cannot be found for this
     * analysis system and model. Only when all organisations pass does it check each rule inside
     * the group.
     */
    private void verifyRuleGroup(ExtendedDataEntity dataEntity, String nodeName, DynamicObject anaModel, DynamicObjectCollection executeOrgs, DynamicObject ruleGroup) {
        //分析体系ID
        QFilter baseFilter = new QFilter("analysissystem", "=", ((DynamicObject) dataEntity.getValue("anasystem")).getLong("id"))
                //分析模型ID
                .and(new QFilter("analysismodel", "=", anaModel.getLong("id")))
                //有效状态
                .and(new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()));

        //规则组id
        QFilter ruleGroupFilter = new QFilter("id", "=", ruleGroup.getLong("id"));

        // Issues one existence query per execution organisation. fbasedataid_id is the
        // organisation referenced by the multi-basedata row, and BaseDataServiceHelper turns it
        // into that organisation's base-data visibility filter for pa_businessplan.
        List<DynamicObject> unValidOrgs = executeOrgs.stream().filter(org -> {
            //执行组织ID
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("pa_businessplan", org.getLong("fbasedataid_id"));
            return !QueryServiceHelper.exists("pa_businessplan", new QFilter[]{baseFilter, baseDataFilter, ruleGroupFilter});
        }).collect(Collectors.toList());

        if (!CollectionUtils.isEmpty(unValidOrgs)) {
            StringBuilder sb = new StringBuilder();
            //节点%1$s：所选的规则组在以下组织下不可用，请重新选择。
            sb.append(String.format(ResManager.loadKDString("节点%1$s：所选的规则组在以下组织下不可用，请重新选择。", "ProcessDesignerSaveValidator_19", "fi-pa-opplugin", new Object[0]), nodeName));
            for (DynamicObject unValidOrg : unValidOrgs) {
                sb.append("\r\n");
                sb.append(String.format("%1$s：%2$s", unValidOrg.getString("fbasedataid.number"), unValidOrg.getString("fbasedataid.name")));
            }
            addErrorMessage(dataEntity, sb.toString());
        } else {
            // The group is reloaded from cache so that its rule entries are available. A null
            // result means the group has been deleted, and the exception thrown here is rewrapped
            // by validate.
            ruleGroup = BusinessDataServiceHelper.loadSingleFromCache(ruleGroup.getLong("id"), "pa_businessplan");
            if (ruleGroup == null)
                //规则组数据已不存在，请重新选择。
                throw new KDBizException(ResManager.loadKDString("规则组数据已不存在，请重新选择。", "ProcessDesignerSaveValidator_16", "fi-pa-opplugin", new Object[0]));
            // Each rule row is checked separately, so a group with several unusable rules adds one
            // error message per failing rule.
            DynamicObjectCollection businessRuleEntry = ruleGroup.getDynamicObjectCollection("pa_businessplan_rule");
            for (DynamicObject businessRule : businessRuleEntry) {
                verifyBusinessRule(dataEntity, nodeName, anaModel, executeOrgs, businessRule,true);
            }
        }
    }

    /**
     * Collects the execution organisations under which the given business rule cannot be found and
     * adds a single error listing them. isRuleGroup selects how the rule id is read and how each
     * row of the message is worded.
     */
    private void verifyBusinessRule(ExtendedDataEntity dataEntity, String nodeName, DynamicObject anaModel, DynamicObjectCollection executeOrgs, DynamicObject businessRule, boolean isRuleGroup) {
        //分析体系ID
        QFilter baseFilter = new QFilter("analysissystem", "=", ((DynamicObject) dataEntity.getValue("anasystem")).getLong("id"))
                //分析模型ID
                .and(new QFilter("analysismodel", "=", anaModel.getLong("id")))
                //数据状态-审核
                .and(new QFilter("status", "=", "C"))
                //有效状态
                .and(new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()));

        //业务规则 id
        QFilter businessRuleFilter;
        // Rows of a rule group's pa_businessplan_rule entry point to the rule through rulenumber,
        // whereas a node's businessrule field is the rule itself.
        if(isRuleGroup) {
            businessRuleFilter = new QFilter("id", "=", businessRule.getLong("rulenumber.id"));
        }else {
            businessRuleFilter = new QFilter("id", "=", businessRule.getLong("id"));
        }

        // Same per-organisation existence test as for rule groups, but run against pa_businessrule
        // with its own base-data filter.
        List<DynamicObject> unValidOrgs = executeOrgs.stream().filter(org -> {
            //执行组织ID
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("pa_businessrule", org.getLong("fbasedataid_id"));
            return !QueryServiceHelper.exists("pa_businessrule", new QFilter[]{baseFilter, baseDataFilter, businessRuleFilter});
        }).collect(Collectors.toList());

        if (!CollectionUtils.isEmpty(unValidOrgs)) {
            StringBuilder sb = new StringBuilder();
            // For a group, the header does not name the rule; each row names it together with the
            // organisation. For a single rule, each row shows the organisation's number and name.
            if(isRuleGroup) {
                //节点%1$s：所选的规则组里存在业务规则在所选组织下不可用，请重新选择。
                sb.append(String.format(ResManager.loadKDString("节点%1$s：所选的规则组里存在业务规则在所选组织下不可用，请重新选择。", "ProcessDesignerSaveValidator_17", "fi-pa-opplugin", new Object[0]), nodeName));
            }else {
                //节点%1$s：所选的业务规则在以下组织下不可用，请重新选择。
                sb.append(String.format(ResManager.loadKDString("节点%1$s：所选的业务规则在以下组织下不可用，请重新选择。", "ProcessDesignerSaveValidator_18", "fi-pa-opplugin", new Object[0]), nodeName));
            }
            for (DynamicObject unValidOrg : unValidOrgs) {
                if(isRuleGroup) {
                    sb.append("\r\n");
                    //业务规则：%1$s，组织：%2$s；
                    sb.append(String.format(ResManager.loadKDString("业务规则：%1$s，组织：%2$s；", "ProcessDesignerSaveValidator_20", "fi-pa-opplugin", new Object[0]),
                            businessRule.getString("rulenumber.name"), unValidOrg.getString("fbasedataid.name")));
                }else {
                    sb.append("\r\n");
                    sb.append(String.format("%1$s：%2$s；", unValidOrg.getString("fbasedataid.number"), unValidOrg.getString("fbasedataid.name")));
                }
            }
            addErrorMessage(dataEntity, sb.toString());
        }
    }

    /**
     * Looks up one task arrangement with the same number and treats it as a duplicate unless it is
     * the record being saved. Example: id 0 with a match gives true. id 5 matching id 5 gives
     * false. id 5 matching id 7 gives true. No match gives false.
     */
    private boolean checkDuplicationOfNumber(Long id, String number) {
        DynamicObject dy = QueryServiceHelper.queryOne("pa_taskarrangement", "id", new QFilter("number", "=", number).toArray());
        if (dy != null) {
            return id == 0 || id != dy.getLong("id");
        }
        return false;
    }

    /**
     * Fills the header field's display name into the "please enter the task-flow setting's “%s”"
     * template.
     */
    private void addProcessErrorMessage(ExtendedDataEntity dataEntity, String processFieldName) {
        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请输入任务流设置的“%s”。", "ProcessDesignerSaveValidator_0", "fi-pa-opplugin", new Object[0]), processFieldName));
    }

    /**
     * Fills the node name and the field's display name into the two positional placeholders of the
     * node template.
     */
    private void addNodeErrorMessage(ExtendedDataEntity dataEntity, String nodeName, String nodeFieldName) {
        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("请输入%1$s节点的“%2$s”。", "ProcessDesignerSaveValidator_1", "fi-pa-opplugin", new Object[0]), nodeName, nodeFieldName));
    }

    /**
     * limitCount is the configured maximum as text, shown after the node name so the user knows
     * how many organisations are allowed.
     */
    private void addNodeOgrErrorMessage(ExtendedDataEntity dataEntity,String nodeName,String limitCount){
        //%1$s：该流程节点所选组织数量超过系统参数限制（%2$s）。
        addErrorMessage(dataEntity,String.format(ResManager.loadKDString("%1$s：该流程节点所选组织数量超过系统参数限制（%2$s）。",
                "ProcessDesignerSaveValidator_21","fi-pa-opplugin",new Object[0]),nodeName,limitCount));
    }
}
