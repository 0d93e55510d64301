package kd.fi.pa.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.model.impl.PADimensionModel;

public class PABusinessRuleExportAndImportListPlugin extends AbstractListPlugin implements UploadListener {

	/**
	 * 验证异常
	 */
	private static class ValidateException extends KDBizException {
		private static final long serialVersionUID = 6116024770916341768L;

		public ValidateException(String message) {
			super(message);
		}

	}

	/**
	 * Holds a derivation rule as plain strings and string arrays. Referenced objects are stored
	 * through achieveNumber, and each two-dimensional array keeps one row per entry with fixed
	 * column positions.
	 */
	private static class ExtendDerivationRuleDynamicObject extends ExtendDynamicObject {

		private int stepIndex;
		private String name;
		private String[][] sendEntry;
		private String derivationMode;
		private String mappingMap;
		private String mappingMapType;
		private String mappingRelationShipNumber;
		private String entityConditionTag;
		private String derivationMulVal;
		private String[] sourceEntryEntity;
		private String[][] targetEntryEntity;
		private String[][] mtSourceEntryEntity;
		private String[][] mtTargetEntryEntity;
		private String[][] customEntryEntity;

		public ExtendDerivationRuleDynamicObject(DynamicObject derivationRule) {
			super();

			this.name = derivationRule.getString("name");

			// Sender columns are 0 dimension, 1 combofield, 2 base data entity, 3 assistant group
			// and 4 dimension text JSON. A null collection leaves sendEntry null, while an empty
			// one gives a zero-length array.
			DynamicObjectCollection sendEntryCols = derivationRule.getDynamicObjectCollection("sendentryentity");
			if (sendEntryCols != null) {
				// The inner arrays allocated here are replaced by each row's own array below.
				this.sendEntry = new String[sendEntryCols.size()][5];
				int index = 0;
				for (DynamicObject sendEntryObj : sendEntryCols) {
					String[] entryDataArr = new String[5];
					entryDataArr[0] = achieveNumber(sendEntryObj, "senddimension");
					entryDataArr[1] = sendEntryObj.getString("combofield");
					entryDataArr[2] = sendEntryObj.getString("dimensiontype_basedata");
					entryDataArr[3] = sendEntryObj.getString("dimensiontype_assistant");
					entryDataArr[4] = sendEntryObj.getString("dimensiontext_tag");
					this.sendEntry[index++] = entryDataArr;
				}
			}

			this.derivationMode = derivationRule.getString("derivationmode");
			this.mappingMap = derivationRule.getString("mappingmap");
			this.mappingMapType = derivationRule.getString("mappingmaptype");
			this.mappingRelationShipNumber = achieveNumber(derivationRule, "mappingrelationship");
			this.entityConditionTag = derivationRule.getString("entitycondtionjson_tag");
			this.derivationMulVal = derivationRule.getString("derivationmulval");

			DynamicObjectCollection sourceEntryCols = derivationRule.getDynamicObjectCollection("source_entryentity");
			if (sourceEntryCols != null) {
				sourceEntryEntity = new String[sourceEntryCols.size()];
				int index = 0;
				for (DynamicObject sourceEntryCol : sourceEntryCols) {
					sourceEntryEntity[index++] = achieveNumber(sourceEntryCol, "sourcefield");
				}
			}

			DynamicObjectCollection targetEntryCols = derivationRule.getDynamicObjectCollection("target_entryentity");
			if (targetEntryCols != null) {
				// Target columns are 0 field, 1 and 2 default text, 3 base data entity and 4
				// assistant group. Column 2 is the value collected as a base data reference.
				targetEntryEntity = new String[targetEntryCols.size()][5];
				int index = 0;
				for (DynamicObject targetEntryCol : targetEntryCols) {
					String[] targetRow = new String[5];
					targetRow[0] = achieveNumber(targetEntryCol, "targetfield");
					targetRow[1] = targetEntryCol.getString("default_text_e");
					targetRow[2] = targetEntryCol.getString("default_text");
					targetRow[3] = targetEntryCol.getString("fieldtype_basedata");
					targetRow[4] = targetEntryCol.getString("fieldtype_assistant");
					targetEntryEntity[index++] = targetRow;
				}
			}

			DynamicObjectCollection mtSourceEntryCols = derivationRule.getDynamicObjectCollection("mt_source_entryentity");
			if (mtSourceEntryCols != null) {
				this.mtSourceEntryEntity = new String[mtSourceEntryCols.size()][7];
				int index = 0;
				for (DynamicObject mtSourceEntryCol : mtSourceEntryCols) {
					String[] mtSourceRow = new String[7];
					mtSourceRow[0] = achieveNumber(mtSourceEntryCol, "mt_source");
					mtSourceRow[1] = mtSourceEntryCol.getString("mt_sourcefield");
					mtSourceRow[2] = mtSourceEntryCol.getString("mt_sourcefield_number");
					mtSourceRow[3] = mtSourceEntryCol.getString("mt_sourcefield_type");
					mtSourceRow[4] = mtSourceEntryCol.getString("mt_m_sourcefield");
					mtSourceRow[5] = mtSourceEntryCol.getString("mt_m_sourcefield_number");
					mtSourceRow[6] = mtSourceEntryCol.getString("mt_m_sourcefield_type");
					this.mtSourceEntryEntity[index++] = mtSourceRow;
				}
			}

			DynamicObjectCollection mtTargetEntryCols = derivationRule.getDynamicObjectCollection("mt_target_entryentity");
			if (mtTargetEntryCols != null) {
				// Mapping target columns 5 and 6 give the base data entity and assistant group.
				// Column 4 is the collected default value, and column 7 is the target dimension
				// checked against the model.
				this.mtTargetEntryEntity = new String[mtTargetEntryCols.size()][11];
				int index = 0;
				for (DynamicObject mtTargetEntryCol : mtTargetEntryCols) {
					String[] mtTargetRow = new String[11];
					mtTargetRow[0] = mtTargetEntryCol.getString("mt_m_targetfield");
					mtTargetRow[1] = mtTargetEntryCol.getString("mt_m_targetfield_number");
					mtTargetRow[2] = mtTargetEntryCol.getString("mt_m_targetfield_type");
					mtTargetRow[3] = mtTargetEntryCol.getString("mt_m_default_text_e");
					mtTargetRow[4] = mtTargetEntryCol.getString("mt_m_default_text");
					mtTargetRow[5] = mtTargetEntryCol.getString("mt_m_fieldtype_basedata");
					mtTargetRow[6] = mtTargetEntryCol.getString("mt_m_fieldtype_assistant");
					mtTargetRow[7] = achieveNumber(mtTargetEntryCol, "mt_target");
					mtTargetRow[8] = mtTargetEntryCol.getString("mt_targetfield");
					mtTargetRow[9] = mtTargetEntryCol.getString("mt_targetfield_number");
					mtTargetRow[10] = mtTargetEntryCol.getString("mt_targetfield_type");
					this.mtTargetEntryEntity[index++] = mtTargetRow;
				}
			}

			DynamicObjectCollection customEntryEntityCols = derivationRule.getDynamicObjectCollection("custom_entryentity");
			// Unlike the other entries, an empty custom collection leaves customEntryEntity null
			// rather than a zero-length array.
			if (CollectionUtils.isNotEmpty(customEntryEntityCols)) {
				// Custom columns are 1 condition JSON, 6 target dimension and 11 default value.
				// These three are the ones read when collecting base data.
				this.customEntryEntity = new String[customEntryEntityCols.size()][12];
				int index = 0;
				for (DynamicObject customEntryCol : customEntryEntityCols) {
					String[] customRow = new String[12];
					customRow[0] = customEntryCol.getString("filtercondition");
					customRow[1] = customEntryCol.getString("filterconditionjson_tag");
					customRow[2] = achieveNumber(customEntryCol, "sourcedim");
					customRow[3] = customEntryCol.getString("sourcedimfield");
					customRow[4] = customEntryCol.getString("sourcedimfieldnum");
					customRow[5] = customEntryCol.getString("sourcedimfieldtype");
					customRow[6] = achieveNumber(customEntryCol, "targetdim");
					customRow[7] = customEntryCol.getString("targetdimfield");
					customRow[8] = customEntryCol.getString("targetdimfieldnum");
					customRow[9] = customEntryCol.getString("targetdimfieldtype");
					customRow[10] = customEntryCol.getString("defaulttext");
					customRow[11] = customEntryCol.getString("defaulttextvalue");
					this.customEntryEntity[index++] = customRow;
				}
			}
		}

		@Override
		String serializeKey() {
			// Prefix that marks this object type in serialized form.
			return "derivationrule:";
		}

		@Override
		Map<String, BaseDataItem> achieveBaseData(DynamicObject analysisModel, boolean isId) {
			DynamicObjectCollection dimEntryCols = analysisModel.getDynamicObjectCollection("dimension_entry");
			// Collectors.toMap throws IllegalStateException if two dimension_entry rows carry the
			// same dimension number, so a model with duplicate dimension numbers fails here before
			// any row is read.
			Map<String, DynamicObject> dimensionMap =
					dimEntryCols.stream().map(rowData -> rowData.getDynamicObject("dimension")).collect(Collectors.toMap(dimObj -> dimObj.getString("number"), dimObj -> dimObj));
			Map<String, BaseDataItem> baseDataItemMap = new HashMap<>(10);

			if (this.sendEntry != null) {
				for (int i = 0; i < this.sendEntry.length; i++) {
					String baseEntity = this.sendEntry[i][2];
					String groupNumber = this.sendEntry[i][3];
					// The entity key comes from the base data entity if one is set. Otherwise an
					// assistant group maps to bos_assistantdata_detail. With neither, the row
					// references no base data and is skipped.
					String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity : (StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null);
					if (StringUtils.isNotEmpty(key)) {
						BaseDataItem baseDataItem = baseDataItemMap.get(key);
						if (baseDataItem == null) {
							// In id mode the item gets no filter and the dimension is not looked
							// up. In number mode the dimension must exist in the model, because
							// its type decides the filter. Only the first row that creates an
							// entity key sets that filter; later rows with the same key reuse it.
							if (isId) {
								baseDataItem = new BaseDataItem(new HashMap<>(10));
							} else {
								DynamicObject dimObj = dimensionMap.get(this.sendEntry[i][0]);
								if (dimObj == null) {
									throw new ValidateException(String.format(
											ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：发送方第%3$s行找不到编号为%4$s的维度，请检查维度配置。",
													"PABusinessRuleExportAndImportListPlugin_30", "fi-pa-formplugin", new Object[] {}), stepIndex, name, i + 1, this.sendEntry[i][0]));
								}
								QFilter filter = achieveDimensionTypeFilter(dimObj);
								baseDataItem = new BaseDataItem(new HashMap<>(10), filter);
							}

							baseDataItemMap.put(key, baseDataItem);
						}

						if (StringUtils.isNotEmpty(this.sendEntry[i][4])) {
							boolean isString = PADimensionModel.isStringPrimaryKeyType(key);
							BaseDataItem finalBaseDataItem = baseDataItem;
							// Only the keys of the dimensiontext_tag JSON object are collected,
							// and their values are ignored. In id mode a key is parsed with
							// Long.valueOf unless the entity has a string primary key, so a
							// non-numeric key throws NumberFormatException.
							Map<String, String> map = JSON.parseObject(this.sendEntry[i][4], new TypeReference<Map<String, String>>() {
							});
							map.forEach((k, v) -> {
								if (isId) {
									// Map values are left null here; this method only gathers
									// which ids or numbers are referenced.
									finalBaseDataItem.idToNumberMap.put(isString ? k : Long.valueOf(k), null);
								} else {
									finalBaseDataItem.numberToIdMap.put(k, null);
								}
							});
						}
					}
				}
			}

			if (this.targetEntryEntity != null) {
				for (int i = 0; i < this.targetEntryEntity.length; i++) {
					String baseEntity = this.targetEntryEntity[i][3];
					String groupNumber = this.targetEntryEntity[i][4];
					String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity : (StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null);
					if (StringUtils.isNotEmpty(key)) {
						BaseDataItem baseDataItem = baseDataItemMap.get(key);
						if (baseDataItem == null) {
							if (isId) {
								baseDataItem = new BaseDataItem(new HashMap<>(10));
							} else {
								DynamicObject dimObj = dimensionMap.get(this.targetEntryEntity[i][0]);
								if (dimObj == null) {
									throw new ValidateException(String.format(
											ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方目标维度第%3$s行找不到编号为%4$s的维度，请检查维度配置。",
													"PABusinessRuleExportAndImportListPlugin_31", "fi-pa-formplugin", new Object[] {}), stepIndex, name, i + 1,
											this.targetEntryEntity[i][0]));
								}
								QFilter filter = achieveDimensionTypeFilter(dimObj);
								baseDataItem = new BaseDataItem(new HashMap<>(10), filter);
							}

							baseDataItemMap.put(key, baseDataItem);
						}

						if (StringUtils.isNotEmpty(this.targetEntryEntity[i][2])) {
							boolean isString = PADimensionModel.isStringPrimaryKeyType(key);
							if (isId) {
								baseDataItem.idToNumberMap.put(isString ? this.targetEntryEntity[i][2] : Long.valueOf(this.targetEntryEntity[i][2]), null);
							} else {
								baseDataItem.numberToIdMap.put(this.targetEntryEntity[i][2], null);
							}
						}
					}
				}
			}

			if (this.mtTargetEntryEntity != null) {
				for (int i = 0; i < this.mtTargetEntryEntity.length; i++) {
					String baseEntity = this.mtTargetEntryEntity[i][5];
					String groupNumber = this.mtTargetEntryEntity[i][6];
					String key = StringUtils.isNotEmpty(baseEntity) ? baseEntity : (StringUtils.isNotEmpty(groupNumber) ? "bos_assistantdata_detail" : null);
					if (StringUtils.isNotEmpty(key)) {
						BaseDataItem baseDataItem = baseDataItemMap.get(key);
						if (baseDataItem == null) {
							if (isId) {
								baseDataItem = new BaseDataItem(new HashMap<>(10));
							} else {
								DynamicObject dimObj = dimensionMap.get(this.mtTargetEntryEntity[i][7]);
								if (dimObj == null) {
									throw new ValidateException(String.format(
											ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：接收方赋值到目标维度第%3$s行找不到编号为%4$s的目标维度，请检查维度配置。",
													"PABusinessRuleExportAndImportListPlugin_32", "fi-pa-formplugin", new Object[] {}), stepIndex, name, i + 1,
											this.mtTargetEntryEntity[i][7]));
								}
								QFilter filter = achieveDimensionTypeFilter(dimObj);
								baseDataItem = new BaseDataItem(new HashMap<>(10), filter);
							}

							baseDataItemMap.put(key, baseDataItem);
						}

						if (StringUtils.isNotEmpty(this.mtTargetEntryEntity[i][4])) {
							boolean isString = PADimensionModel.isStringPrimaryKeyType(key);
							if (isId) {
								baseDataItem.idToNumberMap.put(isString ? this.mtTargetEntryEntity[i][4] : Long.valueOf(this.mtTargetEntryEntity[i][4]), null);
							} else {
								baseDataItem.numberToIdMap.put(this.mtTargetEntryEntity[i][4], null);
							}
						}
					}
				}
			}

			// A mapping relationship is only collected by number, never in id mode. It gets no
			// dimension filter.
			if (!isId && StringUtils.isNotEmpty(this.mappingRelationShipNumber)) {
				BaseDataItem baseDataItem = baseDataItemMap.get("pa_mappingrelationship");
				if (baseDataItem == null) {
					baseDataItem = new BaseDataItem(new HashMap<>(10), null);

					baseDataItemMap.put("pa_mappingrelationship", baseDataItem);
				}

				baseDataItem.numberToIdMap.put(this.mappingRelationShipNumber, null);
			}

			if (this.customEntryEntity != null) {
				for (int i = 0; i < this.customEntryEntity.length; i++) {
					String filterConditionStr = this.customEntryEntity[i][1];
					FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterConditionStr, FilterCondition.class);
					List<SimpleFilterRow> filterRowList = filterCondition.getFilterRow();

					for (SimpleFilterRow filterRow : filterRowList) {
						String fieldName = filterRow.getFieldName();
						// Only rows filtering on a "<dimension>.id" field carry base data ids. The
						// first path segment is looked up as a dimension number, and an unknown
						// one aborts with the 1-based row number.
						if (fieldName.endsWith(".id")) {
							String[] fields = fieldName.split("\\.");
							if (fields.length > 0) {
								String dimNumber = fields[0];
								DynamicObject dimObj = dimensionMap.get(dimNumber);
								if (dimObj != null) {
									String entityNumber = achieveBaseEntity(dimObj);

									BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
									if (baseDataItem == null) {
										if (isId) {
											baseDataItem = new BaseDataItem(new HashMap<>(10));
										} else {
											QFilter filter = achieveDimensionTypeFilter(dimObj);
											baseDataItem = new BaseDataItem(new HashMap<>(10), filter);
										}

										baseDataItemMap.put(entityNumber, baseDataItem);
									}

									boolean isString = PADimensionModel.isStringPrimaryKeyType(entityNumber);
									List<FilterValue> filterValueList = filterRow.getBaseDataIds();
									if (CollectionUtils.isNotEmpty(filterValueList)) {
										for (FilterValue filterValue : filterValueList) {
											String idStr = String.valueOf(filterValue.getValue());
											if (isId) {
												baseDataItem.idToNumberMap.put(isString ? idStr : Long.valueOf(idStr), null);
											} else {
												baseDataItem.numberToIdMap.put(idStr, null);
											}
										}
									}
								} else {
									throw new ValidateException(String.format(
											ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：自定义条件第%3$s行找不到编号为%4$s的字段，请检查过滤条件配置。",
													"PABusinessRuleExportAndImportListPlugin_44", "fi-pa-formplugin", new Object[] {}), stepIndex, name, i + 1, dimNumber));
								}
							}
						} else {
							// Other rows have their base data id list emptied, so no ids survive
							// in them.
							filterRow.setBaseDataIds(new ArrayList<>(0));
						}
					}

					// The condition JSON in column 1 is rewritten, so the emptied id lists replace
					// the stored condition.
					this.customEntryEntity[i][1] = SerializationUtils.toJsonString(filterCondition);

					// The default value in column 11 is registered under the target dimension's
					// entity. When that dimension type has no base entity, nothing is added.
					if (StringUtils.isNotEmpty(this.customEntryEntity[i][11])) {
						String targetDimNumber = this.customEntryEntity[i][6];
						DynamicObject dimObj = dimensionMap.get(targetDimNumber);
						if (dimObj != null) {
							String entityNumber = achieveBaseEntity(dimObj);

							if (StringUtils.isNotEmpty(entityNumber)) {
								BaseDataItem baseDataItem = baseDataItemMap.get(entityNumber);
								if (baseDataItem == null) {
									if (isId) {
										baseDataItem = new BaseDataItem(new HashMap<>(10));
									} else {
										QFilter filter = achieveDimensionTypeFilter(dimObj);
										baseDataItem = new BaseDataItem(new HashMap<>(10), filter);
									}

									baseDataItemMap.put(entityNumber, baseDataItem);
								}

								boolean isString = PADimensionModel.isStringPrimaryKeyType(entityNumber);
								if (isId) {
									baseDataItem.idToNumberMap.put(isString ? this.customEntryEntity[i][11] : Long.valueOf(this.customEntryEntity[i][11]), null);
								} else {
									baseDataItem.numberToIdMap.put(this.customEntryEntity[i][11], null);
								}
							}
						} else {
							throw new ValidateException(String.format(
									ResManager.loadKDString("执行顺序为%1$s的步骤%2$s：自定义条件第%3$s行找不到编号为%4$s的维度，请检查目标维度配置。",
											"PABusinessRuleExportAndImportListPlugin_45", "fi-pa-formplugin", new Object[] {}), stepIndex, name, i + 1, targetDimNumber));
						}
					}
				}
			}

			return baseDataItemMap;
		}

		/**
		 * DATABASE and PERIOD dimensions use the id of their dimensionsource as the entity number.
		 * ASSISTANTDATA uses bos_assistantdata_detail, and every other type yields null.
		 */
		private String achieveBaseEntity(DynamicObject dimObj) {
			DimensionTypeEnum dimType = DimensionTypeEnum.getEnum(dimObj.getString("dimensiontype"));
			String entityNumber = null;
			switch (dimType) {
				case DATABASE:
				case PERIOD:
					entityNumber = dimObj.getDynamicObject("dimensionsource").getString("id");
					break;
				case ASSISTANTDATA:
					entityNumber = "bos_assistantdata_detail";
					break;
				default:
					break;
			}
			return entityNumber;
		}
	}

}
