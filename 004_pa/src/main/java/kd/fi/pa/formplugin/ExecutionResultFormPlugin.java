/*
 * Drives the page that shows the result of one analysis-model execution log, reading everything
 * from the form model keyed by the log id in "id". After binding, afterBindData shows or hides
 * period fields, panels and columns by execution mode and status, and in adjust mode fills
 * adjustment rows with bill number and status queried from pa_dataadjust. The viewdata and
 * writeoff operations first pass an organization permission check in beforeDoOperation, then a
 * model-version check in afterDoOperation. Viewdata opens a source-review form for the selected
 * rule row; writeoff shows a confirm box whose Yes answer reaches confirmCallBack, which builds an
 * ExecutionLogDTO from the model and submits it to the task engine.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.model.TaskInst;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.TaskExecuteEngineService;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.enums.ExecutionTypeEnum;
import kd.fi.pa.enums.WriteOffTypeEnum;
import kd.fi.pa.formplugin.datareview.FAFReviewSourceHelper;
import kd.fi.pa.formplugin.util.DimensionDyUtil;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.formplugin.util.PAExecutionLogPluginUtils;
import kd.fi.pa.formplugin.util.PluginExceptionHelper;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * Implements HyperLinkClickListener so that clicks on adjustment bill numbers in the adjustment
 * grid open the adjustment bill.
 */
public class ExecutionResultFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener{

    private static final Log logger = LogFactory.getLog(ExecutionResultFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin on the adjustentry grid only, so hyperLinkClick receives clicks
        // from that grid; it then acts only on the adjustnumber field.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("adjustentry");
        entryGrid.addHyperClickListener(this);
    }


    @Override
    public void afterBindData(EventObject e){
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Opens an init block, closed at endInit below, so the setValue calls in this method load
        // values as initialization rather than as user edits; setDataChanged(false) afterwards
        // keeps the page from counting as modified.
        model.beginInit();
        //期间控制
        String baseEntity = (String) model.getValue("itemclasstypefield");
        // Reloads the start period from cache as a record of the entity type named in
        // itemclasstypefield, so the field holds a full object of that type; skipped when the type
        // name is empty or no period is set.
        if(StringUtils.isNotEmpty(baseEntity) && model.getValue("startperiod")!=null) {
            Object periodId = model.getValue("startperiod_id");
            if(periodId!=null) {
                model.setValue("startperiod", BusinessDataServiceHelper.loadSingleFromCache(periodId, baseEntity));
            }
        }

        // The model's period dimension type picks the period control: DATE shows daterange,
        // DATABASE or PERIOD shows startperiod, and any other type leaves both hidden by the line
        // below.
        DimensionTypeEnum periodDimensionType = DimensionDyUtil.getDimensionTypeCodeFromNess(
                (Long)this.getModel().getValue("analysis_model_id"), DimensionNecessityEnum.PERIOD);

        view.setVisible(Boolean.FALSE, "daterange", "startperiod");

        if (periodDimensionType == DimensionTypeEnum.DATE) {
            view.setVisible(Boolean.TRUE, "daterange");
        } else if (periodDimensionType == DimensionTypeEnum.DATABASE || periodDimensionType == DimensionTypeEnum.PERIOD) {
            view.setVisible(Boolean.TRUE, "startperiod");
        }

        view.setVisible(Boolean.FALSE, "itemclasstypefield");
        String executionMode = (String) model.getValue("execution_mode");
        if(ExecutionModeEnum.writeOff.getCodeString().equals(executionMode) || ExecutionModeEnum.Amortize.getCodeString().equals(executionMode)) {
            //如果是冲销或者摊销执行，隐藏面板
            view.setVisible(Boolean.FALSE, "flexpanelap");
        }
        else if(ExecutionModeEnum.execute.getCodeString().equals(executionMode)) {
            //如果是执行模式，隐藏调整分录

            view.setVisible(Boolean.FALSE, "adjustentry");

            // In execute mode the log status chooses the columns: on failure the execution time
            // and status columns show and the operate and write-off status columns hide; on any
            // other status the reverse.
            String executionStatus = (String)model.getValue("execution_status");
            boolean executeFailure = PASyncLogStatusEnum.FAILURE.getCodeString().equals(executionStatus);

            view.setVisible(!executeFailure, "operate", "entry_writeoffstatus");
            view.setVisible(executeFailure, "entry_executiontime", "entry_executionstatus");

            // Makes one panel non-collapsible, chosen by the failure flag: flexpanelap on failure,
            // flexpanelap1 otherwise.
            Container hideContainer = this.getControl(executeFailure ? "flexpanelap" : "flexpanelap1");
            hideContainer.setCollapseable(false);

            // Only the last row is checked: with 3 rows, row index 2 is read, and if its status is
            // the failure code its status cell gets red text; an empty grid is skipped.
            int entryRowCount = model.getEntryRowCount("entryentity");
            if(executeFailure && entryRowCount > 0) {
                String entryStatus = (String)model.getValue("entry_executionstatus", entryRowCount - 1);
                if(PASyncLogStatusEnum.FAILURE.getCodeString().equals(entryStatus)) {
                    EntryGrid entry = (EntryGrid) this.getControl("entryentity");
                    List<CellStyle> cellStyleList = new ArrayList<>(1);
                    CellStyle cellStyle = new CellStyle();
                    cellStyle.setRow(entryRowCount - 1);
                    cellStyle.setForeColor("red");
                    cellStyle.setFieldKey("entry_executionstatus");
                    cellStyleList.add(cellStyle);
                    entry.setCellStyle(cellStyleList);
                }
            }
        } else if(ExecutionModeEnum.adjust.getCodeString().equals(executionMode)){
            //如果是调整执行，隐藏当前单据体
            Container hideContainer = this.getControl("flexpanelap1");
            hideContainer.setCollapseable(false);

            //界面隐藏执行结果
            view.setVisible(Boolean.FALSE, "entryentity");
            //显示调整分录单据体
            view.setVisible(Boolean.TRUE, "adjustentry");
            // Adjust mode works in two passes: collect the adjust ids of all rows into a set, so
            // duplicates are queried once, run one query, then copy the results back row by row.
            int adjustEntryRow = model.getEntryRowCount("adjustentry");
            Set<Long> adjustIdSet = new HashSet<>(adjustEntryRow);
            for (int i = 0; i < adjustEntryRow; i++) {
                Long currentRowAdjustId = (Long) model.getValue("adjustid",i);
                adjustIdSet.add(currentRowAdjustId);
            }
            // Maps adjust id to a tuple whose item1 is the bill number and item2 the adjust
            // status.
            Map<Long, Tuple<String,String>> infoMap = new HashMap<>(adjustEntryRow);
            //向调整分录中设置调整单编号与冲销状态
            QFilter idFilter = new QFilter("id", "in", adjustIdSet);
            DynamicObjectCollection adjustCol = QueryServiceHelper.query("pa_dataadjust","id,billno,adjuststatus",idFilter.toArray());
            if (adjustCol != null && !adjustCol.isEmpty()) {
                for (DynamicObject adjustObj : adjustCol) {
                    infoMap.put(adjustObj.getLong("id"),
                            new Tuple(adjustObj.getString("billno"),adjustObj.getString("adjuststatus")));
                }
            }
            for (int i = 0; i < adjustEntryRow; i++) {
                Long currentRowAdjustId = (Long) model.getValue("adjustid",i);
                Tuple<String, String> numberAndOffStatus = infoMap.get(currentRowAdjustId);
                // Rows whose id has no matching pa_dataadjust record keep their current number and
                // status values.
                if (numberAndOffStatus != null) {
                    model.setValue("adjustnumber", numberAndOffStatus.item1 , i);
                    model.setValue("writeoffstatus", numberAndOffStatus.item2 , i);
                }
            }
            // Refreshes the grid so the values set on the rows above are displayed.
            view.updateView("adjustentry");
        } else if (ExecutionModeEnum.Amortize.getCodeString().equals(executionMode)) {
            view.setVisible(Boolean.FALSE, "flexpanelap");
        } else if (ExecutionModeEnum.UndoAmortize.getCodeString().equals(executionMode)) {
            view.setVisible(Boolean.FALSE, "flexpanelap");
        }

        model.endInit();
        view.updateView("fieldsetpanelap");
        model.setDataChanged(false);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        try {
            // The current row of entryentity is read before the switch, so both operations act on
            // whichever rule row is selected.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
            Long execLogId = (Long) this.getModel().getValue("id");
            Long modelId = (Long) this.getModel().getValue("analysis_model_id");
            // 综合校验模型是否是最新版本
            if ("viewdata".equals(args.getOperateKey()) || "writeoff".equals(args.getOperateKey())) {
                // A non-empty message from the version check stops both viewdata and writeoff and
                // is shown as a tip.
                String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(modelId);
                if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                    this.getView().showTipNotification(modelNewVersionMsg);
                    return;
                }
            }
            switch (args.getOperateKey()) {
                case "viewdata":
                    // The rule execution log is matched by this execution log id together with the
                    // row's rule_pk; its id, detailtime and rule_type go to the review form.
                    Long ruleId = (Long) this.getModel().getValue("rule_pk", rowIndex);
                    QFilter ruleExecLogFilter = new QFilter("execution_logpk", "=", execLogId).and("rule_pk", "=", ruleId);
                    DynamicObject ruleExecLog = QueryServiceHelper.queryOne("pa_ruleexeclog", "id,detailtime,rule_type", ruleExecLogFilter.toArray());
                    if (ruleExecLog == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("查不到规则执行日志。", "ExecutionResultFormPlugin_0", "fi-pa-formplugin"));
                        return;
                    }
                    openResultTracePage(execLogId, ruleExecLog);
                    break;
                case "writeoff":
                    String writeOffStatus = (String) this.getModel().getValue("entry_writeoffstatus", rowIndex);
                    if ("4".equals(writeOffStatus)) {
                        // 已冲销状态，禁止重复操作
                        this.getView().showTipNotification(ResManager.loadKDString("当前行数据已冲销，无需重复处理。", "ExecutionResultFormPlugin_1", "fi-pa-formplugin"));
                        break;
                    }
                    // The write-off is not done here; the callback id entry_writeoffstatus routes
                    // the user's answer to confirmCallBack.
                    this.getView().showConfirm(ResManager.loadKDString("执行后将清除所选规则及之后相同组织和期间内执行的规则的所有业务处理结果，恢复至数据同步后的状态，是否继续执行？", "ExecutionResultFormPlugin_2", "fi-pa-formplugin"), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener("entry_writeoffstatus", this));
                    break;
            }
        } catch (Exception e) {
            // Any exception from the steps above is handed to the helper, which raises it as a
            // KDBizException.
            PluginExceptionHelper.throwKDBizException(e);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if("adjustnumber".equals(fieldName)){
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            IDataModel model = this.getModel();
            // The row's adjustid is the primary key of the pa_dataadjust bill, which opens
            // read-only in a new main tab.
            Long adjustId=(Long) model.getValue("adjustid", rowIndex);
            BillShowParameter bsp = new BillShowParameter();
            bsp.setPkId(adjustId);
            bsp.setFormId("pa_dataadjust");
            bsp.setStatus(OperationStatus.VIEW);
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(bsp);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String result = event.getResultValue();
        // Only a Yes answer proceeds; No or closing the box does nothing.
        if (MessageBoxResult.Yes.name().equals(result)){
            try {
                IDataModel model = this.getModel();
                IFormView view = this.getView();
                String callBackId = event.getCallBackId();
                if (callBackId == null) {
                    return;
                }
                switch (callBackId) {
                    case "entry_writeoffstatus":
                        // 获取执行规则的id
                        int rowIndex = model.getEntryCurrentRowIndex("entryentity");
                        Long id = (Long) model.getValue("id");
                        // The entry row id becomes the logRuleEntryId; the check below ends the
                        // callback silently when it is zero or negative.
                        Long logRuleEntryId = (Long) model.getEntryEntity("entryentity").get(rowIndex).get("id");
                        Long currentBusinessRuleId = (Long) model.getValue("entry_businessrule_id", rowIndex);
                        // buildDto supplies the model, organizations, period and fixed write-off
                        // settings; the lines below add the single-rule target.
                        ExecutionLogDTO executionLog = buildDto();
                        executionLog.setEditLogId(id);
                        /** 将点击的业务规则的Id存入executionLog中 **/
                        executionLog.setCurrentRowBusinessRuleId(currentBusinessRuleId);
                        executionLog.setWriteOffType(WriteOffTypeEnum.SINGLE_RULE.getCode());
                        executionLog.setLogRuleEntryId(logRuleEntryId);

                        if (logRuleEntryId <= 0) {
                            return;
                        }
                        // Organizations come from execorg or, failing that, org_field; when both
                        // are empty the write-off stops with a tip.
                        if (executionLog.getOrgIds() == null || executionLog.getOrgIds().length == 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("执行日志中组织和执行组织都为空。", "ExecutionResultFormPlugin_6", "fi-pa-formplugin"));
                            return;
                        } else {
                            Set<Long> orgIdSet = Arrays.stream(executionLog.getOrgIds()).collect(Collectors.toSet());
                            // The period check runs only when validatePrePeriodStatus returns true
                            // for the model; then the start period must pass validatePeriodStatus
                            // for this organization set, or the write-off stops.
                            if (FormPluginUtil.validatePrePeriodStatus(executionLog.getAnalysisModel())
                                    && !FormPluginUtil.validatePeriodStatus(executionLog.getAnalysisModel(), orgIdSet, Collections.singleton(executionLog.getStartPeriod()))) {
                                getView().showTipNotification(ResManager.loadKDString("当前期间处于关闭状态，请到【基础设置】-【期间管理】打开期间。", "ExecutionResultFormPlugin_4", "fi-pa-formplugin"));
                                return;
                            }
                        }
                        Long modelId = (Long) model.getValue("analysis_model_id");
                        // Models where isUseCk returns true are not written off; any other model
                        // gets a new TaskInst with a fresh global id and is handed to the engine.
                        boolean useCk = new AnalysisModelTable(modelId).isUseCk();
                        if (!useCk) {
                            TaskInst taskInst = new TaskInst(false, DB.genGlobalLongId());
                            TaskExecuteEngineService taskExecuteEngineService = EngineServiceFactory.getTaskExecuteEngineService();
                            taskExecuteEngineService.work(executionLog, taskInst);
                            view.showSuccessNotification(ResManager.loadKDString("提交成功，可在执行日志列表查询执行情况。", "ExecutionResultFormPlugin_3", "fi-pa-formplugin"));
                        } else {
                            this.getView().showTipNotification(ResManager.loadKDString("分析模型的数据库类型是ClickHouse，暂不支持冲销。", "ExecutionResultFormPlugin_11", "fi-pa-formplugin"));
                        }
                        break;
                }
            } catch (KDBizException e) {
                throw e;
            } catch (Exception e) {
                logger.error("confirmCallBack error", e);
                throw new KDBizException(e, new ErrorCode("", String.format(ResManager.loadKDString("提交失败：%s。", "ExecutionResultFormPlugin_10", "fi-pa-formplugin"), e.getMessage())));
            }
        }
    }

    /**
     * Builds the write-off request from the form model: org ids come from the fbasedataid_id of
     * each execorg row, falling back to org_field_id when that list is empty or missing, so orgIds
     * stays null when both are absent. Mode is fixed to writeOff, status NEW and type MANUAL, with
     * the current time as execution and detail time; the caller adds the log id, rule and entry
     * ids.
     */
    private ExecutionLogDTO buildDto() {
        IDataModel model = this.getModel();
        ExecutionLogDTO dto = new ExecutionLogDTO();
        dto.setAnalysisSystem((Long) model.getValue("analysis_system_id"));
        dto.setAnalysisModel((Long) model.getValue("analysis_model_id"));
        DynamicObjectCollection orgCol = ((DynamicObjectCollection) model.getValue("execorg"));
        if (orgCol != null) {
            List<Long> orgIds = orgCol.stream().map(dy -> dy.getLong("fbasedataid_id")).collect(Collectors.toCollection(ArrayList::new));
            dto.setOrgIds(orgIds.toArray(new Long[0]));
        }
        if (dto.getOrgIds() == null || dto.getOrgIds().length == 0) {
            Long orgId = (Long) model.getValue("org_field_id");
            if (orgId != null) {
                dto.setOrgIds(new Long[]{orgId});
            }

        }
        dto.setExecutionMode(ExecutionModeEnum.writeOff);//冲销

        // 期间信息
        dto.setItemClassTypeField((String) model.getValue("itemclasstypefield"));
        dto.setStartPeriod((Long) model.getValue("startperiod_id"));
        dto.setExecutionTime(new Date());
        dto.setDetailTime(System.currentTimeMillis());
        dto.setExecutionStatus(PASyncLogStatusEnum.NEW); // 尚未开始
        dto.setExecutionType(ExecutionTypeEnum.MANUAL.getCode()); // 手动执行

        return dto;
    }


    /**
     * Loads the execution log from cache; a missing log throws a KDBizException, which the catch
     * in afterDoOperation passes to the exception helper.
     */
    private void openResultTracePage(Long execLogId, DynamicObject ruleExecLog) {
        DynamicObject execLogObj = BusinessDataServiceHelper.loadSingleFromCache(execLogId, "pa_executionlog");
        if (execLogObj == null) {
            // 找不到执行结果
            throw new KDBizException(ResManager.loadKDString("找不到执行结果", "ExecutionResultFormPlugin_5", "fi-pa-formplugin"));
        }
        FAFReviewSourceHelper.showReviewSourceForm(this.getView(), execLogObj, ruleExecLog);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Guards viewdata and writeoff with a permission check on this execution log; a refusal or
        // any error cancels the operation, so afterDoOperation does not run its branch.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("viewdata".equals(operateKey) || "writeoff".equals(operateKey)) {
            try {
                // 检查用户对执行日志的权限
                long userId = Long.valueOf(RequestContext.get().getCurrUserId());
                Object executionLogPkId = this.getModel().getValue("id");
                // A different permission item id is passed for viewdata than for writeoff,
                // together with the user and the log's primary key.
                if (!PAExecutionLogPluginUtils.hasOrgRight(userId, "viewdata".equals(operateKey) ? "47150e89000000ac" : "2CI4JV/12ITY", executionLogPkId)) {
                    if ("viewdata".equals(operateKey)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("无“执行日志”的“查询”权限，请联系管理员。", "ExecutionResultFormPlugin_7", "fi-pa-formplugin"));
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("无“执行日志”的“冲销”权限，请联系管理员。", "ExecutionResultFormPlugin_8", "fi-pa-formplugin"));
                    }
                    args.setCancel(true);
                }
            } catch (Exception e) {
                // Errors during the check are logged and treated as a refusal, showing a generic
                // failure message instead of the per-operation one.
                logger.error("verify user execution log right error", e);
                this.getView().showErrorNotification(ResManager.loadKDString("检查“执行日志”操作权限失败。", "ExecutionResultFormPlugin_9", "fi-pa-formplugin"));
                args.setCancel(true);
            }
        }
    }
}
