/*
 * Shows a modal dialog where the user picks one field of a business entity, and sometimes a period
 * and a match scope, then hands the choice back to the form that opened it. openBy passes the
 * TagTextFiledData to the dialog as JSON and registers the close callback through which the opener
 * gets the result. afterCreateNewData reads the MatchParam JSON in that data's params and fills
 * the grid from the field map built for its bill number. afterBindData selects the row matching
 * the current value. btnOk writes the chosen key and name, and in "bd_period" mode the period
 * settings, back into the same data before returning it.
 */
package kd.fi.pa.conf;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.bservice.EntityFieldTreeBuilderImpl;
import kd.fi.pa.bservice.MatchParam;
import kd.fi.pa.common.ViewHelper;
import kd.fi.pa.dto.TagTextFiledData;

public class EntityFieldSelcectPlugin extends SetValueAbstractDialogPlugin implements BeforeF7SelectListener {
	
	private static final String FORMID = "pa_entityfieldselect";
	private static final String ENTRY_ENTITY = "entryentity";
	
	/**
	 * Opens the dialog as a modal form and passes the data under "TagTextFiledData_json". The
	 * callback id "actionid_set_value_by_dialog" is how the opener recognises the returned value,
	 * and any failure is shown as a tip instead of being thrown.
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
	
	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		// Registering here lets beforeF7Select narrow the period lookup.
		BasedataEdit bdperiod = (BasedataEdit) this.getControl("bdperiod");
		bdperiod.addBeforeF7SelectListener(this);
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		if (Objects.equals(name, "bdperiod")) {
			// Only periods whose periodtype equals the period type already held in the model
			// ("bdperiodtype_id") are offered.
			evt.addCustomQFilter(new QFilter("periodtype", "=", this.getModel().getValue("bdperiodtype_id")));
		}
	}
	
	@Override
	public void afterCreateNewData(final EventObject e) {
		super.afterCreateNewData(e);
		try {
			TagTextFiledData data = getTagTextFiledData();
			// MatchParam is kept as a JSON string inside the params map, so it is deserialized
			// here and again in btnOk. Any failure in this method is caught and shown as a tip.
			String paramStr = (String) data.getParams().get("MatchParam");
			MatchParam param = SerializationUtils.fromJsonString(paramStr, MatchParam.class);
			EntityFieldTreeBuilderImpl treeBuilder = new EntityFieldTreeBuilderImpl(param.getBillnumber());
			treeBuilder.setParam(param);
			Map<String, String> buildMap = treeBuilder.getMap();
			Set<Map.Entry<String, String>> entries = buildMap.entrySet();
			if (!entries.isEmpty()) {
				// The rows are filled between beginInit and endInit, and then updateView refreshes
				// the grid so the new rows appear.
				this.getModel().beginInit();
				// One row is created per map entry, and rows are then filled in the map's
				// iteration order. With three entries, rows 0, 1 and 2 get the first, second and
				// third key and name.
				this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, entries.size());
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
				int i = 0;
				for (Map.Entry<String, String> entry : entries) {
				    DynamicObject dynamicObject = entryEntity.get(i);
				    dynamicObject.set("fieldkey", entry.getKey());
				    dynamicObject.set("fieldname", entry.getValue());
				    i++;
				}
				this.getModel().endInit();
				this.getView().updateView(ENTRY_ENTITY);
			}
			// Only in "bd_period" mode is the panel "flexpanelap" shown and the match scope,
			// period and period type preloaded from MatchParam. In any other mode the panel is
			// hidden.
			if (Objects.equals(param.getSelectMode(), "bd_period")) {
				this.getView().setVisible(Boolean.TRUE, "flexpanelap");
				this.getModel().setValue("matchscope", param.getPeriodMatchscope());
				this.getModel().setValue("bdperiod", param.getPeriodPkvalue());
				this.getModel().setValue("bdperiodtype", param.getPeriodTypeId());
			} else {
				this.getView().setVisible(Boolean.FALSE, "flexpanelap");
			}
		} catch (Exception ex) {
			ViewHelper.showTip(getView(), ex);
		}
		
	}
	
	@Override
	public void afterBindData(final EventObject e) {
		super.afterBindData(e);
		TagTextFiledData data = getTagTextFiledData();
		Object selectfields = data.getValue();
		// When the current value is blank, or no row's fieldkey equals it, nothing is selected.
		// Otherwise only the first matching row is selected.
		if (StringUtils.isNotBlank(selectfields)) {
			int entryRowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
			for(int i = 0 ; i < entryRowCount; i++){
				if (Objects.equals(selectfields, this.getModel().getValue("fieldkey", i))) {
					EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_ENTITY);
					int[] selectRows = {i};
					entryGrid.selectRows(selectRows, -1);
					break;
				}
			}
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}
	
	@Override
	protected void btnOk() {
		TagTextFiledData data = getTagTextFiledData();
		EntryGrid entry = (EntryGrid) this.getControl(ENTRY_ENTITY);
		int[] selectRows = entry.getSelectRows();
		// At least one row must be selected, or a tip is shown and the dialog stays open.
		if (selectRows == null || selectRows.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一个“字段”。", "EntityFieldSelcectPlugin_0", "fi-pa-formplugin"));
			return;
		}
		// Each selected row overwrites value and text, so if several rows are selected, the last
		// one in the array wins.
		for (int selectRow : selectRows) {
			String fieldkey = (String) this.getModel().getValue("fieldkey", selectRow);
			String fieldname = (String) this.getModel().getValue("fieldname", selectRow);
			data.setValue(fieldkey);
			data.setText(fieldname);
		}
		String paramStr = (String) data.getParams().get("MatchParam");
		MatchParam param = SerializationUtils.fromJsonString(paramStr, MatchParam.class);
		// In period mode the edited match scope and period id are written back, and MatchParam is
		// re-serialized under the same key so the opener sees them.
		if (Objects.equals(param.getSelectMode(), "bd_period")) {
			param.setPeriodMatchscope((String) this.getModel().getValue("matchscope"));
			param.setPeriodPkvalue(this.getModel().getValue("bdperiod_id"));
			data.getParams().put("MatchParam", SerializationUtils.toJsonString(param));
		}
		getView().returnDataToParent(data);
		getView().close();
	}
	
	
}
