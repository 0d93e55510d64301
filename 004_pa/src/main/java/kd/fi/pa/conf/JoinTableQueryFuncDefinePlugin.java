/*
 * Runs a modal dialog that configures a query joining up to three source bills. It defines
 * per-bill filters, a field mapping for each dimension row and a measure mapping. openBy passes in
 * a TagTextFiledData as JSON, and afterCreateNewData rebuilds the entry grids from the
 * JoinTableDTO it carries. btnOk and the test button build a JoinTableDTO back from the grids
 * through buildJoinTableDTO and filldatas. Each sub-dialog (join relation, filter, field picker)
 * returns through closedCallBack under "actionid_set_value_by_dialog", and its value is written
 * into the current row. The page cache keys "matchscope" and "bdperiod" carry the period settings
 * from loading, through field selection, to saving.
 */
package kd.fi.pa.conf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.bservice.EntityFieldTreeBuilderImpl;
import kd.fi.pa.bservice.MatchParam;
import kd.fi.pa.common.ViewHelper;
import kd.fi.pa.dto.ChangeDataDTO;
import kd.fi.pa.dto.TagTextFiledData;
import kd.fi.pa.utils.PAUtil;

/**
 * Acts both as the dialog's form plugin and as the BeforeF7SelectListener that narrows the bill
 * pickers registered in registerListener.
 */
public class JoinTableQueryFuncDefinePlugin extends SetValueAbstractDialogPlugin implements BeforeF7SelectListener {

	/**
	 * Ties the source-bill change confirmation raised in propertyChanged to its handling in
	 * confirmCallBack.
	 */
	private static final String CALLBACKID_changedata = "callbackid_changedata";
	
	private static final String FORMID = "pa_jointablequeryfunc";
	/**
	 * Opens the dialog modally with the data serialized under "TagTextFiledData_json". The
	 * caller's closedCallBack receives the result under "actionid_set_value_by_dialog".
	 * OperationStatus.valueOf throws for a status name it does not know, and that exception, like
	 * any other here, is shown as a tip instead of being thrown to the caller.
	 */
	public static void openBy(AbstractFormPlugin plugin,TagTextFiledData data){
		try {
			FormShowParameter fsp = new FormShowParameter();
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setFormId(FORMID);
			fsp.setCustomParam("TagTextFiledData_json", SerializationUtils.toJsonString(data));
			fsp.setCloseCallBack(new CloseCallBack(plugin, "actionid_set_value_by_dialog"));
			fsp.setStatus(OperationStatus.valueOf(data.getStatus()));// view status
			plugin.getView().showForm(fsp);
		} catch (Exception ex) {
			ViewHelper.showTip(plugin.getView(), ex);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btntest", "jointablerelation","filterdesc","billfield","measuremapbillfield");
		
		((BasedataEdit)this.getControl("sourcebill")).addBeforeF7SelectListener(this);
		((BasedataEdit)this.getControl("filterbill")).addBeforeF7SelectListener(this);
		((BasedataEdit)this.getControl("mapbill")).addBeforeF7SelectListener(this);
		((BasedataEdit)this.getControl("measuremapbill")).addBeforeF7SelectListener(this);
		
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		if( Objects.equals(name, "filterbill")) {
			DynamicObjectCollection collection = (DynamicObjectCollection)this.getModel().getValue("sourcebill");
			// Each multi-select row holds the chosen bill's id under "fbasedataid_id".
			Set<Object> collect = collection.stream().map(dynamicObject -> {
				return dynamicObject.get("fbasedataid_id");
			}).collect(Collectors.toSet());
			evt.addCustomQFilter(new QFilter("id","in",collect));
			
			// Collects the bills already used by any filter row, including the row being edited,
			// so that each source bill is offered for at most one filter row.
			DynamicObjectCollection entryentityfilter = this.getModel().getEntryEntity("entryentityfilter");
			Set<Object> filterbill = entryentityfilter.stream().filter(dynamicObject -> {
				return dynamicObject.getDynamicObject("filterbill") != null;
			}).map(dynamicObject -> {
				return dynamicObject.getDynamicObject("filterbill").getPkValue();
			}).collect(Collectors.toSet());
			
			// Example: with sources {A, B, C} and a filter row already on A, the picker offers
			// only B and C.
			evt.addCustomQFilter(new QFilter("id","not in",filterbill));
		}else if( Objects.equals(name, "mapbill")) {
			DynamicObjectCollection collection = (DynamicObjectCollection)this.getModel().getValue("sourcebill");
			Set<Object> collect = collection.stream().map(dynamicObject -> {
				return dynamicObject.get("fbasedataid_id");
			}).collect(Collectors.toSet());
			evt.addCustomQFilter(new QFilter("id","in",collect));
		}else if( Objects.equals(name, "measuremapbill")){
			DynamicObjectCollection collection = (DynamicObjectCollection)this.getModel().getValue("sourcebill");
			Set<Object> collect = collection.stream().map(dynamicObject -> {
				return dynamicObject.get("fbasedataid_id");
			}).collect(Collectors.toSet());
			evt.addCustomQFilter(new QFilter("id","in",collect));
		}
	}
	
	
	
	@Override
	public void afterCreateNewData(EventObject e) {
		try {
			super.afterCreateNewData(e);
			TagTextFiledData data = getTagTextFiledData();
			JoinTableDTO dto = data.getValueT(JoinTableDTO.class);
			// The period dimension id comes from the caller's params, not from the saved JSON, so
			// the current caller decides which dimension is the period one.
			dto.setPeriodDimensionId(data.getParams().get("periodDimensionId"));
			// String.valueOf turns a null default period into the text "null". Later readers of
			// "bdperiod" treat that text as no period.
			this.getPageCache().put("matchscope", dto.getPeriodMatchscope());
			this.getPageCache().put("bdperiod", String.valueOf(dto.getDefaultperiodPkvalue()));
			// The bulk loading runs between beginInit and endInit so that the property-change
			// handlers, such as the source-bill clear, do not react to the restored values.
			this.getModel().beginInit();
			this.getModel().setValue("sourcebill", dto.getSourcebill().toArray());
			this.getModel().setValue("jointablerelation", dto.getJointablerelation());
			this.getModel().setValue("jointablerelationv", dto.getJointablerelationv());
			
			Map<String, String[]> rowMetaMap = dto.getRowMetaMap();
			// With no saved layout, the default column layout in initRowMetaMap is used.
			if( rowMetaMap == null || rowMetaMap.isEmpty()) {
				dto.getRowMetaMap().putAll(initRowMetaMap);
				rowMetaMap = dto.getRowMetaMap();
			}
				
			Map<String, List<Object[]>> datasMap = dto.getDatasMap();
			Set<Entry<String, String[]>> entries = rowMetaMap.entrySet();
			for( Entry<String, String[]> entry : entries) {
				String entryentityKey = entry.getKey();
				List<Object[]> datas = datasMap.get(entryentityKey);
				String[] rowMeta = entry.getValue();
				// Each entry is emptied first, so its rows come only from the saved data. Because
				// of this, the new row indexes start at zero and can be used directly as positions
				// in the lists.
				getModel().deleteEntryData(entryentityKey);
				// Dimension rows are driven by the "dimension" list in the params, not by the
				// saved rows. A saved row is reused only when its "dimension.id" column matches.
				// Example: params [10, 20] with a saved row only for 20 gives row 0 just dimension
				// 10 and fills row 1 from the saved columns.
				if( Objects.equals("entryentitydimension", entryentityKey)) {
					int index = this.getRowMetaIndex(rowMeta);
					List<Object> dimensionPkvalues = PAUtil.cast(data.getParams().get("dimension"));
					int[] rowIndexs = this.getModel().batchCreateNewEntryRow(entryentityKey, dimensionPkvalues.size());
					for( int row : rowIndexs) {
						Long dimpk = Long.valueOf(dimensionPkvalues.get(row).toString());
						Object[] rowDatas = findRowData(datas, index, dimpk);
						if( rowDatas != null ) {
							for( int col = 0; col < rowMeta.length; col++) {
								String fieldKey = rowMeta[col];
								// A column such as "mapbill.id" is written by id into the
								// base-data field "mapbill", which is the key minus its last three
								// characters.
								if( fieldKey.endsWith(".id")) {
									this.getModel().setValue(fieldKey.substring(0, fieldKey.length() - 3),rowDatas[col], row);
								}else {
									this.getModel().setValue(fieldKey, rowDatas[col], row);
								}
							}
						}else {
							this.getModel().setValue("dimension", dimpk, row);
						}
					}
				}else {
					// Entries with no saved rows stay empty.
					if( datas == null) {
						continue;
					}
					int[] rowIndexs = this.getModel().batchCreateNewEntryRow(entryentityKey, datas.size());
					for( int row : rowIndexs) {
						Object[] rowDatas = datas.get(row);
						for( int col = 0; col < rowMeta.length; col++) {
							String fieldKey = rowMeta[col];
							if( fieldKey.endsWith(".id")) {
								this.getModel().setValue(fieldKey.substring(0, fieldKey.length() - 3),rowDatas[col], row);
							}else {
								this.getModel().setValue(fieldKey, rowDatas[col], row);
							}
						}
					}
				}
			}
			this.getModel().endInit();
		} catch (Exception ex) {
			ViewHelper.showTip(this.getView(), ex);
		}
	}
	
	

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.refreshLock();
	}



	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		try {
			String name = e.getProperty().getName();
			ChangeDataDTO changeDataDTO = new ChangeDataDTO(e);
			if( Objects.equals(name, "sourcebill")) {
				// A confirmation is asked only when bills were already chosen. The whole change is
				// serialized as the custom value so that confirmCallBack can apply it or roll it
				// back.
				if(changeDataDTO.getOldValue() instanceof List && !((List)changeDataDTO.getOldValue()).isEmpty()) {
					//重选单据，将清空所有相关配置
					ConfirmCallBackListener listener = new ConfirmCallBackListener(CALLBACKID_changedata,this);
					this.getView().showConfirm(ResManager.loadKDString("更改来源单据将清空所有相关配置，是否确认更改？", "JoinTableQueryFuncDefinePlugin_0", "fi-pa-formplugin", new Object[0]), null, MessageBoxOptions.YesNo, ConfirmTypes.Save, listener,null, SerializationUtils.toJsonString(changeDataDTO));
				}else {
					Object newValue = changeDataDTO.getNewValue();
					if(newValue instanceof List) {
						int size = ((List)newValue).size();
						// Example: picking four bills shows the limit tip and restores the
						// previous selection, and nothing is cleared.
						if( size > 3) {
							this.getView().showTipNotification(String.format(ResManager.loadKDString("当前选择%s个，数据来源的对象数量限制为3个。", "JoinTableQueryFuncDefinePlugin_1", "fi-pa-formplugin", new Object[0]), size));
							resetSourceBillToOldValue(changeDataDTO);
							return;
						}
					}
					// Starting from an empty selection needs no confirmation: the dependent
					// configuration is rebuilt at once.
					clearAndResetData();
					refreshLock();
				}
			}else if( Objects.equals(name, "jointablerelation")) {
				// Blanking the relation text also drops the stored relation, the measure rows and
				// every dimension field mapping, because those choices were made against the
				// relation.
				if(StringUtils.isBlank(changeDataDTO.getNewValue())) {
					//还原表达式配置
					this.getModel().beginInit();
					this.getModel().setValue("jointablerelationv", null);
					this.getModel().deleteEntryData("entryentitymeasure");
					
					int entryRowCount = this.getModel().getEntryRowCount("entryentitydimension");
					for( int i=0; i < entryRowCount; i++) {
						this.getModel().setValue("billfield", null, i);
						this.getModel().setValue("billfieldv", null, i);
					}
					this.getModel().endInit();
					this.getView().updateView("entryentitymeasure");
					this.getView().updateView("entryentitydimension");
				}
			}else if(Objects.equals(name, "filterdesc")) {
				if( StringUtils.isBlank(changeDataDTO.getNewValue())) {
					this.getModel().setValue("filterv", null);
				}
			}else if(Objects.equals(name, "mapbill")) {
				// A new mapping bill on the current dimension row invalidates the field chosen
				// from the old bill.
				int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentitydimension");
				this.getModel().setValue("billfield", null, rowIndex);
				this.getModel().setValue("billfieldv", null, rowIndex);
			}else if(Objects.equals(name, "billfield")) {
				// Blanking the shown field text clears its stored value on the same row.
				if( StringUtils.isBlank(changeDataDTO.getNewValue())) {
					int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentitydimension");
					this.getModel().setValue("billfieldv", null, rowIndex);
				}
			}else if(Objects.equals(name, "measuremapbillfield")) {
				if( StringUtils.isBlank(changeDataDTO.getNewValue())) {
					int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentitymeasure");
					this.getModel().setValue("measuremapbillfieldv", null, rowIndex);
				}
			}
		}catch(Exception ex) {
			ViewHelper.showTip(this.getView(), ex);
		}
	}
	
	
	@Override
	public void click(EventObject evt) {
		try {
			super.click(evt);
			Control control = (Control) evt.getSource();
			String key = control.getKey();
			if( Objects.equals(key, "jointablerelation")) {
				// The relation dialog receives the saved relation enriched with the id and name of
				// each selected source bill.
				TagTextFiledData data = new TagTextFiledData("jointablerelation","jointablerelationv").pickValue(this.getModel());
				String value = data.getValue();
				data.setValue(this.buildInitJoinTableRelation(value));
				JoinTableRelationDefinePlugin.openBy(this, data);
			}else if(Objects.equals(key, "filterdesc")) {
				TagTextFiledData data = new TagTextFiledData("filterdesc","filterv");
				data.pickValue(this.getModel(), "entryentityfilter");
				// The filter dialog is scoped to the bill of the current filter row.
				data.getParams().put("entitynumber", this.getModel().getValue("filterbill_id"));
				JoinTableQFilterDefinePlugin.openBy(this, data);
			}else if( Objects.equals(key, "billfield")){
				TagTextFiledData data = new TagTextFiledData("billfield","billfieldv");
				data.pickValue(this.getModel(), "entryentitydimension");
				Object value = this.getModel().getValue("mapbill_id");
				// A field can only be picked after the current dimension row has a mapping bill.
				if(StringUtils.isBlank(value)) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择当前行的“单据”。", "JoinTableQueryFuncDefinePlugin_2", "fi-pa-formplugin", new Object[0]));
					return;
				}
				DynamicObject dimension = (DynamicObject)this.getModel().getValue("dimension");
				MatchParam param = new MatchParam();
				param.setMatchtype(-1);
				// The period dimension selects from the "bd_period" mode and seeds the period
				// scope and default period from the page cache. The default period is set only when
				// "bdperiod" holds a cached id. A missing entry, or the text "null" stored for a null
				// default, leaves it unset.
				if( Objects.equals(dimension.getPkValue(), getTagTextFiledData().getParams().get("periodDimensionId"))) {
					param.setSelectMode("bd_period");
					param.setPeriodTypeId(dimension.getLong("group_id"));
					param.setPeriodMatchscope(this.getPageCache().get("matchscope"));
					String bdperiod = this.getPageCache().get("bdperiod");
					if( bdperiod != null && !"null".equals(bdperiod)) {
						param.setPeriodPkvalue(Long.valueOf(bdperiod));
					}
					param.setMatchLevel(0);
					param.getExtMatchDataType().add(6);
				}else {
					// Non-period dimensions use match level 2 and no period settings.
					param.setMatchLevel(2);
				}	
				param.setMatched(dimension.getLong("id"));
				DynamicObjectCollection collection = (DynamicObjectCollection)this.getModel().getValue("sourcebill");
				// The relation check runs after the MatchParam has been partly filled, but returns
				// before any dialog opens.
				if( collection.size() > 1) {//多单据，必须定义“拼接关系”
					String jointablerelationv = (String)this.getModel().getValue("jointablerelationv");
					if(StringUtils.isBlank(jointablerelationv)) {
						this.getView().showTipNotification(ResManager.loadKDString("请先定义“拼接关系”。", "JoinTableQueryFuncDefinePlugin_3", "fi-pa-formplugin", new Object[0]));
						return;
					}
				}

				// Adds the entry-entity context taken from the relation and the other mapped rows.
				// See fillMatchentryentity.
				fillMatchentryentity(param,"entryentitydimension");
				param.setBillnumber(String.valueOf(value));
				// The MatchParam travels as JSON inside the params. closedCallBack parses it again
				// to pick up period changes.
				data.getParams().put("MatchParam", SerializationUtils.toJsonString(param));
				EntityFieldSelcectPlugin.openBy(this, data);
			}else if( Objects.equals(key, "measuremapbillfield")) {
				TagTextFiledData data = new TagTextFiledData("measuremapbillfield","measuremapbillfieldv");
				data.pickValue(this.getModel(), "entryentitymeasure");
				Object value = this.getModel().getValue("measuremapbill_id");
				
				// The measure branch uses the same multi-bill relation check as the dimension
				// branch, but needs no mapping bill first.
				DynamicObjectCollection collection = (DynamicObjectCollection)this.getModel().getValue("sourcebill");
				if( collection.size() > 1) {//多单据，必须定义“拼接关系”
					String jointablerelationv = (String)this.getModel().getValue("jointablerelationv");
					if(StringUtils.isBlank(jointablerelationv)) {
						this.getView().showTipNotification(ResManager.loadKDString("请先定义“拼接关系”。", "JoinTableQueryFuncDefinePlugin_3", "fi-pa-formplugin", new Object[0]));
						return;
					}
				}
				MatchParam param = new MatchParam();
				param.setMatchtype(5);
				param.setMatchLevel(2);
				// Entry context for a measure pick skips the current measure row instead of a
				// dimension row.
				this.fillMatchentryentity(param,"entryentitymeasure");
				param.setBillnumber(String.valueOf(value));
				data.getParams().put("MatchParam", SerializationUtils.toJsonString(param));
				EntityFieldSelcectPlugin.openBy(this, data);
			}else if( Objects.equals(key, "btntest")) {
				toTestRun();
			}
		}catch(Exception ex) {
			ViewHelper.showTip(this.getView(), ex);
		}
	}
	
	
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		if( Objects.equals("actionid_set_value_by_dialog", actionId)) {
			if( event.getReturnData() == null) {
				return;
			}
			TagTextFiledData data = PAUtil.cast(event.getReturnData());
			if( data == null) {
				return;
			}
			// Writes the returned value into the field and row the sub-dialog was opened for.
			data.fillValue(this.getModel());
			if(Objects.equals("billfieldv", data.getValuenumber())) {
				String paramStr = (String)data.getParams().get("MatchParam");
				MatchParam param = SerializationUtils.fromJsonString(paramStr, MatchParam.class);
				// A period pick refreshes the cached period scope and default period. Example: a
				// returned period pk of 123 stores "123", and a null pk stores "null", which
				// counts as no period.
				if( Objects.equals(param.getSelectMode(), "bd_period")) {
					this.getPageCache().put("matchscope", param.getPeriodMatchscope());
					this.getPageCache().put("bdperiod", String.valueOf(param.getPeriodPkvalue()));
				}
			}else if( Objects.equals("jointablerelationv", data.getValuenumber())) {
				// A newly defined relation resets the measure row to the relation's first left
				// bill. It also clears every field mapping, because earlier picks may no longer
				// fit the join.
				this.getModel().beginInit();
				int entryRowCount = this.getModel().getEntryRowCount("entryentitymeasure");
				// Row 0 must exist before the setValue calls that address row 0.
				if( entryRowCount == 0) {
					this.getModel().createNewEntryRow("entryentitymeasure");
				}
				JoinTableRelation joinTableRelation = data.getValueT(JoinTableRelation.class);
				if( joinTableRelation != null ) {
					this.getModel().setValue("measuremapbill", joinTableRelation.getFirstleftbill(), 0);
				}
				this.getModel().setValue("measuremapbillfield", null, 0);
				this.getModel().setValue("measuremapbillfieldv", null, 0);
				
				int entryRowCountDimension = this.getModel().getEntryRowCount("entryentitydimension");
				for( int i=0; i< entryRowCountDimension; i++) {
					this.getModel().setValue("billfield", null, i);
					this.getModel().setValue("billfieldv", null, i);
				}
				this.getModel().endInit();
				this.getView().updateView("flexpanelap");
				this.getView().updateView("entryentitydimension");
				this.getView().updateView("entryentitymeasure");
			}
		}
	}

	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		try {
			String callBackId = event.getCallBackId();
			if ( Objects.equals(CALLBACKID_changedata, callBackId)) {
				String customVaule = event.getCustomVaule();
				// The custom value is the ChangeDataDTO JSON stored by propertyChanged.
				ChangeDataDTO dto = SerializationUtils.fromJsonString(customVaule, ChangeDataDTO.class);
				MessageBoxResult result = event.getResult();
				if (MessageBoxResult.Yes.equals(result)) {
					if( Objects.equals("sourcebill",dto.getPropName())) {
						Object newValue = dto.getNewValue();
						if( newValue instanceof List) {
							int size = ((List)newValue).size();
							if( size > 3) {
								this.getView().showTipNotification(String.format(ResManager.loadKDString("当前选择%s个，数据来源的对象数量限制为3个。", "JoinTableQueryFuncDefinePlugin_1", "fi-pa-formplugin", new Object[0]), size));
								this.resetSourceBillToOldValue(dto);
								return;
							}
						}
						this.clearAndResetData();
					}
				} else {
					if( Objects.equals("sourcebill",dto.getPropName())) {
						this.resetSourceBillToOldValue(dto);
					}
				}
				refreshLock();
			}
		}catch(Exception ex) {
			ViewHelper.showTip(this.getView(), ex);
		}
		
	}
	
	
	
	
	@Override
	protected void btnOk() {
		TagTextFiledData data = getTagTextFiledData();
		JoinTableDTO dto = buildJoinTableDTO();
		
		data.setValue(SerializationUtils.toJsonString(dto));
		DynamicObjectCollection collection = (DynamicObjectCollection)this.getModel().getValue("sourcebill");
		String collect = collection.stream().map(dynamicObject -> {
			return dynamicObject.getDynamicObject("fbasedataid").getString("name");
		}).collect(Collectors.joining(","));
		data.setText(collect);
		this.getView().returnDataToParent(data);
		this.getView().close();
	}
	
	
	/**
	 * Builds the DTO saved by btnOk and used by the test run, then calls tryValid on it.
	 */
	private JoinTableDTO buildJoinTableDTO() {
		JoinTableDTO dto = new JoinTableDTO();
		dto.setPeriodDimensionId(this.getTagTextFiledData().getParams().get("periodDimensionId"));
		// Period settings are copied only when a period dimension id is given and the cache holds
		// a real period id, not a missing entry or the text "null".
		if( PAUtil.idNotNull(dto.getPeriodDimensionId()) && (this.getPageCache().get("bdperiod") != null) && !"null".equals(this.getPageCache().get("bdperiod"))) {
			dto.setPeriodMatchscope(this.getPageCache().get("matchscope"));
			dto.setDefaultperiodPkvalue(Long.valueOf(this.getPageCache().get("bdperiod")));
		}
		DynamicObjectCollection collection = (DynamicObjectCollection)this.getModel().getValue("sourcebill");
		for(DynamicObject dynamicObject : collection) {
			dto.getSourcebill().add(dynamicObject.get("fbasedataid_id"));
		}
		dto.setJointablerelation((String)this.getModel().getValue("jointablerelation"));
		dto.setJointablerelationv((String)this.getModel().getValue("jointablerelationv"));
		
		// The entries are serialized in this fixed order, each with its default column layout.
		filldatas(dto,"entryentityfilter");
		filldatas(dto,"entryentitydimension");
		filldatas(dto,"entryentitymeasure");
		
		dto.setModel(this.getTagTextFiledData().getParams().get("model"));
		//有效性校验
		dto.tryValid();
		return dto;
	}
	
	/**
	 * Builds the same DTO as saving does, including its validation, but opens the test report
	 * instead of returning. Errors are shown as a tip.
	 */
	private void toTestRun() {
		try {
			JoinTableDTO dto = this.buildJoinTableDTO();
			JoinTableQueryTestRptPlugin.openBy(this, dto);
		}catch(Exception ex) {
			ViewHelper.showTip(this.getView(), ex);
		}
	}
	
	/**
	 * Turns one entry into a list of row arrays using the default layout for that entry. A blank
	 * value in a required field stops the whole build with KDBizException. Example: a blank
	 * required field in the first row reports row 1.
	 */
	private void filldatas(JoinTableDTO dto, String entryentityKey) {
		String[] rowMeta = initRowMetaMap.get(entryentityKey);
		
		// getDataEntity(true) is asked for the full data entity before the entry collection is
		// read from it.
		DynamicObjectCollection entryentityfilter = this.getModel().getDataEntity(true).getDynamicObjectCollection(entryentityKey);
		List<Object[]> datas = new ArrayList<>(entryentityfilter.size());
		for(int row = 0; row < entryentityfilter.size(); row++) {
			DynamicObject dynamicObject = entryentityfilter.get(row);
			Object[] objects = new Object[rowMeta.length];
			for(int i=0; i < rowMeta.length; i++) {
				String field = rowMeta[i];
				objects[i] = dynamicObject.get(field);
				if( StringUtils.isBlank(objects[i])) {
					IDataEntityProperty property = this.getModel().getProperty(field);
					if( property instanceof FieldProp) {
						if( ((FieldProp)property).isMustInput()) {
							throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行，“%2$s”值不能为空。", "JoinTableQueryFuncDefinePlugin_4", "fi-pa-formplugin", new Object[0]),row+1,property.getDisplayName()));
						}
					}
				}
			}
			datas.add(objects);
		}
		// The layout is stored next to the rows so that afterCreateNewData can map the columns
		// back to fields.
		dto.getRowMetaMap().put(entryentityKey, rowMeta);
		dto.getDatasMap().put(entryentityKey, datas);
	}
	
	
	/**
	 * Returns the first saved row whose column at index equals dimpk, or null when there is no
	 * data. Objects.equals matches only when the stored value is a Long equal to dimpk.
	 */
	private Object[] findRowData(List<Object[]> datas, int index, Long dimpk) {
		if(datas == null) {
			return null;
		}
		for( Object[] rowData : datas) {
			if( Objects.equals(dimpk, rowData[index])) {
				return rowData;
			}
		}
		return null;
	}
	
	
	/**
	 * Returns the position of the "dimension.id" column, or -1 when the layout lacks it.
	 */
	private int getRowMetaIndex(String[] rowMeta) {
		for( int i = 0; i < rowMeta.length; i++) {
			if( rowMeta[i].equals("dimension.id")) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * The old value arrives through the JSON round trip as plain lists and maps. A multi-select
	 * therefore becomes a list of maps whose "fbasedataid" map holds the "id", and those ids are
	 * collected into the array handed to setValue. Example: two old rows give an array of two ids.
	 */
	private void resetSourceBillToOldValue(ChangeDataDTO dto) {
		this.getModel().beginInit();
		// Rolling back inside beginInit, with the data-changed flag cleared, keeps the restore
		// from reaching propertyChanged's source-bill handling.
		this.getModel().setDataChanged(false);
		
		Object oldValue = dto.getOldValue();
		if( oldValue instanceof List ) {
			Object[] array = ((List)oldValue).stream().map( o -> {
				return ((Map<String, Map<String, Object>>)o).get("fbasedataid").get("id");
			}).toArray();
			this.getModel().setValue(dto.getPropName(), array);
		}else if( oldValue instanceof Map ) {
			this.getModel().setValue(dto.getPropName(), ((Map)oldValue).get("id"));
		}else {
			this.getModel().setValue(dto.getPropName(), oldValue);
		}
		this.getModel().endInit();
		this.getView().updateView("contentpanel");
	}
	
	
	/**
	 * Resets everything that depends on the source bills. It rebuilds one filter row per bill and
	 * one measure row. The dimension rows keep their dimensions, but their mapping bill and fields
	 * are reset.
	 */
	private void clearAndResetData() {
		this.getModel().beginInit();
		this.getModel().deleteEntryData("entryentityfilter");
		this.getModel().setValue("jointablerelation", null);
		this.getModel().setValue("jointablerelationv", null);
		
		DynamicObjectCollection collection = (DynamicObjectCollection)this.getModel().getValue("sourcebill");
		//新单据
		Object billPk = null;//当只有一个有效单据时，其它默认值将设置为该单据
		if( collection.size() == 1) {
			billPk = collection.get(0).get("fbasedataid_id");
		}
		//生成新的
		if( !collection.isEmpty()) {
			List<Object> collect = collection.stream().map(dynamicObject -> {
				return dynamicObject.get("fbasedataid_id");
			}).collect(Collectors.toList());
			
			// Each new filter row is tied to the source bill at the same position.
			int[] newEntryRow = this.getModel().batchCreateNewEntryRow("entryentityfilter", collect.size());
			for( int i = 0; i < newEntryRow.length; i++) {
				this.getModel().setValue("filterbill", collect.get(i), newEntryRow[i]);
			}
			
			int entryRowCount = this.getModel().getEntryRowCount("entryentitymeasure");
			if( entryRowCount == 0) {
				this.getModel().createNewEntryRow("entryentitymeasure");
			}
			this.getModel().setValue("measuremapbill", billPk, 0);
			this.getModel().setValue("measuremapbillfield", null, 0);
			this.getModel().setValue("measuremapbillfieldv", null, 0);
		}else{
			// With no source bills, the measure rows are removed entirely.
			this.getModel().deleteEntryData("entryentitymeasure");
		}
		
		// Every dimension row gets the default bill, or null, and loses its field mapping.
		int entryRowCount = this.getModel().getEntryRowCount("entryentitydimension");
		for( int i=0; i< entryRowCount; i++) {
			this.getModel().setValue("mapbill", billPk, i);
			this.getModel().setValue("billfield", null, i);
			this.getModel().setValue("billfieldv", null, i);
		}
		this.getModel().endInit();
		this.getView().updateView("flexpanelap");
		this.getView().updateView("entryentityfilter");
		this.getView().updateView("entryentitydimension");
		this.getView().updateView("entryentitymeasure");
	}
	
	/**
	 * The relation field appears only with two or more source bills. One bill needs no join.
	 */
	private void refreshLock() {
		DynamicObjectCollection sourcebill = (DynamicObjectCollection)this.getModel().getValue("sourcebill");
		if( sourcebill.size() > 1) {
			this.getView().setVisible(Boolean.TRUE, "jointablerelation");
		}else {
			this.getView().setVisible(Boolean.FALSE, "jointablerelation");
		}
	}
	
	/**
	 * Starts from the saved relation JSON, or from a new relation when the value is empty, and
	 * adds each current source bill's id and name to its bill map before serializing it again.
	 */
	private String buildInitJoinTableRelation(String value) {
		JoinTableRelation relation  = null;
		if(StringUtils.isEmpty(value)) {
			relation = new JoinTableRelation();
		}else {
			relation = SerializationUtils.fromJsonString(value, JoinTableRelation.class);
		}
		DynamicObjectCollection sourcebill = (DynamicObjectCollection)this.getModel().getValue("sourcebill");
		for( DynamicObject dynamicObject : sourcebill) {
			DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
			relation.getBillMap().put(fbasedataid.getString("id"), fbasedataid.getString("name"));
		}
		return SerializationUtils.toJsonString(relation);
	}
	
	/**
	 * Derives the entry entity a new field pick must stay within. The relation's first left field
	 * comes first. Each other mapped dimension row, then each mapped measure row, overrides it
	 * when a non-blank entry entity parses from its field, so the last such row wins. A mapped
	 * measure row on a header field resets the context to empty strings.
	 */
	private void fillMatchentryentity(MatchParam param, String entryKey) {
		int rowIndex = this.getModel().getEntryCurrentRowIndex(entryKey);
		String jointablerelationv = (String)this.getModel().getValue("jointablerelationv");
		if( StringUtils.isNotEmpty(jointablerelationv)) {
			JoinTableRelation relation = SerializationUtils.fromJsonString(jointablerelationv, JoinTableRelation.class);
			String firstLeftFieldByEntry = relation.findFirstLeftFieldByEntry();
			if( StringUtils.isNotBlank(firstLeftFieldByEntry)) {
				param.setMatchEntryBill(relation.getFirstleftbill());
				param.setMatchEntryEntity(firstLeftFieldByEntry);
			}
		}
		
		DynamicObjectCollection entryentitydimension = this.getModel().getEntryEntity("entryentitydimension");
		for( int i=0; i<entryentitydimension.size(); i++) {
			DynamicObject dynamicObject = entryentitydimension.get(i);
			// The row being edited is skipped so that its own earlier choice does not constrain
			// the new pick.
			if( Objects.equals("entryentitydimension", entryKey) && (i == rowIndex)) {
				continue;
			}
			String billfieldv = dynamicObject.getString("billfieldv");
			String mapbill = dynamicObject.getString("mapbill.id");
			// A row counts only when both its mapping bill and its field value are present.
			if( mapbill!=null && billfieldv!=null) {//当前行已经选择了 “数据映射”，需要设置到 MatchParam 中用来下钻
				String entryEntity = new EntityFieldTreeBuilderImpl(mapbill).parseEntryEntity(billfieldv);
				if (StringUtils.isNotBlank(entryEntity)) {
					param.setMatchEntryBill(mapbill);
					param.setMatchEntryEntity(entryEntity);
				}
			}
		}
		
		DynamicObjectCollection entryentitymeasure = this.getModel().getEntryEntity("entryentitymeasure");
		for( int i=0; i<entryentitymeasure.size(); i++) {
			DynamicObject dynamicObject = entryentitymeasure.get(i);
			if( Objects.equals("entryentitymeasure", entryKey) && (i == rowIndex)) {
				continue;
			}
			String measuremapbill = dynamicObject.getString("measuremapbill.id");
			String measuremapbillfieldv = dynamicObject.getString("measuremapbillfieldv");
			if( StringUtils.isNotEmpty(measuremapbill) && StringUtils.isNotEmpty(measuremapbillfieldv)) {
				String entryEntity = new EntityFieldTreeBuilderImpl(measuremapbill).parseEntryEntity(measuremapbillfieldv);
				if (StringUtils.isNotBlank(entryEntity)) {
					param.setMatchEntryBill(measuremapbill);
					param.setMatchEntryEntity(entryEntity);
				}else {
					param.setMatchEntryBill("");
					param.setMatchEntryEntity("");
				}
			}
		}
		
		// For a measure pick inside an entry entity, the header is marked as not matched.
		if( Objects.equals("entryentitymeasure", entryKey)) {
			if( StringUtils.isNotEmpty(param.getMatchEntryEntity()) ) {
				param.setMatchHead("false");
			}
		}
	}
	
	/**
	 * Walks the same sources in the same precedence as fillMatchentryentity, but returns only the
	 * entry-entity name. It returns null when nothing applies, and "" when the last mapped measure
	 * row has no entry entity.
	 */
	private String getMatchentryentity(String entryKey) {
		int rowIndex = this.getModel().getEntryCurrentRowIndex(entryKey);
		String matchentryentity = null;
		String jointablerelationv = (String)this.getModel().getValue("jointablerelationv");
		if( StringUtils.isNotEmpty(jointablerelationv)) {
			JoinTableRelation relation = SerializationUtils.fromJsonString(jointablerelationv, JoinTableRelation.class);
			String firstLeftFieldByEntry = relation.findFirstLeftFieldByEntry();
			if( StringUtils.isNotBlank(firstLeftFieldByEntry)) {
				matchentryentity = firstLeftFieldByEntry;
			}
		}
		
		DynamicObjectCollection entryentitydimension = this.getModel().getEntryEntity("entryentitydimension");
		for( int i=0; i<entryentitydimension.size(); i++) {
			DynamicObject dynamicObject = entryentitydimension.get(i);
			if( Objects.equals("entryentitydimension", entryKey) && (i == rowIndex)) {
				continue;
			}
			String billfieldv = dynamicObject.getString("billfieldv");
			String mapbill = dynamicObject.getString("mapbill.id");
			if( mapbill!=null && billfieldv!=null) {//当前行已经选择了 “数据映射”，需要设置到 MatchParam 中用来下钻
				String entryEntity = new EntityFieldTreeBuilderImpl(mapbill).parseEntryEntity(billfieldv);
				if (StringUtils.isNotBlank(entryEntity)) {
					matchentryentity = entryEntity;
				}
			}
		}
		
		DynamicObjectCollection entryentitymeasure = this.getModel().getEntryEntity("entryentitymeasure");
		for( int i=0; i<entryentitymeasure.size(); i++) {
			DynamicObject dynamicObject = entryentitymeasure.get(i);
			if( Objects.equals("entryentitymeasure", entryKey) && (i == rowIndex)) {
				continue;
			}
			String measuremapbill = dynamicObject.getString("measuremapbill.id");
			String measuremapbillfieldv = dynamicObject.getString("measuremapbillfieldv");
			if( StringUtils.isNotEmpty(measuremapbill) && StringUtils.isNotEmpty(measuremapbillfieldv)) {
				String entryEntity = new EntityFieldTreeBuilderImpl(measuremapbill).parseEntryEntity(measuremapbillfieldv);
				if (StringUtils.isNotBlank(entryEntity)) {
					matchentryentity = entryEntity;
				}else {
					matchentryentity = "";
				}
			}
		}
		return matchentryentity;
	}
	
	
	/*
	 * 缺省数据
	 */
	private static final Map<String, String[]> initRowMetaMap = new LinkedHashMap<>();
	
	static {
		// Default column layout per entry, in the order filter, dimension, measure. filldatas
		// always saves with this layout, and afterCreateNewData falls back to it. Columns ending
		// in ".id" hold base-data ids.
		initRowMetaMap.put("entryentityfilter", new String[] { "filterbill.id", "filterdesc","filterv"});
		initRowMetaMap.put("entryentitydimension", new String[] { "dimension.id", "mapbill.id","billfield","billfieldv"});
		initRowMetaMap.put("entryentitymeasure", new String[] { "measuretype", "measuremapbill.id","measuremapbillfield","measuremapbillfieldv"});
	}
	
}
