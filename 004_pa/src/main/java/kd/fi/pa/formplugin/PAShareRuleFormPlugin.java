/*
 * Backs the form where a profitability-analysis share rule is edited, covering the analysis system
 * and model, sender and receiver dimensions, share type, send rate, special-value handling and
 * allocation-flag rows. Lifecycle hooks set defaults, restore saved detail and visibility, and
 * re-embed two child pages: a ratio page in "receivesubflex" and a limit page in "limitsubflex".
 * Their page ids are kept in the page cache under "showPage" and "showPageLimit" so that later
 * handlers can find or close them. Field changes clear whatever depends on the changed field. On
 * save, a chain of checks runs; the first failure cancels the save and leaves a message under
 * "shareRuleErrorKey". When the checks pass, rows from the child pages are copied into the
 * "savesubflexdata" and "savesublimit" entries.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.DataSet;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.common.constant.PAShareRuleConstants;
import kd.fi.pa.common.enums.NegativeShareFactorTypeEnum;
import kd.fi.pa.common.enums.SendRateTypeEnum;
import kd.fi.pa.common.enums.ShareTypeEnum;
import kd.fi.pa.common.enums.ZeroShareFactorTypeEnum;
import kd.fi.pa.enums.AllocationFlagEnum;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.enums.MultiOrgShareEnum;
import kd.fi.pa.enums.ShareFactorTypeEnum;
import kd.fi.pa.formplugin.util.PluginExceptionHelper;
import kd.fi.pa.formplugin.verification.VerificationHelper;
import kd.fi.pa.helper.OrgHelper;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PAFilterHelper;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.helper.SystemParamHelper;

/**
 * 分摊规则表单插件
 */
public class PAShareRuleFormPlugin extends AbstractBasePlugIn implements TabSelectListener, BeforeF7SelectListener {

    /**
     * Written to only in beforeDoOperation, when a save check throws.
     */
    private final static Log logger = LogFactory.getLog(PAShareRuleFormPlugin.class);

    /**
     * Opening is cancelled with the helper's message when OrgHelper.checkPermission fails for
     * "pa_businessrule" on the incoming show parameter; other event sources pass through
     * unchecked.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // 判断权限
        super.preOpenForm(e);
        Object source = e.getSource();
        if (source instanceof FormShowParameter) {
            FormShowParameter showParameter = (FormShowParameter) source;
            if (!OrgHelper.checkPermission(showParameter, "pa_businessrule")) {
                e.setCancel(true);
                e.setCancelMessage(OrgHelper.getCancelFormMessage(showParameter, "pa_businessrule"));
            }
        }
    }

    /**
     * For a new rule, default system and model values are filled in first, and then the send-rate
     * fields are shown or hidden. Any exception is converted by PluginExceptionHelper instead of
     * propagating raw.
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        try {
            // Runs before setSendRateVisible, although that method only reads "sendratetype" and a
            // system parameter, not the system or model.
            processDefaultData();
            this.setSendRateVisible();
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e, true);
        }
    }

    /**
     * Loaded rules need the same send-rate visibility and must-input setup as new ones, because
     * the system parameter may have changed since the rule was saved.
     */
    @Override
    public void afterLoadData(EventObject evt) {
        try {
            this.setSendRateVisible();
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e, true);
        }
    }

    /**
     * Rebuilds everything that is not stored as plain field values: custom show parameters, the
     * account filter text, both embedded child pages, the flag tab, the receive condition combo
     * items and the special-value summary.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        try {
            processShowFormData();
            this.showAccountFilter();
            // Reopens the ratio page only when "inputratiobox" is ticked. The limit page on the
            // next line is always opened, with saved rows if any exist.
            showSubFlexInfo();
            showSubLimitFlexInfo();

            // 处理分摊标识设置分录显隐
            boolean addShareFlag = (Boolean) this.getModel().getValue("addshareflag");
            this.setAddShareFlag(addShareFlag);

            //设置接收下拉框
            String shareType = (String) this.getModel().getValue("receiverule");
            this.setComboReceiveEdit(shareType);

            // 显示特殊值处理
            this.setSpecialValueHandle();
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e, true);
        }
    }

    /**
     * Builds one summary string such as "Name：ItemName；Name2：ItemName2；" from every field in
     * PAShareRuleConstants.SPECIAL_FIELDS and stores it in "specialvaluehandle".
     */
    private void setSpecialValueHandle() {
        IDataModel model = this.getModel();
        Map<String, IDataEntityProperty> fields = model.getDataEntityType().getFields();
        StringBuilder stringBuilder = new StringBuilder();
        for (String field : PAShareRuleConstants.SPECIAL_FIELDS) {
            IDataEntityProperty property = fields.get(field);
            // Fields that are missing or are not combo properties add nothing to the summary, so
            // the result can be an empty string.
            if (property instanceof ComboProp) {
                ComboProp comboProp = (ComboProp) property;
                String fieldName = comboProp.getDisplayName().getLocaleValue();
                String value = (String) model.getValue(field);
                // Maps the stored item value to its display name through the combo property, so
                // the summary shows captions rather than codes.
                String fieldValue = comboProp.getItemByName(value);
                LocaleString localeString = new LocaleString(String.format("%s：%s；", fieldName, fieldValue));
                stringBuilder.append(localeString.getLocaleValue());
            }
        }
        // propertyChanged treats a blank new value here as a clear and restores the old text.
        // Writing an empty summary over non-empty text would therefore be undone.
        model.setValue("specialvaluehandle", stringBuilder.toString());
    }

    /**
     * Registers click handling for the fields and buttons that click() checks, item clicks on the
     * toolbar, tab switching, and one shared F7 filter listener for every lookup field that
     * beforeF7Select handles.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { "senddimension", "receivedimension", "mulbasedatafield", "account",
                "measure", "analysismodel", "sharefactor", "receivebutton", "accfilterclick", "specialvaluehandle" });

        this.addItemClickListeners(new String[] { "toolbarap" });

        // 监听页签切换事件
        Tab tab = (Tab) getControl("receovetabap");
        tab.addTabSelectListener(this);
        // 分析模型F7
        BasedataEdit analysisModelEdit = (BasedataEdit)this.getControl("analysismodel");
        analysisModelEdit.addBeforeF7SelectListener(this);
        // 发送维度F7
        BasedataEdit mtSourceEdit = (BasedataEdit) this.getControl("senddimension");
        mtSourceEdit.addBeforeF7SelectListener(this);
        // 接收维度F7
        BasedataEdit mtTargetEdit = (BasedataEdit)this.getControl("receivedimension");
        mtTargetEdit.addBeforeF7SelectListener(this);
        // 分摊金额F7
        BasedataEdit shareMeasureEdit = (BasedataEdit)this.getControl("mulbasedatafield");
        shareMeasureEdit.addBeforeF7SelectListener(this);
        // 参考度量F7
        BasedataEdit conMeasureEdit = (BasedataEdit)this.getControl("measure");
        conMeasureEdit.addBeforeF7SelectListener(this);
        // 分摊因子F7
        BasedataEdit shareFactorEdit = (BasedataEdit)this.getControl("sharefactor");
        shareFactorEdit.addBeforeF7SelectListener(this);
        // 关联分组维度F7
        BasedataEdit relatedGroupDimEdit = (BasedataEdit)this.getControl("relatedgroupdim");
        relatedGroupDimEdit.addBeforeF7SelectListener(this);

        // 发送比例指标
        BasedataEdit fasindexEdit = (BasedataEdit) this.getControl("fasindexsendrate");
        fasindexEdit.addBeforeF7SelectListener(this);

        // 分摊指标F7
        BasedataEdit indexEdit = (BasedataEdit)this.getControl("fasindex");
        indexEdit.addBeforeF7SelectListener(this);

    }

    /**
     * Narrows each lookup's candidate list from the current header values before the list opens.
     * Each branch adds QFilters for one field key. Most branches first require an analysis model
     * and cancel with a notification if none is chosen.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        try {
            // 分析模型F7
            if (StringUtils.equals("analysismodel", fieldKey)) {
                // Models are listed only for the selected analysis system, so the system must be
                // picked first.
                DynamicObject analysisSystemDy = model.getDataEntity().getDynamicObject("analysissystem");
                if (analysisSystemDy == null) {
                    view.showTipNotification(
                            ResManager.loadKDString("请先选择分析体系。", "PAShareRuleFormPlugin_3", "fi-pa-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                // The primary key is cast directly to long, so the system's key type must be a
                // long.
                long id = (long)analysisSystemDy.getPkValue();
                QFilter idFilter = new QFilter("analysis_system", "=", id);

                // 自定义过滤条件
                evt.addCustomQFilter(idFilter);
                return;
            }

            // 发送维度F7
            if (StringUtils.equals("senddimension", fieldKey)) {
                DynamicObject analysisModelDy = model.getDataEntity().getDynamicObject("analysismodel");
                if (analysisModelDy == null) {
                    evt.setCancel(true);
                    view.showErrorNotification(ResManager.loadKDString("请选择分析模型。", "PAShareRuleFormPlugin_20",
                            "fi-pa-formplugin"));
                    return;
                }
                long modelId = model.getDataEntity().getLong("analysismodel_id"); // 分析模型
                // Sender dimensions are limited to the dimension ids configured on the chosen
                // model. Date-type dimensions are removed by the extra helper filter.
                Set<Object> ids = PAAnalysisModelHelper.queryModelDimensions(modelId)
                        .stream().map(dy -> dy.get("dimension.id")).collect(Collectors.toSet());
                QFilter idFilter = new QFilter("id", "in", ids);

                // 自定义过滤条件
                evt.addCustomQFilter(idFilter);
                evt.addCustomQFilter(PAFilterHelper.dimensionTypeNotEqualsDateFilter());// 过滤日期类型
                return;
            }

            // 接收维度F7
            if (StringUtils.equals("receivedimension", fieldKey)) {
                DynamicObject analysisModelDy = model.getDataEntity().getDynamicObject("analysismodel");
                if (analysisModelDy == null) {
                    evt.setCancel(true);
                    view.showErrorNotification(ResManager.loadKDString("请选择分析模型。", "PAShareRuleFormPlugin_20",
                            "fi-pa-formplugin"));
                    return;
                }
                long modelId = model.getDataEntity().getLong("analysismodel_id"); // 分析模型
                // Receiver dimensions use the same two filters as sender dimensions.
                Set<Object> ids = PAAnalysisModelHelper.queryModelDimensions(modelId)
                        .stream().map(dy -> dy.get("dimension.id")).collect(Collectors.toSet());
                QFilter idFilter = new QFilter("id", "in", ids);

                // 自定义过滤条件
                evt.addCustomQFilter(idFilter);
                evt.addCustomQFilter(PAFilterHelper.dimensionTypeNotEqualsDateFilter());// 过滤日期类型
                return;
            }

            // 分摊金额F7
            if (StringUtils.equals("mulbasedatafield", fieldKey)) {
                DynamicObject analysisModelDy = model.getDataEntity().getDynamicObject("analysismodel");
                if (analysisModelDy == null) {
                    evt.setCancel(true);
                    view.showErrorNotification(ResManager.loadKDString("请选择分析模型。", "PAShareRuleFormPlugin_20",
                            "fi-pa-formplugin"));
                    return;
                }
                long modelId = model.getDataEntity().getLong("analysismodel_id"); // 分析模型
                // Amount measures come from the model's measures, further limited to measuretype
                // "1" and situationtype "0".
                Set<Object> ids = PAAnalysisModelHelper.queryModelMeasures(modelId)
                        .stream().map(dy -> dy.get("measure.id")).collect(Collectors.toSet());
                QFilter idFilter = new QFilter("id", "in", ids);

                // 自定义过滤条件
                QFilter meaType =  new QFilter("measuretype", "=","1");
                QFilter sitTypeFilter = new QFilter("situationtype", "=", "0");// 过滤度量情景

                evt.addCustomQFilter(idFilter);
                evt.addCustomQFilter(meaType);// 过滤度量类型
                evt.addCustomQFilter(sitTypeFilter);
                return;
            }

            // 参考度量F7
            if (StringUtils.equals("measure", fieldKey)) {
                DynamicObject analysisModelDy = model.getDataEntity().getDynamicObject("analysismodel");
                if (analysisModelDy == null) {
                    evt.setCancel(true);
                    view.showErrorNotification(ResManager.loadKDString("请选择分析模型。", "PAShareRuleFormPlugin_20",
                            "fi-pa-formplugin"));
                    return;
                }
                long modelId = model.getDataEntity().getLong("analysismodel_id"); // 分析模型
                // The reference measure uses the same model measure list and situation filter, but
                // without the measure type restriction.
                Set<Object> ids = PAAnalysisModelHelper.queryModelMeasures(modelId)
                        .stream().map(dy -> dy.get("measure.id")).collect(Collectors.toSet());
                QFilter idFilter = new QFilter("id", "in", ids);

                // 自定义过滤条件
                QFilter sitTypeFilter = new QFilter("situationtype", "=", "0");// 过滤度量情景

                evt.addCustomQFilter(idFilter);
                evt.addCustomQFilter(sitTypeFilter);
                return;
            }

            // 分摊因子F7
            if (StringUtils.equals("sharefactor", fieldKey)) {
                DynamicObject analysisModelDy = model.getDataEntity().getDynamicObject("analysismodel");
                if (analysisModelDy == null) {
                    evt.setCancel(true);
                    view.showErrorNotification(ResManager.loadKDString("请选择分析模型。", "PAShareRuleFormPlugin_20",
                            "fi-pa-formplugin"));
                    return;
                }
                long modelId = model.getDataEntity().getLong("analysismodel_id"); // 分析模型
                // Share factors are filtered by the model they belong to, not by an id list.
                QFilter idFilter = new QFilter("analysis_model", "=", modelId);

                // 自定义过滤条件
                evt.addCustomQFilter(idFilter);
                return;
            }

            // 关联分组维度F7
            if (StringUtils.equals("relatedgroupdim", fieldKey)) {
                DynamicObject analysisModelDy = model.getDataEntity().getDynamicObject("analysismodel");
                if (analysisModelDy == null) {
                    evt.setCancel(true);
                    view.showErrorNotification(ResManager.loadKDString("请选择分析模型。", "PAShareRuleFormPlugin_20",
                            "fi-pa-formplugin"));
                    return;
                }

                // The allowed group dimensions depend on the receive rule. Subject and index rules
                // take them from the model; factor rules take them from the chosen factor. Other
                // rule types get only the date filter below.
                String ruleType = model.getDataEntity().getString("receiverule");// 接受规则
                if (StringUtils.equals(ShareTypeEnum.SHARE_SUBJECT.getType(), ruleType)
                        || StringUtils.equals(ShareTypeEnum.SHARE_INDEX.getType(), ruleType)) {
                    long modelId = model.getDataEntity().getLong("analysismodel_id"); // 分析模型

                    DynamicObject modelDy = PAAnalysisModelHelper.loadAnalysisModel(modelId);
                    DynamicObjectCollection dimEntryDyCol = modelDy.getDynamicObjectCollection("dimension_entry");
                    // Excludes rows whose dimension source number is "bd_period" or
                    // "pa_analysisperiod", and rows whose dimension type is PERIOD or DATE. The
                    // type codes are compared as strings.
                    Set<Object> dimIds = dimEntryDyCol.stream().filter(dimRow -> !"bd_period".equals(dimRow.get("dimension.dimensionsource.number"))
                            && !"pa_analysisperiod".equals(dimRow.get("dimension.dimensionsource.number"))
                            && !String.valueOf(DimensionTypeEnum.PERIOD.getCode()).equals(dimRow.get("dimension.dimensiontype"))
                            && !String.valueOf(DimensionTypeEnum.DATE.getCode()).equals(dimRow.get("dimension.dimensiontype")))
                            .map(dy -> dy.get("dimension.id")).collect(Collectors.toSet());

                    QFilter idFilter = new QFilter("id", "in", dimIds);

                    // 自定义过滤条件
                    evt.addCustomQFilter(idFilter);
                }

                if (StringUtils.equals(ShareTypeEnum.SHARE_FACTOR.getType(), ruleType)) {
                    // Under a factor rule the factor must already be chosen, because its own
                    // dimension list is the candidate set.
                    DynamicObject factorDy = model.getDataEntity().getDynamicObject("sharefactor");
                    if (factorDy == null) {
                        view.showTipNotification(
                                ResManager.loadKDString("请先选择分摊因子。", "PAShareRuleFormPlugin_9", "fi-pa-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                    long factorId = factorDy.getLong("id");
                    DynamicObject shareFactorDy = BusinessDataServiceHelper.loadSingle(factorId, "pa_sharefactor");
                    // Reads the factor's multi-select "dimension" rows, drops period-type and
                    // "pa_analysisperiod" dimensions, and keeps the referenced dimension ids.
                    Set<Object> dimIds = shareFactorDy.getDynamicObjectCollection("dimension")
                            .stream()
                            .filter(dimRow -> !String.valueOf(DimensionTypeEnum.PERIOD.getCode()).equals(dimRow.get("fbasedataid.dimensiontype"))
                                    && !"pa_analysisperiod".equals(dimRow.get("fbasedataid.dimensionsource.number")))
                            .map(dy -> dy.get("fbasedataid_id"))
                            .collect(Collectors.toSet());
                    QFilter idFilter = new QFilter("id", "in", dimIds);
                    // 自定义过滤条件
                    evt.addCustomQFilter(idFilter);
                }
                // Applied on every path that reaches this point, on top of whichever id filter was
                // added.
                evt.addCustomQFilter(PAFilterHelper.dimensionTypeNotEqualsDateFilter());// 过滤日期类型
                return;
            }

            // 发送比例指标
            if (StringUtils.equals("fasindexsendrate", fieldKey)) {
                DynamicObject analysisSystemDy = model.getDataEntity().getDynamicObject("analysissystem");
                if (analysisSystemDy == null) {
                    view.showTipNotification(
                            ResManager.loadKDString("请先选择分析体系。", "PAShareRuleFormPlugin_3", "fi-pa-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                long sysId = (long)analysisSystemDy.getPkValue();

                // 按父页面的创建组织过滤
                IDataModel parentModel = this.getView().getParentView().getModel();
                Long orgId = (Long) parentModel.getValue("createorg_id");
                ((ListShowParameter)evt.getFormShowParameter()).setUseOrgId(orgId);

                Long modelId = (Long)model.getDataEntity().getLong("analysismodel_id");// 分析模型

                // Accepts model-level rows (category "0" for this model) or system-level rows
                // (category "1" for this system), both with unitcategory "0". This branch does not
                // return, but no later branch matches the same key.
                QFilter filter = QFilter.of(" ((model = ? and  category = ?) or (system = ? and category = ? )) and unitcategory = ? ",
                        new Object[]{modelId,"0",sysId,"1","0"});
                evt.addCustomQFilter(filter);
            }

            // 分摊指标F7
            if (StringUtils.equals("fasindex", fieldKey)) {
                DynamicObject dataEntity = model.getDataEntity();
                DynamicObject  analysisSystemDy = dataEntity.getDynamicObject("analysissystem");

                long sysId = (long)analysisSystemDy.getPkValue();

                // 按父页面的创建组织过滤
                IDataModel parentModel = this.getView().getParentView().getModel();
                Long orgId = (Long) parentModel.getValue("createorg_id");
                ((ListShowParameter)evt.getFormShowParameter()).setUseOrgId(orgId);

                Long modelId = (Long) dataEntity.getLong("analysismodel_id");// 分析模型

                QFilter filter = QFilter.of(" (model = ? and  category = ?) or (system = ? and category = ? )",
                        new Object[]{modelId,"0",sysId,"1"});
                evt.addCustomQFilter(filter);
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e, true);
        }
    }

    /**
     * Opening the limit tab while "limitbox" is off turns the limit on, discards saved limit rows
     * and shows an empty limit page. Reopening it while the limit is already on leaves the page
     * and rows untouched.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String tabKey = tabSelectEvent.getTabKey();

        try {
            if (StringUtils.equals(tabKey, "tablimit")) {
                boolean limit = (boolean) this.getModel().getValue("limitbox");
                if (!limit) {
                    model.setValue("limitbox", Boolean.TRUE);
                    model.deleteEntryData("savesublimit");
                    view.setVisible(Boolean.TRUE,"limitsubflex");
                    // With "savesublimit" just cleared, showSubLimitFlexInfo reaches
                    // openLimitView(null), so the page opens without detail rows.
                    showSubLimitFlexInfo();
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e, true);
        }
    }

    /**
     * Any toolbar item click resets the receive detail through changeRate. This closes both child
     * pages and unticks both detail checkboxes.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();

        try {
            if (StringUtils.equals(key, "toolbarap")) {
                this.changeRate();
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e, true);
        }
    }

    /**
     * Dispatches button-style clicks. The receive button only acts under the fixed share type; the
     * account filter link opens the condition editor; the special-value link opens its modal form.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Control source = (Control)evt.getSource();
        String key = source.getKey();

        try {
            if (StringUtils.equals(key, "receivebutton")) {
                String ruleType = getModel().getValue("receiverule").toString();// 接收规则
                if (!StringUtils.equals(ShareTypeEnum.SHARE_FIXED.getType(), ruleType)) {
                    return;
                }
                // Opens the ratio page with no saved detail, then marks the detail as entered so
                // that save and rebinding treat it as present.
                this.openRuleView(null);
                view.setVisible(Boolean.TRUE,"receivesubflex");
                model.setValue("inputratiobox", Boolean.TRUE);
                return;
            }

            if (StringUtils.equals(key, "accfilterclick")) {
                DynamicObject analysisModel = model.getDataEntity().getDynamicObject("analysismodel");
                if (analysisModel == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择模型。", "PAShareRuleFormPlugin_0", "fi-pa-formplugin"));
                    return;
                }
                // The model's data entity number decides where conditions are built. A bare "pa_"
                // triggers an error telling the user the model has no data table yet.
                String entityNumber = VerificationHelper.getEntityNumber((Long)analysisModel.getPkValue());
                if ("pa_".equals(entityNumber)) {
                    view.showErrorNotification(
                            ResManager.loadKDString("当前模型未创建数据表，请先创建数据表。", "PAShareRuleFormPlugin_1", "fi-pa-formplugin"));
                    return;
                }
                this.showConditionForm(entityNumber, analysisModel);
            }

            // 点击特殊值处理
            if (StringUtils.equals(key, "specialvaluehandle")) {
                this.openSpecialValueHandleView();
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e, true);
        }
    }

    /**
     * Opens "pa_specialvaluehandle" as a modal with no custom parameters or close callback, so
     * nothing is written back here when it closes.
     */
    private void openSpecialValueHandleView() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pa_specialvaluehandle");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Only the first entry of the change set is read, so for multi-row changes only one row's old
     * and new values are seen. Each field change resets the data that depends on it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        Object newValue = args.getChangeSet()[0].getNewValue();
        Object oldValue = args.getChangeSet()[0].getOldValue();
        try {
            switch (name) {
                // 分析体系
                case "analysissystem":
                    // Changing the system also clears the model. deleteData then removes every
                    // model-dependent value.
                    this.getModel().setValue("analysismodel", null);
                    this.getView().updateView("analysismodel");
                    this.deleteData();
                    break;
                // 分析模型
                case "analysismodel":
                    this.deleteData();
                    break;
                // 接收规则
                case "receiverule":
                    // Passes the new rule code so that combo items and visibility follow the new
                    // type.
                    this.updateData((String)newValue);
                    break;
                // 分摊因子
                case "sharefactor":
                    this.changeShareFactor();
                    break;
                // 分摊金额
                case "mulbasedatafield":
                    this.changeMeasure();
                    break;
                // 科目过滤改变
                case "accfilterclick":
                    // Reached when the filter description text changes; only an empty value has an
                    // effect, clearing the stored filter JSON.
                    this.changeAccount((String)newValue);
                    break;
                // 子表明细输入
                case "inputratiobox":
                    this.updateInputRatio();
                    break;
                // 限定方式
                case "limittype":
                    this.updateLimitType();
                    break;
                // A change to any receive dimension, value or condition makes the ratio and limit
                // pages stale, so they are closed and their checkboxes unticked.
                case "receivedimension": // 接收维度
                case "receivedimvalue":// 接收维度值
                case "comboreceive":// 接收条件
                    this.changeRate();
                    break;
                case "addshareflag":
                    // Shows or hides the flag tab first, then deletes all flag rows, whether the
                    // flag was turned on or off.
                    setAddShareFlag((Boolean)newValue);
                    this.changeAddShareFlag();
                    break;
                case "sendratetype":
                    changeSendRateType((String) newValue);
                    break;
                // Either special-value combo change rebuilds the summary text from both combo
                // fields.
                case "negativesharefactortype":
                case "zerosharefactortype":
                    this.setSpecialValueHandle();
                    break;
                case "specialvaluehandle":
                    // 禁止清空特殊值的显示
                    if (StringUtils.isBlank((String) newValue) && StringUtils.isNotBlank((String) oldValue)) {
                        getModel().setValue("specialvaluehandle", oldValue);
                    }
                    break;
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e, true);
        }
    }

    /**
     * For the save operation only, runs the validations in a fixed order; each failure stores its
     * message through addFormCache and cancels. When all pass, limit rows and then ratio rows are
     * copied from the child pages into their entries.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        try {
            if (!StringUtils.equals("save", operateKey)) {
                return;
            }
            // Clears any message left from an earlier save so that only the current save's failure
            // is cached.
            this.delFormCache();

            String shareType = getModel().getValue("receiverule").toString();// 接收类型
            // Exceptions in the checks are logged and their message cached, and the save is
            // cancelled instead of failing the request. The outer catch handles only errors raised
            // outside this block.
            try {
                // 检查比例/指标设置
                if (!checkSendRateType()) {
                    args.setCancel(true);
                    return;
                }
                if (!checkSendEntity()) {
                    args.setCancel(true);
                    return;
                }
                // 关联分组维度
                if (!checkRelatedGroupDim()) {
                    args.setCancel(true);
                    return;
                }
                // 检查接收方条件是否符合要求
                if (!checkReceiveEntity()) {
                    args.setCancel(true);
                    return;
                }
                if (!checkFlagEntry()) {
                    args.setCancel(true);
                    return;
                }
                if (!checkSubjects(shareType)) {
                    args.setCancel(true);
                    return;
                }
                if (!checkShareFactor(shareType, args)) {
                    args.setCancel(true);
                    return;
                }
                // checkFasindex returns true for every non-index type, and for the index type when
                // an index is set; only then is the detail written.
                if (checkFasindex(shareType)) { // 按指标分摊
                    this.checkAndSaveSubLimitData();// 处理上限
                    checkAndSaveSubData(shareType, args);// 处理比例页签
                    return;
                }
                // Reached only when the index rule has no index. checkFasindex has already cached
                // the message.
                args.setCancel(true);
            } catch (Exception e) {
                logger.error("[FI-PA] PAShareRuleFormPlugin save error", e);
                args.setCancel(true);
                this.addFormCache(e.getMessage());
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e, true);
        }
    }

    /**
     * Handles the condition editor opened by showConditionForm. The returned filter JSON is
     * stored, and its readable text is shown in "accfilterclick".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object result = closedCallBackEvent.getReturnData();
        IDataModel model = this.getModel();

        try {
            if ("closeCallbackFilter".equalsIgnoreCase(actionId)) {
                String filterJson = (String) result;
                // A null or empty return, for example from closing the editor without confirming,
                // keeps the existing filter.
                if (StringUtils.isNotEmpty(filterJson)) {
                    model.setValue("accfilterclick", getFilterDesc(filterJson));
                    model.setValue("accountfilter_tag", result);
                }
            }
        } catch (Exception e) {
            PluginExceptionHelper.throwKDBizException(e, true);
        }
    }

    /**
     * Applies custom parameters only when "showSource" is "pa_businessrule". It presets the
     * system, model and name, can disable the content panel for read-only viewing, and hides the
     * title and base-info panels when "showTBMain" is false.
     */
    private void processShowFormData() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Object analysisSystem = parameter.getCustomParam("analysissystem");
        Object analysisModel = parameter.getCustomParam("analysismodel");
        Object showTBMain = parameter.getCustomParam("showTBMain");
        Object source = parameter.getCustomParam("showSource");
        Object name = parameter.getCustomParam("name");
        Object enable = parameter.getCustomParam("showEnable");
        if (!ObjectUtils.isEmpty(source) && StringUtils.equals(source.toString(), "pa_businessrule")) {
            if (analysisSystem != null) {
                this.getModel().setValue("analysissystem", analysisSystem);
            }
            if (analysisModel != null) {
                this.getModel().setValue("analysismodel", analysisModel);
            }

            if (name != null) {
                Object objName = this.getModel().getValue("name");
                // The name is written only when absent or different from the passed text, so an
                // unchanged name does not raise a change.
                if (Objects.isNull(objName) || !StringUtils.equals(((OrmLocaleValue)objName).getLocaleValue(), name.toString())) {
                    this.getModel().setValue("name", name);
                }
            }

            // In read-only mode the content panel is disabled and both toolbars are hidden.
            if (enable != null && (boolean)enable) {
                this.getView().setEnable(Boolean.FALSE, "conentpanel");
                this.getView().setVisible(Boolean.FALSE, "toolbarap", "advcontoolbarap");
            }

            // Unboxed without a null check, so a caller from "pa_businessrule" must pass
            // "showTBMain".
            if (!(boolean)showTBMain) {
                this.getView().setVisible(Boolean.FALSE, "titleapanel", "fs_baseinfo");
            }

        }
    }

    /**
     * Restores the readable filter text from the saved JSON in "accountfilter_tag". A missing or
     * empty tag leaves the description as it is.
     */
    private void showAccountFilter() {
        Object filterJson = this.getModel().getValue("accountfilter_tag");
        if (Objects.isNull(filterJson)) {
            return;
        }
        String filter = filterJson.toString();
        if (StringUtils.isNotEmpty(filter)) {
            this.getModel().setValue("accfilterclick", getFilterDesc(filter));
        }
    }

    /**
     * Opens "pa_expression" modally with the data entity number, the current condition JSON, the
     * model id and a proxy class name. The close callback id must match the one closedCallBack
     * checks.
     */
    private void showConditionForm(String entityNumber, DynamicObject analysisModel) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pa_expression");
        showParameter.setCaption(ResManager.loadKDString("取值条件", "PAShareRuleFormPlugin_2", "fi-pa-formplugin"));
        showParameter.getCustomParams().put("customParamFilterForm", entityNumber);
        showParameter.getCustomParams().put("customParamConditionJson", this.getModel().getValue("accountfilter_tag"));
        showParameter.getCustomParams().put("analysismodel", analysisModel.getPkValue());
        showParameter.setCloseCallBack(new CloseCallBack(this, "closeCallbackFilter"));
        showParameter.getCustomParams().put("PROXY_CLASS", "kd.fi.pa.formplugin.verification.PaAllocationProxy");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Deserializes the stored JSON into FilterCondition and returns its filter expression as a
     * string. Malformed JSON fails here.
     */
    private String getFilterDesc(String filterJson) {
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
        return new LocaleString(filterCondition.getFilter()).toString();
    }

    /**
     * Each saved limit row's "subvaluelimit_tag" holds one JSON object. These are collected into a
     * list and passed back as detail. With no saved rows the limit page opens empty.
     */
    private void showSubLimitFlexInfo() {
        DynamicObjectCollection subLimitDyCol = this.getModel().getEntryEntity("savesublimit");
        if (Objects.isNull(subLimitDyCol) || subLimitDyCol.isEmpty()) {
            openLimitView(null);
            return;
        }
        List<Map<String, String>> params = new ArrayList<>();
        for (DynamicObject dy : subLimitDyCol) {
            Map<String, String> subValueLimitTagMap =
                    SerializationUtils.fromJsonString(dy.get("subvaluelimit_tag").toString(), Map.class);
            params.add(subValueLimitTagMap);
        }
        openLimitView(SerializationUtils.toJsonString(params));
    }

    /**
     * Restores the ratio page only when detail is marked as entered. Fixed rules replay the saved
     * "subvalue_tag" JSON rows; factor rules rebuild detail from the factor's own entries; other
     * rule types open nothing.
     */
    private void showSubFlexInfo() {
        boolean inputRate = (boolean)this.getModel().getValue("inputratiobox");// 明细设置
        if (!inputRate) {
            return;
        }
        String ruleType = getModel().getValue("receiverule").toString();// 接收规则
        ShareTypeEnum shareTypeEnum = ShareTypeEnum.getShareTypeEnum(ruleType);
        switch (shareTypeEnum) {
            case SHARE_FIXED:
                // A ticked box with no saved rows leaves the page closed, so the ratio page stays
                // empty until the receive button is used.
                DynamicObjectCollection subDyCol = this.getModel().getEntryEntity("savesubflexdata");
                if (Objects.isNull(subDyCol) || subDyCol.isEmpty()) {
                    return;
                }
                List<Map<String, String>> params = new ArrayList<>();
                for (DynamicObject dy : subDyCol) {
                    Map<String, String> subValueTagMap =
                        SerializationUtils.fromJsonString(dy.get("subvalue_tag").toString(), Map.class);
                    params.add(subValueTagMap);
                }
                this.openRuleView(SerializationUtils.toJsonString(params));
                break;
            case SHARE_FACTOR:
                String shareFactorParam = this.getShareFactorParam();
                this.openRuleView(shareFactorParam);
                break;
            default:
                break;
        }
    }

    /**
     * For a new rule with no system, picks the first analysis system ordered by number, and then
     * that system's first model ordered by number. Both queries limit the result to one row.
     */
    private void processDefaultData() {
        // 体系、模型
        Object value = this.getModel().getValue("analysissystem");
        if (!Objects.isNull(value)) {
            return;
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(PAShareRuleFormPlugin.class.getName(), "pa_anasystemsetting", "id", null, "number", 1);
        try {
            // Wraps the DataSet iterator in a sequential stream to read the ids. The list holds
            // zero or one id because of the limit of 1.
            List<Long> analysisSystemIds = StreamSupport.stream(Spliterators.spliteratorUnknownSize(dataSet, Spliterator.SORTED), false)
                    .map(row -> row.getLong("id")).collect(Collectors.toList());
            if (analysisSystemIds.isEmpty()) {
                return;
            }
            this.getModel().setValue("analysissystem", analysisSystemIds.get(0));
            try (DataSet rows = QueryServiceHelper.queryDataSet(PAShareRuleFormPlugin.class.getName(), "pa_analysismodel", "id",
                    new QFilter("analysis_system", "=", analysisSystemIds.get(0)).toArray(),
                    "number", 1)) {
                List<Long> ids = StreamSupport.stream(Spliterators.spliteratorUnknownSize(rows, Spliterator.SORTED), false)
                        .map(row -> row.getLong("id")).collect(Collectors.toList());
                // A system with no models leaves the model empty while the system stays set.
                if (ids.isEmpty()) {
                    return;
                }
                this.getModel().setValue("analysismodel", ids.get(0));
            }
        } finally {
            if(dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * When exactly one amount measure is selected and no reference measure is set, that measure is
     * copied into "measure". An existing reference measure is never overwritten.
     */
    private void changeMeasure() {
        DynamicObjectCollection value =
            (DynamicObjectCollection)this.getModel().getValue("mulbasedatafield");
        // Assumes the multi-select value is a non-null collection. A size of 0 or more than 1 only
        // refreshes the view.
        if (value.size() == 1) {
            Object measure = this.getModel().getValue("measure");
            if (!Objects.isNull(measure)) {
                return;
            }
            DynamicObject dynamicObject = value.get(0);
            this.getModel().setValue("measure", dynamicObject.getDynamicObject("fbasedataid"));
        }
        this.getView().updateView("measure");
    }

    /**
     * Clearing the filter description also clears the stored filter JSON. The write is wrapped in
     * beginInit and endInit and then refreshed explicitly.
     */
    private void changeAccount(String newValue) {
        if (newValue == null || newValue.isEmpty()) {
            this.getModel().beginInit();
            this.getModel().setValue("accountfilter_tag", null);
            this.getModel().endInit();
            this.getView().updateView("accountfilter_tag");
        }
    }

    /**
     * 改变接收设置
     */
    private void changeRate() {
        // Unticks both detail checkboxes, hides both containers and closes both child pages. Saved
        // entry rows stay until the next save rewrites them.
        this.getView().getModel().setValue("inputratiobox", Boolean.FALSE);
        this.getView().updateView("inputratiobox");
        this.getView().getModel().setValue("limitbox", Boolean.FALSE);
        this.getView().updateView("limitbox");
        this.getView().setVisible(Boolean.FALSE, "receivesubflex");
        this.getView().setVisible(Boolean.FALSE, "limitsubflex");
        closeChildPage("showPage");
        closeChildPage("showPageLimit");
    }

    /**
     * 改变分摊因子
     */
    private void changeShareFactor() {
        // A new factor invalidates the group dimensions, because their candidates come from the
        // factor, and invalidates the ratio detail. Both child pages are closed.
        this.getView().getModel().setValue("inputratiobox", Boolean.FALSE);
        this.getView().getModel().setValue("relatedgroupdim", null);
        this.getView().updateView("inputratiobox");
        closeChildPage("showPage");
        closeChildPage("showPageLimit");
    }

    /**
     * 改变记录分摊标识
     */
    private void changeAddShareFlag() {
        // Flag rows are deleted whichever way the flag changes.
        this.getModel().deleteEntryData("flagentryentity");
        this.getView().updateView("flagentryentity");
    }

    /**
     * 表头几个字段改变之后同时清空其他数据
     */
    private void deleteData() {
        // Everything below depends on the model: measures, factor, all three entries and both
        // detail pages. It is all cleared whenever the system or model changes.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        model.setValue("mulbasedatafield", null);
        model.setValue("sharefactor", null);
        model.setValue("measure", null);
        model.deleteEntryData("sendentryentity");
        model.deleteEntryData("receiveentryentity");
        model.deleteEntryData("flagentryentity");
        model.setValue("inputratiobox", Boolean.FALSE);
        view.updateView("inputratiobox");
        model.setValue("limitbox", Boolean.FALSE);
        view.updateView("limitbox");
        view.setVisible(Boolean.FALSE,"receivesubflex");
        view.setVisible(Boolean.FALSE,"limitsubflex");
        closeChildPage("showPage");
        closeChildPage("showPageLimit");
    }

    /**
     * Resets the form for a new receive rule. The toolbar is hidden for factor rules; for the
     * other listed types the factor is cleared and the toolbar shown. Group dimensions, receive
     * and flag rows and both detail pages are cleared, the special-value combos go back to their
     * enum defaults, and the receive condition combo items are rebuilt.
     */
    private void updateData(String newShareType) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        ShareTypeEnum shareTypeEnum = ShareTypeEnum.getShareTypeEnum(newShareType);
        switch (shareTypeEnum) {
            case SHARE_FACTOR:
                view.setVisible(Boolean.FALSE, "toolbarap");
                break;
            case SHARE_FIXED:
            case SHARE_SUBJECT:
            case SHARE_AVG:
            case SHARE_INDEX:
                model.setValue("sharefactor", null);
                view.setVisible(Boolean.TRUE, "toolbarap");
                break;
            default:
                break;
        }
        model.setValue("relatedgroupdim", null);// 关联分组维度
        model.deleteEntryData("receiveentryentity");
        model.deleteEntryData("flagentryentity");
        // Resetting these two combos also fires their change events, which rebuild the
        // special-value summary.
        model.setValue("negativesharefactortype", NegativeShareFactorTypeEnum.getDefaultValue().getType());
        model.setValue("zerosharefactortype", ZeroShareFactorTypeEnum.getDefaultValue().getType());

        model.setValue("inputratiobox", Boolean.FALSE);
        view.updateView("inputratiobox");
        model.setValue("limitbox", Boolean.FALSE);
        view.updateView("limitbox");
        view.setVisible(Boolean.FALSE,"receivesubflex");
        closeChildPage("showPage");
        closeChildPage("showPageLimit");
        // Runs last so that the combo items match the new rule type.
        this.setComboReceiveEdit(newShareType);

    }

    /**
     * Changing the limit type deletes saved ratio rows and closes the ratio page, but leaves the
     * limit page open.
     */
    private void updateLimitType() {
        getModel().deleteEntryData("savesubflexdata");
        closeChildPage("showPage");
    }

    /**
     * Unticking detail input removes the ratio page, its saved rows and its container. Ticking it
     * does nothing here.
     */
    private void updateInputRatio() {
        boolean checkboxfield = (boolean)getModel().getValue("inputratiobox");
        if (!checkboxfield) {
            closeChildPage("showPage");
            getModel().deleteEntryData("savesubflexdata");
            this.getView().setVisible(Boolean.FALSE,"receivesubflex");
        }
    }

    /**
     * Turns the selected factor's "share_factor_entry" rows into a JSON list of {shareKeyIds,
     * sharevalue} maps used as ratio-page detail. Returns null when no factor is set or it cannot
     * be loaded.
     */
    private String getShareFactorParam() {
        Object shareFactor = this.getModel().getValue("sharefactor");
        if (Objects.isNull(shareFactor)) {
            return null;
        }
        DynamicObject dynamicObject = (DynamicObject) shareFactor;
        Object pkValue = dynamicObject.getPkValue();
        String metaName = dynamicObject.getDataEntityType().getName();
        // Reloads the factor by id under its own entity name, because the reference on the rule
        // may not carry the entry rows.
        DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingleFromCache(
            metaName, new QFilter("id", "=", pkValue).toArray());
        if (Objects.isNull(dynamicObject1)) {
            return null;
        }
        DynamicObjectCollection dynamicObjectCollection =
            dynamicObject1.getDynamicObjectCollection("share_factor_entry");
        List<Map<String, Object>> params = new ArrayList<>(dynamicObjectCollection.size());
        for (DynamicObject dy : dynamicObjectCollection) {
            Map<String, Object> param = new HashMap<>();
            Object idKey = dy.get("value_pks_tag");
            Object value = dy.get("value");
            param.put("shareKeyIds", idKey);
            param.put("sharevalue", value);
            params.add(param);
        }
        return SerializationUtils.toJsonString(params);
    }

    /**
     * Returns the factor's "factortype" as text only under a factor rule with a loadable factor,
     * and null otherwise. openRuleView forwards it as "factortype".
     */
    private String getShareFactorType() {
        String ruleType = getModel().getValue("receiverule").toString();// 接收规则
        if (!ShareTypeEnum.SHARE_FACTOR.getType().equals(ruleType)) {
            return null;
        }
        Object shareFactor = this.getModel().getValue("sharefactor");
        if (Objects.isNull(shareFactor)) {
            return null;
        }
        DynamicObject dynamicObject = (DynamicObject) shareFactor;
        Object pkValue = dynamicObject.getPkValue();
        String metaName = dynamicObject.getDataEntityType().getName();
        DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingleFromCache(
                metaName, new QFilter("id", "=", pkValue).toArray());
        if (Objects.isNull(dynamicObject1)) {
            return null;
        }
        return dynamicObject1.get("factortype").toString();
    }

    /**
     * 设置接收下拉框
     */
    private void setComboReceiveEdit(String newShareType) {

        // Rebuilds the receive condition combo from the property's full item list, setting a
        // per-item flag by rule type. Factor and index rules flag IN and ALL, fixed and average
        // rules flag only IN, subject rules flag every item, and other types flag none. That flag
        // is what setItemVisible receives.
        ShareTypeEnum shareTypeEnum = ShareTypeEnum.getShareTypeEnum(newShareType);

        ComboEdit comboReceiveEdit = (ComboEdit)this.getControl("comboreceive");
        ComboProp comboReceiveProp = (ComboProp)comboReceiveEdit.getProperty();
        List<ValueMapItem> srcItemList = comboReceiveProp.getComboItems();

        List<ComboItem> itemList = new ArrayList<>(srcItemList.size());

        for (ValueMapItem valueMapItem : srcItemList) {
            LocaleString itemName = valueMapItem.getName();
            String itemValue = valueMapItem.getValue();
            boolean hidden = false;

            switch (shareTypeEnum) {
                case SHARE_FACTOR:
                case SHARE_INDEX:
                    // 分摊因子、按指标分摊：IN&全部
                    if (StringUtils.equals(FilterConditionEnum.IN.getCode(), itemValue)
                            || StringUtils.equals(FilterConditionEnum.ALL.getCode(), itemValue)) {
                        hidden = true;
                    }
                    break;
                case SHARE_FIXED:
                case SHARE_AVG:
                    if (StringUtils.equals(FilterConditionEnum.IN.getCode(), itemValue)) {
                        hidden = true;
                    }
                    break;
                case SHARE_SUBJECT:
                    hidden = true;
                    break;
                default:
                    break;
            }

            ComboItem item = new ComboItem();
            item.setValue(itemValue);
            item.setCaption(itemName);
            item.setItemVisible(hidden);
            itemList.add(item);
        }
        comboReceiveEdit.setComboItems(itemList);
    }

    /**
     * The flag tab's visibility follows the checkbox.
     */
    private void setAddShareFlag(boolean addShareFlag) {
        this.getView().setVisible(addShareFlag, "tabflag");
    }

    /**
     * Looks up the child page id cached under the given key and closes that view. sendFormAction
     * pushes the close to the client, and the cache key is dropped so later lookups find nothing.
     */
    private void closeChildPage(String pageId) {
        String childPageId = this.getPageCache().get(pageId);
        if (StringUtils.isNotBlank(childPageId)) {
            IFormView view = this.getView();
            IFormView childView = view.getView(childPageId);
            // If the cached id no longer resolves to a view, the cache key is kept and nothing is
            // closed.
            if (Objects.isNull(childView)) {
                return;
            }

            childView.close();
            view.sendFormAction(childView);
            this.getPageCache().remove(pageId);
        }
    }

    /**
     * Embeds "pa_sharerulelimitcomb" in "limitsubflex". Its columns come from the receive
     * dimension rows, and any saved limit rows are passed as detail JSON.
     */
    private void openLimitView(String valueStr) {
        FormShowParameter paramEdit = new FormShowParameter();// 创建视图
        paramEdit.setFormId("pa_sharerulelimitcomb");

        paramEdit.getOpenStyle().setTargetKey("limitsubflex"); // 设置位置
        paramEdit.getOpenStyle().setShowType(ShowType.InContainer); // 设置打开方式
        List<Map<String, Object>> params = this.setParameter();
        paramEdit.setCustomParam("params", SerializationUtils.toJsonString(params));
        paramEdit.setCustomParam("detailParams", valueStr);

        // 设置参数为只读视图
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The read-only flag is forwarded only when true, so the child page stays editable unless
        // the parent is read-only.
        Object enable = parameter.getCustomParam("showEnable");
        if (Objects.nonNull(enable) && (boolean)enable) { // 视图打开为不可编辑状态
            paramEdit.setCustomParam("showEnable", enable);
        }

        IPageCache pageCache = this.getView().getPageCache();
        // The page id is cached before showForm so that closeChildPage and
        // checkAndSaveSubLimitData can reach this instance.
        pageCache.put("showPageLimit", paramEdit.getPageId());
        this.getView().showForm(paramEdit);// 打开视图
    }

    /**
     * Embeds "pa_sharerulereceiveshow" in "receivesubflex". It receives the column list from
     * getAllParams, the rule type, the factor type, saved detail and, when limits are on, the
     * allowed limit keys.
     */
    private void openRuleView(String valueStr) {
        Object shareValue = getModel().getValue("receiverule");// 接收规则
        String shareFactorType = getShareFactorType();// 因子类型
        List<Map<String, Object>> params = this.getAllParams();
        FormShowParameter parameEdit = new FormShowParameter();// 创建视图
        parameEdit.setFormId("pa_sharerulereceiveshow");
        parameEdit.getOpenStyle().setTargetKey("receivesubflex"); // 设置位置
        parameEdit.getOpenStyle().setShowType(ShowType.InContainer); // 设置打开方式
        parameEdit.setCustomParam("params", SerializationUtils.toJsonString(params));
        parameEdit.setCustomParam("shareType", shareValue);
        parameEdit.setCustomParam("factortype", shareFactorType);
        parameEdit.setCustomParam("detailParams", valueStr);
        // Must run before showForm, because it adds custom parameters to the same show parameter.
        this.setLimitParams(parameEdit);

        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("showPage", parameEdit.getPageId());
        this.getView().showForm(parameEdit);// 打开视图
    }

    /**
     * When "limitbox" is on, passes the allowed key combinations and the limit type to the ratio
     * page. Keys come from saved limit rows, or from the live limit page when nothing is saved or
     * the first saved key is blank.
     */
    private void setLimitParams(FormShowParameter paramEdit) {
        boolean limit = (boolean)this.getModel().getValue("limitbox");
        if (!limit) {
            return;
        }
        DynamicObjectCollection entity = this.getModel().getEntryEntity("savesublimit");
        // Only the first saved row's "subdataidlimit" is tested, so a blank key there makes the
        // code read the live page even if later rows are filled.
        if (entity.isEmpty() || StringUtils.isBlank(entity.get(0).get("subdataidlimit").toString())) {
            List<String> receiveField = this.getReceiveField();
            if (receiveField.isEmpty()) {
                return;
            }
            IPageCache pageCache = this.getView().getPageCache();
            String showPage = pageCache.get("showPageLimit");
            IFormView view = this.getView().getView(showPage);
            if (Objects.isNull(view)) {
                return;
            }
            IDataModel model = view.getModel();
            boolean dataLoaded = model.isDataLoaded();
            if (!dataLoaded) {
                return;
            }
            DynamicObjectCollection dynamicObjects = model.getEntryEntity("entryentitylimit");
            if (Objects.isNull(dynamicObjects) || dynamicObjects.isEmpty()) {
                return;
            }
            List<String> keyValue = new ArrayList<>();
            for (DynamicObject dynamicObject : dynamicObjects) {
                StringBuilder stringBuilder = new StringBuilder();
                for(int i = 0; i < receiveField.size(); i++) {
                    // Column keys come from getReceiveField, for example "org_0". Blank cells are
                    // skipped, references add their id, plain values add their text, and each
                    // addition is prefixed with a comma.
                    Object obj = dynamicObject.get(receiveField.get(i));
                    if (Objects.isNull(obj) || StringUtils.isBlank(obj.toString())) {
                        continue;
                    }
                    if (obj instanceof DynamicObject) {
                        DynamicObject dynamic = (DynamicObject)obj;
                        Object id = dynamic.get("id");
                        stringBuilder.append(',').append(id);
                    } else {
                        stringBuilder.append(',').append(obj);
                    }
                }
                // The leading comma is removed, so a row with ids 10 and 20 becomes "10,20". Rows
                // with no values are dropped.
                if (StringUtils.isNotBlank(stringBuilder)) {
                    keyValue.add(stringBuilder.substring(1));
                }
            }
            if (keyValue.isEmpty()) {
                return;
            }
            paramEdit.setCustomParam("limitParams", SerializationUtils.toJsonString(keyValue));
            paramEdit.setCustomParam("limittype", this.getModel().getValue("limittype"));
            return;
        }
        // 已保存的上限数据
        List<String> idsStr = new ArrayList<>();
        // Saved keys are forwarded as stored, one string per limit row.
        for (DynamicObject dy : entity) {
            Object subdataidlimit = dy.get("subdataidlimit");
            idsStr.add(subdataidlimit.toString());
        }
        if (idsStr.isEmpty()) {
            return;
        }
        paramEdit.setCustomParam("limitParams", SerializationUtils.toJsonString(idsStr));
        paramEdit.setCustomParam("limittype", this.getModel().getValue("limittype"));
    }

    /**
     * Returns a "number_index" column key for each receive row that has both a dimension and a
     * non-blank value. The index counts only the rows kept. For example, rows A(filled), B(value
     * blank), C(filled) give "A_0" and "C_1", using each dimension's number.
     */
    private List<String> getReceiveField() {
        // 获取有多少维度
        List<String> params = new ArrayList<>(16);
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity =
            model.getEntryEntity("receiveentryentity");
        if (Objects.isNull(entryEntity) || entryEntity.isEmpty()) {
            return params;
        }
        int i = 0;
        for (DynamicObject dynamicObject : entryEntity) {
            Object receivedimension = dynamicObject.get("receivedimension");
            Object dimValue = dynamicObject.get("receivedimvalue");
            if (Objects.isNull(receivedimension) || Objects.isNull(dimValue)
                || StringUtils.isBlank(dimValue.toString())) {
                continue;
            }
            DynamicObject base = (DynamicObject)receivedimension;
            Object dimensionsource_number = base.get("number");
            params.add(dimensionsource_number.toString() + "_" + i);
            i++;
        }

        return params;
    }

    /**
     * Turns each usable receive row into a column descriptor: key, localized name, lowercase
     * number, value text and ids, type, the value list for paging, raw text and condition. Child
     * pages build their columns from these maps in this order.
     */
    private List<Map<String, Object>> setParameter() {
        List<Map<String, Object>> params = new ArrayList<>();
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity =
            model.getEntryEntity("receiveentryentity");
        if (Objects.isNull(entryEntity) || entryEntity.isEmpty()) {
            return params;
        }
        for (DynamicObject dynamicObject : entryEntity) {
            Map<String, Object> param = new HashMap<>();
            Object receivedimension = dynamicObject.get("receivedimension_id");

            DimensionTypeEnum receiveDimType = DimensionTypeEnum.getEnum(dynamicObject.getString("receivedimtype"));
            Object receiveMateName = dynamicObject.get("receivematename");

            String receiveCondition = dynamicObject.getString("comboreceive");
            FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(receiveCondition);
            String receivedimvalue = "";
            String receivedimid = "";
            String text = dynamicObject.getString("receivedimensiontext_tag");
            List<String> receiveDimensionValue;

            // The text tag takes precedence. For the OTHER type it is newline-separated free
            // values. Otherwise it is JSON mapping ids to names; for example {"101":"A","102":"B"}
            // gives ids "101,102" and names "A,B", with keySet and values iterated in matching
            // order.
            if (StringUtils.isNotBlank(text)) {
                if (DimensionTypeEnum.OTHER == receiveDimType) {
                    receivedimvalue = text;
                    receiveDimensionValue = Arrays.asList(text.split("\n"));
                } else {
                    HashMap<String, String> map = JSON.parseObject(text, new TypeReference<HashMap<String, String>>(){});
                    receivedimvalue = String.join(",", map.values());
                    receivedimid = String.join(",", map.keySet());
                    receiveDimensionValue = new ArrayList<>(map.keySet());
                }
            } else {
                // Without a text tag, the plain value and id fields are used, split on commas.
                // OTHER types page by value, the rest by id.
                receivedimvalue = dynamicObject.getString("receivedimvalue");// 接收维度值
                receivedimid = dynamicObject.getString("receivedimid");// 接收维度id
                receiveDimensionValue = DimensionTypeEnum.OTHER == receiveDimType
                        ? Arrays.asList(receivedimvalue.split(","))
                        : Arrays.asList(receivedimid.split(","));
            }

            // Rows without a dimension, or with the IN condition and no value, produce no column,
            // which shifts the positions of later columns.
            if (StringUtils.isBlank(receivedimension) || ( conditionEnum == FilterConditionEnum.IN && StringUtils.isBlank(receivedimvalue))) {
                continue;
            }
            // The name and number come from the loaded dimension rather than from the row's
            // reference.
            DynamicObject base = PADimensionHelper.loadDimension(receivedimension);
            Object dimensionSourceName = base.get("name");
            Object dimensionSourceNumber = base.get("number");

            OrmLocaleValue ormLocaleValue = (OrmLocaleValue)dimensionSourceName;
            param.put("columnKey", receiveMateName);
            param.put("columnName", ormLocaleValue.getLocaleValue());
            // Lowercased because column keys such as "<number>_<index>" are built from this value
            // by the code that reads the child page rows.
            param.put("columnNumber", dimensionSourceNumber.toString().toLowerCase());
            param.put("receivedimvalue", receivedimvalue);// 维度值
            param.put("receivedimid", receivedimid);// 接收维度id
            param.put("receivedimtype", dynamicObject.getString("receivedimtype"));
            param.put("receivematename", receiveMateName);//维度表字段
            param.put("receiveDimensionValue", SerializationUtils.toJsonString(receiveDimensionValue));//接收维度值分页锁定数据
            param.put("receivedimensiontext_tag", text);//接收维度文本
            param.put("comboreceive", receiveCondition);// 接收条件

            params.add(param);
        }

        return params;
    }

    /**
     * Adds the trailing input columns for the rule type. Factor rules get "sharevalue" and
     * "sharerate" (when a factor is set), fixed rules get "sharerate", and other types get none.
     * All of them use the "decimal" type, so getSubValue reads them as text.
     */
    private List<Map<String, Object>> setPublic() {
        String ruleType = getModel().getValue("receiverule").toString();// 接收规则
        ShareTypeEnum shareTypeEnum = ShareTypeEnum.getShareTypeEnum(ruleType);
        List<Map<String, Object>> paramsList = new ArrayList<>();
        switch (shareTypeEnum) {
            case SHARE_FACTOR: {
                this.shareFactorPub(paramsList);
                break;
            }
            case SHARE_FIXED: {
                Map<String, Object> paramPublic2 = new HashMap<>();
                paramPublic2.put("columnName",
                        ResManager.loadKDString("分摊比例(%)", "PAShareRuleFormPlugin_5", "fi-pa-formplugin"));
                paramPublic2.put("columnNumber", "sharerate");
                paramPublic2.put("receivedimtype", "decimal");
                paramPublic2.put("receivematename", "decimal");
                paramsList.add(paramPublic2);
                break;
            }
            default:
                break;
        }
        return paramsList;
    }

    /**
     * Adds a leading "period" column only for a factor rule whose factor has the PERIOD factor
     * type. The column is prefilled with the ids and number of the period covering today.
     */
    private List<Map<String, Object>> shareFactorPubPeriod() {
        String ruleType = getModel().getValue("receiverule").toString();// 接收规则
        List<Map<String, Object>> list = new ArrayList<>();
        if (!StringUtils.equals(ShareTypeEnum.SHARE_FACTOR.getType(), ruleType)) {
            return list;
        }
        Object value = this.getModel().getValue("sharefactor");
        if (Objects.isNull(value)) {
            return list;
        }

        DynamicObject dynamicObject0 = (DynamicObject)value;
        Object pkValue = dynamicObject0.getPkValue();
        String metaName = dynamicObject0.getDataEntityType().getName(); // 分摊因子
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(
                metaName, new QFilter("id", "=", pkValue).toArray());
        // Unlike getShareFactorType, the reload result is used without a null check.
        Object factorType = dynamicObject.get("factortype"); // 因子类型
        // Compared with equals against the enum code, so the stored type must have the same Java
        // type as that code.
        if (Objects.isNull(factorType) || !factorType.equals(ShareFactorTypeEnum.PERIOD.getCode())) {// 不是期间类型则不显示
            return list;
        }
        Map<String, Object> paramPublic1 = new HashMap<>();
        paramPublic1.put("columnName",
                ResManager.loadKDString("期间", "PAShareRuleFormPlugin_6", "fi-pa-formplugin"));
        paramPublic1.put("columnNumber", "period");
        // Ids of every period matching today, comma-joined. The number comes from a single period
        // under the same filter.
        paramPublic1.put("receivedimid", getNowPeriodIds());
        paramPublic1.put("receivedimvalue", getNowPeriodNumber());
        paramPublic1.put("receivedimtype", DimensionTypeEnum.DATABASE.getTypeString());
        paramPublic1.put("receivematename", "bd_period");
        paramPublic1.put("columnKey", "bd_period");
        list.add(paramPublic1);
        return list;
    }

    /**
     * Returns the number of one period whose date range covers today, or the literal "period" when
     * none matches.
     */
    private String getNowPeriodNumber() {
        String numberStr = "period";
        QFilter qFilter = getQFilter2Select();
        DynamicObject dynamicObjectPeriod =
            BusinessDataServiceHelper.loadSingleFromCache("bd_period", new QFilter[] {qFilter});
        if (Objects.isNull(dynamicObjectPeriod)) {
            return numberStr;
        }
        return dynamicObjectPeriod.getString("number");
    }

    /**
     * Comma-joins the keys of all cached periods covering today, for example "11,12", or returns
     * "0" when none match.
     */
    private String getNowPeriodIds() {
        String pkStr = "0";
        QFilter qFilter = getQFilter2Select();
        Map<Object, DynamicObject> objectDynamicObjectMap =
            BusinessDataServiceHelper.loadFromCache("bd_period", new QFilter[] {qFilter});
        if (objectDynamicObjectMap.isEmpty()) {
            return pkStr;
        }
        StringBuilder stringBuilder = new StringBuilder();
        Set<Object> objects = objectDynamicObjectMap.keySet();
        for (Object pk : objects) {
            stringBuilder.append(',').append(pk);
        }
        if (StringUtils.isNotBlank(stringBuilder.toString())) {
            pkStr = stringBuilder.substring(1);
        }
        return pkStr;
    }

    /**
     * Builds begindate <= today < enddate. It then narrows the result with the type filter of the
     * model's dimension marked as the PERIOD necessity, when such a dimension exists and yields a
     * filter.
     */
    private QFilter getQFilter2Select() {
        LocalDate date = LocalDate.now();
        QFilter qFilter = new QFilter("begindate", "<=", date);
        qFilter.and("enddate", ">", date);
        Object dysObj = this.getModel().getDataEntity().get("analysismodel_id");
        DynamicObject dys = PAAnalysisModelHelper.loadAnalysisModel(dysObj);
        // Takes the first model dimension row whose "necessity_dim" is PERIOD; with none, a null
        // id is passed to the loader.
        Object dimensionId = dys.getDynamicObjectCollection("dimension_entry").stream()
                .filter(p -> DimensionNecessityEnum.PERIOD.getCode().equals(p.getString("necessity_dim")))
                .map(p -> p.getDynamicObject("dimension").getPkValue()).findFirst()
                .orElse(null);
        DynamicObject dynamicObject = PADimensionHelper.loadDimension(dimensionId);
        if (Objects.isNull(dynamicObject)) {
            return qFilter;
        }
        QFilter typeQFilter = PADimensionHelper.getDimensionTypeQFilter(dynamicObject);
        if (!Objects.isNull(typeQFilter)) {
            qFilter.and(typeQFilter);
        }
        return qFilter;
    }

    /**
     * 对因子分摊进行设置
     */
    private void shareFactorPub(List<Map<String, Object>> paramsList) {
        // Adds nothing without a chosen factor, so the ratio page then has no value or rate
        // columns.
        Object value = this.getModel().getValue("sharefactor");
        if (Objects.isNull(value)) {
            return;
        }
        Map<String, Object> paramPublic = new HashMap<>();
        paramPublic.put("columnName",
                ResManager.loadKDString("值", "PAShareRuleFormPlugin_7", "fi-pa-formplugin"));
        paramPublic.put("columnNumber", "sharevalue");
        paramPublic.put("receivedimtype", "decimal");
        paramPublic.put("receivematename", "decimal");
        paramsList.add(paramPublic);

        Map<String, Object> paramPublic2 = new HashMap<>();
        paramPublic2.put("columnName",
                ResManager.loadKDString("分摊比例(%)", "PAShareRuleFormPlugin_5", "fi-pa-formplugin"));
        paramPublic2.put("columnNumber", "sharerate");
        paramPublic2.put("receivedimtype", "decimal");
        paramPublic2.put("receivematename", "decimal");
        paramsList.add(paramPublic2);
    }

    /**
     * Requires each sender row to have a dimension and a condition. The dimension value is
     * required only when the condition code equals the type code of SHARE_FACTOR or SHARE_SUBJECT.
     * Before that, it reports to PARuleHelper.processCache whether the header-level sender fields
     * are all empty.
     */
    private boolean checkSendEntity() {
        IDataModel model = this.getModel();

        boolean flag = ObjectUtils.isEmpty(model.getValue("senddimension"))
                && ObjectUtils.isEmpty(model.getValue("combofield"))
                && StringUtils.isBlank(model.getValue("dimensionvalue"));
        PARuleHelper.processCache(this, flag);

        DynamicObjectCollection entryEntity =
            this.getModel().getEntryEntity("sendentryentity");

        for (DynamicObject dy : entryEntity) {
            Object dim = dy.get("senddimension");
            String condition = dy.getString("combofield");
            String dimValue = dy.getString("dimensionvalue");
            if (Objects.isNull(dim)) {
                this.addFormCache(ResManager.loadKDString("请先输入发送方维度。", "PAShareRuleFormPlugin_10", "fi-pa-formplugin"));
                return false;
            }
            if (Objects.isNull(condition) || StringUtils.isBlank(condition)) {
                this.addFormCache(ResManager.loadKDString("请先输入发送方条件。", "PAShareRuleFormPlugin_11", "fi-pa-formplugin"));
                return false;
            }
            // The condition code is compared with ShareTypeEnum codes as written.
            List<String> needDimValueLimitList = Arrays.asList(ShareTypeEnum.SHARE_FACTOR.getType(), ShareTypeEnum.SHARE_SUBJECT.getType());
            if (needDimValueLimitList.contains(condition)
                    && (Objects.isNull(dimValue) || StringUtils.isBlank(dimValue))) {
                this.addFormCache(ResManager.loadKDString("请先输入发送方维度值。", "PAShareRuleFormPlugin_12", "fi-pa-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * 检查关联维度分组，不能超过5个维度
     * @return
     */
    private boolean checkRelatedGroupDim() {
        // A null or empty selection passes; six or more selected dimensions fail the save.
        DynamicObjectCollection relatedGroupDims = (DynamicObjectCollection)this.getModel().getValue("relatedgroupdim");
        if (relatedGroupDims == null || relatedGroupDims.size() <= 5) {
            return true;
        }
        this.addFormCache(ResManager.loadKDString("关联分组维度数量不能超过5个。", "PAShareRuleFormPlugin_19", "fi-pa-formplugin"));
        return false;
    }

    /**
     * Throws when the model has no organization dimension number. Otherwise it requires a value on
     * IN rows that have a dimension, and sets "multiorgshare" to YES when any receive row uses the
     * organization dimension.
     */
    private boolean checkReceiveEntity() {
        long modelId = this.getModel().getDataEntity().getLong("analysismodel_id"); // 分析模型
        DynamicObject analysisModelDy = PAAnalysisModelHelper.loadAnalysisModelFromCache(modelId);
        String orgDimNum = PAAnalysisModelHelper.getOrgDimNum(analysisModelDy);
        if (StringUtils.isEmpty(orgDimNum)) {
            throw new KDBizException("orgDim is null");
        }

        // Reset to NO first, so that removing the org dimension from the receive rows clears an
        // earlier YES. The value is written even if a later row fails the check.
        this.getModel().setValue("multiorgshare", MultiOrgShareEnum.NO.getCode());
        DynamicObjectCollection entryEntity =
                this.getModel().getEntryEntity("receiveentryentity");
        for (DynamicObject dynamicObject : entryEntity) {
            Object dimValue = dynamicObject.get("receivedimvalue");
            Object dim = dynamicObject.get("receivedimension");
            String receiveCondition = dynamicObject.getString("comboreceive");
            FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(receiveCondition);
            if (FilterConditionEnum.IN == conditionEnum) {
                if (!Objects.isNull(dim) && StringUtils.isNotBlank(dim.toString())
                        && (Objects.isNull(dimValue) || StringUtils.isBlank(dimValue.toString()))) {
                    this.addFormCache(ResManager.loadKDString("请先输入接收方维度值。", "PAShareRuleFormPlugin_13",
                            "fi-pa-formplugin"));
                    return false;
                }
            }
            // Compared by dimension number against the model's organization dimension number.
            if (dim != null && orgDimNum.equals(((DynamicObject) dim).getString("number"))) {
                this.getModel().setValue("multiorgshare", MultiOrgShareEnum.YES.getCode());
            }
        }
        return true;
    }

    /**
     * 校验分摊因子是否选择
     * @param shareType 接收规则类型
     * @param args 表单事件
     * @return true=校验通过
     */
    private boolean checkShareFactor(String shareType, BeforeDoOperationEventArgs args) {
        // Only factor rules need a factor. This check also cancels the event itself, besides
        // returning false.
        if (ShareTypeEnum.SHARE_FACTOR.getType().equals(shareType)) {
            Object value = this.getModel().getValue("sharefactor");
            if (Objects.isNull(value)) {
                this.addFormCache(ResManager.loadKDString("请先选择分摊因子。", "PAShareRuleFormPlugin_9", "fi-pa-formplugin"));
                args.setCancel(true);
                return false;
            }
        }
        return true;
    }

    private boolean checkSubjects(String shareType) {
        // For subject rules, a reference measure, account filter text and limit type are all
        // required, and they are checked in that order.
        if (shareType.equals(ShareTypeEnum.SHARE_SUBJECT.getType())) {
            Object measure = this.getModel().getValue("measure");
            if (Objects.isNull(measure) || StringUtils.isBlank(measure.toString())) {
                this.addFormCache(ResManager.loadKDString("请先输入参考度量值。", "PAShareRuleFormPlugin_14",
                        "fi-pa-formplugin"));
                return false;
            }
            Object filterAccount = this.getModel().getValue("accfilterclick");
            if (Objects.isNull(filterAccount) || StringUtils.isBlank(filterAccount.toString())) {
                this.addFormCache(ResManager.loadKDString("请先输入科目过滤条件。", "PAShareRuleFormPlugin_15",
                        "fi-pa-formplugin"));
                return false;
            }
            Object limitType = this.getModel().getValue("limittype");
            if (Objects.isNull(limitType) || StringUtils.isBlank(limitType.toString())) {
                this.addFormCache(ResManager.loadKDString("请先选择限定方式。", "PAShareRuleFormPlugin_16",
                        "fi-pa-formplugin"));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验分摊指标是否选择
     * @param shareType 接收规则
     * @return true=校验通过
     */
    private boolean checkFasindex(String shareType) {
        // Only index rules need "fasindex". Its string form must be non-blank.
        if (shareType.equals(ShareTypeEnum.SHARE_INDEX.getType())) {
            DynamicObject dataEntity = getModel().getDataEntity();
            String value = dataEntity.getString("fasindex");
            if (StringUtils.isBlank(value)) {
                this.addFormCache(ResManager.loadKDString("请先输入指标。", "PAShareRuleFormPlugin_29",
                        "fi-pa-formplugin"));
                return false;
            }
        }
        return true;
    }

    private boolean checkFlagEntry() {
        // 是否添加分摊标识
        boolean addShareFlag = (boolean) this.getModel().getValue("addshareflag");
        if (addShareFlag) {
            DynamicObjectCollection flagEntryDyCol = this.getModel().getEntryEntity("flagentryentity");

            // 1、判空、判断数量
            // 少于1行
            if (flagEntryDyCol == null || flagEntryDyCol.isEmpty()) {
                this.addFormCache(ResManager.loadKDString("请至少输入一行“分摊标识设置”分录。", "PAShareRuleFormPlugin_21", "fi-pa-formplugin"));
                return false;
            }
            // 超过5行
            if (flagEntryDyCol.size() > 5) {
                this.addFormCache(ResManager.loadKDString("“分摊标识设置”分录应小于等于5行。", "PAShareRuleFormPlugin_22", "fi-pa-formplugin"));
                return false;
            }

            // 2、判断每一行内容
            for (int i = 0; i < flagEntryDyCol.size(); i++) {
                DynamicObject flagEntryDy = flagEntryDyCol.get(i);
                // Messages are 1-based, so the first row is reported as row 1.
                int rowIndex = i + 1;

                // 记录分摊标识的维度
                DynamicObject targetDy = flagEntryDy.getDynamicObject("f_targetdim");
                if (targetDy == null) {
                    this.addFormCache(String.format(ResManager.loadKDString("请输入分摊标识设置分录中第%s行的记录分摊标识维度。", "PAShareRuleFormPlugin_27", "fi-pa-formplugin"), rowIndex));
                    return false;
                }

                // 标识类型 = 常量，则“常量”不能为空
                String flagType = flagEntryDy.getString("f_flagtype");
                if(StringUtils.equals(AllocationFlagEnum.VALUE.getCode(), flagType)) {
                    String value = flagEntryDy.getString("f_value");
                    if (StringUtils.isEmpty(value)) {
                        this.addFormCache(String.format(ResManager.loadKDString("请输入分摊标识设置分录中第%s行的常量。", "PAShareRuleFormPlugin_25", "fi-pa-formplugin"),
                                rowIndex));
                        return false;
                    }
                }

                // 标识类型=发送方维度
                if (StringUtils.equals(AllocationFlagEnum.SENDER.getCode(), flagType)) {
                    DynamicObject sourceDy = flagEntryDy.getDynamicObject("f_sourcedim");
                    if (sourceDy == null) {
                        this.addFormCache(String.format(ResManager.loadKDString("请输入分摊标识设置分录中第%s行的发送方维度。", "PAShareRuleFormPlugin_26", "fi-pa-formplugin"),
                                rowIndex));
                        return false;
                    }
                }
            }

            // 3、不能存在重复的维度
            Set<Long> flagDimIdSet = flagEntryDyCol.stream().map(dy -> dy.getLong("f_targetdim_id"))
                    .collect(Collectors.toSet());
            // A smaller id set than row count means a repeated target, for example rows with
            // dimensions 5, 7 and 5 give {5, 7}, so 2 is not 3.
            if(flagDimIdSet.size() != flagEntryDyCol.size()) {
                this.addFormCache(ResManager.loadKDString("“记录分摊标识的维度”存在重复的维度，请重新选择。","PAShareRuleFormPlugin_23", "fi-pa-formplugin") );
                return false;
            }
            // 维度不能与接收方条件的维度重复
            DynamicObjectCollection receiveEntryDyCol = this.getModel().getEntryEntity("receiveentryentity");
            // Receive rows without a dimension contribute a 0 id to the set, which can match a
            // flag row only if a flag target id is also 0.
            Set<Long> receiveDimIdSet = receiveEntryDyCol.stream().map(dy -> dy.getLong("receivedimension_id")).collect(Collectors.toSet());
            for(Long receiveDimId : receiveDimIdSet) {
                if (flagDimIdSet.contains(receiveDimId)) {
                    this.addFormCache(ResManager.loadKDString("“记录分摊标识的维度”所选的维度与接收方条件中的维度重复，请重新选择。","PAShareRuleFormPlugin_24", "fi-pa-formplugin") );
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only for fixed rules, copies the ratio page's rows into "savesubflexdata" and cancels when
     * the rates do not total 100. A missing page or empty rows cancel with a message, while an
     * unloaded page silently skips the copy.
     */
    private void checkAndSaveSubData(String shareType, BeforeDoOperationEventArgs args) {
        if (!StringUtils.equals(ShareTypeEnum.SHARE_FIXED.getType(), shareType)) {
            return;
        }
        IPageCache pageCache = this.getView().getPageCache();
        String showPage = pageCache.get("showPage");
        IFormView view = this.getView().getView(showPage);
        if (Objects.isNull(view)) {
            this.addFormCache(ResManager.loadKDString("请先输入分摊比例。", "PAShareRuleFormPlugin_17", "fi-pa-formplugin"));
            args.setCancel(true);
            return;
        }
        IDataModel model = view.getModel();
        boolean dataLoaded = model.isDataLoaded();
        // An unloaded page returns without cancelling and without touching saved rows.
        if (!dataLoaded) {
            return;
        }
        DynamicObjectCollection dynamicObjects = model.getEntryEntity("entryentity");
        if (Objects.isNull(dynamicObjects) || dynamicObjects.isEmpty()) {
            this.addFormCache(ResManager.loadKDString("请先输入分摊比例。", "PAShareRuleFormPlugin_17", "fi-pa-formplugin"));
            args.setCancel(true);
            return;
        }
        // The same column list that openRuleView sent to the page, so the "<columnNumber>_<index>"
        // names match the page's row fields.
        List<Map<String, Object>> paramsAll = this.getAllParams();

        // Overwrites the cancel flag with the rate check result. The rows are still written into
        // the entry even when the save is cancelled.
        args.setCancel(this.checkSubRate(shareType, dynamicObjects, paramsAll));
        List<String> jsonList = this.getSubValue(dynamicObjects, paramsAll);
        if (jsonList.isEmpty()) {
            return;
        }

        // Complete rows only. Rows with any blank cell are dropped by getSubValue, so the count
        // can be less than the page rows.
        this.saveSubDataToEntry(jsonList, jsonList.size());
        this.getView().setVisible(Boolean.TRUE, "receivesubflex");
        this.getModel().setValue("inputratiobox", Boolean.TRUE);
    }

    /**
     * Column order is the period column (factor rules with a period factor), then the receive
     * dimension columns, then the value and rate columns. Each column's position becomes its index
     * suffix, so this order must stay the same wherever the list is built.
     */
    private List<Map<String, Object>> getAllParams() {
        List<Map<String, Object>> paramsAll = new ArrayList<>();
        List<Map<String, Object>> maps = this.shareFactorPubPeriod();

        if(!CollectionUtils.isEmpty(maps)) {
            paramsAll.addAll(maps);
        }

        List<Map<String, Object>> paramsList = this.setParameter();
        paramsAll.addAll(paramsList);
        paramsAll.addAll(this.setPublic());
        return paramsAll;
    }

    /**
     * Returns true, meaning cancel, when a fixed rule's rates do not total exactly 100. For
     * example, columns [org_0, sharerate_1] with rows of 60 and 40 give 100 and pass, while 60 and
     * 30 fail. Non-fixed rules always pass.
     */
    private boolean checkSubRate(String shareType, DynamicObjectCollection dynamicObjects,
        List<Map<String, Object>> paramsAll) {
        if (!ShareTypeEnum.SHARE_FIXED.getType().equals(shareType)) {
            return false;
        }
        BigDecimal total = new BigDecimal(0);
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);
            int j = 0;

            for (Map<String, Object> map : paramsAll) {
                Object columnNumber = map.get("columnNumber");
                // The suffix is the column's position in paramsAll, matching the names built in
                // getSubValue.
                String column = columnNumber.toString() + "_" + j;
                if (column.contains("sharerate")) {
                    Object rate = dynamicObject.get(column);
                    // A null rate cell causes an exception in add, which beforeDoOperation catches
                    // and turns into a cancelled save.
                    total = total.add((BigDecimal)(rate));
                }
                j++;
            }
        }
        // compareTo ignores scale, so 100.00 also counts as 100.
        if (total.compareTo(new BigDecimal("100")) == 0) {
            return false;
        }
        this.addFormCache(ResManager.loadKDString("分摊比例总和只能为100%。", "PAShareRuleFormPlugin_18", "fi-pa-formplugin"));
        return true;
    }

    /**
     * Replaces all "savesubflexdata" rows with count new rows. Each row gets its index as
     * "subdataid", the full JSON as "subvalue_tag" and the first ten characters of the JSON as
     * "subvalue". Writing between beginInit and endInit with setValueFast puts the values straight
     * onto the row objects.
     */
    private void saveSubDataToEntry(List<String> jsonList, int count) {
        IDataModel model = this.getModel();
        model.deleteEntryData("savesubflexdata");
        model.beginInit();
        model.batchCreateNewEntryRow("savesubflexdata", count);
        DynamicObjectCollection dynamicObjects =
            model.getEntryEntity("savesubflexdata");

        DynamicProperty subdataid =
            dynamicObjects.getDynamicObjectType().getProperty("subdataid");
        DynamicProperty subvalue =
            dynamicObjects.getDynamicObjectType().getProperty("subvalue_tag");
        DynamicProperty subvalue2 =
            dynamicObjects.getDynamicObjectType().getProperty("subvalue");
        for (int i = 0; i < count; i++) {
            DynamicObject entry = dynamicObjects.get(i);
            subdataid.setValueFast(entry, i);
            subvalue.setValueFast(entry, jsonList.get(i));
            // Each JSON string starts with the opening brace and the first column key, so this
            // prefix is only a short excerpt of the row.
            subvalue2.setValueFast(entry, jsonList.get(i).substring(0, 10));
        }
        model.endInit();
    }

    /**
     * Copies the live limit page's rows into "savesublimit", with a comma-joined key and a JSON
     * value for each row. It is called on every successful save, whatever the rule type.
     */
    private void checkAndSaveSubLimitData() {
        // Set to true before any check, so "limitbox" is ticked after every save that reaches this
        // point, even if no limit page exists.
        this.getModel().setValue("limitbox", Boolean.TRUE);
        IPageCache pageCache = this.getView().getPageCache();
        String showPage = pageCache.get("showPageLimit");
        IFormView view = this.getView().getView(showPage);
        if (Objects.isNull(view)) {
            return;
        }
        IDataModel model = view.getModel();
        boolean dataLoaded = model.isDataLoaded();
        if (!dataLoaded) {
            return;
        }
        DynamicObjectCollection dynamicObjects = model.getEntryEntity("entryentitylimit");
        if (Objects.isNull(dynamicObjects) || dynamicObjects.isEmpty()) {
            return;
        }
        // Limit columns use only the receive dimension descriptors, with no period or rate
        // columns, so their indexes differ from the ratio page's.
        List<Map<String, Object>> params = this.setParameter();
        List<String> jsonList = this.getSubValue(dynamicObjects, params);
        // Both lists skip the same incomplete rows, so their entries stay aligned by position.
        List<String> keyList = this.getSubValueStr(dynamicObjects, params);
        if (jsonList.isEmpty()) {
            return;
        }

        this.saveSubLimitDataToEntry(keyList, jsonList);
    }

    private void saveSubLimitDataToEntry(List<String> keyList, List<String> jsonList) {
        IDataModel model = this.getModel();
        // Clears savesublimit first, then refills it between beginInit and endInit.
        model.deleteEntryData("savesublimit");
        model.beginInit();
        model.batchCreateNewEntryRow("savesublimit", jsonList.size());
        DynamicObjectCollection dynamicObjects =
            model.getEntryEntity("savesublimit");

        DynamicProperty subdataid =
            dynamicObjects.getDynamicObjectType().getProperty("subdataidlimit");
        DynamicProperty subvalue =
            dynamicObjects.getDynamicObjectType().getProperty("subvaluelimit_tag");
        DynamicProperty subvalue2 =
            dynamicObjects.getDynamicObjectType().getProperty("subvaluelimit");
        for (int i = 0; i < jsonList.size(); i++) {
            DynamicObject entry = dynamicObjects.get(i);
            subdataid.setValueFast(entry, keyList.get(i));
            subvalue.setValueFast(entry, jsonList.get(i));
            // Stores the first ten characters of the JSON as a short value next to the full tag,
            // as for the ratio rows.
            subvalue2.setValueFast(entry, jsonList.get(i).substring(0, 10));
        }
        model.endInit();
    }

    /**
     * Builds one ordered JSON object per complete row, keyed by "<columnNumber>_<index>".
     * Text-like columns (type null, "3", "6" or "decimal") store the cell text; other columns
     * store the referenced object's id. For example {"org_0":101,"sharerate_1":"60"}.
     */
    private List<String> getSubValue(DynamicObjectCollection dynamicObjects,
        List<Map<String, Object>> paramsAll) {
        List<String> jsonList = new ArrayList<>();
        for (int i = 0; i < dynamicObjects.size(); i++) {
            Map<String, Object> jsonMap = new LinkedHashMap<>();
            DynamicObject dynamicObject = dynamicObjects.get(i);
            int j = 0;
            for (Map<String, Object> map : paramsAll) {
                Object columnNumber = map.get("columnNumber");
                Object mateType = map.get("receivedimtype");
                String column = columnNumber.toString() + "_" + j;
                if (Objects.isNull(mateType) || "3".equalsIgnoreCase(mateType.toString())
                    || "decimal".equalsIgnoreCase(mateType.toString()) || "6".equalsIgnoreCase(mateType.toString())) {
                    String string = dynamicObject.getString(column);
                    if (StringUtils.isBlank(string)) {
                        // One blank cell discards the whole row, so partially filled rows are
                        // never saved.
                        jsonMap = new LinkedHashMap<>();
                        break;
                    }
                    jsonMap.put(column, string);
                } else {
                    Object value = dynamicObject.get(column);
                    if (Objects.isNull(value)) {
                        jsonMap = new LinkedHashMap<>();
                        break;
                    }
                    // A non-text column cell is assumed to be a reference object with an "id"
                    // property.
                    Object id = ((DynamicObject)dynamicObject.get(column)).get("id");
                    jsonMap.put(column, id);
                }
                j++;
            }
            if (!jsonMap.isEmpty()) {
                jsonList.add(JSON.toJSONString(jsonMap));
            }
        }
        return jsonList;
    }

    /**
     * Same traversal and skipping rules as getSubValue, but it produces comma-joined values, for
     * example "101,60", used as "subdataidlimit" keys and in setLimitParams.
     */
    private List<String> getSubValueStr(DynamicObjectCollection dynamicObjects,
        List<Map<String, Object>> paramsAll) {
        List<String> jsonList = new ArrayList<>();
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);
            int j = 0;
            StringBuilder stringBuilder = new StringBuilder();
            for (Map<String, Object> map : paramsAll) {
                Object mateType = map.get("receivedimtype");
                Object columnNumber = map.get("columnNumber");
                String column = columnNumber.toString() + "_" + j;
                if (Objects.isNull(mateType) || "3".equalsIgnoreCase(mateType.toString())
                        || "6".equalsIgnoreCase(mateType.toString())
                        || "decimal".equalsIgnoreCase(mateType.toString())) {
                    String string = dynamicObject.getString(column);
                    if (StringUtils.isBlank(string)) {
                        // Clearing the builder marks an incomplete row, which the blank test below
                        // then drops.
                        stringBuilder.setLength(0);
                        break;
                    }
                    stringBuilder.append(',').append(string);
                } else {
                    Object value = dynamicObject.get(column);
                    if (Objects.isNull(value)) {
                        stringBuilder.setLength(0);
                        break;
                    }
                    Object id = ((DynamicObject)dynamicObject.get(column)).get("id");
                    stringBuilder.append(',').append(id);
                }
                j++;
            }
            if (StringUtils.isNotBlank(stringBuilder)) {
                jsonList.add(stringBuilder.substring(1));
            }
        }
        return jsonList;
    }

    /**
     * Keeps one message under "shareRuleErrorKey". Each call replaces the previous one, so only
     * the last failure in a save is kept.
     */
    private void addFormCache(String errorMess) {
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.remove("shareRuleErrorKey");
        pageCache.put("shareRuleErrorKey", errorMess);
    }

    /**
     * Called at the start of each save so a message from a previous attempt is not kept.
     */
    private void delFormCache() {
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.remove("shareRuleErrorKey");
    }

    /**
     * 根据配置项，设置字段的必填性和可见性
     */
    private void setSendRateVisible() {
        // When multi send-rate is enabled, "sendratetype" is required, and it decides whether the
        // fixed "sendrate" or the index "fasindexsendrate" is shown and required. When disabled,
        // only "sendrate" is used and the type and index fields are hidden. Fields are only hidden
        // here, never shown.
        boolean mulSendRate = SystemParamHelper.getMulSendRate();
        List<String> hiddenFieldList = new ArrayList<>(5);
        if (mulSendRate) {
            String sendRateType = (String) getModel().getValue("sendratetype");
            // 启用后发送比例类型必填
            this.setMustInput("sendratetype", true);
            // Any type other than FIXED, including an unset type, is treated as the index case.
            SendRateTypeEnum typEnum = SendRateTypeEnum.getSendRateTypeEnum(sendRateType);
            if (SendRateTypeEnum.FIXED == typEnum) {
                hiddenFieldList.add("fasindexsendrate");
                this.setMustInput("sendrate", true);
            } else {
                hiddenFieldList.add("sendrate");
                this.setMustInput("fasindexsendrate", true);
            }
        } else {
            hiddenFieldList.add("sendratetype");
            hiddenFieldList.add("fasindexsendrate");
            this.setMustInput("sendrate", true);
        }
        this.getView().setVisible(false, hiddenFieldList.toArray(new String[0]));
    }

    /**
     * FIXED shows the fixed rate, clears the index and resets the rate to 100; any other type
     * swaps visibility and requirement, keeping the old rate value.
     */
    private void changeSendRateType(String newType) {
        SendRateTypeEnum typEnum = SendRateTypeEnum.getSendRateTypeEnum(newType);
        if (typEnum == SendRateTypeEnum.FIXED) {
            this.getView().setVisible(true, "sendrate");
            this.getView().setVisible(false, "fasindexsendrate");
            this.getModel().setValue("fasindexsendrate", null);
            this.getModel().setValue("sendrate", new BigDecimal(100));
            this.setMustInput("sendrate", true);
            this.setMustInput("fasindexsendrate", false);
        } else {
            this.getView().setVisible(false, "sendrate");
            this.getView().setVisible(true, "fasindexsendrate");
            this.setMustInput("sendrate", false);
            this.setMustInput("fasindexsendrate", true);
        }
    }

    /**
     * Assumes each key names a FieldEdit control; other control types fail the cast.
     */
    private void setMustInput(String key, boolean mustInput) {
        FieldEdit fe = (FieldEdit) this.getControl(key);
        fe.setMustInput(mustInput);
    }

    /**
     * 检查比例/指标设置，当选择按指标时，指标必录
     * @return
     */
    private boolean checkSendRateType() {
        // Under the FASINDEX send-rate type a send-rate index is required; every other type,
        // including unset, passes.
        IDataModel dataModel = this.getModel();
        String sendRateType = (String) dataModel.getValue("sendratetype");
        SendRateTypeEnum typEnum = SendRateTypeEnum.getSendRateTypeEnum(sendRateType);
        if (typEnum == SendRateTypeEnum.FASINDEX) {
            Object fasindex = dataModel.getValue("fasindexsendrate");
            if (fasindex == null) {
                this.addFormCache(ResManager.loadKDString("请先输入发送比例计算指标。", "PAShareRuleFormPlugin_28", "fi-pa-formplugin"));
                return false;
            }
        }
        return true;
    }

}
