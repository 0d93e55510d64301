/*
 * Configures the dynamic entry fields of the data adjustment bill by overriding hooks of
 * GenerateDynamicEntryExecutor for two entries, keyed beforeadjustentry and afteradjustentry.
 * Fields on the before entry are locked, and that entry alone receives two extra fixed fields: a
 * hidden originid and a state combo. The after entry stays editable except for its period
 * dimension. Measure fields on every entry are mandatory. Configurations for the extra fields are
 * stored in the inherited ENTRY_FIELD_CONF map, keyed by the generated field id.
 */
package kd.fi.pa.dynamicEntry.executor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.BigIntField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.fi.pa.dynamicEntry.constant.FieldConfiguration;
import kd.fi.pa.dynamicEntry.constant.Lock;
import kd.fi.pa.dynamicEntry.constant.Visible;
import kd.fi.pa.dynamicEntry.dto.GenerateDynamicEntryDTO;
import kd.fi.pa.dynamicEntry.utils.DynamicEntryBuilderUtil;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.model.anamodel.Dimension;

/**
 * @Description 数据调整单动态分录配置
 */
public class GenerateDataAdjustDynEntryExecutor extends GenerateDynamicEntryExecutor{
    private static final Log logger = LogFactory.getLog(GenerateDataAdjustDynEntryExecutor.class);

    private static final String BEFORE_ADJUSTENTRY = "beforeadjustentry";
	private static final String AFTER_ADJUSTENTRY = "afteradjustentry";

    public GenerateDataAdjustDynEntryExecutor(Long analysisModelPk,Long adjustTypeId) {
        super(analysisModelPk,adjustTypeId);
    }

    @Override
    public FieldConfiguration buildDimEntryConfig(GenerateDynamicEntryDTO generateDynamicEntryDTO){
    	return getAdjustEntryFieldStyle(generateDynamicEntryDTO.getEntryEntityKey());
	}

	@Override
	public FieldConfiguration buildMesEntryConfig(GenerateDynamicEntryDTO generateDynamicEntryDTO){
		return getAdjustEntryFieldStyle(generateDynamicEntryDTO.getEntryEntityKey());
	}

	/**
	 * 维度字段自定义配置：调整后分录的期间维度锁定
	 */
	@Override
	public FieldConfiguration dimEntryFieldConfig(FieldConfiguration fieldConfig, Dimension dimension,
	                                              DynamicObject dim, GenerateDynamicEntryDTO generateDynamicEntryDTO) {
		// Only the period dimension on the after entry is locked, so adjusted rows keep their
		// period while their other dimensions stay editable.
		DimensionNecessityEnum necessityDim = dimension.getNecessity();
		if(AFTER_ADJUSTENTRY.equals(generateDynamicEntryDTO.getEntryEntityKey())
				&& necessityDim == DimensionNecessityEnum.PERIOD){
			return fieldConfig.setLockConfig(Lock.ALWAYS()).build();
		}
		return fieldConfig.build();

	}
	public FieldConfiguration getAdjustEntryFieldStyle(String entryEntityId){
    	FieldConfiguration fieldConfiguration;
		// A null key throws NullPointerException in the string switch. Any key other than
		// afteradjustentry, including unknown ones, falls into the locked default. The builder is
		// returned unbuilt, so callers must still call build.
		switch (entryEntityId){
			case AFTER_ADJUSTENTRY:
				fieldConfiguration = FieldConfiguration.builder();
				break;
			case BEFORE_ADJUSTENTRY:
			default:
				fieldConfiguration = FieldConfiguration.builder().setLockConfig(Lock.ALWAYS());
				break;

		}
		return fieldConfiguration;
	}

	/**
	 * 度量字段自定义配置：必录
	 */
	@Override
	public FieldConfiguration mesEntryFieldConfig(FieldConfiguration fieldConfig, DynamicObject meaEntry, DynamicObject mea,GenerateDynamicEntryDTO generateDynamicEntryDTO) {
		// Starts from the base class configuration, then forces must-input before building, so any
		// base settings are kept.
		FieldConfiguration fieldConfiguration = super.mesEntryFieldConfig(fieldConfig, meaEntry, mea, generateDynamicEntryDTO);
		fieldConfiguration.setMustIntput(true);
		return fieldConfiguration.build();
	}

    @Override
    public List<EntityItem<?>> buildFixedFieldsEntityItem(List<EntityItem<?>> entityItems, GenerateDynamicEntryDTO generateDynamicEntryDTO) {
		// Only the before entry gets the fixed fields; the list for any other entry is returned
		// unchanged.
		if(!generateDynamicEntryDTO.getEntryEntityKey().equals(BEFORE_ADJUSTENTRY)) {
			return entityItems;
		}
    	// Starting the index at the current list size numbers the new fields after the existing
    	// items, because each create call consumes and advances the index.
    	DynamicEntryBuilderUtil build = DynamicEntryBuilderUtil.builder().
				setIndex(entityItems.size()).build();
		//汇总表id
		BigIntField originIdField = build.createBigIntField("originid",
				ResManager.loadKDString("汇总表id","GenerateDataAdjustDynEntryExecutor_0","fi-pa-business"),"0");
		entityItems.add(originIdField);
		// The field's random id is the key under which its configuration is stored, so the entry
		// in ENTRY_FIELD_CONF must be made from the same field object that was added to the list.
		ENTRY_FIELD_CONF.put(originIdField.getId(), FieldConfiguration.builder().setVisibleConfig(Visible.INVISIBLE()).setLockConfig(Lock.ALWAYS()).build());

		//状态
		Map<String,String> comboItems = new HashMap<>();
		comboItems.put(ResManager.loadKDString("有效","GenerateDataAdjustDynEntryExecutor_1","fi-pa-business"),"valid");
		comboItems.put(ResManager.loadKDString("无效","GenerateDataAdjustDynEntryExecutor_2","fi-pa-business"),"unvalid");
		ComboField comboField = build.createComboField("valid",
				ResManager.loadKDString("状态","GenerateDataAdjustDynEntryExecutor_3","fi-pa-business"),"valid",comboItems);
		entityItems.add(comboField);
		// The state field is locked and shown according to Visible.DRAFT, and it is flagged with
		// setDbIgnore(true).
		ENTRY_FIELD_CONF.put(comboField.getId(), FieldConfiguration.builder().setVisibleConfig(Visible.DRAFT()).setLockConfig(Lock.ALWAYS()).setDbIgnore(true).build());
		return entityItems;
    }
}
