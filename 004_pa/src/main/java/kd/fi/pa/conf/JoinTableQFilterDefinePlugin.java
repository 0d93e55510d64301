/*
 * Shows a modal dialog where the user builds a filter condition on the entity named by the
 * "entitynumber" param, then returns it as JSON in the value with its filter text as the display
 * text. afterBindData sets up the filter grid from that entity's metadata and takes unwanted
 * compare types out of each column. When a condition is already held, afterBindData restores it.
 * btnOk builds the filter string, pads decimal values, checks integer values and returns the
 * result. If btnOk fails a check, the dialog stays open.
 */
package kd.fi.pa.conf;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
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
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.pa.common.ViewHelper;
import kd.fi.pa.dto.TagTextFiledData;
import kd.fi.pa.utils.PAUtil;

public class JoinTableQFilterDefinePlugin extends SetValueAbstractDialogPlugin {
	
	
	private static final String FORMID = "pa_jointableqfitler";
	private static final String CTRL_FILTERGRIDAP = "filtergridap";
	
	/**
	* 需要屏蔽的筛选类型
	*/
	private static final Set<String> excludeSet = new HashSet<>();
	/**
	 * excludeSet2 lists compare type ids taken out only for fields whose name contains a dot,
	 * meaning fields reached through a related entity. The ids in excludeSet above are taken out
	 * for every column.
	 */
	private static final Set<String> excludeSet2 = new HashSet<>();
	static {
		// Both sets are filled once when the class loads. Their ids are compared as strings with
		// CompareTypeDto.getId().
		excludeSet.add("-1");
		excludeSet.add("-2");
		excludeSet.add("-3");
		excludeSet.add("-4");
		excludeSet.add("-5");
		excludeSet.add("-6");
		excludeSet.add("103");
		excludeSet.add("104");
		
		excludeSet2.add("21");
		excludeSet2.add("36");
		excludeSet2.add("19");
		excludeSet2.add("65");
	}
	
	/**
	 * Same opening pattern as the field selection dialog: modal, data passed as JSON, and the
	 * shared callback id.
	 */
	public static void openBy(AbstractFormPlugin plugin, TagTextFiledData data){
		try {
			FormShowParameter fsp = new FormShowParameter();
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setFormId(FORMID);
			fsp.setCustomParam("TagTextFiledData_json", SerializationUtils.toJsonString(data));
			fsp.setCloseCallBack(new CloseCallBack(plugin, "actionid_set_value_by_dialog"));
			plugin.getView().showForm(fsp);
		} catch (Exception ex) {
			ViewHelper.showTip(plugin.getView(), ex);
		}
	}
	/**
	 * Edits the column map's "compareTypes" list in place. A column whose list is null is left as
	 * it is.
	 */
	private void clearSomeCpOption(Map<String, Object> fc) {
		List<CompareTypeDto> list = PAUtil.cast(fc.get("compareTypes"));
		if (list != null) {
			list.removeIf(dto -> excludeSet.contains(dto.getId()));
		}
	}
	
	private void clearSomeCpOption2(Map<String, Object> fc) {
		List<CompareTypeDto> list = PAUtil.cast(fc.get("compareTypes"));
		if (list != null) {
			list.removeIf(dto -> excludeSet2.contains(dto.getId()));
		}
	}
	
	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
	}
	
	@Override
	public void afterBindData(final EventObject e) {
		TagTextFiledData data = getTagTextFiledData();
		String entityNumber = (String) data.getParams().get("entitynumber");//实体名称
		FilterGrid filterGrid = (FilterGrid) this.getControl(CTRL_FILTERGRIDAP);
		filterGrid.setEntityNumber(entityNumber);
		// 实体字段筛选项
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
		List<Map<String, Object>> allFilterColumns = new EntityTypeUtil().getFilterColumns(entityType);
		// peek is used for its side effects, which run because collect ends the stream. A dotted
		// field such as "org.name" loses the compare types in both sets, while a plain field loses
		// only those in excludeSet.
		List<Map<String, Object>> list = allFilterColumns.stream()
				.peek(fc -> {
					String fieldName = (String) fc.get("fieldName");
					// 删除 关联实体下的 某些类型.
					if (fieldName.contains(".")) {
						clearSomeCpOption2(fc);
					}
				})
				.peek(this::clearSomeCpOption)
				.collect(Collectors.toList());
		filterGrid.setFilterColumns(list);
		// 设置字段筛选信息
		if (StringUtils.isNotBlank(data.getValue())) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(data.getValue(), FilterCondition.class);
			filterGrid.SetValue(filterCondition);
		}
		this.getView().updateView(CTRL_FILTERGRIDAP);
	}
	
	@Override
	protected void btnOk() {
		FilterGrid filterGrid = (FilterGrid) this.getControl(CTRL_FILTERGRIDAP);
		String entityNumber = filterGrid.getEntityNumber();
		TagTextFiledData data = getTagTextFiledData();
		// When the grid has no entity number, the data is returned unchanged.
		if(StringUtils.isNotEmpty(entityNumber)){
			try{
				MainEntityType dataType = EntityMetadataCache.getDataEntityType(filterGrid.getEntityNumber());
				FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
				// The built filter text is copied onto the condition after buildFilter, so that
				// the serialized JSON and the display text carry it.
				FilterBuilder filterBuilder = new FilterBuilder(dataType,filterGridState.getFilterCondition(),true);
				FilterObject filterObject = filterBuilder.getFilterObject();
				FilterCondition filterCondition = filterGridState.getFilterCondition();
				filterBuilder.buildFilter(false);
				filterCondition.setFilter(filterObject.getFilter());
				List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
				Map<String, FilterField> allFilterFields = filterObject.getAllFilterFields();
				for (SimpleFilterRow row : filterRow) {
					FilterField filterField = allFilterFields.get(row.getFieldName());
					IDataEntityProperty fieldProp = filterField.getFieldProp();
					// Only fields whose property class is exactly DecimalProp are padded, and only
					// their first value. For example, "12" becomes "12.00", "12." becomes "12.00",
					// and "12.5" stays as it is.
					if (fieldProp.getClass() == DecimalProp.class && !row.getValue().isEmpty()) {
						List<FilterValue> value = row.getValue();
						FilterValue filterValue = value.get(0);
						String valueOf = String.valueOf(filterValue.getValue());
						// decimal 类型的字段值补齐小数位
						if (!valueOf.contains(".")) {
							filterValue.setValue(valueOf + ".00");
						} else if (valueOf.endsWith(".")) {
							filterValue.setValue(valueOf + "00");
						}
					} else if (fieldProp.getClass() == IntegerProp.class && !row.getValue().isEmpty()) {
						List<FilterValue> value = row.getValue();
						FilterValue filterValue = value.get(0);
						String valueOf = String.valueOf(filterValue.getValue());
						try {
							JavaTypeParseChecker.parseInt(valueOf);
						} catch (KDBizException kex) {
							getView().showTipNotification(String.format("%1$s：%2$s",filterField.getCaption(),
									kex.getMessage()));
							return;
						} 
					}
				}
				// 将筛选对象转换JSON对象
				if (!filterRow.isEmpty()) {
					String conditionJson = SerializationUtils.toJsonString(filterCondition);
					String desc = filterCondition.getFilter();
					// The display text is cut to at most 200 characters. A 250-character filter
					// string keeps its first 200.
					data.setText(desc.substring(0, Math.min(desc.length(), 200)));
					data.setValue(conditionJson);
				} else {
					data.setText("");
					data.setValue("");
				}
				
			} catch (Exception ex){
				// Any error is shown as a tip and the dialog stays open.
				ViewHelper.showTip(this.getView(), ex);
				return;
			}
		}
		getView().returnDataToParent(data);
		getView().close();
	}
	
}
