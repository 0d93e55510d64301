/*
 * Builds a form whose entry grid "entryentitylimit" gets one column for each map in the JSON
 * custom parameter "params", and fills its rows from the JSON custom parameter "detailParams".
 * Each column is keyed columnNumber_i, where i is the position in params, and its kind comes from
 * receivedimtype: missing or "3" for text, "6" for a combo, "decimal" for a number, and anything
 * else for base data. Three steps must agree on these keys: initialize adds field metadata and
 * runtime controls, getEntityType adds entry properties, and createNewData sends the grid columns
 * to the client. Edits or row changes then clear the parent form's "savesublimit" entry.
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

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.model.impl.PADimensionModel;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class PAShareRuleLimitCombFormPlugin extends AbstractBasePlugIn {
    /**
     * Written to only when cloning the entity type fails in getEntityType.
     */
    private static final Log logger = LogFactory.getLog(PAShareRuleLimitCombFormPlugin.class);

    /**
     * Item keys on the "advcontoolbarap" toolbar. Clicking either one triggers changeData in
     * itemClick.
     */
    private static final String ADD_ROW_LIMIT = "addrowlimit";
    private static final String DELETE_ROW_LIMIT = "deleterowlimit";

    /**
     * Runs intiColumnMeta so that the dynamic runtime controls exist before registerListener looks
     * them up with getControl.
     */
    @Override
    public void initialize() {
        super.initialize();
        //初始化动态列元数据
        intiColumnMeta();
    }

    /**
     * Adds the dynamic properties to a clone of the original entity type and returns the clone, so
     * the original type object is left unmodified. If params is empty or the clone fails, no new
     * type is set and the form keeps its original type.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        /**
         * 动态添加维度列到实体模型
         */
        List<Map<String, Object>> paramList = getParams();
        if (CollectionUtils.isEmpty(paramList)) {
            return;
        }

        // Property keys added later must match the field keys that intiColumnMeta built, which are
        // columnNumber_i with the same i.
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException ex) {
            if (PAShareRuleLimitCombFormPlugin.logger.isErrorEnabled()) {
                PAShareRuleLimitCombFormPlugin.logger.error("[FI-PA]MainType Clone Failure!", ex);
            }
        }
        // A failed clone has already been logged, so the form silently keeps the plain entity
        // type.
        if (Objects.isNull(newMainType)) {
            return;
        }

        //注册分录动态列到模型
        registerDynamicProps(newMainType, paramList);
        //重建索引
        newMainType.createPropIndexsNoCache();


        // 返回新的数据实体类型
        e.setNewEntityType(newMainType);
    }

    /**
     * 生成动态列UI
     *
     * @param e
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        // Only builds the client grid columns. Row data is added afterwards, in
        // afterCreateNewData.
        buildColumnUI();
    }

    /**
     * 生成动态列表数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The toolbar is hidden when the caller passes showEnable=true; the rows are filled in
        // either case.
        setFleVisible();    //设置新增、删除按钮是否可见
        //根据传入参数填充数据
        fillDataAll();
    }

    /**
     * Every F7 column gets a click listener and an id filter, and the toolbar gets the item-click
     * listener used by itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册F7的筛选条件事件
        addListeners();
        // Without this registration, itemClick never receives the add-row or delete-row keys.
        addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    /**
     * A case for each of the two toolbar keys falls into changeData; any other item key does
     * nothing beyond the base handling.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case ADD_ROW_LIMIT:
            case DELETE_ROW_LIMIT:
                changeData();
            default:
                break;
        }
    }

    /**
     * 删除列中数据刷新分录
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Reacts to a change in any field of this form, not only the dynamic columns.
        changeData();
    }


    /**
     * 初始化元数据
     */
    private void intiColumnMeta() {

        //动态列控件也需要添加单据视图
        java.util.List<Control> controlList = new ArrayList<>();

        // Runtime controls are appended to this container's item list so that the view can render
        // and index them.
        Container entryContainer = (Container) getControl("entryentitylimit");

        MainEntityType mainType = getModel().getDataEntityType();
        // Resolves the form metadata from the entity's name, then the entity metadata from the
        // form's entity id; the new field definitions are attached to that entity metadata.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(
                formMeta.getEntityId(),MetaCategory.Entity);

        // The metadata is read before this check, so an empty params list still costs the two
        // metadata reads but adds nothing.
        List<Map<String, Object>> paramList = getParams();
        //参数未传递
        if (CollectionUtils.isEmpty(paramList)) {
            return;
        }
        // One EntryFieldAp is reused for every column. Its id, key, field and width are reset on
        // each pass before buildRuntimeControl, so every control is built from the current
        // column's settings.
        EntryFieldAp entryFieldAp = new EntryFieldAp();
        int i = 0;
        // i counts every param, whatever its type. That keeps columnNumber_i identical to the keys
        // used in registerDynamicProps, buildColumnUI, getF7Field and fillData. For example,
        // params [org, acct] give the keys org_0 and acct_1.
        for (Map<String, Object> map : paramList) {
            Object columnKey = map.get("columnKey");
            Object columnName = map.get("columnName");
            Object columnNumber = map.get("columnNumber");
            Object mateType = map.get("receivedimtype");
            Object text = map.get("receivedimensiontext_tag");
            // A missing receivedimtype is treated as text, in the same way as buildColumnUI and
            // fillData treat it.
            if (Objects.isNull(mateType) || mateType.toString().equalsIgnoreCase("3")) {
                //添加文本字段
                TextField textField = new TextField();
                textField.setId(Uuid8.generateShortUuid());
                // Every field is marked mandatory, and the field, layout item and control all
                // share this key so that the model binds to them.
                textField.setKey(columnNumber.toString() + "_" + i);
                textField.setName(new LocaleString(columnName.toString()));
                textField.setMustInput(true);
                textField.setEntityMetadata(entityMeta);
                entityMeta.getItems().add(textField);

                entryFieldAp.setId(Uuid8.generateShortUuid());
                entryFieldAp.setFieldId(Uuid8.generateShortUuid());
                entryFieldAp.setKey(columnNumber.toString() + "_" + i);
                entryFieldAp.setName(new LocaleString(columnName.toString()));
                entryFieldAp.setField(textField);
                entryFieldAp.setWidth(new LocaleString("100px"));

                // The built control is bound to this form's model, view and entry key so that cell
                // edits go to the matching entry property.
                TextEdit textEdit = (TextEdit) entryFieldAp.buildRuntimeControl();
                textEdit.setFieldKey(columnNumber.toString() + "_" + i);
                textEdit.setModel(getModel());
                textEdit.setView(getView());
                textEdit.setEntryKey("entryentitylimit");

                // Adding the control to both the container and controlList lets
                // getView().createControlIndex register it for getControl lookups.
                entryContainer.getItems().add(textEdit);
                controlList.add(textEdit);

            } else if ("6".equalsIgnoreCase(mateType.toString())) {
                //添加枚举字段
                ComboField comboField = new ComboField();
                comboField.setId(Uuid8.generateShortUuid());
                comboField.setKey(columnNumber.toString() + "_" + i);
                comboField.setName(new LocaleString(columnName.toString()));
                comboField.setMustInput(true);
                comboField.setEntityMetadata(entityMeta);
                entityMeta.getItems().add(comboField);

                entryFieldAp.setId(Uuid8.generateShortUuid());
                entryFieldAp.setFieldId(Uuid8.generateShortUuid());
                entryFieldAp.setKey(columnNumber.toString() + "_" + i);
                entryFieldAp.setName(new LocaleString(columnName.toString()));
                entryFieldAp.setField(comboField);
                entryFieldAp.setWidth(new LocaleString("100px"));

                ComboEdit comboEdit = (ComboEdit) entryFieldAp.buildRuntimeControl();
                comboEdit.setFieldKey(columnNumber.toString() + "_" + i);
                comboEdit.setModel(getModel());
                comboEdit.setView(getView());
                comboEdit.setEntryKey("entryentitylimit");

                // receivedimensiontext_tag holds a JSON object of value to label. For example,
                // {"1":"Yes","0":"No"} gives the items ("Yes","1") and ("No","0"). A missing or
                // empty tag gives a combo with no items.
                Map<String, String> textMap = ObjectUtils.isEmpty(text) ? new HashMap<>() :
                        JSON.parseObject(text.toString(), new TypeReference<HashMap<String, String>>() {
                        });

                // Items follow HashMap iteration order, not the key order in the JSON text.
                List<ComboItem> comboItems = textMap
                        .entrySet()
                        .stream()
                        .map(v -> new ComboItem(new LocaleString(v.getValue()), v.getKey()))
                        .collect(Collectors.toList());

                comboEdit.setComboItems(comboItems);

                entryContainer.getItems().add(comboEdit);
                controlList.add(comboEdit);
            } else if (mateType.toString().equalsIgnoreCase("decimal")) {
                DecimalField decimalField = new DecimalField();
                decimalField.setId(Uuid8.generateShortUuid());
                decimalField.setKey(columnNumber.toString() + "_" + i);
                decimalField.setName(new LocaleString(columnName.toString()));
                decimalField.setMustInput(true);
                decimalField.setEntityMetadata(entityMeta);
                entityMeta.getItems().add(decimalField);

                entryFieldAp.setId(Uuid8.generateShortUuid());
                entryFieldAp.setFieldId(Uuid8.generateShortUuid());
                entryFieldAp.setKey(columnNumber.toString() + "_" + i);
                entryFieldAp.setName(new LocaleString(columnName.toString()));
                entryFieldAp.setField(decimalField);
                entryFieldAp.setWidth(new LocaleString("100px"));
                DecimalEdit decimalEdit = (DecimalEdit) entryFieldAp.buildRuntimeControl();
                decimalEdit.setFieldKey(columnNumber.toString() + "_" + i);
                decimalEdit.setModel(getModel());
                decimalEdit.setView(getView());
                decimalEdit.setEntryKey("entryentitylimit");

                entryContainer.getItems().add(decimalEdit);
                controlList.add(decimalEdit);
            } else {
                //添加f7字段
                BasedataField basedataField = new BasedataField();
                basedataField.setId(Uuid8.generateShortUuid());
                basedataField.setKey(columnNumber.toString() + "_" + i);
                basedataField.setName(new LocaleString(columnName.toString()));
                // columnKey names the base-data entity that this F7 column selects from.
                basedataField.setBaseEntityId(columnKey.toString());
                basedataField.setMustInput(true);
                basedataField.setEntityMetadata(entityMeta);
                entityMeta.getItems().add(basedataField);

                entryFieldAp.setId(Uuid8.generateShortUuid());
                entryFieldAp.setFieldId(Uuid8.generateShortUuid());
                entryFieldAp.setKey(columnNumber.toString() + "_" + i);
                entryFieldAp.setName(new LocaleString(columnName.toString()));
                entryFieldAp.setField(basedataField);
                entryFieldAp.setWidth(new LocaleString("100px"));

                // Turns off quick-add of new base data from this F7.
                entryFieldAp.setQuickAddNew(false);

                BasedataEdit bsEdit = (BasedataEdit) entryFieldAp.buildRuntimeControl();
                bsEdit.setFieldKey(columnNumber.toString() + "_" + i);
                bsEdit.setModel(getModel());
                bsEdit.setView(getView());
                bsEdit.setEntryKey("entryentitylimit");

                entryContainer.getItems().add(bsEdit);
                controlList.add(bsEdit);
            }
            i++;
        }
        // Indexes the new controls only when at least one column was built.
        if (!controlList.isEmpty()) {
            getView().createControlIndex(controlList);
        }
    }

    /**
     * 注册动态属性到模型
     *
     * @param newMainType
     * @param paramList
     */
    private void registerDynamicProps(MainEntityType newMainType, List<Map<String, Object>> paramList) {
        // Properties are added to the entry type of "entryentitylimit" in the cloned main type,
        // not to the header.
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentitylimit");

        int i = 0;
        for (Map<String, Object> map : paramList) {
            Object columnKey = map.get("columnKey");
            String columnName = map.get("columnName").toString();
            String columnNumber = map.get("columnNumber").toString();
            Object text = map.get("receivedimensiontext_tag");
            Object mateType = map.get("receivedimtype");
            // This check casts receivedimtype to String and treats an empty string as text. In
            // intiColumnMeta and buildColumnUI an empty value is neither null, "3", "6" nor
            // "decimal", so it takes their base-data branch.
            if (StringUtils.isEmpty((String) mateType) || mateType.toString().equalsIgnoreCase("3")) {
                TextProp newProperty = new TextProp();
                newProperty.setName(columnNumber + "_" + i);
                newProperty.setDisplayName(new LocaleString(columnName));
                entryType.addProperty(newProperty);
            } else if ("6".equalsIgnoreCase(mateType.toString())) {
                //下拉枚举增加
                //新建comboProp属性对象
                Map<String, String> textMap = ObjectUtils.isEmpty(text) ? new HashMap<>() :
                        JSON.parseObject(text.toString(), new TypeReference<HashMap<String, String>>() {
                        });

                // Builds the model's combo values from the same value-to-label JSON used for the
                // runtime ComboEdit items, so stored values match the displayed options.
                List<ValueMapItem> comboItems = textMap
                        .entrySet()
                        .stream()
                        .map(v -> {
                            return new ValueMapItem(null, v.getKey(), new LocaleString(v.getValue()));
                        })
                        .collect(Collectors.toList());

                ComboProp comboProp = new ComboProp();
                comboProp.setName(columnNumber + "_" + i);
                comboProp.setDisplayName(new LocaleString(columnName));
                comboProp.setComboItems(comboItems);
                // 将属性添加到实体类型中
                entryType.addProperty(comboProp);
            } else if (mateType.toString().equalsIgnoreCase("decimal")) {
                //金额
                DecimalProp decimalProp = new DecimalProp();
                decimalProp.setName(columnNumber + "_" + i);
                decimalProp.setDisplayName(new LocaleString(columnName));
                entryType.addProperty(decimalProp);
            } else {
                // Base-data columns need two properties: the object property and a separate
                // reference id property named columnNumber_i_id, which is linked through
                // setRefIdProp and setRefIdPropName.
                BasedataProp newProperty = new BasedataProp();
                newProperty.setName(columnNumber + "_" + i);

                String columnKeyStr = columnKey.toString();

                newProperty.setBaseEntityId(columnKeyStr);
                newProperty.setDisplayName(new LocaleString(columnName));
                newProperty.setComplexType(EntityMetadataCache.getDataEntityType(columnKeyStr));
                //判断类型，生成对应的引用主键属性
                boolean isString = PADimensionModel.isStringPrimaryKeyType(columnKeyStr);

                // The id property's type follows the base entity's primary key: varchar for string
                // keys and long otherwise.
                PKFieldProp dy = isString ? new VarcharProp() : new LongProp();
                dy.setName(columnNumber + "_" + i + "_" + "id");

                newProperty.setRefIdProp(dy);
                newProperty.setRefIdPropName(dy.getName());
                entryType.addProperty(newProperty);
                entryType.addProperty(dy);

            }
            i++;
        }
    }

    /**
     * 通过ControlProp动态生成表格列
     */
    private void buildColumnUI() {
        List<Map<String, Object>> paramList = getParams();
        if (paramList == null || paramList.isEmpty()) {
            return;
        }
        // The client method receives rk and fseq entries plus a "columns" list whose first entry
        // is the row-number column.
        Map<String, Object> entryEntityMap = new HashMap<>();
        entryEntityMap.put("rk", "rk");
        entryEntityMap.put("fseq", "fseq");
        // The capacity is only a sizing hint; the list holds one more entry than params because of
        // the row-number column.
        List<Map<String, Object>> list = new ArrayList<>(paramList.size());

        //构建序号列
        Map<String, Object> rkMap = genRKColumn();
        list.add(rkMap);
        int i = 0;
        // Chooses the editor with the same rules as the field types in intiColumnMeta: text for
        // null or "3", combo for "6", number for "decimal", base data otherwise.
        for (Map<String, Object> map : paramList) {
            Object columnKey = map.get("columnKey");
            Object columnName = map.get("columnName");
            Object columnNumber = map.get("columnNumber");
            Object mateType = map.get("receivedimtype");
            //构建列controlProp中下列字段,每个map存放到list中
            Map<String, Object> cssMap = genColumn(columnNumber.toString() + "_" + i, columnName.toString(),
                    (Objects.isNull(mateType) || "3".equalsIgnoreCase(mateType.toString())) ? genTextEditor(true) :
                            ("6".equalsIgnoreCase(mateType.toString()) ? genEnumEditor() : ("decimal".equalsIgnoreCase(mateType.toString()) ? genDecimalEditor(true) : genF7Editor(true))));
            list.add(cssMap);
            i++;
        }

        //构建动态列
        entryEntityMap.put("columns", list);
        // Calls the grid's createGridColumns method on the client for the "entryentitylimit"
        // control, passing entryEntityMap.
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        //执行指定控件的方法，参数1，控件的drkey；参数2，控件的方法名；参数，方法的参数
        clientViewProxy.preInvokeControlMethod("entryentitylimit", "createGridColumns", entryEntityMap);

    }

    /**
     * Works on the parent form's model: unchecks "inputratiobox" if it is set, deletes all
     * "savesublimit" rows, then pushes the parent's changes to the client with sendFormAction.
     */
    private void changeData() {
        IFormView parentView = getView().getParentView();
        IDataModel model = parentView.getModel();
        if (Objects.isNull(model)) {
            return;
        }
        // The parent model is assumed to hold a boolean in "inputratiobox", because the value is
        // cast straight to boolean.
        boolean ratio = (boolean) model.getValue("inputratiobox");
        if (ratio) {
            model.setValue("inputratiobox", Boolean.FALSE);
        }
        // Every "savesublimit" row is removed whenever a limit row or value here changes.
        model.deleteEntryData("savesublimit");
        getView().sendFormAction(parentView);
    }

    /**
     * f7字段注册单击事件和构建F7筛选事件
     */
    private void addListeners() {
        // Field keys come from getF7Field, so only base-data columns get click and F7 listeners.
        String[] f7Field = getF7Field();
        if (f7Field == null || f7Field.length <= 0) {
            return;
        }
        addClickListeners(f7Field);

        // getControl finds these keys only because intiColumnMeta indexed the controls during
        // initialize.
        for (String field : f7Field) {
            BasedataEdit mtSourceEdit = this.getControl(field);
            mtSourceEdit.addBeforeF7SelectListener(
                    getDimensionBeforeF7SelectListener2(getF7FieldValue(field)));
        }
    }

    /**
     * Returns the ids allowed for one F7 field key, or null when params is empty or the column has
     * no receivedimid.
     */
    private Object[] getF7FieldValue(String field) {
        List<Map<String, Object>> params = getParams();
        if (params == null || params.isEmpty()) {
            return null;
        }
        // Ids are gathered for every qualifying column, but only the entry for the requested field
        // is returned.
        Map<String, Object[]> value = new HashMap<>(params.size());
        int i = 0;
        for (Map<String, Object> param : params) {
            //当前字段号
            String number = param.get("columnNumber").toString();
            //维度类型
            Object mateType = param.get("receivedimtype");
            //维度id
            Object dimIds = param.get("receivedimid");
            // Text, combo and missing types are skipped, as are blank id lists. The index i still
            // advances for skipped columns so that keys stay aligned.
            if (!Objects.isNull(mateType)
                    && !"3".equalsIgnoreCase(mateType.toString()) && !"6".equalsIgnoreCase(mateType.toString()) && !Objects.isNull(dimIds)
                    && !StringUtils.isBlank(dimIds.toString())) {
                String baseEntityNumber = (String) param.get("columnKey");
                boolean isStingPrimaryKey = PADimensionModel.isStringPrimaryKeyType(baseEntityNumber);
                //维度参数类型与主数据相同
                String[] split = dimIds.toString().split(",");
                Object[] ids = new Object[split.length];
                for (int j = 0; j < split.length; j++) {
                    // For example, receivedimid "10,20" becomes [10L, 20L] for a long-keyed
                    // entity, or ["10","20"] for a string-keyed one. A non-numeric id on a
                    // long-keyed entity makes Long.valueOf throw NumberFormatException.
                    ids[j] = isStingPrimaryKey ? split[j] : Long.valueOf(split[j]);
                }
                // Stores ids under the same columnNumber_i key as the F7 control.
                String key = number + "_" + i;
                value.put(key, ids);
                i++;
            } else {
                i++;
            }
        }
        // A field with no collected ids returns null, and the listener then adds no filter.
        return value.get(field);
    }

    /**
     * Lists the keys of the base-data columns, meaning those whose type is present and is not "3",
     * "6" or "decimal". Returns null for empty params and an empty array when no column qualifies.
     */
    private String[] getF7Field() {
        List<Map<String, Object>> params = getParams();
        if (null == params || params.isEmpty()) {
            return null;
        }
        List<String> fieldList = new ArrayList<>(params.size());
        int i = 0;
        // i advances on every param, so a key such as org_2 means the third param even when
        // earlier params were skipped.
        for (Map<String, Object> param : params) {
            String number = param.get("columnNumber").toString();
            Object mateType = param.get("receivedimtype");
            if (!Objects.isNull(mateType)) {
                // A null type counts as text here, so such a column gets no F7 listener.
                if (!"3".equalsIgnoreCase(mateType.toString()) && !"decimal".equalsIgnoreCase(mateType.toString()) && !"6".equalsIgnoreCase(mateType.toString())) {
                    fieldList.add(number + "_" + i);
                    i++;
                    continue;
                }
            }
            i++;
        }

        String[] strings = new String[fieldList.size()];
        fieldList.toArray(strings);
        return strings;
    }


    /**
     * 维度F7添加事件
     */
    private BeforeF7SelectListener getDimensionBeforeF7SelectListener2(Object[] ids) {
        // The returned listener adds an "id in" filter to each F7 selection on the field.
        return ev -> {
            // The ids are captured when the listener is registered, so every F7 on this field is
            // limited to those ids. Without ids the F7 stays unrestricted.
            if (ids != null) {
                // For example, ids [10L, 20L] limit the F7 list to base data with id 10 or 20.
                QFilter filter = new QFilter("id", "in", ids);
                ev.addCustomQFilter(filter);
            }
        };
    }

    /**
     * 是否显示明细列数据可操作
     */
    private void setFleVisible() {
        // Reads the showEnable custom parameter; a missing or false value leaves the toolbar
        // visible.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 是否隐藏分录的“新增\删除”按钮
        Object enable = formShowParameter.getCustomParam("showEnable");
        // The cast requires showEnable to be a Boolean whenever it is present.
        if (enable != null && (boolean) enable) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"advcontoolbarap"});
        }
    }

    /***
     * 填充数据---合并填充分录全量数据
     */
    private void fillDataAll() {
        // Without column definitions the detail rows cannot be mapped to columns, so detailParams
        // is ignored.
        List<Map<String, Object>> params = getParams();
        if (CollectionUtils.isEmpty(params)) {
            return;
        }
        fillData(params);
    }

    /**
     * 填充数据
     */
    private void fillData(List<Map<String, Object>> params) {
        //公共字段
        List<Map<String, Object>> pubFieldParams = getPubFieldParams();
        if (CollectionUtils.isEmpty(pubFieldParams)) {
            return;
        }
        // Each map in detailParams becomes one new row, appended after any rows already in the
        // entry.
        DynamicObjectCollection entryEntitys = getModel().getEntryEntity("entryentitylimit");
        for (Map<String, Object> pubFieldParam : pubFieldParams) {
            // Rows use the entry's dynamic object type, which includes the columns added in
            // getEntityType.
            DynamicObject dynamicObject = new DynamicObject(entryEntitys.getDynamicObjectType());
            int i = 0;
            for (Map<String, Object> param : params) {
                String columnField = param.get("columnNumber").toString() + "_" + i;
                // A missing type defaults to "3", so such columns are copied as text.
                String mateType = Objects.toString(param.get("receivedimtype"), "3");
                //文本、枚举
                if (mateType.equalsIgnoreCase("3") || "6".equalsIgnoreCase(mateType) || "decimal".equalsIgnoreCase(mateType)) {
                    // Text, combo and decimal values are stored as they are. Other values are treated as
                    // ids and loaded as base data from the entity named by receivematename.
                    dynamicObject.set(columnField, pubFieldParam.get(columnField));
                } else {
                    String mateName = param.get("receivematename").toString();
                    // Loads the base-data object by id from the entity named by receivematename,
                    // not by columnKey. If no object matches, the cell gets whatever
                    // loadSingleFromCache returns for no match.
                    DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(mateName, new QFilter("id", "=", pubFieldParam.get(columnField)).toArray());
                    dynamicObject.set(columnField, dy);
                }
                i++;
            }
            // A detail map such as {"org_0": 10, "acct_1": "A"} gives one row with org_0 loaded as
            // base data and acct_1 set as text.
            entryEntitys.add(dynamicObject);
        }
    }

    /**
     * 获取公共参数
     *
     * @return
     */
    private List<Map<String, Object>> getPubFieldParams() {
        // detailParams must be a JSON array string of maps keyed by the columnNumber_i field keys;
        // an absent parameter yields null and no rows.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object pubParams = formShowParameter.getCustomParam("detailParams");
        if (Objects.isNull(pubParams)) {
            return null;
        }
        return (List<Map<String, Object>>) SerializationUtils.fromJsonString((String) pubParams, List.class);
    }

    /**
     * Parses the "params" JSON string again on every call. An absent parameter gives null, which
     * callers treat as no dynamic columns.
     */
    private List<Map<String, Object>> getParams() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object params = formShowParameter.getCustomParam("params");
        if (Objects.isNull(params)) {
            return null;
        }
        // The cast to String means the parameter must be passed as JSON text, not as a list.
        return (List<Map<String, Object>>) SerializationUtils.fromJsonString((String) params, List.class);
    }

    /**
     * 构建行号列
     *
     * @return
     */
    private Map<String, Object> genRKColumn() {
        // Describes the leading row-number column, bound to "seq" with header "#" and a width of
        // 50.
        Map<String, Object> map = new HashMap<>();
        map.put("dataIndex", "seq");
        map.put("header", new LocaleString("#"));
        map.put("visible", Boolean.TRUE);
        map.put("width", 50);
        return map;
    }

    /**
     * 构建动态列
     *
     * @param key,name
     * @return
     */
    private Map<String, Object> genColumn(String key, String name, Map<String, Object> editor) {
        // Builds one client column description: dataIndex must equal the field key columnNumber_i,
        // and the editor map decides how the cell is edited.
        Map<String, Object> map = new HashMap<>();
        map.put("dataIndex", key);
        map.put("filter", Boolean.TRUE);
        map.put("l", 0);
        map.put("vi", 63);
        map.put("sort", Boolean.FALSE);
        map.put("w", new LocaleString("100px"));
        map.put("header", new LocaleString(name));
        map.put("editor", editor);
        return map;
    }

    /***
     * 构建金额动态列内容
     *
     * @param enable
     * @return
     */
    private Map<String, Object> genDecimalEditor(boolean enable) {
        // Number editor for decimal columns, sent to the client with max 100, min 0 and "sc" 8;
        // only "eb" varies, taking the enable argument.
        Map<String, Object> editor = new HashMap<>();
        editor.put("max", 100);
        editor.put("maxm", "]");
        editor.put("mi", Boolean.TRUE);
        editor.put("min", 0);
        editor.put("minm", "[");
        editor.put("nt", "D");
        editor.put("pc", 100);
        editor.put("roundMethod", 1);
        editor.put("sc", 8);
        editor.put("type", "number");
        editor.put("vas", "underline");
        editor.put("zs", Boolean.TRUE);
        editor.put("eb", enable);
        return editor;
    }

    /**
     * 构建基础资料动态列内容
     *
     * @param enable
     * @return
     */
    private Map<String, Object> genF7Editor(boolean enable) {
        // Base-data editor with type "basedata" and "dsp" set to name. "qan" is false, matching
        // the setQuickAddNew(false) on the runtime control.
        Map<String, Object> editor = new HashMap<>();
        editor.put("dsp", "name");
        editor.put("dst", 0);
        editor.put("ep", 0);
        editor.put("mi", Boolean.TRUE);
        editor.put("eb", enable);
        editor.put("type", "basedata");
        editor.put("qan", Boolean.FALSE);
        return editor;
    }

    /**
     * 文本类型
     *
     * @param enable
     * @return
     */
    private Map<String, Object> genTextEditor(boolean enable) {
        // Text editor whose "eb" takes the enable argument; the edit button is hidden and tooltips
        // are shown.
        Map<String, Object> editor = new HashMap<>();
        editor.put("mi", Boolean.TRUE);
        //文本类型
        editor.put("type", "text");
        editor.put("eb", enable);

        editor.put("showEditButton", Boolean.FALSE);


        editor.put("isshowtooltip", Boolean.TRUE);
        return editor;
    }

    /**
     * 构建枚举类型控件
     */
    public Map<String, Object> genEnumEditor() {
        // Combo editor sent with an empty "st" list. The runtime ComboEdit built in intiColumnMeta
        // is where the combo items are set.
        Map<String, Object> editor = new HashMap<>();

        editor.put("type", "combo");
        editor.put("mi", Boolean.FALSE);
        editor.put("eb", Boolean.TRUE);
        editor.put("st", new ArrayList<>(4));
        editor.put("sd", Boolean.FALSE);
        editor.put("vas", "underline");

        return editor;
    }


}
