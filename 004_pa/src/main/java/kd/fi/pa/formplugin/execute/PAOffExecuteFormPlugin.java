/*
 * Runs a manual batch write-off for one analysis model and organization, limited by an accounting
 * period or a date range. The "writeoff" operation runs a chain of input checks and then asks the
 * user to confirm. A Yes answer reaches offExecute, which builds an ExecutionLogDTO in buildDto
 * and submits it to the task execution engine. It also swaps the right panel for the progress
 * panel and starts the progress bar. getTaskPercent turns the engine's statistics into a
 * percentage and a status text in "executioninfo". The "close" button resets the panels, the text
 * and the bar.
 */
package kd.fi.pa.formplugin.execute;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.model.TaskInst;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.TaskExecuteEngineService;
import kd.fi.pa.engine.task.status.IDataSimpleWorkTaskStatisticStatus;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.enums.ExecutionTypeEnum;
import kd.fi.pa.enums.WriteOffTypeEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.utils.DateUtil;

/**
 * 冲销执行表单
 */
public class PAOffExecuteFormPlugin extends SupportProcessExecuteFromPlugin {

    private static final Log logger = LogFactory.getLog(PAOffExecuteFormPlugin.class);

    /**
     * The detail panel holds the progress display and is visible only while a run is shown;
     * offExecute and the "close" button toggle it against the right panel.
     */
    private final static String DETAIL_FLEX_PANEL = "detailfp";
    private final static String RIGHT_FLEX_PANEL = "rightfp";
    private final static String gifUrl = "/icons/pc/other/zncw_sjtb_214_214.gif";

    @Override
    public void registerListener(EventObject eventObject) {
        // "apportionment_execute" is also the confirm callback id that confirmCallBack checks, so
        // renaming it in one place breaks the link between the confirm box and the run.
        this.addClickListeners("apportionment_execute", "executelog_list", "executelogdetail_list", "close");
        super.registerListener(eventObject);
    }

    @Override
    protected String getEntityNumber() {
        return "pa_reversalexecute";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // init runs after the parent's setup, so the visibility and mandatory-input settings it
        // applies are the last ones set on a new form.
        init();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("writeoff".equals(operateKey)) {
            IDataModel model = this.getModel();

            // The analysis model is read before validation, so the cache load and the dimension
            // lookup run even when no model is filled in yet.
            Long analysisModelId = (Long) model.getValue("analysis_model_id");
            DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
            DimensionTypeEnum dimType = FormPluginUtil.getDimensionTypeEnumByModelAndDim(analysisModelObj, "1");
            // When dimension "1" of the model is a date dimension, the period check below is
            // skipped, because such models are limited by date range rather than by a period.
            boolean isDatetimeDimType = DimensionTypeEnum.DATE == dimType;
            // The && chain stops at the first failing check, so the user sees only one tip. The
            // order matters: processEnableValidation reads the ids of system and model, so it must
            // stay after the two checks that reject a null or zero-id system and model.
            if (verificationAnalysisSystem() && verificationAnalysisModel() && verificationOrg() && (isDatetimeDimType || verificationPeriod()) && processEnableValidation()) {
                IFormView view = this.getView();
                // A non-empty message from isModelNewVersion blocks the run and is shown as a tip,
                // before any confirm box appears.
                String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(analysisModelId);
                if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                    view.showTipNotification(modelNewVersionMsg);
                    return;
                }
                // The confirm text warns that all business results under the chosen conditions are
                // cleared back to the state after data sync. A Yes answer comes back through
                // confirmCallBack with the id "apportionment_execute".
                this.getView().showConfirm(ResManager.loadKDString("执行后将清除所选条件下的所有业务处理结果，恢复至数据同步后的状态，是否继续执行？", "PAOffExecuteFormPlugin_0", "fi-pa-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("apportionment_execute", this));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // All filter values are read up front whatever the key. For the two log buttons they are
        // passed on unchanged, so a null id or date reaches the log list as a null custom
        // parameter.
        Long analysisSystem =    (Long) model.getValue("analysis_system_id");
        Long analysisModelId = (Long) model.getValue("analysis_model_id");
        Long orgId = (Long) model.getValue("org_field_id");
        Long periodId = (Long) model.getValue("startperiod_id");
        Date startDate = (Date) model.getValue("range_startdate");
        Date endDate = (Date) model.getValue("range_enddate");
        DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
        DimensionTypeEnum dimType = FormPluginUtil.getDimensionTypeEnumByModelAndDim(analysisModelObj, "1");
        boolean isDatetimeDimType = DimensionTypeEnum.DATE == dimType;
        switch (key) {
            case "executelog_list":
            case "executelogdetail_list":
                // Both log buttons open the same "pa_executionlog" list in a new main tab, with
                // the current system, model, period, date range and organization as custom
                // parameters.
                ListShowParameter listShowParameter = new ListShowParameter();
                listShowParameter.setFormId("bos_list");
                listShowParameter.setBillFormId("pa_executionlog");
                listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                listShowParameter.setParentFormId(view.getFormShowParameter().getFormId());
                listShowParameter.setCustomParam("analysis_system", analysisSystem);
                listShowParameter.setCustomParam("analysis_model", analysisModelId);
                listShowParameter.setCustomParam("startperiod", periodId);
                listShowParameter.setCustomParam("range_startdate", startDate);
                listShowParameter.setCustomParam("range_enddate", endDate);
                listShowParameter.setCustomParam("org_field", orgId);
                view.showForm(listShowParameter);
                break;
            case "close": {
                // Closing restores the idle layout: the progress panel is hidden, the right panel
                // is shown, the status text is cleared, and the bar is set to zero and stopped.
                view.setVisible(Boolean.FALSE, new String[]{DETAIL_FLEX_PANEL});
                view.setVisible(Boolean.TRUE, new String[]{RIGHT_FLEX_PANEL});
                model.setValue("executioninfo", "");
                ProgressBar bar = (ProgressBar) this.getControl("progressbarap");
                bar.setPercent(0);
                bar.stop();
                break;
            }
            default:
                break;
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        String result = messageBoxClosedEvent.getResultValue();
        // Only a Yes on the write-off confirm starts the run; No, or a callback with any other id,
        // does nothing.
        if (StringUtils.equals("apportionment_execute", callBackId) && MessageBoxResult.Yes.name().equals(result)) {
            offExecute();
        }
    }


    private void init() {
        this.getView().setVisible(Boolean.FALSE, new String[]{DETAIL_FLEX_PANEL});
        //隐藏期间范围
        this.getView().setVisible(false, new String[]{"daterange"});
        //将期间设置为必填项
        BasedataEdit startPeriodEdit = (BasedataEdit) this.getView().getControl("startperiod");
        startPeriodEdit.setMustInput(true);
    }

    private void offExecute() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();
        ProgressBar bar = (ProgressBar) this.getControl("progressbarap");

        try {
            Long analysisModelId = (Long) model.getValue("analysis_model_id");
            Long orgId = (Long) model.getValue("org_field_id");
            Long periodId = (Long) model.getValue("startperiod_id");
            // The closed-period check applies only when validatePrePeriodStatus returns true for
            // the model. Then a period that validatePeriodStatus rejects stops the run with a tip
            // before anything is submitted.
            if (FormPluginUtil.validatePrePeriodStatus(analysisModelId) && !FormPluginUtil.validatePeriodStatus(analysisModelId, orgId, periodId)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前期间处于关闭状态，请到【基础设置】-【期间管理】打开期间。", "PAOffExecuteFormPlugin_16", "fi-pa-formplugin", new Object[0]));
                return;
            }
            AnalysisModelTable modelTable = new AnalysisModelTable(analysisModelId);
            // Models whose table uses ClickHouse are refused for batch write-off, and no task is
            // created.
            if (modelTable.isUseCk()) {
                this.getView().showTipNotification(ResManager.loadKDString("分析模型的数据库类型是ClickHouse，暂不支持批量冲销。", "PAOffExecuteFormPlugin_17", "fi-pa-formplugin", new Object[0]));
                return;
            }

            ExecutionLogDTO executionLog = buildDto();
            // Each run gets a new TaskInst with a fresh global id from DB.genGlobalLongId. The
            // engine returns a task key, which is stored in the page cache under "syncTaskId" so
            // it is kept between requests of this page.
            TaskInst taskInst = new TaskInst(false, DB.genGlobalLongId());
            TaskExecuteEngineService taskExecuteEngineService = EngineServiceFactory.getTaskExecuteEngineService();
            String taskKey = taskExecuteEngineService.work(executionLog, taskInst);
            pageCache.put("syncTaskId", taskKey);
            // The layout switch and bar start come only after work has returned without throwing,
            // so a failed submit leaves the form in its idle layout.
            view.setVisible(Boolean.TRUE, new String[]{DETAIL_FLEX_PANEL});
            view.setVisible(Boolean.FALSE, new String[]{RIGHT_FLEX_PANEL});
            bar.start();
            bar.setPercent(0);
            this.changeImage(gifUrl);
            view.showSuccessNotification(ResManager.loadKDString("执行开始。", "PAOffExecuteFormPlugin_1", "fi-pa-formplugin", new Object[0]));

        } catch (Exception e) {
            if (logger.isErrorEnabled()) {
                logger.error("[FI-PA] PAOffExecuteFormPlugin offExecute error!", e);
            }
            view.showErrorNotification(ResManager.loadKDString("执行提交异常。", "PAOffExecuteFormPlugin_2", "fi-pa-formplugin", new Object[0]));
        }
    }


    /**
     * 构建冲销执行日志
     *
     * @return ExecutionLogDTO
     */
    private ExecutionLogDTO buildDto(){
        IDataModel model = this.getModel();
        ExecutionLogDTO dto = new ExecutionLogDTO();
        Long currentPeriodId = (Long) model.getValue("startperiod_id");
        Date startDate = (Date) model.getValue("range_startdate");
        Date endDate = (Date) model.getValue("range_enddate");
        // A non-empty end date is moved forward one day with DateUtil.getNextDay. An empty end
        // date is left as it is.
        if (! ObjectUtils.isEmpty(endDate)){
            endDate = DateUtil.getNextDay(endDate, 1);
        }
        Long analysisSystemId = (Long) model.getValue("analysis_system_id");
        Long analysisModelId = (Long)model.getValue("analysis_model_id");
        Long orgId = (Long) model.getValue("org_field_id");
        dto.setAnalysisSystem(analysisSystemId);
        dto.setAnalysisModel(analysisModelId);
        // The DTO always carries a single organization, the one on the form, wrapped in a
        // one-element array.
        dto.setOrgIds(new Long[]{orgId});
        dto.setExecutionMode(ExecutionModeEnum.writeOff);
        //维度
        DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId,"pa_analysismodel");
        // The base entity of dimension "1" of the model is sent as the item class type field, so
        // the engine knows which entity the period or date values belong to.
        String periodEntity = FormPluginUtil.getBaseEntityId(analysisModelObj,"1");
        dto.setItemClassTypeField(periodEntity);
        // A non-null, non-zero period wins: only the start period is set and the date range is not
        // sent. Otherwise the start date and the adjusted end date are sent, and either may be
        // null.
        if (null != currentPeriodId && 0 != currentPeriodId) {
            dto.setStartPeriod(currentPeriodId);
        } else {
            dto.setStartDate(startDate);
            dto.setEndDate(endDate);
        }
        // Execution time and detail time both come from the clock at build time. The status starts
        // as NEW, the type as MANUAL and the write-off type as BATCH.
        dto.setExecutionTime(new Date());
        dto.setDetailTime(System.currentTimeMillis());
        dto.setExecutionStatus(PASyncLogStatusEnum.NEW);
        dto.setExecutionType(ExecutionTypeEnum.MANUAL.getCode());
        dto.setWriteOffType(WriteOffTypeEnum.BATCH.getCode());
        return dto;

    }

    /**
     * 验证分析体系
     *
     * @return
     */
    @Override
    protected boolean verificationAnalysisSystem() {
        DynamicObject system = this.getModel().getDataEntity().getDynamicObject("analysis_system");
        // processInputValidation returns true when the value is missing, so its result is negated
        // here to give true for a valid system.
        return !processInputValidation(system, ResManager.loadKDString("请填写分析体系。", "PAOffExecuteFormPlugin_3", "fi-pa-formplugin", new Object[0]));
    }

    /**
     * 验证分析模型
     *
     * @return
     */
    @Override
    protected boolean verificationAnalysisModel() {
        DynamicObject model = this.getModel().getDataEntity().getDynamicObject("analysis_model");
        return !processInputValidation(model, ResManager.loadKDString("请填写分析模型。", "PAOffExecuteFormPlugin_4", "fi-pa-formplugin", new Object[0]));
    }

    /**
     * 验证核算期间
     *
     * @return
     */
    private boolean verificationPeriod() {
        IDataModel model = this.getModel();
        Long periodId = (Long) model.getValue("startperiod_id");
        // A null id and an id of 0 are both treated as not filled in, and both show the same tip.
        if (periodId == null || 0 == periodId) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写期间。", "PAOffExecuteFormPlugin_5", "fi-pa-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 验证组织
     *
     * @return
     */
    private boolean verificationOrg() {
        Long orgId = (Long) this.getModel().getValue("org_field_id");
        if (orgId == null || 0 == orgId) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写组织。", "PAOffExecuteFormPlugin_6", "fi-pa-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 控制分析体系及分析模型是否可用
     *
     * @return
     */
    private boolean processEnableValidation() {
        DynamicObject system = this.getModel().getDataEntity().getDynamicObject("analysis_system");
        DynamicObject model = this.getModel().getDataEntity().getDynamicObject("analysis_model");
        // getLong is called without a null check, so this method relies on the earlier checks in
        // the afterDoOperation chain having rejected a missing system or model.
        long systemId = system.getLong("id");
        long modelId = model.getLong("id");
        // Both flags are read fresh from the database through getEnableById rather than from the
        // form's data. A system or model disabled after it was selected is therefore still caught.
        String systemEnable = this.getEnableById(systemId, "pa_anasystemsetting");
        String modelEnable = this.getEnableById(modelId, "pa_analysismodel");
        String systemEnableMsg = ResManager.loadKDString("分析体系被更改已不是可用状态，请重新选择。", "PAOffExecuteFormPlugin_7", "fi-pa-formplugin", new Object[0]);
        String modelEnableMsg = ResManager.loadKDString("分析模型被更改已不是可用状态，请重新选择。", "PAOffExecuteFormPlugin_8", "fi-pa-formplugin", new Object[0]);
        // The system is checked first; if it is disabled, the model's message is not shown.
        return processEnableValidation(systemEnable, systemEnableMsg) && processEnableValidation(modelEnable, modelEnableMsg);

    }

    private boolean processEnableValidation(String enable, String msg) {
        // Only the exact string "0" counts as disabled. Any other value, including null, passes.
        if (StringUtils.equals("0", enable)) {
            this.getView().showTipNotification(msg);
            return false;
        }
        return true;
    }

    /**
     * The return value is inverted compared with the other checks: true means invalid, and a tip
     * has already been shown. A null object and an id of 0 give the same result.
     */
    private boolean processInputValidation(DynamicObject model, String msg) {
        if (model == null) {
            this.getView().showTipNotification(msg);
            return true;
        }
        long id = model.getLong("id");
        if (id == 0L) {
            this.getView().showTipNotification(msg);
            return true;
        } else {
            return false;
        }
    }

    private String getEnableById(long id, String entity) {
        QFilter filter = new QFilter("id", "=", Long.valueOf(id));
        // Only the "enable" field of the one row with this id is queried, and its string value is
        // returned.
        DynamicObject dy = QueryServiceHelper.queryOne(entity, "enable", new QFilter[]{filter});
        return dy.getString("enable");
    }


    /**
     * 更换进度图片
     * @param imageUrl
     */
    private void changeImage(String imageUrl) {
        Map<String, Object> data = new HashMap<>();
        data.put("imageKey", imageUrl);
        IFormView view = this.getView();
        // The progress image is swapped by updating the "imageKey" metadata of the "imageap"
        // control at run time.
        view.updateControlMetadata("imageap", data);
    }

    @Override
    protected double getTaskPercent(IDataSimpleWorkTaskStatisticStatus statisticStatus) {
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org_field");
        DynamicObject period = (DynamicObject) model.getValue("startperiod");
        // A missing period gives an empty name, which later selects the end message without a
        // period part. A date-range run therefore shows only the organization name.
        String periodName = period==null ? "" : period.getString("name");
        if (statisticStatus != null) {
            int[] taskStatisticsPoints = statisticStatus.getTaskStatisticsPoints();
            long[] taskProcRecStatistics = statisticStatus.getTaskProcRecStatistics();
            String statusMessage = statisticStatus.getStatusMessage();
            // The percentage is completed points divided by total points times 100; for example, 3
            // of 4 points gives 75.0.
            double percent = (double) taskStatisticsPoints[0] / (double) taskStatisticsPoints[1] * 100.0D;
            boolean taskEnd = statisticStatus.isTaskEnd();
            boolean withError = statisticStatus.isWithError();
            boolean interrupt = statisticStatus.isInterrupt();

            // Error takes precedence over interrupt, and both return -1. The engine's own message
            // is preferred on error, with a generic text when it is null.
            if (withError) {
                model.setValue("executioninfo", statusMessage == null ? ResManager.loadKDString("执行异常。", "PAOffExecuteFormPlugin_9", "fi-pa-formplugin", new Object[0]) : statusMessage);
                percent = -1.0D;
            } else if (interrupt) {
                model.setValue("executioninfo", ResManager.loadKDString("执行中断。", "PAOffExecuteFormPlugin_10", "fi-pa-formplugin", new Object[0]));
                percent = -1.0D;
            } else {
                // While the task has not ended and slot 0 of the record statistics is still 0, the
                // text says initializing, whatever the point-based percentage is.
                if (!taskEnd && Double.doubleToLongBits(taskProcRecStatistics[0]) == Double.doubleToLongBits(0.0D)) {
                    model.setValue("executioninfo", ResManager.loadKDString("正在初始化。", "PAOffExecuteFormPlugin_11", "fi-pa-formplugin", new Object[0]));
                } else if (!taskEnd && 0.0D < percent && percent < 100.0D) {
                    model.setValue("executioninfo", String.format(ResManager.loadKDString("冲销完成：%1$s个组织，总共：%2$s个组织","PAOffExecuteFormPlugin_12", "fi-pa-formplugin", new Object[0]), taskStatisticsPoints[0], taskStatisticsPoints[1]));
                } else if (taskEnd) {
                    String endMsg = ResManager.loadKDString("执行成功","PAOffExecuteFormPlugin_13","fi-pa-formplugin",new Object[0]);
                    // Any positive value in slot 3 of the record statistics turns the end message
                    // into a failure message, but the run still reports 100 percent.
                    if(Double.doubleToLongBits(taskProcRecStatistics[3]) > 0){
                        endMsg = ResManager.loadKDString("执行失败","PAOffExecuteFormPlugin_14","fi-pa-formplugin",new Object[0]);
                    }

                    if (StringUtils.isEmpty(periodName)) {
                        // The end text is the result, then the organization name, and the period
                        // name when there is one. org is used without a null check here.
                        model.setValue("executioninfo", String.format("%s：%s", endMsg, org.getString("name")));
                    } else {
                        model.setValue("executioninfo", String.format("%s：%s，%s", endMsg, org.getString("name"), periodName));
                    }
                    // An ended task always reports 100, whatever the point ratio was. A running
                    // task that matches no branch above returns the raw ratio unchanged.
                    percent = 100.0D;
                }
            }
            return percent;
        } else {
            // With no statistics yet, progress is 0 and the status text is left untouched.
            return 0.0D;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Only the first entry of the change set is read, so with a multi-row change only the
        // first row's new value is used.
        Object newValue = e.getChangeSet()[0].getNewValue();

        switch (key) {
            case "analysis_model":
                // Clearing the analysis model resets "itemclasstypefield" to "bd_period".
                // Selecting a model leaves that field unchanged here.
                if (newValue == null) {
                    model.setValue("itemclasstypefield", "bd_period");
                }
                break;
            default:
                break;
        }

    }
}
