/*
 * Builds platform field metadata objects and their layout controls for dynamically generated
 * entries. A caller sets shared state through fluent setters: form metadata, parent id, starting
 * index, lock and visibility strings, and must-input. It then calls the create methods, which all
 * route through createBasePropFields to instantiate the field by reflection and apply that state.
 * convertToFieldAp and convertToEntryFieldAp wrap finished fields in layout controls. The index
 * counter is shared and mutable, so the order of create and convert calls decides the index
 * numbers.
 */
package kd.fi.pa.dynamicEntry.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.RefProp;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.util.StringUtils;

public class DynamicEntryBuilderUtil<T extends Field<?>> {
    private FormMetadata formMeta;
    private String parentId;
    private String entryEntityId;
    /**
     * -1 means no index has been set; createBasePropFields then leaves the field index unset,
     * while the convert overloads without an index still take this value and advance it.
     */
    private int index = -1;
    private String lockConfig;
    private String visibleConfig;
    /**
     * Copied into every field created after it is set; changing it later does not affect fields
     * already created.
     */
    private boolean mustInput = false;

    private DynamicEntryBuilderUtil() {

    }

    public static DynamicEntryBuilderUtil builder() {
        return new DynamicEntryBuilderUtil();
    }

    /**
     * Returns the same instance without validation, so setters can still change the state after
     * build.
     */
    public DynamicEntryBuilderUtil build() {
        return this;
    }

    public DynamicEntryBuilderUtil setFormMeta(FormMetadata formMeta) {
        this.formMeta = formMeta;
        return this;
    }

    public DynamicEntryBuilderUtil setParentId(String parentId) {
        this.parentId = parentId;
        return this;
    }

    public DynamicEntryBuilderUtil setLockConfig(String lockConfig) {
        this.lockConfig = lockConfig;
        return this;
    }

    public DynamicEntryBuilderUtil setVisibleConfig(String visibleConfig) {
        this.visibleConfig = visibleConfig;
        return this;
    }

    public DynamicEntryBuilderUtil setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        return this;
    }

    public DynamicEntryBuilderUtil setIndex(int index) {
        this.index = index;
        return this;
    }

    public DynamicEntryBuilderUtil setEntryEntityId(String entryEntityId) {
        this.entryEntityId = entryEntityId;
        return this;
    }

    public String getEntryEntityId() {
        return this.entryEntityId;
    }

    public DateField createDateField(String fieldNumber, String fieldName, String defaultValue) {
        DateField field = (DateField) createField(DateField.class, fieldNumber, fieldName, (String) null);
        // A null or empty default leaves the field without a default value.
        if (StringUtils.isNotEmpty(defaultValue)) {
            field.setDefValue(defaultValue);
        }
        return field;
    }

    public DateTimeField createDateTimeField(String fieldNumber, String fieldName, String dateType) {
        // A dateType of "1" selects the DateField class, and any other value, including null,
        // selects DateTimeField.
        if(StringUtils.isNotEmpty(dateType) && "1".equals(dateType)){
            return (DateTimeField) createField(DateField.class, fieldNumber, fieldName, (String) null);
        } else {
            return (DateTimeField)createField(DateTimeField.class, fieldNumber, fieldName, (String) null);
        }
    }

    public DecimalField createDecimalField(String fieldNumber, String fieldName, String defaultValue) {
        // createBasePropFields gives decimal fields a precision of 38; it is overridden here with
        // precision 23 and scale 10, and zero values are shown.
        DecimalField field = (DecimalField)createField(DecimalField.class, fieldNumber, fieldName, (String)null);
        field.setZeroShow(true);
        field.setPrecision(23);
        field.setScale(10);
        if (StringUtils.isNotEmpty(defaultValue))
            field.setDefValue(new BigDecimal(defaultValue));
        return field;
    }
    
    public TextField createTextField(String fieldNumber, String fieldName, String defaultValue, int maxLength) {
        TextField textField = (TextField)createField(TextField.class, fieldNumber, fieldName, (String)null);
        textField.setMaxLength(Integer.valueOf(maxLength));
        textField.setMinLength(Integer.valueOf(0));
        if (StringUtils.isNotEmpty(defaultValue))
            textField.setDefValue(defaultValue);
        return textField;
    }

    public BigIntField createBigIntField(String fieldNumber, String fieldName, String defaultValue) {
        BigIntField field = (BigIntField) createField(BigIntField.class, fieldNumber, fieldName, (String)null);
        // Scale 0 keeps the value integral; the executor's default "0" becomes BigDecimal 0.
        field.setScale(0);
        if (StringUtils.isNotEmpty(defaultValue)) {
            field.setDefValue(new BigDecimal(defaultValue));
        }
        return field;
    }

    public IntegerField createIntegerField(String fieldNumber, String fieldName, String defaultValue) {
        IntegerField field = (IntegerField) createField(IntegerField.class, fieldNumber, fieldName, (String)null);
        if (StringUtils.isNotEmpty(defaultValue)) {
            field.setDefValue(new BigDecimal(defaultValue));
        }
        return field;
    }

    public ComboField createComboField(String fieldNumber, String fieldName, String defaultValue, Map<String,String> itemMap) {
        ComboField comboField = (ComboField)createField(ComboField.class, fieldNumber, fieldName, (String)null);
        // Each map entry becomes a ComboItem with the key as its caption and the value as its
        // stored value, numbered 0, 1, … in the map's iteration order; two entries get the numbers
        // 0 and 1.
        List<ComboItem> comboItems = new ArrayList<>(itemMap.size());
        int i=0;
        for (Map.Entry<String, String> item : itemMap.entrySet()) {
            comboItems.add(new ComboItem(i++,new LocaleString(item.getKey()),item.getValue()));
        }
        comboField.setItems(comboItems);
        if (StringUtils.isNotEmpty(defaultValue)) {
            comboField.setDefValue(defaultValue);
        }
        return comboField;
    }

    /**
     * Shorthand overload for fields that have no assistant type and no reference properties.
     */
    public Field createField(Class<? extends Field> fieldTypeClass, String fieldNumber, String fieldName, String basePropEntityName) {
        return createBasePropFields(fieldTypeClass, fieldNumber, fieldName, basePropEntityName, null, null);
    }

    
    public Field createField(Class<? extends Field> fieldTypeClass, String fieldNumber, String fieldName, String basePropEntityName, String assistTypeId, List<RefProp> refProps) {
        return createBasePropFields(fieldTypeClass, fieldNumber, fieldName, basePropEntityName, assistTypeId, refProps);
    }

    private Field createBasePropFields(Class<? extends Field> fieldTypeClass, String fieldNumber, String fieldName,
                                       String basePropEntityName, String assistTypeId, List<RefProp> refProps) {
        Field field;
        try {
            // Requires an accessible no-argument constructor; any reflection failure returns null
            // instead of throwing.
            field = fieldTypeClass.newInstance();
        } catch (Exception ex) {
            return null;
        }
        // isAssignableFrom is true when the requested class is DecimalField or a supertype of it;
        // such fields allow null and get precision 38, and every other field is set not to allow
        // null.
        field.setEnableNull(fieldTypeClass.isAssignableFrom(DecimalField.class));
        if (fieldTypeClass.isAssignableFrom(DecimalField.class)) {
            ((DecimalField)field).setPrecision(Integer.valueOf(38));
        }
        // A fresh short uuid for each field; the executor uses this id as its ENTRY_FIELD_CONF
        // key.
        field.setId(Uuid8.generateShortUuid());
        field.setKey(fieldNumber);
        field.setFieldName("");
        field.setName(new LocaleString(fieldName));
        if (this.index != -1) {
            // Post-increment gives the field the current index and advances the counter: after
            // setIndex(5), two create calls produce 5 and 6.
            field.setIndex(Integer.valueOf(this.index++));
        }
        if (StringUtils.isNotEmpty(this.parentId)) {
            field.setParentId(this.parentId);
        }
        if (this.formMeta != null) {
            field.setEntityMetadata(this.formMeta.getEntityMetadata());
        }
        field.setMustInput(this.mustInput);

        // Basedata setup runs only when an entity number is given, and it compares the exact
        // class, so a subclass of BasedataField receives none of it.
        if (StringUtils.isNotEmpty(basePropEntityName))
            if (BasedataField.class.equals(fieldTypeClass)) {
                BasedataField basedataField = (BasedataField) field;
                basedataField.setDisplayProp("name");
                basedataField.setBizBasedata(isBizBaseData(basePropEntityName));
                basedataField.setBaseEntityNumber(basePropEntityName);
                // The base entity id is resolved from the entity number through the metadata
                // store.
                basedataField.setBaseEntityId(MetadataDao.getIdByNumber(basePropEntityName, MetaCategory.Entity));

                if (refProps != null){
                    basedataField.getRefProps().addAll(refProps);
                }
            } else if (AssistantField.class.equals(fieldTypeClass) && StringUtils.isNotEmpty(assistTypeId)) {
                ((AssistantField)field).setDisplayProp("name");
                ((AssistantField)field).setAsstTypeId(assistTypeId);
            }
        return field;
    }

    /**
     * True only when the cached entity type is a BasedataEntityType whose master id type is 2.
     */
    private static boolean isBizBaseData(String entityNumber) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
        return mainType instanceof BasedataEntityType && ((BasedataEntityType)mainType).getMasteridType() == 2;
    }
    public FieldAp convertToFieldAp(Field field){
        // Uses and advances the same counter as field creation, so mixed create and convert calls
        // share one sequence.
        return  this.convertToFieldAp(field, this.index++);
    }
    public FieldAp convertToFieldAp(Field field, int index){
        FieldAp  fieldAp = new  FieldAp();
        fieldAp.setId(field.getId());
        fieldAp.setFieldId(field.getId());
        fieldAp.setName(field.getName());
        fieldAp.setIndex(index);
        fieldAp.setField(field);
        fieldAp.setKey(field.getKey());
        // Lock and visibility come from the builder state at conversion time and are null if never
        // set.
        fieldAp.setLock(this.lockConfig);
        fieldAp.setVisible(this.visibleConfig);
        fieldAp.setParentId(this.parentId);
        return fieldAp;
    }
    public EntryFieldAp convertToEntryFieldAp(Field field){
        // Consumes the shared index counter in the same way as convertToFieldAp.
        return  this.convertToEntryFieldAp(field, this.index++ );
    }

    public EntryFieldAp convertToEntryFieldAp(Field field, int index){
        EntryFieldAp  fieldAp = new  EntryFieldAp();
        fieldAp.setId(field.getId());
        fieldAp.setFieldId(field.getId());
        fieldAp.setKey(field.getKey());
        fieldAp.setName(field.getName());
        fieldAp.setField(field);
        fieldAp.setLock(this.lockConfig);
        fieldAp.setVisible(this.visibleConfig);
        fieldAp.setQuickAddNew(Boolean.valueOf(false));
        fieldAp.setIndex(index);
        fieldAp.setParentId(this.parentId);
        // Columns are created after the field and its other properties are set, and quick-add is
        // turned off while update events are fired.
        fieldAp.createColumns();
        fieldAp.setFireUpdEvt(true);
        return fieldAp;
    }
}
