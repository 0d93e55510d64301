/*
 * Drives the run-parameter form for extracting analysis indicator data, using only the form's own
 * data model as shared state. Before a basedata picker opens, beforeF7Select checks the earlier
 * fields and narrows the list. The required order is analysis system, then model, then
 * organisation, then rule plan or business rule. A data-processing flow needs only the system.
 * propertyChanged cascades each edit forward: it clears fields that depend on the changed one,
 * derives the time type from the model's time dimension, and enforces organisation permission and
 * count limits. beforeDoOperation repeats the model check at save and, for rule execution,
 * requires a plan or a rule. In all three handlers, the operation field, read through
 * ExecuteOperationEnum, decides which filters and checks apply.
 */
package kd.fi.pa.formplugin;

import java.util.EventObject;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.ExecuteOperationEnum;
import kd.fi.pa.enums.TimeTypeEnum;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;
import kd.fi.pa.helper.OrgHelper;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PACustomParamHelper;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.helper.ProcessDesignerDataHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * <p>
 * Note :
 * 分析指标抽取运行参数界面插件
 * <p>
 */
public class PASyncDataParamEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Each key serves as both the control key and the model property name; the basedata id of a
     * field is read by adding the "_id" suffix, as in "system_id".
     */
    private final static String KEY_OPERATION = "operation";// 执行操作
    private final static String KEY_SYSTEM = "system";// 分析体系
    private final static String KEY_MODEL = "model";// 分析模型
    private final static String KEY_ORG = "org";// 组织
    private final static String KEY_TIME_TYPE = "timetype";// 时间类型
    private final static String KEY_PERIOD_BASEDATA = "periodbasedata";// 会计期间基础资料
    private final static String KEY_BUSINESS_PLAN = "businessplan";// 规则方案
    private final static String KEY_BUSINESS_RULE = "businessrule";// 业务规则
    private final static String KEY_PROCESS = "process";// 数据加工流程

    public PASyncDataParamEditPlugin() {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("tbmain");

        // The model and organisation pickers are cast and used without a null check, so the form
        // must contain them; the plan, rule and process pickers are optional and guarded.
        BasedataEdit model = (BasedataEdit) this.getControl(KEY_MODEL);
        model.addBeforeF7SelectListener(this);

        BasedataEdit org = (BasedataEdit) this.getControl(KEY_ORG);
        org.addBeforeF7SelectListener(this);

        BasedataEdit businessPlan = (BasedataEdit) this.getControl(KEY_BUSINESS_PLAN);
        if (businessPlan != null) {
            businessPlan.addBeforeF7SelectListener(this);
        }
        BasedataEdit businessRule = (BasedataEdit) this.getControl(KEY_BUSINESS_RULE);
        if (businessRule != null) {
            businessRule.addBeforeF7SelectListener(this);
        }
        BasedataEdit process = (BasedataEdit) this.getControl(KEY_PROCESS);
        if (process != null) {
            process.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // The app id is used only for organisation permission lookups, which depend on the app the
        // form was opened from.
        String appId = view.getFormShowParameter().getAppId();
        // 控件Key
        String key = evt.getProperty().getName();
        if (StringUtils.equals(KEY_MODEL, key)) {// 分析模型
            Long systemId = (Long) model.getValue("system_id");
            // Both null and 0 count as "no system chosen", so an empty basedata field cancels the
            // picker with a prompt instead of opening an unfiltered list.
            if (systemId != null && systemId != 0L) {
                ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                // Offers only models that belong to the chosen system, are enabled, and already
                // have their data table created.
                QFilter modelFilter = new QFilter("analysis_system", "=", systemId);
                modelFilter = modelFilter.and(new QFilter("enable", "=", "1"));
                modelFilter = modelFilter.and(AnalysisModelTable.tableCreatedQFilter());
                listFilterParameter.setFilter(modelFilter);
                // 执行操作
                String operation = (String) this.getModel().getValue(KEY_OPERATION);
                ExecuteOperationEnum executeOperationEnum = ExecuteOperationEnum.getExecuteOperationEnum(operation);
                // setFilter replaces the earlier filter, so rule execution passes modelFilter
                // combined with the analysis period filter rather than the period filter on its
                // own.
                switch (executeOperationEnum) {
                    case RULE_EXECUTE:
                        QFilter analysisPeriodFilter = PARuleHelper.getAnalysisPeriodFilter();
                        listFilterParameter.setFilter(modelFilter.and(analysisPeriodFilter));
                        break;
                    default:
                        break;
                }
                // The newest models appear first in the picker.
                listFilterParameter.setOrderBy("createtime desc");
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "PASyncDataParamEditPlugin_0", "fi-pa-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        } else if (StringUtils.equals(KEY_ORG, key)) {
            Long systemId = (Long) model.getValue("system_id");
            if (systemId != null && systemId != 0L) {
                Long modelId = (Long) model.getValue("model_id");
                // The organisation picker requires both system and model; each missing field
                // cancels the picker with its own prompt, and the system is checked first.
                if (modelId != null && modelId != 0L) {
                    ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                    // 执行操作
                    String operation = (String) this.getModel().getValue(KEY_OPERATION);
                    ExecuteOperationEnum executeOperationEnum = ExecuteOperationEnum.getExecuteOperationEnum(operation);
                    OrgHelper.PermOrgResult permOrgResult = null;
                    // The permission entity depends on the operation: rule execution checks
                    // pa_businessexecute and data fetching checks pa_dataextracting. A user with
                    // all-organisation permission gets an unfiltered list; otherwise only
                    // permitted organisation ids are offered. Any other operation leaves the list
                    // unfiltered.
                    switch (executeOperationEnum) {
                        case RULE_EXECUTE:
                            permOrgResult = OrgHelper.getPermOrgSet("pa_businessexecute", appId);
                            if (permOrgResult.hasAllOrgPerm()) {
                                break;
                            }
                            QFilter executeOrgIdFilter = new QFilter("id", "in", permOrgResult.getPermOrgs());
                            listFilterParameter.setFilter(executeOrgIdFilter);
                            break;
                        case FETCH_DATA:
                            permOrgResult = OrgHelper.getPermOrgSet("pa_dataextracting", appId);
                            if (permOrgResult.hasAllOrgPerm()) {
                                break;
                            }
                            QFilter fetchDataOrgIdFilter = new QFilter("id", "in", permOrgResult.getPermOrgs());
                            listFilterParameter.setFilter(fetchDataOrgIdFilter);
                            break;
                        default:
                            break;
                    }
                } else {
                    view.showTipNotification(ResManager.loadKDString("请先录入“分析模型”。", "PASyncDataParamEditPlugin_5",
                            "fi-pa-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            } else {
                view.showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "PASyncDataParamEditPlugin_0", "fi-pa-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        } else if (StringUtils.equals(KEY_BUSINESS_PLAN, key)) {
            Long systemId = (Long) model.getValue("system_id");
            if (systemId != null && systemId != 0L) {
                Long modelId = (Long) model.getValue("model_id");
                if (modelId != null && modelId != 0L) {
                    // The organisation field is multi-select and returns a collection; a null or
                    // empty collection blocks plan selection, although the plan filter below uses
                    // only the model.
                    DynamicObjectCollection orgDyCol = (DynamicObjectCollection) model.getValue("org");
                    if (orgDyCol == null || orgDyCol.isEmpty()) {
                        view.showTipNotification(ResManager.loadKDString("请先录入“组织”。", "PASyncDataParamEditPlugin_6",
                                "fi-pa-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    QFilter modelFilter = new QFilter("analysismodel", "=", modelId);
                    ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
                    listFilterParameter.setFilter(modelFilter);
                } else {
                    view.showTipNotification(ResManager.loadKDString("请先录入“分析模型”。", "PASyncDataParamEditPlugin_5",
                            "fi-pa-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            } else {
                view.showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "PASyncDataParamEditPlugin_0", "fi-pa-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        } else if (StringUtils.equals(KEY_BUSINESS_RULE, key)) {
            Long systemId = (Long) model.getValue("system_id");
            if (systemId == null || systemId == 0L) {
                view.showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "PASyncDataParamEditPlugin_0", "fi-pa-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Long modelId = (Long) model.getValue("model_id");
            if (modelId == null || modelId == 0L) {
                view.showTipNotification(ResManager.loadKDString("请先录入“分析模型”。", "PASyncDataParamEditPlugin_5",
                        "fi-pa-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            DynamicObjectCollection orgDyCol = (DynamicObjectCollection) model.getValue("org");
            if (orgDyCol == null || orgDyCol.isEmpty()) {
                view.showTipNotification(ResManager.loadKDString("请先录入“组织”。", "PASyncDataParamEditPlugin_6",
                        "fi-pa-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            QFilter modelFilter = new QFilter("analysismodel", "=", modelId);
            ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            listFilterParameter.setFilter(modelFilter);
        } else if (StringUtils.equals(KEY_PROCESS, key)) {
            Long systemId = (Long) model.getValue("system_id");
            if (systemId == null || systemId == 0L) {
                view.showTipNotification(ResManager.loadKDString("请先录入“分析体系”。", "PASyncDataParamEditPlugin_0", "fi-pa-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 权限过滤
            QFilter permissionProcessFilterByUser = ProcessDesignerDataHelper.getPermissionProcessFilterByUser(RequestContext.get().getCurrUserId());
            QFilter systemFilter = new QFilter("anasystem", "=", systemId);
            ListFilterParameter listFilterParameter = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter();
            listFilterParameter.setFilter(systemFilter.and(permissionProcessFilterByUser));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String appId = view.getFormShowParameter().getAppId();
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read, so the old/new pair reflects a
        // single-value change of the field.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (StringUtils.equals(KEY_OPERATION, key)) {
            // The model is cleared whenever the operation changes, because the model picker's
            // filter depends on the operation.
            this.getModel().setValue("model", null);
            String operation = (String) model.getValue(KEY_OPERATION);
            ExecuteOperationEnum executeOperationEnum = ExecuteOperationEnum.getExecuteOperationEnum(operation);
            // Processing execution sets fixed time-type and period-basedata values, then returns
            // before the organisation checks, so selected organisations are kept as they are.
            if (ExecuteOperationEnum.PROCESS_EXECUTE == executeOperationEnum) {
                this.getModel().setValue(KEY_TIME_TYPE, "2");
                this.getModel().setValue(KEY_PERIOD_BASEDATA, "bd_period");
                return;
            }
            DynamicObjectCollection orgDyCol = (DynamicObjectCollection) model.getValue("org");
            if (orgDyCol == null || orgDyCol.isEmpty()) {
                return;
            }
            // Each row of the multi-select organisation collection holds the chosen organisation's
            // id in "fbasedataid_id"; these ids are checked against the permitted set for the new
            // operation.
            Set<Long> orgIdSet = orgDyCol.stream()
                    .map(dy -> dy.getLong("fbasedataid_id"))
                    .collect(Collectors.toSet());
            OrgHelper.PermOrgResult permOrgResult = null;
            switch (executeOperationEnum) {
                case RULE_EXECUTE:
                    permOrgResult = OrgHelper.getPermOrgSet("pa_businessexecute", appId);
                    // Selected organisations are kept only if the user may use all of them for the
                    // new operation. Rule execution also applies the count limit: for example,
                    // with a limit of 5 and 6 organisations selected, the field is cleared even
                    // when permission passes.
                    if (permOrgResult.hasAllOrgPerm() || permOrgResult.getPermOrgs().containsAll(orgIdSet)) {
                        int orgCountLimit = PACustomParamHelper.getRuleExecOrgCountLimit();
                        DynamicObjectCollection orgIds = (DynamicObjectCollection) this.getModel().getValue("org");
                        if (orgIds != null && orgIds.size() > orgCountLimit) {
                            model.setValue("org", null);
                        }
                    } else {
                        model.setValue("org", null);
                    }
                    break;
                case FETCH_DATA:
                    permOrgResult = OrgHelper.getPermOrgSet("pa_dataextracting", appId);
                    if (permOrgResult.hasAllOrgPerm() || permOrgResult.getPermOrgs().containsAll(orgIdSet)) {
                        // ignore
                    } else {
                        model.setValue("org", null);
                    }
                    break;
                // Any other operation clears the organisations outright.
                default:
                    model.setValue("org", null);
                    break;
            }
        } else if (StringUtils.equals(KEY_SYSTEM, key)) {// 分析体系改变时清空分析模型和加工流程字段
            this.getModel().setValue("model", null);
            this.getModel().setValue("process", null);
        } else if (StringUtils.equals(KEY_MODEL, key)) {// 分析模型改变时更新时间类型字段和期间基础数据字段
            Long modelId = (Long) this.getModel().getValue("model_id");
            if (modelId == null || modelId == 0L) {
                return;
            }
            // A non-empty message from the version check means the model cannot be used; the
            // selection is cleared and the message is shown.
            String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(modelId);
            if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                this.getModel().setValue("model", null);
                view.showTipNotification(modelNewVersionMsg);
                return;
            }
            // The time type follows the model's required time dimension. Database, assistant-data
            // and period dimensions give the period time type and copy the dimension's source as
            // the period basedata. A date dimension gives the date time type. An unknown or other
            // type clears the model.
            DynamicObject timeDimension = PAAnalysisModelHelper.queryModelNecessityTimeDimension(modelId);
            String dimType = timeDimension.getString("dimension_entry.dimension.dimensiontype");
            String dimBaseData = timeDimension.getString("dimension_entry.dimension.dimensionsource");
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimType);
            if (dimensionTypeEnum == null) {
                this.getModel().setValue("model", null);
                return;
            }
            switch (dimensionTypeEnum) {
                case DATABASE:
                case ASSISTANTDATA:
                case PERIOD:
                    this.getModel().setValue(KEY_TIME_TYPE, TimeTypeEnum.PERIOD.getCode());
                    this.getModel().setValue(KEY_PERIOD_BASEDATA, dimBaseData);
                    break;
                case DATE:
                    this.getModel().setValue(KEY_TIME_TYPE, TimeTypeEnum.DATE.getCode());
                    break;
                default:
                    this.getModel().setValue("model", null);
            }
        } else if (StringUtils.equals(KEY_ORG, key)) {
            String operation = (String) model.getValue(KEY_OPERATION);
            ExecuteOperationEnum executeOperationEnum = ExecuteOperationEnum.getExecuteOperationEnum(operation);
            // Under rule execution, a new selection above the limit is rejected. With a limit of
            // 5, choosing 7 restores the previous value if it held 5 or fewer, and otherwise
            // clears the field. A notification is shown and the method returns before plan and
            // rule are cleared.
            if (ExecuteOperationEnum.RULE_EXECUTE == executeOperationEnum) {
                DynamicObjectCollection orgIds = (DynamicObjectCollection) newValue;
                int orgCountLimit = PACustomParamHelper.getRuleExecOrgCountLimit();
                if (orgIds != null && orgIds.size() > orgCountLimit) {
                    if (oldValue != null && ((DynamicObjectCollection) oldValue).size() <= orgCountLimit) {
                        model.setValue("org", oldValue);
                    } else {
                        model.setValue("org", null);
                    }
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("只允许勾选%1$s家组织进行规则执行，请重新选择。", "PASyncDataParamEditPlugin_1",
                                    "fi-pa-formplugin", new Object[0]), orgCountLimit));
                    return;
                }
            }
            // Any accepted organisation change clears both plan and rule, since their pickers were
            // validated against the earlier organisation choice.
            model.setValue(KEY_BUSINESS_PLAN, null);
            model.setValue(KEY_BUSINESS_RULE, null);
        } else if (StringUtils.equals(KEY_BUSINESS_PLAN, key)) {
            // Plan and rule exclude each other: choosing one clears the other. The non-null check
            // stops clearing the other field from cascading back and clearing this one as well.
            if (Objects.nonNull(newValue)) {
                model.setValue(KEY_BUSINESS_RULE, null);
            }
        } else if (StringUtils.equals(KEY_BUSINESS_RULE, key)) {
            if (Objects.nonNull(newValue)) {
                model.setValue(KEY_BUSINESS_PLAN, null);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String key = formOperate.getOperateKey();
        Object opValue = model.getValue(KEY_OPERATION);
        // 保存操作校验
        if (StringUtils.equals("save", key) && !"3".equals(opValue)) {
            Long modelId = (Long) model.getValue("model_id");
            String operation = (String) model.getValue(KEY_OPERATION);
            Long businessPlanId = (Long) model.getValue(KEY_BUSINESS_PLAN + "_id");
            Long businessRuleId = (Long) model.getValue(KEY_BUSINESS_RULE + "_id");
            // The model version check runs again at save; when it returns a message, the model is
            // cleared and the save is cancelled.
            String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(modelId);
            if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                this.getModel().setValue("model", null);
                view.showTipNotification(modelNewVersionMsg);
                args.setCancel(true);
                return;
            }
            // 执行操作
            ExecuteOperationEnum executeOperationEnum = ExecuteOperationEnum.getExecuteOperationEnum(operation);
            switch (executeOperationEnum) {
                case RULE_EXECUTE:
                    // Under rule execution, at least one of plan or rule must be chosen; an id of
                    // 0 means the field is empty, so a save with both at 0 is cancelled with a
                    // prompt.
                    if (businessPlanId == 0L && businessRuleId == 0L) {
                        view.showTipNotification(ResManager.loadKDString("请选择要执行的规则组或业务规则。", "PASyncDataParamEditPlugin_3",
                                "fi-pa-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
