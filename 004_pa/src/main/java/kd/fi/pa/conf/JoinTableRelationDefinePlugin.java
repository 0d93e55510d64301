/*
 * Modal dialog for editing an ordered list of join rows. Each row pairs a bill and field on the
 * left with a bill and field on the right, linked by a condition. afterCreateNewData reads the
 * stored JoinTableRelation, fills both bill combos from its bill map and reloads the rows.
 * Clicking a field cell opens a field picker whose match parameters depend on the first row's left
 * bill and field, and the picked value is written back in closedCallBack. On OK, btnOk checks the
 * rows in order, rebuilds the relation and a readable summary, and returns both to the parent
 * form.
 */
package kd.fi.pa.conf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.pa.bservice.MatchParam;
import kd.fi.pa.common.ViewHelper;
import kd.fi.pa.dto.ChangeDataDTO;
import kd.fi.pa.dto.TagTextFiledData;
import kd.fi.pa.utils.PAUtil;

public class JoinTableRelationDefinePlugin extends SetValueAbstractDialogPlugin {

	private static final String FORMID = "pa_jointablerelation";
	/**
	 * Column order of a saved row: btnOk stores each row's values as a String[] in this order and
	 * saves the array as the relation's row meta, which afterCreateNewData reads back.
	 */
	private static final String[] rowmeta = new String[] { "leftbill", "leftfield", "leftfieldv", "condition",
			"rightbill", "rightfield", "rightfieldv" };

	/**
	 * Passes the data to the dialog as JSON under P_DATA. The close callback goes to the calling
	 * plugin, so the caller receives the returned data. Failures are shown as a tip instead of
	 * being thrown.
	 */
	public static void openBy(AbstractFormPlugin plugin, TagTextFiledData data) {
		try {
			FormShowParameter fsp = new FormShowParameter();
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setFormId(FORMID);
			fsp.setCustomParam(P_DATA, SerializationUtils.toJsonString(data));

			fsp.setCloseCallBack(new CloseCallBack(plugin, "actionid_set_value_by_dialog"));
			plugin.getView().showForm(fsp);
		} catch (Exception ex) {
			ViewHelper.showTip(plugin.getView(), ex);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// Field cells are chosen through a picker opened in click. Bill combos are handled in
		// propertyChanged.
		addClickListeners("leftfield", "rightfield");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		TagTextFiledData data = getTagTextFiledData();
		JoinTableRelation joinTableRelation = data.getValueT(JoinTableRelation.class);

		// If no relation can be read from the data, the combos get no items and the entry is not
		// loaded.
		if (joinTableRelation == null) {
			return;
		}
		Map<String, String> billMap = joinTableRelation.getBillMap();

		// Both combos get the same items, so either side of a row can use any bill in the map.
		List<ComboItem> comboItems = this.buildComboItems(billMap);
		
		
		ComboEdit leftbillEdit = (ComboEdit)this.getControl("leftbill");
		leftbillEdit.setComboItems(comboItems);
		
		ComboEdit rightbillEdit = (ComboEdit)this.getControl("rightbill");
		rightbillEdit.setComboItems(comboItems);

		List<String[]> rows = joinTableRelation.getDatas();
		if (!rows.isEmpty()) {
			// Existing rows are cleared first, so the batch-created rows start at index 0 and line
			// up with the stored rows.
			getModel().deleteEntryData("entryentity");
			// Values are written in init mode so that loading is not handled as user edits, which
			// would let the propertyChanged handlers clear fields of this row and of other rows.
			this.getModel().beginInit();
			int[] rowIndexes = getModel().batchCreateNewEntryRow("entryentity", rows.size());
			for (int i = 0; i < rowIndexes.length; i++) {
				String[] rowValues = rows.get(i);
				// Uses the row meta stored with the relation. Each stored row must have at least
				// as many values as this array has names.
				String[] rowMeta = joinTableRelation.getRowMeta();
				for (int col = 0; col < rowMeta.length; col++) {
					getModel().setValue(rowMeta[col], rowValues[col], i);
				}
			}
			this.getModel().endInit();

			getView().updateView("entryentity");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		try {
			String name = e.getProperty().getName();
			ChangeDataDTO changeDataDTO = new ChangeDataDTO(e);
			if (Objects.equals(name, "leftfield")) {
				if (StringUtils.isBlank(changeDataDTO.getNewValue())) {
					getModel().setValue("leftfieldv", null);
				}

				// The first row's left field is the base that other rows are matched against, so
				// changing it invalidates fields built on it. For rows (A→B), (A→C), (B→A), the
				// left field of row 2 and the right field of row 3 are cleared. The first row's
				// own left side is skipped because i must be above 0.
				int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
				if (rowIndex == 0) {
					int entryRowCount = getModel().getEntryRowCount("entryentity");
					this.getModel().beginInit();
					for (int i = 0; i < entryRowCount; i++) {
						if (Objects.equals(getModel().getValue("leftbill", i), getFirstBill())) {
							if (i > 0) {
								getModel().setValue("leftfield", null, i);
								getModel().setValue("leftfieldv", null, i);
							}
						}
						if (Objects.equals(getModel().getValue("rightbill", i), getFirstBill())) {
							getModel().setValue("rightfield", null, i);
							getModel().setValue("rightfieldv", null, i);
						}
					}
					this.getModel().endInit();

					getView().updateView("entryentity");
				}
			} else if (Objects.equals(name, "rightfield")) {
				if (StringUtils.isBlank(changeDataDTO.getNewValue())) {
					getModel().setValue("rightfieldv", null);
				}
			} else if (Objects.equals(name, "leftbill")) {
				getModel().setValue("leftfield", null);
				getModel().setValue("leftfieldv", null);
			} else if (Objects.equals(name, "rightbill")) {
				getModel().setValue("rightfield", null);
				getModel().setValue("rightfieldv", null);
			}
		} catch (Exception ex) {
			ViewHelper.showTip(this.getView(), ex);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		try {
			Control control = (Control) evt.getSource();
			String key = control.getKey();
			if (Objects.equals(key, "leftfield")) {
				TagTextFiledData data = new TagTextFiledData("leftfield", "leftfieldv");
				data.pickValue(getModel(), "entryentity");

				Object value = getModel().getValue("leftbill");
				// The picker needs a bill to list fields from, so it does not open until the row's
				// bill is set.
				if (StringUtils.isBlank(value)) {
					getView().showTipNotification(ResManager.loadKDString("请先选择当前行的“单据”。",
							"JoinTableRelationDefinePlugin_0", "fi-pa-formplugin", new Object[0]));
					return;
				}

				MatchParam param = new MatchParam();
				param.setMatchtype(9);
				param.getExtMatchDataType().add(1);
				param.getExtMatchDataType().add(3);
				param.setMatchLevel(0);
				// Limits the picker to fields of this row's bill. The other settings are fixed
				// values the picker expects.
				param.setBillnumber(String.valueOf(value));

				int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
				// The first row is matched without an entry restriction. Later rows go through
				// validFirstBill, which throws if the first row has no left field yet, and they
				// are matched against the first bill and the entry found from its field.
				if (rowIndex == 0) {
					param.setMatchEntryEntity((String) null);
				} else {
					String firstBill = this.validFirstBill(rowIndex);

					param.setMatchEntryBill(firstBill);
					param.setMatchEntryEntity(this.findFirstLeftFieldByEntry());
				}

				data.getParams().put("MatchParam", SerializationUtils.toJsonString(param));
				EntityFieldSelcectPlugin.openBy(this, data);
			} else if (Objects.equals(key, "rightfield")) {
				TagTextFiledData data = new TagTextFiledData("rightfield", "rightfieldv");
				data.pickValue(getModel(), "entryentity");

				Object rightbill = getModel().getValue("rightbill");
				if (StringUtils.isBlank(rightbill)) {
					getView().showTipNotification(ResManager.loadKDString("请先选择当前行的“拼接单据”。",
							"JoinTableRelationDefinePlugin_1", "fi-pa-formplugin", new Object[0]));
					return;
				}

				int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
				// Unlike the left side, this check runs even on the first row. There,
				// validFirstBill also rejects a row whose two bills are equal.
				String firstBill = this.validFirstBill(rowIndex);

				MatchParam param = new MatchParam();
				param.setMatchtype(9);
				param.getExtMatchDataType().add(1);
				param.getExtMatchDataType().add(3);
				param.setMatchLevel(0);
				param.setBillnumber(String.valueOf(rightbill));
				param.setMatchEntryBill(firstBill);
				param.setMatchEntryEntity(this.findFirstLeftFieldByEntry());

				data.getParams().put("MatchParam", SerializationUtils.toJsonString(param));
				EntityFieldSelcectPlugin.openBy(this, data);
			}
		} catch (Exception ex) {
			ViewHelper.showTip(this.getView(), ex);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);

		String actionId = event.getActionId();
		// Only results tagged with this action id are applied. fillValue writes them back into the
		// model.
		if ("actionid_set_value_by_dialog".equals(actionId)) {
			if (event.getReturnData() != null) {
				TagTextFiledData data = PAUtil.cast(event.getReturnData());
				if (data != null) {
					data.fillValue(getModel());
				}
			}
		}
	}

	@Override
	protected void btnOk() {
		TagTextFiledData data = getTagTextFiledData();
		JoinTableRelation joinTableRelation = data.getValueT(JoinTableRelation.class);
		if (joinTableRelation == null) {
			joinTableRelation = new JoinTableRelation();
		}
		// The incoming relation object is reused but reset, so rows from earlier saves are not
		// carried over.
		joinTableRelation.reset();
		Map<String, String> billMap = joinTableRelation.getBillMap();
		
		
		joinTableRelation.setRowMeta(rowmeta);
		
		StringBuilder sb = new StringBuilder();
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
		// Holds every bill seen on earlier rows.
		Set<String> set = new HashSet<>(entryentity.size()*2);
		
		for (int row = 0; row < entryentity.size(); row++) {
			DynamicObject dynamicObject = entryentity.get(row);
			String leftbill = dynamicObject.getString("leftbill");
			String leftfieldv = dynamicObject.getString("leftfieldv");
			String rightbill = dynamicObject.getString("rightbill");
			String rightfieldv = dynamicObject.getString("rightfieldv");
			
			// The checks require each row to extend a chain: after the first row, the left bill
			// must already appear and the right bill must be new. A→B, B→C passes; A→B, C→D stops
			// at row 2 because C is unseen; A→B, B→A stops because A is already seen. The first
			// row skips the chain checks because the set is still empty. The first failing row is
			// reported 1-based and nothing is returned.
			if (Objects.equals(leftbill, rightbill)) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString(
						"第%s行：“拼接单据”不允许与其所在行的“单据”相同。", "JoinTableRelationDefinePlugin_2",
						"fi-pa-formplugin", new Object[0]), row + 1));
				return;
			}
			
			if (!set.isEmpty() && !set.contains(leftbill)) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString(
						"第%s行：“单据”必须在上面行中的“单据”或“拼接单据”之中。", "JoinTableRelationDefinePlugin_3",
						"fi-pa-formplugin", new Object[0]), row + 1));
				return;
			}
			
			if (!set.isEmpty() && set.contains(rightbill)) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString(
						"第%s行：“拼接单据”不允许在上面行中的“单据”或“拼接单据”之中。", "JoinTableRelationDefinePlugin_4",
						"fi-pa-formplugin", new Object[0]), row + 1));
				return;
			}
			if (StringUtils.isEmpty(leftfieldv)) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行：“字段”不允许为空。",
						"JoinTableRelationDefinePlugin_5", "fi-pa-formplugin", new Object[0]), row + 1));
				return;
			}
			if (StringUtils.isEmpty(rightfieldv)) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("第%s行：“拼接字段”不允许为空。",
						"JoinTableRelationDefinePlugin_6", "fi-pa-formplugin", new Object[0]), row + 1));
				return;
			}

			set.add(leftbill);
			set.add(rightbill);

			// Builds the summary segment for the row as bill name, dot, field, then the
			// condition's combo item, then the right side the same way, ending with ";".
			sb.append(billMap.get(leftbill)).append(".").append(dynamicObject.getString("leftfield"));
			sb.append(((ComboProp) getModel().getProperty("condition"))
					.getItemByName(dynamicObject.getString("condition")));
			sb.append(billMap.get(rightbill)).append(".").append(dynamicObject.getString("rightfield")).append(";");

			String[] rowValues = new String[rowmeta.length];
			for (int col = 0; col < rowmeta.length; col++) {
				rowValues[col] = dynamicObject.getString(rowmeta[col]);
			}

			// The first row's left bill and field value are also kept separately, as the base used
			// for matching.
			if (row == 0) {
				joinTableRelation.setFirstleftbill(leftbill);
				joinTableRelation.setFirstleftfield(leftfieldv);
			}
			joinTableRelation.getDatas().add(rowValues);
		}
		
		Set<Map.Entry<String, String>> entries = billMap.entrySet();
		// Every bill offered in the combos must take part in some row. The first bill that is
		// missing is reported by its name.
		for (Map.Entry<String, String> entry : entries) {
			if (!set.contains(entry.getKey())) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”还未定义拼接关系。",
						"JoinTableRelationDefinePlugin_8", "fi-pa-formplugin", new Object[0]), entry.getValue()));
				return;
			}
		}

		// The serialized relation becomes the value and the summary becomes the text. Both go back
		// to the form that opened the dialog, and then the dialog closes.
		data.setValue(SerializationUtils.toJsonString(joinTableRelation));
		data.setText(sb.toString());
		this.getView().returnDataToParent(data);
		this.getView().close();
	}

	/**
	 * Each combo item has the bill key as its value and the mapped name as its caption, in the
	 * map's iteration order.
	 */
	private List<ComboItem> buildComboItems(Map<String, String> billMap) {
		Set<Map.Entry<String, String>> entries = billMap.entrySet();
		List<ComboItem> items = new ArrayList<>(entries.size());
		for (Map.Entry<String, String> entry : entries) {
			items.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
		}

		return items;
	}

	/**
	 * Returns the first row's left bill, or "" when there are no rows. It throws if the first row
	 * has no left field value, or, when rowIndex is 0, if that row's two bills are equal.
	 */
	private String validFirstBill(int rowIndex) {
		DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
		if (entryentity.isEmpty()) {
			return "";
		}
		DynamicObject dynamicObject = entryentity.get(0);
		String leftfieldv = dynamicObject.getString("leftfieldv");
		if (StringUtils.isEmpty(leftfieldv)) {
			throw new KDBizException(ResManager.loadKDString("要先选第一行第一个单据的字段。",
					"JoinTableRelationDefinePlugin_9", "fi-pa-formplugin", new Object[0]));
		}

		String leftbill = dynamicObject.getString("leftbill");
		String rightbill = dynamicObject.getString("rightbill");
		if (rowIndex == 0 && Objects.equals(leftbill, rightbill)) {
			throw new KDBizException(ResManager.loadKDString("“拼接单据”不允许与其所在行的“单据”相同。",
					"JoinTableRelationDefinePlugin_10", "fi-pa-formplugin", new Object[0]));
		}

		return leftbill;
	}

	/**
	 * Returns "" when the entry is empty, whereas getFirstBillFieldv returns null in that case.
	 */
	private String getFirstBill() {
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
		if (!entryentity.isEmpty()) {
			DynamicObject dynamicObject = entryentity.get(0);
			return dynamicObject.getString("leftbill");
		}

		return "";
	}

	private String getFirstBillFieldv() {
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
		if (!entryentity.isEmpty()) {
			DynamicObject dynamicObject = entryentity.get(0);
			return dynamicObject.getString("leftfieldv");
		}

		return null;
	}

	/**
	 * Builds a temporary relation holding only the first field value and asks it for the matching
	 * entry. Returns "" when that value is blank.
	 */
	private String findFirstLeftFieldByEntry() {
		String firstBillFieldv = getFirstBillFieldv();
		if (StringUtils.isNotBlank(firstBillFieldv)) {
			JoinTableRelation relation = new JoinTableRelation();
			relation.setFirstleftfield(firstBillFieldv);
			return relation.findFirstLeftFieldByEntry();
		}

		return "";
	}
}
