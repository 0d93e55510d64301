/*
 * Drives an editable grid of amortization rows whose columns come from an analysis model loaded at
 * runtime. Each dimension becomes a base data, combo, date or text field, each measure a decimal
 * field, and an extra integer column links a row back to the row it was amortized from. The
 * platform lifecycle calls the steps in order: initialize loads the model into the amortizeModel
 * field and builds runtime controls; getEntityType adds matching properties to a cloned entity
 * type; beforeBindData sends the grid column layout to the client; afterBindData fills rows from
 * stored key/value records. Rows can also be rebuilt in two ways: the auto-fill button spreads
 * each selected pending row's measures over the amortization periods, or an Excel import runs in a
 * modal form whose close callback binds the parsed data. The parent form supplies the amortization
 * type, start period, bill number and the page that holds the pending rows, and most steps return
 * early when the model is absent or not initialized.
 */
package kd.fi.pa.formplugin.amortizeperiod;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FeatureOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldDefValue;
import kd.bos.entity.property.FieldDefValueType;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.pa.amortize.AmortizeDataModel;
import kd.fi.pa.enums.AmortizeTypeEnum;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.export.excel.ImportFile;
import kd.fi.pa.formplugin.PAUploadResShowFormPlugin;
import kd.fi.pa.formplugin.excel.ExcelImportContext;
import kd.fi.pa.formplugin.excel.ExcelImportHelper;
import kd.fi.pa.formplugin.excel.model.AnalysisModelDTO;
import kd.fi.pa.formplugin.excel.model.ExcelColumn;
import kd.fi.pa.formplugin.excel.model.ExcelImportResult;
import kd.fi.pa.formplugin.util.PluginExceptionHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.anamodel.Measure;
import kd.fi.pa.utils.AmortizeUtils;
import kd.fi.pa.utils.PAUtil;

/**
 * @Description 分摊期间定义界面配置插件
 */
public class AmortizeSettingFormPlugin extends AmortizeBasePlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(AmortizeSettingFormPlugin.class);

    /**
     * Analysis-model data for the amortization setting, taken from the base plugin in initialize.
     * Its dimension list and ordered measure list decide every dynamic column. The lifecycle steps
     * below return early, or cancel toolbar clicks, when it is null or reports that it is not
     * initialized.
     */
    private AmortizeDataModel amortizeModel;

    @Override
    public void initialize() {
        // The base plugin is initialized first because the amortization model is read from it, and
        // the runtime controls for the dynamic columns are then built from that model.
        super.initialize();
        this.amortizeModel = super.getAmortizePeriodDataModel();
        initRunTimeColumnMeta();
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        // Lets the base plugin supply its entity type first, then replaces it with a copy that
        // carries one property per dimension and measure plus amortseq, so the data model can hold
        // values for the dynamic columns.
        super.getEntityType(args);
        initBindColumnMeta(args);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Sets the UI and permission flags and locks the grid and toolbar according to the parent
        // form's status and the bill status passed in.
        initControl();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Column definitions are pushed to the client before data is bound, so the rows loaded in
        // afterBindData have matching grid columns.
        initUIColumnMeta();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Loads the rows stored in the amortization model into the grid once binding has finished.
        initBindData();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes clicks in the toolbar container to beforeItemClick and itemClick.
        this.addItemClickListeners("advcontoolbarap");

        // Period and account listeners are registered only when initialize has loaded the model.
        if (amortizeModel == null || !amortizeModel.isModelInit()) {
            return;
        }
        // getControl may return null when no control exists for the key, so each listener is added
        // only to a control that was found. The casts assume the period and account fields are
        // base data edits.
        BasedataEdit amortizedPeriodEdit = (BasedataEdit) this.getControl(amortizeModel.getPeriodNumber());
        if (amortizedPeriodEdit != null) {
            amortizedPeriodEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit accountEdit = (BasedataEdit) this.getControl(amortizeModel.getAccountNumber());
        if (accountEdit != null) {
            accountEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Runs before any toolbar click. Every click is cancelled while the model is not ready,
        // and the three row-adding keys below are also cancelled once the grid holds 10,000 rows
        // or more. For example, at 10,000 rows a further click shows the error and is cancelled,
        // while at 9,999 rows it still goes through.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String itemKey = evt.getItemKey();
        // 模型未初始化时取消操作
        if (amortizeModel == null || !amortizeModel.isModelInit()) {
            evt.setCancel(true);
            return;
        }
        // 判断是否超过最大行数限制
        if (StringUtils.equals("tl_aotuwrite", itemKey) || StringUtils.equals("tl_new", itemKey)
                || StringUtils.equals("tl_copyentryrow", itemKey)) {
            int entryRowCount = model.getEntryRowCount("entryentity");
            if (entryRowCount >= 10_000) {
                view.showErrorNotification(ResManager.loadKDString("摊销数据最多为10000行。",
                        "AmortizeSettingFormPlugin_0",
                        "fi-pa-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Failures from auto-fill or from opening the import form, such as the missing bill number
        // error, are shown to the user as a tip instead of propagating out of the event.
        try {
            if (StringUtils.equals("tl_autowrite", itemKey)) {
                autoFill();
            } else if (StringUtils.equals("tl_importdata", itemKey)) {
                openImportForm();
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The three checks below are independent, so one field can receive filters from more than
        // one branch. For example, a period field that is also in the dimension list gets both the
        // period filters and any dimension filter.
        String fieldKey = evt.getProperty().getName();
        // 期间按模型期间类型过滤，且排除调整期
        if (StringUtils.equals(amortizeModel.getPeriodNumber(), fieldKey)) {
            DynamicObject modelDy = amortizeModel.getAnalysisModel();
            // The analysis model's period type limits choices to periods of that type, and the
            // char '0' for isadjustperiod leaves out adjustment periods.
            Long periodTypeId = modelDy.getLong("periodtype_id");
            QFilter periodTypeFilter = new QFilter("periodtype", "=", periodTypeId);
            QFilter adjustFilter = new QFilter("isadjustperiod", "=", '0');
            evt.addCustomQFilter(periodTypeFilter);
            evt.addCustomQFilter(adjustFilter);
        }
        // 科目
        if (StringUtils.equals(amortizeModel.getAccountNumber(), fieldKey)) {
            // The account dimension's source entity decides the filter. pa_account restricts by
            // its group. bd_accountview restricts by account table and, when a parent model
            // exists, adds the base data control filter for the parent's org_id. Any other source
            // adds no account filter.
            AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(amortizeModel.getAnalysisModel());
            Dimension accountDim = analysisModelDimension.getAccountDim();
            if ("pa_account".equals(accountDim.getSrcEntityNum())) {
                QFilter acctTableFilter = new QFilter("group", "=", accountDim.getGroupId());
                evt.addCustomQFilter(acctTableFilter);
            } else if ("bd_accountview".equals(accountDim.getSrcEntityNum())) {
                QFilter acctTableFilter = new QFilter("accounttable.id", "=", accountDim.getGroupId());
                evt.addCustomQFilter(acctTableFilter);
                if (this.getParentModel() != null) {
                    QFilter ctrlFilter = BaseDataServiceHelper.getBaseDataFilter(
                            "bd_accountview",
                            (Long) this.getParentModel().getValue("org_id"));
                    evt.addCustomQFilter(ctrlFilter);
                }
            }
        }
        // 维度值列表过滤
        if (amortizeModel.getDimListData().containsKey(fieldKey)) {
            // Assistant data dimensions are limited to their assistant source, and dimensions
            // sourced from pa_account to their group; other dimension types get no extra filter in
            // this branch.
            Dimension dim = amortizeModel.getDimListData().get(fieldKey);
            if (dim.getDimensionType() == PADimensionTypeEnum.ASSISTANTDATA) {
                QFilter groupFilter = new QFilter("group", "=", dim.getAssistantSourceId());
                evt.addCustomQFilter(groupFilter);
            }
            if ("pa_account".equals(dim.getSrcEntityNum())) {
                QFilter groupFilter = new QFilter("group", "=", dim.getGroupId());
                evt.addCustomQFilter(groupFilter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        try {
            // Only the import form's callback is handled, and a null return leaves the grid
            // unchanged.
            if (actionId.equals("importaction") && returnData != null) {
                // 导入
                doImport(returnData);
            }
        } catch (Exception e) {
            PluginExceptionHelper.showExceptionTip(e, this.getView());
        }
    }

    /**
     * 初始化RunTime元数据，以实现动态列，类型化控件模型
     */
    private void initRunTimeColumnMeta() {
        // Builds runtime field metadata and controls for each dynamic column against the runtime
        // entity metadata, looked up by the form entity's number. The order is dimensions in model
        // order, then measures, then amortseq.
        if (amortizeModel == null || !amortizeModel.isModelInit()) {
            return;
        }
        MainEntityType mainType = this.getModel().getDataEntityType();
        String entityId = MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Entity);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
        List<Control> controlList = new ArrayList<>(16);

        LinkedHashMap<String, Dimension> dimListData = amortizeModel.getDimListData();
        for (Dimension dim : dimListData.values()) {
            Control dimControl = createDimControl(entityMeta, (dim.getDimensionDy()));
            controlList.add(dimControl);
        }
        List<Measure> meaListData = amortizeModel.getOrdMeasureList();
        for (Measure measure : meaListData) {
            // The measure id becomes the field ap id, while amortseq has no model record and uses
            // its own key as the id.
            String id = measure.getId().toString();
            String number = measure.getNumber();
            String name = measure.getName();
            Control meaControl = createMeaControl(entityMeta, id, number, name);
            controlList.add(meaControl);
        }
        // 额外增加一个字段:待摊行序号
        Control meaControl = createMeaControl(entityMeta, "amortseq", "amortseq",
                ResManager.loadKDString("待摊行序号", "AmortizeSettingFormPlugin_1",
                        "fi-pa-formplugin", new Object[0]));
        controlList.add(meaControl);
        // 创建指定的控件集合，而非默认全部创建
        this.getView().createControlIndex(controlList);
    }

    /**
     * 初始化实体属性控件数据模型类型。
     */
    private void initBindColumnMeta(GetEntityTypeEventArgs args) {
        // Without a loaded model, the event keeps its original entity type unchanged.
        if (amortizeModel == null || !amortizeModel.isModelInit()) {
            return;
        }
        MainEntityType originalEntityType = args.getOriginalEntityType();
        MainEntityType newEntityType;
        try {
            // Properties are added to a clone so the type passed in by the event is left as it
            // was. A clone failure is logged and rethrown as a business exception carrying the
            // cause's message.
            newEntityType = (MainEntityType) originalEntityType.clone();
        } catch (Exception ex) {
            logger.error("[FI-PA] MainEntityType clone error!");
            throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
        }
        // All dynamic properties go onto the item type of the entryentity collection, since the
        // grid rows are items of that entry.
        EntryProp entry = (EntryProp) newEntityType.getProperty("entryentity");
        DynamicObjectType entryType = entry.getDynamicCollectionItemPropertyType();

        // 处理维度列
        LinkedHashMap<String, Dimension> dimListData = amortizeModel.getDimListData();
        for (Dimension dim : dimListData.values()) {
            String dimNumber = dim.getNumber();
            String dimName = dim.getName();
            DynamicObject dimDy = dim.getDimensionDy();
            DynamicObject dimSourceDy = dimDy.getDynamicObject("dimensionsource");
            PADimensionTypeEnum typeEnum = dim.getDimensionType();
            switch (typeEnum) {
                case DATABASE:
                case ASSISTANTDATA:
                    // 辅助资料实体编码特殊处理
                    String baseEntityId = PADimensionTypeEnum.ASSISTANTDATA == typeEnum
                            ? "bos_assistantdata_detail" : dimSourceDy.getString("number");
                    // Base data and assistant data dimensions become a base data property whose
                    // complex type is the referenced entity's type. Assistant data always points
                    // at bos_assistantdata_detail instead of the dimension source's number.
                    BasedataProp newBaseDataProperty = new BasedataProp();
                    newBaseDataProperty.setName(dimNumber);
                    newBaseDataProperty.setBaseEntityId(baseEntityId);
                    newBaseDataProperty.setDisplayName(new LocaleString(dimName));
                    newBaseDataProperty.setComplexType(EntityMetadataCache.getDataEntityType(baseEntityId));

                    // 主键字段
                    IDataEntityProperty property = EntityMetadataCache.getDataEntityType(baseEntityId).getPrimaryKey();
                    // The reference id property mirrors the referenced entity's primary key type:
                    // a String key gives a varchar property, any other type a long one. It is
                    // named number plus _id, and both properties are added to the entry type,
                    // which is why createEntryEntity writes base data values into the _id field.
                    Class<?> propertyType = property.getPropertyType();
                    PKFieldProp refIdProp;
                    if (String.class.isAssignableFrom(propertyType)) {
                        refIdProp = new VarcharProp();
                    } else {
                        refIdProp = new LongProp();
                    }
                    refIdProp.setName(dimNumber + "_id");
                    newBaseDataProperty.setRefIdProp(refIdProp);
                    newBaseDataProperty.setRefIdPropName(refIdProp.getName());
                    newBaseDataProperty.setFeatures(FeatureOption.Copyable.getValue());
                    // 期间、科目、组织必录，组织取界面参数中的默认值
                    if (dimNumber.equalsIgnoreCase(amortizeModel.getPeriodNumber())
                            || dimNumber.equalsIgnoreCase(amortizeModel.getAccountNumber())
                    ) {
                        // Period and account matches ignore case. The organization additionally
                        // gets a constant default from the form's org custom parameter when that
                        // value is not blank, and it is mandatory whether or not a default was
                        // found.
                        newBaseDataProperty.setMustInput(true);
                    }
                    if (dimNumber.equalsIgnoreCase(amortizeModel.getOrgNumber())) {
                        Object defaultOrg = this.getView().getFormShowParameter().getCustomParam("org");
                        if (StringUtils.isNotBlank(defaultOrg)) {
                            FieldDefValue v = new FieldDefValue();
                            v.setConstValue(defaultOrg);
                            v.setDefValueType(FieldDefValueType.Const);
                            newBaseDataProperty.setDefValue2(v);
                        }
                        newBaseDataProperty.setMustInput(true);
                    }
                    entryType.addProperty(newBaseDataProperty);
                    entryType.addProperty(refIdProp);
                    break;
                case DENUMS:
                    // Enumeration dimensions take their combo items from the dimension's
                    // entryentityenums rows, with each row's value and title becoming one item.
                    List<ValueMapItem> comboItemList = dimDy.getDynamicObjectCollection("entryentityenums")
                            .stream()
                            .map(dy -> new ValueMapItem(null, dy.getString("value"), new LocaleString(dy.getString("title"))))
                            .collect(Collectors.toList());
                    ComboProp newComboProperty = new ComboProp();
                    newComboProperty.setName(dimNumber);
                    newComboProperty.setDisplayName(new LocaleString(dimName));
                    newComboProperty.setComboItems(comboItemList);
                    newComboProperty.setFeatures(FeatureOption.Copyable.getValue());
                    entryType.addProperty(newComboProperty);
                    break;
                case DATE:
                    String dateType = dimDy.getString("DateType");
                    DateTimeProp dateProp = new DateTimeProp();
                    // Only a DateType of exactly 1 yields a date-only property; null or any other
                    // value keeps the date-time property.
                    if (dateType != null && dateType.equals("1")) {
                        dateProp = new DateProp();
                    }
                    dateProp.setName(dimNumber);
                    dateProp.setDisplayName(new LocaleString(dimName));
                    dateProp.setFeatures(FeatureOption.Copyable.getValue());
                    entryType.addProperty(dateProp);
                    break;
                default:
                    TextProp newTextProperty = new TextProp();
                    newTextProperty.setName(dimNumber);
                    newTextProperty.setDisplayName(new LocaleString(dimName));
                    newTextProperty.setFeatures(FeatureOption.Copyable.getValue());
                    entryType.addProperty(newTextProperty);
                    break;
            }
        }
        // 处理度量列
        List<Measure> meaListData = amortizeModel.getOrdMeasureList();
        // Each measure becomes a decimal with precision 23 and scale 10, shown even when zero,
        // defaulting to zero and allowing null. These numbers match the precision and scale sent
        // for measure grid columns in createMeaColumn.
        for (Measure mea : meaListData) {
            DecimalProp decimalProp = new DecimalProp();
            decimalProp.setName(mea.getNumber());
            decimalProp.setDisplayName(new LocaleString(mea.getName()));
            decimalProp.setScale(10);
            decimalProp.setPrecision(23);
            decimalProp.setZeroShow(true);
            decimalProp.setDefaultValue(BigDecimal.ZERO);
            decimalProp.setEnableNull(true);
            decimalProp.setInclMax(true);
            decimalProp.setInclMin(true);
            decimalProp.setFeatures(FeatureOption.Copyable.getValue());
            entryType.addProperty(decimalProp);
        }
        // 额外增加一个字段:待摊行序号
        IntegerProp amortSeqProp = new IntegerProp();
        // amortseq holds the number of the pending row an amortization row came from. autoFill
        // fills it from the source row's seq, and the import reads it from its own column.
        amortSeqProp.setName("amortseq");
        amortSeqProp.setDisplayName(new LocaleString(ResManager.loadKDString("待摊行序号",
                "AmortizeSettingFormPlugin_1",
                "fi-pa-formplugin", new Object[0])));
        amortSeqProp.setFeatures(FeatureOption.Copyable.getValue());
        entryType.addProperty(amortSeqProp);

        // Property indexes are rebuilt after properties are added so that lookups by name see the
        // new fields, and the clone then replaces the event's entity type.
        newEntityType.createPropIndexsNoCache();
        args.setNewEntityType(newEntityType);
    }

    /**
     * uiflag records whether the model loaded, and authflag is 0 only when the parent form is in
     * view status. The grid and its row buttons are disabled when the parent is neither adding nor
     * editing. They are also disabled when a billstatus custom parameter is present and is not A,
     * and that case disables import as well.
     */
    private void initControl() {
        IFormView parentView = this.getView().getParentView();
        IDataModel model = this.getModel();
        if (amortizeModel != null && amortizeModel.isModelInit()) {
            model.setValue("uiflag", "1");
        } else {
            model.setValue("uiflag", "0");
        }
        OperationStatus parentOperationStatus = parentView.getFormShowParameter().getStatus();
        // 是否授权
        if (OperationStatus.VIEW.equals(parentOperationStatus)) {
            model.setValue("authflag", "0");
        } else {
            model.setValue("authflag", "1");
        }
        Object billStatus = this.getView().getFormShowParameter().getCustomParam("billstatus");
        // 非新增/编辑状态不可编辑
        if (parentOperationStatus != OperationStatus.ADDNEW && parentOperationStatus != OperationStatus.EDIT) {
            this.getView().setEnable(false, new String[]{
                    "entryentity",
                    "tl_autowrite",
                    "tl_new",
                    "tl_del",
                    "tl_copyentryrow"});
        }
        // The comparison ignores case, so both a and A keep editing allowed, and a missing
        // billstatus parameter disables nothing here.
        if (billStatus != null && !"A".equalsIgnoreCase(billStatus.toString())) {
            this.getView().setEnable(false, new String[]{
                    "entryentity",
                    "tl_autowrite",
                    "tl_importdata",
                    "tl_new",
                    "tl_del",
                    "tl_copyentryrow"});
        }
    }

    /**
     * 根据模型动态生成分摊明细表格列
     */
    private void initUIColumnMeta() {
        if (amortizeModel == null || !amortizeModel.isModelInit()) {
            return;
        }
        List<Map<String, Object>> columnList = new ArrayList<>(16);
        // Starts with the # row-number column. Dimensions append in model order except the period,
        // which is inserted at index 0 with the amortseq column at index 1. For dimensions org,
        // period and account the list goes [#], [#, org], [period, amortseq, #, org], then
        // [period, amortseq, #, org, account]. Without a period dimension no amortseq column is
        // sent. Measures follow at the end.
        columnList.add(createPkColumn());
        // 1.处理维度列
        LinkedHashMap<String, Dimension> dimListData = amortizeModel.getDimListData();
        for (Dimension dim : dimListData.values()) {
            String dimNumber = dim.getNumber();
            Map<String, Object> dimColumn = createDimColumn(dim);
            // 期间列放在最前，其后为待摊行序号列
            if (amortizeModel.getPeriodNumber().equals(dimNumber)) {
                columnList.add(0, dimColumn);
                columnList.add(1, createOriginSeqColumn());
            } else {
                columnList.add(dimColumn);
            }
        }
        // 度量列
        List<Measure> meaListData = amortizeModel.getOrdMeasureList();
        for (Measure meaDy : meaListData) {
            String meaNumber = meaDy.getNumber();
            String meaName = meaDy.getName();
            Map<String, Object> meaColumn = createMeaColumn(meaNumber, meaName);
            columnList.add(meaColumn);
        }
        // The grid definition is one map holding the row keys rk and fseq, the ordered column list
        // and orderAndFilter.
        Map<String, Object> entryEntityMap = new HashMap<>(16);
        entryEntityMap.put("rk", "rk");
        entryEntityMap.put("fseq", "fseq");
        entryEntityMap.put("columns", columnList);
        entryEntityMap.put("orderAndFilter", 1);
        // 通过客户端代理批量创建表格列
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.preInvokeControlMethod("entryentity", "createGridColumns", new Object[]{entryEntityMap});
    }

    // 加载表格数据
    private void initBindData() {
        // Stored rows are loaded only when the model is ready, because the dynamic column
        // properties exist only then.
        if (amortizeModel == null || !amortizeModel.isModelInit()) {
            return;
        }
        createEntryEntity();
    }

    /**
     * 按维度类型创建分录字段及运行时控件
     */
    private Control createDimControl(EntityMetadata entityMeta, DynamicObject dimDy) {
        // Each dimension control is built in two halves. A metadata field of the matching kind is
        // added to the runtime entity metadata. An entry field ap, using the dimension id as both
        // ap id and field id, then wraps it, builds the runtime edit, binds that edit to this
        // model, view and entryentity, and adds it to the entry container's items.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Container entryContainer = (Container) this.getControl("entryentity");
        EntryFieldAp entryFieldAp = new EntryFieldAp();

        String dimId = dimDy.getString("id");
        String dimNumber = dimDy.getString("number");
        String dimName = dimDy.getString("name");
        String dimType = dimDy.getString("dimensiontype");
        DynamicObject dimSourceDy = dimDy.getDynamicObject("dimensionsource");
        // Type, id, number and name are read from the raw dimension record here rather than from
        // the Dimension wrapper used by the other builders.
        PADimensionTypeEnum typeEnum = PADimensionTypeEnum.getEnum(dimType);
        switch (typeEnum) {
            case DATABASE:
            case ASSISTANTDATA: {
                // Assistant data uses bos_assistantdata_detail so the control's base entity agrees
                // with the base data property built in initBindColumnMeta.
                String baseEntityId = dimSourceDy.getString("number");
                if (PADimensionTypeEnum.ASSISTANTDATA == typeEnum) {
                    // 辅助资料实体编码特殊处理
                    baseEntityId = "bos_assistantdata_detail";
                }
                BasedataField basedataField = new BasedataField();
                // Each metadata field gets a new short uuid, separate from the dimension id used
                // for the entry field ap.
                basedataField.setId(Uuid8.generateShortUuid());
                basedataField.setKey(dimNumber);
                basedataField.setName(new LocaleString(dimName));
                basedataField.setBaseEntityId(baseEntityId);
                basedataField.setMustInput(false);
                basedataField.setDisplayProp("name");
                basedataField.setEntityMetadata(entityMeta);
                entityMeta.getItems().add(basedataField);

                entryFieldAp.setId(dimId);
                entryFieldAp.setFieldId(dimId);
                entryFieldAp.setKey(dimNumber);
                entryFieldAp.setName(new LocaleString(dimName));
                entryFieldAp.setField(basedataField);
                entryFieldAp.setWidth(new LocaleString("100px"));
                entryFieldAp.setQuickAddNew(false);
                // The runtime edit is a base data edit with multiple selection enabled and this
                // plugin as its F7 listener, so its choices pass through beforeF7Select; its
                // display property is name and quick add is off.
                BasedataEdit bdEdit = (BasedataEdit) entryFieldAp.buildRuntimeControl();
                bdEdit.setKey(dimNumber);
                bdEdit.setFieldKey(dimNumber);
                bdEdit.setModel(model);
                bdEdit.setView(view);
                bdEdit.setEntryKey("entryentity");
                // 允许多选
                bdEdit.setF7MultipleSelect(true);
                bdEdit.addBeforeF7SelectListener(this);
                entryContainer.getItems().add(bdEdit);
                return bdEdit;
            }
            case DENUMS: {
                List<ComboItem> comboItemList = dimDy.getDynamicObjectCollection("entryentityenums")
                        .stream()
                        .map(dy -> new ComboItem(new LocaleString(dy.getString("title")), dy.getString("value")))
                        .collect(Collectors.toList());
                ComboField comboField = new ComboField();
                comboField.setId(Uuid8.generateShortUuid());
                comboField.setKey(dimNumber);
                comboField.setName(new LocaleString(dimName));
                comboField.setMustInput(false);
                comboField.setEntityMetadata(entityMeta);
                entityMeta.getItems().add(comboField);

                entryFieldAp.setId(dimId);
                entryFieldAp.setFieldId(dimId);
                entryFieldAp.setKey(dimNumber);
                entryFieldAp.setName(new LocaleString(dimName));
                entryFieldAp.setField(comboField);
                entryFieldAp.setWidth(new LocaleString("100px"));
                ComboEdit comboEdit = (ComboEdit) entryFieldAp.buildRuntimeControl();
                comboEdit.setFieldKey(dimNumber);
                comboEdit.setModel(model);
                comboEdit.setView(view);
                comboEdit.setEntryKey("entryentity");
                comboEdit.setComboItems(comboItemList);
                entryContainer.getItems().add(comboEdit);
                return comboEdit;
            }
            case DATE: {
                DateTimeField dateField;
                // 是否按日期选择
                String dateType = dimDy.getString("DateType");
                // A non-null DateType other than 0 selects a date-only field, and null or 0
                // selects a date-time field.
                if (dateType != null && !dateType.equals("0")) {
                    dateField = new DateField();
                } else {
                    dateField = new DateTimeField();
                }
                dateField.setId(Uuid8.generateShortUuid());
                dateField.setKey(dimNumber);
                dateField.setName(new LocaleString(dimName));
                dateField.setMustInput(false);
                dateField.setEntityMetadata(entityMeta);
                entityMeta.getItems().add(dateField);

                entryFieldAp.setId(dimId);
                entryFieldAp.setFieldId(dimId);
                entryFieldAp.setKey(dimNumber);
                entryFieldAp.setName(new LocaleString(dimName));
                entryFieldAp.setField(dateField);
                entryFieldAp.setWidth(new LocaleString("100px"));
                FieldEdit dateEdit = entryFieldAp.buildRuntimeControl();
                dateEdit.setFieldKey(dimNumber);
                dateEdit.setModel(model);
                dateEdit.setView(view);
                dateEdit.setEntryKey("entryentity");
                entryContainer.getItems().add(dateEdit);
                return dateEdit;
            }
            default: {
                // Any other dimension type falls back to a text field and a text edit.
                TextField textField = new TextField();
                textField.setId(Uuid8.generateShortUuid());
                textField.setKey(dimNumber);
                textField.setName(new LocaleString(dimName));
                textField.setMustInput(false);
                textField.setEntityMetadata(entityMeta);
                entityMeta.getItems().add(textField);

                entryFieldAp.setId(dimId);
                entryFieldAp.setFieldId(dimId);
                entryFieldAp.setKey(dimNumber);
                entryFieldAp.setName(new LocaleString(dimName));
                entryFieldAp.setField(textField);
                entryFieldAp.setWidth(new LocaleString("100px"));
                TextEdit textEdit = (TextEdit) entryFieldAp.buildRuntimeControl();
                textEdit.setFieldKey(dimNumber);
                textEdit.setModel(model);
                textEdit.setView(view);
                textEdit.setEntryKey("entryentity");
                entryContainer.getItems().add(textEdit);
                return textEdit;
            }
        }
    }

    /**
     * Follows the same two-step pattern as createDimControl for one decimal measure column. The
     * given id serves as both ap id and field id, while the metadata field itself gets a fresh
     * short uuid.
     */
    private Control createMeaControl(EntityMetadata entityMeta, String meaId, String meaNumber, String meaName) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Container entryContainer = (Container) this.getControl("entryentity");

        EntryFieldAp entryFieldAp = new EntryFieldAp();

        DecimalField decimalField = new DecimalField();
        decimalField.setId(Uuid8.generateShortUuid());
        decimalField.setKey(meaNumber);
        decimalField.setName(new LocaleString(meaName));
        decimalField.setMustInput(false);
        decimalField.setEntityMetadata(entityMeta);
        entityMeta.getItems().add(decimalField);

        entryFieldAp.setId(meaId);
        entryFieldAp.setFieldId(meaId);
        entryFieldAp.setKey(meaNumber);
        entryFieldAp.setName(new LocaleString(meaName));
        entryFieldAp.setField(decimalField);
        entryFieldAp.setWidth(new LocaleString("100px"));
        DecimalEdit decimalEdit = (DecimalEdit) entryFieldAp.buildRuntimeControl();
        decimalEdit.setFieldKey(meaNumber);
        decimalEdit.setModel(model);
        decimalEdit.setView(view);
        decimalEdit.setEntryKey("entryentity");
        entryContainer.getItems().add(decimalEdit);
        return decimalEdit;
    }

    /**
     * Defines the leading # column bound to seq, fixed at width 50 and excluded from filtering and
     * sorting.
     */
    private Map<String, Object> createPkColumn() {
        Map<String, Object> map = new HashMap<>(16);
        // number需与前端一致
        map.put("dataIndex", "seq");
        map.put("header", new LocaleString("#"));
        // 是否显示列
        map.put("visible", Boolean.TRUE);
        map.put("filter", Boolean.FALSE);
        map.put("sort", Boolean.FALSE);
        map.put("width", 50);
        return map;
    }

    private Map<String, Object> createOriginSeqColumn() {
        // 数值类型编辑器：取值范围1-20
        Map<String, Object> editor = new HashMap<>(12);
        // Scale 0 keeps the value whole, and mi marks it mandatory. These bounds match the
        // amortseq IntegerProp that doImport builds for the Excel import.
        editor.put("type", "number");
        editor.put("max", 20L);
        editor.put("maxm", "]");
        editor.put("min", 1L);
        editor.put("minm", "[");
        editor.put("pc", 100);
        editor.put("sc", 0);
        editor.put("mi", Boolean.TRUE);
        editor.put("roundMethod", 2);
        editor.put("zs", Boolean.FALSE);
        // 定义列控件：编辑框数字
        Map<String, Object> columnMap = new HashMap<>(10);
        // The column binds to amortseq, the integer property added in initBindColumnMeta, and is
        // sortable and filterable; its header tip explains the link to users.
        columnMap.put("dataIndex", "amortseq");
        columnMap.put("header", new LocaleString(ResManager.loadKDString("待摊行序号", "AmortizeSettingFormPlugin_1",
                "fi-pa-formplugin", new Object[0])));
        columnMap.put("filter", Boolean.TRUE);
        columnMap.put("l", 0);
        columnMap.put("vi", 63);
        columnMap.put("sort", Boolean.TRUE);
        columnMap.put("w", new LocaleString("85px"));
        columnMap.put("editor", editor);
        // 列头提示
        Tips tips = new Tips("text", null,
                new LocaleString("zh_CN", ResManager.loadKDString("此列记录的值为\"待摊数据\"的数据行号，用于记录摊销行与待摊行的关联关系，描述该摊销行是来自"
                                + "哪行待摊数据。",
                        "AmortizeSettingFormPlugin_2",
                        "fi-pa-formplugin", new Object[0])), false, null);
        columnMap.put("tips", tips);
        return columnMap;
    }

    private Map<String, Object> createDimColumn(Dimension dim) {
        String dimNumber = dim.getNumber();
        String dimName = dim.getName();
        PADimensionTypeEnum typeEnum = dim.getDimensionType();
        // 按维度类型配置列编辑器
        Map<String, Object> editor = new HashMap<>(16);
        // Base data and assistant data share one editor definition, and of the dimension kinds
        // only these can be marked mandatory.
        switch (typeEnum) {
            case DATABASE:
            case ASSISTANTDATA: {
                editor.put("type", "basedata");
                editor.put("eb", Boolean.TRUE);
                editor.put("ep", 0);
                editor.put("con", "()");
                editor.put("dsp", "name");
                editor.put("dst", 0);
                editor.put("qan", Boolean.FALSE);
                editor.put("vtb", Boolean.FALSE);
                // 组织、期间、科目必录
                if (amortizeModel.getOrgNumber().equals(dimNumber)
                        || amortizeModel.getPeriodNumber().equals(dimNumber)
                        || amortizeModel.getAccountNumber().equals(dimNumber)) {
                    // Organization, period and account columns are marked mandatory, the same
                    // three dimensions made must-input on the entity properties.
                    editor.put("mi", Boolean.TRUE);
                } else {
                    editor.put("mi", Boolean.FALSE);
                }
                break;
            }
            case DENUMS: {
                editor.put("type", "combo");
                editor.put("mi", Boolean.FALSE);
                editor.put("eb", Boolean.TRUE);
                editor.put("st", new ArrayList<String>(4));
                editor.put("sd", Boolean.FALSE);
                editor.put("vas", "underline");
                break;
            }
            case DATE: {
                // 是否按日期选择
                String dateType = dim.getDateType();
                // Follows the same rule as createDimControl: null or 0 gives a datetime editor,
                // and any other value gives a date editor.
                if (dateType != null && !dateType.equals("0")) {
                    editor.put("type", "date");
                } else {
                    editor.put("type", "datetime");
                }
                editor.put("mi", Boolean.FALSE);
                editor.put("eb", Boolean.TRUE);
                editor.put("min", "");
                editor.put("max", "");
                editor.put("regiontype", "2");
                break;
            }
            default: {
                editor.put("type", "text");
                editor.put("mi", Boolean.FALSE);
                editor.put("eb", Boolean.TRUE);
                editor.put("showEditButton", Boolean.FALSE);
                editor.put("isshowtooltip", Boolean.TRUE);
                break;
            }
        }
        // Dimension columns are 150px wide, visible, filterable and sortable; the org column
        // differs from the others only in its l value.
        Map<String, Object> columnMap = new HashMap<>(16);
        columnMap.put("dataIndex", dimNumber);
        columnMap.put("header", new LocaleString(dimName));
        columnMap.put("visible", Boolean.TRUE);
        columnMap.put("filter", Boolean.TRUE);
        columnMap.put("sort", Boolean.TRUE);
        columnMap.put("w", new LocaleString("150px"));
        columnMap.put("vi", 63);
        if (amortizeModel.getOrgNumber().equals(dimNumber)) {
            columnMap.put("l", 7);
        } else {
            columnMap.put("l", 0);
        }
        columnMap.put("editor", editor);
        return columnMap;
    }

    private Map<String, Object> createMeaColumn(String number, String name) {
        // 数值类型编辑器：取值范围、精度23、小数位10
        Map<String, Object> editor = new HashMap<>(16);
        // Measure editors use precision 23 and scale 10, the same as the DecimalProp in
        // initBindColumnMeta, and show zero values. The bounds are minus and plus ten to the
        // thirteenth.
        editor.put("type", "number");
        editor.put("max", 10000000000000L);
        editor.put("maxm", ")");
        editor.put("min", -10000000000000L);
        editor.put("minm", "[");
        editor.put("pc", 23);
        editor.put("sc", 10);
        editor.put("zs", Boolean.TRUE);
        editor.put("mi", Boolean.FALSE);
        editor.put("roundMethod", 10);
        // 定义列控件：编辑框数字
        Map<String, Object> columnMap = new HashMap<>(16);
        columnMap.put("dataIndex", number);
        columnMap.put("header", new LocaleString(name));
        columnMap.put("filter", Boolean.TRUE);
        columnMap.put("l", 0);
        columnMap.put("vi", 63);
        // Sorting is off for measure columns, unlike the dimension columns.
        columnMap.put("sort", Boolean.FALSE);
        columnMap.put("sum", 1);
        columnMap.put("w", new LocaleString("150px"));
        columnMap.put("editor", editor);
        return columnMap;
    }

    /**
     * 将分摊结果明细呈现在表格中
     */
    private void createEntryEntity() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Stored rows arrive as key/value records. t_sort is the target row number, t_key the
        // field, t_value the value as text, t_type the class name to cast it to, and t_srcsort the
        // source pending row number.
        DynamicObjectCollection targetEntryDyCol = amortizeModel.getTargetEntryDyCol();
        if (targetEntryDyCol == null || targetEntryDyCol.isEmpty()) {
            return;
        }
        // Records are grouped by row number, and rows are then read for keys 1 up to the number of
        // groups. For example, records with t_sort 1 and 2 give two rows, while a group whose key
        // lies outside that range is not read.
        Map<String, List<DynamicObject>> targetEntryMap = targetEntryDyCol.stream()
                .collect(Collectors.groupingBy(dy -> dy.getString("t_sort")));
        int entryRowCount = targetEntryMap.size();
        DynamicObjectType objectType = model.getEntryEntity("entryentity").getDynamicObjectType();
        LinkedList<DynamicObject> objectList = new LinkedList<>();
        for (int i = 0; i < entryRowCount; i++) {
            String seq = String.valueOf(i + 1);
            List<DynamicObject> rowDataList = targetEntryMap.get(seq);
            if (rowDataList != null && !rowDataList.isEmpty()) {
                DynamicObject dyObj = new DynamicObject(objectType);
                for (DynamicObject rowDy : rowDataList) {
                    String dimNum = rowDy.getString("t_key");
                    String dimValueStr = rowDy.getString("t_value");
                    String dimValueClassName = rowDy.getString("t_type");
                    // Every record of a row writes amortseq, so the row keeps the t_srcsort of its
                    // last record.
                    String sort = rowDy.getString("t_srcsort");
                    // 记录来源待摊行序号
                    dyObj.set("amortseq", sort);
                    try {
                        // Each value is cast by its stored class name. Base data fields receive
                        // the id on their _id property, and loadRefence below turns those ids into
                        // referenced objects. A failed cast or set is logged and skips only that
                        // field; the rest of the row is still added.
                        Object dimValue = PAUtil.cast(dimValueClassName, dimValueStr);
                        IDataEntityProperty prop = objectType.getProperty(dimNum);
                        if (prop instanceof BasedataProp) {
                            dyObj.set(dimNum + "_id", dimValue);
                        } else {
                            dyObj.set(dimNum, dimValue);
                        }
                    } catch (Exception e) {
                        logger.error("[FI-PA] CreateEntryEntity error!", e);
                    }
                }
                objectList.add(dyObj);
            }
        }
        // References are resolved before the rows enter the model. beginInit and endInit then wrap
        // the replacement, clearing existing rows and adding the new ones, and entryentity is
        // refreshed afterwards.
        BusinessDataServiceHelper.loadRefence(objectList.toArray(new DynamicObject[0]), objectType);
        model.beginInit();
        model.deleteEntryData("entryentity");
        model.getEntryEntity("entryentity").addAll(objectList);
        model.endInit();
        view.updateView("entryentity");
    }

    /**
     * 打开导入界面，只有自定义时才能导入
     */
    private void openImportForm() {
        // Import is offered only for the custom amortization type. Without a parent model or a
        // type, or with any other type, the method returns without a message.
        IDataModel parentModel = getParentModel();
        if (parentModel == null) {
            return;
        }
        String amortizedType = (String) parentModel.getValue("amortizedtype");
        if (StringUtils.isEmpty(amortizedType)) {
            return;
        }
        AmortizeTypeEnum amortizeTypeEnum = AmortizeTypeEnum.getAmortizeTypeEnum(amortizedType);
        if (AmortizeTypeEnum.CUSTOM != amortizeTypeEnum) {
            return;
        }
        // A bill number is required because it goes into the template file name; the exception is
        // caught in itemClick and shown as a tip.
        String billno = (String) getParentModel().getValue("billno");
        if (kd.bos.util.StringUtils.isEmpty(billno)) {
            throw new KDBizException(ResManager.loadKDString("单据编号名称不能为空。",
                    "AmortizeSettingFormPlugin_3",
                    "fi-pa-formplugin",
                    new Object[0]));
        }
        IFormView view = this.getView();
        FormShowParameter importExcelFormParameter = new FormShowParameter();
        importExcelFormParameter.setFormId("pa_excelimport");
        Map<String, Object> params = importExcelFormParameter.getCustomParams();
        params.put("formId", "pa_amortizesetting");
        // The template name is a localized pattern filled with the bill number and today's date
        // formatted as yyyyMMdd.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String formattedDate = LocalDateTime.now().format(formatter);
        String fileName = String.format(
                ResManager.loadKDString("引出数据_%1$s_摊销明细表_%2$s",
                        "AmortizeSettingFormPlugin_4",
                        "fi-pa-formplugin",
                        new Object[0]),
                billno,
                formattedDate);
        params.put("templateFileName", fileName);
        // The import form receives the target form id, the template name and the proxy class name
        // as custom parameters.
        params.put("proxykey", AmortizePeriodExcelImportProxy.class.getName());
        importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The modal form's close callback uses the action id importaction, which closedCallBack
        // matches before calling doImport.
        importExcelFormParameter.setCloseCallBack(new CloseCallBack(this, "importaction"));
        view.showForm(importExcelFormParameter);
    }

    private void doImport(Object returnData) {
        // Builds the import columns from the analysis model fields. The organization is removed,
        // ignoring case, because bindImportedData fills it from the form's org parameter. An
        // amortseq integer from 1 to 20 becomes the first, mandatory column.
        AnalysisModelDTO analysisModelDTO = new AnalysisModelDTO(amortizeModel.getAnalysisModel());
        List<IDataEntityProperty> modelFields = analysisModelDTO.getModelFields();
        modelFields.removeIf(p -> p.getName().equalsIgnoreCase(amortizeModel.getOrgNumber()));
        IntegerProp prop = new IntegerProp();
        prop.setName("amortseq");
        prop.setDisplayName(new LocaleString(ResManager.loadKDString("待摊行序号",
                "AmortizeSettingFormPlugin_1",
                "fi-pa-formplugin", new Object[0])));
        prop.setMustInput(true);
        prop.setScale(0);
        prop.setMax(BigDecimal.valueOf(20L));
        prop.setMin(BigDecimal.valueOf(1L));
        // 放到第一列
        modelFields.add(0, prop);

        // After these edits the must-input set holds amortseq and the model's other mandatory
        // fields, but not the organization.
        analysisModelDTO.addMustInputProp("amortseq");
        for (String mea : analysisModelDTO.getMeasures().keySet()) {
            // 度量不是必填项
            analysisModelDTO.getMustInputProps().remove(mea);
        }
        analysisModelDTO.getMustInputProps().remove(amortizeModel.getOrgNumber());

        // The import form's return data is cast to ImportFile. The context builds Excel columns
        // from the header using these fields, and asks the DTO for the extra base data filters and
        // source entity numbers of each dimension.
        ImportFile importFile = (ImportFile) returnData;
        ExcelImportContext importContext = new ExcelImportContext.Builder(importFile,
                head -> ExcelImportHelper.buildExcelColumns(modelFields, analysisModelDTO.getMustInputProps(), head))
                .baseDataExtendQFilterHandler(analysisModelDTO::getDimExtendQFilter)
                .baseDataEntityNameHandler(analysisModelDTO::getDimensionSourceNumber)
                // 导入字段的校验规则
                .baseDataCustomChecker(this::checkImportBaseData)
                .build();
        // 导入数据行数限制
        importContext.getSheetConfig().setDataLimitRows(10000);
        // 开始Excel导入
        ExcelImportHelper.doImport(importContext);
        // Rows are bound only when every row imported; on a partial failure the grid is left
        // unchanged. The result window opens in both cases, showing the tip and the flattened
        // errors.
        ExcelImportResult importResult = importContext.getImportResult();
        boolean success = importContext.isCompletelySuccess();
        if (success) {
            // 全部成功时，绑定Excel数据
            bindImportedData(importContext.getData(), importContext.getExcelColumns());
        }
        // 弹出结果窗口，可看到导入结果
        PAUploadResShowFormPlugin.openForm(this, importResult.getTipMessage(), importResult.getFlatErrors(), null);
    }

    /**
     * 基础数据导入的自定义校验，返回 null 表示通过
     */
    private String checkImportBaseData(ExcelColumn excelColumn, String value) {
        // Returns null for every column and value, so no base data value is rejected beyond the
        // helper's own checks.
        return null;
    }

    /**
     * 导入的数据绑定到表格界面上
     */
    private void bindImportedData(List<List<Object>> data, List<ExcelColumn> excelColumns) {
        IDataModel model = this.getModel();
        // Replaces all grid rows with one new row per data row inside beginInit and endInit, then
        // refreshes entryentity. Data rows are positional and match excelColumns by index.
        model.beginInit();
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", data.size());
        DataEntityPropertyCollection properties = model.getEntryEntity("entryentity").getDynamicObjectType().getProperties();
        for (int i = 0; i < data.size(); i++) {
            List<Object> row = data.get(i);
            int colIndex = 0;
            // The organization is not an import column, so each row takes the org custom
            // parameter, which can be null when the form was opened without it.
            Object defaultOrg = this.getView().getFormShowParameter().getCustomParam("org");
            // 组织取界面参数中的默认组织
            model.setValue(amortizeModel.getOrgNumber(), defaultOrg, i);
            for (ExcelColumn ec : excelColumns) {
                String number = ec.getNumber();
                ExcelColumn.ColumnType columnType = ec.getColumnType();
                IDataEntityProperty property = properties.get(number);
                // colIndex advances for every column, skipped or not, which keeps cell positions
                // aligned with excelColumns. Columns without a matching entry property and empty
                // cells are skipped.
                Object object = row.get(colIndex);

                if (property == null || object == null) {
                    colIndex++;
                    continue;
                }
                if (columnType == ExcelColumn.ColumnType.BASE_DATA || columnType == ExcelColumn.ColumnType.ASSISTANT_DATA) {
                    // For base data and assistant data, the cell value is used as the primary key
                    // to load the referenced object from cache, and that object is set on the
                    // field.
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(((BasedataProp) property).getBaseEntityId());
                    DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(object, dataEntityType);
                    model.setValue(number, baseData, i);
                } else if (columnType == ExcelColumn.ColumnType.ENUM) {
                    // 导入的数据，枚举控件需要进行转换
                    Map<String, String> comboInvertMap = ec.getComboInvertMap();
                    if (comboInvertMap != null) {
                        String item = (String) object;
                        // The invert map turns imported text into the stored combo value, and text
                        // missing from the map is kept as it is; for example, an unmapped cell X
                        // is set as X.
                        model.setValue(number, comboInvertMap.getOrDefault(item, item), i);
                    } else {
                        model.setValue(number, object, i);
                    }
                } else {
                    model.setValue(number, object, i);
                }
                colIndex++;
            }
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 自动填充，生成基础数据
     */
    private void autoFill() {
        // Auto-fill serves the custom amortization type only, and it returns quietly when there is
        // no parent model or type. The later checks show a tip when the start period or count is
        // missing, when no pending rows are selected, or when the needed periods do not all exist.
        IDataModel parentModel = getParentModel();
        if (parentModel == null) {
            return;
        }
        // 判断是否自定义方案
        String amortizedType = (String) parentModel.getValue("amortizedtype");
        if (StringUtils.isEmpty(amortizedType)) {
            return;
        }
        AmortizeTypeEnum amortizeTypeEnum = AmortizeTypeEnum.getAmortizeTypeEnum(amortizedType);
        if (AmortizeTypeEnum.CUSTOM != amortizeTypeEnum) {
            return;
        }
        // 获取开始期间、期间数
        DynamicObject amortizedPeriodDy = (DynamicObject) parentModel.getValue("amortizedperiod");
        // The count is cast straight to int, and a count of zero or less is treated like a missing
        // start period.
        int amortizedPeriodCount = (int) parentModel.getValue("amortizedperiodcount");
        if (amortizedPeriodDy == null || amortizedPeriodCount <= 0) {
            String msg = ResManager.loadKDString("请先填写开始期间和摊销期间数。",
                    "AmortizeSettingFormPlugin_6", "fi-pa-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            return;
        }

        // 获取待摊数据
        List<DynamicObject> todoListData = getTodoListData();
        // Each missing link in the lookup gives an empty list, which lands here as nothing
        // selected.
        if (todoListData == null || todoListData.isEmpty()) {
            String msg = ResManager.loadKDString("请先选择待摊数据。",
                    "AmortizeSettingFormPlugin_7", "fi-pa-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            return;
        }
        // 判断期间是否已经创建，如未创建则进行提示
        List<DynamicObject> accountPeriodListData = amortizeModel.getAfterPeriods();
        // An empty period list ends the method without a tip. A list whose length differs from the
        // model's amortized period count means some periods are not created yet.
        if (accountPeriodListData.isEmpty()) {
            return;
        }
        if (accountPeriodListData.size() != amortizeModel.getAmortizedPeriodCount()) {
            String msg = ResManager.loadKDString("自动填充涉及还未创建的期间，请先进行创建。",
                    "AmortizeSettingFormPlugin_5", "fi-pa-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            return;
        }
        // 待摊数据数量*期间数量 => 行数量
        int rowCount = todoListData.size() * accountPeriodListData.size();
        String periodNumber = amortizeModel.getPeriodNumber();
        IDataModel model = this.getModel();
        // Existing rows are cleared and all new rows pre-created in one batch inside beginInit and
        // endInit; values are then set by row index.
        model.beginInit();
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", rowCount);
        // For example, 2 pending rows over 3 periods create 6 rows. i runs from 0 to 5 across the
        // whole grid, while p restarts at 0 for each pending row and picks that period's share, so
        // row 4 is the second pending row's second period.
        int i = 0;
        for (DynamicObject obj : todoListData) {
            int p = 0;
            // 度量值分摊到各期间
            Map<String, BigDecimal[]> sumData = getMeasure(obj, accountPeriodListData.size());
            for (DynamicObject period : accountPeriodListData) {
                LinkedHashMap<String, Dimension> dimDataList = amortizeModel.getDimListData();
                for (Dimension dim : dimDataList.values()) {
                    String dimNumber = dim.getNumber();
                    // 期间取分摊期间，其它维度取待摊数据
                    if (periodNumber.equalsIgnoreCase(dimNumber)) {
                        // The period dimension receives the period object itself. Every other
                        // dimension copies the pending row's value under the same key, so the
                        // pending data must use the same field numbers.
                        model.setValue(dimNumber, period, i);
                    } else {
                        model.setValue(dimNumber, obj.get(dimNumber), i);
                    }
                }
                List<Measure> measureDataList = amortizeModel.getOrdMeasureList();
                for (Measure meaDy : measureDataList) {
                    String meaNumber = meaDy.getNumber();
                    // Each measure's share for period p comes from the arrays getMeasure built for
                    // this pending row.
                    BigDecimal[] totalAmount = sumData.get(meaNumber);
                    model.setValue(meaNumber, totalAmount[p], i);
                }
                // amortseq takes the pending row's seq, which links each generated row back to its
                // source row.
                model.setValue("amortseq", obj.get("seq"), i);
                i++;
                p++;
            }
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 初始度量值需分摊到各个期间
     *
     * @param entryEntity 待摊行明细
     * @param parts       分摊的份数
     * @return 各度量按期间分摊后的金额数组
     */
    private Map<String, BigDecimal[]> getMeasure(DynamicObject entryEntity, int parts) {
        // Splits each measure of one pending row into the given number of parts using that
        // measure's precision. A missing value counts as zero, and results are keyed by measure
        // number so autoFill can index them by period.
        List<Measure> measureDataList = amortizeModel.getOrdMeasureList();
        Map<String, BigDecimal[]> result = new HashMap<>(measureDataList.size());
        for (Measure meaDy : measureDataList) {
            String meaNumber = meaDy.getNumber();
            BigDecimal total = entryEntity.getBigDecimal(meaNumber);
            if (total == null) {
                total = BigDecimal.ZERO;
            }
            // The allocation itself is done by AmortizeUtils.allocateTotal, and autoFill reads one
            // element per period index.
            List<BigDecimal> shares = AmortizeUtils.allocateTotal(total, meaDy.getPrecision(), parts);
            result.put(meaNumber, shares.toArray(new BigDecimal[0]));
        }
        return result;
    }

    /**
     * 获取选择的待摊数据
     *
     * @return 待摊数据分录，取不到时为空列表
     */
    private List<DynamicObject> getTodoListData() {
        IFormView parentView = this.getView().getParentView();
        IPageCache parentCache = this.getParentCache();
        if (parentView == null || parentCache == null) {
            return new ArrayList<>();
        }
        String todoDataFormPageId = parentCache.get("todoDataForm");
        if (StringUtils.isEmpty(todoDataFormPageId)) {
            return new ArrayList<>();
        }
        IFormView todoView = parentView.getView(todoDataFormPageId);
        if (todoView == null) {
            return new ArrayList<>();
        }
        IDataModel todoModel = todoView.getModel();
        if (todoModel == null) {
            return new ArrayList<>();
        }
        // Returns that form's entryentity rows as its model holds them; no selection filtering
        // happens in this method.
        return todoModel.getEntryEntity("entryentity");
    }

}
