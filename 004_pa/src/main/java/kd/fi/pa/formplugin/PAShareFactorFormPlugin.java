/*
 * Form plugin behind the share-factor bill pa_sharefactor and the period share-factor bill
 * pa_sharefactor_period. It keeps a header (analysis system, analysis model, factor type,
 * dimensions, unit) in step with a child page, pa_sharefactorshow, that is embedded in the
 * show_factor_entry container and is where factor rows are edited. afterBindData opens the child
 * page and stores its page id under factorChildPage in the page cache, and later readers find the
 * child view through that cached id. Header changes go through propertyChanged and then
 * confirmChange, which either asks the user with a YesNo confirm (finished in confirmCallBack,
 * which applies the cascade or restores the old value) or applies the change at once. On save, or
 * on submit for the period bill, the child rows are validated and then copied into
 * share_factor_entry, each with a JSON dimension payload and a comma-joined combination key. F7
 * filters limit the model and dimension pickers to the chosen system and model.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SubmitAndNew;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.bservice.dynamic.ModelBusinessDynamic;
import kd.fi.pa.common.ViewHelper;
import kd.fi.pa.conf.JoinTableQueryFuncDefinePlugin;
import kd.fi.pa.dto.ShareFactorDimensionDTO;
import kd.fi.pa.dto.TagTextFiledData;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.ShareFactorTypeEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.helper.PARuleHelper;
import kd.fi.pa.shareFactor.ShareFactorConvertor;
import kd.fi.pa.utils.PAUtil;

public class PAShareFactorFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(PAShareFactorFormPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // Registering jointablequeryfunc as a custom control makes the framework ask onGetControl
        // for that key, where the plugin supplies its own LargeTextEdit.
        this.getView().addCustomControls(new String[] { "jointablequeryfunc" });
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        if ("jointablequeryfunc".equals(key)) {
            // Anonymous LargeTextEdit whose detailClick callback opens the join-table query
            // function dialog instead of the default large-text behaviour.
            LargeTextEdit control = new LargeTextEdit() {
                public void detailClick(Map<String, Object> args) {
                    showJoinTableQueryFunc();
                }
            };

            // The control is built by hand, so it needs the same key, model and view that a
            // framework-built control would have before it is handed back through the event.
            control.setKey("jointablequeryfunc");
            control.setModel(this.getModel());
            control.setView(this.getView());
            e.setControl(control);
        }
    }

    /**
     * Packs the current field data together with the model id, factor type and dimension ids into
     * a TagTextFiledData and opens the JoinTableQueryFuncDefinePlugin dialog. A result returned
     * under actionid_set_value_by_dialog is written back by closedCallBack.
     */
    private void showJoinTableQueryFunc() {
        TagTextFiledData data = new TagTextFiledData("jointablequeryfunc", "jointablequeryfunc_tag");
        data.pickValue(this.getModel());
        DynamicObjectCollection collection = (DynamicObjectCollection) this.getModel().getValue("dimension");
        // With no dimensions chosen, the dialog would receive an empty dimension list, so the user
        // is asked to pick dimensions first and nothing opens.
        if (collection.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“维度”。", "PAShareFactorFormPlugin_12", "fi-pa-formplugin"));
            return;
        }
        // Each dimension row's fbasedataid is the referenced dimension record, and only its id is
        // passed on. The period case below inserts into this list.
        List<Long> collect = collection.stream().map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
        Object factortype = this.getModel().getValue("factortype");
        data.getParams().put("factortype", factortype);
        // Factor type code 0 is the type that isRequiredFieldsMissing and childDataWriteToEntry
        // treat as the period type. For it, the model's period dimension id goes first in the list
        // and is also sent separately as periodDimensionId. For example, dimensions [11, 12] with
        // period dimension 5 become [5, 11, 12].
        if (Objects.equals(factortype, "0")) {
            Object modelPkvalue = this.getModel().getValue("analysis_model_id");
            ModelBusinessDynamic model = ModelBusinessDynamic.create(modelPkvalue);
            collect.add(0, model.getPeriodField().getLong("id"));
            data.getParams().put("periodDimensionId", model.getPeriodField().getLong("id"));
        }
        Object modelPkvalue = this.getModel().getValue("analysis_model_id");
        data.getParams().put("model", modelPkvalue);
        data.getParams().put("dimension", collect);
        JoinTableQueryFuncDefinePlugin.openBy(this, data);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Only the join-table dialog's action id is handled. The cast result can still be null, so
        // it is checked before the model is filled.
        if ("actionid_set_value_by_dialog".equals(actionId) && event.getReturnData() != null) {
            TagTextFiledData data = PAUtil.cast(event.getReturnData());
            if (data != null) {
                data.fillValue(this.getModel());
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Toolbar tbmain clicks reach itemClick. Both F7 fields report to beforeF7Select, which
        // filters by system and model. The shareperiodentry grid may be absent from the layout
        // (hence the null check); when present, its hyperlink clicks go to hyperLinkClick.
        this.addItemClickListeners(new String[] { "tbmain" });
        MulBasedataEdit dimensionEdit = (MulBasedataEdit) getControl("dimension");
        dimensionEdit.addBeforeF7SelectListener(this);
        final BasedataEdit analysisModelEdit = (BasedataEdit) getControl("analysis_model");
        analysisModelEdit.addBeforeF7SelectListener(this);
        EntryGrid entryEntity = this.getControl("shareperiodentry");
        if (entryEntity != null) {
            entryEntity.addHyperClickListener(this);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getOperationKey();
        // setsharefactor_period hands the whole view to ShareFactorConvertor to generate a period
        // share-factor bill from this factor.
        if (operationKey.equals("setsharefactor_period")) {
            ShareFactorConvertor.generateShareFactorBill(this.getView());
        }

    }

    /**
     * 根据基础资料被引用状态，设置字段的可用性
     *
     * @param id
     */
    private void fieldEnableSettingByRef(Long id) {
        IFormView view = this.getView();
        // Reference locking applies only to the plain share-factor entity. The period bill uses
        // this plugin too but skips this step.
        if (!"pa_sharefactor".equals(view.getEntityId())) {
            return;
        }
        // 获取基础资料引用情况
        List<BaseDataRefenceKey> allRefs = BaseDataRefrenceHelper.getAllRefs("pa_sharefactor", id);
        // With no references at all, every field keeps the enable state given by the layout.
        if (allRefs != null && !allRefs.isEmpty()) {
            boolean refByPeriodShareFactor = false;
            boolean refByBizRule = false;
            // Each reference is classified by the entity that holds it. Several references from
            // the same entity just set the same flag again.
            for (BaseDataRefenceKey ref : allRefs) {
                String refEntityKey = ref.getRefEntityKey();
                if (refEntityKey.equals("pa_sharerulenew")) {
                    refByBizRule = true;
                }
                if (refEntityKey.equals("pa_sharefactor_period")) {
                    refByPeriodShareFactor = true;
                }
            }
            //仅被分期分摊因子单据引用后禁用的字段
            if (refByPeriodShareFactor && !refByBizRule) {
                // A factor used only by period bills keeps its identity and structure fields
                // locked but can still be renamed or described.
                view.setEnable(false, "analysis_system", "analysis_model", "number", "factortype", "dimension", "unitfield");
                view.setEnable(true, "name", "describe");
            } else if (refByBizRule) {//被业务规则引用
                // A business-rule reference wins over any period reference and also locks name and
                // describe, so nothing on the header stays editable.
                view.setEnable(false, "analysis_system", "analysis_model", "number", "factortype", "dimension", "unitfield", "name", "describe");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // A null or zero id means a new, unsaved record. Its header defaults come from the
        // opener's custom params analysis_system and analysis_model, and it gets no reference
        // locking. Existing records get reference-based locking instead.
        Long id = (Long) model.getValue("id");
        if (id == null || id == 0L) {
            FormShowParameter fsp = view.getFormShowParameter();
            Long analysisSystem = (Long) fsp.getCustomParam("analysis_system");
            if (analysisSystem != null) {
                model.setValue("analysis_system", analysisSystem);
            }
            Long analysisModel = (Long) fsp.getCustomParam("analysis_model");
            if (analysisModel != null) {
                model.setValue("analysis_model", analysisModel);
            }
        } else {
            fieldEnableSettingByRef(id);
        }
        // share_factor_entry holds the stored rows and is hidden. The rows are shown and edited in
        // the child page that initChildPage opens next.
        view.setVisible(Boolean.FALSE, "share_factor_entry");
        // 初始化子界面
        initChildPage(Boolean.FALSE.toString());
        // 新旧分摊因子控制
        oldNewPeriodFactorVisibleControl();
    }

    /**
     * 兼容分摊因子（旧，maintain 组件）和分期分摊因子（新，shareperiodinfo 组件）的可见性，仅用于 pa_sharefactor。
     * <p>
     * 因子类型为分期且 share_factor_entry 分录有数据时显示 maintain，否则显示 shareperiodinfo；
     * 其它因子类型显示 maintain。
     * </p>
     */
    private void oldNewPeriodFactorVisibleControl() {
        final IFormView view = this.getView();
        if (!"pa_sharefactor".equals(view.getEntityId())) {
            return;
        }
        final IDataModel model = this.getModel();
        String factortype = (String) model.getValue("factortype");
        // For example, a period-type factor with 3 stored rows in share_factor_entry shows
        // maintain, while a period-type factor with none shows shareperiodinfo.
        if (ShareFactorTypeEnum.PERIOD.getCode().equals(factortype)) {
            DynamicObjectCollection share_factor_entry = model.getEntryEntity("share_factor_entry");
            if (share_factor_entry != null && (!share_factor_entry.isEmpty())) {
                view.setVisible(true, "maintain");
                view.setVisible(false, "shareperiodinfo");
            } else {
                view.setVisible(false, "maintain");
                view.setVisible(true, "shareperiodinfo");
            }
        } else {
            view.setVisible(true, "maintain");
            view.setVisible(false, "shareperiodinfo");
        }
    }

    /**
     * 初始化子界面pa_sharefactorshow，维护界面将维护字段（维度，期间）展示。
     *
     * @param isPropertyChange 第一次初始化子界面，或因子类型变更、维度变更重新初始化子界面的标识。
     */
    private void initChildPage(String isPropertyChange) {
        // 先关闭可能存在的子界面
        this.closeChildPage();
        // Each call builds a new show parameter with its own page id. The cached factorChildPage
        // entry is therefore overwritten, so later lookups reach the newest child rather than the
        // one just closed.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("pa_sharefactorshow");
        fsp.getOpenStyle().setTargetKey("show_factor_entry");
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.setCustomParam("factorChildPropertyChange", isPropertyChange);
        // 缓存子界面pageId，后续通过getView(pageId)查找子view
        this.getPageCache().put("factorChildPage", fsp.getPageId());
        this.getView().showForm(fsp);
    }

    private void closeChildPage() {
        // Nothing is closed when no child id is cached yet (first load) or the cached view no
        // longer exists.
        String childPageId = this.getPageCache().get("factorChildPage");
        if (StringUtils.isNotEmpty(childPageId)) {
            IFormView view = this.getView();
            IFormView childView = view.getView(childPageId);
            if (childView != null) {
                childView.close();
                // After close, sendFormAction forwards the child view's pending actions through
                // this view.
                this.getView().sendFormAction(childView);
            }
        }
    }

    /**
     * 监听字段的变化，弹框确认
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read. Each watched field's old value is turned
        // into a string so it can travel as the confirm box's custom value and be restored in
        // confirmCallBack if the user answers No.
        try {
            String key = e.getProperty().getName();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            switch (key) {
                case "analysis_system":
                case "analysis_model":
                case "sharefactor":
                    // Base-data fields are snapshotted as {key: id} by oldValueSnatShot, for
                    // example {"analysis_model":1001}. A first-time set with no old value sends an
                    // empty string instead.
                    if (oldValue != null) {
                        confirmChange(key, oldValueSnatShot(key, oldValue));
                    } else {
                        confirmChange(key, "");
                    }
                    break;
                case "factortype":
                    // The factor type is a plain code, so its string form is enough to restore it.
                    // Setting it for the first time (old value null) calls confirmChange not at
                    // all, so the child page is not reloaded.
                    if (oldValue != null) {
                        confirmChange(key, oldValue.toString());
                    }
                    break;
                case "dimension":
                    if (oldValue != null) {
                        DynamicObjectCollection doc = (DynamicObjectCollection) oldValue;
                        Set<Long> dimensionIdSet = new HashSet<>(doc.size());
                        // 索引位置为1的是基础资料维度对象
                        doc.forEach(obj -> dimensionIdSet.add((Long) ((DynamicObject) obj.get(1)).get("id")));
                        // The old dimension ids go out as a JSON array, for example [11,12]. On
                        // No, confirmCallBack parses this back as Long[].
                        confirmChange(key, JSON.toJSONString(dimensionIdSet));
                    }
                    break;
                default:
                    // Other fields need neither a confirmation nor a child reload.
                    return;
            }
        } catch (Exception ex) {
            // Any failure while handling the change is shown to the user as a tip instead of being
            // thrown on.
            ViewHelper.showTip(this.getView(), ex);
        }
    }

    /**
     * Builds a one-entry JSON object that maps the field key to the old record's id. For example,
     * key analysis_system with id 7 gives {"analysis_system":7}. A value that is not a
     * DynamicObject gives {}, which restores nothing on No. Being protected, it can be overridden,
     * and confirmCallBack sets every key of the returned object back on the model.
     */
    protected String oldValueSnatShot(String key, Object oldValue) {
        JSONObject jsonObject = new JSONObject();
        if (oldValue instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) oldValue;
            Long id = obj.getLong("id");
            jsonObject.put(key, id);
        }
        return jsonObject.toJSONString();
    }

    /**
     * 控制特定字段的弹框确认，以及不需要弹框确认的控制
     *
     * @param key      字段的key=属性名
     * @param oldValue 旧值
     */
    private void confirmChange(String key, String oldValue) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // A confirmation is asked for only when the change would throw away data that depends on
        // the field.
        boolean needShowConfirm = false;
        Long analysisModelId = (Long) model.getValue("analysis_model_id");
        switch (key) {
            case "analysis_system":
                DynamicObjectCollection dimensionCol = (DynamicObjectCollection) model.getValue("dimension");
                // Changing the system asks when a model, any dimension or any child row already
                // exists. A form with only the system filled in switches silently.
                if ((analysisModelId != null && analysisModelId > 0L) || (dimensionCol != null && !dimensionCol.isEmpty()) || this.getChildEntryRowCount() > 0) {
                    needShowConfirm = true;
                }
                break;
            case "analysis_model":
                dimensionCol = (DynamicObjectCollection) model.getValue("dimension");
                // A model change threatens only dimensions and child rows, so an already chosen
                // system does not count here.
                if ((dimensionCol != null && !dimensionCol.isEmpty()) || this.getChildEntryRowCount() > 0) {
                    needShowConfirm = true;
                }
                break;
            case "sharefactor":
            case "factortype":
            case "dimension":
                // Share factor, factor type and dimension changes ask only when child rows exist.
                if (this.getChildEntryRowCount() > 0) {
                    needShowConfirm = true;
                }
                final IDataEntityProperty property = this.getModel().getProperty("jointablequeryfunc");
                // A dimension change also asks when this form has the jointablequeryfunc property
                // and it holds text, because that text is built for the previous dimension list.
                if (Objects.equals(key, "dimension") && property != null && kd.bos.dataentity.utils.StringUtils.isNotBlank(this.getModel().getValue("jointablequeryfunc"))) {
                    needShowConfirm = true;
                }
                break;
            default:
                break;
        }
        if (needShowConfirm) {
            String msg = ResManager.loadKDString("更改字段将重新填写关联信息，是否确认？", "PAShareFactorFormPlugin_0", "fi-pa-formplugin");
            // 分期分摊因子的话，更改不同的msg
            if ("pa_sharefactor_period".equals(view.getEntityId())) {
                if ("analysis_system".equals(key)) {
                    msg = ResManager.loadKDString("切换体系后，系统将清空所有配置信息，请确认是否继续。", "PAShareFactorFormPlugin_10", "fi-pa-formplugin");
                }
                if ("analysis_model".equals(key)) {
                    msg = ResManager.loadKDString("切换模型后，系统将清空除分析体系外的所有配置信息，请确认是否继续。", "PAShareFactorFormPlugin_11", "fi-pa-formplugin");
                }
            }
            // The field key becomes the callback id and the old value the custom value, so
            // confirmCallBack knows which field to cascade or restore.
            view.showConfirm(msg, null, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(key, this), null, oldValue);
        } else if (!"factortype".equals(key) && !"dimension".equals(key)) {
            // 无需确认时，分期分摊因子直接联动赋值
            if ("pa_sharefactor_period".equals(view.getEntityId())) {
                // This is the no-confirmation path for system, model or share factor. Only the
                // period bill reacts here; on pa_sharefactor nothing further happens. Factor type
                // and dimension changes fall to the final branch, which reloads the child page.
                if ("sharefactor".equals(key)) {
                    // 给分摊维度、单位赋值
                    setDimensionAndUnit((DynamicObject) model.getValue("sharefactor"));
                } else if ("analysis_model".equals(key)) {
                    //切换分析模型时清空分摊因子和分期
                    model.setValue("sharefactor", null);
                    model.setValue("period", null);
                }
            }
        } else {
            // 新旧分摊因子界面控制
            oldNewPeriodFactorVisibleControl();
            // 重新初始化子界面
            this.initChildPage(Boolean.TRUE.toString());
        }
    }

    /**
     * Copies the chosen factor's dimension collection and unit onto this bill, or clears both when
     * the factor is null. It is called directly on an unconfirmed change and from confirmCallBack
     * inside beginInit/endInit.
     */
    private void setDimensionAndUnit(DynamicObject sharefactor) {
        IDataModel model = this.getModel();
        if (sharefactor != null) {
            model.setValue("dimension", sharefactor.getDynamicObjectCollection("dimension"));
            model.setValue("unitfield", sharefactor.getDynamicObject("unitfield"));
        } else {
            model.setValue("dimension", null);
            model.setValue("unitfield", null);
        }
    }

    /**
     * Returns the row count of show_entry in the child page, which serves as the has-data test for
     * confirmations. It is 0 when the child view cannot be found.
     */
    private int getChildEntryRowCount() {
        // 如果是提交并新建的，直接返回0，不弹框
        if (!StringUtils.isEmpty(this.getPageCache().get("submitandnew"))) {
            // The submitandnew flag is only ever put, never removed, in this plugin. Once a
            // submit-and-new has run, every later field change on this page skips the prompt.
            return 0;
        }
        IFormView childView = this.getView().getView(this.getPageCache().get("factorChildPage"));
        if (childView != null) {
            return childView.getModel().getEntryRowCount("show_entry");
        }
        return 0;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String actionId = messageBoxClosedEvent.getCallBackId();
        String oldValue = messageBoxClosedEvent.getCustomVaule();
        MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
        // On Yes, the entryChange id comes from the close prompt in beforeClosed. Any other id is
        // a field key sent by confirmChange.
        if (MessageBoxResult.Yes == messageBoxResult) {
            if ("entryChange".equals(actionId)) {
                IFormView childView = view.getView(this.getPageCache().get("factorChildPage"));
                // 清除entryChange标识，否则beforeClosed再进来
                childView.getPageCache().remove("entryChange");
                // Closing again re-enters beforeClosed, which now finds the child flag gone and
                // lets the close through.
                view.close();
            } else {
                // beginInit keeps the cascading setValue calls from raising propertyChanged, so
                // clearing model or dimensions does not start another confirm. The updateView
                // calls after endInit then refresh the panels by hand.
                model.beginInit();
                // factortype has no case here, because confirming it needs only the visibility
                // check and child reload below.
                switch (actionId) {
                    case "analysis_system":
                        analysisSystemConfirmChange();
                        break;
                    case "analysis_model":
                        analysisModelConfirmChange();
                        break;
                    case "sharefactor":
                        setDimensionAndUnit((DynamicObject) model.getValue("sharefactor"));
                        break;
                    case "dimension":
                        clearJointablequeryfunc();
                        break;
                }
                model.endInit();
                view.updateView("sharefactor");
                view.updateView("fs_baseinfo");
                // 新旧分摊因子界面控制
                oldNewPeriodFactorVisibleControl();
                // 重新初始化子界面
                this.initChildPage(Boolean.TRUE.toString());
            }
        } else {
            // A No on entryChange does nothing, so the form stays open, since beforeClosed already
            // cancelled the close.
            if (!"entryChange".equals(actionId)) {
                // The restore also runs under beginInit, so putting the old value back does not
                // fire propertyChanged and ask again.
                model.beginInit();
                // 字段还原
                if ("dimension".equals(actionId)) {
                    // The dimension snapshot is a JSON id array; for example [11,12] becomes
                    // Long[]{11,12} and is set as the multi-select's values.
                    model.setValue(actionId, JSON.parseObject(oldValue, Long[].class));
                } else {
                    try {
                        // A snapshot from oldValueSnatShot restores every key it holds. A plain
                        // string, such as a factor type code or the empty string, is not a JSON
                        // object. Parsing or iterating it then fails, and the catch sets the raw
                        // string on the field named by the callback id.
                        JSONObject jsonObject = JSONObject.parseObject(oldValue);
                        for (Map.Entry<String, Object> next : jsonObject.entrySet()) {
                            String fieldName = next.getKey();
                            Object fieldValue = next.getValue();
                            model.setValue(fieldName, fieldValue);
                        }
                    } catch (Exception e) {
                        model.setValue(actionId, oldValue);
                    }
                }
                model.endInit();
                view.updateView("sharefactor");
                view.updateView("fs_baseinfo");
            }
        }
    }

    /**
     * Cascade after a confirmed model change: the dimensions and the join-table text depend on the
     * model, so both are cleared. The system is kept.
     */
    protected void analysisModelConfirmChange() {
        // 清空分摊维度
        IDataModel model = this.getModel();
        model.setValue("dimension", null);
        this.clearJointablequeryfunc();
    }

    /**
     * Cascade after a confirmed system change: model, dimensions and join-table text are all
     * cleared.
     */
    protected void analysisSystemConfirmChange() {
        // 清空分析模型、分摊维度
        IDataModel model = this.getModel();
        model.setValue("analysis_model", null);
        model.setValue("dimension", null);
        this.clearJointablequeryfunc();
    }

    protected void clearJointablequeryfunc() {
        final IDataEntityProperty property = this.getModel().getProperty("jointablequeryfunc");
        // The join-table fields exist only on some forms, so both the text and its tag are cleared
        // only when the property is present.
        if (property != null) {
            this.getModel().setValue("jointablequeryfunc", null);
            this.getModel().setValue("jointablequeryfunc_tag", null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            IFormView view = this.getView();
            String key = ((FormOperate) source).getOperateKey();
            // Validation and write-back run on save for both entities, and on submit only for
            // pa_sharefactor_period.
            if ("save".equals(key) || ("pa_sharefactor_period".equals(view.getEntityId()) && "submit".equals(key))) {
                // 必填字段校验、组合重复校验
                if (this.isRequiredFieldsMissing() || this.isCombinationRepeat()) {
                    // Whichever check failed has already shown its tip, so cancelling is enough,
                    // and share_factor_entry is left as it was.
                    args.setCancel(true);
                    return;
                }
                // 将子页面维护的数据写入分摊因子实体分录。
                this.childDataWriteToEntry();
                // Once the rows are copied, the child's entryChange flag is dropped, so closing
                // after saving does not warn about unsaved rows.
                IFormView childView = view.getView(this.getPageCache().get("factorChildPage"));
                if (childView != null) {
                    // 清除子页面的分录修改标识
                    childView.getPageCache().remove("entryChange");
                }
                // 标记提交并新建，之后字段变更不再弹框
                if (view.getEntityId().equals("pa_sharefactor_period")) {
                    // Only a SubmitAndNew operation sets the flag that getChildEntryRowCount
                    // reads.
                    if (source instanceof SubmitAndNew) {
                        this.getPageCache().put("submitandnew", "1");
                    }
                }
            }
        }
    }

    /**
     * 校验必填字段是否全部填写
     */
    private boolean isRequiredFieldsMissing() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        IFormView childView = view.getView(this.getPageCache().get("factorChildPage"));
        IDataModel childModel = childView.getModel();
        int childEntryRowCount = childModel.getEntryRowCount("show_entry");
        // A child with no rows has nothing to check, so an empty factor passes.
        if (childEntryRowCount < 1) {
            return false;
        }
        DynamicObjectCollection dimensionCol = (DynamicObjectCollection) model.getValue("dimension");
        // 获取 必填维度 number 集合
        List<String> dimensionNumberList = new ArrayList<>(dimensionCol.size());
        // Child columns are named after dimension numbers, so each number is later read as a field
        // of the child row.
        dimensionCol.forEach(obj -> dimensionNumberList.add((String) ((DynamicObject) obj.get(1)).get("number")));
        // factortype
        boolean isPeriodType = "0".equals(model.getValue("factortype"));
        // 如果是 pa_sharefactor_period 则期间是根据主界面的值（设置的分期），不填写在子页面。
        boolean isNewPeriodBill = "pa_sharefactor_period".equals(view.getEntityId());
        // Stops at the first gap and reports a 1-based row; for example, index 2 is reported as
        // row 3.
        for (int i = 0; i < childEntryRowCount; i++) {
            // 分期类型需在子页面填写期间
            if (isPeriodType && !isNewPeriodBill) {
                // Only the plain bill enters periods in the child. A missing or zero period_id
                // fails the row.
                Long periodId = (Long) childModel.getValue("period_id", i);
                if (periodId == null || periodId == 0L) {
                    view.showTipNotification(String.format(ResManager.loadKDString("请填写第%d行期间。", "PAShareFactorFormPlugin_1", "fi-pa-formplugin"), i + 1));
                    return true;
                }
            }

            for (String dimensionNumber : dimensionNumberList) {
                Object value = childModel.getValue(dimensionNumber, i);
                // A dimension value counts as missing when it is null or its text is empty.
                if (value == null || StringUtils.isEmpty(value.toString())) {
                    view.showTipNotification(String.format(ResManager.loadKDString("第%d行维度需全部填写。", "PAShareFactorFormPlugin_2", "fi-pa-formplugin"), i + 1));
                    return true;
                }
            }
        }
        return false;
    }

    private void childDataWriteToEntry() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Existing rows are deleted before any check. If the child is not open, there are no
        // dimensions or rows, or the period bill has no period, the entry ends up empty.
        model.deleteEntryData("share_factor_entry");
        IFormView childView = view.getView(this.getPageCache().get("factorChildPage"));
        DynamicObjectCollection dimensionCol = (DynamicObjectCollection) model.getValue("dimension");
        // childView 等于null ，child 没有初始化
        if (childView != null && (dimensionCol != null && !dimensionCol.isEmpty())) {
            IDataModel childModel = childView.getModel();
            int childEntryRowCount = childModel.getEntryRowCount("show_entry");
            if (childEntryRowCount < 1) {
                return;
            }
            // factortype
            boolean isPeriodType = "0".equals(model.getValue("factortype"));
            // 如果是 pa_sharefactor_period 则期间是根据主界面的值（设置的分期），不填写在子页面。
            boolean isNewPeriodBill = "pa_sharefactor_period".equals(view.getEntityId());
            // On the period bill, every row uses the header period. Otherwise, for the period
            // type, periodId is replaced per row from the child's period_id.
            Long periodId = 0L;
            if (isNewPeriodBill) {
                DynamicObject period = (DynamicObject) model.getValue("period");
                if (period == null) {
                    return;
                }
                periodId = (Long) period.getPkValue();
            }
            Long analysisModelId = (Long) model.getValue("analysis_model_id");
            // The period dimension type of the model labels the period part of each row's JSON
            // payload.
            DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
            // 写入分录的期间维度类型
            DimensionTypeEnum periodEnum = FormPluginUtil.getDimensionTypeEnumByModelAndDim(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
            model.beginInit();
            // Rows are created in one batch inside beginInit, and entry row i matches child row i.
            model.batchCreateNewEntryRow("share_factor_entry", childEntryRowCount);
            for (int i = 0; i < childEntryRowCount; i++) {
                model.setValue("value", childModel.getValue("value", i), i);

                List<ShareFactorDimensionDTO> factorDimensionDTOList = new ArrayList<>(dimensionCol.size());
                // 组合值：期间（分期类型时）+各维度值
                StringBuilder valueBuilder = new StringBuilder();
                // For the period type, the period goes first both in the combination string and in
                // the DTO list, under the fixed name period.
                if (isPeriodType) {
                    if (!isNewPeriodBill) {
                        periodId = (Long) childModel.getValue("period_id", i);
                    }
                    valueBuilder.append(',').append(periodId);
                    factorDimensionDTOList.add(new ShareFactorDimensionDTO("period", periodEnum, periodId));
                }
                for (DynamicObject obj : dimensionCol) {
                    // 主界面分摊维度 dimension
                    DynamicObject dynamicObject = (DynamicObject) obj.get(1);
                    DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dynamicObject.getString("dimensiontype"));
                    String dimensionNumber = dynamicObject.getString("number");
                    Object value;
                    // 需要从维度中获取当前维度的类型
                    switch (dimensionType) {
                        case DATABASE:
                        case ASSISTANTDATA:
                            // 基础数据视图field填充的时候是维度的number加_id
                            value = childModel.getValue(dimensionNumber + "_id", i);
                            break;
                        case OTHER:
                        case DENUMS:
                            // 枚举类型的视图字段名和维度的number保持一致
                            value = childModel.getValue(dimensionNumber, i);
                            break;
                        default:
                            // Any dimension type outside the four handled stops the whole save
                            // with a KDBizException.
                            throw new KDBizException(ResManager.loadKDString("不支持的维度类型", "PAShareFactorFormPlugin_9", "fi-pa-formplugin"));
                    }

                    valueBuilder.append(',').append(value);
                    // Each DTO keeps the dimension number, its type and the raw value read from
                    // the child. The list is serialised to dimensionjson_tag below.
                    ShareFactorDimensionDTO dto = new ShareFactorDimensionDTO(dimensionNumber, dimensionType, value);
                    factorDimensionDTOList.add(dto);
                }
                // 存入dimensionjson_tag字段
                model.setValue("dimensionjson_tag", JSON.toJSONString(factorDimensionDTOList), i);
                // 方便按组合查询key
                if (valueBuilder.length() > 0) {
                    // Every part is appended with a leading comma, which substring(1) removes. For
                    // example, period 300, a database dimension with id 11 and an enum value A
                    // give value_pks_tag 300,11,A. The join rule is the same as in
                    // isCombinationRepeat.
                    model.setValue("value_pks_tag", valueBuilder.substring(1), i);
                }
            }
            model.endInit();
            // Values were set under beginInit, so the entry grid is refreshed explicitly.
            view.updateView("share_factor_entry");
        }
    }

    /**
     * 维度值 组合是否重复。
     *
     * @return true|false
     */
    private boolean isCombinationRepeat() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 是否 期间类型
        boolean isPeriodType = "0".equals(model.getValue("factortype"));
        IFormView childView = view.getView(this.getPageCache().get("factorChildPage"));
        DynamicObjectCollection dimensionCol = (DynamicObjectCollection) model.getValue("dimension");
        if (childView != null && (dimensionCol != null && !dimensionCol.isEmpty())) {
            IDataModel childModel = childView.getModel();
            // 子页面填写的数据。
            int childEntryRowCount = childModel.getEntryRowCount("show_entry");
            // With fewer than two rows nothing can repeat, so the check passes at once.
            if (childEntryRowCount < 2) {
                return false;
            }
            // LinkedHashMap keeps combinations in the order first seen, so the tip lists duplicate
            // groups in row order.
            Map<String, List<String>> combinationMap = new LinkedHashMap<>(1);
            for (int i = 0; i < childEntryRowCount; i++) {
                StringBuilder currentRowCombination = new StringBuilder();
                if (isPeriodType) {
                    Long periodId = (Long) childModel.getValue("period_id", i);
                    // For the period type, the child's period_id is part of each row's key.
                    currentRowCombination.append(',').append(periodId);
                }
                for (DynamicObject obj : dimensionCol) {
                    DynamicObject dynamicObject = (DynamicObject) obj.get(1);
                    DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum(dynamicObject.getString("dimensiontype"));
                    String dimensionNumber = dynamicObject.getString("number");
                    Object value;
                    // 需要从维度中获取当前维度的类型
                    switch (dimensionType) {
                        case DATABASE:
                        case ASSISTANTDATA:
                            // 基础数据视图field填充的时候是维度的number加_id
                            value = childModel.getValue(dimensionNumber + "_id", i);
                            break;
                        case OTHER:
                        case DENUMS:
                            // 枚举类型的视图字段名和维度的number保持一致
                            value = childModel.getValue(dimensionNumber, i);
                            break;
                        default:
                            throw new KDBizException(ResManager.loadKDString("不支持的维度类型", "PAShareFactorFormPlugin_9", "fi-pa-formplugin"));
                    }
                    currentRowCombination.append(',').append(value);
                }
                if (currentRowCombination.length() > 0) {
                    // Rows with equal keys collect their 1-based numbers; for example, rows 1 and
                    // 3 both giving 300,11 map to ["1","3"].
                    String combinationKey = currentRowCombination.substring(1);
                    List<String> combinationRowList = combinationMap.get(combinationKey);
                    if (combinationRowList == null) {
                        combinationRowList = new ArrayList<>(1);
                    }
                    combinationRowList.add(String.valueOf(i + 1));
                    combinationMap.put(combinationKey, combinationRowList);
                }
            }
            if (!combinationMap.isEmpty()) {
                StringBuilder repeatMsgBuilder = new StringBuilder();
                for (Map.Entry<String, List<String>> entry : combinationMap.entrySet()) {
                    // 只有一行时不是重复的组合
                    List<String> combinationRowList = entry.getValue();
                    if (combinationRowList != null && combinationRowList.size() > 1) {
                        // Each group with more than one row becomes [a,b], and the groups are
                        // joined by commas, for example [1,3],[2,4], with the leading comma
                        // removed before formatting the message.
                        repeatMsgBuilder.append(',').append("[").append(String.join(",", combinationRowList)).append("]");
                    }
                }
                if (repeatMsgBuilder.length() > 0) {
                    if (isPeriodType) {
                        view.showTipNotification(String.format(ResManager.loadKDString("第%s行期间+维度组合重复，请更改。", "PAShareFactorFormPlugin_4", "fi-pa-formplugin"), repeatMsgBuilder.substring(1)));
                    } else {
                        view.showTipNotification(String.format(ResManager.loadKDString("第%s行维度组合重复，请更改。", "PAShareFactorFormPlugin_5", "fi-pa-formplugin"), repeatMsgBuilder.substring(1)));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Long analysisSystemId = (Long) model.getValue("analysis_system_id");
        Long analysisModelId = (Long) model.getValue("analysis_model_id");
        QFilter filter;
        ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
        switch (key) {
            case "analysis_model":
                // The model picker needs a system first. It then lists only that system's models,
                // further narrowed by PARuleHelper's period and date-time filters.
                if (analysisSystemId == null || analysisSystemId == 0) {
                    view.showTipNotification(ResManager.loadKDString("请选择分析体系。", "PAShareFactorFormPlugin_6", "fi-pa-formplugin"));
                    e.setCancel(true);
                    return;
                } else {
                    filter = new QFilter("analysis_system", "=", analysisSystemId)
                            .and(PARuleHelper.getAnalysisPeriodFilter()).and(PARuleHelper.getDateTimeFilterInModel());
                    param.getListFilterParameter().setFilter(filter);
                }
                break;
            case "dimension":
                // The dimension picker needs a model first. The list is then limited to dimensions
                // of the system that appear in the model's dimension_entry.
                if (analysisModelId == null || analysisModelId == 0) {
                    view.showTipNotification(ResManager.loadKDString("请选择分析模型。", "PAShareFactorFormPlugin_7", "fi-pa-formplugin"));
                    e.setCancel(true);
                    return;
                }
                filter = new QFilter("system", "=", analysisSystemId);
                DynamicObject dataCollectionDyn = BusinessDataServiceHelper.loadSingle(analysisModelId, "pa_analysismodel", "dimension_entry, dimension_entry.dimension");
                DynamicObjectCollection dataEntryCol = dataCollectionDyn.getDynamicObjectCollection("dimension_entry");

                //分析模型包含的维度
                Set<Long> dimensionIds = new HashSet<Long>(dataEntryCol.size());
                for (DynamicObject dataEnt : dataEntryCol) {
                    dimensionIds.add(dataEnt.getLong("dimension_id"));
                }
                filter.and(new QFilter("id", "in", dimensionIds));

                // 不能包含期间
                DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
                // Excludes the dimension whose number equals the base entity id that the model
                // maps to its period dimension.
                String periodEntity = FormPluginUtil.getBaseEntityId(analysisModelObj, DimensionNecessityEnum.PERIOD.getCode());
                filter.and(new QFilter("number", "!=", periodEntity));
                // 不能包含业务期间
                QFilter sourceFilter = new QFilter("dimensiontype", "=", DimensionTypeEnum.PERIOD.getTypeString()).and(new QFilter("system", "=", analysisSystemId));
                DynamicObjectCollection dimensionCol = QueryServiceHelper.query("pa_dimension",
                        "id,dimensionsource.number", sourceFilter.toArray());
                HashSet<Long> periodDimensionSourceSet = new HashSet<>(4);
                for (DynamicObject dimensionObj : dimensionCol) {
                    String dimensionSourceNumber = dimensionObj.getString("dimensionsource.number");
                    if ("bd_period".equals(dimensionSourceNumber)) {
                        periodDimensionSourceSet.add(dimensionObj.getLong("id"));
                    }
                }
                if (!periodDimensionSourceSet.isEmpty()) {
                    filter.and(new QFilter("id", "not in", periodDimensionSourceSet));
                }
                // Date-time dimensions are taken out last through PADimensionHelper's filter.
                filter.and(PADimensionHelper.getNoDateTimeDimFilter());
                param.getListFilterParameter().setFilter(filter);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 已修改未保存，不进行判断
        IDataModel model = this.getModel();
        // The child prompt covers only the case where the header is unchanged but child rows were
        // edited. A dirty header returns here without a prompt.
        if (model.getDataChanged()) {
            return;
        }
        IFormView view = this.getView();
        IFormView childView = view.getView(this.getPageCache().get("factorChildPage"));
        if (childView != null) {
            // 子页面分录有修改时，确认是否放弃修改
            String entryChange = childView.getPageCache().get("entryChange");
            // entryChange sits in the child's page cache as a boolean string. When it is true, the
            // close is cancelled and resumes from confirmCallBack only if the user confirms.
            if (StringUtils.isNotEmpty(entryChange) && Boolean.parseBoolean(entryChange)) {
                e.setCancel(true);
                view.showConfirm(ResManager.loadKDString("检验到您修改了分录数据，确认放弃本次修改吗？", "PAShareFactorFormPlugin_8", "fi-pa-formplugin"),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("entryChange", this));
            }
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        String fieldName = hyperLinkClickEvent.getFieldName();
        // 点击分期分摊因子编号，打开对应的分期分摊因子单据
        if ("shareperiodnum".equals(fieldName)) {
            // Each shareperiodentry row carries the linked bill's id in shareperiodid. That id is
            // opened as the pk of a pa_sharefactor_period bill in a new main tab.
            Object periodShareFactorId = model.getValue("shareperiodid", rowIndex);
            BillShowParameter formShowParameter = new BillShowParameter();
            formShowParameter.setPkId(periodShareFactorId);
            formShowParameter.setFormId("pa_sharefactor_period");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setAppId(view.getFormShowParameter().getAppId());
            formShowParameter.setParentFormId(view.getFormShowParameter().getParentFormId());
            formShowParameter.setParentFormId(view.getEntityId());
            formShowParameter.setParentPageId(view.getPageId());
            view.showForm(formShowParameter);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        List<String> operates = Arrays.asList("submit", "unsubmit", "audit", "unaudit");
        String entityId = this.getView().getEntityId();
        // After submit, unsubmit, audit or unaudit on the period bill, the child page is rebuilt
        // with the first-load flag so it shows the bill's new state.
        if ("pa_sharefactor_period".equals(entityId) && operates.contains(operateKey)) {
            // 提交、审核等操作后重新初始化子页面
            this.initChildPage(Boolean.FALSE.toString());
        }
    }
}
