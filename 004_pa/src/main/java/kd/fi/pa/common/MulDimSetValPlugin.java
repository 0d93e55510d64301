/*
 * Lets the user choose values for the selected dimension on a form. The "dimensionmember"
 * control's detail button and clicks on "dimensionmembertxt" both call clickSetVal. clickSetVal
 * loads the pa_dimension record and, by its dimension type, opens a filtered base-data list, a
 * combo dialog, a date-range dialog or a text input, each with a close-callback action id.
 * closedCallBack wraps the returned data in a TagTextFiledData bound to "dimensionmembertxt" and
 * "dimensionmember_TAG" and applies it to the model. Changing the dimension clears both fields; in
 * view mode, edits are reverted or refused with a tip.
 */
package kd.fi.pa.common;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.cost.CvprofitBusinessHelper;
import kd.fi.pa.cost.DimensionTypeEnum;
import kd.fi.pa.dto.TagTextFiledData;
import kd.fi.pa.util.BaseDataUtil;
import kd.fi.pa.utils.PAUtil;

/**
 * 多维分析维度取值交互插件
 */
public class MulDimSetValPlugin extends AbstractFormPlugin {

	/**
	 * Page-cache key for the edit mode. A cached value of "view" makes the member fields
	 * read-only, in the same way as the form's own VIEW status.
	 */
	private static final String CK_EDIT_MODEL = "setval_edit_model";
	/**
	 * Action ids carried by the close callbacks. In edit mode, closedCallBack fills the fields
	 * only for these four. The base-data and assistant-data lists both use ACTION_SET_F_DATABASE.
	 */
	private static final String ACTION_SET_F_DATABASE = "action_set_database";
	private static final String ACTION_SET_F_DATERANGE = "action_set_daterange";
	private static final String ACTION_SET_F_ENUMS = "action_set_enums";
	private static final String ACTION_SET_F_TEXT = "action_set_text";

	/**
	 * Public and non-final, so a subclass can point the plugin at another dimension field.
	 * clickSetVal reads that field's id as this key plus "_id".
	 */
	public String getDimFieldKey() {
		return "dimension";
	}

	@Override
	public void initialize() {
		// Registering "dimensionmember" as a custom control makes the framework ask onGetControl
		// to build it.
		getView().addCustomControls(new String[] { "dimensionmember" });
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		String key = e.getKey();
		if ("dimensionmember".equals(key)) {
			// The detail (ellipsis) button of the large-text field opens the same value picker as
			// clicking "dimensionmembertxt".
			LargeTextEdit control = new LargeTextEdit() {
				@Override
				public void detailClick(Map<String, Object> args) {
					MulDimSetValPlugin.this.clickSetVal();
				}
			};
			control.setKey("dimensionmember");
			// The hand-built control is bound to this form's model and view before it is handed to
			// the framework.
			control.setModel(this.getModel());
			control.setView(this.getView());
			e.setControl(control);
		}

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "dimensionmembertxt" });
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// When the form loads with a dimension already chosen, the text field's caption becomes
		// that dimension's name.
		Object value = this.getModel().getValue(getDimFieldKey());
		if (value instanceof DynamicObject) {
			FieldEdit edit = this.getControl("dimensionmembertxt");
			edit.setCaption(new LocaleString(((DynamicObject) value).getString("name")));
		}
	}

	// value 改变执行方法
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only the first change row is read.
		Object newValue = e.getChangeSet()[0].getNewValue();
		if (Objects.equals(name, getDimFieldKey())) {
			if (newValue instanceof DynamicObject) {
				LocaleString caption = new LocaleString(((DynamicObject) newValue).getString("name"));
				FieldEdit edittxt = this.getControl("dimensionmembertxt");
				edittxt.setCaption(caption);
				FieldEdit edit = this.getControl("dimensionmember");
				edit.setCaption(caption);
			}
			// Any change of the dimension, including clearing it, empties the text, member and tag
			// fields. Values picked for the previous dimension do not carry over.
			this.getModel().setValue("dimensionmembertxt", null);
			this.getModel().setValue("dimensionmember", null);
			this.getModel().setValue("dimensionmember_TAG", null);

		} else if (Objects.equals(name, "dimensionmembertxt") && StringUtils.isEmpty((CharSequence)newValue)) {
			String editModel = this.getPageCache().get(CK_EDIT_MODEL);
			OperationStatus status = this.getView().getFormShowParameter().getStatus();
			// In view mode, a cleared text is put back. The old value is set between beginInit and
			// endInit, and the data-changed flag is reset before and after, so the restore is not
			// recorded as an edit.
			if (Objects.equals(editModel, "view") || OperationStatus.VIEW.equals(status)) {
				Object oldValue = e.getChangeSet()[0].getOldValue();
				this.getModel().beginInit();
				this.getModel().setDataChanged(false);
				this.getModel().setValue("dimensionmembertxt", oldValue);
				this.getModel().setDataChanged(false);
				this.getModel().endInit();
				this.getView().updateView("dimensionmembertxt");
				this.getView().showTipNotification(ResManager.loadKDString("当前字段不允许修改。", "MulDimSetValPlugin_0", "fi-pa-formplugin"));
			} else {
				// In edit mode, clearing the text also drops the stored tag, so text and tag stay
				// in step.
				this.getModel().setValue("dimensionmember_TAG", null);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		if ("dimensionmembertxt".equals(control.getKey())) {
			clickSetVal();
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		// A dialog closed without returning data leaves the fields untouched.
		if (e.getReturnData() == null) {
			return;
		}

		String editModel = this.getPageCache().get(CK_EDIT_MODEL);
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// In view mode, the returned data is only compared through datachange. If that returns
		// false, a tip is shown instead of writing.
		if (Objects.equals(editModel, "view") || OperationStatus.VIEW.equals(status)) {
			TagTextFiledData filedData = new TagTextFiledData("dimensionmembertxt", "dimensionmember_TAG");
			filedData.callBackValue(e.getReturnData());
			if (!filedData.datachange(this.getModel())) {
				this.getView().showTipNotification(ResManager.loadKDString("当前字段不允许修改。", "MulDimSetValPlugin_0", "fi-pa-formplugin"));
			}

		} else if (ACTION_SET_F_DATABASE.equals(actionId) || ACTION_SET_F_ENUMS.equals(actionId)
				|| ACTION_SET_F_DATERANGE.equals(actionId) || ACTION_SET_F_TEXT.equals(actionId)) {
			TagTextFiledData filedData = new TagTextFiledData("dimensionmembertxt", "dimensionmember_TAG");
			filedData.callBackValue(e.getReturnData());
			filedData.fillValue(this.getModel());
		}
	}

	/**
	 * The current tag value is passed to every picker as the preselection. Nothing opens when no
	 * dimension is chosen or when its type matches none of the branches.
	 */
	public void clickSetVal() {
		String valuetext = (String) this.getModel().getValue("dimensionmember_TAG");
		Object pkvalue = this.getModel().getValue(getDimFieldKey() + "_id");
		if (PAUtil.idIsNull(pkvalue)) {
			return;
		}
		DynamicObject dimension = BusinessDataServiceHelper.loadSingleFromCache(pkvalue, "pa_dimension");
		String dimensiontype = dimension.getString("dimensiontype");
		// For base-data dimensions, the list form id is the primary key of the dimension's
		// "dimensionsource", filtered by the dimension's own QFilter.
		if (DimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
			QFilter qFilter = CvprofitBusinessHelper.getQFilterByDimension(dimension);
			DynamicObject baseData = dimension.getDynamicObject("dimensionsource");

			this.showF7FilterForm((String) baseData.getPkValue(), qFilter,valuetext);
		} else if (DimensionTypeEnum.ASSISTANTDATA.eqScene(dimensiontype)) {
			this.showF7FilterForm("bos_assistantdata_detail",
					CvprofitBusinessHelper.getQFilterByDimension(dimension),valuetext );
		}

		else if (DimensionTypeEnum.DENUMS.eqScene(dimensiontype)) {
			// The combo dialog gets the dimension's value items plus the current selection under
			// the key "seleted".
			Map<String, Object> map = new HashMap<>();
			map.put("items", CvprofitBusinessHelper.getValueMapItems(dimension));
			map.put("seleted",valuetext);
			openFafcombodialog(this, dimension.getString("name"), map, ACTION_SET_F_ENUMS);
		} else if (DimensionTypeEnum.DATE.eqScene(dimensiontype)) {
			DateRangeDialogPlugin.openBy(this, valuetext, ACTION_SET_F_DATERANGE);
		} else if (DimensionTypeEnum.OTHER.eqScene(dimensiontype)) {
			PAInputTextFormPlugin.openBy(this, dimension.getString("name"),valuetext, ACTION_SET_F_TEXT);
		}

	}

	/**
	 * Opens the combo form modally. The caption doubles as the "fieldtitle" custom parameter, and
	 * params travels Base64-serialized, so its values must be serializable.
	 */
	private void openFafcombodialog(AbstractFormPlugin plugin, String caption, Map<String, Object> params,
			String actionId) {
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("faf_fasdialogcombo");
		fsp.setCaption(caption);
		fsp.setCustomParam("fieldtitle", caption);
		fsp.setCustomParam("params", SerializationUtils.serializeToBase64(params));
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
		plugin.getView().showForm(fsp);
	}

	/**
	 * A null filter leaves the list unfiltered. Whatever form is shown, the callback id is always
	 * ACTION_SET_F_DATABASE.
	 */
	private void showF7FilterForm(String formId, QFilter filter,String valuetext) {
		ListShowParameter lsf = BaseDataUtil.createF7ShowParameter(formId, true,valuetext);
		if (filter != null) {
			ListFilterParameter lfp = lsf.getListFilterParameter();
			lfp.getQFilters().add(filter);
		}

		lsf.setCloseCallBack(new CloseCallBack(this, ACTION_SET_F_DATABASE));
		this.getView().showForm(lsf);
	}
}
