/*
 * Runs a report form that sums allocation results of an analysis model. The header fields form a
 * chain in which each choice narrows and resets the next: analysis model, business rule, rule
 * step, measure, organization, execution batch and period. Choosing a model rebuilds the
 * grouping-dimension combo and the filter grid from the model's summary entity, and shows either
 * an account basedata field or a text field fed by an F7 list. verifyQuery checks the chain in
 * order before a report runs, and afterQuery clears the tree-search state kept in the page cache
 * under keys prefixed by the page id. Clicking a send or receive amount opens a trace form built
 * from the executed query and the clicked row.
 */
package kd.fi.pa.formplugin.dataquery;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportTreeModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.ReportTree;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.pa.cost.DimensionTypeEnum;
import kd.fi.pa.dto.RuleExecutionLogDTO;
import kd.fi.pa.dto.TagTextFiledData;
import kd.fi.pa.enums.BusinessRuleStepTypeEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.formplugin.datareview.FAFReviewSourceHelper;
import kd.fi.pa.formplugin.datareview.dto.FAFReviewSourceDTO;
import kd.fi.pa.formplugin.util.PluginExceptionHelper;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PALogHelper;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.anamodel.DimensionField;
import kd.fi.pa.util.BaseDataUtil;
import kd.fi.pa.utils.PAUtil;

/**
 * 汇总查询报表插件
 * 
 */
public class SumQueryReportFormDataPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener,
		BeforeFilterF7SelectListener, SearchEnterListener, HyperLinkClickListener {
	
	/**
	 * 异常日志
	 */
	private static final Log logger = LogFactory.getLog(SumQueryReportFormDataPlugin.class);
	
	/**
	 * 科目文本框F7回调标识
	 */
	private static final String ACTION_SET_F_DATABASE = "action_set_database";
	
	/**
	 * Registers the filter panel as a custom control, so the framework asks onGetControl for it
	 * and the panel can be swapped for SumQueryReportFilter.
	 */
	@Override
    public void initialize() {
        this.getView().addCustomControls(new String[]{"reportfilterap"});
    }
	
	@Override
	public void onGetControl(OnGetControlArgs e) {
		String key = e.getKey();
		if ("reportfilterap".equals(key)) {
			Control control = e.getControl();
			// The instanceof check stops the panel from being wrapped a second time when the
			// control is requested again. A null control is left unchanged.
			if (control != null
					&& control instanceof SumQueryReportFilter == false) {
				e.setControl(SumQueryReportFilter.create((ReportFilter) control));
			}
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		
		// Works from the model already on the form. It rebuilds the grouping dimensions and filter
		// columns and picks which account field to show. With no model, both lists end up empty
		// and both account fields are hidden.
		resetSummaryDim();
		resetFilterCondition();
		setAccountFieldVisible((DynamicObject)this.getModel().getValue("analysismodel"));
	}
	
	/**
	 * Returns true only when every required header value is present, the model's data table exists
	 * and the chosen batch log still exists.
	 */
	public boolean verifyQuery(ReportQueryParam queryParam) {
		IDataModel model = this.getModel();
		IReportView view = this.getView();
		// The && chain short-circuits, so only the first missing value in the order model, rule,
		// step, measure, org, batch, period produces a notification. Reordering the calls changes
		// which message the user sees first.
		boolean mustInputResult = this.validateModel() && this.validateBusinessRule() && this.validateRuleStep()
				&& this.validateMeasure() && this.validateOrg() && this.validateBatch() && this.validatePeriod();
		
		if(mustInputResult) {
			// 检测分析模型是否已经建表
			Long modelId = (Long) model.getValue("analysismodel_id"); 
			// Checked again here because a model can be chosen before its data table is built;
			// resetSummaryDim and resetFilterCondition show the same message.
			if (!AnalysisModelTable.isTableCreated(modelId)) {
				view.showErrorNotification(ResManager.loadKDString("该模型还没有数据表，请先建表。", "SumQueryReportFormDataPlugin_6", "fi-pa-formplugin", new Object[0]));
				return false;
			}
			
			//校验批次ID是否存在
			String execLogId = (String)model.getValue("execlogid");
			// The log id is stored as text and parsed to a Long. The check is against
			// pa_executionlog, so a log removed after it was picked fails here.
			boolean logExist = QueryServiceHelper.exists("pa_executionlog", Long.valueOf(execLogId));
			if(!logExist) {
				view.showErrorNotification(ResManager.loadKDString("该执行批次数据有误，请重新选择。", "SumQueryReportFormDataPlugin_7", "fi-pa-formplugin", new Object[0]));
	    		return false;
			}
			
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		// Both fields get their values from pop-up lists that click opens.
		this.addClickListeners(new String[] {"execnumber","txtaccount"});
		
		// Hyperlink clicks on the report grid are routed to hyperLinkClick.
		ReportList reportList = (ReportList)this.getView().getControl("reportlistap");
		reportList.addHyperClickListener(this);
		
		// One listener serves every basedata field registered below; beforeF7Select tells them
		// apart by property name.
		BasedataEdit analysisModelEdit = (BasedataEdit) this.getControl("analysismodel");
		analysisModelEdit.addBeforeF7SelectListener(this);
		
		BasedataEdit businessRuleEdit = (BasedataEdit) this.getControl("businessrule");
		businessRuleEdit.addBeforeF7SelectListener(this);
		
		BasedataEdit ruleStepEdit = (BasedataEdit) this.getControl("rulestep");
		ruleStepEdit.addBeforeF7SelectListener(this);
		
		BasedataEdit measureEdit = (BasedataEdit) this.getControl("measure");
		measureEdit.addBeforeF7SelectListener(this);
		
		BasedataEdit orgEdit = (BasedataEdit) this.getControl("org");
		orgEdit.addBeforeF7SelectListener(this);
		
		BasedataEdit periodEdit = (BasedataEdit) this.getControl("period");
		periodEdit.addBeforeF7SelectListener(this);
		
		
		BasedataEdit accountEdit = (BasedataEdit) this.getControl("account");
		accountEdit.addBeforeF7SelectListener(this);
		
		// F7 on a dimension column of the filter grid arrives through the
		// BeforeFilterF7SelectEvent overload.
		FilterGrid filterGrid = (FilterGrid) this.getControl("filtergridap");
		filterGrid.addBeforeF7SelectListener(this);
		
		// Pressing Enter in the search box runs search over the report tree.
		Search search = (Search) this.getControl("searchap");
		search.addEnterListener(this);
	}
	
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		String clickKey = evt.getFieldName();
		DynamicObject rowData = evt.getRowData();
		try {
			// report_send passes true as the onlyShowProcessBefore flag and report_receive passes
			// false; clicks on other columns do nothing. Any failure is rethrown as a business
			// exception through PluginExceptionHelper.
			if("report_send".equals(clickKey)){
				this.openReviewSourceForm(true, rowData);
			}else if("report_receive".equals(clickKey)){
				this.openReviewSourceForm(false, rowData);
			}
		}
		catch(Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
	}
	
	/**
	 * Builds the trace parameters from the filter of the query that produced the grid, not from
	 * the current header values. Header edits made after the report ran are therefore not
	 * reflected.
	 */
	private void openReviewSourceForm(boolean onlyShowProcessBefore,DynamicObject rowData) {
		//查询条件
		FilterInfo filterInfo = this.getQueryParam().getFilter();
		
		//构造溯源参数对象
		FAFReviewSourceDTO reviewSourceDTO = new FAFReviewSourceDTO();
		reviewSourceDTO.setModelId(this.getFilterModelId());
		reviewSourceDTO.setSubExecLogId(this.getFilterSubExecLogId());
		reviewSourceDTO.setPeriodId(this.getFilterPeriodId());
		reviewSourceDTO.setOnlyShowProcessBefore(onlyShowProcessBefore);
		//组织
		reviewSourceDTO.setOrgIds(filterInfo.getDynamicObjectCollection("org").stream().map(dy ->dy.getLong("id")).collect(Collectors.toList()));
		//科目
		@SuppressWarnings("unchecked")
		List<Long> filterAccountIds = (List<Long>)this.getQueryParam().getCustomParam().get("filterAccountIds");
		// filterAccountIds comes from the query's custom parameters. Accounts are set on the DTO
		// only when that list has entries; otherwise they stay unset.
		if(!CollectionUtils.isEmpty(filterAccountIds)) {
			reviewSourceDTO.setAccountIds(filterAccountIds);
		}
		
		//表头自定义过滤条件
		FilterGrid filterGrid = (FilterGrid) this.getControl("filtergridap");
        // The grid's current condition is passed on as JSON.
        FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();
        String customFilterJson = SerializationUtils.toJsonString(filterCondition);
        reviewSourceDTO.setCustomFilterJson(customFilterJson);
		
        //行数据中的维度信息
        List<QFilter> dimQFilters = this.getDimQFilterByRowData(rowData);
        // One equality filter per grouping dimension of the clicked row. When the row yields none,
        // the dimension filter JSON stays unset.
        if(!dimQFilters.isEmpty()) {
        	reviewSourceDTO.setDimFilterValueJson(SerializationUtils.toJsonString(dimQFilters));
        }
        
        //溯源
        FAFReviewSourceHelper.showReviewSourceForm(this.getView(), reviewSourceDTO);
	}

	@Override
	public void click(EventObject evt) {
		// Exceptions from either action are rethrown as business exceptions.
		String clickKey =  ((Control)evt.getSource()).getKey();
		try {
			if(StringUtils.equals("execnumber",clickKey)) {
				// The batch list depends on the model and business rule, and the rule step must
				// also be chosen. Each validate call shows its own message and stops the chain.
				if(this.validateModel() && this.validateBusinessRule() && this.validateRuleStep()) {
					this.openExecLogF7();
				}
			}else if(Objects.equals("txtaccount", clickKey)){
				//要使用F7控件录入"txtaccount"
				this.clickSetAccountVal();
			}
		}catch(Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String actionId = event.getActionId();
		try {
			if(StringUtils.equals("execLogF7", actionId)) {
				ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)event.getReturnData();
				if(CollectionUtils.isEmpty(selectedRows)) {
					return;
				}
				// Only the first selected row is used. The chosen log fills the batch number, its
				// id and the period, which is taken from the log's start period.
				ListSelectedRow selectedRow = selectedRows.get(0);
				Long execLogId = (Long)selectedRow.getPrimaryKeyValue();
				QFilter idFilter = new QFilter("id","=",execLogId);
				DynamicObject logDy = QueryServiceHelper.queryOne("pa_executionlog", "id,number,startperiod", new QFilter[] {idFilter});
				this.getModel().setValue("execnumber", logDy.getString("number"));
				this.getModel().setValue("execlogid", logDy.getLong("id"));
				this.getModel().setValue("period", logDy.getLong("startperiod"));
			}
			//Text框回调
			if(ACTION_SET_F_DATABASE.equals(actionId)) {
				// TagTextFiledData turns the F7 return into display text in txtaccount and stored
				// values in txtaccountstorage, then writes both to the model. Errors in this
				// method are shown as a tip rather than rethrown.
				TagTextFiledData filedData = new TagTextFiledData("txtaccount","txtaccountstorage");
				filedData.callBackValue(event.getReturnData());
				//保存到字段
				filedData.fillValue(this.getModel());
			}
		}catch(Exception e) {
			PluginExceptionHelper.showExceptionTip(e, this.getView());
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		IDataModel model = this.getModel();

		// Each branch narrows the F7 list for one header field. A field that depends on earlier
		// ones cancels the F7 when a prerequisite is empty, and the validate method has already
		// named the missing value.
		String fieldKey = evt.getProperty().getName();
		if(StringUtils.equals("analysismodel", fieldKey)) {
			//分析模型 -> 可用于汇总查询的模型
			List<Long> modelIdList = PAAnalysisModelHelper.getSummaryQueryModelIdList();
			evt.addCustomQFilter(new QFilter("id", "in", modelIdList));
		}
		else if(StringUtils.equals("businessrule", fieldKey)) {
			//业务规则 -> 有权限且属于当前分析模型
			if(!this.validateModel()) {
				evt.setCancel(true);
				return;
			}
			
			// Without permission on every organization, rules are limited to base data visible to
			// the permitted organizations. The filter by analysis model applies in both cases.
			HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),"15","pa","pa_businessrule","47150e89000000ac");
	        if (!permOrgResult.hasAllOrgPerm()) {
	        	List<Long> orgIdList = permOrgResult.getHasPermOrgs();
	        	QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("pa_businessrule", orgIdList, true);
	        	evt.addCustomQFilter(baseDataFilter);
	        }
			
			Long modelId = (Long) model.getValue("analysismodel_id"); 
			evt.addCustomQFilter(new QFilter("analysismodel", "=", modelId));
		}
		else if(StringUtils.equals("rulestep", fieldKey)) {
			//规则步骤 -> 属于分摊类型的规则
			if(!this.validateModel()) {
				evt.setCancel(true);
				return;
			}
			if(!this.validateBusinessRule()) {
				evt.setCancel(true);
				return;
			}
			Long businessRuleId = (Long) model.getValue("businessrule_id");
			List<Long> allocationRuleIdList = PARuleHelper.getAllocationRuleIdList(businessRuleId);
			evt.addCustomQFilter(new QFilter("id", "in", allocationRuleIdList));
		}
		else if(StringUtils.equals("measure", fieldKey)) {
			//分摊度量值 -> 对应分摊规则的分摊度量字段
			if(!this.validateModel()) {
				evt.setCancel(true);
				return;
			}
			if(!this.validateBusinessRule()) {
				evt.setCancel(true);
				return;
			}
			if(!this.validateRuleStep()) {
				evt.setCancel(true);
				return;
			}
			Long ruleStepId = (Long)model.getValue("rulestep_id");
			// Measures come from the mulbasedatafield entries of the rule step, loaded as
			// pa_sharerulenew. If the step cannot be loaded, no extra filter is added.
			DynamicObject allocationRuleDy = BusinessDataServiceHelper.loadSingleFromCache(ruleStepId, "pa_sharerulenew");
			if(allocationRuleDy != null) {
				DynamicObjectCollection measureDyCol = allocationRuleDy.getDynamicObjectCollection("mulbasedatafield");
				List<Long> measureIdList = measureDyCol.stream().map(dy ->dy.getLong("fbasedataid.id")).collect(Collectors.toList());
				evt.addCustomQFilter(new QFilter("id", "in", measureIdList));
			}
		}
		else if(StringUtils.equals("org", fieldKey)) {
			//组织 -> 有权限且符合分摊规则的组织
			if(!this.validateModel()) {
				evt.setCancel(true);
				return;
			}
			if(!this.validateBusinessRule()) {
				evt.setCancel(true);
				return;
			}
			if(!this.validateRuleStep()) {
				evt.setCancel(true);
				return;
			}
			// Organization permission is checked against pa_sumquery here, whereas the business
			// rule branch checks pa_businessrule. Permitted organizations and the step's own
			// organization filter both apply.
			HasPermOrgResult permResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),"15","pa","pa_sumquery","47150e89000000ac");
	        if (!permResult.hasAllOrgPerm()) {
	        	List<Long> orgIdList = permResult.getHasPermOrgs();
	        	evt.addCustomQFilter(new QFilter("id", "in", orgIdList));
	        }
			Long ruleStepId = (Long) model.getValue("rulestep_id");
			Long modelId = (Long) model.getValue("analysismodel_id"); 
			QFilter orgFilter = PARuleHelper.getAllocationRuleOrgFilter(ruleStepId, modelId);
			// A null filter from the helper means the rule step adds no organization restriction.
			if(orgFilter != null) {
				evt.addCustomQFilter(orgFilter);
			}
			
		}
		else if(StringUtils.equals("period", fieldKey)) {
			//期间
			if(!this.validateModel()) {
				evt.setCancel(true);
				return;
			}
			if(!this.validateBusinessRule()) {
				evt.setCancel(true);
				return;
			}
			Long businessRuleId = (Long) model.getValue("businessrule_id");
			Long modelId = (Long) model.getValue("analysismodel_id");
			QFilter periodFilter = PARuleHelper.getBusinessRulePeriodFilter(businessRuleId,modelId);
			// Periods are limited by the rule and model only when the helper returns a filter.
			if(periodFilter != null) {
				evt.addCustomQFilter(periodFilter);
			}
		}
		else if(StringUtils.equals("account", fieldKey)) {
			//根据科目维度控制过滤条件中科目F7可选项
			if(!this.validateModel()) {
				evt.setCancel(true);    
				return;
			}
			Long modelId = (Long)model.getValue("analysismodel_id");
			// Looks up the model's account-necessity dimension. The account-type filter is added
			// only when that dimension is sourced from bd_accountview, the same case in which
			// setAccountFieldVisible shows this field.
			DynamicObject accountDimDy = PAAnalysisModelHelper.queryModelNecessityAccountDimension(modelId);
			DynamicObject dimDy = BusinessDataServiceHelper.loadSingleFromCache(accountDimDy.get("dimension_entry.dimension.id"), "pa_dimension");
			if(Objects.equals("bd_accountview", dimDy.getString("dimensionsource.id"))) {
				QFilter accountTypeFilter = PADimensionHelper.getDimensionTypeQFilter(dimDy);
				if(accountTypeFilter != null) {
					evt.addCustomQFilter(accountTypeFilter);
				}
			}
		}
	}
	
	@Override
	public void beforeF7Select(BeforeFilterF7SelectEvent evt) {
		// Filter grid field names look like dimensionNumber.property, and only names with exactly
		// one dot get a dimension group filter. For example, "dept.name" splits into "dept" and
		// "name", and "dept" is looked up; "dept" alone or "a.b.c" is left unfiltered.
		String[] fieldNameSplit = evt.getFieldName().split("\\.");
		if(fieldNameSplit.length==2) {
			//维度基础资料字段
			Long modelId = (Long)this.getModel().getValue("analysismodel_id");
			DynamicObject modelDy = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
			if(modelDy != null) {
				QFilter numberFilter = new QFilter("number", "=", fieldNameSplit[0]);
				QFilter systemFilter = new QFilter("system", "=", modelDy.getDynamicObject("analysis_system").getPkValue());
				// The dimension is found by its number within the analysis system of the current
				// model.
				DynamicObject dimDy = BusinessDataServiceHelper.loadSingleFromCache("pa_dimension", new QFilter[] {numberFilter,systemFilter});
				QFilter dimGroupFilter = PADimensionHelper.getDimGroupFilter(dimDy);
				if(dimGroupFilter != null) {
					evt.addCustomQFilter(dimGroupFilter);
				}
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs args) {
		IDataModel model = this.getModel();
		String name = args.getProperty().getName();
		try {
			// Each branch clears the fields that depend on the changed one, following the header
			// chain from model to rule to step.
			if (StringUtils.equals("analysismodel", name)) {
				//改变分析模型时清空相关字段,重新生成汇总维度和过滤条件
				model.setValue("businessrule", null);
				model.setValue("account", null);
				model.setValue("txtaccount", null);
				model.setValue("txtaccountstorage", null);
				// Summary dimensions and filter columns are rebuilt for the new model;
				// processFilterCondition also switches which account field is visible.
				this.processSummaryDim();
				this.processFilterCondition();
				return;
			}
			
			if(StringUtils.equals("businessrule", name)) {
				// A new rule invalidates the step and the period, since both are filtered by the
				// rule.
				model.setValue("rulestep", null);
				model.setValue("period", null);
				return;
			}
			
			if(StringUtils.equals("rulestep", name)) {
				// A new step clears the organizations, defaults the measure to the step's first
				// measure and fills in the latest batch. No return follows, but the checks below
				// compare other names and do nothing.
				model.setValue("org", null);
				this.processMeasure();
				this.processExecNumber();
			}
			
			if(StringUtils.equals("execnumber", name)) {
				//执行日志编号清空时,同时清空执行日志ID和期间
				String newValue = (String)args.getChangeSet()[0].getNewValue();
				if(StringUtils.isEmpty(newValue)) {
					model.setValue("execlogid",null);
					model.setValue("period", null);
				}
			}
			
			if(StringUtils.equals("txtaccount", name)) {
				//如果描述为空,存储值也设置为空
				String newValue = (String)args.getChangeSet()[0].getNewValue();
				if(StringUtils.isEmpty(newValue)) {
					model.setValue("txtaccountstorage",null);
				}
				return;
			}
		}catch(Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		try {
			//缓存处理
			this.resetPageCache();
		}catch(Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		if (StringUtils.equals("reset", operateKey)) {
			//恢复默认按钮的处理
			this.resetSummaryDim();
			this.resetFilterCondition();
		}
	}
	
	@Override
	public void search(SearchEnterEvent evt) {
		IReportView view = this.getView();
		
		// Each Enter moves to the next node whose text contains the search text, cycling through
		// the matches. The walk state lives in the page cache under keys prefixed by the page id.
		String searchText = evt.getText();
	    if (StringUtils.isEmpty(searchText)) {
	    	view.showTipNotification(ResManager.loadKDString("搜索内容不能为空。", "SumQueryReportFormDataPlugin_10", "fi-pa-formplugin", new Object[0]));
	        return;
	    }
	    ReportTree reportTree = (ReportTree) this.getControl("reporttreeap");
	    IReportTreeModel reportModel = reportTree.getReportModel();
	    List<TreeNode> treeNodeList = reportModel.getTreeModel().getNodes();
	    // Children are attached to each node by parent id, so rootNode.getTreeNode can later find
	    // any descendant while expanding ancestors.
	    Map<String, List<TreeNode>> treeNodeMap = treeNodeList.stream().collect(Collectors.groupingBy(TreeNode::getParentid));
	    for(TreeNode treeNode : treeNodeList) {
	    	String id = treeNode.getId();
	    	List<TreeNode> childTreeNodeList = treeNodeMap.get(id);
	    	if(childTreeNodeList != null && !childTreeNodeList.isEmpty()) {
	    		treeNode.setChildren(childTreeNodeList);
	    	}
	    }
	    // The root node, with id -1, is never counted as a match.
	    List<TreeNode> matchTreeNodeList = treeNodeList.stream().filter(treeNode ->treeNode.getText().contains(searchText)&&!StringUtils.equals(treeNode.getId(),"-1")).collect(Collectors.toList());
	    
	    TreeNode rootTreeNode = treeNodeList.stream().filter(treeNode ->StringUtils.equals(treeNode.getId(),"-1")).findAny().orElse(null);
	    
	    List<TreeNode> dataTreeNodeList = null;    
	    IPageCache pageCache = view.getPageCache();
	    
	    String pageId = pageCache.getPageId();
	    String oldSearchTextCacheKey = pageId+ "_oldSearchText";
	    String searchIndexCacheKey = pageId+ "_searchIndex";
        String matchNodesCacheKey = pageId+ "_matchNodes";
        String searchNodesCacheKey = pageId+ "_searchNodes";
	    
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
	    // Starts a new match list when the text differs from the previous search or no match list
	    // is cached. Otherwise it continues with the cached list, so repeated presses step through
	    // it.
	    if((!StringUtils.isEmpty(oldSearchText)&&!StringUtils.equals(oldSearchText, searchText))||StringUtils.isEmpty(matchNodesCache)) {
	    	dataTreeNodeList = matchTreeNodeList;
	    	pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(dataTreeNodeList));
        	pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(dataTreeNodeList));
        	pageCache.put(searchIndexCacheKey, String.valueOf(0));
	        
	    }else {
	    	//从缓存中继续找
	        String searchNodesCache = pageCache.get(searchNodesCacheKey);
	        if (StringUtils.isEmpty(searchNodesCache)) {
	          dataTreeNodeList = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
	        } else {
	          dataTreeNodeList = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
	        }
	    }
	    
	    // An empty list stores the current matches with index 0 and reports that nothing was
	    // found; the next press then starts from the stored list.
	    if (dataTreeNodeList.isEmpty()) {
	    	dataTreeNodeList = matchTreeNodeList;
	    	pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(dataTreeNodeList));
        	pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(dataTreeNodeList));
        	pageCache.put(searchIndexCacheKey, String.valueOf(0));
        	view.showTipNotification(ResManager.loadKDString("已完成搜索，未找到搜索项。", "SumQueryReportFormDataPlugin_11", "fi-pa-formplugin", new Object[0]));
	        return;
	    }
	    //获取缓存的index和当前要搜索的内容进行比较
	    String indexStr = pageCache.get(searchIndexCacheKey);
	    if (StringUtils.isNotEmpty(indexStr)) {
	        int index = Integer.parseInt(indexStr);
	        // The cached index is the position to focus this time. With 3 matches, presses focus
	        // 0, 1 and 2; the fourth press reads 3, which equals the size, and wraps to 0.
	        if (index == dataTreeNodeList.size()) {
	          index = 0;
	        }
	        this.focusTreeNode(reportTree, rootTreeNode,dataTreeNodeList.get(index));
	        //把下次的开始位置加1
	        index++;
	        pageCache.put(searchIndexCacheKey,String.valueOf(index));     
	    } else {
	    	// With no cached index, the first match is focused and the index stays 0, so the next
	    	// press focuses it again.
	    	this.focusTreeNode(reportTree, rootTreeNode,dataTreeNodeList.get(0));
	        pageCache.put(searchIndexCacheKey, String.valueOf(0));
	    }
	    // Writes back the list being walked so the next press continues with it.
	    pageCache.put(searchNodesCacheKey,SerializationUtils.toJsonString(dataTreeNodeList));
	}
	
	//--------------------------------------------私有方法----------------------------------------------------//
	
	/**
	 * 校验分析模型
	 * @return
	 */
	private boolean validateModel() {
		DynamicObject analysisModelDy = (DynamicObject) this.getModel().getValue("analysismodel");
		// Each validate method shows an error notification naming the missing value and returns
		// false. Callers only cancel or stop, relying on that message.
		if (analysisModelDy == null) {
		    this.getView().showErrorNotification(ResManager.loadKDString("请选择分析模型。", "SumQueryReportFormDataPlugin_0", "fi-pa-formplugin", new Object[0]));
		    return false;
		}
		return true;
	}
	
	/**
	 * 校验业务规则
	 * @return
	 */
	private boolean validateBusinessRule() {
		DynamicObject businessRuleDy = (DynamicObject) this.getModel().getValue("businessrule");
		if (businessRuleDy == null) {
		    this.getView().showErrorNotification(ResManager.loadKDString("请选择业务规则。", "SumQueryReportFormDataPlugin_1", "fi-pa-formplugin", new Object[0]));
		    return false;
		}
		return true;
	}
	
	/**
	 * 校验规则步骤
	 * @return
	 */
	private boolean validateRuleStep() {
		DynamicObject ruleStepDy = (DynamicObject) this.getModel().getValue("rulestep");
		if (ruleStepDy == null) {
		    this.getView().showErrorNotification(ResManager.loadKDString("请选择规则步骤。", "SumQueryReportFormDataPlugin_2", "fi-pa-formplugin", new Object[0]));
		    return false;
		}
		return true;
	}
	
	private boolean validateMeasure() {
		DynamicObject measureDy = (DynamicObject) this.getModel().getValue("measure");
		if (measureDy == null) {
		    this.getView().showErrorNotification(ResManager.loadKDString("请选择分摊度量值。", "SumQueryReportFormDataPlugin_3", "fi-pa-formplugin", new Object[0]));
		    return false;
		}
		return true;
	}
	
	/**
	 * 校验组织
	 * @return
	 */
	private boolean validateOrg() {
		DynamicObjectCollection orgDyCol = (DynamicObjectCollection) this.getModel().getValue("org");
		// Organization holds a collection, so both null and empty count as missing.
		if (orgDyCol == null || orgDyCol.isEmpty()) {
		    this.getView().showErrorNotification(ResManager.loadKDString("请选择组织。", "SumQueryReportFormDataPlugin_4", "fi-pa-formplugin", new Object[0]));
		    return false;
		}
		
		return true;
	}
	
	/**
	 * 校验期间
	 * @return
	 */
	private boolean validatePeriod() {
		DynamicObject periodDy  = (DynamicObject) this.getModel().getValue("period");
		if (periodDy == null) {
		    this.getView().showErrorNotification(ResManager.loadKDString("请选择期间。", "SumQueryReportFormDataPlugin_5", "fi-pa-formplugin", new Object[0]));
		    return false;
		}
		return true;
	}
	
	/**
	 * 校验执行批次
	 * @return
	 */
	private boolean validateBatch() {
		String execNumber = (String) this.getModel().getValue("execnumber");
		String execLogId = (String) this.getModel().getValue("execlogid");
		// Both the displayed batch number and the stored log id must be present.
		if (StringUtils.isEmpty(execNumber) || StringUtils.isEmpty(execLogId)) {
		    this.getView().showErrorNotification(ResManager.loadKDString("请选择执行批次。", "SumQueryReportFormDataPlugin_8", "fi-pa-formplugin", new Object[0]));
		    return false;
		}
		return true;
	}
	
	private List<ComboItem> createComboItemList(Map<String, String> map) {
        // Each map entry becomes a combo item whose value is the key and whose caption is the
        // value, in the map's iteration order.
        List<ComboItem> comboItemList = new ArrayList<>(map.size());
        for (Map.Entry<String, String> mapEntry : map.entrySet()) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(mapEntry.getValue()));
            comboItem.setValue(mapEntry.getKey());
            comboItemList.add(comboItem);
        }
        return comboItemList;
    }
	
	/**
	 * 按维度编码筛选实体的过滤列
	 * @return {@link List}
	 */
	private List<Map<String, Object>> createCommonFilter(String modelNumber, Set<String> dimNumberSet) {
	    // No dimension numbers means no filter columns.
	    if(dimNumberSet == null || dimNumberSet.isEmpty()) {
	        return new ArrayList<>();
	    }
        // Keyed by field name, so each column appears once, in the order getFilterColumns returns
        // them.
        Map<String, Map<String, Object>> colMap = new LinkedHashMap<>();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(modelNumber);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        List<Map<String, Object>> filterColumnList = entityTypeUtil.getFilterColumns(entityType);

        for (Map<String, Object> filterColumnMap : filterColumnList) {
            String fieldName = (String) filterColumnMap.get("fieldName");
            if (dimNumberSet.contains(fieldName)) {
                colMap.put(fieldName, filterColumnMap);
                continue;
            }
            // Property columns of a dimension are matched by the part before the first dot. With
            // dimNumberSet {"dept"}, "dept" and "dept.name" are kept, but "deptx.name" is not
            // because its prefix is "deptx".
            int charIndex = fieldName.indexOf('.');
            String baseFieldNumber = charIndex > -1 ? fieldName.substring(0, charIndex) : fieldName;
            if (dimNumberSet.contains(baseFieldNumber)) {
                colMap.put(fieldName, filterColumnMap);
            }
        }

        return new ArrayList<>(colMap.values());
    }
	
	/**
	 * 设置分摊度量值
	 */
	private void processMeasure() {
		IDataModel model = this.getModel();
		Long ruleStepId = (Long) model.getValue("rulestep_id");
		// The measure defaults to the first entry of the step's measure list; a step that cannot
		// be loaded, or an empty list, clears it.
		DynamicObject allocationRuleDy = BusinessDataServiceHelper.loadSingleFromCache(ruleStepId, "pa_sharerulenew");
		if(allocationRuleDy == null) {
			model.setValue("measure",null);
			return;
		}
		DynamicObjectCollection measureDyCol = allocationRuleDy.getDynamicObjectCollection("mulbasedatafield");
		if(measureDyCol == null || measureDyCol.isEmpty()) {
			model.setValue("measure",null);
			return;
		}
		Long measureId = measureDyCol.stream().map(dy ->dy.getLong("fbasedataid.id")).findFirst().orElse(0L);
		model.setValue("measure",measureId);
	}
	
	/**
	 * 设置执行批次编号
	 */
	private void processExecNumber() {
	    IDataModel model = this.getModel();
	    Long modelId = (Long) this.getModel().getValue("analysismodel_id");
		Long businessRuleId = (Long) model.getValue("businessrule_id");
		Long ruleStepId = (Long) model.getValue("rulestep_id");
		
		// If the model, rule or step is null or 0, the batch number is cleared instead of
		// querying.
		if(modelId == null || modelId == 0) {
			model.setValue("execnumber",null);
			return;
		}
		if(businessRuleId == null || businessRuleId == 0) {
			model.setValue("execnumber",null);
			return;
		}
		if(ruleStepId == null || ruleStepId == 0) {
			model.setValue("execnumber",null);
			return;
		}
		
		List<Object> execLogIdList = PALogHelper.getExecLogIdList(modelId,businessRuleId);
		QFilter idFilter = new QFilter("id","in",execLogIdList);
		 
		// Only the newest log by execution_time is read (limit 1); its number, id and start period
		// fill the batch fields.
		DynamicObjectCollection execLogDyCol = QueryServiceHelper.query("pa_executionlog", "id,number,startperiod",
		            new QFilter[] { idFilter }, "execution_time desc", 1);
		if(execLogDyCol == null || execLogDyCol.isEmpty()) {
			model.setValue("execnumber",null);
			return;
		}
		
		DynamicObject execLogDy = execLogDyCol.get(0);
		model.setValue("execnumber",execLogDy.getString("number"));
		model.setValue("execlogid",execLogDy.getLong("id"));
		model.setValue("period",execLogDy.getLong("startperiod"));
	}
	
	/**
	 * 处理汇总维度
	 */
	private void processSummaryDim() {
	    IDataModel model = this.getModel();
	    MulComboEdit mulComboEdit = (MulComboEdit) (this.getControl("dimension"));
	    
	    Long modelId = (Long) model.getValue("analysismodel_id"); 
	    List<ComboItem> comboItemList = this.buildGroupDimFieldCombos(modelId);
        // The selection is cleared before the items change, so no value from the previous model's
        // dimensions stays selected.
        model.setValue("dimension", null);
        mulComboEdit.setComboItems(comboItemList);
	}
	
	/**
	 * 处理过滤条件
	 */
	private void processFilterCondition() {
		FilterGrid filterGrid = (FilterGrid) this.getControl("filtergridap");
		Long modelId = (Long) this.getModel().getValue("analysismodel_id"); 
		DynamicObject analysisModelDy = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
		// With no loadable model, the grid gets an empty condition and no columns.
		if(analysisModelDy == null) {
			filterGrid.SetValue(new FilterCondition());
			filterGrid.setFilterColumns(new ArrayList<>());
			this.getView().updateView("filtergridap");
			return;
		}else {
			//处理科目字段显示
			this.setAccountFieldVisible(analysisModelDy);
		}
		AnalysisModelTable analysisModelTable = new AnalysisModelTable(analysisModelDy);
	    String summaryEntityNumber = analysisModelTable.buildSummaryEntityNum();
	    Set<String> dimNumberList = PAAnalysisModelHelper.getNoNecDimNumberList(modelId);
	    // Only dimension numbers returned by getNoNecDimNumberList become filter columns of the
	    // summary entity.
	    List<Map<String, Object>> commonFilterList = this.createCommonFilter(summaryEntityNumber, dimNumberList);
	    
	    // The old condition is dropped because its columns belong to the previous model's entity.
	    filterGrid.SetValue(new FilterCondition());
	    filterGrid.setEntityNumber(summaryEntityNumber);
	    filterGrid.setFilterColumns(commonFilterList);
	    this.getView().updateView("filtergridap");
	}
	
	/**
	 * 设置科目字段是否可见
	 * @param analysisModelDy
	 */
	private void setAccountFieldVisible(DynamicObject analysisModelDy) {
		// For a loaded model exactly one of account or txtaccount is shown; with no model both are
		// hidden.
		if(analysisModelDy == null) {
			this.getView().setVisible(false, new String[]{"account"});
			this.getView().setVisible(false, new String[]{"txtaccount"});
			return;
		}
		DynamicObject  accountDimDy = PAAnalysisModelHelper.queryModelNecessityAccountDimension(analysisModelDy.getLong("id"));
		DynamicObject dimDy = BusinessDataServiceHelper.loadSingleFromCache(accountDimDy.get("dimension_entry.dimension.id"), "pa_dimension");
		// A bd_accountview source uses the account basedata field, and any other source uses the
		// text field filled from an F7 list. The visible field takes the dimension's name as its
		// caption.
		if(Objects.equals("bd_accountview", dimDy.getString("dimensionsource.id"))) {
			this.getView().setVisible(true, new String[]{"account"});
			this.getView().setVisible(false, new String[]{"txtaccount"});
			LocaleString caption =  LocaleString.fromMap(dimDy.getLocaleString("name"));
			FieldEdit edittxt = (FieldEdit) this.getControl("account");
			edittxt.setCaption(caption);
		}else {
			this.getView().setVisible(false, new String[]{"account"});
			this.getView().setVisible(true, new String[]{"txtaccount"});
			LocaleString caption =  LocaleString.fromMap(dimDy.getLocaleString("name"));
			FieldEdit edittxt = (FieldEdit) this.getControl("txtaccount");
			edittxt.setCaption(caption);
		}
	}

	/**
     * 重设默认的汇总维度（恢复默认时使用）
     */
	private void resetSummaryDim() {
	    IDataModel model = this.getModel();
	    MulComboEdit mulComboEdit = (MulComboEdit) (this.getControl("dimension"));

        Long modelId = (Long) model.getValue("analysismodel_id"); 
        
        // Unlike processSummaryDim, this keeps the current selection when the model's table
        // exists. It clears the selection only when there is no model or no table, and the
        // no-table case also shows an error.
        if (modelId == null || modelId == 0) {
            model.setValue("dimension", null);
            mulComboEdit.setComboItems(new ArrayList<>());
        } else {
            if (AnalysisModelTable.isTableCreated(modelId)) {
                mulComboEdit.setComboItems(this.buildGroupDimFieldCombos(modelId));
            } else {
                model.setValue("dimension", null);
                mulComboEdit.setComboItems(new ArrayList<>());
                this.getView().showErrorNotification(ResManager.loadKDString("该模型还没有数据表，请先建表。", "SumQueryReportFormDataPlugin_6", "fi-pa-formplugin", new Object[0]));
            }
        }
	}
	
	/**
     * 构建分组维度字段下拉框
     *
     * @param modelId 分析模型ID
     * @return
     */
    private List<ComboItem> buildGroupDimFieldCombos(Long modelId) {
        
        if (modelId == null || modelId == 0) {
            return new ArrayList<>(0);
        }

        DynamicObject analysisModelDy = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        if(analysisModelDy == null) {
            return new ArrayList<>(0);
        }
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModelDy);
        Map<String, DimensionField> dimFieldMap = analysisModelDimension.parseDimensionDisplayFields();
        Map<String, String> dimNumberNames = new LinkedHashMap<>(dimFieldMap.size());
        // The combo value is the field number and the caption is the field name. A repeated field
        // number keeps its first position but takes the later name.
        dimFieldMap.values().forEach(dimensionField -> dimNumberNames.put(dimensionField.getFieldNumber(),dimensionField.getFieldName()));

        return this.createComboItemList(dimNumberNames);
    }
    
    /**
     * 恢复默认过滤条件（恢复默认时使用）
     */
    private void resetFilterCondition() {
    	FilterGrid filterGrid = (FilterGrid) this.getControl("filtergridap");
	    Long modelId = (Long) this.getModel().getValue("analysismodel_id");
	    if (modelId == null || modelId == 0) {
	    	filterGrid.SetValue(new FilterCondition());
		    filterGrid.setFilterColumns(new ArrayList<>());
		    this.getView().updateView("filtergridap");
	    } else {
	    	// When the table exists, the existing condition is kept and only the entity and
	    	// columns are set again. Without a table, the grid is emptied and an error is shown.
	    	if (AnalysisModelTable.isTableCreated(modelId)) {
	    		AnalysisModelTable analysisModelTable = new AnalysisModelTable(modelId);
	    	    String summaryEntityNumber = analysisModelTable.buildSummaryEntityNum();
	    	    Set<String> dimNumberList = PAAnalysisModelHelper.getNoNecDimNumberList(modelId);
	    	    List<Map<String, Object>> commonFilterList = this.createCommonFilter(summaryEntityNumber, dimNumberList);
	    	    filterGrid.setEntityNumber(summaryEntityNumber);
	    	    filterGrid.setFilterColumns(commonFilterList);
	    	    this.getView().updateView("filtergridap");
	    	} else {
	    		filterGrid.SetValue(new FilterCondition());
			    filterGrid.setFilterColumns(new ArrayList<>());
			    this.getView().updateView("filtergridap");
	    		this.getView().showErrorNotification(ResManager.loadKDString("该模型还没有数据表，请先建表。", "SumQueryReportFormDataPlugin_6", "fi-pa-formplugin", new Object[0]));
	    	}
	    }
    }
	
    /**
     * 高亮树层级
     *
     * @param reportTree
     * @param rootNode
     * @param treeNode
     */
    private void focusTreeNode(ReportTree reportTree, TreeNode rootNode, TreeNode treeNode) {
        // Expands every ancestor so the node can be reached, then shows its parent, focuses it and
        // fires a node click as if the user selected it.
        expandParentTreeNodes(reportTree, rootNode, treeNode);
        reportTree.showNode(treeNode.getParentid());
        reportTree.focusNode(treeNode);
        reportTree.treeNodeClick(treeNode.getParentid(), treeNode.getId());
    }
    
    
      /**
	  * 递归展开所有父级节点
	  *
	  * @param reportTree
	  * @param rootNode
	  * @param treeNode
	  */
     private void expandParentTreeNodes(ReportTree reportTree, TreeNode rootNode, TreeNode treeNode) {
         // Recurses to the topmost ancestor before expanding, so parents open from the root
         // downward. A node directly under the root, one without a parent id, or one whose parent
         // cannot be found is refreshed with updateNode.
         String parentId = treeNode.getParentid();
         if (StringUtils.isNotEmpty(parentId)) {
             TreeNode pTreeNode = rootNode.getTreeNode(parentId);
             if (pTreeNode != null) {
                 expandParentTreeNodes(reportTree, rootNode, pTreeNode);
                 reportTree.expand(parentId);
                 if (pTreeNode == rootNode) {
                     reportTree.updateNode(treeNode);
                 }
             } else {
                 reportTree.updateNode(treeNode);
             }
         } else {
             reportTree.updateNode(treeNode);
         }
     }
     
     /**
      * 重设页面对象缓存
      */
     private void resetPageCache() {
    	IPageCache pageCache = this.getView().getPageCache();
 	    String pageId = this.getView().getPageId();
 	    String searchNodesCacheKey = pageId + "_searchNodes";
 	    String matchNodesCacheKey = pageId + "_matchNodes";
 	    String searchIndexCacheKey = pageId+ "_searchIndex";
 	    // Clears both match lists and sets the index to 0, so the next search builds a fresh match
 	    // list from the newly loaded tree.
 	    pageCache.put(matchNodesCacheKey, null);
 	    pageCache.put(searchNodesCacheKey, null);
 	    pageCache.put(searchIndexCacheKey, "0");
     }
     
     /**
      * 打开执行日志F7
      */
     private void openExecLogF7() {
    	IDataModel model = this.getModel();
		Long modelId = (Long) this.getModel().getValue("analysismodel_id");
		Long businessRuleId = (Long) model.getValue("businessrule_id");
     	
    	// Opens pa_executionlog as a modal lookup list of 960 by 580 pixels, preselecting the
    	// current batch if one is stored.
    	ListShowParameter lsp = CoreShowFormHelper.createShowListForm("pa_executionlog", false);
     	lsp.setCaption(ResManager.loadKDString("执行日志列表", "SumQueryReportFormDataPlugin_9", "fi-pa-formplugin", new Object[0]));
        lsp.setShowTitle(false);
        lsp.setLookUp(true);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("580px");
        styleCss.setWidth("960px");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.getOpenStyle().setInlineStyleCss(styleCss);
        String execLogId = (String)this.getModel().getValue("execlogid");
        if(StringUtils.isNotEmpty(execLogId)) {
        	lsp.setSelectedRow(execLogId);
        }
        
        //根据条件过滤执行日志
        List<Object> execLogIdList = PALogHelper.getExecLogIdList(modelId,businessRuleId);
		// When the model and rule have no logs, an error is shown and no list opens.
		if(execLogIdList.isEmpty()){
			this.getView().showErrorNotification(ResManager.loadKDString("该业务规则未执行过或执行日志被删除。", "SumQueryReportFormDataPlugin_12", "fi-pa-formplugin", new Object[0]));
			return;
		}
	  
		//对执行日志进行过滤
		QFilter idFilter = new QFilter("id","in",execLogIdList);
        lsp.getListFilterParameter().setFilter(idFilter);
        // The newest runs are listed first, and the selection returns to closedCallBack under
        // action id execLogF7.
        lsp.getListFilterParameter().setOrderBy("execution_time desc");
        
        lsp.setCloseCallBack(new CloseCallBack(this, "execLogF7"));
        this.getView().showForm(lsp);
     }
     
     /**
 	 * 科目文本框通过F7录入
 	 */
 	public void clickSetAccountVal() {
 		// The stored value is passed on to the F7 parameters. The method returns without action
 		// when there is no model, when its account-necessity dimension is missing, or when that
 		// dimension cannot be loaded.
 		String valuetext = (String) this.getModel().getValue("txtaccountstorage");
 		Long modelId = (Long) this.getModel().getValue("analysismodel_id");
 		if (PAUtil.idIsNull(modelId)) {
 			return;
 		}
 		//获取维度
 		DynamicObject dimAcc = PAAnalysisModelHelper.queryModelNecessityAccountDimension(modelId);
 		if(dimAcc == null) {
 			return;
 		}
 		//获取维度
 		DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(dimAcc.getLong("dimension_entry.dimension.id"),"pa_dimension");
 		if(dimension == null) {
 			return;
 		}
 		String dimensiontype = dimension.getString("dimensiontype");
 		// A DATABASE dimension lists its source basedata form and an ASSISTANTDATA dimension lists
 		// bos_assistantdata_detail; other dimension types open nothing. Both lists use the
 		// dimension's group filter.
 		if(DimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
 			DynamicObject baseData = dimension.getDynamicObject("dimensionsource");
 			this.showF7FilterForm((String)baseData.getPkValue(),PADimensionHelper.getDimGroupFilter(dimension),valuetext);
 		}else if(DimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
 			this.showF7FilterForm("bos_assistantdata_detail",PADimensionHelper.getDimGroupFilter(dimension),valuetext);
 		}
 		
 	}
 	
 	/**
 	 * 列表F7
 	 */
 	private void showF7FilterForm(String formId, QFilter filter,String valuetext) {
 		ListShowParameter lsf = BaseDataUtil.createF7ShowParameter(formId, true, valuetext);
 		// A null group filter adds no restriction. The result returns to closedCallBack under
 		// ACTION_SET_F_DATABASE.
 		if (filter != null) {
 			ListFilterParameter lfp = lsf.getListFilterParameter();
 			lfp.getQFilters().add(filter);
 		}

 		lsf.setCloseCallBack(new CloseCallBack(this, ACTION_SET_F_DATABASE));
 		this.getView().showForm(lsf);
 	}

	private long getFilterModelId() {
		long modelId = 0;
		try {
			// Reads the model from the executed query's filter; any exception, such as a missing
			// item or value, leaves the result at 0.
			modelId = ((DynamicObject)this.getQueryParam().getFilter().getFilterItem("analysismodel").getValue()).getLong("id");
		}catch(Exception e) {
			
		}
		return modelId;
	}
	
	private long getFilterSubExecLogId() {
		//查询条件
		FilterInfo filterInfo = this.getQueryParam().getFilter();
		//查询分摊步骤的执行日志
		long execLogId = filterInfo.getLong("execlogid");
		long ruleStepId = filterInfo.getLong("rulestep");
		// Finds the allocate-type rule step log inside the executed query's batch log, returning
		// its id, or 0 when none exists.
		RuleExecutionLogDTO logDTO = PALogHelper.queryRuleExecLog(execLogId, ruleStepId, BusinessRuleStepTypeEnum.ALLOCATE);
		if(logDTO == null) {
			return 0;
		}
		return logDTO.getId();
	}
	
	private long getFilterPeriodId() {
		long modelId = 0;
		try {
			// Same pattern as getFilterModelId, but for the period; returns 0 when the period
			// cannot be read.
			modelId = ((DynamicObject)this.getQueryParam().getFilter().getFilterItem("period").getValue()).getLong("id");
		}catch(Exception e) {
			
		}
		return modelId;
	}
	
	private List<QFilter> getDimQFilterByRowData(DynamicObject rowData){
		// Builds one equality filter per selected grouping dimension from the clicked row's
		// values.
		long modelId = this.getFilterModelId();
		Map<String, Dimension> dimensionMap = new AnalysisModelDimension(Long.valueOf(modelId)).getDimensionMap();
		@SuppressWarnings("unchecked")
		List<String> selectDimFields = (List<String>)this.getQueryParam().getCustomParam().get("selectDimFields");
		Long selectedAccountId = (Long)this.getQueryParam().getCustomParam().get("selectedAccountId");
		//已选定科目
		boolean hasSelectedAccount = selectedAccountId != null && selectedAccountId != -1;

		// Keyed by dimension number, so two selected fields of one dimension, such as "dept" and
		// "dept.name", produce a single filter holding the value read last.
		Map<String/*维度编码*/, Object/*维度取值*/> dimValues = new LinkedHashMap<>();
		for(String dimField : selectDimFields) {//维度字段
			String dimensionNumber = dimField;
			// A field such as "dept.name" maps to dimension "dept"; an unknown dimension number
			// aborts with a business exception.
			if(dimensionNumber.contains(".")) {
				dimensionNumber = dimField.substring(0,dimField.indexOf("."));
			}
			Dimension dimension = dimensionMap.get(dimensionNumber);
			if (dimension == null) {
				throw new KDBizException("dimension number " + dimensionNumber + " not exist");
			}
			
			if(hasSelectedAccount && DimensionNecessityEnum.ACCOUNT == dimension.getNecessity()) {
				//已选定科目时,科目维度不加入过滤条件
				continue;
			}

			PADimensionTypeEnum dimensionType = dimension.getDimensionType();
			// Basedata-type dimensions read the row's "<dim>.id" as a String or a Long according
			// to the dimension's data type; any other data type adds nothing. DATE dimensions read
			// a date, and all remaining types read text.
			if (dimensionType.isDataBaseType()) {
				DataType dimDataType = dimension.getDataType();
				if (DataType.StringType == dimDataType) {
					dimValues.put(dimensionNumber, rowData.getString(dimensionNumber + ".id"));
				} else if (DataType.LongType == dimDataType) {
					dimValues.put(dimensionNumber, rowData.getLong(dimensionNumber + ".id"));
				}
			} else if (dimensionType == PADimensionTypeEnum.DATE) {
				dimValues.put(dimensionNumber, rowData.getDate(dimensionNumber));
			} else {
				dimValues.put(dimensionNumber, rowData.getString(dimensionNumber));
			}
		}
		List<QFilter> qFilters = new ArrayList<>(dimValues.size());
		for (Map.Entry<String, Object> entry : dimValues.entrySet()) {
			qFilters.add(new QFilter(entry.getKey(), "=", entry.getValue()));
		}
		return qFilters;
	}

}
