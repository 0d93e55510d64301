/*
 * Builds the fields of a grid entry from an analysis model's dimensions and measures, then turns
 * them into form controls or entity properties. buildCollectionEntityItem is the hub: it gathers
 * fixed, dimension and measure fields, orders them, and caches both the field list and a snapshot
 * of per-field settings under the entry key. createDynamicEntryAp and registerDynamicCol each call
 * it, apply must-input flags from that snapshot, and then clear the working settings map before
 * another entry key is built. The public build and config methods that return their input or a
 * bare builder are override points for extra fields and settings.
 */
package kd.fi.pa.dynamicEntry.executor;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataProvider;
import kd.bos.entity.EntityType;
import kd.bos.entity.FeatureOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.RefProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.pa.dto.DataAdjustTypeDTO;
import kd.fi.pa.dynamicEntry.constant.FieldConfiguration;
import kd.fi.pa.dynamicEntry.dto.GenerateDynamicEntryDTO;
import kd.fi.pa.dynamicEntry.utils.DynamicEntryBuilderUtil;
import kd.fi.pa.enums.MeasureTypeEnum;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.helper.DataAdjustTypeHelper;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.model.impl.PADimensionModel;

public class GenerateDynamicEntryExecutor {

    private final static Log logger = LogFactory.getLog(GenerateDynamicEntryExecutor.class);

    /**
     * Analysis model row loaded in the constructor; read for its dimensions, its measure_entry
     * rows and its primary key.
     */
    protected DynamicObject analysisModel;

    /**
     * Passed with the model primary key to DataAdjustTypeHelper to fetch the ids of dimensions and
     * measures to show first.
     */
    private Long adjustTypeId;

    /**
     * Working map from field id to its settings, filled while dimension and measure fields are
     * built; buildCollectionEntityItem copies it into the per-entry cache and callers then clear
     * it.
     */
    protected Map<String, FieldConfiguration> ENTRY_FIELD_CONF;

    /**
     * Per entry key, the snapshot of ENTRY_FIELD_CONF taken when that key was first built; every
     * later settings lookup reads from here, so buildCollectionEntityItem must run for a key
     * first.
     */
    private Map<String, Map<String, FieldConfiguration>> ENTRYFIELDS_CONFIG_CACHE;

    /**
     * Per entry key, the ordered field list; both caches stay null until the first build and are
     * created together.
     */
    private Map<String, List<EntityItem<?>>> ENTRYFIELDS_CACHE;

    public DynamicObject getAnalysisModel(){
        return analysisModel;
    }

    public Map<String, FieldConfiguration> getENTRY_FIELD_CONF(){
        return ENTRY_FIELD_CONF;
    }

    /**
     * Returns this for chaining; the supplied map becomes the one that later builds write to and
     * resetEntryFieldConfig clears.
     */
    public GenerateDynamicEntryExecutor setENTRY_FIELD_CONF(Map<String, FieldConfiguration> ENTRY_FIELD_CONF) {
        this.ENTRY_FIELD_CONF = ENTRY_FIELD_CONF;
        return this;
    }

    /**
     * Fails fast with a business exception when the model's data table has not been created,
     * before anything is loaded.
     */
    public GenerateDynamicEntryExecutor(Long analysisModelPk,Long adjustTypeId){
        if (!AnalysisModelTable.isTableCreated(analysisModelPk)) {
            throw new KDBizException(ResManager.loadKDString("分析模型的数据表尚未创建，请前往分析模型中创建数据表。", "GenerateDynamicEntryExecutor_0", "fi-pa-business", new Object[0]));
        }
        this.analysisModel = BusinessDataServiceHelper.loadSingle(analysisModelPk,
                MetadataServiceHelper.getDataEntityType("pa_analysismodel"));
        this.adjustTypeId = adjustTypeId;
        ENTRY_FIELD_CONF = new HashMap<>(36);
    }

    /**
     * Marks as must-input every Field whose cached settings require it; it only turns the flag on,
     * never off. The size check guards that the cached settings and the field list describe the
     * same fields, e.g. 12 fields against 11 settings throws.
     */
    private void EntityItemFieldConfigHandle(GenerateDynamicEntryDTO generateDynamicEntryDTO,List<EntityItem<?>> createEntityItems){
        String entryEntityKey = generateDynamicEntryDTO.getEntryEntityKey();
        Map<String, FieldConfiguration> fieldConfigurations = ENTRYFIELDS_CONFIG_CACHE.get(entryEntityKey);
        if (createEntityItems.size() != fieldConfigurations.size()){
            throw new RuntimeException("EntityItems.size()!=ENTRY_Style.size()");
        }
        for (EntityItem<?> entityItem : createEntityItems) {
            FieldConfiguration fieldConfiguration = fieldConfigurations.get(entityItem.getId());
            if(entityItem instanceof Field && fieldConfiguration.isMustIntput()){
                ((Field<?>) entityItem).setMustInput(true);
            }
        }
    }


    /**
     * EntityItem转换为EntryFieldAp
     * @param generateDynamicEntryDTO
     * @param createEntityItems
     */
    private List<ControlAp<?>> convertToCollectionControlAp(GenerateDynamicEntryDTO generateDynamicEntryDTO,List<EntityItem<?>> createEntityItems){
        List<ControlAp<?>> controlAps = new ArrayList<>();
        String entryEntityKey = generateDynamicEntryDTO.getEntryEntityKey();
        Map<String, FieldConfiguration> fieldConfigurations = ENTRYFIELDS_CONFIG_CACHE.get(entryEntityKey);
        // One builder at index 0 serves all fields; its parent id, visibility and lock settings
        // are overwritten per field before each conversion.
        DynamicEntryBuilderUtil<?> build = DynamicEntryBuilderUtil
                .builder()
                .setIndex(0)
                .build();
        for (EntityItem<?> createEntityItem : createEntityItems) {
            // Null entries are skipped and non-Field items produce no control, so the result can
            // be shorter than the input.
            if (createEntityItem == null) {
                continue;
            }
            String parentId = createEntityItem.getParentId();
            if (createEntityItem instanceof Field){
                build.setParentId(parentId);
                FieldConfiguration fieldConfiguration = fieldConfigurations.get(createEntityItem.getId());
                Field<?> field = (Field<?>) createEntityItem;
                // Unlike EntityItemFieldConfigHandle this sets the flag both ways, so the cached
                // settings decide the final value.
                field.setMustInput(fieldConfiguration.isMustIntput());
                build.setVisibleConfig(fieldConfiguration.getVisibleConfig());
                build.setLockConfig(fieldConfiguration.getLockConfig());
                controlAps.add(build.convertToEntryFieldAp(field));
            }
        }
        return controlAps;
    }

    /**
     * 构建单据体分录字段
     *
     * 单据体中的字段可分为
     *
     * 固定字段：基于业务需求构建的字段
     * 维度字段：由分析模型中的维度构成
     * 度量字段：由分析模型中的度量构成
     *
     * 返回的EntityItem按分录标识缓存
     * @param generateDynamicEntryDTO
     * @return
     */
    public List<EntityItem<?>> buildCollectionEntityItem(GenerateDynamicEntryDTO generateDynamicEntryDTO){
        // Both caches are created together here, so the other methods that read them depend on
        // this call having run.
        if (ENTRYFIELDS_CACHE == null) {
            ENTRYFIELDS_CACHE = new HashMap<>(4);
            ENTRYFIELDS_CONFIG_CACHE = new HashMap<>(4);
        }
        List<EntityItem<?>> entityItems = ENTRYFIELDS_CACHE.get(generateDynamicEntryDTO.getEntryEntityKey());
        // Only a cache miss builds; a hit returns the same list instance as before and does not
        // refill ENTRY_FIELD_CONF.
        if (entityItems == null) {
            entityItems = new ArrayList<>(36);
            LinkedHashMap<String, EntityItem<?>> linkedMap = new LinkedHashMap<>();
            // The fixed-field method appends into entityItems; linkedMap is keyed by field id, and
            // because LinkedHashMap keeps first-insertion order, putting an id again later never
            // moves it.
            List<EntityItem<?>> fixedFields = buildFixedFieldsEntityItem(entityItems,generateDynamicEntryDTO);
            for (EntityItem<?> e : fixedFields) {
                linkedMap.put(e.getId(), e);
            }
            // The dimension method appends to the same list, so dimFields also holds the fixed
            // fields, and its builder index starts after them.
            List<EntityItem<?>> dimFields = buildDimFieldsEntityItem(entityItems,generateDynamicEntryDTO);
            // 组织、期间放在固定列后
            AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModel);
            // Org and period are matched by field key rather than id, so when present they land
            // right after the fixed fields, org first.
            String orgNumber = generateDynamicEntryDTO.convertToFieldKey(analysisModelDimension.getOrgDim().getNumber());
            Optional<EntityItem<?>> orgOpt = dimFields.stream().filter(p -> p.getKey().equals(orgNumber)).findFirst();
            orgOpt.ifPresent(entityItem -> {
                EntityItem item = linkedMap.put(entityItem.getId(), entityItem);
            });
            String periodNumber = generateDynamicEntryDTO.convertToFieldKey(analysisModelDimension.getPeriodDim().getNumber());
            Optional<EntityItem<?>> periodOpt = dimFields.stream().filter(p -> p.getKey().equals(periodNumber)).findFirst();
            periodOpt.ifPresent(entityItem -> {
                EntityItem item = linkedMap.put(entityItem.getId(), entityItem);
            });
            // 维度放在前，度量放在后
            // 优先显示维度
            // 根据主键去重。
            DataAdjustTypeDTO dataAdjustTypeDTO = DataAdjustTypeHelper.queryModelSetting(adjustTypeId, (Long) analysisModel.getPkValue());
            List<Long> priorDimensions = dataAdjustTypeDTO.getPriorDimensions();
            List<Long> priorMeasures = dataAdjustTypeDTO.getPriorMeasures();
            for (Long id : priorDimensions) {
                Optional<EntityItem<?>> opt = dimFields.stream().filter(p -> p.getId().equals(id.toString())).findFirst();
                opt.ifPresent(entityItem -> {
                    EntityItem item = linkedMap.put(id.toString(), entityItem);
                });
            }
            // 优先显示度量
            entityItems = new ArrayList<>(36);
            List<EntityItem<?>> measureFields = buildMesFieldsEntityItem(entityItems,generateDynamicEntryDTO);
            for (Long id : priorMeasures) {
                Optional<EntityItem<?>> opt = measureFields.stream().filter(p -> p.getId().equals(id.toString())).findFirst();
                opt.ifPresent(entityItem -> {
                    EntityItem item = linkedMap.put(id.toString(), entityItem);
                });
            }
            //其它维度
            for (EntityItem<?> e : dimFields) {
                linkedMap.put(e.getId(), e);
            }
            // 其它度量
            for (EntityItem<?> e : measureFields) {
                linkedMap.put(e.getId(), e);
            }
            // 放入缓存。
            entityItems = new ArrayList<>(linkedMap.values());
            // The return value is ignored, so this method can only change the list in place before
            // it is cached.
            handleCollectionEntityItem(entityItems,generateDynamicEntryDTO);
            cacheEntityItemAndStyle(entityItems, generateDynamicEntryDTO);
        }
        return entityItems;
    }

    /**
     * 缓存EntityItems和字段样式
     * @param entityItems
     * @param generateDynamicEntryDTO
     */
    private void cacheEntityItemAndStyle(List<EntityItem<?>> entityItems,GenerateDynamicEntryDTO generateDynamicEntryDTO){
        String entryEntityKey = generateDynamicEntryDTO.getEntryEntityKey();
        // computeIfAbsent keeps an existing entry for the key; the settings are copied so that
        // clearing ENTRY_FIELD_CONF afterwards leaves the cached snapshot intact.
        ENTRYFIELDS_CACHE.computeIfAbsent(entryEntityKey,list -> entityItems);
        ENTRYFIELDS_CONFIG_CACHE.computeIfAbsent(entryEntityKey,list -> new HashMap<>(ENTRY_FIELD_CONF));
    }

    /**
     * 构建单据体分录固定字段
     * @param entityItems
     * @param generateDynamicEntryDTO
     * @return
     */
    public List<EntityItem<?>> buildFixedFieldsEntityItem(List<EntityItem<?>> entityItems,GenerateDynamicEntryDTO generateDynamicEntryDTO){

        // Adds nothing here; an overriding method that adds fixed fields must also put settings
        // for each under its id in ENTRY_FIELD_CONF, or the size check in
        // EntityItemFieldConfigHandle throws.
        return entityItems;
    }

    /**
     * 构建单据体维度字段
     * @param entityItems
     * @param generateDynamicEntryDTO
     * @return
     */
    public List<EntityItem<?>> buildDimFieldsEntityItem(List<EntityItem<?>> entityItems,GenerateDynamicEntryDTO generateDynamicEntryDTO){
        AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModel);

        DynamicEntryBuilderUtil<?> build = DynamicEntryBuilderUtil
                .builder()
                .setIndex(entityItems.size())
                .build();
        // Walks the model's dimension map in its value order; each dimension yields at most one
        // field.
        for (Dimension dimension : analysisModelDimension.getDimensionMap().values()) {
            DynamicObject dimensionDy = dimension.getDimensionDy();
            String fieldNumber = generateDynamicEntryDTO.convertToFieldKey(dimensionDy.getString("number"));
            String fieldName = dimensionDy.getString("name");
            PADimensionTypeEnum dimensionType = dimension.getDimensionType();
            String dateType = dimension.getDateType();
            FieldConfiguration fieldConfiguration = buildDimEntryConfig(generateDynamicEntryDTO);
            // Any non-null necessity value makes the field required.
            if (dimension.getNecessity() != null) {
                fieldConfiguration.setMustIntput(true);
            }
            Field<?> field = null;
            String baseNumber = "";
            switch (dimensionType){
                case DATABASE:
                case PERIOD:
                    // Each display field number of the dimension becomes a RefProp passed to the
                    // field builder.
                    List<RefProp> refProps = Arrays.stream(dimension.getDisplayFieldNums().toArray(new String[0])).
                            map(RefProp::new).collect(Collectors.toList());
                    // Base data and period dimensions both take their base entity number from
                    // dimensionsource.
                    baseNumber = dimensionDy.getString("dimensionsource.number");
                    field = build.createField(BasedataField.class,fieldNumber,fieldName,baseNumber,null ,refProps);
                    break;
                case ASSISTANTDATA:
                    refProps = Arrays.stream(dimension.getDisplayFieldNums().toArray(new String[0])).
                            map(RefProp::new).collect(Collectors.toList());
                    // Assistant data dimensions take their source number from assistantsource, and
                    // its id is passed as the assistant type id.
                    baseNumber = dimensionDy.getString("assistantsource.number");
                    String assistTypeId = dimensionDy.getString("assistantsource.id");
                    field = build.createField(AssistantField.class,fieldNumber,fieldName,baseNumber,assistTypeId,refProps);
                    break;
                case OTHER:
                    // Free-form dimensions become a text field of length 255.
                    field = build.createTextField(fieldNumber,fieldName,"",255);
                    break;
                case DATE:
                    field = build.createDateTimeField(fieldNumber,fieldName,dateType);
                    break;
                case DENUMS:
                    // Combo items map each enum row's title to its value; with duplicate titles
                    // the last row wins.
                    Map<String,String> comItemMap = new HashMap<>(10);
                    DynamicObjectCollection enums = dimensionDy.getDynamicObjectCollection("entryentityenums");
                    for(DynamicObject anEnum : enums){
                        comItemMap.put(anEnum.getString("title"),anEnum.getString("value"));
                    }
                    field = build.createComboField(fieldNumber,fieldName,"",comItemMap);
                default:
                    break;
            }
            // Dimension types not handled above leave field null and produce no column and no
            // settings entry.
            if (field != null){
                // The field id is the dimension's primary key, which the prior-dimension ids are
                // compared against and which keys ENTRY_FIELD_CONF.
                field.setId(dimensionDy.getPkValue().toString());
                entityItems.add(field);
                ENTRY_FIELD_CONF.put(field.getId(), dimEntryFieldConfig(fieldConfiguration,dimension,dimensionDy,generateDynamicEntryDTO));
            }
        }
        return entityItems;
    }

    /**
     * 维度字段公共配置。
     *
     * @param generateDynamicEntryDTO
     * @return
     */
    public FieldConfiguration buildDimEntryConfig(GenerateDynamicEntryDTO generateDynamicEntryDTO){
        // Returns a fresh, unfinished configuration per dimension; buildDimFieldsEntityItem may
        // set must-input on it before dimEntryFieldConfig finishes it.
        return FieldConfiguration
                .builder();
    }

    /**
     * 维度字段配置。
     *
     * @param fieldConfig
     * @param generateDynamicEntryDTO
     * @return
     */
    public FieldConfiguration dimEntryFieldConfig(FieldConfiguration fieldConfig,Dimension dimension,
                                                  DynamicObject dim, GenerateDynamicEntryDTO generateDynamicEntryDTO) {
        // Only calls build here; the dimension and its row are passed so an overriding method can
        // set more options first.
        return fieldConfig.build();
    }

    /**
     * 构建单据体度量字段。
     * @param entityItems
     * @param generateDynamicEntryDTO
     * @return
     */
    public List<EntityItem<?>> buildMesFieldsEntityItem(List<EntityItem<?>> entityItems,GenerateDynamicEntryDTO generateDynamicEntryDTO){
        DynamicObjectCollection mesEntryColl = analysisModel.getDynamicObjectCollection("measure_entry");
        DynamicEntryBuilderUtil<?> build = DynamicEntryBuilderUtil
                .builder()
                .setIndex(entityItems.size())
                .build();
        // Measures follow the order of the model's measure_entry rows.
        for (DynamicObject meaEntry : mesEntryColl) {
            DynamicObject measure = meaEntry.getDynamicObject("measure");
            FieldConfiguration fieldConfiguration = buildMesEntryConfig(generateDynamicEntryDTO);
            String fieldNumber = generateDynamicEntryDTO.convertToFieldKey(measure.getString("number"));
            String fieldName = measure.getString("name");
            // 计算度量暂不支持
            if (MeasureTypeEnum.CALCULATION == MeasureTypeEnum.getEnum(measure.getString("measuretype"))) {
                continue;
            }
            // Each kept measure becomes a decimal field whose id is the measure's primary key,
            // matched against the prior-measure ids.
            Field<?> field = build.createDecimalField(fieldNumber, fieldName, null);
            field.setId(measure.getPkValue().toString());
            entityItems.add(field);
            ENTRY_FIELD_CONF.put(field.getId(), mesEntryFieldConfig(fieldConfiguration,meaEntry,measure,generateDynamicEntryDTO));
        }
        return entityItems;
    }

    /**
     * 度量字段公共配置。
     *
     * @param generateDynamicEntryDTO
     * @return
     */
    public FieldConfiguration buildMesEntryConfig(GenerateDynamicEntryDTO generateDynamicEntryDTO){
        // Returns a fresh, unfinished configuration per measure, finished later by
        // mesEntryFieldConfig.
        return FieldConfiguration
                .builder();
    }

    /**
     * 度量字段配置。
     *
     * @param fieldConfig
     * @param generateDynamicEntryDTO
     * @return
     */
    public FieldConfiguration mesEntryFieldConfig(FieldConfiguration fieldConfig,DynamicObject meaEntry,DynamicObject mea,GenerateDynamicEntryDTO generateDynamicEntryDTO){
        // Only calls build here; the measure row and measure are passed so an overriding method
        // can set more options first.
        return fieldConfig.build();
    }

    /**
     * 处理分录中的EntityItems
     * @param entityItems
     * @param generateDynamicEntryDTO
     * @return
     */
    public List<EntityItem<?>> handleCollectionEntityItem(List<EntityItem<?>> entityItems,GenerateDynamicEntryDTO generateDynamicEntryDTO){
        // Leaves the list untouched; since the caller ignores the return value, any change must be
        // made in place before caching.
        return entityItems;
    }
    
    /**
     * 根据基础资料属性获取主实体编码
     *
     * @param entityItem
     * @return
     */
    private String getBaseDataNumberById(EntityItem<?> entityItem) {
        // Casts to BasedataField and maps the base entity id to its entity number; it is also
        // called for AssistantField items.
        String baseEntity = ((BasedataField) entityItem).getBaseEntityId();
        EntityMetadataProvider entityMetadataProvider = new EntityMetadataProvider();
        return entityMetadataProvider.getEntityNumberById(baseEntity);
    }

    private IDataEntityType getBaseDataComplexType(EntityItem<?> entityItem) {
        // Loads the data entity type of that base entity by number, used as the complex type of
        // the reference property.
        return MetadataServiceHelper.getDataEntityType(getBaseDataNumberById(entityItem));
    }
    
    /**
     * 创建动态单据体
     *
     * @param generateDynamicEntryDTO
     * @param view
     * @return
     */
    public EntryAp createDynamicEntryAp(GenerateDynamicEntryDTO generateDynamicEntryDTO,IFormView view) {
        // The entry control gets a parent id only when one is given, its id and key from the DTO,
        // and shows row numbers.
        EntryAp entryAp = new EntryAp();
        String parentId = generateDynamicEntryDTO.getParentId();
        if(parentId != null){
            entryAp.setParentId(parentId);
        }
        entryAp.setId(generateDynamicEntryDTO.getEntryEntityId());
        entryAp.setKey(generateDynamicEntryDTO.getEntryEntityKey());
        entryAp.setShowSeq(true);
        List<EntityItem<?>> entityItems = buildCollectionEntityItem(generateDynamicEntryDTO);
        //若加了字段，同时需要往形态元数据中插入相应字段
        EntityMetadata entityMetadata = getEntityMetadata(view);
        if (entityMetadata != null){
            entityMetadata.getItems().addAll(entityItems);
            entityItems.forEach(item -> item.setEntityMetadata(entityMetadata));
        }
        // Order matters: flags and controls read the settings cache filled by the build above, and
        // the working map is cleared only afterwards, so the next entry key's snapshot holds only
        // its own fields and passes the size check.
        EntityItemFieldConfigHandle(generateDynamicEntryDTO,entityItems);
        List<ControlAp<?>> entryFields = convertToCollectionControlAp(generateDynamicEntryDTO,entityItems);
        resetEntryFieldConfig();
        entryAp.getItems().addAll(entryFields);
        return entryAp;
    }

    /**
     * Clears only the working map; the per-key caches keep their items and settings.
     */
    public void resetEntryFieldConfig(){
        ENTRY_FIELD_CONF.clear();
    }

    /**
     * 获取实体元数据
     *
     * @param view
     * @return
     */
    private static EntityMetadata getEntityMetadata(IFormView view) {
        if (view == null) {
            return null;
        }
        return getEntityMetadata(view.getModel());
    }


    /**
     * Resolves the form number from the model's main entity type, reads the runtime form metadata
     * by its id, then reads the runtime entity metadata that form points to; a null model gives
     * null.
     */
    private static EntityMetadata getEntityMetadata(IDataModel model) {
        if (model == null) {
            return null;
        }
        MainEntityType mainType = model.getDataEntityType();
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber(mainType.getName(), MetaCategory.Form), MetaCategory.Form);
        return (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
    }

    /**
     * 将系统预设度量、维度字段更新到实体类型中
     */
    public void registerDynamicCol(EntityType entityType,GenerateDynamicEntryDTO generateDynamicEntryDTO){
        // Same order as createDynamicEntryAp: build or fetch the fields, apply must-input flags,
        // clear the working map, then add one or two properties per field to the entity type.
        List<EntityItem<?>> entityItems = buildCollectionEntityItem(generateDynamicEntryDTO);
        EntityItemFieldConfigHandle(generateDynamicEntryDTO,entityItems);
        resetEntryFieldConfig();
        List<DynamicProperty> subCollDt = convertEntityItemsToDynamicProperty(entityItems,generateDynamicEntryDTO);
        subCollDt.forEach(entityType::addProperty);
    }

    /**
     * 创建单据体的DynamicProperty
     * @param entityItems
     * @param generateDynamicEntryDTO
     * @return
     */
    public List<DynamicProperty> convertEntityItemsToDynamicProperty(List<EntityItem<?>> entityItems,GenerateDynamicEntryDTO generateDynamicEntryDTO){
        // Requires buildCollectionEntityItem for this key first; every item needs settings under
        // its id in this snapshot.
        Map<String, FieldConfiguration> fieldConfigurations = ENTRYFIELDS_CONFIG_CACHE.get(generateDynamicEntryDTO.getEntryEntityKey());
        // 维度，度量分录类型
        List<DynamicProperty> subCollDt = new ArrayList<>(entityItems.size());
        for (int i = 0; i < entityItems.size(); i++) {
            EntityItem<?> entityItem = entityItems.get(i);
            FieldConfiguration fieldConfiguration = fieldConfigurations.get(entityItem.getId());
            boolean mustIntput = fieldConfiguration.isMustIntput();
            DynamicProperty prop = null;
            PKFieldProp refIdProp = null;
            String key = entityItem.getKey();
            LocaleString name = entityItem.getName();
            // Each field kind maps to a property kind; an item matching none of them is skipped
            // and adds nothing.
            if (entityItem instanceof DateTimeField) {
                DateTimeProp dateTimeProp = ((DateTimeField) entityItem).createDynamicProperty();
                dateTimeProp.setMustInput(mustIntput);
                prop = dateTimeProp;
            }else if(entityItem instanceof TextField) {
                TextProp textProp = ((TextField) entityItem).createDynamicProperty();
                textProp.setMustInput(mustIntput);
                prop =  textProp;
            } else if (entityItem instanceof BigIntField) {
                BigIntProp bigIntProp = new BigIntProp();
                bigIntProp.setMustInput(mustIntput);
                prop =  bigIntProp;
            } else if (entityItem instanceof IntegerField) {
                IntegerProp integerProp = new IntegerProp();
                integerProp.setMustInput(mustIntput);
                prop = integerProp;
            } else if (entityItem instanceof DecimalField) {
                // Decimals copy precision, scale and zero display from the field, default to zero,
                // accept null and include both range bounds.
                DecimalField decimalField = (DecimalField) entityItem;
                DecimalProp decimalProp = new DecimalProp();
                decimalProp.setMustInput(mustIntput);
                decimalProp.setPrecision(decimalField.getPrecision());
                decimalProp.setScale(decimalField.getScale());
                decimalProp.setZeroShow(decimalField.isZeroShow());
                decimalProp.setDefaultValue(BigDecimal.ZERO);
                decimalProp.setEnableNull(true);
                decimalProp.setInclMax(true);
                decimalProp.setInclMin(true);
                prop = decimalProp;
            } else if (entityItem instanceof ComboField) {
                ComboProp comboProp = new ComboProp();
                comboProp.setMustInput(mustIntput);
                prop = comboProp;
            } else if (entityItem instanceof AssistantField) {
                AssistantProp assistantProp = new AssistantProp();
                assistantProp.setName(key);
                // baseEntityId here holds the entity number returned by getBaseDataNumberById, not
                // an id.
                String baseEntityId = getBaseDataNumberById(entityItem);
                // The id property is text when the base entity uses a string primary key and long
                // otherwise; it is named after the key plus _id, e.g. f1 gives f1_id, and shares
                // the main property's table group.
                refIdProp = PADimensionModel.isStringPrimaryKeyType(baseEntityId) ? new VarcharProp() : new LongProp();
                refIdProp.setName(key + "_id");
                refIdProp.setTableGroup(assistantProp.getTableGroup());
                assistantProp.setRefIdProp(refIdProp);
                assistantProp.setAsstTypeId(((AssistantField) entityItem).getAsstTypeId());
                assistantProp.setRefIdPropName(refIdProp.getName());
                assistantProp.setBaseEntityId(baseEntityId);
                assistantProp.setFeatures(FeatureOption.Copyable.getValue());
                assistantProp.setComplexType(getBaseDataComplexType(entityItem));
                assistantProp.setMustInput(mustIntput);
                prop = assistantProp;
            } else if (entityItem instanceof BasedataField) {
                BasedataProp basedataProp = new BasedataProp();
                basedataProp.setName(key);
                String baseEntityId = getBaseDataNumberById(entityItem);
                refIdProp = PADimensionModel.isStringPrimaryKeyType(baseEntityId) ? new VarcharProp() : new LongProp();
                refIdProp.setName(key + "_id");
                refIdProp.setTableGroup(basedataProp.getTableGroup());
                basedataProp.setRefIdProp(refIdProp);
                basedataProp.setRefIdPropName(refIdProp.getName());
                basedataProp.setBaseEntityId(baseEntityId);
                basedataProp.setComplexType(getBaseDataComplexType(entityItem));
                basedataProp.setFeatures(FeatureOption.Copyable.getValue());
                basedataProp.setMustInput(mustIntput);
                prop = basedataProp;
            } else {
                continue;
            }
            // 往分录添加属性。

            prop.setName(key);
            prop.setDisplayName(name);
            // Whether the column is stored follows the cached dbIgnore setting.
            prop.setDbIgnore(fieldConfiguration.isDbIgnore());
            prop.setAlias("");
            // The id property is listed before its reference property, e.g. f1_id then f1.
            if (refIdProp != null){
                subCollDt.add(refIdProp);
            }
            subCollDt.add(prop);
        }
        return subCollDt;
    }



    /**
     * Binds each FieldEdit to the entry key, and sets each BasedataEdit to single selection, F7
     * click on and batch property-change events off; the two checks are independent, so a control
     * matching both gets both.
     */
    public void handleRuntimeItemsConfig(List<Control> runtimeItems,GenerateDynamicEntryDTO generateDynamicEntryDTO){
        String entryEntityKey = generateDynamicEntryDTO.getEntryEntityKey();
        for (Control runtimeItem : runtimeItems) {
            if (runtimeItem instanceof FieldEdit) {
                // 设置分录。
                ((FieldEdit) runtimeItem).setEntryKey(entryEntityKey);
            }
            // F7单选。
            if (runtimeItem instanceof BasedataEdit) {
                ((BasedataEdit) runtimeItem).setF7MultipleSelect(false);
                ((BasedataEdit) runtimeItem).setF7Click(true);
                ((BasedataEdit) runtimeItem).setBatchFirePropChanged(false);
            }
        }
    }
}
