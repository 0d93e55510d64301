/*
 * Form plugin for a child dialog that edits one row of a parent form's summaryentry grid. When new
 * data is created, it copies matching fields from the parent row whose index arrives in the
 * summaryIndex custom parameter. After binding, it picks view or edit mode from the status
 * parameter and the parent bill's status. Clicking OK runs a check on adjtype. The check either
 * lets the click return every field of this form, plus the row index, to the parent under a close
 * callback naming PADataadjustBizformPlugin, or shows a confirmation first, which confirmCallBack
 * then completes or undoes.
 */
package kd.fi.pa.formplugin.dataadjust;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PASummaryEntryEdit extends AbstractFormPlugin {

	/**
	 * 参数：汇总记录凭单行号
	 */
	public static final String SUMMARY_ENTRY_ROW_INDEX = "summaryIndex";
	/**
	 * Action id carried by the close callback, so the receiving plugin can tell the data returned
	 * by this dialog apart from other returns.
	 */
	public static final String SUMMARY_ENTRY_CALLBACK = "summaryEntryViewClose";

	// 查看or编辑
	public static final String status = "status";
	/**
	 * Values for the status custom parameter: status_view forces read-only, while any other value,
	 * null included, falls back to the parent bill's status.
	 */
	public static final String status_value_view = "status_view";
	public static final String status_value_edit = "status_edit";

	private static final String OK_BTN = "btnok";
	private static final String CANCEL_BTN = "btncancel";
	/**
	 * 切换调整方式二次确认
	 */
	public static final String SWITCHADJTYPE_CONFIRM_CALLBACK = "switchadjtype";

	@Override
	public void registerListener(EventObject e) {
		// Only OK and Cancel get listeners; Cancel has no case of its own in click and reaches the
		// default branch.
		addClickListeners(OK_BTN, CANCEL_BTN);
	}

	// 实体引用字段返回pk
	private Object getObjectValue(Object entity) {
		// Reference fields hold a DynamicObject and are replaced by their primary key cast to
		// Long, so setValue receives the id; plain values pass through unchanged.
		return (entity instanceof DynamicObject) ? (Long) ((DynamicObject) entity).getPkValue() : entity;
	}

	private int getSummaryIndex() {
		// The opener must put summaryIndex in the custom parameters; -1 means there is no parent
		// row to copy from.
		return (Integer) this.getView().getFormShowParameter().getCustomParam(SUMMARY_ENTRY_ROW_INDEX);
	}

	private String getViewStatus() {
		return (String) this.getView().getFormShowParameter().getCustomParam(status);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		IFormView parentView = this.getView().getParentView();
		// Without a parent view there is no source row, so the form keeps its defaults.
		if(parentView == null){
			return;
		}
		IDataModel parentModel = parentView.getModel();
		IDataModel model = this.getModel();

		int summaryEntryRowIndex = this.getSummaryIndex();
		if (summaryEntryRowIndex != -1) {
			// 参数：调整业务方案，调整维度
			DynamicObject summaryEntry = parentModel.getEntryRowEntity("summaryentry",
					summaryEntryRowIndex);
			// 如果加了属性，记得改。
			DataEntityPropertyCollection summaryEntryProps = summaryEntry.getDataEntityType().getProperties();
			// Walks this form's properties and copies each one that also exists under the same
			// name on the parent row; fields present on only one side are skipped.
			DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
			for (IDataEntityProperty property : properties) {
				String propertyName = property.getName();

				if (summaryEntryProps.get(propertyName) != null){
					model.setValue(propertyName, this.getObjectValue(summaryEntry.get(propertyName)));
				}
				// adjsummary 同时写入对应的 _tag 字段
				if (propertyName.equals("adjsummary")) {
					// adjsummary is mirrored into adjsummary_tag as well, so a parent value X ends
					// up in both fields of this form.
					model.setValue(propertyName+"_tag", this.getObjectValue(summaryEntry.get(propertyName)));
				}
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {

		String viewStatus = this.getViewStatus();
		IFormView view = this.getView();
		// A view request always wins; otherwise the dialog is editable only while the parent bill
		// is being added or edited.
		if(status_value_view.equals(viewStatus)) {
			view.setStatus(OperationStatus.VIEW);
		} else {
			// Relies on the parent having been opened with a BillShowParameter.
			BillShowParameter formShowParameter = (BillShowParameter) view.getParentView().getFormShowParameter();
			BillOperationStatus status = formShowParameter.getBillStatus();
			if (status.equals(BillOperationStatus.ADDNEW) || status.equals(BillOperationStatus.EDIT))
				view.setStatus(OperationStatus.EDIT);
			else
				view.setStatus(OperationStatus.VIEW);
		}

	}

	/**
	 * 汇总条目-编辑-确定
	 * 界面参数放到主界面数据
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {

		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();

		switch (key) {

		case OK_BTN:
			// A false result means a confirmation is showing, and the return to the parent waits
			// for confirmCallBack.
			if(!dataPreCheck(evt)){
				return;
			}
			packDataToParentView();
			break;
		default:
			break;
		}
	}

	private void packDataToParentView(){
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		int summaryIndex = this.getSummaryIndex();
		// 参数初始化
		DataEntityPropertyCollection properties = model.getDataEntity().getDataEntityType().getProperties();
		// Capacity is the property count plus one for the row index key.
		Map<String, Object> returnParam = new HashMap<>(properties.size()+1);
		returnParam.put(SUMMARY_ENTRY_ROW_INDEX, summaryIndex);
		// Every property is copied by name, so the parent receives the whole row and not just the
		// changed fields.
		properties.forEach(p -> {
			returnParam.put(p.getName(), model.getValue(p.getName()));
		});
		// The close callback is set before returning data and closing, so the parent gets the map
		// under action id summaryEntryViewClose.
		view.getFormShowParameter().setCloseCallBack(
				new CloseCallBack(PADataadjustBizformPlugin.class.getName(), SUMMARY_ENTRY_CALLBACK));
		view.returnDataToParent(returnParam);
		view.sendFormAction(this.getView().getParentView());
		view.close();
	}

	/**
	 * 此处先处理当调整方式变为新增的时候，调整前数据要清除
	 * @param evt
	 * @return
	 */
	private boolean dataPreCheck(EventObject evt){
		IFormView view = this.getView();
		IFormView parentView = view.getParentView();
		if (parentView != null) {
			IDataModel parentModel = parentView.getModel();
			IDataModel model = this.getModel();
			int summaryIndex = this.getSummaryIndex();
			// The parent row's adjtype is the old value and this form's adjtype is the new one.
			String adjtypeOldValue = (String) parentModel.getValue("adjtype", summaryIndex);
			String adjtypeNewValue = (String) model.getValue("adjtype");

			// Only a real change to the value 1 is checked; a null on either side or an unchanged
			// value passes straight through.
			if (adjtypeOldValue != null && adjtypeNewValue != null && !adjtypeOldValue.equals(adjtypeNewValue)
					&& "1".equals(adjtypeNewValue)) {
				// 切换到新增检查调整前数据是否已删除
				DynamicObject summaryEntryRow = parentModel.getDataEntity(true)
						.getDynamicObjectCollection("summaryentry").get(summaryIndex);

				// Reads the nested beforeadjustentry collection of the same summary row in the
				// parent entity.
				DynamicObjectCollection beforeAdjustEntry = summaryEntryRow
						.getDynamicObjectCollection("beforeadjustentry");

				// An absent or empty collection needs no prompt; otherwise the old adjtype rides
				// along as the confirm's custom value, so a No answer can restore it.
				if (beforeAdjustEntry != null && !beforeAdjustEntry.isEmpty()) {
					// 原调整方式作为自定义参数传递
					view.showConfirm(
							ResManager.loadKDString("该卡片存在调整前数据，确认是否将调整方式改为“新增”并清除调整前数据。", "PASummaryEntryEdit_0",
									"fi-pa-formplugin", new Object[0]),
							null, MessageBoxOptions.YesNo, ConfirmTypes.Default,
							new ConfirmCallBackListener(SWITCHADJTYPE_CONFIRM_CALLBACK, this), null, adjtypeOldValue);
					// Cancels the click when the event is a before-click event.
					if (evt instanceof BeforeClickEvent) {
						((BeforeClickEvent) evt).setCancel(true);
					}
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 切换调整方式的二次确认回调
	 *
	 * @param evt
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);

		String callBackId = evt.getCallBackId();
		IDataModel model = this.getModel();
		MessageBoxResult result = evt.getResult();
		int resultValue = result.getValue();

		// Only answers to the switchadjtype prompt are handled here.
		if (SWITCHADJTYPE_CONFIRM_CALLBACK.equals(callBackId)) {
			// 调整方式改变提示
			if (MessageBoxResult.Yes.getValue() == resultValue) {
				// Yes finishes the OK action that dataPreCheck held back.
				packDataToParentView();
			} else {
				// No puts the old adjtype back, for example from 1 to the previous value, and
				// leaves the dialog open.
				String adjtype = evt.getCustomVaule();
				model.setValue("adjtype", adjtype);
			}
		}
	}

}
