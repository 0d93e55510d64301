/*
 * Runs a trial of a generate rule from a page opened by the rule page. On new data it binds the
 * rule passed in the "rule" custom parameter and shows either a date range or a start-period
 * field, depending on the analysis model's period dimension. Clicking the exec button builds an
 * AlgoX dataset job, commits it asynchronously and starts a progress bar. The job callbacks write
 * the run status into the parent page and leave a result flag and message in the page cache.
 * onProgress polls that flag; once it is present it refreshes the business-rule page, shows the
 * detail data list and removes the flag.
 */
package kd.fi.pa.formplugin.generate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.output.DataSetCacheOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.AlgoXCallBack;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.fi.pa.dto.BusinessExecutionParamDTO;
import kd.fi.pa.enginealgox.model.config.GenerateLogConfigDTO;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.helper.OrgHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.model.anamodel.BaseAnalysisModel;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.rule.PAGenerateRuleHelper;
import kd.fi.pa.utils.DateUtil;

/**
 * 业务规则-定制项试运行
 *
 */
public class PAGenerateTryFormPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final Log logger = LogFactory.getLog(kd.fi.pa.formplugin.generate.PAGenerateTryFormPlugin.class);
    private static final String PARAM_RULE = "rule";
    private static final String BTN_EXEC = "btnexec";
    private static final String AP_PROGRESSBARAP = "progressbarap";
    /**
     * Page cache key for the id of the job's cached dataset output, which showGenerateData passes
     * to the data list as "dataId".
     */
    private static final String CACHE_RESULT_DATA = "_try_result_data";
    /**
     * Page cache key for "B" (success) or "A" (failure), set only by the job callbacks; while it
     * holds a value, onProgress finishes the run and itemClick refuses a new one.
     */
    private static final String CACHE_JOB_RESULT = "_try_job_result";
    /**
     * Page cache key for the result text that onProgress copies into the errorinfo field.
     */
    private static final String CACHE_ERROR_INFO = "_try_error_info";

    /**
     * Cancels opening the page with OrgHelper's message when the permission check for
     * pa_businessrule fails.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Object source = e.getSource();
        if(source instanceof FormShowParameter){
            FormShowParameter showParameter = (FormShowParameter) source;
            if(!OrgHelper.checkPermission(showParameter,"pa_businessrule")){
                e.setCancel(true);
                e.setCancelMessage(OrgHelper.getCancelFormMessage(showParameter,"pa_businessrule"));
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initForm();
    }

    /**
     * Does nothing unless a Long rule id arrives in the "rule" custom parameter, so the panels
     * stay as designed. Otherwise it clears whichever period inputs do not apply to the model's
     * period dimension type.
     */
    private void initForm() {
        IDataModel model = this.getModel();
        FormShowParameter showParameter = getView().getFormShowParameter();
        Long ruleId = (Long)showParameter.getCustomParam(PARAM_RULE);
        if(null != ruleId){
            model.setValue("rule",ruleId);
            DynamicObject rule = (DynamicObject)model.getValue("rule");
            DynamicObject analysisModel = rule.getDynamicObject("analysismodel");
            // Loads the full pa_analysismodel record by the primary key of the rule's reference so
            // AnalysisModelDimension works on the loaded record.
            analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModel.getPkValue(),"pa_analysismodel");
            AnalysisModelDimension modelDimension = new AnalysisModelDimension(analysisModel);
            Dimension periodDim = modelDimension.getPeriodDim();

            IFormView view = getView();
            boolean isDataTime = PADimensionTypeEnum.DATE == periodDim.getDimensionType();
            if (isDataTime){
                //日期
                model.setValue("startperiod",null);
            }else{
                model.setValue("range_startdate",null);
                model.setValue("range_enddate",null);
                // For a non-date period dimension, the dimension's source entity number goes into
                // itemclasstypefield.
                model.setValue("itemclasstypefield",periodDim.getSrcEntityNum());

                String baseEntityId  = FormPluginUtil.getBaseEntityId(analysisModel,DimensionNecessityEnum.PERIOD.getCode());
                // Only when the period base entity is bd_period is the startperiod F7 restricted,
                // to periods sharing the periodtype of the one bd_period row matched by the
                // model's base filter.
                if("bd_period".equals(baseEntityId)){
                    QFilter periodTypeQFilter = FormPluginUtil.getBaseQFilter(analysisModel,DimensionNecessityEnum.PERIOD.getCode());
                    DynamicObject periodTypeObj  = QueryServiceHelper.queryOne(baseEntityId,"id,periodtype",periodTypeQFilter.toArray());
                    Long periodTypeId = periodTypeObj.getLong("periodtype");

                    QFilter periodFilter = new QFilter("periodtype","=",periodTypeId);
                    BasedataEdit startPeriodEdit = (BasedataEdit) getControl("startperiod");
                    startPeriodEdit.setQFilter(periodFilter);
                }
            }
            view.setVisible(isDataTime,"daterange");
            view.setVisible(!isDataTime,"startperiod");
            // The exit, content and result panels stay hidden until a run is submitted.
            view.setVisible(Boolean.FALSE, new String[]{"exitpanelap", "contentpanel", "resultap"});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar progress = this.getControl(AP_PROGRESSBARAP);
        progress.addProgressListener(this);

        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addItemClickListener(this);

        BasedataEdit orgEdit = this.getControl("org");
        // The org F7 list is limited to the orgs permitted for pa_generatetry, unless the user
        // holds permission for all orgs.
        orgEdit.addBeforeF7SelectListener(evt -> {
            OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet("pa_generatetry");
            if (!permOrgResult.hasAllOrgPerm()){
                ListShowParameter listShowParameter = (ListShowParameter)evt.getFormShowParameter();
                ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
                filterParameter.setFilter(new QFilter("id","in",permOrgResult.getPermOrgs()));
            }
        });
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_EXEC.equals(itemKey)) {
            IPageCache pageCache = this.getPageCache();
            String jobResult = pageCache.get(CACHE_JOB_RESULT);
            // A non-empty job result means the previous run's outcome has not yet been consumed by
            // onProgress, so a second submission is refused.
            if(StringUtils.isNotEmpty(jobResult)){
                this.getView().showTipNotification(ResManager.loadKDString("任务还在执行中。", "PAGenerateTryFormPlugin_2", "fi-pa-formplugin"));
                return;
            }
            submitRuleTryJob();

            // The send-data list opens right after submission, even if the submit failed. It reads
            // startperiod, which may be empty.
            showSendData();
        }
    }

    /**
     * 提交执行定制项试运行
     */
    private void submitRuleTryJob() {
        // The session is named after the rule's name and given a random UUID, so each click
        // creates a separate AlgoX session.
        IFormView view = getView();
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity();
        DynamicObject rule = dataEntity.getDynamicObject("rule");
        String taskName = ResManager.loadKDString("定制规则试运行-%s", "PAGenerateTryFormPlugin_0", "fi-pa-formplugin", rule.getString("name"));
        String ruleTaskUUID = UUID.randomUUID().toString();
        JobSession jobSession = AlgoX.createSession(taskName, ruleTaskUUID);

        GenerateLogConfigDTO jobParam = getJobParam();

        DynamicObject analysisModel = rule.getDynamicObject("analysismodel");
        try{
            // Builds the trial dataset into the session from the rule id, model id and run
            // parameters; the returned cache output id is stored only after the commit succeeds.
            DataSetCacheOutput cacheOutput = PAGenerateRuleHelper.buildTryDataSetX(jobSession, rule.getLong("id"), analysisModel.getLong("id"), jobParam);
            IPageCache pageCache = this.getPageCache();
            // Commits with a 10-minute timeout and returns a job id. The callbacks run later and
            // reach the page only through the captured pageCache, the model and the parent view.
            String jobId = jobSession.asyncCommit(10, TimeUnit.MINUTES, new AlgoXCallBack() {
                @Override
                public void onFinished() {
                    // The parent status is saved before the "B" flag is put, so onProgress, which
                    // reacts to the flag, sees the saved status.
                    setTryRunStatus(true);
                    pageCache.put(CACHE_ERROR_INFO, ResManager.loadKDString("执行成功。", "PAGenerateTryFormPlugin_1", "fi-pa-formplugin"));
                    pageCache.put(CACHE_JOB_RESULT, "B");
                }

                @Override
                public void onFailed(Exception e) {
                    // The failure message is cached before the "A" flag so onProgress never reads
                    // the flag without its message.
                    pageCache.put(CACHE_ERROR_INFO, ResManager.loadKDString("执行失败。\r\n执行失败原因为：\r\n%s", "PAGenerateTryFormPlugin_3", "fi-pa-formplugin", ExceptionUtils.getExceptionStackTraceMessage(e)));
                    model.setValue("errorinfo",ExceptionUtils.getExceptionStackTraceMessage(e));
                    pageCache.put(CACHE_JOB_RESULT, "A");
                    setTryRunStatus(false);
                }
            });
            logger.info("submit jobId[{}]", jobId);
            pageCache.put(CACHE_RESULT_DATA,cacheOutput.getId());
        }catch (Exception e){
            // Any exception while building or committing is shown at once. The parent is marked
            // failed and the result panel is displayed without starting the progress bar, so no
            // flag is ever set for this attempt.
            model.setValue("errorinfo",ResManager.loadKDString("执行失败。\r\n执行失败原因为：\r\n%s", "PAGenerateTryFormPlugin_3", "fi-pa-formplugin", ExceptionUtils.getExceptionStackTraceMessage(e)));
            setTryRunStatus(false);

            view.setVisible(Boolean.TRUE,"contentpanel","resultap");
            view.setVisible(Boolean.FALSE, "processpanel");
            updateRunStatus();
            return;
        }
        ProgressBar progress = this.getControl(AP_PROGRESSBARAP);
        // The bar is reset to 0 and started; from then on onProgress is called repeatedly until it
        // sees a result flag.
        progress.setPercent(0);
        progress.start();

        view.setVisible(Boolean.TRUE, "contentpanel","processpanel");
        view.setVisible(Boolean.FALSE, "datalistpanel","resultap","execpanelap");
    }

    /**
     * 修改定制项执行状态
     */
    private void setTryRunStatus(boolean result) {
        // Writes the outcome into the entity of the page that opened this one and saves it; if no
        // such view is found, nothing is written.
        IFormView view = getView();
        String parentPageId = view.getFormShowParameter().getParentPageId();
        IFormView parentView = view.getViewNoPlugin(parentPageId);
        if(null == parentView){
            return;
        }
        DynamicObject parentEntity = parentView.getModel().getDataEntity(true);
        if(result){
            // On success the run hash is computed from the parent entity itself and runstatus
            // becomes "B"; on failure the hash is cleared and runstatus becomes "A".
            parentEntity.set("runhash",PAGenerateRuleHelper.calculateRuleHash(parentEntity));
            parentEntity.set("runstatus", "B");
        }else {
            parentEntity.set("runhash",null);
            parentEntity.set("runstatus", "A");
        }
        parentView.invokeOperation("save");
        // Pushes the parent view's pending changes to the client after the save.
        view.sendFormAction(parentView);
    }

    /**
     * 发送数据
     */
    private void showSendData() {
        // Opens the model's summary entity list in senddatapanel, filtered by the sender filter
        // built from the rule's modelfilter_tag, the selected orgs and the optional start period;
        // modelId and limitsend travel as custom parameters.
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject rule = dataEntity.getDynamicObject("rule");

        long modelId = rule.getDynamicObject("analysismodel").getLong("id");
        DynamicObject analysisModel = BaseAnalysisModel.queryAssertExist(modelId);
        DynamicObject geneRule = BusinessDataServiceHelper.loadSingleFromCache(rule.getPkValue(), "pa_generaterule", "modelfilter_tag");
        String modelJson = geneRule.getString("modelfilter_tag");
        // The org field holds multiple base data rows; each selected org id is read from
        // fbasedataid_id.
        List<Long> orgIds = dataEntity.getDynamicObjectCollection("org").stream().map(t -> t.getLong("fbasedataid_id")).collect(Collectors.toList());
        DynamicObject startPeriod = dataEntity.getDynamicObject("startperiod");
        Long periodId = startPeriod == null ? null : startPeriod.getLong("id");
        AnalysisModelTable analysisModelTable = new AnalysisModelTable(analysisModel);
        String modelNumber = analysisModelTable.buildSummaryEntityNum();
        List<QFilter> sendFilters = PAGenerateRuleHelper.getSenderFilter(analysisModel, modelJson, orgIds, periodId);
        Integer limitSend = dataEntity.getInt("limitsend");
        ListShowParameter showParameter = PAGenerateRuleHelper.buildGenerateDataForm(modelNumber, "senddatapanel", sendFilters);
        showParameter.setCustomParam("modelId",modelId);
        showParameter.setCustomParam("limitNum",limitSend);
        this.getView().showForm(showParameter);
    }

    /**
     * 封装待处理数据
     */
    private GenerateLogConfigDTO getJobParam() {
        // Packs the form's orgs, period choice and send limit into the DTO the job is built from.
        DynamicObject dataEntity = getModel().getDataEntity();
        //组织
        Set<Long> orgIds = dataEntity.getDynamicObjectCollection("org").stream().map(t -> t.getLong("fbasedataid_id")).collect(Collectors.toSet());

        //区间
        Date startDate = dataEntity.getDate("range_startdate");
        Date endDate = dataEntity.getDate("range_enddate");
        BusinessExecutionParamDTO paramDTO = new BusinessExecutionParamDTO();
        paramDTO.setOrgIds(new ArrayList<>(orgIds));
        // The branch depends only on the end date: when it is set, the date range is used with the
        // end passed through DateUtil.getNextDay(endDate, 1); otherwise the start period's id is
        // used, so a start date without an end date falls to the period branch.
        if(endDate != null){
            paramDTO.setStartDate(startDate);
            paramDTO.setEndDate(DateUtil.getNextDay(endDate,1));
        }else{
            paramDTO.setPeriod(dataEntity.getDynamicObject("startperiod").getLong("id"));
        }
        GenerateLogConfigDTO logConfigDTO = new GenerateLogConfigDTO();
        logConfigDTO.initLogBasic(paramDTO);
        // The limitsend value becomes the DTO's limitNum.
        logConfigDTO.setLimitNum(dataEntity.getInt("limitsend"));
        return logConfigDTO;
    }

    @Override
    public void onProgress(ProgressEvent evt) {
        IPageCache pageCache = this.getPageCache();
        String jobResult = pageCache.get(CACHE_JOB_RESULT);
        if(StringUtils.isEmpty(jobResult)){
            return;
        }
        getModel().setValue("errorinfo",pageCache.get(CACHE_ERROR_INFO));
        // Once a flag is present, the result text goes to errorinfo, the bar is set to 100 and
        // stopped, and the pages are refreshed. The flag is removed last, so this runs once per
        // job and the exec button accepts a new run.
        evt.setProgress(100);
        ProgressBar progress = this.getControl(AP_PROGRESSBARAP);
        progress.stop();

        updateRunStatus();
        showGenerateData();

        pageCache.remove(CACHE_JOB_RESULT);
    }

    /**
     * 更新定制项执行状态
     */
    private void updateRunStatus() {
        // Walks two levels up, from this page to the rule page and then to the business rule page
        // that opened it, and refreshes that page's stepentry.
        IFormView view = getView();
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        // Without the rule page, the user is told to reopen the trial page from the business
        // rule's trial button.
        if(null == parentView){
            view.showTipNotification(ResManager.loadKDString("试运行页面关联的定制规则页面已经刷新，请重新点击业务规则“试运行”按钮打开试运行页面。", "PAGenerateTryFormPlugin_4", "fi-pa-formplugin"));
            return;
        }

        String busiRulePageId = parentView.getFormShowParameter().getParentPageId();
        IFormView busiRuleView = parentView.getViewNoPlugin(busiRulePageId);
        if(null == busiRuleView){
            return;
        }
        busiRuleView.updateView("stepentry");
        view.sendFormAction(busiRuleView);
    }

    /**
     * 显示数据发送结果
     */
    private void showGenerateData() {
        IFormView view = getView();
        // 显示数据列表面板、结果报告面板、执行面板，隐藏进度面板
        view.setVisible(Boolean.TRUE, "datalistpanel","resultap","execpanelap");
        view.setVisible(Boolean.FALSE, "processpanel");

        IPageCache pageCache = getPageCache();
        String dataId = pageCache.get(CACHE_RESULT_DATA);
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject analysisModel = dataEntity.getDynamicObject("rule").getDynamicObject("analysismodel");
        AnalysisModelTable analysisModelTable = new AnalysisModelTable(analysisModel.getLong("id"));
        String modelNumber = analysisModelTable.buildDetailEntityNum();
        // The only filter passed is id = 0; the job's cached dataset id travels separately as the
        // dataId parameter.
        List<QFilter> filterList = Collections.singletonList(new QFilter("id","=",0L));
        ListShowParameter showParameter = PAGenerateRuleHelper.buildGenerateDataForm(modelNumber, "datalistpanel", filterList);
        showParameter.setCustomParam("modelId",analysisModel.getLong("id"));
        showParameter.setCustomParam("dataId",dataId);
        this.getView().showForm(showParameter);
        // Refreshes errorinfo so the text written by onProgress or the failure callback appears on
        // the client.
        getView().updateView("errorinfo");
    }

}
