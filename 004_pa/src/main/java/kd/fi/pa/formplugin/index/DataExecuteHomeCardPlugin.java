/*
 * Drives a portal card that counts the current user's data-adjustment bills, data-check reports
 * and fetch-execution log records, and opens a filtered list when a count is clicked. After the
 * form is created, the user's saved selection of analysis system, model, orgs and period is loaded
 * into the model. After binding, mainAppFunc checks that all four are set and then either fills
 * the three panels or shows the default hint panel. Each panel query stores its matching ids as
 * JSON in the page cache under the label's key and writes the count to that label. A click on a
 * count reads those cached ids back, so a panel must have been loaded before its counts can open
 * anything.
 */
package kd.fi.pa.formplugin.index;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.portal.pluginnew.GridCardPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.pa.dto.DataExecuteParameterDTO;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PAIndexHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.utils.IDataJsonUtil;

/**
 * 数据整合首页插件
 */
public class DataExecuteHomeCardPlugin extends GridCardPlugin implements BeforeF7SelectListener {



    /** 数据调整-待审核 */
    private static final String DATAADJUST_AUDITING = "adjauditing";
    /** 数据调整-待调整 */
    private static final String DATAADJUST_WAITADJUST = "adjwait";
    /** 数据调整-未审核 */
    private static final String DATAADJUST_UNAUDIT = "adjunaudit";
    /** 数据调整-刷新按钮 */
    private static final String DATAADJUST_REFRESH_BUTTON = "adjref";


    /** 数据校验-提示 */
    private static final String DATAVERIFY_HINT = "dvhint";
    /** 数据校验-错误 */
    private static final String DATAVERIFY_WRONG = "dvwrong";
    /** 数据校验-刷新按钮 */
    private static final String DATAVERIFY_REFRESH_BUTTON = "dvref";


    /** 取数执行日志-待处理 */
    private static final String PROCESS_PENDING = "procpending";
    /** 取数执行日志-失败*/
    private static final String PROCESS_FAIL = "procfail";
    /** 取数执行日志-刷新按钮 */
    private static final String PROCESS_REFRESH_BUTTON = "procref";



    /**
     * Wires click handling for the three refresh icons and the seven count labels, and makes this
     * plugin the before-F7 handler for the four selector fields. Both click and beforeF7Select
     * then branch on the control key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 刷新图标
        this.addClickListeners(DATAADJUST_REFRESH_BUTTON, DATAVERIFY_REFRESH_BUTTON, PROCESS_REFRESH_BUTTON);
        // 数据调整.数字
        this.addClickListeners(DATAADJUST_AUDITING, DATAADJUST_WAITADJUST,DATAADJUST_UNAUDIT);
        // 数据校验.数字
        this.addClickListeners(DATAVERIFY_HINT,DATAVERIFY_WRONG);
        // 取数执行日志
        this.addClickListeners(PROCESS_PENDING,PROCESS_FAIL);

        // 分析体系
        final BasedataEdit anaSystem = (BasedataEdit) this.getControl("anasystem");
        anaSystem.addBeforeF7SelectListener(this);
        // 分析模型
        final BasedataEdit anaModel = (BasedataEdit) this.getControl("anamodel");
        anaModel.addBeforeF7SelectListener(this);
        // 组织
        final MulBasedataEdit org = (MulBasedataEdit) this.getControl("org");
        org.addBeforeF7SelectListener(this);
        // 期间
        final BasedataEdit period = (BasedataEdit) this.getControl("period");
        period.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);



        // Loads the parameters saved for the current user. Any failure is rethrown as
        // KDBizException, using the cause's message when there is one so the user sees the
        // underlying error instead of a wrapper's.
        DataExecuteParameterDTO dataExecuteParameterByCurUser;
        try {
            // 获取当前用户的选择数据
            dataExecuteParameterByCurUser = PAIndexHelper.getDataExecuteParameterByCurUser();
        } catch (final Exception exception) {
            throw new KDBizException(exception.getCause()!=null?exception.getCause().getMessage():exception.getMessage());
        }
        // 赋值
        final List<Long> orgIds =  dataExecuteParameterByCurUser.getOrgIds();
        this.getModel().setValue("anasystem", dataExecuteParameterByCurUser.getSystemId());
        this.getModel().setValue("anamodel", dataExecuteParameterByCurUser.getModelId());
        this.getModel().setValue("org", CollectionUtils.isEmpty(orgIds)? null:orgIds.toArray());

        // 期间只取某一个期间
        final String periodNumber = dataExecuteParameterByCurUser.getPeriodNumber();
        // Period type and period are written only when a period number was saved. Otherwise both
        // stay unset, validateParameter returns false and the default panel is shown.
        if (StringUtils.isNotBlank(periodNumber)){
            // 期间类型
            this.getModel().setValue("period_type",periodNumber);
            // 期间
            this.getModel().setValue("period",dataExecuteParameterByCurUser.getPeriod());
        }
    }

    /**
     * Shows exactly one of the two panels. True shows default_panel and hides data_panel; false
     * does the reverse.
     */
    private void visibleSetting(final boolean showDefaultPanel) {
        if (showDefaultPanel) {
            this.getView().setVisible(Boolean.FALSE,"data_panel");
            this.getView().setVisible(Boolean.TRUE,"default_panel");
        } else {
            this.getView().setVisible(Boolean.TRUE,"data_panel");
            this.getView().setVisible(Boolean.FALSE,"default_panel");
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // Runs after binding so the values written in afterCreateNewData are already in the model
        // when they are validated.
        this.mainAppFunc();
    }

    /**
     * Central refresh entry, called after binding and whenever anamodel, org or period changes. If
     * any selection is missing, no query runs and the hint panel appears. Otherwise all three
     * panels reload, and any failure is rethrown with the cause's message.
     */
    public  void mainAppFunc() {
        // 参数完整性校验
        final boolean valid = this.validateParameter();
        if(valid) {
            try {
                // 初始化数据
                this.initializedData();
            }catch (final Exception exception) {
                throw new KDBizException(exception.getCause()!=null?exception.getCause().getMessage():exception.getMessage());
            }
            // 显示入口app
            this.visibleSetting(false);
        } else {
            // 显示index默认提示界面
            this.visibleSetting(true);
        }
    }

    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        // Each refresh icon reloads only its own panel, recounting both its labels and rewriting
        // their cached id lists. The other panels keep their earlier counts and cache.
        final String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // 刷新
            case DATAADJUST_REFRESH_BUTTON:
                this.initializeAdjustBillPanel();
                break;
            case DATAVERIFY_REFRESH_BUTTON:
                this.initailizeDataVerifyPanel();
                break;
            case PROCESS_REFRESH_BUTTON:
                this.initailizeProcessPanel();
                break;
            default:
        }

        // Count labels reuse the ids that cacheAndSetLabel stored under the same key. A missing or
        // empty cache entry, such as before any panel has loaded, makes the click do nothing.
        final List<String> labelIds = Arrays.asList(DATAADJUST_AUDITING,DATAADJUST_WAITADJUST,DATAADJUST_UNAUDIT,DATAVERIFY_HINT,DATAVERIFY_WRONG,PROCESS_PENDING,PROCESS_FAIL);
        if (labelIds.contains(key)) {
            final String idsStr = this.getPageCache().get(key);
            if(idsStr==null||idsStr.isEmpty()) {
                return;
            }
            final JSONArray jsonArray = IDataJsonUtil.parseArray(idsStr);
            // Elements that are not Long instances are mapped to 0L, so the id list keeps the
            // length of the cached array.
            final List<Long> ids = jsonArray.stream().map(e -> {
                return (e instanceof Long) ? (Long) e : 0L;
            }).collect(Collectors.toList());

            this.jumpToPageListWithFilter(key, ids);
        }


    }



    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String key = e.getProperty().getName();
        final IDataModel model = this.getModel();
        // Changing the system clears model and period between beginInit and endInit, so these
        // resets raise no further propertyChanged calls. No panel reload happens here, and with
        // the model now empty the next valid state needs a new model choice.
        if ("anasystem".equals(key)) {
            model.beginInit();
            model.setValue("anamodel",null);
            model.setValue("period",null);
            model.endInit();
            this.getView().updateView();
        } else if ("anamodel".equals(key)) {
            // 获取模型当前日期
            final Tuple<String, Long> tuple = PAIndexHelper.getCurrentDatePeriodOfModel((DynamicObject) this.getModel().getValue("anamodel"));
            // Period type and period are set silently. Because of that, the "period" branch below
            // does not fire, so the data panel is reloaded explicitly after the view update.
            model.beginInit();
            // The tuple holds period type and period for the model's current date. When it is
            // null, both are cleared, validateParameter then fails in mainAppFunc and the default
            // panel is shown.
            if (tuple != null) {
                // 期间类型
                model.setValue("period_type", tuple.item1);
                // 期间
                model.setValue("period", tuple.item2);
            } else {
                // 期间类型
                model.setValue("period_type", null);
                // 期间
                model.setValue("period", null);
            }
            model.endInit();
            this.getView().updateView();
            // 初始化数据面板
            this.mainAppFunc();
        } else if ("org".equals(key) || "period".equals(key)) {
            // 初始化数据面板
            this.mainAppFunc();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The control key picks which selector is opening. Each branch adjusts that selector's
        // ListShowParameter before the list is shown.
        final String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        if ("anasystem".equals(key)) {
            // 分析体系
            final ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Preselects the row already chosen, read through the anasystem_id property.
            param.setSelectedRow(this.getModel().getValue("anasystem_id"));
        } else if ("anamodel".equals(key)) {
            // 分析模型
            // 带日期维度的分析模型
            final DynamicObject analysisSystem = (DynamicObject) this.getModel().getValue("anasystem");
            // Model choices depend on the system, so without a system the F7 is cancelled and a
            // tip is shown.
            if (analysisSystem == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择分析体系。", "DataExecuteHomeCardPlugin_0",
                        "fi-pa-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(Boolean.TRUE);
                return;
            }
            final long anaSystemId = analysisSystem.getLong("id");
            // Only model ids returned for the chosen system by
            // queryNonDateNecDimAnalysisModelIdsBySysTemId are listed.
            // AnalysisModelTable.tableCreatedQFilter narrows the list further.
            final QFilter filter = new QFilter("id", "in",
                    PAAnalysisModelHelper.queryNonDateNecDimAnalysisModelIdsBySysTemId(anaSystemId))
                        .and(AnalysisModelTable.tableCreatedQFilter());
            final ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            param.setSelectedRow(this.getModel().getValue("anamodel_id"));
            param.getListFilterParameter().setFilter(filter);
        } else if ("org".equals(key)) {
            // 组织
            if (!PermissionServiceHelper.isSuperUser(this.getCurrentUserId())) {
                // 查询有执行权限的组织
                final HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getAllPermOrgs(this.getCurrentUserId(),
                        "15","pa","pa_apphome_grid","47150e89000000ac");
                // Super users skip this branch and see every org. Other users who hold permission
                // on all orgs also get no filter. Everyone else is limited to the org ids that
                // getAllPermOrgs returns for this app and form.
                if(userHasPermOrgs.hasAllOrgPerm()) {
                    return;
                }
                final List<Long> hasPermOrgs =  userHasPermOrgs.getHasPermOrgs();

                final QFilter filter = new QFilter("id", "in", hasPermOrgs);
                final ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                param.getListFilterParameter().setFilter(filter);
            }
        } else if ("period".equals(key)) {
            // 期间
            final DynamicObject anaModel = (DynamicObject) this.getModel().getValue("anamodel");
            // Period choices depend on the model's dimensions, so without a model the F7 is
            // cancelled and a tip is shown.
            if (anaModel == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择分析模型。", "DataExecuteHomeCardPlugin_1",
                       "fi-pa-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(Boolean.TRUE);
                return;
            }
            // Takes the first dimension_entry row whose necessity_dim is "1" as the period
            // dimension. If no row matches, -1 is used as the dimension id.
            final Long periodDimensionId = anaModel.getDynamicObjectCollection("dimension_entry").stream().filter(dy -> {
                return  "1".equals(dy.getString("necessity_dim"));
            }).map(dy ->dy.getLong("dimension_id")).findFirst().orElseGet(() -> -1L);
            final String periodType = (String) this.getModel().getValue("period_type");
            // Only when the period type is bd_period is the list filtered by that dimension's type
            // filter and the current period preselected. Any other period type opens the list
            // unfiltered.
            if ("bd_period".equals(periodType)) {
                //query期间维度id的过滤条件
                final QFilter periodTypeFilter = PADimensionHelper.getDimensionTypeQFilter(PADimensionHelper.loadDimension(periodDimensionId));
                final ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                param.setSelectedRow(this.getModel().getValue("period_id"));
                param.getListFilterParameter().setFilter(periodTypeFilter);
            }
        }
    }

    // 返回样式的枚举
    enum StyleMatch {
        /**
         * Each constant is the font color a count label uses when its count is nonzero. Auditing,
         * waiting and pending share one color, unaudit, wrong and fail share a second, and hint
         * has a third.
         */
        AUDITINT("#8793B5"),
        WAIT_ADJUST("#8793B5"),
        PENDING("#8793B5"),
        UNAUDIT("#FB2323"),
        WRONG("#FB2323"),
        FAIL("#FB2323"),
        HINT("#FF991C");

        private String style;

        StyleMatch(String style) {
            this.style = style;
        }

        public String getStyle() {
            return this.style;
        }
    }

    /**
     * setNumberLabel方法的功能是 ：根据控件id设置标签的样式。如果数字等于0，则颜色为"#BBBBBA"；否则颜色为styleWhenNotEqZero。
     * @param labelId
     * @param number
     * @param styleMatch
     */
    private void setNumberLabel(final String labelId,final int number,final StyleMatch styleMatch) {
        // If the control is not a Label, neither text nor color changes. The color goes through
        // the "fc" metadata key. For example, 3 with UNAUDIT shows "3" in #FB2323, while 0 is
        // always grey whatever styleMatch is.
        final String styleWhenNotEqZero  = styleMatch.getStyle();
        final Control control = this.getControl(labelId);
        if(control instanceof Label){
            final Label label = (Label) control;
            final HashMap<String,Object> style = new HashMap<>(1);
            if (number == 0) {
                style.put("fc", "#BBBBBA");
            }else {
                style.put("fc", styleWhenNotEqZero);
            }
            label.setText(String.valueOf(number));
            this.getView().updateControlMetadata(labelId, style);
        }
    }

    /**
     * getPksFromDynColl方法的主要功能是获取给定动态对象集合中动态对象的主键列表，
     * 这些主键是唯一标识动态对象的标识符。
     * @param coll
     * @return
     */
    private List<Long> getPksFromDynColl(final DynamicObjectCollection coll) {
        // A null collection yields an empty list, so the label then shows 0 and the cache holds an
        // empty id list.
        if (coll == null) {
            return new ArrayList<>(0);
        }
        return coll.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 初始化数据面板相关数据
     */
    private void initializedData() {
        // Validates again here so that calling this method on its own never queries with missing
        // selections.
        final boolean valid = this.validateParameter();
        if(valid) {
            // 数据调整面板
            this.initializeAdjustBillPanel();
            // 数据校验面板
            this.initailizeDataVerifyPanel();
            // 取数执行日志
            this.initailizeProcessPanel();
        }
    }

    // ------------------数据调整面板相关------------------------------

    /**
     * 初始化数据调整面板
     */
    private void initializeAdjustBillPanel() {
        // 待审核
        final List<Long> adjustAuditingBillPKs = this.getAdjustAuditingBillPKs();
        // Each of the three counts builds the common filter again from the current model values,
        // so all three reflect the same selection.
        this.cacheAndSetLabel(DATAADJUST_AUDITING, adjustAuditingBillPKs,StyleMatch.AUDITINT);
        // 待调整
        final List<Long> adjustWaitBillPKs = this.getAdjustWaitBillPKs();
        this.cacheAndSetLabel(DATAADJUST_WAITADJUST, adjustWaitBillPKs,StyleMatch.WAIT_ADJUST);

        // 未审核
        final List<Long> adjustUnAuditingBillPKs = this.getAdjustUnAuditingBillPKs();
        this.cacheAndSetLabel(DATAADJUST_UNAUDIT, adjustUnAuditingBillPKs,StyleMatch.UNAUDIT);

    }

    /**
     * cacheAndSetLabel方法的主要功能是 将传入的pkIds列表缓存到页面缓存中并将其长度设置为标签的文本，
     * 并将标签的样式设置为styleMatch所指定的样式。
     * @param labelId
     * @param pkIds
     * @param styleMatch
     */
    private void cacheAndSetLabel(final String labelId,final List<Long> pkIds,final StyleMatch styleMatch) {
        // The cache key is the label key itself. That match is how click finds the ids behind a
        // clicked number.
        this.getPageCache().put(labelId, IDataJsonUtil.toJSONString(pkIds));
        this.setNumberLabel(labelId, pkIds.size(), styleMatch);
    }

    /**
     * 获取数据调整的公共参数过滤条件
     * @return QFilter
     */
    private QFilter getAdjustBillParameterFilter() {
        // 分析体系
        final QFilter systemFilter = new QFilter("analysissystem", "=",this.getModel().getValue("anasystem_id"));
        // 分析模型
        final QFilter modelFilter = new QFilter("analysismodel", "=",this.getModel().getValue("anamodel_id"));
        // 组织
        final DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("org");
        // Each row of the multi-select org value holds the chosen org under fbasedataid. Its
        // primary key is turned into a long through toString and parseLong to build the "in" list.
        final QFilter orgFilter = new QFilter("createorg", "in", orgs.stream().map(r -> Long.parseLong(r.getDynamicObject("fbasedataid").getPkValue().toString())).collect(Collectors.toList()));
        // 期间
        final QFilter periodFilter = new QFilter("period", "=",this.getModel().getValue("period_id"));
        // 当前登录人 数据调整单.创建人
        final QFilter creatorFilter = new QFilter("creator", "=",this.getCurrentUserId());

        // All five conditions are ANDed. A bill counts only if it matches the system, the model,
        // one of the selected orgs and the period, and was created by the current user.
        return systemFilter.and(modelFilter).and(orgFilter).and(periodFilter).and(creatorFilter);
    }

    /**
     * 待审核的条件过滤
     * @return QFilter
     */
    private QFilter getAdjustAuditingQfilter() {
        // Adds bill status B or C to the shared conditions. The three adjust queries use disjoint
        // status values (B or C, E, D), so a bill is counted under at most one label.
        final QFilter commonParameterFilter = this.getAdjustBillParameterFilter();
        // 单据状态为B、C
        final QFilter auditStatusFilter = new QFilter("billstatus", "in",new String[]{"B","C"});

        return commonParameterFilter.and(auditStatusFilter);
    }

    /**
     * 根据条件从数据调整主表中获取主键 （待审核）
     * @return List
     */
    private List<Long> getAdjustAuditingBillPKs() {
        // Only the id column is selected, which is the one field getPksFromDynColl reads.
        final DynamicObjectCollection toAuditIds = QueryServiceHelper.query("pa_dataadjust", "id", new QFilter[]{this.getAdjustAuditingQfilter()});
        return this.getPksFromDynColl(toAuditIds);
    }

    /**
     * 待调整的条件过滤
     * @return QFilter
     */
    private QFilter getAdjustWaitQfilter() {
        // The waiting count needs both adjuststatus "1" and bill status "E" on top of the shared
        // conditions.
        final QFilter commonParameterFilter = this.getAdjustBillParameterFilter();
        // 调整状态为1
        final QFilter adjustStatusFilter = new QFilter("adjuststatus", "=","1");
        // 单据状态为E
        final QFilter auditStatusFilter = new QFilter("billstatus", "=","E");

        return commonParameterFilter.and(adjustStatusFilter).and(auditStatusFilter);
    }

    /**
     * 根据条件从数据调整主表中获取主键 （待调整）
     * @return List
     */
    private List<Long> getAdjustWaitBillPKs() {
        final DynamicObjectCollection adjustFailedIds = QueryServiceHelper.query("pa_dataadjust", "id", new QFilter[]{this.getAdjustWaitQfilter()});
        return this.getPksFromDynColl(adjustFailedIds);
    }

    /**
     * 未审核的条件过滤
     * @return QFilter
     */
    private QFilter getAdjustUnAuditingQfilter() {
        // The unaudit count adds bill status "D" to the shared conditions.
        final QFilter commonParameterFilter = this.getAdjustBillParameterFilter();
        // 单据状态为D
        final QFilter auditStatusFilter = new QFilter("billstatus", "=","D");

        return commonParameterFilter.and(auditStatusFilter);
    }

    /**
     * 根据条件从数据调整主表中获取主键 （未审核）
     * @return List
     */
    private List<Long> getAdjustUnAuditingBillPKs() {
        final DynamicObjectCollection UnAuditIds = QueryServiceHelper.query("pa_dataadjust", "id", new QFilter[]{this.getAdjustUnAuditingQfilter()});
        return this.getPksFromDynColl(UnAuditIds);
    }

    // ------------------------------------------------------------

    // ------------------数据校验面板相关(数据校验报告)------------------------------
    /**
     * 初始化数据校验面板
     */
    private void initailizeDataVerifyPanel() {
        // 提示
        final List<Long> dataVerifyHint = this.getDataVerifyHint();
        this.cacheAndSetLabel(DATAVERIFY_HINT, dataVerifyHint,StyleMatch.HINT);

        // 错误
        final List<Long> dataVerifyWrong = this.getDataVerifyWrong();
        this.cacheAndSetLabel(DATAVERIFY_WRONG, dataVerifyWrong,StyleMatch.WRONG);

    }

    /**
     * 获取数据校验的公共参数过滤条件
     * @return QFilter
     */
    private QFilter getDataVerifyParameterFilter() {

        // 分析体系
        final QFilter systemFilter = new QFilter("system", "=",this.getModel().getValue("anasystem_id"));
        // 分析模型
        final QFilter modelFilter = new QFilter("model", "=",this.getModel().getValue("anamodel_id"));
        // 组织
        final DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("org");
        // Same construction as the adjust filter, but on the check report's own fields: checkorg,
        // checkperiod, system and model.
        final QFilter orgFilter = new QFilter("checkorg", "in", orgs.stream().map(r -> Long.parseLong(r.getDynamicObject("fbasedataid").getPkValue().toString())).collect(Collectors.toList()));
        // 期间
        final QFilter periodFilter = new QFilter("checkperiod", "=",this.getModel().getValue("period_id"));
        // 当前登录人 数据校验报告.创建人
        final QFilter creatorFilter = new QFilter("creator", "=",this.getCurrentUserId());

        return systemFilter.and(modelFilter).and(orgFilter).and(periodFilter).and(creatorFilter);
    }

    /**
     * 提示过滤条件
     * @return QFilter
     */
    private QFilter getDataVerifyHintFilter() {
        final QFilter dataVerifyCommonFilter = this.getDataVerifyParameterFilter();
        // Hint reports are those with checkresult "2".
        final QFilter hintFilter = new QFilter("checkresult", "=","2");
        return dataVerifyCommonFilter.and(hintFilter);
    }

    /**
     * 根据条件从数据校验报告主表中获取主键（提示）
     * @return List
     */
    private List<Long> getDataVerifyHint() {
        final DynamicObjectCollection dataVerif_hint_Coll = QueryServiceHelper.query("faf_datacheckreport", "id", new QFilter[]{this.getDataVerifyHintFilter()});
        return this.getPksFromDynColl(dataVerif_hint_Coll);
    }

    /**
     * 错误的过滤条件
     * @return QFilter
     */
    private QFilter getDataVerifyWrongFilter() {
        final QFilter dataVerifyCommonFilter = this.getDataVerifyParameterFilter();
        // Wrong reports are those with checkresult "3". The two verify counts therefore never
        // overlap.
        final QFilter hintFilter = new QFilter("checkresult", "=","3");
        return dataVerifyCommonFilter.and(hintFilter);
    }

    /**
     * 根据条件从数据校验报告主表中获取主键（错误）
     * @return List
     */
    private List<Long> getDataVerifyWrong() {
        final DynamicObjectCollection dataVerif_hint_Coll = QueryServiceHelper.query("faf_datacheckreport", "id", new QFilter[]{this.getDataVerifyWrongFilter()});
        return this.getPksFromDynColl(dataVerif_hint_Coll);
    }
    //------------------------------------------------------------

    // ------------------取数执行日志面板相关------------------------------
    /**
     * 初始化取数执行日志面板
     */
    private void initailizeProcessPanel() {
        // 待处理
        final List<Long> processPending = this.getProcessPending();
        this.cacheAndSetLabel(PROCESS_PENDING, processPending,StyleMatch.PENDING);

        // 失败
        final List<Long> processFail = this.getProcessFail();
        this.cacheAndSetLabel(PROCESS_FAIL, processFail,StyleMatch.FAIL);

    }

    /**
     * 获取取数执行日志过滤公共参数
     * @return QFilter
     */
    private QFilter getProcessParameterFilter() {
        // 分析体系
        final QFilter systemFilter = new QFilter("system", "=",this.getModel().getValue("anasystem_id"));
        // 期间
        final QFilter periodFilter = new QFilter("period", "=",this.getModel().getValue("period_id"));
        // 执行人 = 当前登录人
        final QFilter executorFilter = new QFilter("executor", "=",this.getCurrentUserId());

        // Unlike the other two panels there is no model or org condition. Process counts change
        // only with system, period and executor, so an org change leaves them the same.
        return systemFilter.and(periodFilter).and(executorFilter);
    }

    /**
     * 待处理的过滤条件
     * @return QFilter
     */
    private QFilter getProcessPendingQFilter(){
        final QFilter processParameterFilter = this.getProcessParameterFilter();
        // Pending records are those with executestate "4".
        final QFilter pendingFilter = new QFilter("executestate", "=","4");
        return processParameterFilter.and(pendingFilter);
    }

    /**
     * 根据条件从取数执行日志主表中获取主键（待处理）
     * @return List
     */
    private List<Long> getProcessPending() {
        final DynamicObjectCollection process_pending_Coll = QueryServiceHelper.query("pa_processinstance", "id", new QFilter[]{this.getProcessPendingQFilter()});
        return this.getPksFromDynColl(process_pending_Coll);
    }
    /**
     * 失败的过滤条件
     * @return QFilter
     */
    private QFilter getProcessFailQFilter(){
        final QFilter processParameterFilter = this.getProcessParameterFilter();
        // Failed records are those with executestate "3", so pending and failed never overlap.
        final QFilter failFilter = new QFilter("executestate", "=","3");
        return processParameterFilter.and(failFilter);
    }
    /**
     * 根据条件从取数执行日志主表中获取主键（失败）
     * @return List
     */
    private List<Long> getProcessFail() {
        final DynamicObjectCollection process_fail_Coll = QueryServiceHelper.query("pa_processinstance", "id", new QFilter[]{this.getProcessFailQFilter()});
        return this.getPksFromDynColl(process_fail_Coll);
    }
    // ------------------------------------------------------------

    /**
     * 参数完整性校验 (true 完整,false 不完整; 不完整则显示默认界面)
     * @return boolean
     */
    private boolean validateParameter() {
        // All four selections must be set, and org needs at least one row. For example, with
        // system, model and period chosen but no org the result is false and the hint panel shows.
        final DynamicObject anaSystemId = (DynamicObject) this.getModel().getValue("anasystem");
        final DynamicObject anaModelId = (DynamicObject) this.getModel().getValue("anamodel");
        final DynamicObjectCollection orgIds = (DynamicObjectCollection) this.getModel().getValue("org");
        final DynamicObject periodId = (DynamicObject) this.getModel().getValue("period");

        return anaSystemId!=null && anaModelId!=null && !CollectionUtils.isEmpty(orgIds) && periodId!=null;
    }

    private Long getCurrentUserId() {
        // The user id comes from the request context. It feeds the creator and executor filters
        // and the permission checks for the org F7.
        return RequestContext.get().getCurrUserId();
    }
    /**
     * 根据标签id跳转到列表
     * @param labelId
     */
    private void jumpToPageListWithFilter(final String labelId, final List<Long> ids) {
        // 根据labelId 确定跳转的目标
        final String billFormId = this.billFormIdMatch(labelId);
        // Keys without a mapping return null and nothing opens.
        if(billFormId==null) {
            return;
        }
        // 跳转到列表，对于跳转到列表来说，ListShowParameter才是合适的
        final ListShowParameter listShowParameter = new ListShowParameter();
        //普通列表
        listShowParameter.setFormId("pa_bos_list");
        //设置列表编码
        listShowParameter.setBillFormId(billFormId);
        // 是否有权查询
        listShowParameter.setHasRight(true);
        // 显示类型--主页签面板进行跳转
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // The list is limited to exactly the cached ids. It shows the records counted at the last
        // panel load, not the result of a fresh query.
        final QFilter filter = new QFilter("id", "in", ids);
        listShowParameter.getListFilterParameter().setFilter(filter);

        this.getView().showForm(listShowParameter);

    }

    /**
     * Maps each count label to the entity its count came from. The three adjust labels map to
     * pa_dataadjust, the two verify labels to faf_datacheckreport and the two process labels to
     * pa_processinstance.
     */
    private String billFormIdMatch(final String labelId) {
        String billFormId = null;
        switch (labelId) {
            case DATAADJUST_AUDITING:
            case DATAADJUST_UNAUDIT:
            case DATAADJUST_WAITADJUST:
                billFormId = "pa_dataadjust";
                break;
            case DATAVERIFY_HINT:
            case DATAVERIFY_WRONG:
                billFormId = "faf_datacheckreport";
                break;
            case PROCESS_PENDING:
            case PROCESS_FAIL:
                billFormId = "pa_processinstance";
                break;
            default:
        }
        return billFormId;
    }



}
