/*
 * Runs profitability-analysis business rules from a form where the user picks an analysis system,
 * a model, one or more organizations, a period or date range, and either a rule group or a single
 * business rule. propertyChanged and beforeF7Select keep these choices consistent and limit the
 * rule lists to records that every chosen organization may use. RuleExecuteFormParam takes a
 * snapshot of the form and validates it. ruleExecute runs a fixed chain of checks: task lock, data
 * report, trial task registration, then adjustment bills. A check that needs the user's consent
 * opens a Yes/No box, and its callback calls ruleExecute again with that step and the earlier ones
 * marked as confirmed. Once every check passes, the method builds the execution logs, registers
 * the task, hands it to the task engine and shows a progress panel that getTaskPercent fills from
 * the task status.
 */
package kd.fi.pa.formplugin.execute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.GenericServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.enums.EnableStatusEnum;
import kd.fi.pa.dataAdjust.PADataAdjustDataUtil;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.lock.ModelTaskLock;
import kd.fi.pa.engine.model.TaskInst;
import kd.fi.pa.engine.mservice.TaskInstMService;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.TaskExecuteEngineService;
import kd.fi.pa.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.enums.TaskInstExecEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.formplugin.util.PluginExceptionHelper;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;
import kd.fi.pa.helper.PACustomParamHelper;
import kd.fi.pa.helper.PAExecutorHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.utils.DateUtil;

/**
 * 规则执行窗口
 */
public class PARuleExecuteFormPlugin extends SupportProcessExecuteFromPlugin implements BeforeF7SelectListener, ProgresssListener {
	
	private static final Log logger = LogFactory.getLog(PARuleExecuteFormPlugin.class);
	/**
	 * Page-cache key for the period type id of the model's period dimension, stored as a string.
	 * It is written only when that dimension's base entity is bd_period and is removed when the
	 * model's base entity is something else.
	 */
	private static final String PERIOD_TYPEID_CACHE = "periodTypeIdCache";
    /**
     * Page-cache key for the base entity id of the model's period dimension. checkAndExecAdjust
     * reads it to filter adjustment bills by period base type.
     */
    private static final String BASE_ENTITYID_CACHE = "baseEntityIdCache";
	/**
	 * Progress panel, shown while a task runs and hidden again by the close button.
	 * RIGHT_FLEX_PANEL is the input panel, which is always toggled opposite to it.
	 */
	private static final String DETAIL_FLEX_PANEL = "detailfp";
	private static final String RIGHT_FLEX_PANEL = "rightfp";
	/**
	 * Animated image put into imageap when a run starts. staticUrl replaces it when the progress
	 * panel is closed.
	 */
	private static final String gifUrl = "/icons/pc/other/zncw_sjtb_214_214.gif";//214像素
	private static final String staticUrl = "/images/pc/other/zncw_cwgx_200_200.png";//200像素
    /**
     * Callback ids of the three confirmations. confirmCallBack uses the id to tell how far through
     * the check chain in ruleExecute the user has already agreed.
     */
    private static final String CALLBACKID_DATAREPORT = "dataReport";
    public static final String CALLBACKID_REGISTERTASK = "registerTask";
    private static final String CALLBACKID_ADJUST = "adjust";

	/**
	 * Fills a new form from the custom parameters passed by the opener (see init).
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.init();
	}
	
	/**
	 * Registers this plugin as the F7 listener for the plan and rule fields, so that
	 * beforeF7Select can narrow their lists.
	 */
	@Override
	public void registerListener(EventObject evt) {
		this.addClickListeners("apportionment_execute", "executelog_list", "close", "viewlog", "viewtask");
		super.registerListener(evt);
		BasedataEdit businessPlanEdit = (BasedataEdit) this.getControl("business_plan");
		businessPlanEdit.addBeforeF7SelectListener(this);
		BasedataEdit businessRuleEdit = (BasedataEdit)this.getControl("business_rule");
		businessRuleEdit.addBeforeF7SelectListener(this);
	}
	
	/**
	 * Handles only the execute operation. The form is read into a fresh RuleExecuteFormParam,
	 * fully validated, and then run. Any exception that escapes is logged and shown as one generic
	 * submit-error notification.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey(); 
		IFormView view = this.getView();
		try {
			IDataModel model = this.getModel();
			if ("execute".equals(operateKey)) {
			    RuleExecuteFormParam formParam = RuleExecuteFormParam.get(model);
			    if (formParam.verifyRuleExec(view)) {
                    ruleExecute(formParam);
                }
			}
		} catch (Exception e) {
			logger.error("[FI-PA] PARuleExecuteFormPlugin execute error", e);
			view.showErrorNotification(ResManager.loadKDString("执行提交异常。", "PARuleExecuteFormPlugin_5", "fi-pa-formplugin", new Object[0]));
		}

	}

	@Override
	protected String getEntityNumber() {
		return "pa_businessexecute";
	}
	/**
	 * Handles the panel buttons. The parameters are read first, so the log and task lists open
	 * filtered by the current system, model, period and organizations.
	 */
	@Override
	public void click(EventObject evt) {
		String clickKey = ((Control) evt.getSource()).getKey();
		IFormView view = getView();
		IDataModel model = this.getModel();
		try {
		    RuleExecuteFormParam formParam = RuleExecuteFormParam.get(model);
			switch (clickKey) {
			case "executelog_list":
			case "viewlog":
				openExecutionLogListView(view, formParam);
				break;
			case "viewtask":
				openTaskListView(view, formParam);
				break;
			// Undoes what ruleExecute shows after a successful start. The progress panel is
			// hidden, the input panel returns, the status text and bar are reset, and the static
			// image replaces the animation.
			case "close":
			    view.setVisible(Boolean.FALSE, new String[]{DETAIL_FLEX_PANEL});
                view.setVisible(Boolean.TRUE, new String[]{RIGHT_FLEX_PANEL});
                model.setValue("executioninfo", "");
                ProgressBar bar = this.getControl("progressbarap");
                // The bar is reset only if the control exists on the form.
                if (bar != null) {
                    bar.setPercent(0);
                    bar.stop();
                }
				changeImage(staticUrl);
				
			}
		} catch (Exception e){
			PluginExceptionHelper.showExceptionTip(e,view);
		}
	}

	/**
	 * Keeps dependent fields consistent after a change. A new system, model or organization set
	 * clears the chosen plan and rule, because the available plans and rules are filtered by all
	 * three. Every path except the early returns ends by refreshing the input panel.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) { 
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		IDataModel model = this.getModel();
		IFormView view = getView();
        IPageCache pageCache = getPageCache();
		// Only the first change entry is read. For these single-row header fields it carries the
		// old and new value of the change.
		Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
		switch (key) {
		case "analysis_system":
            // 分析体系
            model.setValue("business_plan", null);
            model.setValue("business_rule", null);
            model.setValue("range_startdate", null);
            model.setValue("range_enddate", null);
            break;
        case "analysis_model":
            // 分析模型
            model.setValue("business_plan", null);
            model.setValue("business_rule", null);
            // With no model there is no period dimension to inspect. The period type field falls
            // back to bd_period, and the method returns before the panel refresh.
            if (newValue == null) {
                model.setValue("itemclasstypefield", "bd_period");
                return;
            }
            Long analysisModelId = ((DynamicObject) newValue).getLong("id");
            // A model with a newer version is refused with a tip, and none of the period setup
            // below runs.
            String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(analysisModelId);
            if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                view.showTipNotification(modelNewVersionMsg);
                return;
            }
            DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
            String baseEntityId = FormPluginUtil.getBaseEntityId(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
            // The base entity is cached so that the adjustment-bill check can filter by it without
            // reloading the model.
            pageCache.put(BASE_ENTITYID_CACHE, baseEntityId);
            // Only a bd_period period dimension has a period type. For any other base entity the
            // cached type is removed, so later reads do not see the value left by the previous
            // model.
            if ("bd_period".equals(baseEntityId)) {
                QFilter periodTypeQFilter = FormPluginUtil.getBaseQFilter(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
                DynamicObject periodTypeObj = QueryServiceHelper.queryOne(baseEntityId, "id,periodtype", periodTypeQFilter.toArray());
                Long periodTypeId = periodTypeObj.getLong("periodtype");
                pageCache.put(PERIOD_TYPEID_CACHE, periodTypeId.toString());
                // 开始期间(默认本月)
                Date firstDayOfCurrentMonth   = DateUtil.getMinMonthDate(new Date());
                Date lastDayOfNextMonth = DateUtil.getNextMonthLastDay();
                QFilter periodFilter = new QFilter("periodtype","=",periodTypeId).and(new QFilter("begindate",">=", firstDayOfCurrentMonth)).and(new QFilter("enddate","<=", lastDayOfNextMonth));
                DynamicObjectCollection currentDatePeriod = QueryServiceHelper.query("bd_period","id",periodFilter.toArray(),"begindate");
                if (currentDatePeriod != null && !currentDatePeriod.isEmpty()) {
                    model.setValue("startperiod", currentDatePeriod.get(0).get("id"));
                }
            } else {
                pageCache.remove(PERIOD_TYPEID_CACHE);
            }
            break;
        // The organization limit comes from a custom parameter. Example with a limit of 5: picking
        // 6 organizations when 3 were chosen before restores the 3. If the old value was empty or
        // also over the limit, the field is cleared instead. In both cases a tip is shown, and the
        // plan and rule are kept.
        case "org_field":
            if (newValue instanceof DynamicObjectCollection) {
                DynamicObjectCollection orgIds = (DynamicObjectCollection) newValue;
                int orgCountLimit = PACustomParamHelper.getRuleExecOrgCountLimit();
                if (orgIds.size() > orgCountLimit) {
                    if (oldValue != null && ((DynamicObjectCollection) oldValue).size() <= orgCountLimit) {
                        this.getModel().setValue("org_field", oldValue);
                    } else {
                        this.getModel().setValue("org_field", null);
                    }
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("只允许勾选%1$s家组织进行规则执行，请重新选择。",
                            "PARuleExecuteFormPlugin_32", "fi-pa-formplugin", new Object[0]),
                        orgCountLimit));
                    return;
                }
            }
            // An accepted organization change clears the plan and rule, because their availability
            // is checked per organization.
            model.setValue("business_plan", null);
            model.setValue("business_rule", null);
            break;
		// Plan and rule are mutually exclusive, so setting one clears the other. The null checks
		// mean that clearing a field does not in turn clear its partner.
		case "business_plan":
		    if (newValue != null) {
                model.setValue("business_rule", null);
            }
			break;
		case "business_rule":
            if (newValue != null) {
                model.setValue("business_plan", null);
            }
			break;
		}
		view.updateView(RIGHT_FLEX_PANEL);
	}
	
	/**
	 * For the plan and rule pickers, the list is limited to enabled records of the chosen system
	 * and model; rules must also have status C. The records must be usable by every selected
	 * organization. If the system, model or organizations fail validation, the picker is cancelled
	 * and does not open.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		IDataModel model = this.getModel();
		IFormView view = getView();
		String key = beforeF7SelectEvent.getProperty().getName();
		ListFilterParameter filterParameter = ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter();
		switch (key) {
		case "business_plan":
		case "business_rule":
		    RuleExecuteFormParam formParam = RuleExecuteFormParam.get(model);
		    if (!verificationAnalysisSystem() || !verificationAnalysisModel() || !formParam.verifyOrg(view)) {
                beforeF7SelectEvent.setCancel(true);
                break;
            }
            QFilter baseFilter = new QFilter("analysissystem", "=", formParam.anaSystemId)
                    .and(new QFilter("analysismodel", "=", formParam.anaModelId));
            String entityNumber;
            if ("business_plan".equals(key)) {
                entityNumber = "pa_businessplan";
                baseFilter.and(new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()));
            } else {
                entityNumber = "pa_businessrule";
                baseFilter.and(new QFilter("status", "=", "C"))
                    .and(new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()));
            }
            List<Long> entityIdRetainList = new ArrayList<>(4);
            // The selected organization ids are passed through getSupCtrlUnitIfIsUnCtrlUint, and
            // the candidate ids found for each returned id are intersected. Example: one id yields
            // {1,2,3} and the next {2,3,4}, leaving {2,3}. The loop stops as soon as the
            // intersection is empty, because a later id cannot add to it.
            List<Long> supCtrOrgList = new BaseDataCommonService().getSupCtrlUnitIfIsUnCtrlUint(entityNumber, formParam.orgIds);

            for(Long orgId : supCtrOrgList){
                getRetainEntityIdList(entityNumber, orgId,baseFilter, entityIdRetainList);
                if (entityIdRetainList.isEmpty()) {
                    break;
                }
            }
            // If the intersection is empty, the in-filter shows nothing.
            QFilter idFilter = new QFilter("id", "in", entityIdRetainList);
            filterParameter.setFilter(idFilter);
			break;
		}
	}

    /**
     * Queries the ids of entityNumber that match baseFilter and the base-data visibility filter
     * for orgId, then merges them into retainList in place. On a query error, an F7-filter error
     * notification is shown and retainList is left as it was.
     */
    private void getRetainEntityIdList(String entityNumber, Long orgId, QFilter baseFilter,
            List<Long> retainList) {
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, orgId);
        // try-with-resources closes the DataSet even when reading it fails.
        try (
            DataSet ds = QueryServiceHelper.queryDataSet("PARuleExecuteFormPlugin.getRetainEntityIdList", entityNumber, "id", new QFilter[]{baseFilter, orgFilter}, null);
        ) {
            if (ds != null) {
                List<Long> currentEntityIdList = new ArrayList<>(4);
                while(ds.hasNext()){
                    currentEntityIdList.add(ds.next().getLong("id"));
                }
                // An empty list is read as the first unit, so its ids start the list. The caller
                // stops once an intersection is empty, so it is never refilled by a later unit.
                if(retainList.isEmpty()){
                    retainList.addAll(currentEntityIdList);
                } else {
                    retainList.retainAll(currentEntityIdList);
                }
            }
        } catch (Exception e) {
            getView().showErrorNotification(
                String.format(ResManager
                    .loadKDString("F7过滤异常：%s", "PARuleExecuteFormPlugin_3", "fi-pa-formplugin", new Object[0]),
                    e.getMessage())
            );
        }
    }

    /**
     * Continues ruleExecute after the user answers Yes to one of this plugin's confirmations. A No
     * answer, or any other callback id, stops here. The parameters are read from the form again
     * and fully revalidated, because the form may have changed while the box was open.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String actionId = e.getCallBackId();
        MessageBoxResult messageBoxResult = e.getResult();
        if (MessageBoxResult.Yes != messageBoxResult || !Arrays.asList(CALLBACKID_DATAREPORT, CALLBACKID_REGISTERTASK, CALLBACKID_ADJUST).contains(actionId)) {
            return;
        }
        RuleExecuteFormParam formParam = RuleExecuteFormParam.get(this.getModel());
        if (!formParam.verifyRuleExec(this.getView())) {
            return;
        }
        // Every new RuleExecuteFormParam starts with all confirmation flags false. The callback
        // therefore sets the flag of the answered step and of every step that ruleExecute checks
        // before it: data report, then task registration, then adjustment bills. A Yes on the
        // adjustment box thus skips all three checks on the retry.
        if (CALLBACKID_DATAREPORT.equals(actionId)) {
            formParam.confirmedDataReport = true;
            ruleExecute(formParam);
        } else {
            formParam.confirmedDataReport = true;
            if (CALLBACKID_REGISTERTASK.equals(actionId)) {
                formParam.confirmedRegisterTask = true;
                ruleExecute(formParam);
            } else {
                formParam.confirmedRegisterTask = true;
                if (CALLBACKID_ADJUST.equals(actionId)) {
                    formParam.confirmedAdjust = true;
                    ruleExecute(formParam);
                }
            }
        }
    }

    /**
     * Fills the form from the opener's custom parameters and sets up the period dimension field
     * for the chosen model.
     */
    private void init() {

		IFormView view = this.getView();
		IDataModel model = this.getModel();
        IPageCache pageCache = getPageCache();
		view.setVisible(Boolean.FALSE, new String[]{DETAIL_FLEX_PANEL});
		view.setVisible(Boolean.FALSE, new String[]{"itemclasstypefield"});
		FormShowParameter formShowParameter = view.getFormShowParameter();
		Long analysisSystemId = (Long) formShowParameter.getCustomParam("analysis_system");
		Long analysisModelId = (Long) formShowParameter.getCustomParam("analysis_model");
		Object orgId = formShowParameter.getCustomParam("org_field");
		Long businessPlanId = (Long) formShowParameter.getCustomParam("business_plan");
		Long businessRuleId = (Long) formShowParameter.getCustomParam("business_rule");

		model.beginInit();
		model.setValue("analysis_system", analysisSystemId);
		model.setValue("analysis_model", analysisModelId);
		if (orgId != null) {
			// The organization field holds several values, so a single passed organization is
			// wrapped in an array.
			model.setValue("org_field", new Object[] { orgId });
		}
		// A preset rule takes precedence. When a rule id is passed the plan is left unset, which
		// matches the one-of-two rule kept in propertyChanged.
		if (businessRuleId != null) {
			model.setValue("business_rule", businessRuleId);
		}else {
			model.setValue("business_plan", businessPlanId);
		}

        if (analysisModelId != null) {
            DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
            String baseEntityId = FormPluginUtil.getBaseEntityId(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
            // An empty or null base entity id leaves the period type field unconfigured, but the
            // date dimension setup below still runs.
            if (baseEntityId != null && !baseEntityId.isEmpty()) {
                pageCache.put(BASE_ENTITYID_CACHE, baseEntityId);
                if ("bd_period".equals(baseEntityId)) {
                    QFilter periodTypeQFilter = FormPluginUtil.getBaseQFilter(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
                    DynamicObject periodTypeObj = QueryServiceHelper.queryOne(baseEntityId, "id,periodtype", periodTypeQFilter.toArray());
                    pageCache.put(PERIOD_TYPEID_CACHE, Long.toString(periodTypeObj.getLong("periodtype")));
                }

                // 选择期间
                ItemClassTypeEdit selectDimTypeFields = this.getControl("itemclasstypefield");
                // The period type field gets exactly one combo item, the period base entity
                // itself. Its property is then bound to that entity's metadata and id list.
                List<String> baseEntityIds = new ArrayList<>(1);
                baseEntityIds.add(baseEntityId);
                List<ComboItem> propertyItems = new ArrayList<>(1);
                ComboItem comboItem = new ComboItem();
                comboItem.setId(baseEntityId);
                comboItem.setValue(baseEntityId);
                comboItem.setCaption(new LocaleString(baseEntityId));
                propertyItems.add(comboItem);
                selectDimTypeFields.setComboItems(propertyItems);
                model.setValue("itemclasstypefield", baseEntityId);
                ItemClassTypeProp prop = (ItemClassTypeProp) selectDimTypeFields.getProperty();
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
                prop.setItemType(mainEntityType);
                prop.setBaseEntityIds(baseEntityIds);
            }
            // 日期维度日期区间
            FormPluginUtil.processDateDim(this, analysisModelObj);
        } else {
            // Without a model no date range applies, so the range is hidden and a start period
            // becomes mandatory.
            this.getView().setVisible(false, new String[]{"daterange"});
            BasedataEdit startPeriodEdit = (BasedataEdit)this.getView().getControl("startperiod");
            startPeriodEdit.setMustInput(true);
        }
		
		model.endInit();
		// Refreshes the input panel after the form has been filled.
		view.updateView(RIGHT_FLEX_PANEL); 
	}
	
    /**
     * Each check returns false either on a hard failure or after opening a confirmation. In the
     * second case, confirmCallBack later calls this method again with that step marked as
     * confirmed.
     */
    private void ruleExecute(RuleExecuteFormParam formParam) {
        IFormView view = this.getView();
        IPageCache pageCache = getPageCache();
        ProgressBar bar = this.getControl("progressbarap");
        try {
            // The first lock check covers only the selected organizations and start period.
            if (!this.checkTaskLock(formParam, view, false)) {
                return;
            }
            // check数据报告状态
            if (!this.checkDataReport(formParam, view)) {
                return;
            }
            // check任务锁和注册任务
            if (!this.checkRegisterTask(formParam, view)) {
                return;
            }
            // check调整单
            if (!checkAndExecAdjust(formParam, view)) {
                return;
            }
            Map<String, Object> param = new HashMap<>(8);
            param.put("systemId", formParam.anaSystemId);
            param.put("modelId", formParam.anaModelId);
            param.put("orgIds", new HashSet<>(formParam.orgIds));
            param.put("rangeStartDate", formParam.rangeStartDate);
            // The bound sent is one day after the chosen end date. rangeEndDate is left out of the
            // map when no end date is chosen, while rangeStartDate is always put in, even when it
            // is null.
            if (formParam.rangeEndDate != null) {
                param.put("rangeEndDate", DateUtil.getNextDay(formParam.rangeEndDate, 1));
            }
            param.put("startPeriodId", formParam.periodId);
            param.put("businessPlanId", formParam.businessPlanId);
            param.put("businessRuleId", formParam.businessRuleId);
            // The helper returns the execution logs that are later handed to the task engine
            // together with the task instance.
            List<ExecutionLogDTO> executionLogDTOList = PAExecutorHelper.processRuleExecute(param);

            // If any log includes multi-organization sharing, a second lock check runs for the
            // whole model, without any organization or period restriction.
            boolean includeMultiOrgShare = executionLogDTOList.stream().anyMatch(ExecutionLogDTO::isIncludeMultiOrgShare);
            if (includeMultiOrgShare) {
                // 检查整个模型的任务锁
                if (!this.checkTaskLock(formParam, view, true)) {
                    return;
                }
            }
            // 注册任务
            Tuple<Boolean, TaskInst> registerResult = registerTask(formParam, true, false, view);
            // The call above is the real registration: force is true and it is not a trial. It can
            // still fail and stop the run with its own message.
            if (!registerResult.item1) {
                return;
            }
            TaskInst taskInst = registerResult.item2;
            TaskExecuteEngineService taskExecuteEngineService = EngineServiceFactory.getTaskExecuteEngineService();
            String taskKey = taskExecuteEngineService.work(executionLogDTOList, taskInst);
            // The key returned by the engine is cached under syncTaskId.
            pageCache.put("syncTaskId", taskKey);
            view.setVisible(Boolean.TRUE, new String[]{DETAIL_FLEX_PANEL});
            view.setVisible(Boolean.FALSE, new String[]{RIGHT_FLEX_PANEL});
            // Only after a successful hand-off does the page switch to the progress panel with the
            // bar started at 0 and the animated image.
            bar.start();
            bar.setPercent(0);
            changeImage(gifUrl);
            logger.info("[FI-PA] PARuleExecuteFormPlugin ruleExecute success");
            view.showSuccessNotification(ResManager.loadKDString("执行开始。", "PARuleExecuteFormPlugin_4", "fi-pa-formplugin", new Object[0]));

        } catch (KDBizException e) {
            // Business exceptions carry a message meant for the user and are shown as a tip. Any
            // other exception gets the generic submit error.
            logger.error("[FI-PA] PARuleExecuteFormPlugin ruleExecute error", e);
            view.showTipNotification(e.getMessage());
        } catch (Exception e) {
            logger.error("[FI-PA] PARuleExecuteFormPlugin ruleExecute error", e);
            view.showErrorNotification(ResManager.loadKDString("执行提交异常。", "PARuleExecuteFormPlugin_5", "fi-pa-formplugin", new Object[0]));
        }
    }

	
	/**
	 * 是否需要注册任务，只有模型的期间维度来源为bd_period的基础资料维度时才需要注册任务
	 */
	private boolean shouldRegisterTask(DynamicObject analysisModel){
	    // Only the first PERIOD entry is examined, because the loop breaks after it whatever its
	    // type. Any of these returns false: a null model, a model with no PERIOD entry, or a
	    // period dimension that is not a DATABASE type with bd_period as its source.
	    if (analysisModel == null) {
	        return false;
	    }
	    DynamicObjectCollection dimensionDyCol = analysisModel.getDynamicObjectCollection("dimension_entry");
	    for (DynamicObject dimensionEntryDy : dimensionDyCol) {
	        String necessityDim = dimensionEntryDy.getString("necessity_dim");
	        if (!DimensionNecessityEnum.PERIOD.getCode().equals(necessityDim)) {
	            continue;
	        }
	        DynamicObject dimensionDy = dimensionEntryDy.getDynamicObject("dimension");
	        DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dimensionDy.getString("dimensiontype"));
	        if (DimensionTypeEnum.DATABASE == dimensionType) {
	            DynamicObject dimensionSource = (DynamicObject)dimensionDy.get("dimensionsource");
	            String entityNumber = dimensionSource != null ? dimensionSource.getString("number") : null;
	            if ("bd_period".equals(entityNumber)) {
	                return true;
	            }
	        }
	        break;
	    }
	    return false;
	}
	
	/**
	 * 业务规则对应的字段名，例如：规则组：XXX
	 */
	private String getBusinessInfo() {
	    // The plan wins when both are set. Returns null when neither is set, and registerTask
	    // passes that null on unchanged.
	    IDataModel model = this.getModel();
        DynamicObject businessPlanDy = (DynamicObject) model.getValue("business_plan");
        DynamicObject businessRuleDy = (DynamicObject) model.getValue("business_rule");
        if (businessPlanDy != null) {
            return String.format(ResManager.loadKDString("规则组：%s", "PARuleExecuteFormPlugin_27", "fi-pa-formplugin", new Object[0]), businessPlanDy.getString("name"));
        } else if (businessRuleDy != null) {
            return String.format(ResManager.loadKDString("业务规则：%s", "PARuleExecuteFormPlugin_28", "fi-pa-formplugin", new Object[0]), businessRuleDy.getString("name"));
        }
        return null;
	}
	
	/**
	 * 根据规则执行配置中规则组或业务规则的ID生成业务标识，供注册任务使用
	 */
	private String getBusinessKey() {
	    // Both cases use the same R_ prefix followed by the id, checking the plan first. A zero id
	    // counts as unset. Example: plan id 1001 gives R_1001.
	    IDataModel model = this.getModel();
	    Long businessPlanId = (Long)model.getValue("business_plan_id");
	    Long businessRuleId = (Long)model.getValue("business_rule_id");
	    if (businessPlanId != null && businessPlanId != 0) {
	        return "R_" + businessPlanId;
	    } else if (businessRuleId != null && businessRuleId != 0) {
	        return "R_" + businessRuleId;
	    }
	    return null;
	}

	/**
	 * Replaces the base check with the snapshot's validation, which also requires the analysis
	 * system to be enabled.
	 */
	@Override
	protected boolean verificationAnalysisSystem() {
		RuleExecuteFormParam formParam = RuleExecuteFormParam.get(this.getModel());
        return formParam.verifyAnalysisSystem(this.getView());
	}

	/**
	 * Replaces the base check with the snapshot's validation, which also requires the model to be
	 * enabled and not superseded by a newer version.
	 */
	@Override
	protected boolean verificationAnalysisModel() {
		RuleExecuteFormParam formParam = RuleExecuteFormParam.get(this.getModel());
		return formParam.verifyAnalysisModel(this.getView());
	}

    /**
     * Builds a lock handle keyed by the model and, unless the whole model is requested, also by
     * the selected organizations and period.
     */
    private boolean checkTaskLock(RuleExecuteFormParam formParam, IFormView view, boolean includeMultiOrgShare) {
        String taskLockKeyDesc = PAExecutorHelper.buildTaskLockKeyDesc(ExecutionModeEnum.execute);
        ModelTaskLock modelTaskLock = null;
        if (includeMultiOrgShare) {
            modelTaskLock = ModelTaskLock.create(formParam.anaModelId, taskLockKeyDesc);
        } else {
            modelTaskLock = ModelTaskLock.create(formParam.anaModelId, formParam.orgIds.toArray(new Long[0]), formParam.periodId, taskLockKeyDesc);
        }
        List<Long> lockedOrgIdList = new ArrayList<>(16);
        // existsLock fills lockedOrgIdList with the organizations already held. A non-empty list
        // names those organizations in a message. An empty list while a lock exists means the
        // model itself is busy.
        if (modelTaskLock.existsLock(lockedOrgIdList)) {
            // 说明已经有任务在执行了
            if (!lockedOrgIdList.isEmpty()) {
                String tips = ResManager.loadKDString("以下所选组织正在执行其它的任务，请稍后操作或重新选择组织。", "PARuleExecuteFormPlugin_30", "fi-pa-formplugin", new Object[0]);
                view.showMessage(tips, buildOrgNumberAndName(lockedOrgIdList), MessageTypes.Default);
            } else {
                view.showErrorNotification(ResManager.loadKDString("分析模型正在执行任务，无法执行新的任务，可前往任务管理列表查看任务情况。", "PARuleExecuteFormPlugin_29", "fi-pa-formplugin", new Object[0]));
            }
            return false;
        }
        return true;
    }

    private String buildOrgNumberAndName(List<Long> orgIds) {
        // Each loaded organization becomes one line "number: name", and the lines are joined with
        // CRLF. For example, two organizations give two lines.
        Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache(orgIds.toArray(), "bos_org");
        List<String> orgNumberNames = orgMap.values().stream()
            .map(dy -> String.format("%s: %s", dy.getString("number"), dy.getString("name")))
            .collect(Collectors.toList());
        return String.join("\r\n", orgNumberNames);
    }

    /**
     * 检查调整单。
     */
    private boolean checkAndExecAdjust(RuleExecuteFormParam formParam, IFormView view) {
        // Returns true to let the chain continue. A confirmed run, a model for which isUseCk is
        // true, and a date-typed period dimension all skip the check.
        if (formParam.confirmedAdjust) {
            return true;
        }
        try {
            Long analysisModelId = formParam.anaModelId;
            if (new AnalysisModelTable(analysisModelId).isUseCk()) {
                return true;
            }

            // 期间维度为日期的不检测期间调整单
            if (DimensionTypeEnum.DATE == formParam.periodDimType) {
                return true;
            }

            // checkDataAdjust may throw. The catch below turns that into an error notification and
            // the method returns false, stopping the run without a confirmation.
            String periodBaseEntity = this.getPageCache().get(BASE_ENTITYID_CACHE);

            // 检测调整单状态
            PADataAdjustDataUtil.checkDataAdjust(formParam.anaSystemId, analysisModelId, formParam.orgIds, periodBaseEntity, formParam.periodId);

            // 检测调整单状态，有调整单则提示是否执行调整
            QFilter adjustFilter = new QFilter("analysissystem", "=", formParam.anaSystemId)
                .and(new QFilter("analysismodel", "=", analysisModelId))
                .and(new QFilter("createorg", "in", formParam.orgIds))
                .and(new QFilter("periodbasetype", "=", periodBaseEntity))
                .and("period", "=", formParam.periodId);
            // A bill in status B or C is searched for with the same system, model, period base
            // type and period and any selected organization. If one exists, a Yes/No confirmation
            // opens and the method returns false; a Yes re-runs ruleExecute with confirmedAdjust
            // set.
            QFilter dealingFilter = new QFilter("billstatus", "in", new String[]{"B", "C"});
            boolean exists = QueryServiceHelper.exists("pa_dataadjust", new QFilter[]{
                adjustFilter, dealingFilter
            });
            if (!exists) {
                return true;
            }
            String message = ResManager.loadKDString("存在未审核的调整单，是否继续执行？", 
                "PARuleExecuteFormPlugin_0", "fi-pa-formplugin", new Object[0]);
            view.showConfirm(message, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CALLBACKID_ADJUST, this));
        } catch (Exception e) {
            logger.error("[FI-PA] PARuleExecuteFormPlugin checkAndExecAdjust execute error!", e);
            view.showErrorNotification(String.format(
                ResManager.loadKDString("存在已审核但未更新实际数的调整单，执行调整失败，原因：%s。", "PARuleExecuteFormPlugin_1",
                    "fi-pa-formplugin", new Object[0]),
                e.getMessage()));
        }
        return false;
    }

    /**
     * 检查数据报告
     */
    private boolean checkDataReport(RuleExecuteFormParam formParam, IFormView view) {
        // Skipped once confirmed or when the period dimension is date-typed.
        if (formParam.confirmedDataReport) {
            return true;
        }
        boolean isDatetimeDimType = DimensionTypeEnum.DATE == formParam.periodDimType;
        if (isDatetimeDimType) {
            // 如果是日期维度，不检测数据报告
            return true;
        }
        // Reports are filtered by model, any selected organization and the period, excluding
        // runmode 2. They are then grouped by organization and period; for example, organization
        // 100 and period 200 give the key 100_200.
        QFilter modelFilter = new QFilter("model", "=", formParam.anaModelId);
        QFilter orgFilter = new QFilter("checkorg", "in", formParam.orgIds);
        QFilter periodFilter = new QFilter("checkperiod", "=", formParam.periodId);
        QFilter runModeFilter = new QFilter("runmode", "!=", "2");
        Map<String, List<DynamicObject>> dataCheckReportsGroupByOrgPeriod = QueryServiceHelper
            .query(
                "faf_datacheckreport",
                "billno,checkorg,checkperiod,createtime,checkresult",
                new QFilter[]{modelFilter, orgFilter, periodFilter, runModeFilter}
        ).stream().collect(Collectors.groupingBy(t -> String.format("%1$s_%2$s", t.getString("checkorg"), t.getString("checkperiod"))));
        for (Map.Entry<String, List<DynamicObject>> entry : dataCheckReportsGroupByOrgPeriod.entrySet()) {
            // Only the newest report in each group counts. The list is sorted by createtime,
            // newest first, and the first item is checked. An older failed report followed by a
            // newer passing one does not block the run.
            List<DynamicObject> orderlyReports = entry.getValue().stream()
                .sorted(Comparator.comparing(dy -> dy.getDate("createtime"), Comparator.reverseOrder()))
                .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(orderlyReports)) {
                continue;
            }
            DynamicObject latestReport = orderlyReports.get(0);
            // 最新一份报告校验不通过
            if ("3".equals(latestReport.getString("checkresult"))) {
                // The period name in the message is read from the form. The first failing group
                // stops the loop and opens the confirmation.
                DynamicObject periodObj = (DynamicObject)this.getModel().getValue("startperiod");
                String confirmMessage = ResManager.loadKDString(
                        "所选组织在%s中存在校验不通过的数据校验报告，校验不通过的数据将会影响规则执行的结果，请确认是否要继续执行？",
                        "PARuleExecuteFormPlugin_31", "fi-pa-formplugin", new Object[0]);
                view.showConfirm(String.format(confirmMessage, periodObj != null ? periodObj.getString("name") : ""), 
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, 
                    new ConfirmCallBackListener(CALLBACKID_DATAREPORT, this));
                return false;
            }
        }
        return true;
    }

    /**
     * Runs a trial registration (force false, testRegister true) only to decide whether to
     * continue. The TaskInst it returns is dropped; the real one is created later in ruleExecute.
     */
    private boolean checkRegisterTask(RuleExecuteFormParam formParam, IFormView view) {
        if (formParam.confirmedRegisterTask) {
            return true;
        }
        Tuple<Boolean, TaskInst> registerResult = registerTask(formParam, false, true, view);
        return registerResult.item1;
    }


    /**
     * Returns (true, TaskInst) when the run may go on; the TaskInst records whether a task was
     * actually registered and the request id. Returns (false, null) after any failure, once the
     * user has been told why. When shouldRegisterTask is false, no service call is made and the
     * TaskInst reports registered as false.
     */
    private Tuple<Boolean, TaskInst> registerTask(RuleExecuteFormParam formParam, boolean force, boolean testRegister, IFormView view) {
        // 请求内容ID
        Long requestId = DB.genGlobalLongId();
        // 注册任务
        boolean shouldRegisterTask = shouldRegisterTask(formParam.analysisModel);
        boolean taskInstRegistered = false;
        if (shouldRegisterTask) {
            Long creatorId = RequestContext.get().getCurrUserId();
            // Builds one org-period pair per selected organization, all with the same period id,
            // as string maps.
            List<Map<String, String>> orgPeriodList = formParam.orgIds.stream().map(orgId -> {
                Map<String, String> orgPeriodIdMap = new HashMap<>(4);
                orgPeriodIdMap.put("orgId", String.valueOf(orgId));
                orgPeriodIdMap.put("periodId", String.valueOf(formParam.periodId));
                return orgPeriodIdMap;
            }).collect(Collectors.toList());
            String businessKey = this.getBusinessKey();
            String businessInfo = getBusinessInfo();
            GenericServiceResult<String> registerTaskResult = TaskInstMService.registerTask(
                formParam.anaModelId, requestId, orgPeriodList, creatorId, force, testRegister, businessKey,
                businessInfo, TaskInstExecEnum.MANUAL.getCode());
            // A null success flag counts as failure. A failure without a code is logged and shown
            // as a generic error.
            if (registerTaskResult.getSuccess() == null || !registerTaskResult.getSuccess()) {
                String errorCode = registerTaskResult.getCode();
                if (StringUtils.isEmpty(errorCode)) {
                    logger.error("[FI-PA] RuleExecute TaskInst register error");
                    view.showErrorNotification(ResManager.loadKDString("执行提交异常。", "PARuleExecuteFormPlugin_5", "fi-pa-formplugin", new Object[0]));
                    return new Tuple<>(false, null);
                }
                // Code 201 asks the user to confirm and resumes through confirmCallBack. Code 401
                // only shows the task information with an OK button. Any other code is shown as an
                // error. In every case the current attempt ends.
                switch (errorCode) {
                case "201":
                    // 确认的消息
                    view.showConfirm(registerTaskResult.getMessage(), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CALLBACKID_REGISTERTASK, this));
                    break;
                case "401":
                    // 需要展示任务的信息
                    view.showConfirm(registerTaskResult.getMessage(), MessageBoxOptions.OK);
                    break;
                default:
                    view.showErrorNotification(registerTaskResult.getMessage());
                    break;
                }
                return new Tuple<>(false, null);
            }
            taskInstRegistered = true;
        }
        return new Tuple<>(true, new TaskInst(taskInstRegistered, requestId));
    }

    @Override
	protected double getTaskPercent(IDataSimpleWorkTaskStatisticStatus statisticStatus) {
	    // Maps the task status to a percent and a status text. An error gives -1 with the task's
	    // message, or a generic one if there is none. An unfinished task gives 0 with a
	    // still-running text. A finished task gives 100. A null status returns 0 and leaves both
	    // texts unchanged.
	    IDataModel model = this.getModel();
		if (statisticStatus != null) {
			long[] taskProcRecStatistics = statisticStatus.getTaskProcRecStatistics();
			String statusMessage = statisticStatus.getStatusMessage();
			int percent = 0;
			boolean taskEnd = statisticStatus.isTaskEnd();
			boolean withError = statisticStatus.isWithError();
			// The tips text is cleared on every status update that has a status.
			model.setValue("tipsinfo",null);
			if (withError) {
				model.setValue("executioninfo", statusMessage == null ? ResManager.loadKDString("执行异常。", "PARuleExecuteFormPlugin_18", "fi-pa-formplugin", new Object[0]) : statusMessage);
				percent = -1;
			} else if (!taskEnd) {
				model.setValue("executioninfo", ResManager.loadKDString("规则正在执行中，可前往盈利能力分析-任务管理查看执行进度。", "PARuleExecuteFormPlugin_24", "fi-pa-formplugin", new Object[0]));
			} else {
				// A finished task is reported as complete only when element 3 of the
				// processed-record statistics is zero; otherwise it is reported as failed.
				if (taskProcRecStatistics[3] == 0L) {
					model.setValue("executioninfo", ResManager.loadKDString("执行完成。", "PARuleExecuteFormPlugin_22", "fi-pa-formplugin", new Object[0]));
				} else {
					model.setValue("executioninfo",ResManager.loadKDString("执行失败。", "PARuleExecuteFormPlugin_23", "fi-pa-formplugin", new Object[0]));
				}
				percent = 100;
			}
			return percent;
		}
		return (double) 0;
	}
	
	
    /**
     * 切换图片
     */
	private void changeImage(String imageUrl) {
		// Swaps the picture in the imageap control by updating its imageKey metadata.
		Map<String,Object> data = new HashMap<>();
		data.put("imageKey", imageUrl);
		IFormView view = getView();
		view.updateControlMetadata("imageap", data);
	}
	
	/**
	 * 打开执行日志列表
	 * @param view
	 * @param formParam
	 */
	private void openExecutionLogListView(IFormView view, RuleExecuteFormParam formParam) {
		// Opens the execution log list in a new main tab, filtered by system, model and start
		// period. The organization is passed only when exactly one is selected, because the
		// parameter holds a single id.
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setFormId("bos_list");
		listShowParameter.setBillFormId("pa_executionlog");
		listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		listShowParameter.setParentFormId(view.getFormShowParameter().getFormId());
		if (formParam.orgIds != null && formParam.orgIds.size() == 1) {
		    listShowParameter.setCustomParam("org_field", formParam.orgIds.get(0));
		}
		listShowParameter.setCustomParam("analysis_system", formParam.anaSystemId);
		listShowParameter.setCustomParam("analysis_model", formParam.anaModelId);
		listShowParameter.setCustomParam("startperiod", formParam.periodId);
		view.showForm(listShowParameter);
	}
	
	/**
	 * 打开任务列表
	 * @param view
	 * @param formParam
	 */
	private void openTaskListView(IFormView view, RuleExecuteFormParam formParam) {
		// The task list opens in a new main tab, filtered only by system and model.
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setFormId("bos_list");
		listShowParameter.setBillFormId("faf_taskmanagement");
		listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		listShowParameter.setParentFormId(view.getFormShowParameter().getFormId());
		listShowParameter.setCustomParam("analysis_system", formParam.anaSystemId);
		listShowParameter.setCustomParam("analysis_model", formParam.anaModelId);
		view.showForm(listShowParameter);
	}

    /**
     * 执行时必要参数
     */
    private static class RuleExecuteFormParam {
        /**
         * System and model are read by id and then loaded from cache. Plan, rule and organizations
         * are taken from the form's own objects.
         */
        private Long anaSystemId;
        private DynamicObject analysisSystem;
        private Long anaModelId;
        private DynamicObject analysisModel;
        /**
         * Derived from orgCol; stays null when the organization field is empty.
         */
        private List<Long> orgIds;
        private DynamicObjectCollection orgCol;
        private Long businessPlanId;
        private DynamicObject businessPlan;
        private Long businessRuleId;
        private DynamicObject businessRule;
        private Long periodId;// startperiod_id
        private DimensionTypeEnum periodDimType;
        private Date rangeStartDate; // range_startdate
        private Date rangeEndDate; // range_enddate

        /**
         * These flags are false in every snapshot built by get(); only confirmCallBack sets them
         * before calling ruleExecute.
         */
        private boolean confirmedRegisterTask; // 确认注册任务
        private boolean confirmedDataReport; // 确认数据报告未通过
        private boolean confirmedAdjust; // 确认调整单未审核

        /**
         * Builds a new snapshot on every call. Missing values stay null: no model means no
         * periodDimType, and an empty organization field means no orgIds.
         */
        public static RuleExecuteFormParam get(IDataModel model) {
            RuleExecuteFormParam formParam = new RuleExecuteFormParam();
            formParam.anaSystemId = (Long) model.getValue("analysis_system_id");
            if (formParam.anaSystemId != null) {
                formParam.analysisSystem = BusinessDataServiceHelper.loadSingleFromCache(formParam.anaSystemId, "pa_anasystemsetting");
            }
            formParam.anaModelId = (Long) model.getValue("analysis_model_id");
            if (formParam.anaModelId != null) {
                formParam.analysisModel =
                    BusinessDataServiceHelper.loadSingleFromCache(formParam.anaModelId, "pa_analysismodel");
            }
            formParam.orgCol = (DynamicObjectCollection) model.getValue("org_field");
            if (formParam.orgCol != null) {
                // Each row of the multi-value organization field keeps the organization id in
                // fbasedataid_id.
                formParam.orgIds = formParam.orgCol.stream().map(dy -> dy.getLong("fbasedataid_id"))
                    .collect(Collectors.toCollection(ArrayList::new));
            }
            formParam.businessPlanId = (Long) model.getValue("business_plan_id");
            formParam.businessPlan = (DynamicObject) model.getValue("business_plan");
            formParam.businessRuleId = (Long) model.getValue("business_rule_id");
            formParam.businessRule = (DynamicObject) model.getValue("business_rule");
            formParam.periodId = (Long) model.getValue("startperiod_id");
            if (formParam.analysisModel != null) {
                formParam.periodDimType =
                    FormPluginUtil.getDimensionTypeEnumByModelAndDim(formParam.analysisModel, DimensionNecessityEnum.PERIOD.getCode());
            }
            formParam.rangeStartDate = (Date) model.getValue("range_startdate");
            formParam.rangeEndDate = (Date) model.getValue("range_enddate");
            return formParam;
        }

        /**
         * The order matters, because later checks rely on earlier ones. verifyBusiPlanOrRule reads
         * analysisModel and orgCol, and verifyPeriod reads orgIds; the earlier checks have already
         * ensured these are present.
         */
        public boolean verifyRuleExec(IFormView view) {
            return verifyAnalysisSystem(view) && verifyAnalysisModel(view) && verifyOrg(view)
                && verifyBusiPlanOrRule(view) && verifyPeriod(view);
        }

        /**
         * Each verify method shows a tip for the first problem it finds and returns false.
         */
        public boolean verifyAnalysisSystem(IFormView view) {
            if (analysisSystem == null) {
                view.showTipNotification(ResManager.loadKDString("请填写分析体系。", "PARuleExecuteFormPlugin_6",
                    "fi-pa-formplugin", new Object[0]));
                return false;
            }
            if (!EnableStatusEnum.enable.getCodeString().equals(analysisSystem.getString("enable"))) {
                view.showTipNotification(ResManager.loadKDString("分析体系被更改已不是可用状态，请重新选择。",
                    "PARuleExecuteFormPlugin_7", "fi-pa-formplugin", new Object[0]));
                return false;
            }
            return true;
        }

        public boolean verifyAnalysisModel(IFormView view) {
            if (analysisModel == null) {
                view.showTipNotification(ResManager.loadKDString("请填写分析模型。", "PARuleExecuteFormPlugin_8",
                    "fi-pa-formplugin", new Object[0]));
                return false;
            }
            if (!EnableStatusEnum.enable.getCodeString().equals(analysisModel.getString("enable"))) {
                view.showTipNotification(ResManager.loadKDString("分析模型被更改已不是可用状态，请重新选择。",
                    "PARuleExecuteFormPlugin_9", "fi-pa-formplugin", new Object[0]));
                return false;
            }
            // A model that has a newer version is refused with the message from ValidatorTipsUtil.
            String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(analysisModel.getLong("id"));
            if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                view.showTipNotification(modelNewVersionMsg);
                return false;
            }
            return true;
        }

        public boolean verifyOrg(IFormView view) {
            if (orgIds != null && !orgIds.isEmpty()) {
                return true;
            }
            // 组织不能为空
            view.showTipNotification(ResManager.loadKDString("请填写组织。", "PARuleExecuteFormPlugin_11",
                "fi-pa-formplugin", new Object[0]));
            return false;
        }

        /**
         * Requires a rule or, failing that, a plan; the rule wins when both are set. Each selected
         * organization is then checked in turn. The first organization that cannot use the
         * selection stops validation with a message naming it.
         */
        private boolean verifyBusiPlanOrRule(IFormView view) {
            QFilter baseFilter = new QFilter("analysissystem", "=", anaSystemId).and(new QFilter("analysismodel", "=", analysisModel.get("id")));
            // 组织与业务规则都填写的话业务规则不能被删除或者不可用
            if (businessRule != null) {
                if (!"C".equals(businessRule.getString("status"))) {
                    view.showTipNotification(ResManager.loadKDString("业务规则被更改已不是审核状态，请重新选择。",
                        "PARuleExecuteFormPlugin_12", "fi-pa-formplugin", new Object[0]));
                    return false;
                }
                if (!EnableStatusEnum.enable.getCodeString().equals(businessRule.getString("enable"))) {
                    view.showTipNotification(ResManager.loadKDString("业务规则被更改已不是可用状态，请重新选择。",
                        "PARuleExecuteFormPlugin_13", "fi-pa-formplugin", new Object[0]));
                    return false;
                }
                // The shared filter gets the same status and enable conditions checked above. The
                // organization record is read from position 1 of each row of the organization
                // field.
                baseFilter.and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()));
                Long businessRuleId = businessRule.getLong("id");
                String businessRuleName = ((OrmLocaleValue) businessRule.get("name")).get(Lang.get().toString());
                for (DynamicObject dynObj : orgCol) {
                    if (!verifyBusinessRule((DynamicObject)dynObj.get(1), baseFilter, businessRuleId, businessRuleName, view)) {
                        return false;
                    }
                }
            } else if (businessPlan != null) {
                // 不可用
                if (!EnableStatusEnum.enable.getCodeString().equals(businessPlan.getString("enable"))) {
                    view.showTipNotification(ResManager.loadKDString("规则组被更改已不是可用状态，请重新选择。",
                        "PARuleExecuteFormPlugin_14", "fi-pa-formplugin", new Object[0]));
                    return false;
                }
                baseFilter.and(new QFilter("enable", "=", EnableStatusEnum.enable.getCodeString()));
                Long businessPlanId = businessPlan.getLong("id");
                String businessPlanName = ((OrmLocaleValue) businessPlan.get("name")).get(Lang.get().toString());
                // The plan is reloaded from cache to read its rule entries, which
                // verifyBusinessPlan checks for each organization.
                DynamicObject businessPlanObj = BusinessDataServiceHelper.loadSingleFromCache(businessPlanId, "pa_businessplan");
                DynamicObjectCollection businessPlanRuleEntry = businessPlanObj.getDynamicObjectCollection("pa_businessplan_rule");
                for (DynamicObject dynObj : orgCol) {
                    if (!verifyBusinessPlan((DynamicObject)dynObj.get(1), baseFilter, businessPlanId, businessPlanName, businessPlanRuleEntry, view)) {
                        return false;
                    }
                }
            } else {
                view.showTipNotification(ResManager.loadKDString("规则组和业务规则至少需要填写一个。",
                    "PARuleExecuteFormPlugin_15", "fi-pa-formplugin", new Object[0]));
                return false;
            }
            return true;
        }

        /**
         * 验证业务规则在组织下是否可用
         */
        private boolean verifyBusinessRule(DynamicObject orgDy, QFilter baseFilter, Long businessRuleId, String businessRuleName,
            IFormView view) {
            // Runs an exists query on the rule id, the system and model, the status and enable
            // conditions, and the organization's base-data filter. If no row matches, the
            // organization cannot use the rule.
            Long orgId = orgDy.getLong("id");
            String orgName = ((OrmLocaleValue) orgDy.get("name")).get(Lang.get().toString());
            QFilter[] sumFilter = {baseFilter, BaseDataServiceHelper.getBaseDataFilter("pa_businessrule", orgId),
                new QFilter("id", "=", businessRuleId)};
            if (!QueryServiceHelper.exists("pa_businessrule", sumFilter)) {
                view.showMessage(
                    String.format(
                        ResManager.loadKDString("以下业务规则在组织：%1$s下不可用，请重新选择：%2$s。",
                            "PARuleExecuteFormPlugin_16", "fi-pa-formplugin", new Object[0]),
                        orgName, businessRuleName));
                return false;
            }
            return true;
        }

        /**
         * 验证规则组及其下的审核状态业务规则在组织下是否可用
         */
        private boolean verifyBusinessPlan(DynamicObject orgDy, QFilter baseFilter, Long businessPlanId, String businessPlanName,
            DynamicObjectCollection businessPlanRuleEntry, IFormView view) {
            // First the plan itself must be visible to the organization. Then every rule listed in
            // the plan must be among the status-C rules that the organization can use under the
            // same filter.
            Long orgId = orgDy.getLong("id");
            String orgName = ((OrmLocaleValue) orgDy.get("name")).get(Lang.get().toString());
            QFilter[] sumFilter = {baseFilter, BaseDataServiceHelper.getBaseDataFilter("pa_businessplan", orgId),
                new QFilter("id", "=", businessPlanId)};
            if (!QueryServiceHelper.exists("pa_businessplan", sumFilter)) {
                view.showMessage(
                    String.format(
                        ResManager.loadKDString("以下规则组在组织：%1$s下不可用，请重新选择：%2$s。",
                            "PARuleExecuteFormPlugin_17", "fi-pa-formplugin", new Object[0])
                            ,
                        orgName, businessPlanName));
                return false;
            }
            // 相同的规则组下面相同组织的规则能使用
            QFilter[] ruleOrgFilter = {baseFilter, new QFilter("status", "=", "C"), BaseDataServiceHelper.getBaseDataFilter("pa_businessrule", orgId)};
            Set<Object> ruleIdSet = new HashSet<Object>(
                QueryServiceHelper.queryPrimaryKeys("pa_businessrule", ruleOrgFilter, null, -1));
            // Names of unusable rules are each appended after a comma, and the leading comma is
            // cut off at the end; for example, rules A and B give "A,B". If the organization can
            // use no rules at all, every rule of the plan is listed.
            StringBuilder notMatchingBusinessRuleName = new StringBuilder();
            for (DynamicObject entryObj : businessPlanRuleEntry) {
                DynamicObject entryBusinessRule = entryObj.getDynamicObject("rulenumber");
                if (!ruleIdSet.isEmpty() && ruleIdSet.contains(entryBusinessRule.getLong("id"))) {
                    continue;
                }
                String businessRuleName = ((OrmLocaleValue) entryBusinessRule.get("name")).get(Lang.get().toString());
                notMatchingBusinessRuleName.append(',').append(businessRuleName);
            }

            if (notMatchingBusinessRuleName.length() > 0) {
                view.showMessage(
                    String.format(
                        ResManager.loadKDString("以下业务规则在组织：%1$s下不可用，请重新选择：%2$s。",
                            "PARuleExecuteFormPlugin_16", "fi-pa-formplugin", new Object[0]),
                        orgName, notMatchingBusinessRuleName.substring(1)));
                return false;
            }
            return true;
        }

        /**
         * A period is required unless the period dimension is date-typed; a zero id counts as
         * missing. The open/closed status check runs only when validatePrePeriodStatus is true for
         * the model.
         */
        private boolean verifyPeriod(IFormView view) {
            boolean isDatetimeDimType = DimensionTypeEnum.DATE == periodDimType;
            if (!isDatetimeDimType && (periodId == null || periodId == 0)) {
                view.showTipNotification(
                    ResManager.loadKDString("请填写期间。", "PARuleExecuteFormPlugin_10", "fi-pa-formplugin", new Object[0]));
                return false;
            }
            // 检查期间开关状态
            if (FormPluginUtil.validatePrePeriodStatus(anaModelId)
                && !FormPluginUtil.validatePeriodStatus(anaModelId, new HashSet<>(orgIds), Collections.singleton(periodId))) {
                // The wording differs only by whether more than one organization is selected.
                if (orgIds.size() > 1) {
                    view.showTipNotification(ResManager.loadKDString(
                        "当前所选期间中有包含处于关闭状态的期间，请到【基础设置】-【期间管理】打开相应的期间。", "PARuleExecuteFormPlugin_25",
                        "fi-pa-formplugin", new Object[0]));
                } else {
                    view.showTipNotification(ResManager.loadKDString(
                        "当前期间处于关闭状态，请到【基础设置】-【期间管理】打开期间。", "PARuleExecuteFormPlugin_26",
                        "fi-pa-formplugin", new Object[0]));
                }
                return false;
            }
            return true;
        }
    }

}
