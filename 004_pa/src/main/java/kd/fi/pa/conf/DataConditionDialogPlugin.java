/*
 * Modal dialog for editing a filter condition over an analysis model's detail entity; the
 * condition is carried in a TagTextFiledData. openBy serializes that data to JSON, and
 * afterBindData reads the model id from its params. afterBindData then sets the grid columns from
 * the model's dimension fields minus any excluded ones, and restores a saved condition. While
 * editing, F7 lookups in the grid get filters derived from each dimension's type. btnOk builds the
 * filter, pads decimal values and checks integer values, then returns a text description and the
 * JSON condition to the caller and closes.
 */
package kd.fi.pa.conf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.JavaTypeParseChecker;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.dto.TagTextFiledData;
import kd.fi.pa.enums.PADimensionTypeEnum;
import kd.fi.pa.model.anamodel.AnalysisModelDimension;
import kd.fi.pa.model.anamodel.AnalysisModelTable;
import kd.fi.pa.model.anamodel.Dimension;
import kd.fi.pa.utils.CommonFilterUtils;

/** 数据筛选条件 */
public class DataConditionDialogPlugin extends SetValueAbstractDialogPlugin {

	private static final Log logger = LogFactory.getLog(DataConditionDialogPlugin.class);

	/**
	 * Form id of the dialog that openBy opens.
	 */
	private static final String FORMID = "pa_filter_config";

	private static final String CTRL_FILTERGRIDAP = "filtergridap";

	/** 排除的比较符类型 */
	private static final Set<String> excludeSet = new HashSet<>();
	static {
		excludeSet.add("-1");
		excludeSet.add("-2");
		excludeSet.add("-3");
		excludeSet.add("-4");
		excludeSet.add("-5");
		excludeSet.add("-6");
		excludeSet.add("103");
		excludeSet.add("104");
	}

	/** 排除的比较符类型 */
	private static final Set<String> excludeSet2 = new HashSet<>();
	static {
		excludeSet2.add("21");
		excludeSet2.add("36");
		excludeSet2.add("19");
		excludeSet2.add("65");
	}

	/**
	 * The caption is set only when the data has one. The caller's status is copied, so a viewing
	 * caller opens the dialog in the same status. The result comes back to the caller's
	 * closedCallBack under actionId.
	 */
	public static void openBy(AbstractFormPlugin plugin, TagTextFiledData data, String actionId) {
		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		if (data.getCaption() != null) {
			fsp.setCaption(data.getCaption());
		}
		fsp.setFormId(FORMID);
		fsp.setCustomParam("TagTextFiledData_json", SerializationUtils.toJsonString(data));
		fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
		fsp.setStatus(plugin.getView().getFormShowParameter().getStatus());
		plugin.getView().showForm(fsp);
	}

	/** 清除某些不合适的比较符 */
	private void clearSomeCpOption(Map<String, Object> fc) {
		// Entries whose id is in the set are removed in place; when "compareTypes" is absent,
		// nothing happens.
		List<CompareTypeDto> list = cast(fc.get("compareTypes"));
		if (list != null) {
			list.removeIf(dto -> excludeSet.contains(dto.getId()));
		}
	}

	/** 清除某些不合适的比较符 */
	private void clearSomeCpOption2(Map<String, Object> fc) {
		List<CompareTypeDto> list = cast(fc.get("compareTypes"));
		if (list != null) {
			list.removeIf(dto -> excludeSet2.contains(dto.getId()));
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		FilterGrid filterGrid = getControl(CTRL_FILTERGRIDAP);
		// Each time the grid opens an F7 list for a field, the filter derived from that field's
		// dimension is added. No filter is added when none applies.
		filterGrid.addBeforeF7SelectListener(evt -> {
			// 按维度类型追加过滤条件
			QFilter qFilter = getDimensionTypeQFilter(evt.getFieldName());
			if (qFilter != null) {
				evt.addCustomQFilter(qFilter);
			}
		});
	}

	@Override
	public void afterBindData(EventObject e) {

		// The analysis model's primary key comes from the "model" entry of the passed data's
		// params.
		DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(this.getModelPkValue(),
				"pa_analysismodel");
		AnalysisModelTable analysisModelTable = new AnalysisModelTable(analysisModel);

		String entityNumber = analysisModelTable.buildDetailEntityNum();
		AnalysisModelDimension analysisModelDimension = new AnalysisModelDimension(analysisModel);

		FilterGrid filterGrid = this.getControl(CTRL_FILTERGRIDAP);
		filterGrid.setEntityNumber(entityNumber);
		List<String> dimensionFields = analysisModelDimension.getDimensionNumberList();

		// 过滤掉的字段
		List<String> excludeFields = new ArrayList<String>();
		// The "exclude" param is optional and used only when it is a Collection. Otherwise every
		// dimension field becomes a filter column.
		Object object = getTagTextFiledData().getParams().get("exclude");
		if (object instanceof Collection) {
			excludeFields = cast(object);
		}

		List<Map<String, Object>> filterFields = CommonFilterUtils.getFilterFields(entityNumber, dimensionFields,
				excludeFields);

		filterGrid.setFilterColumns(filterFields);

		// 赋值
		TagTextFiledData data = getTagTextFiledData();
		// A blank stored value leaves the grid empty; otherwise the saved JSON condition is
		// restored into it.
		if (StringUtils.isNotBlank(data.getValue())) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(data.getValue(),
					FilterCondition.class);
			filterGrid.SetValue(filterCondition);
		}

		this.getView().updateView(CTRL_FILTERGRIDAP);
	}

	@Override
	protected void btnOk() {
		FilterGrid filterGrid = this.getControl(CTRL_FILTERGRIDAP);
		String entityNumber = filterGrid.getEntityNumber();
		TagTextFiledData data = getTagTextFiledData();
		// When the grid has no entity number, nothing is built or checked, and the data returns to
		// the caller unchanged.
		if (StringUtils.isNotEmpty(entityNumber)) {
			try {
				MainEntityType dataType = EntityMetadataCache.getDataEntityType(filterGrid.getEntityNumber());
				FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
				// buildFilter(false) fills the filter object, whose filter string is then copied
				// into the condition, so the serialized JSON and the description include it.
				FilterBuilder filterBuilder = new FilterBuilder(dataType, filterGridState.getFilterCondition(), true);
				FilterObject filterObject = filterBuilder.getFilterObject();

				FilterCondition filterCondition = filterGridState.getFilterCondition();
				filterBuilder.buildFilter(false);
				filterCondition.setFilter(filterObject.getFilter());

				List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();

				Map<String, FilterField> allFilterFields = filterObject.getAllFilterFields();

				for (SimpleFilterRow row : filterRow) {
					FilterField filterField = allFilterFields.get(row.getFieldName());
					IDataEntityProperty fieldProp = filterField.getFieldProp();
					// For decimal fields only the first value is padded: "5" becomes "5.00", "5."
					// becomes "5.00", and "5.5" stays as is.
					if (fieldProp.getClass() == DecimalProp.class && !row.getValue().isEmpty()) {
						List<FilterValue> value = row.getValue();
						FilterValue filterValue = value.get(0);
						String valueOf = String.valueOf(filterValue.getValue());
						if (!valueOf.contains(".")) {

							filterValue.setValue(valueOf + ".00");

						} else {
							if (valueOf.endsWith(".")) {
								filterValue.setValue(valueOf + "00");
							}
						}
					}else if(fieldProp.getClass() == IntegerProp.class && !row.getValue().isEmpty()) {
						List<FilterValue> value = row.getValue();
						FilterValue filterValue = value.get(0);
						String valueOf = String.valueOf(filterValue.getValue());
						try {

							// For integer fields the first value must parse as an integer. On
							// failure, the field caption and message are shown and the dialog
							// stays open for correction.
							JavaTypeParseChecker.parseInt(valueOf);
						} catch (KDBizException kex) {
							getView().showTipNotification(String.format("%1$s：%2$s",filterField.getCaption(),kex.getMessage()));
							return;
						}

					}
				}

				// With at least one row, the text is the filter description cut to 200 characters
				// (a 250-character description keeps its first 200) and the value is the JSON
				// condition. With no rows, both are cleared so the caller's field empties.
				if (!filterRow.isEmpty()) {
					String conditionJson = SerializationUtils.toJsonString(filterCondition);
					String desc = filterCondition.getFilter();
					data.setText(desc.substring(0, Math.min(desc.length(), 200)));
					data.setValue(conditionJson);

				} else {
					data.setText("");
					data.setValue("");
				}

			} catch (Exception ex) {
				// Any other failure is logged and shown as a tip, and the dialog stays open.
				logger.error("DataConditionDialog-btnOk", ex);
				getView().showTipNotification(ex.getMessage());
				return;
			}
		}
		getView().returnDataToParent(data);
		getView().close();
	}

	/** 根据维度类型，加上对应的过滤条件 */
	private QFilter getDimensionTypeQFilter(String fieldName) {
		// The dimension number is the part of the field name before its last dot, e.g.
		// "customer.name" gives "customer".
		String dimensionNumber = fieldName.substring(0, fieldName.lastIndexOf("."));
		// The model's dimensions are loaded afresh on each F7 lookup, and the first one whose
		// number matches is used.
		AnalysisModelDimension dim = new AnalysisModelDimension(this.getModelPkValue());
		// 获取当前字段的维度
		Optional<Dimension> any = dim.getDimensionMap().values().stream()
				.filter(dynamicObject -> Objects.equals(dimensionNumber, dynamicObject.getNumber())).findAny();
		return getQFilterByDimension(any.orElse(null));
	}

	/** 根据维度构造过滤条件 */
	private static QFilter getQFilterByDimension(Dimension dimension) {
		// No matching dimension means no extra filter.
		if (dimension == null) {
			return null;
		}

		DynamicObject dimObj = dimension.getDimensionDy();
		try {
			// For base-data dimensions with a type field and a group id, the filter is type field
			// = group id, plus isadjustperiod = "0" when the source is bd_period. Without a group,
			// only a pa_analysisperiod source gets a filter: isadjust = "0". Other sources get
			// none.
			if (PADimensionTypeEnum.DATABASE == dimension.getDimensionType()) {
				// 基础资料维度
				String grouptype = dimObj.getString("typefield");
				Object group_id = dimension.getGroupId();
				if (StringUtils.isNotEmpty(grouptype) && group_id != null) {
					QFilter qFilter = new QFilter(grouptype, "=", group_id);
					// 如果是期间还需要添加“是否调整期”=“否”
					if ("bd_period".equals(dimObj.getString("dimensionsource_id"))) {
						qFilter = qFilter.and("isadjustperiod", "=", "0");
					}
					return qFilter;
				} else {
					// 分析期间默认增加"是否调整期"=“否”
					if ("pa_analysisperiod".equals(dimObj.getString("dimensionsource_id"))) {
						return new QFilter("isadjust", "=", "0");
					}
				}
			} else if (PADimensionTypeEnum.ASSISTANTDATA == dimension.getDimensionType()) {
				// For assistant-data dimensions, rows are limited to the group of the dimension's
				// "assistantsource".
				DynamicObject assistant = dimObj.getDynamicObject("assistantsource");
				return new QFilter("group", "=", assistant.getPkValue());
			}
		} catch (Exception ex) {
			// Any failure while building the filter surfaces as a KDBizException carrying the
			// original message.
			throw new KDBizException(ex.getMessage());
		}
		return null;
	}

	/**
	 * Returns the "model" entry of the params cast to Long, or null when it is absent.
	 */
	public Long getModelPkValue() {
		TagTextFiledData data = getTagTextFiledData();
		Object object = data.getParams().get("model");
		return cast(object);
	}

	/**
	 * Unchecked cast whose target type is inferred from the assignment. A wrong type fails with
	 * ClassCastException where the result is used, not here.
	 */
	@SuppressWarnings("unchecked")
	private <T> T cast(Object object) {
		return (T) object;
	}

}
