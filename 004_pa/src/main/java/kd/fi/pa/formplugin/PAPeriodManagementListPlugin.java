/*
 * Drives the list of period lock records (pa_accperiodlock). It rewrites any date condition from
 * the filter panel into conditions on each period's start and end dates, fills the analysis system
 * and model filter drop-downs, and narrows the model F7 to the chosen system. Before the
 * openperiod and closeperiod operations it rejects multi-row selections, periods already in the
 * requested state and out-of-order requests; closing is also blocked for new-version models and
 * for pending amortization bills. After an operation it saves the isopen flag of the selected rows
 * and refreshes the list, and a close is saved only when the close service reports success.
 */
package kd.fi.pa.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.amortize.AmortizeDataModel;
import kd.fi.pa.enums.AmortizeTypeEnum;
import kd.fi.pa.formplugin.util.ValidatorTipsUtil;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.servicehelper.PeriodServiceHelper;
import kd.fi.pa.utils.DateUtil;
import kd.fi.pa.utils.FilterColumnUtil;

/**
 * @Description 期间管理--列表界面
 */
public class PAPeriodManagementListPlugin extends AbstractListPlugin {
    // 日志
    public final static Log logger = LogFactory.getLog(PAPeriodManagementListPlugin.class);
    /**
     * 可用状态过滤条件
     */
    private static final QFilter enableFilter =new QFilter("enable", "=", "1");

    @Override
    public void registerListener(EventObject e) {
        // 增加工具栏监听
        addItemClickListeners("_toolbar_");
    }

    /**
     * Replaces the list query's date condition with conditions on the period table's startdate and
     * enddate, keeping all other conditions as they came; when no usable date condition is found,
     * the event's filters are left unchanged.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filters = e.getQFilters();

        //目标filter
        QFilter target = QFilter.of("1=1");
        //剩余的filter
        List<QFilter> remainFilters;

        // Either the tenant setting or the system property switches to nested parsing;
        // Boolean.parseBoolean returns false for null, so when neither is set the flat-list path
        // below is used.
        String orQueryMcPara = SystemPropertyUtils.getProptyByTenant("orquery.enable", RequestContext.get().getTenantId());
        String property = System.getProperty("orm.crossdb.enable");
        //若前台filter列表第0个FilterRow中date类型Nest为放入target中 并设置掉剩余FilterRow,否则重新设置filterRow
        if(Boolean.parseBoolean(orQueryMcPara) || Boolean.parseBoolean(property)){
            // When OR queries or cross-database ORM are enabled, the panel delivers all rows
            // folded into filter 0 with nests, so the date condition has to be dug out of that
            // tree instead of read from the flat list. An empty filter list is left untouched.
            if (CollectionUtils.isEmpty(filters)) return;
            QFilter firstFilter = filters.get(0);
            List<QFilter> resFilters = new ArrayList<>();
            // The first filter is itself a date candidate when its own property is date.
            if (StringUtils.equals("date",firstFilter.getProperty()))
                resFilters.add(firstFilter);

            // Date conditions nested one level under the first filter are added as further
            // candidates.
            List<QFilter> arr = firstFilter.getNests(true).stream().map(QFilter.QFilterNest::getFilter).
                    filter(f -> StringUtils.equals("date",f.getProperty())).collect(Collectors.toList());
            resFilters.addAll(arr);
            if(CollectionUtils.isNotEmpty(resFilters)) {
                 // The target is the first candidate that carries nests, meaning a bound joined
                 // with another bound; with no such candidate a placeholder without nests is used
                 // instead.
                 target = resFilters.stream()
                         .filter(q -> CollectionUtils.isNotEmpty(q.getNests(true)))
                         .findFirst().orElseGet(()-> QFilter.of(" 1=1 ") );
            }
            // Non-date conditions are first sought two nesting levels deep, and only when none are
            // found there is the one-level search tried.
            remainFilters = processFiltersWithNest(firstFilter);
            if(CollectionUtils.isEmpty(remainFilters))
                remainFilters = processFiltersWithNoNest(firstFilter);
            logger.info(String.format("'orQuery' has been opened, remainFilters:%s, target:%s",
                    remainFilters.toString(),target.toString()));
        }else{
            // Flat path: the first date filter becomes the target and every non-date filter is
            // kept, so [org=1, date>=the 15th of a month] leaves [org=1] plus the translated date
            // bound.
            List<QFilter> dateFilters = filters.stream().filter(filter -> StringUtils.equals("date", filter.getProperty())).collect(Collectors.toList());
            if(CollectionUtils.isEmpty(dateFilters)) return;
            remainFilters = filters.stream().filter(filter -> !StringUtils.equals("date", filter.getProperty())).collect(Collectors.toList());
            target = dateFilters.get(0);
        }
        // Only the first nest of the target is used: its inner filter and its parent are both
        // rewritten into period start and end conditions and ANDed together, so a date range
        // entered as two bounds becomes one period range. If the target has no nests, a single
        // date bound is translated alone, and without a date condition the filters stay as they are.
        List<QFilter.QFilterNest> nests = target.getNests(true);
        if (CollectionUtils.isEmpty(nests)) {
            // A target that is neither nested nor a date condition (for example the placeholder
            // from the nested path) leaves the event's filters unchanged.
            if (!StringUtils.equals("date", target.getProperty())) return;
            remainFilters.add(processDateFilter(target,"startdate","enddate"));
            e.setQFilters(remainFilters);
            return;
        }
        QFilter.QFilterNest nest = nests.get(0);
        QFilter inFilter = nest.getFilter();
        QFilter parent = nest.getParent();
        // Example: a range of date>=the 15th of month M and date<the 10th of month N becomes
        // startdate>=the first day of M and enddate<the first day of month N+1, so every period
        // overlapping the range is listed.
        QFilter filter = processDateFilter(inFilter,"startdate","enddate").
                and(processDateFilter(parent,"startdate","enddate"));
        remainFilters.add(filter);
        e.setQFilters(remainFilters);
    }


    /**
     * 处理过滤面板设置的过滤条件，这些条件包含日期，并且可能存在嵌套:
     * 1. 第0个FilterRow的Nest中还有一层嵌套
     * 2. 第0个FilterRow的Nest中没有嵌套
     */

    /**
     * @param firstFilter 传入的第一个过滤条件,第0个条件
     *  存在一个嵌套时 取出嵌套filter中非日期的过滤条件
     */
    private List<QFilter> processFiltersWithNest(QFilter firstFilter){
        // Keeps only nested non-date filters that have nests of their own; just the first of them
        // is unpacked below.
        List<QFilter> remainFilters = firstFilter.getNests(true).stream().map(QFilter.QFilterNest::getFilter).
                filter(f -> !StringUtils.equals("date",f.getProperty())).
                filter(q -> CollectionUtils.isNotEmpty(q.getNests(true))).collect(Collectors.toList());
        // An empty result makes setFilter fall back to processFiltersWithNoNest.
        if(CollectionUtils.isEmpty(remainFilters)) return new ArrayList<>(1);
        QFilter cur = remainFilters.get(0);
        //此处取出剩余的过滤条件
        remainFilters = cur.getNests(true).stream().map(QFilter.QFilterNest::getFilter).
                filter(f -> !StringUtils.equals("date",f.getProperty())).collect(Collectors.toList());
        // Rebuilding from property, compare type and original value copies only the condition
        // itself and drops its nests, so date bounds nested under it are not carried into the
        // query.
        remainFilters.add(new QFilter(cur.getProperty(), cur.getCP(), cur.getOriginValue()));
        //如果第0个FilterRow不是日期条件 则加上去
        if(!StringUtils.equals("date",firstFilter.getProperty()))
            remainFilters.add(new QFilter(firstFilter.getProperty(), firstFilter.getCP(), firstFilter.getOriginValue()));
        return remainFilters;
    }

    private List<QFilter> processFiltersWithNoNest(QFilter firstFilter){
        // Collects the non-date conditions directly nested under the first filter.
        List<QFilter> remainFilters = firstFilter.getNests(true).stream().
                map(QFilter.QFilterNest::getFilter).
                filter(f -> !StringUtils.equals("date",f.getProperty())).
                collect(Collectors.toList());
        // When no nested non-date condition exists, the result is empty and the first filter is
        // not re-added either.
        if(CollectionUtils.isEmpty(remainFilters)) return new ArrayList<>(1);
        if(!StringUtils.equals("date",firstFilter.getProperty()))
            remainFilters.add(new QFilter(firstFilter.getProperty(), firstFilter.getCP(), firstFilter.getOriginValue()));
        return remainFilters;
    }

    /**
     * 将日期过滤条件转换为期间表的过滤条件
     * 1. 条件为"<"时 与期间表的结束日期比较,日期不是当月第一天时取下个月第一天
     * 2. 条件为">="时 与期间表的开始日期比较,取该日期当月的第一天
     */
    private QFilter processDateFilter(QFilter inFilter, String startDate, String endDate){
        String inFilterCP = inFilter.getCP();
        QFilter periodFilter = QFilter.of("1=1");
        // Only "<" and ">=" are translated; any other compare type returns 1=1, which drops that
        // bound from the query.
        if(StringUtils.equals("<",inFilterCP)){
            Date date = (Date) inFilter.getOriginValue();
            // Example: date<the 10th of a month becomes enddate<the first day of the next month,
            // while date<the first day of a month is used unchanged.
            if(!DateUtil.isFirstDayOfMonth(date))
                date = DateUtil.getNextMonthFirstDay(date);
            periodFilter.and(endDate,"<",date);
        }else if(StringUtils.equals(">=",inFilterCP)){
            periodFilter.and(startDate,">=",DateUtil.getMinMonthDate((Date) inFilter.getOriginValue()));
        }
        return periodFilter;
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // When the common filter map is null an empty field name is passed, otherwise the first
        // entry of its "FieldName" list.
        Map<String, List<Object>>currentCommonFilter = args.getCurrentCommonFilter();

        // 处理查找条件的默认值
        PARuleHelper.processFilterItemSelectedByDefault(args, getPageCache(),
                currentCommonFilter == null ? "" : currentCommonFilter.get("FieldName").get(0).toString(),
                "analysissystem.id",
                "analysismodel.id");
    }

    /***
     * 过滤条件初始化
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Control filters are null when no filter scheme has been applied; the two branches below
        // handle that case and the applied-scheme case.
        IListView listView = (IListView)this.getView();
        ControlFilters controlFilters = listView.getControlFilters();
        // 分析体系
        FilterColumn systemColumn = args.getFilterColumn("analysissystem.name");
        FilterColumn modelColumn = args.getFilterColumn("analysismodel.name");

        // 选中隐藏条件不显示'等于'类型
        FilterColumnUtil.hideCompareType(args.getSchemeFilterColumns(), Arrays.asList("analysissystem.name", "analysismodel.name"),
                FilterColumnUtil::excludeEqualCompareType);

        // 未套用方案时控制器为空
        if (controlFilters == null){

            // 初始化系统下拉框，携带可用过滤条件
            List<ComboItem> systemComboItems = PARuleHelper.getComboItems("pa_anasystemsetting", enableFilter,
                            "id,name,number,enable", "createtime desc");
            // 若分析体系数据为空，则数据为空
            if( CollectionUtils.isEmpty(systemComboItems)){

                // With no enabled analysis system the system column gets empty items and the model
                // column is left untouched.
                PARuleHelper.setComboItems(systemColumn, PARuleHelper.getEmptyComboItems());
                return;
            }

            // Items are sorted by createtime descending, so the newest enabled system becomes the
            // default and drives the model list.
            String systemId = systemComboItems.get(0).getValue();
            PARuleHelper.setComboItems(systemColumn, systemComboItems);
            systemColumn.setDefaultValue(systemId);

            // Models are limited to the default system, PARuleHelper's date-time window for models
            // and the enabled flag.
            QFilter systemFilter = new QFilter("analysis_system", "=", Long.parseLong(systemId));
            // 构建可用的下拉框数据-分析模型
            List<ComboItem> modelComboItems = PARuleHelper.getComboItems("pa_analysismodel",
                    systemFilter
                            .and(PARuleHelper.getDateTimeFilterInModel().and(enableFilter)),
                    "id,name,number,enable",
                    "createtime desc");

            PARuleHelper.setComboItems(modelColumn, modelComboItems);
            // The newest matching model becomes the default, or no default when the list is empty.
            modelColumn.setDefaultValue( CollectionUtils.isEmpty(modelComboItems) ? null : modelComboItems.get(0).getValue());
            return;
        }

        // 系统设为默认值时
        List<Object> result = controlFilters.getFilter("analysissystem.id");
        // With a scheme applied, the model column is rebuilt from the scheme's chosen system id; a
        // missing or blank id leaves it as is.
        if(CollectionUtils.isEmpty(result) || StringUtils.isBlank(result.get(0).toString()))
            return;

        long systemId = Long.parseLong(result.get(0).toString());
        QFilter systemFilter = new QFilter("analysis_system", "=", systemId);
        // 构建可用的下拉框数据-分析模型
        List<ComboItem> modelComboItems = PARuleHelper.getComboItems("pa_analysismodel",
                systemFilter
                        .and(PARuleHelper.getDateTimeFilterInModel())
                        .and(enableFilter),
                "id,name,number,enable",
                "createtime desc");

        PARuleHelper.setComboItems(modelColumn, modelComboItems);
        modelColumn.setDefaultValue( CollectionUtils.isEmpty(modelComboItems) ? null : modelComboItems.get(0).getValue());
    }


    /**
     * 分析模型F7按所选分析体系过滤
     */
    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
        // 视图
        IFormView view = this.getView();
        // 当前字段ID
        String fieldName = args.getFieldName();

        ControlFilters controlFilters = ((IListView)this.getView()).getControlFilters();
        List<QFilter> qFilters = args.getQfilters();

        // Both branches add their conditions to the F7's own filter list, so they narrow whatever
        // the F7 already applies.
        switch (fieldName){
            case "analysismodel.id":
                // When controlFilters is null or no system is chosen, the
                // model F7 is not narrowed at all.
                List<Object> system = controlFilters == null ? null : controlFilters.getFilter("analysissystem.id");
                if(CollectionUtils.isNotEmpty(system)){
                    long id = Long.parseLong(system.get(0).toString());
                    // The model F7 by id is limited to enabled models of the chosen system that
                    // fall within PARuleHelper's date-time window.
                    qFilters.add(new QFilter("analysis_system", "=", id)
                            .and(enableFilter)
                            .and(PARuleHelper.getDateTimeFilterInModel()));
                }
                break;
            case "analysismodel.name":
                system = controlFilters == null ? null : controlFilters.getFilter("analysissystem.name");

                // Without a system name the user is asked to choose an analysis system first and
                // the F7 is cancelled.
                if(CollectionUtils.isEmpty(system) || StringUtils.isBlank(system.get(0).toString())){
                    view.showTipNotification(ResManager.loadKDString("请选择分析体系。", "PAPeriodManagementListPlugin_0", "fi-pa-formplugin"));
                    args.setCancel(true);
                    break;
                }

                // The system is identified only by name here, so all enabled systems sharing that
                // name are looked up and their models all qualify.
                DynamicObjectCollection systemCols = QueryServiceHelper.query("pa_anasystemsetting", "id",
                        new QFilter("name", "=", system.get(0))
                                .and(enableFilter).toArray());

                List<Object> ids = systemCols.stream().map(dy -> dy.get("id"))
                        .collect(Collectors.toList());
                // If no enabled system has that name, the id list is empty and the in-condition is
                // built from it.
                qFilters.add(new QFilter("analysis_system", "in", ids).and(enableFilter));
                qFilters.add(PARuleHelper.getDateTimeFilterInModel());
                break;
            default:
                break;
        }
    }

    /**
     * 操作之前:
     * 打开期间:之后的期间须已打开;
     * 关闭期间:之前的期间须已关闭
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The operation key decides which rule set runs; other operations pass through untouched.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        ListSelectedRowCollection rows = this.getSelectedRows();

        switch (operateKey){
            // 打开按钮-之后的期间须已打开
            case "openperiod":
                String verifyOpenMsg = ResManager.loadKDString("该期间当前状态已是开启的状态，无需重复打开该期间。", "PAPeriodManagementListPlugin_4", "fi-pa-formplugin");
                String openMsg = ResManager.loadKDString("请先打开之后的期间，再打开当期的期间。", "PAPeriodManagementListPlugin_2", "fi-pa-formplugin");
                // A true result from the shared check cancels the operation; its tip has already
                // been shown.
                if (processOpenAndClosePeriod(rows, true, openMsg, verifyOpenMsg)) args.setCancel(true);
                break;
            // 关闭按钮-之前的期间须已关闭 并且当前期间必须是打开的
            case "closeperiod":
                // The first selected row is loaded before the batch-size check, so with several
                // rows the model-version check below runs against the first one.
                DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(rows.get(0).getPrimaryKeyValue() , "pa_accperiodlock");
                long modelId = dy.getLong("analysismodel_id");
                long orgId = dy.getLong("choseorg_id");
                long periodId = dy.getLong("period_id");

                // 判断当前模型是否为新版本
                String modelNewVersionMsg = ValidatorTipsUtil.isModelNewVersion(modelId);
                // A non-empty message means the model is a new version; closing is refused before
                // any period state is checked.
                if (StringUtils.isNotEmpty(modelNewVersionMsg)) {
                    this.getView().showTipNotification(modelNewVersionMsg);
                    args.setCancel(true);
                    return;
                }

                String verifyCloseMsg = ResManager.loadKDString("该期间当前状态已是关闭的状态，无需重复关闭该期间。", "PAPeriodManagementListPlugin_5", "fi-pa-formplugin");
                String closeMsg = ResManager.loadKDString("请先关闭之前的期间，再关闭当期的期间。", "PAPeriodManagementListPlugin_1", "fi-pa-formplugin");
                if (processOpenAndClosePeriod(rows, false, closeMsg, verifyCloseMsg)) {
                    args.setCancel(true);
                    return;
                }
                // 判断是否存在在途的跨期摊销单
                String msg = checkAmortizeBill(modelId, orgId, periodId);
                if (StringUtils.isNotBlank(msg)) {
                    this.getView().showTipNotification(msg);
                    args.setCancel(true);
                    return;
                }

                break;
            default:
                break;
        }
    }

    /**
     * 操作之后更新期间的开启状态
     */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args){
        String operateKey = args.getOperateKey();
        ListSelectedRowCollection rows = this.getSelectedRows();

        switch (operateKey){
            // 打开操作 isOpen--是否开启打开为1
            case "openperiod":
                // 更新分析模型期间记录信息
                updatePeriodManagementInfo(rows,"1");
                // Opening saves the flag directly, then refreshes so the list shows the new state.
                getView().invokeOperation("refresh");
                break;
            // 关闭操作 isOpen--是否开启打开为0
            case "closeperiod":
                // The close service gets the first selected row's primary key; isopen is saved as
                // 0 only when it returns true, otherwise the row keeps its state and the list is
                // not refreshed.
                boolean flag = PeriodServiceHelper.closePeriod(Long.parseLong(rows.get(0).getPrimaryKeyValue().toString()));
                if (flag) {
                    // 更新分析模型期间记录信息
                    updatePeriodManagementInfo(rows, "0");
                    getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }

    /**
     * @param rows 选中行
     * @param isOpenPeriod 是否为打开期间
     * @param msg 开启或关闭期间的信息
     * @param verifyMsg 开启或关闭期间后验证信息
     * @return 是否需要取消开启或关闭期间
     */
    private boolean processOpenAndClosePeriod(ListSelectedRowCollection rows, boolean isOpenPeriod, String msg, String verifyMsg) {
        //----------- 批量情况下不支持开或关
        if (rows.size() > 1) {
            String notificationMsg = "";
            // Picks the open or close wording for the one-row rule.
            if (isOpenPeriod) {
                notificationMsg = ResManager.loadKDString("不支持批量打开期间，请重新选择期间。", "PAPeriodManagementListPlugin_3", "fi-pa-formplugin");
            } else {
                notificationMsg = ResManager.loadKDString("不支持批量关闭期间，请重新选择期间。", "PAPeriodManagementListPlugin_7", "fi-pa-formplugin");
            }
            this.getView().showTipNotification(notificationMsg);
            return true;
        }
        // ----------- 当前选中期间信息 --------------
        DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(rows.get(0).getPrimaryKeyValue() , "pa_accperiodlock");
        long modelId = dy.getLong("analysismodel_id");
        long orgId = dy.getLong("choseorg_id");
        Date startDate = dy.getDate("startdate");
        String isOpen = dy.getString("isopen");
        //----------- 此期间状态已经是打开或关闭时无需开启
        if ((isOpenPeriod && StringUtils.equals("1",isOpen)) || (!isOpenPeriod && StringUtils.equals("0", isOpen))) {
            this.getView().showTipNotification(verifyMsg);
            return true;
        }

        //----------- 打开时判断之后是否存在未打开的期间，关闭时判断之前是否存在已打开的期间
        if(isOpenOrClosePeriodData(modelId, orgId, startDate, isOpenPeriod)) {
            this.getView().showTipNotification(msg);
            return true;
        }
        return false;
    }

    /**
     * 检查是否存在在途的跨期摊销单，其组织为当前组织且期间不晚于当前期间
     *
     * @param modelId 分析模型
     * @param orgId 组织
     * @param periodId 期间
     * @return 提示信息，不存在时为空串
     */
    public String checkAmortizeBill(long modelId, long orgId, Long periodId) {
        boolean isExistPending = false;// 是否存在在途状态
        // Loads every pa_amortizeperiod bill of the model whose billstatus is "B", then checks
        // each bill's organization and period pairs in memory.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("pa_amortizeperiod");
        QFilter filter = new QFilter("model", "=", modelId);
        // 单据在途状态
        QFilter filter1 = new QFilter("billstatus", "=", "B");
        List<Object> billIds = QueryServiceHelper.queryPrimaryKeys("closeperiod.checkAmortizeBill", entityType,
                new QFilter[]{filter, filter1}, "", -1);
        DynamicObject[] dataEntities = BusinessDataServiceHelper.load(billIds.toArray(new Object[0]), entityType);
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("该期间存在在途跨期摊销单如下，请处理后再关闭期间。",
                "PAPeriodManagementListPlugin_8",
                "fi-pa-formplugin", new Object[0])).append("\r\n");
        for (DynamicObject amoBillObj : dataEntities) {
            String amortizedtype = amoBillObj.getString("amortizedtype");
            AmortizeDataModel adm = new AmortizeDataModel(amoBillObj);
            List<Tuple<Long, Long>> orgPeriodTupleList = new ArrayList<>(8);
            // Custom-type bills take their organization and period pairs from
            // getOrgPeriodByCustom, all others from getOrgPeriodByRatio.
            if (StringUtils.equals(AmortizeTypeEnum.CUSTOM.getCode(), amortizedtype)) {
                orgPeriodTupleList = adm.getOrgPeriodByCustom();
            } else {
                orgPeriodTupleList = adm.getOrgPeriodByRatio();
            }
            // A bill with no pairs cannot match and is skipped.
            if (orgPeriodTupleList.isEmpty()) {
                continue;
            }

            for (Tuple<Long, Long> t : orgPeriodTupleList) {
                // A bill matches when one of its pairs has the given organization and a period id
                // not greater than the given one; break lists each bill number once.
                if (t.item1.compareTo(orgId) == 0 && t.item2.compareTo(periodId) <= 0) {
                    isExistPending = true;
                    sb.append(amoBillObj.get("billno")).append(",");
                    break;
                }
            }
        }

        if (isExistPending) {
            // Cutting at the last comma removes the trailing separator, so two matching bills X1
            // and X2 give the header line followed by "X1,X2".
            return sb.substring(0, sb.toString().lastIndexOf(","));
        }
        // An empty string tells the caller that closing may go ahead.
        return "";
    }
    /**
     * @param modelId 当前分析模型
     * @param orgId 选中组织
     * @param startDate 选中期间的开始日期
     * @param isOpen 是否为打开期间
     * @return boolean 打开时是否存在之后未打开的期间，关闭时是否存在之前已打开的期间
     */
    private boolean isOpenOrClosePeriodData(long modelId, long orgId, Date startDate, boolean isOpen){
        //modelAndOrgFilter 模型 and 选择组织
        QFilter modelAndOrgFilter = new QFilter("analysismodel","=", modelId)
            .and("choseorg","=", orgId);
        // Both checks are limited to the same model and organization as the selected period.
        QFilter businessFilter;
        if (isOpen) {// 打开日期判断
            // Opening: with periods P1<P2<P3, opening P2 is blocked while P3 (a later start date)
            // is still closed.
            businessFilter = new QFilter("startdate", ">", startDate)
                .and("isopen", "=", "0");
        } else {// 关闭日期判断
            // Closing: closing P2 is blocked while P1 (an earlier start date) is still open.
            businessFilter = new QFilter("startdate", "<", startDate)
                .and("isopen", "=", "1");
        }
        return QueryServiceHelper.exists("pa_accperiodlock", new QFilter[]{modelAndOrgFilter, businessFilter});
    }

    /**
     * 1.更新分析模型期间记录信息
     * 2.更新isopen字段,打开1,关闭0.
     */
    private void updatePeriodManagementInfo(ListSelectedRowCollection rows, String result) {
        // Primary keys are de-duplicated before loading, so each record is set and saved once.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(rows.stream().map
                (ListSelectedRow::getPrimaryKeyValue).distinct().toArray(Object[]::new), "pa_accperiodlock");
        Collection<DynamicObject> values = map.values();

        // 设置字段
        values.forEach(dy-> dy.set("isopen",result));
        // All selected records get the same isopen value and are saved in one update call.
        SaveServiceHelper.update(values.toArray(new DynamicObject[0]));
    }
}
