/*
 * Supports the list page of data adjustment bills (entity pa_dataadjust). Before rows are shown,
 * it fills in their period objects. It blocks submit, audit, unaudit, new and copy when the
 * analysis model picked in the list filters fails the version or ClickHouse check. It runs the
 * dataadjust operation through the execution engine for each selected bill. A confirmation round
 * trip uses the distributed cache key "adjustConfirm_" plus the bill id: a "confirmMark" read
 * there after a run prompts the user, and confirmCallBack either writes "yesMark" and reruns or
 * saves adjuststatus "3" and clears the key. filterContainerInit builds the period filter choices
 * and caches the chosen model id under the page cache key "modelComboItem", which the period F7
 * hook reads back. beforeShowBill passes model, system, period and adjustment type to the bill
 * form as custom parameters, taken either from the DataAdjustBaseInfo returned to closedCallBack
 * or from the list filters.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BaseDataColumnDependFieldSetEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.common.cache.DistributeCache;
import kd.fi.pa.common.cache.IDataCacheModule;
import kd.fi.pa.dataAdjust.DataAdjustUtils;
import kd.fi.pa.dataadjust.DataAdjustBaseInfo;
import kd.fi.pa.dto.ExecutionLogDTO;
import kd.fi.pa.engine.service.EngineServiceFactory;
import kd.fi.pa.engine.service.ExecuteEngineService;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.ExecutionModeEnum;
import kd.fi.pa.enums.ExecutionTypeEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.formplugin.util.PluginExceptionHelper;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;
import kd.fi.pa.helper.OrgHelper;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.servicehelper.PeriodServiceHelper;
import kd.fi.pa.utils.ExecutionLogUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 数据调整-列表
 */
public class PADataAdjustListPlugin extends PABusinessListPlugin {

    /**
     * Cache shared beyond the current page. It holds one mark per bill under cacheKeyPrefix plus
     * the bill id: getValidateMark reads it after an engine run, confirmCallBack writes "yesMark"
     * before a rerun, and the No branch removes it.
     */
    private static final DistributeCache DISTRIBUTE_CACHE = DistributeCache.getCache(IDataCacheModule.PA);

    private static final Log logger = LogFactory.getLog(PADataAdjustListPlugin.class);

    /**
     * Key prefix for the per-bill marks; for bill id 1001 the key is "adjustConfirm_1001".
     */
    private static final String cacheKeyPrefix = "adjustConfirm_";

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // The base info is stored as JSON in the list's own custom params before "new" is invoked.
        // The order matters: beforeShowBill reads and parses that same parameter when the new bill
        // form opens, and it would find nothing if the operation ran first.
        if (returnData instanceof DataAdjustBaseInfo) {
            DataAdjustBaseInfo dataAdjustBaseInfo = (DataAdjustBaseInfo) returnData;
            IFormView view = this.getView();
            //自定义参数传递必要信息，在列表打开单据时从view中获取。
            view.getFormShowParameter().setCustomParam("dataAdjustBaseInfo", JSON.toJSONString(dataAdjustBaseInfo));
            //创建新数据调整单
            view.invokeOperation("new", OperateOption.create());
        }
    }

    /**
     * Works in three passes over the page rows. The first finds, for each row's analysis model,
     * the dimension whose necessity code is PERIOD. The second maps that dimension to its base
     * entity and collects the period ids to load for rows that have no period object. The third
     * writes the loaded period objects back into the rows.
     */
    public void beforePackageData(BeforePackageDataEvent e) {
        DynamicObjectCollection pageData = e.getPageData();
        int cnt = pageData.size();
        // A list parallel to pageData: entry i belongs to row i and holds either the period
        // dimension id or null, so later passes can index it by row position.
        List<Object> dimIdList = new ArrayList<>(cnt);
        //分析模型-维度中必录项为期间的分析维度;
        for(DynamicObject data: pageData){
            DynamicObject anaModel = data.getDynamicObject("analysismodel");
            if (anaModel == null){
                dimIdList.add(null);
                continue;
            }
            // Comparing sizes afterwards shows whether the inner loop added an id. Only the first
            // PERIOD dimension is taken because of the break.
            int sizeBefore = dimIdList.size();
            DynamicObjectCollection dimCol = anaModel.getDynamicObjectCollection("dimension_entry");
            for(DynamicObject dyo: dimCol){
                if(DimensionNecessityEnum.PERIOD.getCode().equals(dyo.getString("necessity_dim"))){
                    dimIdList.add(dyo.getLong("dimension_id"));
                    break;
                }
            }
            //每行保留一个元素，保证下标与pageData对应
            if (dimIdList.size() == sizeBefore) {
                dimIdList.add(null);
            }
        }
        // Dimension ids are de-duplicated and null is dropped so one batch load covers all rows.
        // With three rows on the same model, only one dimension id is loaded.
        Set<Object> dimIdSet = new HashSet<>(dimIdList);
        dimIdSet.remove(null);
        Map<Object, DynamicObject> dimMap = BusinessDataServiceHelper.loadFromCache(dimIdSet.toArray(), "pa_dimension");
        //获取期间维度对应的基础资料实体
        Map<String, Set<Object>> periodIdMap = new HashMap<>(dimMap.size());
        // Keeps each row's base entity id so the third pass needs no second lookup.
        String[] baseEntityIdArr = new String[cnt];
        int i = 0;
        for(DynamicObject data: pageData){
            //收集期间
            String baseEntityId = FormPluginUtil.getBaseEntityIdByDimension(dimMap.get(dimIdList.get(i)));
            baseEntityIdArr[i++] = baseEntityId;
            // Rows with no base entity, or whose entity is bd_period, are not added to
            // periodIdMap, so no period load is requested for them.
            if(StringUtils.isEmpty(baseEntityId)
                    || "bd_period".equals(baseEntityId)){
                continue;
            }
            // The entity key is registered even when the row already has a period, in which case
            // its id set may stay empty.
            Set<Object> periodIdSet = periodIdMap.computeIfAbsent(baseEntityId, k -> new HashSet<>(8));
            //若单据包中无期间则取期间Id;
            if(data.get("period") == null){
                periodIdSet.add(data.get("period_id"));
            }
        }
        // Result is keyed by base entity id and then by period id, which is how the third pass
        // reads it.
        Map<String, Map<Object, DynamicObject>> periodMap = FormPluginUtil.getBaseEntityDataMap(periodIdMap);
        i = 0;
        for(DynamicObject data: pageData){
            String baseEntityId = baseEntityIdArr[i++];
            Map<Object, DynamicObject> periodDataMap = periodMap.get(baseEntityId);
            // Rows whose entity has no loaded map, or an empty one, keep their current period
            // value. Otherwise the lookup result by period_id is written into "period".
            if(periodDataMap != null && !periodDataMap.isEmpty()){
                data.set("period", periodDataMap.get(data.get("period_id")));
            }
        }
    }

    /**
     * Returns the mark stored for a bill key, or whatever the cache gives when none was written.
     */
    private String getValidateMark(String key) {
        return DISTRIBUTE_CACHE.get(key);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        IFormView view = this.getView();
        try {
            // The mark is read up front. It is present only when the user answered Yes to the
            // conflict prompt, so the reissued submit can skip the check once.
            String submitMark = view.getPageCache().get("pageCacheSubmitMark");
            if ("submit".equals(operateKey) || "audit".equals(operateKey) || "unaudit".equals(operateKey)
                || "new".equals(operateKey) || "copy".equals(operateKey)) {
                // Only the first model id in the control filter is checked. With no model filter,
                // none of these checks run.
                List<Object> anaModIdList = ((IListView) this.getView()).getControlFilters().getFilter("analysismodel.id");
                if (anaModIdList != null && !anaModIdList.isEmpty()) {
                    long modelId = Long.parseLong(anaModIdList.get(0).toString());
                    String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(modelId);
                    if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                        view.showTipNotification(modelNewVersionMsg);
                        args.setCancel(true);
                        return;
                    }
                    // Operations are refused for models whose data table uses ClickHouse.
                    AnalysisModelTable analysisModelTable = new AnalysisModelTable(modelId);
                    if (analysisModelTable.isUseCk()) {
                        view.showTipNotification(ResManager.loadKDString("分析模型的数据库类型是ClickHouse，暂不支持此操作。","PADataAdjustListPlugin_15","fi-pa-formplugin",new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
            }
            if ("submit".equals(operateKey)) {
                // Rows without a primary key are left out of the ids used in the conflict query.
                Object[] idArr = this.getSelectedRows().stream().filter(row -> row.getPrimaryKeyValue() != null).map(ListSelectedRow::getPrimaryKeyValue).toArray();
                if (StringUtils.isEmpty(submitMark)) {
                    // Excludes the bills being submitted, so a bill never counts as conflicting
                    // with itself.
                    QFilter filter = new QFilter("id", "not in", idArr);
                    Map<Object, DynamicObject> dyoMap = BusinessDataServiceHelper.loadFromCache(idArr, "pa_dataadjust");
                    // Starts from an always-false condition so each loaded bill can be OR-ed in.
                    // If no bill loads, the whole filter matches nothing and exists returns false.
                    QFilter connectFilter = QFilter.of("1!=1");
                    for (DynamicObject dyo : dyoMap.values()) {
                        // A conflict is another bill with the same system, model, creating org and
                        // period, a billstatus of B, C or E, and an adjuststatus of "1".
                        QFilter curFilter = new QFilter("analysissystem", "=", dyo.get("analysissystem_id"))
                                .and("analysismodel", "=", dyo.get("analysismodel_id"))
                                .and("createorg", "=", dyo.get("createorg_id"))
                                .and("period", "=", dyo.get("period_id"))
                                .and("billstatus", "in", new String[]{"B", "C", "E"}).and("adjuststatus", "=", "1");
                        connectFilter.or(curFilter);
                    }
                    filter.and(connectFilter);
                    // On a conflict the submit is cancelled and a Yes/No prompt is shown. Its Yes
                    // path in confirmCallBack sets the mark and invokes submit again.
                    if (QueryServiceHelper.exists("pa_dataadjust", filter.toArray())) {
                        view.showConfirm(ResManager.loadKDString("已经有在途或已审核但未调整实际数的调整单，是否继续？","PADataAdjustListPlugin_0","fi-pa-formplugin",new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("confirmCallbackSubmit", this));
                        args.setCancel(true);
                    }
                } else {
                    // Clears the mark so the next submit runs the conflict check again.
                    view.getPageCache().remove("pageCacheSubmitMark");
                }
            }
        } catch (Exception e) {
            // Errors are shown as a tip only; the operation is not cancelled here.
            PluginExceptionHelper.showExceptionTip(e,this.getView());
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        IFormView view = this.getView();
        try {
            if ("dataadjust".equals(operateKey)) {
                // Uses every selected row's key. An empty selection stops with a tip.
                Object[] idArr = this.getSelectedRows().getPrimaryKeyValues();
                if (idArr.length == 0) {
                    view.showTipNotification(ResManager.loadKDString("请选择要调整的数据。","PADataAdjustListPlugin_1","fi-pa-formplugin",new Object[0]));
                    return;
                }

                Map<Object, DynamicObject> dyoMap = BusinessDataServiceHelper.loadFromCache(idArr, "pa_dataadjust");
                Long modelId = null;
                // Validates every bill before any engine run, so one bad bill stops the whole
                // batch. modelId keeps the value from the last bill visited, and that model is the
                // one the later version and ClickHouse checks use.
                for (DynamicObject dyo : dyoMap.values()) {
                    modelId = dyo.getLong("analysismodel_id");
                    OrgHelper.PermOrgResult permOrgResult = OrgHelper.getPermOrgSet("pa_dataadjust");
                    // A bill whose creating org is outside the user's permitted orgs ends the
                    // operation without a message.
                    if (!permOrgResult.hasAllOrgPerm() && !permOrgResult.getPermOrgs().contains(dyo.getLong("createorg_id"))) {
                        return;
                    }
                    String billStatus = dyo.getString("billstatus");
                    // Only status E passes; the tip text says only audited bills may be adjusted.
                    if (!"E".equals(billStatus)) {
                        view.showTipNotification(ResManager.loadKDString("仅单据状态为审核通过后可调整，选择的数据中存在非审核通过的数据。","PADataAdjustListPlugin_2","fi-pa-formplugin",new Object[0]));
                        return;
                    }
                    String adjustStatus = dyo.getString("adjuststatus");
                    // adjuststatus "0" or "1" passes. Any other value stops the batch with the tip
                    // that only unadjusted or failed adjustments can be run.
                    if ("0".equals(adjustStatus) || "1".equals(adjustStatus)) {
                        continue;
                    }
                    view.showTipNotification(ResManager.loadKDString("仅调整状态为未调整或调整失败时可调整。","PADataAdjustListPlugin_3","fi-pa-formplugin",new Object[0]));
                    return;
                }
                // Period status is checked for all selected bills together; see checkPeriod.
                boolean checkPeriod = checkPeriod(idArr);
                if (!checkPeriod) {
                    // The wording depends only on how many bills were selected, not on which one
                    // failed.
                    if (idArr.length == 1) {
                        view.showTipNotification(ResManager.loadKDString("当前期间处于“关闭”状态，请到【基础设置】-【期间管理】打开数据期间。","PADataAdjustListPlugin_8","fi-pa-formplugin",new Object[0]));
                    }else {
                        view.showTipNotification(ResManager.loadKDString("您所选的调整单中，有期间是处于“关闭”状态，请到【基础设置】-【期间管理】打开数据期间。","PADataAdjustListPlugin_9","fi-pa-formplugin",new Object[0]));
                    }
                    return;
                }
                String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(modelId);
                if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                    view.showTipNotification(modelNewVersionMsg);
                    return;
                }
                AnalysisModelTable analysisModelTable = new AnalysisModelTable(modelId);
                if (analysisModelTable.isUseCk()) {
                    view.showTipNotification(ResManager.loadKDString("分析模型的数据库类型是ClickHouse，暂不支持此操作。","PADataAdjustListPlugin_15","fi-pa-formplugin",new Object[0]));
                    return;
                }
                // Insertion-ordered sets list bill numbers in processing order and drop repeated
                // numbers.
                Set<String> errorSet = new LinkedHashSet<>(dyoMap.size());
                Set<String> successSet = new LinkedHashSet<>(dyoMap.size());
                for (DynamicObject dyo : dyoMap.values()) {
                    try {
                        long id = dyo.getLong("id");
                        // One manual-type log in adjust mode is built per bill, with a list
                        // holding only that bill's id, so each bill runs separately and one
                        // failure does not stop the others.
                        ExecutionLogDTO executionLog = ExecutionLogUtil.buildLogDTO(dyo, ExecutionTypeEnum.MANUAL.getCode(), Collections.singletonList(Long.valueOf(id)), ExecutionModeEnum.adjust);
                        ExecuteEngineService executeEngineService = EngineServiceFactory.getExecuteEngineService();
                        executeEngineService.work(executionLog);
                        // After the run, a "confirmMark" under this bill's key means the user must
                        // confirm before the adjustment proceeds. The log just created is deleted,
                        // a prompt carrying the bill id as its custom value is shown, and the bill
                        // is counted neither as success nor as failure.
                        String validateMark = getValidateMark(cacheKeyPrefix + id);
                        if ("confirmMark".equals(validateMark)) {
                            Long logId = executionLog.getId();
                            if (logId != null){
                                // The log row is deleted only when the run assigned it an id.
                                DeleteServiceHelper.delete("pa_executionlog", new QFilter("id","=",logId).toArray());
                            }
                            view.showConfirm(String.format(ResManager.loadKDString("“%s”数据在调整过程中已发生变化，是否恢复后按照调整单进行调整？","PADataAdjustListPlugin_4","fi-pa-formplugin",new Object[0]),dyo.getString("billno")), null, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("confirmCallbackChargeAgainst", this), null, String.valueOf(id));
                            continue;
                        }
                        successSet.add(dyo.getString("billno"));
                    } catch (Exception ex) {
                        // Any exception from building or running this bill's log records its
                        // number as failed, and the loop moves on to the next bill.
                        errorSet.add(dyo.getString("billno"));
                    }
                }
                if (!successSet.isEmpty()) {
                    view.showSuccessNotification(String.format(ResManager.loadKDString("执行成功的单据编号：%s。","PADataAdjustListPlugin_5","fi-pa-formplugin",new Object[0]), String.join(",", successSet)));
                }
                if (!errorSet.isEmpty()) {
                    view.showErrorNotification(String.format(ResManager.loadKDString("执行失败的单据编号：%s。","PADataAdjustListPlugin_6","fi-pa-formplugin",new Object[0]), String.join(",", errorSet)));
                }
                // The list is refreshed once after all bills are processed, so status changes show
                // up.
                view.invokeOperation("refresh");
            } else if ("unaudit".equals(operateKey)) {
                // The form plugin's unaudit update runs only when at least one bill was unaudited
                // successfully.
                List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                if (successPkIds.size() > 0) {
                    PADataAdjustFormPlugin.unauditUpdate(args);
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e,this.getView());
        }
    }

    /**
     * Groups the bills by analysis model into lists of (creating org, period) tuples and makes one
     * PeriodServiceHelper call per model. For bills (M1,O1,P1), (M1,O2,P1) and (M2,O1,P2), the map
     * is M1 → [(O1,P1),(O2,P1)] and M2 → [(O1,P2)], so there are two calls. It returns false at
     * the first null or false answer. An empty id array gives an empty map and true.
     */
    private boolean checkPeriod(Object[] idArr) {
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache(idArr, "pa_dataadjust");
        Map<Long, List<Tuple<Long, Long>>> collect =
            objectDynamicObjectMap.values().stream()
                .collect(Collectors.groupingBy(p -> p.getLong("analysismodel_id"),
                    Collectors.mapping(p -> new Tuple<>(p.getLong("createorg_id"), p.getLong("period_id")), Collectors.toList())));
        Iterator<Map.Entry<Long, List<Tuple<Long, Long>>>> iterator = collect.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, List<Tuple<Long, Long>>> next = iterator.next();
            Long analysismodel_id = next.getKey();
            List<Tuple<Long, Long>> value = next.getValue();
            Boolean aBoolean = PeriodServiceHelper.checkPeriodOrgTuple(analysismodel_id, value);
            String logMsg = value.stream().map(p -> "[" + p.item1 + "," + p.item2 + "]").collect(Collectors.joining(","));
            if (aBoolean == null || !aBoolean) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        String actionId = messageBoxClosedEvent.getCallBackId();
        IFormView view = this.getView();
        if (MessageBoxResult.Yes == messageBoxResult) {
            if ("confirmCallbackSubmit".equalsIgnoreCase(actionId)) {
                // The page cache mark must be set before submit is invoked, because
                // beforeDoOperation reads it to skip the conflict check and then removes it.
                view.getPageCache().put("pageCacheSubmitMark", "mark");
                view.invokeOperation("submit");
            } else if ("confirmCallbackChargeAgainst".equals(actionId)) {
                // The custom value is the bill id string passed to showConfirm in
                // afterDoOperation.
                String adjustId = messageBoxClosedEvent.getCustomVaule();
                DynamicObject dyo = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(adjustId), "pa_dataadjust");
                try {
                    // "yesMark" replaces the mark under the same key getValidateMark read, and is
                    // stored before the rerun starts. This rerun does not check the mark again
                    // afterwards.
                    DISTRIBUTE_CACHE.put(cacheKeyPrefix + adjustId, "yesMark");
                    ExecutionLogDTO executionLog = ExecutionLogUtil.buildLogDTO(dyo, ExecutionTypeEnum.MANUAL.getCode(), Collections.singletonList(Long.parseLong(adjustId)), ExecutionModeEnum.adjust);
                    ExecuteEngineService executeEngineService = EngineServiceFactory.getExecuteEngineService();
                    executeEngineService.work(executionLog);
                    view.showSuccessNotification(String.format(ResManager.loadKDString("执行成功的单据编号：%s。","PADataAdjustListPlugin_5","fi-pa-formplugin",new Object[0]), dyo.getString("billno")));
                } catch (Exception e) {
                    view.showErrorNotification(String.format(ResManager.loadKDString("执行失败的单据编号：%s。","PADataAdjustListPlugin_6","fi-pa-formplugin",new Object[0]), dyo.getString("billno")));
                }
                // Refreshes after either outcome so the bill's new adjustment status is shown.
                view.invokeOperation("refresh");
            }
        } else if ("confirmCallbackChargeAgainst".equals(actionId)) {
            String adjustId = messageBoxClosedEvent.getCustomVaule();
            DynamicObject dyo = BusinessDataServiceHelper.loadSingle(Long.parseLong(adjustId), "pa_dataadjust");
            dyo.set("adjuststatus", "3");
            SaveServiceHelper.update(dyo);
            DISTRIBUTE_CACHE.remove(cacheKeyPrefix + adjustId);
            view.invokeOperation("refresh");
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter != null) {
            String fieldName = currentCommonFilter.get("FieldName").get(0).toString();

            if ("analysissystem.id".equals(fieldName) || "analysismodel.id".equals(fieldName)) {
                List<Map<String, List<Object>>> customfilter = (List<Map<String, List<Object>>>) args.getFilterValues().get("customfilter");
                if (!CollectionUtils.isEmpty(customfilter)) {
                    customfilter.removeIf(t -> t.get("FieldName").get(0).equals("period.id"));
                }
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        IListView listView = (IListView) this.getView();
        if (((ListShowParameter) listView.getFormShowParameter()).isLookUp()) {
            return;
        }
        // Builds a window from three months before today at 00:00:00 to three months after today
        // at 23:59:59. Subtracting three months and then adding six lands three months ahead. For
        // day d of month m, begin is day d of m−3 and end is day d of m+3, with Calendar clamping
        // d in shorter months.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -3);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        Date beginDate = calendar.getTime();
        calendar.add(Calendar.MONTH, 6);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        Date endDate = calendar.getTime();
        // The first filter keeps periods lying wholly inside the window. The second keeps the
        // rest, those starting before it or ending after it. Between them every dated period falls
        // in exactly one, and in-window periods are listed first.
        QFilter periodDateFilter1 = new QFilter("begindate", ">=", beginDate).and("enddate", "<=", endDate);
        QFilter periodDateFilter2 = new QFilter("begindate", "<", beginDate).or("enddate", ">", endDate);
        this.initDataAdjustTypeFilter(args);
        ControlFilters controlFilters = listView.getControlFilters();
        // The period column may be a scheme or a common filter column; setComboItems applies the
        // items to whichever is set.
        FilterColumn periodFilterColumn = args.getFilterColumn("period.name");
        SchemeFilterColumn schemeFilterColumn = null;
        CommonFilterColumn commonFilterColumn = null;
        if (periodFilterColumn instanceof SchemeFilterColumn) {
            schemeFilterColumn = (SchemeFilterColumn) periodFilterColumn;
        } else if (periodFilterColumn instanceof CommonFilterColumn) {
            commonFilterColumn = (CommonFilterColumn) periodFilterColumn;
        }

        List<Object> anaModIdList = null;
        // The model id cached by an earlier init, used as the fallback when the current model does
        // not belong to the selected system.
        String anaModIdStr = this.getPageCache().get("modelComboItem");
        // Without control filters the model comes from the model column's defaults; otherwise it
        // comes from the control filter on analysismodel.id.
        if (controlFilters == null) {
            anaModIdList = args.getFilterColumn("analysismodel.name").getDefaultValues();
        } else {
            anaModIdList = controlFilters.getFilter("analysismodel.id");
        }
        if (anaModIdList != null && !anaModIdList.isEmpty()) {
            long anaModelid = Long.parseLong(anaModIdList.get(0).toString());
            //对比选项中的分析体系和下拉框中的分析模型是否匹配
            DynamicObject anaModelDyn = QueryServiceHelper.queryOne("pa_analysismodel", "analysis_system",
                    new QFilter[]{new QFilter("id", "=", anaModelid)});
            long systemIdOfModel = anaModelDyn.getLong("analysis_system");

            if (controlFilters != null) {
                List<Object> systemIdList = controlFilters.getFilter("analysissystem.id");
                if (systemIdList != null && !systemIdList.isEmpty()) {
                    long systemId = Long.parseLong(systemIdList.get(0).toString());
                    // If the model's system differs from the filtered system, the earlier cached
                    // model is used instead, or 0 when none is cached. 0 leaves the period choices
                    // empty.
                    if (systemId != systemIdOfModel) {
                        anaModelid = StringUtils.isBlank(anaModIdStr) ? 0 : Long.parseLong(anaModIdStr);
                    }
                }
            }
            if (anaModelid == 0) {
                this.setComboItems(schemeFilterColumn, commonFilterColumn, new ArrayList<>());
                return;
            }

            // Cached for filterContainerBeforeF7Select, which refuses the period.id F7 when this
            // key is blank.
            this.getPageCache().put("modelComboItem", String.valueOf(anaModelid));
            DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(anaModelid, "pa_analysismodel");
            String baseEntityId = FormPluginUtil.getBaseEntityId(anaModel, "1");
            String columnStr = FormPluginUtil.getBaseEntityColumn(anaModel, "1");
            List<String> columnList = Arrays.asList(columnStr.split(","));
            // Date filtering needs both begindate and enddate in the period entity. Without them
            // the first query matches everything and the second matches nothing, so all periods
            // come from the first.
            boolean hasColumn = columnList.contains("begindate") && columnList.contains("enddate");
            QFilter qFilter = FormPluginUtil.getBaseQFilter(anaModel, "1");
            //分析模型有字段begindate与enddate后才进行日期过滤
            QFilter dateFilter1 = hasColumn ? periodDateFilter1:QFilter.of("1=1");
            QFilter dateFilter2 = hasColumn ? periodDateFilter2:QFilter.of("1!=1");
            Map<Object, DynamicObject> periodMap1 = BusinessDataServiceHelper.loadFromCache(baseEntityId, "id,name,number", new QFilter[]{qFilter, dateFilter1}, "id");
            Map<Object, DynamicObject> periodMap2 = BusinessDataServiceHelper.loadFromCache(baseEntityId, "id,name,number", new QFilter[]{qFilter, dateFilter2}, "id");
            //排序
            Set<DynamicObject> period = new LinkedHashSet<>(periodMap1.size() + periodMap2.size());
            period.addAll(periodMap1.values());
            period.addAll(periodMap2.values());
            List<ComboItem> periodCmbList = new ArrayList<>(period.size());
            boolean periodNotEmpty = !period.isEmpty();
            if (periodNotEmpty) {
                for (DynamicObject dyo : period) {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(dyo.getString("name")));
                    item.setValue(dyo.get("id").toString());
                    periodCmbList.add(item);
                }
            }
            this.setComboItems(schemeFilterColumn, commonFilterColumn, periodCmbList);
            List<Object> createPeriod = args.getFilterColumn("period.name").getDefaultValues();
            // An existing period default is kept only while the page cache flag "useDefaultValue"
            // equals "true". Otherwise the first combo item becomes the default, or null when
            // there are none.
            if (CollectionUtils.isNotEmpty(createPeriod) && "true".equals(this.getPageCache().get("useDefaultValue"))) {
                FilterColumn orgFilterColumn = args.getFilterColumn("period.name");
                orgFilterColumn.setDefaultValue(createPeriod.get(0).toString());
            } else {
                //使用第一个值作为默认值
                periodFilterColumn.setDefaultValue(periodNotEmpty ? periodCmbList.get(0).getValue():null);
            }
            //创建组织默认值
            List<Object> createOrg = args.getFilterColumn("createorg.name").getDefaultValues();
            if (CollectionUtils.isNotEmpty(createOrg) && "true".equals(this.getPageCache().get("useDefaultValue"))) {
                FilterColumn orgFilterColumn = args.getFilterColumn("createorg.name");
                orgFilterColumn.setDefaultValue(createOrg.get(0).toString());
            }
            // The flag is set to "false" after the first model-based init, so later inits on this
            // page default to the first period.
            this.getPageCache().put("useDefaultValue", "false");
        } else {
            // With no model, the period column gets no choices and no default.
            this.setComboItems(schemeFilterColumn, commonFilterColumn, new ArrayList<>(0));
            periodFilterColumn.setDefaultValue(null);
        }
    }

    /**
     * When the analysis system column has a default, limits the adjustment type column to enabled
     * types of that system, or to the empty items when there are none. Its default ends as the
     * empty string, because the line after the branch overwrites the first-id default set inside
     * it.
     */
    private void initDataAdjustTypeFilter(FilterContainerInitArgs args) {
        List<Object> anaSystem = args.getFilterColumn("analysissystem.name").getDefaultValues();
        FilterColumn adjustTypeFilterColumn = args.getFilterColumn("dataadjusttype.id");
        if (anaSystem != null && !anaSystem.isEmpty() && adjustTypeFilterColumn != null) {
            Object anaSystemPk = anaSystem.get(0);
            QFilter qFilter = (new QFilter("analysissystem", "=", Long.valueOf(anaSystemPk.toString()))).and(new QFilter("enable", "=", true));
            DynamicObjectCollection dataAdjustTypeColl = QueryServiceHelper.query("pa_dataadjusttype", "id", qFilter.toArray());
            if (dataAdjustTypeColl != null && !dataAdjustTypeColl.isEmpty()) {
                adjustTypeFilterColumn.setDefaultValue(dataAdjustTypeColl.get(0).get("id").toString());
                List<ComboItem> dataAdjustCmbList = PARuleHelper.getComboItems("pa_dataadjusttype", qFilter);
                PARuleHelper.setComboItems(adjustTypeFilterColumn, dataAdjustCmbList);
            } else {
                PARuleHelper.setComboItems(adjustTypeFilterColumn, PARuleHelper.getEmptyComboItems());
            }
            adjustTypeFilterColumn.setDefaultValue("");
        }
    }

    /**
     * A scheme column takes precedence. When both are null nothing is set.
     */
    private void setComboItems(SchemeFilterColumn schemeFilter, CommonFilterColumn commonFilter, List<ComboItem> comboItemList) {
        if (schemeFilter != null) {
            schemeFilter.setComboItems(comboItemList);
        } else if (commonFilter != null) {
            commonFilter.setComboItems(comboItemList);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        try {
            if ("period.id".equals(fieldName)) {
                // Reads the model id cached by filterContainerInit. The F7 then targets that
                // model's period entity and its base filter.
                String modelStr = this.getPageCache().get("modelComboItem");
                if (StringUtils.isBlank(modelStr)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择分析模型。","PADataAdjustListPlugin_7","fi-pa-formplugin",new Object[0]));
                    args.setCancel(true);
                    return;
                }
                DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(modelStr), "pa_analysismodel");
                args.setRefEntityId(FormPluginUtil.getBaseEntityId(anaModel, "1"));
                args.getQfilters().add(FormPluginUtil.getBaseQFilter(anaModel, "1"));
            } else if ("period.name".equals(fieldName)) {
                List<Object> anaModNameList = ((IListView) this.getView()).getControlFilters().getFilter("analysismodel.name");
                if (anaModNameList != null && !anaModNameList.isEmpty()) {
                    // A single empty-string entry means no model was chosen.
                    if (anaModNameList.size() == 1 && "".equals(anaModNameList.get(0))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择分析模型。","PADataAdjustListPlugin_7","fi-pa-formplugin",new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                    // The model is found by name, and its base entity and filter drive the period
                    // F7.
                    DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache("pa_analysismodel", (new QFilter("name", "=",
                            anaModNameList.get(0))).toArray());
                    args.setRefEntityId(FormPluginUtil.getBaseEntityId(anaModel, "1"));
                    args.getQfilters().add(FormPluginUtil.getBaseQFilter(anaModel, "1"));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择分析模型。","PADataAdjustListPlugin_7","fi-pa-formplugin",new Object[0]));
                    args.setCancel(true);
                }
            } else if ("analysismodel.id".equals(fieldName)) {
                ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
                List<Object> anaSys = controlFilters == null ? null : controlFilters.getFilter("analysissystem.id");
                if (anaSys != null && !anaSys.isEmpty()) {
                    // Limits models to the selected system, the parent's enable filter and
                    // getModelQFilters.
                    args.getQfilters().add((new QFilter("analysis_system", "=", Long.parseLong(anaSys.get(0).toString()))).and(enableFilter).and(this.getModelQFilters()).and(this.getModelQFilters()));
                }
            } else if ("analysismodel.name".equals(fieldName)) {
                ControlFilters controlFilters = ((IListView) this.getView()).getControlFilters();
                List<Object> anaSys = controlFilters == null ? null : controlFilters.getFilter("analysissystem.name");
                if (anaSys == null || anaSys.isEmpty()) {
                    return;
                }
                // A system name may match several systems, so all matching ids are collected and
                // used with "in".
                DynamicObjectCollection anaSystem = QueryServiceHelper.query("pa_anasystemsetting", "id", (new QFilter("name", "=", anaSys.get(0))).and(enableFilter).toArray());
                Set<Object> idSet = new HashSet<>(anaSystem.size());

                for (DynamicObject dyo : anaSystem) {
                    idSet.add(dyo.get("id"));
                }

                // Models must also pass the analysis period filter and the filter for models whose
                // data table exists.
                args.getQfilters().add((new QFilter("analysis_system", "in", idSet)).and(enableFilter).and(PARuleHelper.getAnalysisPeriodFilter()).and(AnalysisModelTable.tableCreatedQFilter()));
            } else if ("analysissystem.id".equals(fieldName) || "analysissystem.name".equals(fieldName)) {
                // Only systems referenced by at least one analysis model are offered.
                DynamicObjectCollection analysisSystemColl = QueryServiceHelper.query("pa_analysismodel", "analysis_system", new QFilter[0]);
                Set<Long> collect = (Set)analysisSystemColl.stream().map(e -> e.getLong("analysis_system")).collect(Collectors.toSet());
                args.getQfilters().add(new QFilter("id","in",collect));
            } else {
                super.filterContainerBeforeF7Select(args);
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e,this.getView());
        }


    }

    /**
     * Both read the value from the list's generated filter parameter; see getControlFilterValues.
     */
    private List<Object> getAnalysisSystem() {
        return getControlFilterValues("analysissystem.id");
    }
    private List<Object> getAnalysisModel() {
        return getControlFilterValues("analysismodel.id");
    }
    /**
     * 从列表过滤参数中取指定字段的过滤值;
     * @param filterControlName
     * @return
     */
    private List<Object> getControlFilterValues(String filterControlName) {
        // Returns a mutable list with at most one value: the value of the first QFilter whose
        // property equals the given name. It is empty when there are no control filters or no
        // billlistap control. beforeShowBill may overwrite its first element.
        List<Object> filterValueList = new ArrayList<>(1);
        ListView listView = (ListView)this.getView();
        ControlFilters controlFilters = listView.getControlFilters();
        if(controlFilters == null) {
            return filterValueList;
        }
        BillList billlistap =  (BillList)this.getControl("billlistap");
        if(billlistap == null) {
            return filterValueList;
        }
        FilterParameter filterParameter = billlistap.generalFilterParameter();
        Optional<QFilter> optional = filterParameter.getQFilters().stream().filter(q -> q.getProperty().equals(filterControlName)).findFirst();
        optional.ifPresent(qFilter -> filterValueList.add(qFilter.getValue()));
        return filterValueList;
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent evt) {
        super.beforeShowBill(evt);
        try {
            BillShowParameter showParam = evt.getParameter();
            BillOperationStatus billStatus = showParam.getBillStatus();
            IListView listView = (IListView) this.getView();
            ControlFilters controlFilters = listView.getControlFilters();
            if (controlFilters == null) {
                return;
            }
            List<Object> anaModIdList = this.getAnalysisModel();
            if (BillOperationStatus.ADDNEW == billStatus) {
                // Present after closedCallBack. The parsed info goes to the bill form, and its
                // model replaces element 0 of the filter-derived list, but only when that list
                // already has an element.
                Object customParam = listView.getFormShowParameter().getCustomParam("dataAdjustBaseInfo");
                if (customParam != null && org.apache.commons.lang.StringUtils.isNotBlank(customParam.toString())) {
                    DataAdjustBaseInfo dataAdjustBaseInfo = JSON.parseObject(customParam.toString(), DataAdjustBaseInfo.class);
                    showParam.setCustomParam("dataAdjustBaseInfo", dataAdjustBaseInfo);
                    //新增时与控制面板值不一定一致。
                    if (anaModIdList != null && !anaModIdList.isEmpty()) {
                        anaModIdList.set(0,dataAdjustBaseInfo.getAnalysismodel());
                    }
                }
                if (anaModIdList != null && !anaModIdList.isEmpty()) {
                    DynamicObject anaModel = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(anaModIdList.get(0).toString()), "pa_analysismodel");
                    // A missing model or a blank tablenumber cancels the new bill with an error.
                    if (anaModel == null) {
                        listView.showErrorNotification(ResManager.loadKDString("该分析体系下没有分析模型，不允许新增。","PADataAdjustListPlugin_14","fi-pa-formplugin",new Object[0]));
                        evt.setCancel(true);
                        return;
                    }

                    if (StringUtils.isBlank(anaModel.getString("tablenumber"))) {
                        listView.showErrorNotification(ResManager.loadKDString("该模型尚未创建数据表，不允许新增。","PADataAdjustListPlugin_13","fi-pa-formplugin",new Object[0]));
                        evt.setCancel(true);
                        return;
                    }

                    this.setCustomParam(anaModel, showParam, controlFilters);
                } else {
                    // Without a model id filter, the model is found by name together with the
                    // parent's enable filter, and the first match is used.
                    List<Object> anaModelNameList = controlFilters.getFilter("analysismodel.name");
                    if (anaModelNameList != null && !anaModelNameList.isEmpty()) {
                        Map<Object, DynamicObject> anaModelMap = BusinessDataServiceHelper.loadFromCache("pa_analysismodel", new QFilter[]{(new QFilter("name", "=", anaModelNameList.get(0).toString())).and(enableFilter)});
                        if (!anaModelMap.isEmpty()) {
                            DynamicObject anaModel = anaModelMap.values().iterator().next();
                            if (anaModel == null) {
                                listView.showErrorNotification(ResManager.loadKDString("该分析体系下没有分析模型，不允许新增。","PADataAdjustListPlugin_14","fi-pa-formplugin",new Object[0]));
                                evt.setCancel(true);
                                return;
                            }

                            if (StringUtils.isBlank(anaModel.getString("tablenumber"))) {
                                listView.showErrorNotification(ResManager.loadKDString("该模型尚未创建数据表，不允许新增。","PADataAdjustListPlugin_13","fi-pa-formplugin",new Object[0]));
                                evt.setCancel(true);
                                return;
                            }

                            this.setCustomParam(anaModel, showParam, controlFilters);
                        }
                    }
                }
            } else if (BillOperationStatus.EDIT == billStatus) {
                Object pkId = showParam.getPkId();
                IFormView view = this.getView();
                if(pkId == null) {
                    return;
                }
                // A non-empty message from existDBTable cancels opening and is shown as the error.
                String errMsg = DataAdjustUtils.existDBTable(pkId);
                if(!StringUtils.isEmpty(errMsg)){
                    evt.setCancel(true);
                    view.showErrorNotification(errMsg);
                    return;
                }
                Object[] pks = {pkId};
                // Either check returning any bill number cancels opening with the message that the
                // bill can only be deleted.
                if(!DataAdjustUtils.getWrongAdjustJsonDataBillno(pks).isEmpty() || !DataAdjustUtils.checkAnalysisModelInBillChanged(pks).isEmpty()){
                    evt.setCancel(true);
                    view.showErrorNotification(ResManager.loadKDString("该调整单维度或度量与分析模型不一致，仅可删除。","PADataAdjustListPlugin_12","fi-pa-formplugin",new Object[0]));
                }
            }
            // The model id is passed both as a long and as a string; 0 and "0" stand for no model.
            if (anaModIdList != null && anaModIdList.size() != 0) {
                showParam.setCustomParam("ANALYSISMODELPK", Long.parseLong(anaModIdList.get(0).toString()));
                showParam.setCustomParam("customParamAnaModelId", anaModIdList.get(0).toString());
            } else {
                showParam.setCustomParam("ANALYSISMODELPK", 0L);
                showParam.setCustomParam("customParamAnaModelId", "0");
            }
            // Runs after setCustomParam, so when base info from closedCallBack exists, its period
            // and adjustment type overwrite the values taken from the filters.
            Object customParam = listView.getFormShowParameter().getCustomParam("dataAdjustBaseInfo");
            if(customParam != null && StringUtils.isNotBlank(customParam.toString())){
                DataAdjustBaseInfo dataAdjustBaseInfo = JSON.parseObject(customParam.toString(), DataAdjustBaseInfo.class);
                showParam.setCustomParam("customParamAnaSysId", String.valueOf(dataAdjustBaseInfo.getAnalysissystem()));
                showParam.setCustomParam("customParamPeriodId", dataAdjustBaseInfo.getPeriod());
                showParam.setCustomParam("customParamDataAdjustTypeId", dataAdjustBaseInfo.getAdjustType());
            }else {
                // Without base info, the system comes from the list filter, or "0" when there is
                // none.
                List<Object> analysisSystem = this.getAnalysisSystem();
                if (analysisSystem.size() != 0) {
                    showParam.setCustomParam("customParamAnaSysId", analysisSystem.get(0).toString());
                } else {
                    showParam.setCustomParam("customParamAnaSysId", "0");
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e,this.getView());
        }
    }

    /**
     * Resolves the period to pass to the bill form, then the adjustment type, both from the list
     * filters. The period must exist in the model's period entity under its base filter. An id
     * filter is tried first, then a name filter, and periodId stays null when neither yields a
     * match.
     */
    private void setCustomParam(DynamicObject anaModel, BillShowParameter showParam, ControlFilters controlFilters) {
        String baseEntityId = FormPluginUtil.getBaseEntityId(anaModel, "1");
        QFilter qFilter = FormPluginUtil.getBaseQFilter(anaModel, "1");
        List<Object> periodIdList = controlFilters.getFilter("period.id");
        String periodId = null;
        if (periodIdList != null && !periodIdList.isEmpty()) {
            // The filtered id is used only if that id exists in the model's period entity.
            DynamicObjectCollection period = QueryServiceHelper.query(baseEntityId, "id", (new QFilter("id", "=", Long.parseLong(periodIdList.get(0).toString()))).and(qFilter).toArray());
            if (period != null && !period.isEmpty()) {
                periodId = periodIdList.get(0).toString();
            }
        } else {
            List<Object> periodNameList = controlFilters.getFilter("period.name");
            if (periodNameList != null && !periodNameList.isEmpty()) {
                // By name, the id of the first matching period is taken.
                DynamicObjectCollection period = QueryServiceHelper.query(baseEntityId, "id", (new QFilter("name", "=", periodNameList.get(0))).and(qFilter).toArray());
                if (period != null && !period.isEmpty()) {
                    periodId = period.get(0).get("id").toString();
                }
            }
        }

        // Set even when null, so the bill form always receives the key.
        showParam.setCustomParam("customParamPeriodId", periodId);
        List<Object> adjustdataTypeList = controlFilters.getFilter("dataadjusttype.id");
        if (adjustdataTypeList != null && !adjustdataTypeList.isEmpty()) {
            Object dataAdjustType = adjustdataTypeList.get(0);
            if (dataAdjustType != null && !StringUtils.isEmpty(dataAdjustType.toString())) {
                // An adjustment type is passed only when present and non-empty, parsed to a long.
                showParam.setCustomParam("customParamDataAdjustTypeId", Long.parseLong(dataAdjustType.toString()));
            }
        }

    }

    @Override
    public QFilter getModelQFilters() {
        // Replaces the parent's model filter with the period-only filter, which the
        // analysismodel.id F7 adds.
        return PARuleHelper.getOnlyPeriodFilter();
    }

    @Override
    public void baseDataColumnDependFieldSet(BaseDataColumnDependFieldSetEvent args) {
        // Makes the adjustment type F7 depend on the system name column through property
        // "analysissystem", and the model F7 depend on the system id column through property
        // "analysis_system".
        args.addDependField("dataadjusttype.id", "analysissystem.name", "analysissystem");
        args.addDependField("analysismodel.id", "analysissystem.id", "analysis_system");
        super.baseDataColumnDependFieldSet(args);
    }
}
