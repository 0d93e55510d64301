/*
 * Presents a parent form's share factor rows in an editable grid whose columns are generated at
 * run time from the parent's dimension list. Three builders read the same parent fields and must
 * agree on column keys: getEntityType adds the row properties of show_entry, initRunTimeColumnMeta
 * creates matching edit controls, and buildColumnUI sends the column layout to the client. After
 * binding, buildDataToShowEntry copies each parent share_factor_entry row, whose dimensions are
 * stored as JSON, into the grid. Toolbar clicks and field edits set an entryChange flag in the
 * page cache, and basedata pickers are narrowed by each dimension's group settings.
 */
package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FeatureOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.dto.ShareFactorDimensionDTO;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.ShareFactorTypeEnum;
import kd.fi.pa.formplugin.util.FormPluginUtil;
import kd.fi.pa.model.impl.PADimensionModel;
import kd.fi.pa.utils.DynamicObjectUtils;

/**
 * Registers itself as the BeforeF7SelectListener of every basedata column it builds, so
 * beforeF7Select runs for dimension and period pickers alike.
 */
public class PAShareFactorFlexFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log log = LogFactory.getLog(PAShareFactorFlexFormPlugin.class);


    /**
     * Localized titles for the period and value columns, used as grid headers in buildColumnUI and
     * as display names in getEntityType and initRunTimeColumnMeta, so all three show the same
     * title.
     */
    private final String periodName = ResManager.loadKDString("期间", "PAShareFactorFlexFormPlugin_3", "fi-pa-formplugin", new Object[0]);
    private final String valueName = ResManager.loadKDString("值", "PAShareFactorFlexFormPlugin_4", "fi-pa-formplugin", new Object[0]);


    /**
     * Keys of the optional params map handed to buildRunTimeFieldMeta, where they are read back to
     * set the visible and lock settings; only the period column passes such a map.
     */
    private final String PARAMS_VISIBLE = "visible";
    private final String PARAMS_LOCK = "lock";


    /**
     * Builds the runtime controls as soon as the form initializes; this reads the parent view's
     * model, so the form must be opened as a child of a form that carries factortype,
     * analysis_model_id and dimension.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.initRunTimeColumnMeta();
    }


    @Override
    public void registerListener(EventObject e) {
        // Listens on the tbmain toolbar so beforeItemClick and itemClick receive its button keys
        // such as btn_add, copy and btn_del.
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The column layout is sent only for new data, and buildColumnUI itself sends nothing
        // while the parent model has not loaded its data.
        this.buildColumnUI();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        long start = System.currentTimeMillis();
        this.buildDataToShowEntry();
        long cost = System.currentTimeMillis() - start;
        // Only slow fills are logged, e.g. a 620 ms fill is logged while a 300 ms fill is not.
        if (cost >= 500) {
            log.info("buildDataToShowEntry耗时：" + cost);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any field change marks the grid as edited under entryChange in the page cache; this
        // class only writes the flag, here and in itemClick.
        getPageCache().put("entryChange", Boolean.TRUE.toString());
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        IFormView view = this.getView();
        // The guard covers only the add button and only when the parent is the
        // pa_sharefactor_period bill; under any other parent rows are added without checks.
        if ("btn_add".equals(itemKey)) {

            IFormView parentView = view.getParentView();
            if (parentView != null && "pa_sharefactor_period".equals(parentView.getEntityId())) {
                IDataModel parentViewModel = parentView.getModel();
                String msg = null;
                // Checks run in the order system, model, factor; the first missing value shows its
                // tip and cancels the add, so the user sees one message at a time.
                Object system = parentViewModel.getValue("analysis_system");
                if (system == null) {
                    msg = ResManager.loadKDString("请先选择分析体系。", "PAShareFactorFlexFormPlugin_5", "fi-pa-formplugin", new Object[0]);
                    view.showTipNotification(msg);
                    evt.setCancel(true);
                    return;
                }
                Object model = parentViewModel.getValue("analysis_model");
                if (model == null) {
                    msg = ResManager.loadKDString("请先选择分析模型。", "PAShareFactorFlexFormPlugin_6", "fi-pa-formplugin", new Object[0]);
                    view.showTipNotification(msg);
                    evt.setCancel(true);
                    return;
                }
                Object factor = parentViewModel.getValue("sharefactor");
                if (factor == null) {
                    msg = ResManager.loadKDString("请先选择分摊因子。", "PAShareFactorFlexFormPlugin_7", "fi-pa-formplugin", new Object[0]);
                    view.showTipNotification(msg);
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();

        // Copy, add and delete change whole rows rather than single fields, so the same
        // entryChange flag is set here as in propertyChanged.
        switch (key) {
            case "copy":
            case "btn_add":
            case "btn_del":
                getPageCache().put("entryChange", Boolean.TRUE.toString());
                break;
        }
    }

    /**
     * True only when all four parent values are set; unlike the add-button guard, it also requires
     * dimension, which decides which columns exist.
     */
    private boolean necValueCheck(IDataModel parentModel) {
        return parentModel.getValue("analysis_system") != null
                && parentModel.getValue("analysis_model") != null
                && parentModel.getValue("sharefactor") != null
                && parentModel.getValue("dimension") != null;
    }

    /**
     * Fills the period of newly added rows from the parent bill. Nothing happens unless the parent
     * is the period bill, necValueCheck passes, factortype equals the PERIOD code and the parent
     * period is set.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        IFormView view = this.getView();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();

        IFormView parentView = view.getParentView();
        if (parentView != null && "pa_sharefactor_period".equals(parentView.getEntityId())) {
            IDataModel parentModel = parentView.getModel();
            if (this.necValueCheck(parentModel)) {
                String factortype = (String) parentModel.getValue("factortype");
                //期间分摊因子，新增行的期间取父页面的期间
                if (ShareFactorTypeEnum.PERIOD.getCode().equals(factortype)) {
                    IDataModel model = this.getModel();
                    Object period = parentModel.getValue("period");
                    if (null != period) {
                        // The values are written between beginInit and endInit, and show_entry is
                        // refreshed afterwards so the new periods appear in the grid.
                        model.beginInit();
                        for (RowDataEntity rowDataEntity : rowDataEntities) {
                            // Each row entity carries its own index, so rows added together, e.g.
                            // at indexes 3 and 4, each receive the period.
                            int rowIndex = rowDataEntity.getRowIndex();
                            model.setValue("period", period, rowIndex);
                        }
                        model.endInit();
                        view.updateView("show_entry");
                    }
                }
            }
        }
    }

    /**
     * Sets the grid's enabled and visible state from the parent's entity and status, then rebuilds
     * show_entry from the parent's share_factor_entry so that grid row i mirrors source row i. Any
     * exception is logged with its message only and not rethrown.
     */
    private void buildDataToShowEntry() {
        try {
            IDataModel model = this.getModel();
            IFormView view = this.getView();
            IFormView parentView = view.getParentView();
            IDataModel parentModel = parentView.getModel();
            // The status is taken from the parent's show parameter, so a parent opened for viewing
            // makes this child read-only.
            OperationStatus status = parentView.getFormShowParameter().getStatus();
            String entityId = parentView.getEntityId();
            if ("pa_sharefactor".equals(entityId)) {
                if (OperationStatus.VIEW == status) {
                    //父页面为查看态时，数据只读，禁用数据操作
                    view.setEnable(Boolean.FALSE, new String[]{"advconap"});
                }
                // factortype is compared with the string "0", the same test the column builders
                // use for a period share factor.
                if (Objects.equals("0", parentModel.getValue("factortype"))) {
                    //期间分摊因子，包含期间字段，不能导入数据
                    view.setEnable(Boolean.FALSE, new String[]{"tbfuncimportdata"});
                } else {
                    view.setEnable(Boolean.TRUE, new String[]{"tbfuncimportdata"});
                }
            } else if ("pa_sharefactor_period".equals(entityId)) {
                //父页面处于已提交、已审核状态，将分录录入禁用或隐藏
                String billStatus = (String) parentModel.getValue("billstatus");
                if ("B".equals(billStatus) || "C".equals(billStatus)) {
                    view.setEnable(Boolean.FALSE, new String[]{"advconchildpanelap"});
                    view.setVisible(Boolean.FALSE, new String[]{"btn_add", "copy", "btn_del", "importentry", "downtemplate", "tbfuncimportdata"});
                }
            }

            //上一次进行了property change操作
            String isPropertyChangeStr = (String) view.getFormShowParameter().getCustomParam("factorChildPropertyChange");
            // A missing parameter parses as false, so by default the grid is filled.
            boolean isPropertyChange = Boolean.parseBoolean(isPropertyChangeStr);
            //分摊因子发生改变，仅清理源分录，不填充展示分录
            if (isPropertyChange) {
                // The clearing happens on the parent model and before beginInit, so this early
                // return leaves this form's model untouched.
                parentModel.deleteEntryData("share_factor_entry");
                return;
            }

            model.beginInit();
            //先清空展示分录，再按源分录行数重建并设置行值
            model.deleteEntryData("show_entry");
            // Rows are created in one batch of the source count; with zero source rows the grid
            // stays empty and the fill loop does not run.
            int sourceEntryRowCount = parentModel.getEntryRowCount("share_factor_entry");
            if (sourceEntryRowCount > 0) {
                model.batchCreateNewEntryRow("show_entry", sourceEntryRowCount);
            }
            //收集源分录的维度与取值
            List<Object[]> shareFactorValues = this.collectParentModelShareFactorValues(parentModel);

            DynamicObjectCollection entryCollection = model.getEntryEntity("show_entry");
            // Properties are looked up by name: value and the dimension numbers are the keys
            // getEntityType added to the row type.
            Map<String, IDataEntityProperty> entryPropertyMap = DynamicObjectUtils.parseDynamicProperty(entryCollection);
            IDataEntityProperty factorValueProperty = entryPropertyMap.get("value");

            // Per dimension number, maps a raw stored value to its resolved basedata object, so
            // each distinct value is resolved once per fill. Example: three rows holding the same
            // id 1001 for one dimension cost one model.setValue lookup and two setValueFast copies
            // of the cached object.
            Map<String, Map<Object, Object>> basedataValueCache = new HashMap<>(16);
            for (int i = 0; i < sourceEntryRowCount; i++) {
                // Index i is valid because the row count and the collected list both come from the
                // same share_factor_entry.
                Object[] shareFactorValue = shareFactorValues.get(i);
                DynamicObject row = entryCollection.get(i);
                String jsonTag = (String) shareFactorValue[0];
                // A row without dimension JSON still gets its value written below, with its
                // dimension cells left empty.
                if (!StringUtils.isEmpty(jsonTag)) {
                    // The JSON holds a list of dimension entries, each giving a dimension number
                    // and its stored value.
                    List<ShareFactorDimensionDTO> factorDimensionDTOList = JSON.parseObject(jsonTag, new TypeReference<List<ShareFactorDimensionDTO>>() {
                    });
                    if (factorDimensionDTOList != null && !factorDimensionDTOList.isEmpty()) {
                        //缓存基础资料值
                        for (ShareFactorDimensionDTO dto : factorDimensionDTOList) {
                            String number = dto.getNumber();
                            Object dimValue = dto.getValue();
                            // Null values are skipped, which leaves the cell empty and keeps null
                            // out of the cache.
                            if (dimValue == null) {
                                continue;
                            }
                            Map<Object, Object> valueCache = basedataValueCache.computeIfAbsent(number, key -> new HashMap<>(16));
                            IDataEntityProperty dimProperty = entryPropertyMap.get(number);
                            // Basedata cells need an object rather than a raw id, so the first
                            // occurrence of a value goes through model.setValue, which resolves
                            // it, and the stored result is read back for reuse.
                            if (dimProperty instanceof BasedataProp) {
                                Object cachedValue = valueCache.get(dimValue);
                                if (cachedValue != null) {
                                    dimProperty.setValueFast(row, cachedValue);
                                    continue;
                                }
                                model.setValue(number, dimValue, i);
                                Object realValue = model.getValue(number, i);
                                // Only resolved values are cached; a value that resolves to null
                                // goes through setValue again on every later row.
                                if (realValue != null) {
                                    valueCache.putIfAbsent(dimValue, realValue);
                                }
                                continue;
                            }
                            // Combo and text cells take the raw value directly; a number that has
                            // no property in the row type is dropped without notice.
                            if (dimProperty != null) {
                                dimProperty.setValueFast(row, dimValue);
                            }
                        }
                    }
                }
                // The value cell is set for every row, even when the row's JSON was empty or
                // absent.
                factorValueProperty.setValueFast(row, shareFactorValue[1]);
            }
            model.endInit();
            view.updateView("show_entry");
        } catch (Exception ex) {
            log.error(String.format("buildDataToShowEntry error : %s", ex.getMessage()));
        }
    }

    /**
     * 收集所有维度值和取值
     *
     * @param parentModel 父页面模型
     * @return List&lt;Object[]&gt; {dimensionjson_tag, value}
     */
    private List<Object[]> collectParentModelShareFactorValues(IDataModel parentModel) {
        DynamicObjectCollection shareFactors = parentModel.getEntryEntity("share_factor_entry");
        // Both property handles are fetched once from the row type, and each row is read with
        // getValueFast in entry order, so list index i matches grid row i; an empty entry yields
        // an empty list.
        DynamicProperty dimJsonProperty = shareFactors.getDynamicObjectType().getProperty("dimensionjson_tag");
        DynamicProperty factorValueProperty = shareFactors.getDynamicObjectType().getProperty("value");

        int count = shareFactors.size();
        List<Object[]> dimValues = new ArrayList<>(count);
        for (DynamicObject shareFactorDy : shareFactors) {
            Object[] dimValue = new Object[2];
            dimValue[0] = dimJsonProperty.getValueFast(shareFactorDy);
            dimValue[1] = factorValueProperty.getValueFast(shareFactorDy);
            dimValues.add(dimValue);
        }
        return dimValues;
    }

    /**
     * Creates one edit control per runtime column, namely the optional period column, one per
     * parent dimension and the decimal value column, and registers them with createControlIndex.
     * Keys and types must match the properties added in getEntityType. An exception is logged and
     * stops the build before createControlIndex is reached.
     */
    private void initRunTimeColumnMeta() {

        try {
            IFormView view = this.getView();
            IFormView parentView = view.getParentView();
            IDataModel parentModel = parentView.getModel();

            List<Control> controlList = new ArrayList<>(3);

            //期间分摊因子，需要新增期间维度（动态属性）
            if ("0".equals(parentModel.getValue("factortype"))) {
                // The analysis model is read from cache and FormPluginUtil.getBaseEntityId gives
                // the base entity that the period column points to.
                Long analysisModelId = (Long) parentModel.getValue("analysis_model_id");
                DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
                String periodEntity = FormPluginUtil.getBaseEntityId(analysisModelObj, "1");

                Map<String, Object> params = new HashMap<>();
                params.put(PARAMS_VISIBLE, "");
                // The lock string lists the submit, audit, edit and new statuses; dimension and
                // value columns pass no params, so they keep the default visible and lock
                // settings.
                params.put(PARAMS_LOCK, "submit,audit,edit,new");
                controlList.add(this.buildRunTimeFieldMeta("1", "period", periodName, periodEntity, "12345678912345", null, params));
            }

            DynamicObjectCollection dimensionCol = (DynamicObjectCollection) parentModel.getValue("dimension");
            for (DynamicObject obj : dimensionCol) {
                // Column 1 of each parent dimension row holds the dimension object; its number
                // becomes the column key, so two dimensions with the same number would map to one
                // key.
                DynamicObject dimensionObj = (DynamicObject) obj.get(1);
                String number = dimensionObj.getString("number");
                String dimensionType = (String) dimensionObj.get("dimensiontype");
                String name = dimensionObj.getString("name");
                String sourceEntity = this.getDimensionSourceNumber(DimensionTypeEnum.getEnum(dimensionType), dimensionObj);
                String pkId = dimensionObj.get("id").toString();
                //枚举维度的值与标题
                Map<String, String> enumMap = dimensionObj.getDynamicObjectCollection("entryentityenums").stream()
                        .collect(Collectors.toMap(dy -> dy.getString("value"), dy -> dy.getString("title")));

                // enumMap is passed for every dimension but only read for DENUMS.
                controlList.add(this.buildRunTimeFieldMeta(dimensionType, number, name, sourceEntity, pkId, enumMap, null));
            }
            //值（动态属性）
            controlList.add(this.buildRunTimeFieldMeta("decimal", "value", valueName, null, "12345678954321", null, null));
            view.createControlIndex(controlList);
        } catch (Exception ex) {
            log.error(String.format("initRunTimeColumnMeta error : %s", ex.getMessage()));
        }
    }

    /**
     * Describes the show_entry columns as a map and sends it to the client's createGridColumns
     * method: the seq column, period when factortype is "0", one column per dimension with an
     * editor chosen by dimension type, then the summed value column. The order of the list is the
     * display order.
     */
    private void buildColumnUI() {
        try {
            IFormView view = this.getView();
            IFormView parentView = view.getParentView();
            IDataModel parentModel = parentView.getModel();
            // Without loaded parent data there are no dimensions to describe, so nothing is sent.
            if (!parentModel.isDataLoaded()) {
                return;
            }
            Map<String, Object> entryEntityMap = new HashMap<>();
            entryEntityMap.put("rk", "rk");
            entryEntityMap.put("fseq", "fseq");

            List<Map<String, Object>> list = new ArrayList<>(4);
            list.add(this.genRKColumn());

            //期间分摊因子
            if ("0".equals(parentModel.getValue("factortype"))) {
                Map<String, Object> periodMap = this.genColumn("period", periodName, this.genF7Editor(), false);

                //期间单据下调整期间列的显示设置
                if ("pa_sharefactor_period".equals(parentView.getEntityId())) {
                    // On the period bill the period column gets vi 10 instead of the 63 that
                    // genColumn sets by default.
                    periodMap.put("vi", 10);
                }
                list.add(periodMap);
            }

            DynamicObjectCollection dimensionCol = (DynamicObjectCollection) parentModel.getValue("dimension");
            for (DynamicObject obj : dimensionCol) {
                DynamicObject dimensionObj = (DynamicObject) obj.get(1);
                String number = dimensionObj.getString("number");
                DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum((String) dimensionObj.get("dimensiontype"));
                String name = dimensionObj.getString("name");

                Map<String, Object> editorMap;
                // An unsupported type throws KDBizException, which the catch below logs, so no
                // columns at all are sent, not just that one.
                switch (dimensionType) {
                    case ASSISTANTDATA:
                    case DATABASE:
                        editorMap = this.genF7Editor();
                        break;
                    case DENUMS:
                        editorMap = this.genEnumEditor();
                        break;
                    case OTHER:
                        editorMap = this.genTextEditor();
                        break;

                    default:
                        throw new KDBizException(ResManager.loadKDString("不支持的维度类型", "PAShareFactorFlexFormPlugin_2", "fi-pa-formplugin", new Object[0]));
                }

                Map<String, Object> cssMap = this.genColumn(number, name, editorMap, false);

                list.add(cssMap);
            }

            // Only the value column asks for a sum.
            Map<String, Object> valueMap = this.genColumn("value", valueName, this.genDecimalEditor(), true);

            list.add(valueMap);

            entryEntityMap.put("columns", list);

            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            // The whole map is passed as the single argument of createGridColumns on the
            // show_entry control.
            clientViewProxy.preInvokeControlMethod("show_entry", "createGridColumns", new Object[]{entryEntityMap});
        } catch (Exception ex) {
            log.error(String.format("buildColumnUI error : %s", ex.getMessage()));
        }
    }

    /**
     * Builds the row number column bound to seq, headed # and 50 wide, with filtering and sorting
     * turned off.
     */
    public Map<String, Object> genRKColumn() {
        Map<String, Object> map = new HashMap<>(4);
        map.put("dataIndex", "seq");
        map.put("header", new LocaleString("#"));
        map.put("visible", Boolean.TRUE);
        map.put("filter", Boolean.FALSE);
        map.put("sort", Boolean.FALSE);
        map.put("width", 50);

        return map;
    }

    /**
     * Shared column description: dataIndex must equal the row property name from getEntityType for
     * the cell to bind to data; width is 100px, filtering on, sorting off, and needSum adds sum 1.
     */
    public Map<String, Object> genColumn(String key, String name, Map<String, Object> editor, boolean needSum) {
        Map<String, Object> map = new HashMap<>();
        map.put("dataIndex", key);
        map.put("filter", Boolean.TRUE);
        map.put("l", 0);
        map.put("vi", 63);
        map.put("sort", Boolean.FALSE);
        map.put("w", new LocaleString("100px"));
        map.put("header", new LocaleString(name));
        map.put("editor", editor);
        if (needSum) {
            map.put("sum", 1);
        }

        return map;
    }

    /**
     * Editor of type basedata, used for the period column and for assistant-data and basedata
     * dimensions; the list filtering for these pickers is applied in beforeF7Select.
     */
    public Map<String, Object> genF7Editor() {
        Map<String, Object> editor = new HashMap<>();
        editor.put("type", "basedata");
        editor.put("con", "()");
        editor.put("dsp", "name,number");
        editor.put("dst", 0);
        editor.put("ep", 0);
        editor.put("mi", Boolean.TRUE);
        editor.put("qan", Boolean.FALSE);

        return editor;
    }

    /**
     * Combo editor with an empty item list; the items are set on the ComboProp in getEntityType
     * and on the ComboEdit in buildRunTimeFieldMeta.
     */
    public Map<String, Object> genEnumEditor() {
        Map<String, Object> editor = new HashMap<>();
        editor.put("type", "combo");
        editor.put("mi", Boolean.TRUE);
        editor.put("eb", Boolean.TRUE);
        editor.put("st", new ArrayList<>(4));
        editor.put("sd", Boolean.FALSE);
        editor.put("vas", "underline");

        return editor;
    }

    /**
     * Text editor used for dimensions of type OTHER.
     */
    public Map<String, Object> genTextEditor() {
        Map<String, Object> editor = new HashMap<>();
        editor.put("type", "text");
        editor.put("mi", Boolean.TRUE);
        editor.put("eb", Boolean.TRUE);
        editor.put("isshowtooltip", Boolean.TRUE);

        return editor;
    }

    /**
     * Number editor for the value column, accepting values from -9999999999999 to 9999999999999.
     */
    public Map<String, Object> genDecimalEditor() {
        Map<String, Object> editor = new HashMap<>();
        editor.put("type", "number");
        editor.put("mi", Boolean.TRUE);
        editor.put("max", 9999999999999L);
        editor.put("maxm", "]");
        editor.put("min", -9999999999999L);
        editor.put("minm", "[");
        editor.put("nt", "D");
        editor.put("pc", 23);
        editor.put("roundMethod", 1);
        editor.put("sc", 10);
        editor.put("vas", "underline");
        editor.put("zs", Boolean.TRUE);

        return editor;
    }

    /**
     * Builds one runtime column: a field definition added to the form's runtime entity metadata,
     * wrapped by an EntryFieldAp whose id is pkId, turned into a control bound to this model and
     * view under show_entry, added to the grid container and returned. type "decimal" gives a
     * decimal column; other types go through DimensionTypeEnum and give a basedata, combo or text
     * control, or null.
     */
    private Control buildRunTimeFieldMeta(String type, String columnNumber, String columnName, String sourceEntity, String pkId, Map<String, String> enumMap, Map<String, Object> params) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Container entryContainer = (Container) this.getControl("show_entry");

        MainEntityType mainType = model.getDataEntityType();
        // The form and entity runtime metadata are read by the main entity's name on every call,
        // so each column costs two metadata reads.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        // params may be null, in which case visible and lock keep their defaults.
        if (params != null) {
            entryFieldAp.setVisible((String) params.get(PARAMS_VISIBLE));
            entryFieldAp.setLock((String) params.get(PARAMS_LOCK));
        }
        if ("decimal".equals(type)) {
            DecimalField decimalField = new DecimalField();
            // Each field gets a fresh short id, while the entry appearance reuses pkId, which for
            // dimensions is the dimension record's id.
            decimalField.setId(Uuid8.generateShortUuid());
            decimalField.setKey(columnNumber);
            decimalField.setName(new LocaleString(columnName));
            decimalField.setMustInput(true);
            decimalField.setEntityMetadata(entityMeta);

            entityMeta.getItems().add(decimalField);

            entryFieldAp.setId(pkId);
            entryFieldAp.setFieldId(pkId);
            entryFieldAp.setKey(columnNumber);
            entryFieldAp.setName(new LocaleString(columnName));
            entryFieldAp.setField(decimalField);
            entryFieldAp.setWidth(new LocaleString("100px"));
            // The appearance and the built control both carry summary 1, in line with the sum flag
            // buildColumnUI gives the value column.
            entryFieldAp.setSummary(1);
            // buildRuntimeControl returns a control of the field's kind, so the cast matches the
            // field set above; the other branches follow the same pattern.
            DecimalEdit decimalEdit = (DecimalEdit) entryFieldAp.buildRuntimeControl();
            decimalEdit.setFieldKey(columnNumber);
            decimalEdit.setModel(model);
            decimalEdit.setView(view);
            decimalEdit.setEntryKey("show_entry");

            decimalEdit.setSummary(1);
            entryContainer.getItems().add(decimalEdit);
            return decimalEdit;

        } else {
            // An unknown type string gives null here and no column is built.
            DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(type);
            if (dimensionTypeEnum == null) {
                return null;
            }
            switch (dimensionTypeEnum) {
                case ASSISTANTDATA:
                case DATABASE: {

                    BasedataField basedataField = new BasedataField();
                    basedataField.setId(Uuid8.generateShortUuid());
                    basedataField.setKey(columnNumber);
                    basedataField.setName(new LocaleString(columnName));
                    basedataField.setBaseEntityId(sourceEntity);
                    basedataField.setMustInput(true);
                    // name is the display property in both the field metadata and the control, so
                    // cells show the names of selected records.
                    basedataField.setDisplayProp("name");
                    basedataField.setEntityMetadata(entityMeta);
                    entityMeta.getItems().add(basedataField);

                    entryFieldAp.setId(pkId);
                    entryFieldAp.setFieldId(pkId);
                    entryFieldAp.setKey(columnNumber);
                    entryFieldAp.setName(new LocaleString(columnName));
                    entryFieldAp.setField(basedataField);
                    entryFieldAp.setWidth(new LocaleString("100px"));
                    entryFieldAp.setQuickAddNew(false);
                    BasedataEdit bsEdit = (BasedataEdit) entryFieldAp.buildRuntimeControl();

                    bsEdit.setFieldKey(columnNumber);
                    bsEdit.setModel(model);
                    bsEdit.setView(view);
                    bsEdit.setDisplayProp("name");
                    bsEdit.setEntryKey("show_entry");
                    // Registering this plugin routes every picker opening in this column to
                    // beforeF7Select.
                    bsEdit.addBeforeF7SelectListener(this);
                    entryContainer.getItems().add(bsEdit);
                    return bsEdit;
                }
                case DENUMS: {

                    ComboField comboField = new ComboField();
                    comboField.setId(Uuid8.generateShortUuid());
                    comboField.setKey(columnNumber);
                    comboField.setName(new LocaleString(columnName));
                    comboField.setMustInput(true);
                    comboField.setEntityMetadata(entityMeta);
                    entityMeta.getItems().add(comboField);

                    entryFieldAp.setId(pkId);
                    entryFieldAp.setFieldId(pkId);
                    entryFieldAp.setKey(columnNumber);
                    entryFieldAp.setName(new LocaleString(columnName));
                    entryFieldAp.setField(comboField);
                    entryFieldAp.setWidth(new LocaleString("100px"));
                    ComboEdit comboEdit = (ComboEdit) entryFieldAp.buildRuntimeControl();
                    comboEdit.setFieldKey(columnNumber);
                    comboEdit.setModel(model);
                    comboEdit.setView(view);
                    comboEdit.setEntryKey("show_entry");

                    // enumMap must be non-null here; each entry becomes a combo item with its
                    // title as caption and its value as stored value.
                    List<ComboItem> comboItemList = enumMap.entrySet().stream()
                            .map(dy -> new ComboItem(new LocaleString(dy.getValue()), dy.getKey()))
                            .collect(Collectors.toList());
                    comboEdit.setComboItems(comboItemList);
                    entryContainer.getItems().add(comboEdit);
                    return comboEdit;
                }
                case OTHER: {

                    TextField textField = new TextField();
                    textField.setId(Uuid8.generateShortUuid());
                    textField.setKey(columnNumber);
                    textField.setName(new LocaleString(columnName));
                    textField.setMustInput(true);
                    textField.setEntityMetadata(entityMeta);
                    entityMeta.getItems().add(textField);

                    entryFieldAp.setId(pkId);
                    entryFieldAp.setFieldId(pkId);
                    entryFieldAp.setKey(columnNumber);
                    entryFieldAp.setName(new LocaleString(columnName));
                    entryFieldAp.setField(textField);
                    entryFieldAp.setWidth(new LocaleString("100px"));
                    TextEdit textEdit = (TextEdit) entryFieldAp.buildRuntimeControl();
                    textEdit.setFieldKey(columnNumber);
                    textEdit.setModel(model);
                    textEdit.setView(view);
                    textEdit.setEntryKey("show_entry");

                    entryContainer.getItems().add(textEdit);
                    return textEdit;
                }
                default:
                    break;
            }
        }

        return null;
    }

    /**
     * Supplies the row type of show_entry by cloning the original entity type and adding runtime
     * properties: a period basedata with period_id when factortype is "0", one property per parent
     * dimension, and a decimal value. Each addition rebuilds the property indexes and sets the new
     * type again, so additions made before an exception stay in the type that was last set; the
     * exception itself is only logged.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            IDataModel parentModel = getView().getParentView().getModel();
            MainEntityType originalEntityType = e.getOriginalEntityType();
            // Working on a clone leaves the original entity type unchanged.
            MainEntityType newEntityType = (MainEntityType) originalEntityType.clone();
            if (newEntityType == null) {
                return;
            }
            EntryProp entry = (EntryProp) newEntityType.getProperty("show_entry");
            DynamicObjectType entryType = entry.getDynamicCollectionItemPropertyType();

            //期间分摊因子，增加期间基础资料属性
            if ("0".equals(parentModel.getValue("factortype"))) {
                Long analysisModelId = (Long) parentModel.getValue("analysis_model_id");
                DynamicObject analysisModelObj = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId, "pa_analysismodel");
                String periodEntity = FormPluginUtil.getBaseEntityId(analysisModelObj, "1");

                BasedataProp periodProp = new BasedataProp();
                periodProp.setName("period");
                periodProp.setBaseEntityId(periodEntity);
                periodProp.setDisplayName(new LocaleString(periodName));
                // The complex type is the cached type of the period entity, so the property can
                // hold full period objects.
                periodProp.setComplexType(EntityMetadataCache.getDataEntityType(periodEntity));
                periodProp.setFeatures(FeatureOption.Copyable.getValue());

                LongProp periodIdProp = new LongProp();
                periodIdProp.setName("period_id");
                // The period object is linked to period_id, so the selected id is kept in its own
                // property next to the object.
                periodProp.setRefIdProp(periodIdProp);
                periodProp.setRefIdPropName(periodIdProp.getName());

                entryType.addProperty(periodProp);
                entryType.addProperty(periodIdProp);

                // Indexes are rebuilt after adding properties so lookups by the new names succeed.
                newEntityType.createPropIndexsNoCache();
                e.setNewEntityType(newEntityType);
            }

            DynamicObjectCollection dimensionCol = (DynamicObjectCollection) parentModel.getValue("dimension");
            for (DynamicObject obj : dimensionCol) {
                DynamicObject dimensionObj = (DynamicObject) obj.get(1);
                String number = dimensionObj.getString("number");
                DimensionTypeEnum dimensionType = DimensionTypeEnum.getEnum((String) dimensionObj.get("dimensiontype"));
                String name = dimensionObj.getString("name");

                Map<String, String> enumMap = dimensionObj.getDynamicObjectCollection("entryentityenums").stream()
                        .collect(Collectors.toMap(dy -> dy.getString("value"), dy -> dy.getString("title")));

                String sourceEntity;
                switch (dimensionType) {
                    case ASSISTANTDATA:
                    case DATABASE:
                        sourceEntity = this.getDimensionSourceNumber(dimensionType, dimensionObj);
                        BasedataProp newBaseDataProperty = new BasedataProp();
                        newBaseDataProperty.setName(number);
                        newBaseDataProperty.setBaseEntityId(sourceEntity);
                        newBaseDataProperty.setDisplayName(new LocaleString(name));
                        newBaseDataProperty.setComplexType(EntityMetadataCache.getDataEntityType(sourceEntity));
                        newBaseDataProperty.setFeatures(FeatureOption.Copyable.getValue());

                        //主键为字符串类型的基础资料使用文本型引用属性
                        PKFieldProp pkProp = PADimensionModel.isStringPrimaryKeyType(sourceEntity) ? new VarcharProp() : new LongProp();
                        // The reference id is named after the dimension, e.g. a dimension numbered
                        // dept gets dept_id.
                        pkProp.setName(number + "_id");
                        newBaseDataProperty.setRefIdProp((IDataEntityProperty) pkProp);
                        newBaseDataProperty.setRefIdPropName(pkProp.getName());

                        entryType.addProperty(newBaseDataProperty);
                        entryType.addProperty((DynamicProperty) pkProp);
                        break;
                    case DENUMS:
                        ComboProp newComboProperty = new ComboProp();
                        newComboProperty.setName(number);
                        newComboProperty.setDisplayName(new LocaleString(name));


                        // Each ValueMapItem takes the enum value as stored value and the title as
                        // caption, with null as its first argument.
                        List<ValueMapItem> comboItems = enumMap.entrySet().stream()
                                .map(dy -> new ValueMapItem(null, dy.getKey(), new LocaleString(dy.getValue())))
                                .collect(Collectors.toList());
                        newComboProperty.setComboItems(comboItems);
                        newComboProperty.setFeatures(FeatureOption.Copyable.getValue());

                        entryType.addProperty(newComboProperty);
                        break;
                    case OTHER:
                        TextProp newTextProperty = new TextProp();
                        newTextProperty.setName(number);
                        newTextProperty.setDisplayName(new LocaleString(name));
                        newTextProperty.setFeatures(FeatureOption.Copyable.getValue());
                        entryType.addProperty(newTextProperty);
                        break;

                    default:
                        throw new KDBizException(ResManager.loadKDString("不支持的维度类型", "PAShareFactorFlexFormPlugin_2", "fi-pa-formplugin", new Object[0]));
                }
                // Indexes are rebuilt and the type set again after each dimension, not only once
                // at the end.
                newEntityType.createPropIndexsNoCache();
                e.setNewEntityType(newEntityType);
            }

            // The name value must match the value column key used by the grid and the fill in
            // buildDataToShowEntry.
            DecimalProp decimalProp = new DecimalProp();
            decimalProp.setName("value");
            decimalProp.setDisplayName(new LocaleString(valueName));
            decimalProp.setFeatures(FeatureOption.Copyable.getValue());
            entryType.addProperty(decimalProp);

            newEntityType.createPropIndexsNoCache();
            e.setNewEntityType(newEntityType);
        } catch (Exception ex) {
            log.error(String.format("getEntityType error : %s", ex.getMessage()));
        }

    }

    /**
     * Returns the base entity a dimension picks from: the fixed assistant data detail entity for
     * ASSISTANTDATA, the dimension's own dimensionsource.number for DATABASE or PERIOD, and null
     * for other types such as DENUMS and OTHER.
     */
    private String getDimensionSourceNumber(DimensionTypeEnum dimensionType, DynamicObject dimensionObj) {
        if (DimensionTypeEnum.ASSISTANTDATA == dimensionType) {
            return "bos_assistantdata_detail";
        } else if (DimensionTypeEnum.DATABASE == dimensionType || DimensionTypeEnum.PERIOD == dimensionType) {
            return dimensionObj.getString("dimensionsource.number");
        }
        return null;
    }

    /**
     * Turns on multi-select in every picker and narrows the list by the dimension whose number
     * equals the control key. Assistant data is filtered by group, other basedata by the
     * dimension's typefield and group_id, and a key matching no dimension, such as period, falls
     * through to the analysis model's period dimension when factortype is "0".
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        final ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        param.setMultiSelect(true);
        IFormView view = this.getView();
        IDataModel parentModel = view.getParentView().getModel();
        BasedataProp prop = (BasedataProp) beforeF7SelectEvent.getProperty();
        String baseEntityId = prop.getBaseEntityId();
        ListFilterParameter listFilter = param.getListFilterParameter();
        BasedataEdit source = (BasedataEdit) beforeF7SelectEvent.getSource();
        String key = source.getKey();
        // 0 means no group has been found, in which case no filter is set.
        Long groupId = 0L;

        DynamicObjectCollection dimensionCol = (DynamicObjectCollection) parentModel.getValue("dimension");
        //辅助资料过滤分组
        if ("bos_assistantdata_detail".equals(baseEntityId)) {
            for (DynamicObject obj : dimensionCol) {
                DynamicObject dimensionObj = (DynamicObject) obj.get(1);
                String number = dimensionObj.getString("number");
                if (key.equals(number)) {
                    groupId = (Long) dimensionObj.get("assistantsource_id");
                    break;
                }
            }
            // A filter is set only when a matching dimension supplied a nonzero group.
            if (groupId != 0) {
                listFilter.setFilter(new QFilter("group", "=", groupId));
            }
        } else {
            for (DynamicObject obj : dimensionCol) {
                DynamicObject dimensionObj = (DynamicObject) obj.get(1);
                String number = dimensionObj.getString("number");
                if (key.equals(number)) {
                    String typeField = dimensionObj.getString("typefield");
                    groupId = (Long) dimensionObj.get("group_id");
                    // Both a type field and a nonzero group are needed; e.g. a typefield with
                    // group_id 0 leaves the list unfiltered.
                    if (typeField != null && !typeField.isEmpty() && groupId != 0) {
                        listFilter.setFilter(new QFilter(typeField, "=", groupId));
                    }
                    // Returning on the first match means the period branch below runs only for
                    // keys that are no dimension number.
                    return;
                }
            }
            //期间维度过滤分组
            String factorType = (String) parentModel.getValue("factortype");
            if ("0".equals(factorType)) {
                // Loaded with loadSingle on each opening of the period picker, while the column
                // builders use loadSingleFromCache.
                DynamicObject analysisModel = BusinessDataServiceHelper.loadSingle(parentModel.getValue("analysis_model_id"), "pa_analysismodel");
                DynamicObjectCollection cols = analysisModel.getDynamicObjectCollection("dimension_entry");
                // Only the first dimension_entry row whose necessity_dim equals the PERIOD code is
                // used; when there is none, the period list stays unfiltered.
                DynamicObject periodObj = cols.stream().filter(dy -> DimensionNecessityEnum.PERIOD.getCode().equals(dy.getString("necessity_dim"))).findFirst().orElse(null);
                if (periodObj != null) {
                    DynamicObject dimensionPeriod = periodObj.getDynamicObject("dimension");
                    String periodTypeField = dimensionPeriod.getString("typefield");
                    Long periodGroupId = (Long) dimensionPeriod.get("group_id");
                    if (periodTypeField != null && !periodTypeField.isEmpty() && periodGroupId != 0) {
                        listFilter.setFilter(new QFilter(periodTypeField, "=", periodGroupId));
                    }
                }
            }
        }
    }
}
