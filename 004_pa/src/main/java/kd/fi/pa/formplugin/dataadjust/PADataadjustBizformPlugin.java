package kd.fi.pa.formplugin.dataadjust;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.CoreShowFormHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.metadata.export.ExportWriterFormat;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.common.FormatUtils;
import kd.fi.pa.dataAdjust.DataAdjustUtils;
import kd.fi.pa.dataAdjust.PADataAdjustDataUtil;
import kd.fi.pa.dataadjust.DataAdjustBaseInfo;
import kd.fi.pa.dynamicEntry.constant.Lock;
import kd.fi.pa.dynamicEntry.dto.GenerateDynamicEntryDTO;
import kd.fi.pa.enums.MeasureTypeEnum;
import kd.fi.pa.export.excel.ImportFile;
import kd.fi.pa.formplugin.PAUploadResShowFormPlugin;
import kd.fi.pa.formplugin.excel.ExcelImportContext;
import kd.fi.pa.formplugin.excel.ExcelImportHelper;
import kd.fi.pa.formplugin.excel.ExcelImportProxyFactory;
import kd.fi.pa.formplugin.excel.TemplateExcelExportBuilder;
import kd.fi.pa.formplugin.excel.TemplateExcelExporter;
import kd.fi.pa.formplugin.excel.model.AnalysisModelDTO;
import kd.fi.pa.formplugin.excel.model.ExcelColumn;
import kd.fi.pa.formplugin.excel.model.ExcelImportResult;
import kd.fi.pa.formplugin.util.PluginExceptionHelper;
import kd.fi.pa.helper.DataAdjustTypeHelper;
import kd.fi.pa.helper.PAAnalysisModelHelper;
import kd.fi.pa.helper.PADimensionHelper;
import kd.fi.pa.model.anamodel.AnalysisModelTable;

/**
 * 调整单分录字段:
 * summaryentry: 调整表体分录
 * beforerowcount: 调整前条数
 * afterrowcount: 调整后条数
 * beforeadjsumlable: 调整前已调整金额
 * afteradjsumlable: 调整后已调整金额
 * adjsummary: 调整说明
 * beforeadjustentry: 调整前分录
 * afteradjustentry:调整后分录
 * */
public class PADataadjustBizformPlugin extends AbstractBillPlugIn implements RowClickEventListener, BeforeF7SelectListener {
	
	private static final Log logger = LogFactory.getLog(PADataadjustBizformPlugin.class);
	/**
	 * Callback id shared by the model-switch confirm raised in propertyChanged and handled in
	 * confirmCallBack; it is also the action id of the close callback handed to the list plugin
	 * when the bill closes after a switch.
	 */
	public static final String SWITCHANALYSISMODEL_CONFIRM_CALLBACK = "switchanalysismodel";
	/**
	 * Appended to a toolbar item key to form the list-form close callback id, so closedCallBack
	 * can tell a select return from a replace return.
	 */
	public static final String BTN_CLOSECALLBACK_SUFFIX = "_closecallback";
	/**
	 * Custom parameter key holding a DataAdjustBaseInfo as JSON; afterCreateNewData applies it
	 * once and then clears it.
	 */
	public static final String DATAADJUSTBASEINFO_PARAM = "dataAdjustBaseInfo";
	/**
	 * Keys of the JSON stored as the confirm dialog's custom value, so a No answer can put the old
	 * model id back.
	 */
	public static final String PROPERTYCHANGE_NAME = "propName";
	public static final String PROPERTYCHANGE_OLD_VALUE = "oldValue";
	public static final String PROPERTYCHANGE_NEW_VALUE = "newValue";
	/**
	 * Decimal places passed to FormatUtils.formatNumber for both card amounts and header labels.
	 */
	private static final int precision = 10;
	/**
	 * Most cards a bill may hold; openSummaryEntry refuses a new card once the count reaches this
	 * value.
	 */
	public static final int MAX_SUMMARYENTRY_ROW = 50;
	/**
	 * Most rows one card's before or after sub-entry may hold; it is checked before select,
	 * replace, copy and add-row operations, and it also caps the number of imported rows.
	 */
	public static final int MAX_ADJSUTENTRY_ROW = 1000;
	/**
	 * Field key of the period dimension in the after entry; it is computed on the first
	 * afterBindData and then reused to keep that field disabled.
	 */
	private String periodNumber = "";
	/**
	 * After-entry field keys of the model's dimensions; null until basedataF7FilterRegister first
	 * builds it, and not rebuilt afterwards.
	 */
	private Set<String> dimensionFieldsSet = null;
	/**
	 * Dirty flag saved just before accuitems changes, so that propertyChanged can put it back once
	 * the display amounts have been rewritten.
	 */
	private boolean dataChangedBeforeAccuItems = false;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(
				"addentrylable1", 
				"addentrylable2", 
				"updateadjentry", 
				"deladjentry"
			);
		this.addItemClickListeners(
				"advcontoolbarap2","advcontoolbarap3", "advcopbefore","advrepbefore", "advselbefore", "advimpafter","tbmain"
			);
		this.addClickListeners("cardentryflexpanelap1","cardentryflexpanelap41");
		// 调整单分录行点击事件
		AbstractGrid entryGrid = this.getView().getControl("summaryentry");
		entryGrid.addRowClickListener(this);
		
		this.basedataF7FilterRegister();
	}
	
	/**
	 * Adds this plugin as BeforeF7Select listener on each dimension field whose control is a
	 * BasedataEdit; dimension fields with any other control type get no filter.
	 */
	private void basedataF7FilterRegister() {
		DynamicObject analysisModel = (DynamicObject)this.getModel().getValue("analysismodel");
		// Built once per plugin instance from the model present at that moment.
		if(dimensionFieldsSet == null) {
			Map<String,DynamicObject> dimensionMap = PADimensionHelper.getDimensionsFromModelMap((Long)analysisModel.getPkValue());
			// Each dimension number is turned into its after-entry key by convertToFieldKey with
			// the _p suffix, the same conversion beforeF7Select uses to find the dimension of the
			// edited field.
			dimensionFieldsSet = dimensionMap.keySet().stream().map(key -> (GenerateDynamicEntryDTO.convertToFieldKey(key, null, "_p"))).collect(Collectors.toSet());
		}
		for(String dimensionField : dimensionFieldsSet) {
			Control control = this.getControl(dimensionField);
			if(control instanceof BasedataEdit) {
				BasedataEdit basedataEdit = (BasedataEdit)control;
				basedataEdit.addBeforeF7SelectListener(this);
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Runs first so that accuitems already holds a measure when setAccuItemsOfCard sums by it
		// further down.
		String comboDefaultValue = setComboDefaultValue();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		OperationStatus status = formShowParameter.getStatus();
		if (OperationStatus.ADDNEW.equals(status)) {// 按核校页面处理
			generateByDataVerify();
		}
		Long adjustType = null;
		IDataModel model = this.getModel();
		Object customParam = formShowParameter.getCustomParam(DATAADJUSTBASEINFO_PARAM);
		// A missing or blank parameter leaves the header as created and adjustType null.
		if (customParam != null && !StringUtils.isBlank(customParam.toString())) {
			DataAdjustBaseInfo dataAdjustBaseInfo = JSONObject.parseObject(customParam.toString(),
					DataAdjustBaseInfo.class);
			model.setValue("analysissystem", dataAdjustBaseInfo.getAnalysissystem());
			model.setValue("analysismodel", dataAdjustBaseInfo.getAnalysismodel());
			model.setValue("createorg", dataAdjustBaseInfo.getOrg());
			model.setValue("period", dataAdjustBaseInfo.getPeriod());
			adjustType = dataAdjustBaseInfo.getAdjustType();
			model.setValue("dataadjusttype", adjustType);
			model.setValue("crossorg", dataAdjustBaseInfo.getCrossOrg());
			model.setValue("adjustdesc", dataAdjustBaseInfo.getAdjustDesc());
			// Cleared after use so the same base info is not applied again from this show
			// parameter.
			formShowParameter.setCustomParam(DATAADJUSTBASEINFO_PARAM, null);
		}
		this.setAccuItemsOfCard(comboDefaultValue);
		// Null or zero means the base info brought no adjust type, so setDataAdjusttype looks at
		// the customParamDataAdjustTypeId parameter instead.
		if (adjustType == null || adjustType == 0) {
			this.setDataAdjusttype();
		}
	}

	/**
	 * Creates one new card titled as a data-check adjustment with adjust type ADJUST, adds one
	 * before row per loaded record, copies the record fields into them, and then assigns generated
	 * keys to the entries.
	 */
	private void convertVerifyDataToBill(List<DynamicObject> summaryDatas) {
		IDataModel model = this.getModel();
		int summaryIndex = model.createNewEntryRow("summaryentry");
		DynamicObject summaryEntryRow = model.getDataEntity(true).getDynamicObjectCollection("summaryentry")
				.get(summaryIndex);
		summaryEntryRow.set("adjtitle",
				ResManager.loadKDString("数据校验调整", "PADataadjustBizformPlugin_12", "fi-pa-formplugin"));
		summaryEntryRow.set("adjtype", PADataAdjustDataUtil.AdjustType.ADJUST.getValue());
		summaryEntryRow.set("adjsummary",
				ResManager.loadKDString("调整校验不通过的数据", "PADataadjustBizformPlugin_13", "fi-pa-formplugin"));

		// The returned indexes pair by position with summaryDatas, so new row i receives record i
		// in genBfRowBySourceData.
		int[] bfEntryIndex = model.batchCreateNewEntryRow("beforeadjustentry", summaryDatas.size());

		this.genBfRowBySourceData(summaryIndex, summaryDatas, bfEntryIndex);
		// Every card and every before row on the bill, not only the ones created here, receives a
		// newly generated id.
		genEntryPK();
	}

	/**
	 * Asks the ORM for one batch of long ids for all cards and then one batch per card for its
	 * before rows, writing them into each row's primary key in order; after-adjustment rows are
	 * left untouched.
	 */
	private void genEntryPK() {
		DynamicObject bill = this.getModel().getDataEntity(true);
		DynamicObjectCollection summaryEntry = bill.getDynamicObjectCollection("summaryentry");
		DynamicObjectType summaryEntryDt = summaryEntry.getDynamicObjectType();
		long[] summaryPks = ORM.create().genLongIds(summaryEntryDt, summaryEntry.size());
		for (int i = 0; i < summaryEntry.size(); i++) {
			DynamicObject summaryEntryRow = summaryEntry.get(i);
			summaryEntryRow.set(summaryEntryDt.getPrimaryKey(), summaryPks[i]);
			DynamicObjectCollection bfEntry = summaryEntryRow.getDynamicObjectCollection("beforeadjustentry");
			DynamicObjectType bfEntryDt = bfEntry.getDynamicObjectType();
			long[] bfPks = ORM.create().genLongIds(bfEntryDt, bfEntry.size());
			for (int i1 = 0; i1 < bfEntry.size(); i1++) {
				DynamicObject bfEntryRow = bfEntry.get(i1);
				bfEntryRow.set(bfEntryDt.getPrimaryKey(), bfPks[i1]);
			}
		}
	}

	/**
	 * Returns null unless a non-blank checkconditionid parameter and an entry_data array are
	 * present and at least one id is found. Each element of entry_data that is itself a JSONArray
	 * contributes its last cell when that cell is a Long; for example rows [a, b, 101] and [c,
	 * 102] give ids 101 and 102. Those ids are then loaded as full records of the model's
	 * generated summary entity.
	 */
	private List<DynamicObject> getSummaryDatas() {
		List<DynamicObject> summaryDatas = null;
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String checkConditionId = (String) formShowParameter.getCustomParam("checkconditionid");
		if (!StringUtils.isBlank(checkConditionId)) {
			JSONArray dataArray = (JSONArray) formShowParameter.getCustomParam("entry_data");
			if (dataArray != null) {
				List<Long> ids = new ArrayList<>(dataArray.size());
				for (Object rowObj : dataArray) {
					if (rowObj instanceof JSONArray) {
						JSONArray row = (JSONArray) rowObj;
						Object idObj = row.get(row.size() - 1);
						if (idObj instanceof Long) {
							ids.add((Long) idObj);
						}
					}
				}
				if (!ids.isEmpty()) {
					summaryDatas = Arrays
							.stream(BusinessDataServiceHelper.load(ids.toArray(),
									MetadataServiceHelper.getDataEntityType(this.getAnalysisModelGenerateMetaId())))
							.collect(Collectors.toList());
				}
			}
		}

		return summaryDatas;
	}

	// 从按数据校验页面跳转过来的，自动读取数据来创建调整表数据。
	private void generateByDataVerify() {
		// A null result from getSummaryDatas means there is nothing to convert, so no card is
		// created.
		Optional.ofNullable(getSummaryDatas()).ifPresent(this::convertVerifyDataToBill);
	}

	/**
	 * 创建单时，如果调整类型的分析体系与单据分析体系一致，则设置调整类型
	 */
	private void setDataAdjusttype() {
		DynamicObject analysissystem =(DynamicObject) this.getModel().getValue("analysissystem");
		// Without an analysis system there is nothing to compare, so the adjust type stays empty.
		if(analysissystem == null) {
			return;
		}
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// The candidate type id comes from the customParamDataAdjustTypeId parameter and is
		// applied only when that type's stored analysis system id equals the bill's.
		Long dataAdjust_type_id= (Long) formShowParameter.getCustomParam("customParamDataAdjustTypeId");
		Long analysissystemPk = (Long)analysissystem.getPkValue();
		QFilter[] filters = {new QFilter("id","=",dataAdjust_type_id)};
		DynamicObject dataadjusttype = QueryServiceHelper.queryOne("pa_dataadjusttype", "analysissystem", filters);
		if(dataadjusttype != null) {
			long analysissystemOfDataAdjustType = dataadjusttype.getLong("analysissystem");
			// The Long is unboxed for this comparison, so the ids are compared by numeric value.
			if(analysissystemPk == analysissystemOfDataAdjustType) {
				this.getModel().setValue("dataadjusttype", dataAdjust_type_id);
			}
		}
		
	}

	/**
	 * Rebuilds the accuitems combo from the model's measure entries, skipping measures of
	 * CALCULATION type, selects the first item and returns its number; when the form has no
	 * accuitems control it returns an empty string. Example: measures A (normal), B (calculation)
	 * and C give items A and C, and A becomes the selected value.
	 */
	private String setComboDefaultValue() {
		ComboEdit combo = (ComboEdit) this.getControl("accuitems");
		if (combo != null) {
			DynamicObject analysisModel = getAnalysismodel();
			DynamicObjectCollection mesEntryColl = analysisModel.getDynamicObjectCollection("measure_entry");
			List<ComboItem> items = new ArrayList<>();
			for (DynamicObject mea : mesEntryColl) {
				DynamicObject measure = mea.getDynamicObject("measure");
				if(MeasureTypeEnum.CALCULATION == MeasureTypeEnum.getEnum(measure.getString("measuretype"))) {
					continue;
				}
				String fieldNumber = measure.getString("number");
				String fieldName = measure.getString("name");
				ComboItem comboItem = new ComboItem();
				comboItem.setValue(fieldNumber);
				comboItem.setCaption(new LocaleString(fieldName));
				items.add(comboItem);
			}
			combo.setComboItems(items);
			combo.setLock(Lock.UNLOCK());
			// The first non-calculation measure becomes the default, so the model needs at least
			// one such measure for this line to succeed.
			String value = items.get(0).getValue();
			this.getModel().setValue("accuitems", value);
			return value;
		}
		return "";
	}
	
	/**
	 * Maps the model's period dimension number to its after-entry field key with the _p suffix,
	 * the same way dimension keys are derived in basedataF7FilterRegister.
	 */
	private String getPeriodDimNumber() {
        String periodDimNum = PAAnalysisModelHelper.getPeriodDimNum(this.getAnalysismodel());
        return GenerateDynamicEntryDTO.convertToFieldKey(periodDimNum, null, "_p");
    }

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		EntryProp entryProp = e.getEntryProp();
		String entryName = entryProp.getName();
		IDataModel model = this.getModel();
		if (entryName.equals("afteradjustentry")) {
			Object period = model.getValue("period");
			// Without a header period the new after rows keep an empty period and the count labels
			// are not refreshed.
			if(period == null) {
				return;
			}
			
			String periodDimNum = getPeriodDimNumber();
			DataEntityPropertyCollection properties = entryProp.getDynamicCollectionItemPropertyType().getProperties();
			// Only stamps the period when the after entry really has a field for the period
			// dimension.
			if(properties.get(periodDimNum) != null) {
				// The period writes run in init mode, so they do not go through propertyChanged
				// for each new row.
				model.beginInit();
				RowDataEntity[] rowDataEntities = e.getRowDataEntities();
				for(RowDataEntity rowDataEntity : rowDataEntities) {
					int parentRowIndex = rowDataEntity.getParentRowIndex();
					int rowIndex = rowDataEntity.getRowIndex();
					// Row index and parent row index together address the new row inside the right
					// card.
					model.setValue(periodDimNum, period ,rowIndex,parentRowIndex);
				}
				model.endInit();
			}
			this.getView().updateView("afteradjustentry");
			this.refreshEntryRowCoutLable();
		} else if (entryName.equals("beforeadjustentry")) {
			this.refreshEntryRowCoutLable();
		}  else if (entryName.equals("summaryentry")) {
			this.refreshSummarySeq();
			DynamicObjectCollection summaryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("summaryentry");
			// Panels hidden while the bill had no card are shown again as soon as one exists.
			if(summaryColl != null && !summaryColl.isEmpty()) {
				getView().setVisible(true, "advconap2","advconap3");
			}
		}
	}

	/**
	 * 重新刷新调整单标题的排序号
	 * */
	private void refreshSummarySeq() {
		DynamicObjectCollection summaryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("summaryentry");
		// Every card's seqlable is rewritten from its position, so after a deletion the numbering
		// closes up: cards at positions 0, 1 and 2 read 1, 2 and 3 in the localized caption
		// pattern.
		for(int i = 0; i < summaryColl.size(); i++ ) {
			this.getModel().setValue("seqlable", String.format(ResManager.loadKDString("第%1$s张", "PADataadjustBizformPlugin_10",
					"fi-pa-formplugin"), (i + 1)) , i);
		}
		
	}

	@Override
	public void afterBindData(EventObject e) {
		IFormView view = this.getView();
		BillShowParameter showParameter = (BillShowParameter) view.getFormShowParameter();
		BillOperationStatus billStatus = showParameter.getBillStatus();
		if (billStatus.getValue() != BillOperationStatus.ADDNEW.getValue()
				&& billStatus.getValue() != BillOperationStatus.EDIT.getValue()) {
			this.getView().setVisible(Boolean.FALSE, "deladjentry");// 未编辑、新增状态，删除按钮不可见
		}

		DynamicObjectCollection summaryEntryColl = this.getModel().getEntryEntity("summaryentry");
		if (!summaryEntryColl.isEmpty()) {
			this.refreshSummarySeq();
			AbstractGrid summaryEntryCardEntry = this.getControl("summaryentry");
			// Selecting row 0 gives getSelectRows a selected card, which refreshEntryRowCoutLable
			// and the toolbar checks rely on.
			summaryEntryCardEntry.selectRows(0);
			String adjtpye = summaryEntryColl.get(0).getString("adjtype");
			this.beforeAdjEntryVisibleSetting(adjtpye);
		} else {
			this.getView().setVisible(false, "advconap2","advconap3");
		}
		// Computed once; later binds reuse the cached key.
		if(StringUtils.isBlank(this.periodNumber)) {
			this.periodNumber = getPeriodDimNumber();
		}
		// afterAddRow fills this field from the header period, and here the field is made
		// read-only for the user.
		view.setEnable(false, periodNumber);
	}

	@Override
	public void afterLoadData(EventObject evt) {
		super.afterLoadData(evt);
		try {
			//加载维护数据是否过期标识
			this.validFieldMaintenance();
	
			String accuitems = this.setComboDefaultValue();
			this.setAccuItemsOfCard(accuitems);
			this.getModel().setDataChanged(false);
		} catch (Exception e) {
			PluginExceptionHelper.showExceptionTip(e, this.getView());
		}
	}

	private BigDecimal setBeforeAdjSumValueInCard(BigDecimal number,int index) {
		return this.setAdjSumCardValue("beforeadj", number, index);
	}

	private BigDecimal setAfterAdjSumValueInCard(BigDecimal number,int index) {
		return this.setAdjSumCardValue("afteradj", number, index);
	}
	
	private void setGapAdjSumValueInCard(BigDecimal bfNumber,BigDecimal afNumber,int index) {
		// The gap is after minus before; for example before 100 and after 80 give -20.
		this.setAdjSumCardValue("gapadj", afNumber.subtract(bfNumber), index);
	}
	
	/**
	 * Writes the amount, formatted to precision places, into the card property at index and
	 * returns the unformatted amount so callers can add it to a running total.
	 */
	private BigDecimal setAdjSumCardValue(String propName,BigDecimal number,int index) {
		this.getModel().setValue(propName,
				FormatUtils.formatNumber(precision, number),
				index);
		return number;
	}

	/**
	 * 已调整金额
	 */
	private void setAccuItemsOfCard(String accuItems) {
		IDataModel model = this.getModel();
		Long id = (Long) model.getValue("id");
		// Per-card sums of the chosen measure for the saved bill, keyed by card seq number, with
		// beforeadj and afteradj amounts in each inner map.
		Map<Integer, Map<String, BigDecimal>> subEntryMesSumData = PADataAdjustDataUtil.getSubEntryMesSumData(id,
				accuItems);
		BigDecimal beforeAdjSum = BigDecimal.ZERO;
		BigDecimal afterAdjSum = BigDecimal.ZERO;
		if(!subEntryMesSumData.isEmpty()) {
			model.beginInit();
			for (Map.Entry<Integer, Map<String, BigDecimal>> integerMapEntry : subEntryMesSumData.entrySet()) {
				Integer summarySeq = integerMapEntry.getKey();
				// Seq numbers start at 1 and card indexes at 0, so seq 3 writes card index 2.
				int index = summarySeq -1;
				Map<String, BigDecimal> sumMap = integerMapEntry.getValue();
				BigDecimal beforeAdj = sumMap.get("beforeadj");
				// Before and after totals add up over all cards for the header labels; cards with
				// before amounts 10 and 30 give a header before total of 40.
				beforeAdjSum = beforeAdjSum.add(this.setBeforeAdjSumValueInCard(beforeAdj,index));
				BigDecimal afterAdj = sumMap.get("afteradj");
				afterAdjSum = afterAdjSum.add(this.setAfterAdjSumValueInCard(afterAdj, index));
				this.setGapAdjSumValueInCard(beforeAdj, afterAdj, index);
			}
			model.endInit();
			this.getView().updateView("beforeadjustentry");
			this.getView().updateView("afteradjustentry");
		}
		// When no sums come back, the labels are set from the zero totals.
		this.setBeforeAccuItemsLables(beforeAdjSum);
		this.setAfterAccuItemsLables(afterAdjSum);
		this.setGapAccuItemsLables(beforeAdjSum, afterAdjSum);
				
	}

	private void setBeforeAccuItemsLables(BigDecimal number) {
		this.setAccuItemsLables("beforeadjsumlable", number);
	}

	private void setAfterAccuItemsLables(BigDecimal number) {
		this.setAccuItemsLables("afteradjsumlable", number);
	}
	
	private void setGapAccuItemsLables(BigDecimal bfnumber,BigDecimal afnumber) {
		this.setAccuItemsLables("gapadjsumlable", afnumber.subtract(bfnumber));
	}

	private void setAccuItemsLables(String lableId, BigDecimal number) {
		// Shows the amount formatted to precision places in the label control with the given key.
		Label label = this.getControl(lableId);
		label.setText(FormatUtils.formatNumber(precision, number));
	}

	private DynamicObject getAnalysismodel() {
		// Loads the full pa_analysismodel record through the cache by the header field's key; the
		// header field must be set, or the cast value is null here.
		Object pkValue = ((DynamicObject) getModel().getValue("analysismodel")).getPkValue();
		return BusinessDataServiceHelper.loadSingleFromCache(pkValue, "pa_analysismodel");
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		int row = evt.getRow();
		Object source = evt.getSource();
		try {
			if (source instanceof CardEntry) {
				CardEntry cardEntry = (CardEntry) source;
				String entryKey = cardEntry.getEntryKey();
				if ("summaryentry".equals(entryKey)) {
					this.refreshValidFieldStyle(row);
					String adjtpye = this.getModel().getEntryRowEntity("summaryentry", row)
							.getString("adjtype");
					this.beforeAdjEntryVisibleSetting(adjtpye);
					refreshEntryRowCoutLable();
				}
			}
		} catch (Exception e) {
			PluginExceptionHelper.showExceptionTip(e, this.getView());
		}
	}

	/**
	 * Only for a status-A bill opened for edit: asks DataAdjustUtils which origin ids count as
	 * unvalid for this bill and writes unvalid to before rows whose originid is among them and
	 * valid to all the others. A bill missing from the result map gets every before row marked
	 * valid.
	 */
	private void validFieldMaintenance() {
		if(!needToVerifyValid()) {
			return;
		}
		Long billPk = (Long)this.getModel().getDataEntity().getPkValue();
		Map<Long,Set<Long>> unValidDataId = DataAdjustUtils.getUnValidDataId(new Object[] {billPk});
		Set<Long> unvalidIds = unValidDataId.get(billPk);
		DynamicObjectCollection summaryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("summaryentry");
		for(DynamicObject summaryRow : summaryColl) {
			DynamicObjectCollection bfColl = summaryRow.getDynamicObjectCollection("beforeadjustentry");
			for(DynamicObject bfRow : bfColl) {
				long originId = bfRow.getLong("originid");
				if(unvalidIds != null && unvalidIds.contains(originId)) {
					bfRow.set("valid", "unvalid");
				}else {
					bfRow.set("valid", "valid");
				}
			}
		}
	}

	/**
	 * True only when billstatus is A and the form was opened with EDIT bill status; both the valid
	 * marking and the valid coloring depend on it.
	 */
	private boolean needToVerifyValid() {
		String billstatus = (String) this.getModel().getValue("billstatus");
		BillOperationStatus operationStatus = ((BillShowParameter)this.getView().getFormShowParameter()).getBillStatus();
		return "A".equals(billstatus) && operationStatus.equals(BillOperationStatus.EDIT);
	}

	/**
	 * Splits the card's before rows into valid and other row indexes using seq minus 1 as the grid
	 * row, so seq 1 maps to row 0; any value other than valid, including empty, is colored as
	 * unvalid.
	 */
	private void refreshValidFieldStyle(int index) {
		if(!needToVerifyValid()) {
			return;
		}
		DynamicObject summaryEntryRow = this.getModel().getEntryRowEntity("summaryentry", index);
		DynamicObjectCollection beforeAdjustEntryColl = summaryEntryRow.getDynamicObjectCollection("beforeadjustentry");
		List<Integer> validIndex = new ArrayList<>(beforeAdjustEntryColl.size());
		List<Integer> unvalidIndex = new ArrayList<>(beforeAdjustEntryColl.size());
		for(DynamicObject row : beforeAdjustEntryColl) {
			int rowIndex = row.getInt("seq") - 1;
			String validValue = row.getString("valid");
			if("valid".equals(validValue)) {
				validIndex.add(rowIndex);
			}else {
				unvalidIndex.add(rowIndex);
			}
		}
		this.setValidFieldStyle(index,validIndex,unvalidIndex);
	}
	

	/**
	 * Colors the valid field green for valid rows and red for the others; the card row is focused
	 * before the before-entry grid receives the styles, and nothing is sent when both lists are
	 * empty.
	 */
	private void setValidFieldStyle(int index,List<Integer> validIndex,List<Integer> unvalidIndex) {
		List<CellStyle> styleList = new ArrayList<>(validIndex.size() + unvalidIndex.size());
		if(!validIndex.isEmpty()) {
			styleList.addAll(convertToCellStyleList("valid", validIndex,"green"));
		}
		if(!unvalidIndex.isEmpty()) {
			styleList.addAll(convertToCellStyleList("valid", unvalidIndex,"red"));
		}
		if(!styleList.isEmpty()) {
			((EntryGrid)this.getControl("summaryentry")).getEntryState().setFocusRow(index);
			SubEntryGrid entryGrid = (SubEntryGrid)this.getControl("beforeadjustentry");
			entryGrid.setCellStyle(styleList);
		}
	}
	private List<CellStyle> convertToCellStyleList(String fieldKey, List<Integer> indexs,String color){
		// One CellStyle per row index, each carrying the given field key and fore color.
		return indexs.stream().map(i -> {
			CellStyle cellStyle = new CellStyle();
			cellStyle.setRow(i);
			cellStyle.setForeColor(color);
			cellStyle.setFieldKey(fieldKey);
			return cellStyle;
		}).collect(Collectors.toList());
	}
	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
		super.beforePropertyChanged(e);
		// Only accuitems needs its prior dirty flag recorded; other properties pass through
		// unchanged.
		if ("accuitems".equals(e.getProperty().getName())) {
			this.dataChangedBeforeAccuItems = this.getModel().getDataChanged();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		Object oldValue = valueSet[0].getOldValue();
		Object newValue = valueSet[0].getNewValue();
		int parentRowIndex = valueSet[0].getParentRowIndex();
		int rowIndex = valueSet[0].getRowIndex();
		switch (propName) {
		case "analysismodel":
			DynamicObject oldAnl = (DynamicObject) oldValue;
			DynamicObject newAnl = (DynamicObject) newValue;
			if(newAnl == null && oldAnl != null) {//清空时恢复原分析模型
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				dataEntity.set("analysismodel", oldValue);
				this.getView().updateView("analysismodel");
				return;
			}
			// The confirm path returns data to the parent list view, so a switch is refused when
			// that view is gone.
			if(this.getView().getParentView() == null) {
				this.getView().showTipNotification(ResManager.loadKDString("列表已关闭，无法切换分析模型，请先打开调整单列表。","PADataadjustBizformPlugin_19", "fi-pa-formplugin"));
				return;
			}
			// A confirm is raised only when the model id really differs; the JSON holding the
			// property name, old id and new id travels as the dialog's custom value.
			if (oldAnl != null && ((Long)oldAnl.get("id")).compareTo((Long)newAnl.get("id")) != 0) {
				JSONObject params = new JSONObject();
				params.put(PROPERTYCHANGE_NAME, propName);
				params.put(PROPERTYCHANGE_OLD_VALUE, oldAnl.get("id"));
				params.put(PROPERTYCHANGE_NEW_VALUE, newAnl.get("id"));
				this.getView().showConfirm(
						ResManager.loadKDString("切换模型会清空调整单信息，是否切换？", "PADataadjustBizformPlugin_0", "fi-pa-formplugin"),
						null, MessageBoxOptions.YesNo, ConfirmTypes.Default,
						new ConfirmCallBackListener(SWITCHANALYSISMODEL_CONFIRM_CALLBACK, this), null,
						params.toJSONString());
			}
			break;
		case "accuitems":
			// Changing the displayed measure recomputes the header labels and the sums of every
			// card.
			String accuitem = (String) this.getModel().getValue("accuitems");
			this.refreshAccuitemsSumLable(accuitem);
			int size = this.getModel().getEntryEntity("summaryentry").size();
			for (int i = 0; i < size; i++) {
				this.refreshAccuItemsSumValueInCard(i,accuitem);
			}
			// Switching the shown measure only changes display values, so the bill keeps the
			// changed mark it had before the switch.
			this.getModel().setDataChanged(this.dataChangedBeforeAccuItems);
			break;
		case "adjtype":
			// Adjust type 1 has no before data: the before rows are deleted, matching
			// beforeAdjEntryVisibleSetting hiding that panel for the same type.
			String adjtype = (String)this.getModel().getValue("adjtype",rowIndex);
			if("1".equals(adjtype)) {
				this.getModel().deleteEntryData("beforeadjustentry");
			}
			break;
		default:
			break;
		}
		
		// Each model dimension and measure number gets the suffix registered for afteradjustentry,
		// so the list holds after-entry field keys; only edits to those fields reach
		// reCalcAccItem.
		List<String> dimMeaNums = PAAnalysisModelHelper.queryModelDimMeasureNums(this.getAnalysismodel(), true, true, false)
				.stream().map(dimMeaNum -> dimMeaNum.concat(PADataAdjustDataUtil.RelOfEntryKeyAndSuffix.get("afteradjustentry"))).collect(Collectors.toList());
		if(dimMeaNums.contains(propName)) {
			reCalcAccItem(parentRowIndex);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		MessageBoxResult result = evt.getResult();
		int resultValue = result.getValue();
		if (SWITCHANALYSISMODEL_CONFIRM_CALLBACK.equals(callBackId)) {
			if (MessageBoxResult.Yes.getValue() == resultValue) {
				DataAdjustBaseInfo dataAdjustBaseInfo = new DataAdjustBaseInfo();
				dataAdjustBaseInfo.convertToLong((DynamicObject) model.getValue("analysissystem"),
						(DynamicObject) model.getValue("analysismodel"),
						(DynamicObject) model.getValue("period"),
						(DynamicObject) model.getValue("createorg"));
				if (this.getModel().getValue("dataadjusttype") != null) {
					// dataadjusttype_id yields the raw id of the basedata field rather than its
					// record.
					dataAdjustBaseInfo.setAdjustType((Long) this.getModel().getValue("dataadjusttype_id"));
				}
				view.getFormShowParameter().setCloseCallBack(
						new CloseCallBack("kd.fi.pa.formplugin.PADataAdjustListPlugin", SWITCHANALYSISMODEL_CONFIRM_CALLBACK));
				view.returnDataToParent(dataAdjustBaseInfo);
				view.setReturnData(dataAdjustBaseInfo);
				view.sendFormAction(this.getView().getParentView());
				view.close();
			} else {
				JSONObject params = JSONObject.parseObject(evt.getCustomVaule());
				String propName = params.getString(PROPERTYCHANGE_NAME);
				Long oldValue = params.getLong(PROPERTYCHANGE_OLD_VALUE);
				// Restoring in init mode keeps propertyChanged from running again, which would
				// otherwise raise the confirm a second time.
				model.beginInit();
				model.setValue(propName, oldValue);
				model.endInit();
				view.updateView(propName);
			}

		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		if (e.getSource() instanceof BillView) {
			if (((BillView) e.getSource()).getReturnData() instanceof DataAdjustBaseInfo) {
				e.setCheckDataChange(false);
			}
			String billStatus = this.getModel().getDataEntity().getString("billstatus");
			if (!"A".equals(billStatus) ) {
				e.setCheckDataChange(false);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		try {
			if (StringUtils.equals("exportbilldata", operateKey)) {
				this.exportAllData();
			}
		}catch (Exception e) {
			PluginExceptionHelper.showExceptionTip(e, this.getView());
		}
		
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		try {
			switch (itemKey) {
			case "advselbefore":
				if(summaryEntrySelectCheck()) {
					this.openModelF7("advselbefore");
				}
				break;
			case "advrepbefore":
				if(summaryEntrySelectCheck()) {
					openModelF7("advrepbefore");
				}
				break;
			case "advcopbefore":
				if(summaryEntrySelectCheck()) {
					copyEntryData();
				}
				break;
			case "advimpafter":
				if(summaryEntrySelectCheck() && periodNotNullCheck()) {
					openImportForm();
				}
				break;
			default:
				break;
			}
		}catch (Exception e) {
			PluginExceptionHelper.showExceptionTip(e, this.getView());
		}
	}

	/**
	 * Card-level fields that open every export row.
	 */
	private List<String> getSummaryEntryExportFieldsId(){
		return Arrays.asList(
				"adjtitle",
				"adjsummary"
				);
	}
	
	/**
	 * Export column list: the two card fields, then a datatype text column built here, then the
	 * model fields from PADataAdjustAfterModel; with no model chosen the list is empty.
	 */
	private List<IDataEntityProperty> getSummaryEntryExportFields(){
		DynamicObject analysisModel = (DynamicObject)this.getModel().getValue("analysismodel");
		if(analysisModel == null) {
			return new ArrayList<>(0);
		}
		PADataAdjustAfterModel adjustAfterModel = PADataAdjustAfterModel.create(analysisModel.getPkValue());
		List<String> summaryEntryFields = this.getSummaryEntryExportFieldsId();
		Map<String, IDataEntityProperty> fields = this.getModel().getDataEntityType().getAllEntities().get("summaryentry").getFields();
		List<IDataEntityProperty> exportFields = summaryEntryFields.stream()
				.map(fields::get).collect(Collectors.toList());
		//增加数据类型字段
		TextProp textProp = new TextProp();
		textProp.setName("datatype");
		textProp.setDisplayName(new LocaleString(ResManager.loadKDString("数据类型","PADataadjustBizformPlugin_15", "fi-pa-formplugin")));
		exportFields.add(textProp);
		exportFields.addAll(adjustAfterModel.getModelFields());
		return exportFields;
	}
	
	// 所有卡片数据导出
	private void exportAllData() {
		IFormView view = this.getView();
		// Rows are read for export only after PADataAdjustDataUtil.fullLoad has run on the view
		// with the dynamic-entry plugin.
		PADataAdjustDataUtil.fullLoad(view, new PADynEntryDataAdjustFormPlugin());
		String formId = view.getEntityId();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        // The file name combines the bill number with today's date as yyyyMMdd, so the same bill
        // exported on two days gives two different names.
        String formattedDate = LocalDateTime.now().format(formatter);
		String billno = (String)this.getModel().getValue("billno");
		String fileName = String.format(ResManager.loadKDString("引出数据_%1$s_调整明细表_%2$s", "PADataadjustBizformPlugin_14",
				"fi-pa-formplugin"),billno,formattedDate);
		List<IDataEntityProperty> exportFields = getSummaryEntryExportFields();
	    ExportWriterFormat format = new TemplateExcelExportBuilder(exportFields,formId, fileName, null).build();
        // try-with-resources closes the exporter; an IOException is rethrown as a KDBizException
        // carrying its localized message.
        try (TemplateExcelExporter exporter = new TemplateExcelExporter(format, fileName)) {
            List<List<Object>> exportData = getExportData(exportFields);
            String exportFile = exporter.exportWholeBillsData(view,exportData);
            // The produced file path is also kept in the show parameter under templateExportFile.
            view.getFormShowParameter().setCustomParam("templateExportFile",exportFile);
            view.download(exportFile);
        } catch (IOException e) {
            throw new KDBizException(e,new ErrorCode(ResManager.loadKDString("未知异常：", "PADataadjustBizformPlugin_16",
			"fi-pa-formplugin"),e.getLocalizedMessage()));
        }
	}

	// 卡片数据转换
	private List<List<Object>> getExportData(List<IDataEntityProperty> properties) {
		// Flattens cards into rows: each before row and each after row of a card becomes one
		// output row, prefixed with that card's title and summary values. Example: a card with 2
		// before rows and 3 after rows gives 5 rows, the before ones first.
		DynamicObjectCollection summaryEntry = getModel().getDataEntity(true).getDynamicObjectCollection("summaryentry");
		DynamicObjectType summaryEntryDt = summaryEntry.getDynamicObjectType();
		DataEntityPropertyCollection summaryEntryDtProperties = summaryEntryDt.getProperties();
		List<IDataEntityProperty> summaryEntryDtPropertiesList = this.getSummaryEntryExportFieldsId().stream().map(summaryEntryDtProperties::get).collect(Collectors.toList());
		// Changes the caller's list, so afterwards the list passed in holds only the per-row
		// columns without the two card fields.
		properties.removeAll(summaryEntryDtPropertiesList);
		List<List<Object>> list = new ArrayList<>();
		for (DynamicObject summaryEntryRow : summaryEntry) {
			List<Object> row = new ArrayList<>();
			//添加父分录数据
			PADataAdjustHelper.BuildFieldExportData(summaryEntryDtPropertiesList,summaryEntryRow,row,null,null);
			//父分录子集
			DynamicObjectCollection bfSubColl = summaryEntryRow.getDynamicObjectCollection("beforeadjustentry");
			// _b and _p are the field-key suffixes of the before and after entries, used to find
			// each column's value in the row.
			List<List<Object>> bfSubCollLists = PADataAdjustHelper.buildExportData(bfSubColl,properties,"_b");
			// The card values are inserted at the front of each row, so every row starts with the
			// card columns.
			bfSubCollLists.forEach(l -> l.addAll(0, row));
			list.addAll(bfSubCollLists);
			
			DynamicObjectCollection afSubColl = summaryEntryRow.getDynamicObjectCollection("afteradjustentry");
			List<List<Object>> afSubCollLists = PADataAdjustHelper.buildExportData(afSubColl,properties,"_p");
			afSubCollLists.forEach(l -> l.addAll(0, row));
			list.addAll(afSubCollLists);
		}
		return list;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		switch (operateKey) {
		case "advaddafter":
			if(!this.periodNotNullCheck()) {
				args.setCancel(true);
			}
			EntryGrid summaryEntryGrid = this.getControl("summaryentry");
			if(summaryEntryGrid == null) {//汇总标题表体为空，不进行校验
				return;
			}
			// A focus row of -1 means no card is focused, so no row limit is checked.
			int parentIndex = summaryEntryGrid.getEntryState().getFocusRow();
			//父表头无数据，不用检验
			if(parentIndex != -1) {
				DynamicObjectCollection summaryRow = this.getModel().getDataEntity(true).getDynamicObjectCollection("summaryentry");
				if(summaryRow != null && !summaryRow.isEmpty()) {
					DynamicObjectCollection afColl = summaryRow.get(parentIndex).getDynamicObjectCollection("afteradjustentry");
					if(afColl.size() >= MAX_ADJSUTENTRY_ROW) {
						this.getView().showErrorNotification(
								String.format(ResManager.loadKDString("调整后表体行数超过%1$d行，超出的数据可在其他卡片添加。",
										"PADataadjustBizformPlugin_7", "fi-pa-formplugin"), MAX_ADJSUTENTRY_ROW));
						args.setCancel(true);
						return;
					}
				}
			}
			break;
		case "advimpafter":
			if(!this.periodNotNullCheck()) {
				args.setCancel(true);
			}
			break;
		default:
			break;
		}
	}

	private boolean periodNotNullCheck() {
		// Shows a tip and returns false when the header has no period.
		if(this.getModel().getValue("period") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择期间。","PADataadjustBizformPlugin_17", "fi-pa-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * Copies the selected before rows of the selected card into new after rows, pairing fields
	 * whose keys restore to the same base key with the _b and _p suffixes and whose property types
	 * match, and skipping keys from getExcludeFieldKeys. It is refused when existing after rows
	 * plus the selection would pass MAX_ADJSUTENTRY_ROW, for example 990 existing rows plus 11
	 * selected.
	 */
	private void copyEntryData() {
		if(beforeAdjEntrySelectCheck()) {
			int[] summaryFocus = this.getSelectRows("summaryentry");
			int parentIndex = summaryFocus[0];
			IDataModel model = this.getModel();
			DynamicObjectCollection afterAdjEntry = model.getEntryRowEntity("summaryentry", parentIndex).getDynamicObjectCollection("afteradjustentry");
			int[] beforeAdjEntryFocusRows = this.getSelectRows("beforeadjustentry");
			if(afterAdjEntry.size() + beforeAdjEntryFocusRows.length > MAX_ADJSUTENTRY_ROW) {
				this.getView().showErrorNotification(
						String.format(ResManager.loadKDString("调整后表体行数超过%1$d行，超出的数据可在其他卡片添加。",
								"PADataadjustBizformPlugin_7", "fi-pa-formplugin"), MAX_ADJSUTENTRY_ROW));
				return;
			}
			int[] createNewEntryRows = model.batchCreateNewEntryRow("afteradjustentry", beforeAdjEntryFocusRows.length);
			DynamicObjectCollection beforeAdjEntry = model.getEntryRowEntity("summaryentry", parentIndex)
					.getDynamicObjectCollection("beforeadjustentry");
			DataEntityPropertyCollection beforeAdjEntryProperties = beforeAdjEntry.getDynamicObjectType()
					.getProperties();
			DataEntityPropertyCollection afterAdjEntryProperties = afterAdjEntry.getDynamicObjectType().getProperties();
			
			// Keys are after-entry field names and values the matching before-entry properties
			// whose values get copied.
			Map<String, IDataEntityProperty> collectionMatchProperties = getCollectionMatchProperties(afterAdjEntryProperties,"_p",beforeAdjEntryProperties,"_b");
			List<String> excludeFieldKeys = PADataAdjustDataUtil.getExcludeFieldKeys();
			model.beginInit();
			for (int i = 0; i < createNewEntryRows.length; i++) {
				Set<Map.Entry<String, IDataEntityProperty>> entries = collectionMatchProperties.entrySet();
				for (Map.Entry<String, IDataEntityProperty> entry : entries) {
					String propName = entry.getKey();
					if (excludeFieldKeys.contains(propName)) {// 排除字段key处理
						continue;
					}
					// Selection position i feeds new row i, so the new rows follow the order of
					// the selected indexes.
					Object value = model.getValue(entry.getValue().getName(), beforeAdjEntryFocusRows[i]);
					model.setValue(propName, value, createNewEntryRows[i], parentIndex);
				}
			}
			model.endInit();
			this.getView().updateView("afteradjustentry");

			// Sums are recomputed once after all copied values have been written.
			reCalcAccItem(parentIndex);
		}
	}

	/**
	 * Opens the Excel import dialog modally for the focused card, passing the template file name,
	 * the card index serialized to base64 under custommap, and the proxy class name, which is
	 * registered with ExcelImportProxyFactory before the dialog is shown. The dialog closes into
	 * closedCallBack with action importaction.
	 */
	private void openImportForm() {
		FormShowParameter importExcelFormParameter = new FormShowParameter();
		importExcelFormParameter.setFormId("pa_excelimport");
		Map<String, Object> params = importExcelFormParameter.getCustomParams();
		int summaryCardIndex = this.getSummaryCardIndex();
		DynamicObject summaryCard = this.getView().getModel().getEntryEntity("summaryentry").get(summaryCardIndex);
		params.put("formId","summaryentry_pa_dataadjust");
		String fileName = String.format(ResManager.loadKDString("引出数据_调整单_%s_调整后明细表","PADataadjustBizformPlugin_6", "fi-pa-formplugin"), summaryCard.getString("adjtitle"));
		params.put("templateFileName",fileName);
		Map<String, Object> map = new HashMap<>(1);
		map.put("summaryCardIndex", summaryCardIndex);
		params.put("custommap", SerializationUtils.serializeToBase64(map));
		params.put("proxykey", PADataAdjustAfterExcelImportProxy.class.getName());
		//注册，调整后明细分录，导入代理实现类
		ExcelImportProxyFactory.register(PADataAdjustAfterExcelImportProxy.class.getName(), PADataAdjustAfterExcelImportProxy.class);
		importExcelFormParameter.getOpenStyle().setShowType(ShowType.Modal);
		importExcelFormParameter.setCloseCallBack(new CloseCallBack(this, "importaction"));
		this.getView().showForm(importExcelFormParameter);
	}

	/**
	 * Builds column definitions from the adjust type and model, runs the import with basedata
	 * lookups filtered and resolved per dimension and a check that period cells equal the header
	 * period, and binds the rows only when every row succeeded; the result dialog opens either
	 * way.
	 */
	private void doImport(Object returnData) {
		// 构建上下文，按模版顺序维护的字段列表
		Object analysisModelPk = this.getView().getFormShowParameter().getCustomParam("ANALYSISMODELPK");//分析模型主键
		Object dataAdjustTypeId = this.getModel().getValue("dataadjusttype_id");//数据调整类型主键
		AnalysisModelDTO analysisModelDTO = AnalysisModelDTO.create((Long)dataAdjustTypeId,analysisModelPk);
		
		// Needs a header period; itemClick checks for one before the import dialog is opened.
		DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("period");
        String selectedPeriodNumber = (String)dynamicObject.get("number");
		
		ImportFile importFile = (ImportFile) returnData;
		ExcelImportContext importContext = new ExcelImportContext.Builder(importFile, head -> ExcelImportHelper.buildExcelColumns(analysisModelDTO, head))
				.baseDataExtendQFilterHandler(analysisModelDTO::getDimExtendQFilter)
				.baseDataEntityNameHandler(analysisModelDTO::getDimensionSourceNumber)
				.baseDataCustomChecker((ec,v) -> this.checkImportBaseData(ec, v,selectedPeriodNumber)).build();
		// 执行
		ExcelImportHelper.doImport(importContext);
		ExcelImportResult is = importContext.getImportResult();
		boolean success = importContext.isCompletelySuccess();
		if (success) {// 全部导入成功才赋值
			this.bindImportedData(importContext.getData(), importContext.getExcelColumns());
		}
		// 显示导入结果
		PAUploadResShowFormPlugin.openForm(this, is.getTipMessage(), is.getFlatErrors(), null);
	}

	/**
	 * Returns an error text naming the column when a period cell differs from the header period
	 * number, and null otherwise; columns other than period always pass. With header period P1 a
	 * cell P2 fails and a cell P1 passes.
	 */
	private String checkImportBaseData(ExcelColumn excelColumn,String value,String selectedPeriodNumber) {
		if("period".equals(excelColumn.getNumber()) && selectedPeriodNumber != null) {
			if(!selectedPeriodNumber.equals(value)) {
				return String.format(ResManager.loadKDString("%s与调整单基本信息期间不一致。",
					"PADataadjustBizformPlugin_18", "fi-pa-formplugin"), excelColumn.getName());
			}
		}
		return null;
	}

	/**
	 * The card is the focus row of the card grid; the value is -1 when no card is focused.
	 */
	private int getSummaryCardIndex() {
		EntryGrid summaryEntryGrid = (EntryGrid) this.getControl("summaryentry");
		AbstractGrid.GridState parentEntryState = summaryEntryGrid.getEntryState();
		// 所属的卡片
		return parentEntryState.getFocusRow();
	}

	/**
	 * Replaces the focused card's after rows with the imported rows. Empty data, or more than
	 * MAX_ADJSUTENTRY_ROW rows, throws a KDBizException before anything is changed. Cells are read
	 * in excelColumns order and written to the field named by the column number plus _p: basedata
	 * and assistant columns load the record by the cell value as key, enum columns map captions
	 * back through comboInvertMap when it exists, and other columns are set as read.
	 */
	private void bindImportedData(List<List<Object>> data, List<ExcelColumn> excelColumns) {
		if (CollectionUtils.isEmpty(data)) {
			throw new KDBizException(
					ResManager.loadKDString("文件数据内容不能为空。", "PADataadjustBizformPlugin_8", "fi-pa-formplugin"));
		}
		if (data.size() > MAX_ADJSUTENTRY_ROW) {
			throw new KDBizException(
					ResManager.loadKDString("单次上传最大数量不能超过1000条。", "PADataadjustBizformPlugin_9", "fi-pa-formplugin"));
		}

		IDataModel model = this.getModel();
		// Existing after rows are removed before the new ones are created, so the import replaces
		// rather than appends.
		model.deleteEntryData("afteradjustentry");
		int summaryCardIndex = this.getSummaryCardIndex();
		// 导入数据，替换掉当前数据
		int[] createIndexes = model.batchCreateNewEntryRow("afteradjustentry", data.size());
		model.beginInit();
		for (int i = 0; i < data.size(); i++) {
			int createIndex = createIndexes[i];
			List<Object> row = data.get(i);
			int colIndex = 0;
			DynamicObject dynamicObject = model.getEntryRowEntity("afteradjustentry", createIndex, summaryCardIndex);
			DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
			for (ExcelColumn ec : excelColumns) {
				String number = ec.getNumber();
				ExcelColumn.ColumnType columnType = ec.getColumnType();
				IDataEntityProperty property = properties.get(number + "_p");
				Object object = row.get(colIndex);
				// Cells whose field does not exist in the after entry, or whose value is null, are
				// skipped.
				if (property != null && object != null) {
					if (columnType == ExcelColumn.ColumnType.BASE_DATA || columnType == ExcelColumn.ColumnType.ASSISTANT_DATA) {
						BasedataProp basedataProp = (BasedataProp) property;
						MainEntityType dataEntityType = MetadataServiceHelper
								.getDataEntityType(basedataProp.getBaseEntityId());
						DynamicObject baseData = BusinessDataServiceHelper.loadSingleFromCache(object, dataEntityType);
						model.setValue(property, dynamicObject, baseData);
					} else if(columnType == ExcelColumn.ColumnType.ENUM) {
						Map<String, String> comboInvertMap = ec.getComboInvertMap();//选择型导入，要做一个反转
						if(comboInvertMap != null) {
							String item = (String) object;
							// A caption missing from the inverted map is stored as the text
							// itself.
							model.setValue(property, dynamicObject, comboInvertMap.getOrDefault(item,item));
						}else {
							model.setValue(property, dynamicObject, object);
						}
						
					} else {
						model.setValue(property, dynamicObject, object);
					}
				}
				// colIndex advances for every column, skipped or not, so cells stay aligned with
				// excelColumns.
				colIndex++;
			}

		}
		model.endInit();
		this.getView().updateView("afteradjustentry");
		reCalcAccItem(summaryCardIndex);
	}

	/*
	 * 刷新分录的行数，分录加行，删除行要调用
	 */
	private void refreshEntryRowCoutLable() {
		int[] selectRows = this.getSelectRows("summaryentry");
		// With no selected card there is no card to count, so the labels are left as they are.
		if(selectRows.length == 0) {
			return;
		}
		int selectRow = selectRows[0];
		DynamicObjectCollection summaryEntryColl = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("summaryentry");
		DynamicObject summaryEntryRow = summaryEntryColl.get(selectRow);
		boolean dataChanged = this.getModel().getDataChanged();
		this.setRowCountLable("beforerowcount",
				summaryEntryRow.getDynamicObjectCollection("beforeadjustentry").size());
		this.setRowCountLable("afterrowcount",
				summaryEntryRow.getDynamicObjectCollection("afteradjustentry").size());
		// The row-count labels are display only; the dirty flag is kept as it was so that
		// refreshing them does not change whether the user is prompted to save.
		this.getModel().setDataChanged(dataChanged);
	}

	private void setRowCountLable(String lableId, int count) {
		// Shows the count in the localized row-count pattern.
		Label label = this.getControl(lableId);
		label.setText(
				String.format(ResManager.loadKDString("共%1$s条", "PADataadjustBizformPlugin_11", "fi-pa-formplugin"), count));
	}
	
	/**
	 * Recomputes the header labels over all cards and the sums of one card for the current
	 * measure; it is called after code writes into a card's sub-entries.
	 */
	private void reCalcAccItem(int summaryCardIndex) {
		String accItem = (String)this.getModel().getValue("accuitems");
		this.refreshAccuitemsSumLable(accItem);
		this.refreshAccuItemsSumValueInCard(summaryCardIndex,accItem);
	}
	

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "addentrylable1":
		case "addentrylable2":
			openSummaryEntry(-1,true);
			break;
		case "updateadjentry":
			openSummaryEntry(this.getModel().getEntryCurrentRowIndex("summaryentry"),true);
			break;
		default:
			break;
		}

	}
	

    /**
     * Entity number of the model's generated summary table, which supplies before rows and the ids
     * sent from data checks.
     */
    private String getAnalysisModelGenerateMetaId() {
        long modelId = ((DynamicObject) this.getModel().getValue("analysismodel")).getLong("id");
        AnalysisModelTable analysisModelTable = new AnalysisModelTable(modelId);
        return analysisModelTable.buildSummaryEntityNum();
    }
	/**
	 * Opens a list of the summary entity captioned with the model name; select requires a header
	 * period and replace requires selected before rows. Its filters come from OperationQfilter
	 * plus, when an adjust type is set, that type's condition filter, and the list closes into
	 * closedCallBack with the item key plus the callback suffix.
	 */
	private void openModelF7(String itemKey) {
		if(itemKey.equals("advselbefore") && !this.periodNotNullCheck()) {
			return;
		}
		if(itemKey.equals("advrepbefore") && !beforeAdjEntrySelectCheck()) {
			return;
		}
		DynamicObject analysismodel = (DynamicObject) this.getModel().getValue("analysismodel");
		String entityId = this.getAnalysisModelGenerateMetaId();
		ListShowParameter showListForm = CoreShowFormHelper.createShowListForm(entityId, true);
		showListForm.setCaption(analysismodel.getString("name"));
		showListForm.setCustomParam("analysis_model", analysismodel.getPkValue());
		showListForm.setShowUsed(true);
		showListForm.setCloseCallBack(new CloseCallBack(this, itemKey + BTN_CLOSECALLBACK_SUFFIX));
		showListForm.setShowFilter(false);
		showListForm.setShowQuickFilter(false);
		showListForm.setF7ClickByFilter(false);
		showListForm.addCustPlugin("kd.macc.faf.dataadjust.F7DynListPlugin");
		List<QFilter> qFilterList = this.OperationQfilter(itemKey);
		//数据调整类型添加条件
		if (qFilterList.isEmpty() == false) {
			DynamicObject dataAdjustType = (DynamicObject) this.getModel().getValue("dataadjusttype");
			logger.info("dataadjusttype is : " + dataAdjustType);
			if(dataAdjustType != null) {
				QFilter filter = DataAdjustTypeHelper.getConditionQFilter(entityId,(Long) dataAdjustType.getPkValue(), (Long) analysismodel.getPkValue());
				if(filter != null) {
					qFilterList.add(filter);
				}
			}
			showListForm.setListFilterParameter(new ListFilterParameter(qFilterList, null));
		}
		this.getView().showForm(showListForm);
	}

	private Boolean summaryEntrySelectCheck() {
		// Shows a tip and returns false when the bill has no card or no card is selected.
		if(this.getModel().getEntryEntity("summaryentry").isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请先新增调整表调整项。","PADataadjustBizformPlugin_1", "fi-pa-formplugin"));
			return false;
		}
		if(getSelectRows("summaryentry").length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择调整表调整项。","PADataadjustBizformPlugin_2", "fi-pa-formplugin"));
			return false;
		}
		return true;
	}
	
	private Boolean beforeAdjEntrySelectCheck() {
		// Shows a tip and returns false when no before row is selected.
		if(getSelectRows("beforeadjustentry").length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择调整前数据。","PADataadjustBizformPlugin_3", "fi-pa-formplugin"));
			return false;
		}
		return true;
	}
	
	

	/**
	 * Starts with the common filter built from the bill; for select and replace it adds id not in
	 * the originids of every card's before rows not marked unvalid, so records already placed in
	 * any card are not offered again while unvalid ones can be picked anew. Example: originids 5
	 * and 7, with 7 unvalid, exclude only 5.
	 */
	private List<QFilter> OperationQfilter(String itemKey) {
		List<QFilter> filters = new ArrayList<>(Collections.singletonList(DataAdjustUtils.selectRowCommonDataFilter(this.getModel().getDataEntity())));
		IDataModel model = this.getModel();
		if ("advselbefore".equals(itemKey) || "advrepbefore".equals(itemKey)) {
			List<Long> originid = model.getEntryEntity("summaryentry").stream()
					.flatMap(r -> r.getDynamicObjectCollection("beforeadjustentry").stream())
					.filter(r -> !StringUtils.equalsIgnoreCase(r.getString("valid"),"unvalid")) /* 过滤掉失效的数据 */
					.map(r -> r.getLong("originid")).collect(Collectors.toList());
			if (!originid.isEmpty()) {
				filters.add(new QFilter("id", "not in", originid));
			}
		}
		return filters;
	}

	// 打开调整项卡片表体页面
	private void openSummaryEntry(int summaryIndex,boolean edit) {
		// Opens pa_summaryentry modally with summaryIndex, -1 for a new card, and status_edit or
		// status_view; a new card is refused once MAX_SUMMARYENTRY_ROW cards exist, while editing
		// an existing card is never limited.
		if(summaryIndex == -1 && this.getModel().getDataEntity(true).getDynamicObjectCollection("summaryentry").size() >= MAX_SUMMARYENTRY_ROW) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("已达到调整单卡片容量上限，不允许新增。",
							"PADataadjustBizformPlugin_4", "fi-pa-formplugin"));
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("pa_summaryentry");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "summaryEntryViewClose"));
		OpenStyle openStyle = new OpenStyle();
		openStyle.setShowType(ShowType.Modal);
		formShowParameter.setOpenStyle(openStyle);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("summaryIndex", summaryIndex);
		if (edit) {
			params.put("status", "status_edit");
		} else {
			params.put("status", "status_view");
		}
		formShowParameter.setCustomParams(params);
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		try {
			switch (actionId) {
			case "summaryEntryViewClose":
				summaryEntryCallback(returnData);
				break;
			case "advselbefore" + BTN_CLOSECALLBACK_SUFFIX:
				sourceDataCallBack("advselbefore",returnData);
				break;
			case "advrepbefore" + BTN_CLOSECALLBACK_SUFFIX:
				sourceDataCallBack("advrepbefore",returnData);
				break;
			case "importaction":
				if (returnData != null) {
					doImport(returnData);
				}
				break;
			default:
				break;
			}
		}catch (Exception e) {
			PluginExceptionHelper.showExceptionTip(e, this.getView());
		}
	}

	private int[] getSelectRows(String entryEntityId) {
		// Selected row indexes of the grid control with the given key.
		EntryGrid entryGrid = this.getControl(entryEntityId);
		return entryGrid.getEntryState().getSelectedRows();
	}

	/*
	 * 表体行数校验个数检验 目前使用场景比较单一，使用在调整前，选择数据和替换数据，可进行表体行数校验。
	 * */
	private boolean entryQuatityCheck(String itemKey, int sourceDatas, int parentIndex) {
		// For select, existing rows plus new ones may not exceed the cap; for replace, the
		// selected rows count as removed, so 1000 rows with 5 selected and 5 new passes. With no
		// cards the check fails silently.
		DynamicObjectCollection summaryRow = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("summaryentry");
		if (summaryRow != null && !summaryRow.isEmpty()) {
			DynamicObjectCollection bfColl = summaryRow.get(parentIndex)
					.getDynamicObjectCollection("beforeadjustentry");
			int oriSize = bfColl.size();
			// 调整前表体行数超过1000行
			if ("advselbefore".equals(itemKey)) {
				if (oriSize + sourceDatas > MAX_ADJSUTENTRY_ROW) {
					this.getView().showErrorNotification(String
							.format(ResManager.loadKDString("调整前表体行数超过%1$d行，超出的数据可在其他卡片添加。",
									"PADataadjustBizformPlugin_5", "fi-pa-formplugin"), MAX_ADJSUTENTRY_ROW));
					return false;
				}
			} else if ("advrepbefore".equals(itemKey)) {
				int[] selectRows = getSelectRows("beforeadjustentry");
				if (oriSize - selectRows.length + sourceDatas > MAX_ADJSUTENTRY_ROW) {
					this.getView().showErrorNotification(String
							.format(ResManager.loadKDString("调整前表体行数超过%1$d行，超出的数据可在其他卡片添加。",
									"PADataadjustBizformPlugin_5", "fi-pa-formplugin"), MAX_ADJSUTENTRY_ROW));
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	//指定数据的回调
	private void sourceDataCallBack(String itemKey,Object returnData) {
		// Loads the picked records from the summary entity by id; for replace the selected before
		// rows are deleted first, then one before row per loaded record is appended to the focused
		// card. New rows follow the order of the values in the returned map.
		if (returnData instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) returnData;
			EntryGrid summaryEntryGrid = (EntryGrid) this.getControl("summaryentry");
			if(summaryEntryGrid == null) {//汇总标题表体为空，不进行校验
				return;
			}
			int parentIndex = summaryEntryGrid.getEntryState().getFocusRow();
			if(parentIndex == -1) {//父表头无数据，不用检验
				return;
			}
			IDataModel model = this.getModel();
			// A failed count check shows its own error, so this method just stops.
			if(!this.entryQuatityCheck(itemKey,listSelectedRows.size(),parentIndex)) {
				return;
			}
			String entityId = this.getAnalysisModelGenerateMetaId();
			Map<Object, DynamicObject> tmp = BusinessDataServiceHelper.loadFromCache(entityId, new QFilter[] {
					new QFilter("id", "in", listSelectedRows.getPrimaryKeyValues()) });
			if (!tmp.isEmpty()) {
				List<DynamicObject> selectData = new ArrayList<>(tmp.values());
				int[] createNewEntryRowIndex = null;
				if("advrepbefore".equals(itemKey)) {
					model.deleteEntryRows("beforeadjustentry", getSelectRows("beforeadjustentry"));
					createNewEntryRowIndex = model.batchCreateNewEntryRow("beforeadjustentry", selectData.size());
				}else {
					createNewEntryRowIndex = model.batchCreateNewEntryRow("beforeadjustentry", selectData.size());
				}
				genBfRowBySourceData(parentIndex, selectData, createNewEntryRowIndex);
			}
		}
	}

	/**
	 * Fills new before rows of card parentIndex from source records: originid gets the record key,
	 * valid is set to valid, and each source field whose name converted with _b equals a
	 * before-entry field of the same type is copied. Field matching uses the first created row and
	 * the first record, so selectData must not be empty and all records share one type.
	 */
	private void genBfRowBySourceData(int parentIndex, List<DynamicObject> selectData, int[] createNewEntryRowIndex) {
		IDataModel model = this.getModel();
		// Takes the rows from the first new index up to one past the last, so the new indexes are
		// expected to form one contiguous run.
		DynamicObject[] createEntryEntity = model.getEntryEntity("beforeadjustentry", createNewEntryRowIndex[0],
				(createNewEntryRowIndex[createNewEntryRowIndex.length - 1] + 1));
		List<IDataEntityProperty> collectionProperties = PADataAdjustDataUtil.entrypropertiesFilter("beforeadjustentry",
				createEntryEntity[0].getDataEntityType().getProperties());
		List<IDataEntityProperty> f7Properties = PADataAdjustDataUtil.entrypropertiesFilter("beforeadjustentry",
				selectData.get(0).getDataEntityType().getProperties());
		Map<String, IDataEntityProperty> propertyMap = getF7MatchCollectionProperties(collectionProperties,
				f7Properties);
		model.beginInit();
		for (int i = 0; i < selectData.size(); i++) {
			DynamicObject selectDatum = selectData.get(i);
			model.setValue("originid", selectDatum.getPkValue(), createNewEntryRowIndex[i],parentIndex);
			model.setValue("valid", "valid", createNewEntryRowIndex[i],parentIndex);
			Set<Map.Entry<String, IDataEntityProperty>> entries = propertyMap.entrySet();
			for (Map.Entry<String, IDataEntityProperty> entry : entries) {
				String fieldKey = entry.getKey();
				IDataEntityProperty dt = entry.getValue();
				model.setValue(fieldKey,selectDatum.get(dt), createNewEntryRowIndex[i],parentIndex);
			}
		}
		model.endInit();
		this.getView().updateView("beforeadjustentry");
		reCalcAccItem(parentIndex);
	}

	/**
	 * Drops the reference id properties that belong to basedata properties in the list, keeping
	 * the basedata properties themselves, so a basedata field is matched once instead of twice.
	 */
	private List<IDataEntityProperty> remove_idProperties(List<IDataEntityProperty> collectionPropertie){
		List<String> refIdPropNames = collectionPropertie.stream().filter(p -> p instanceof BasedataProp).map(p -> ((BasedataProp) p).getRefIdProp().getName()).collect(Collectors.toList());
		return collectionPropertie.stream().filter(p -> !refIdPropNames.contains(p.getName())).collect(Collectors.toList());
	}

	/**
	 * Pairs properties of two entries whose names restore to the same key once each side's suffix
	 * is handled by restoreFieldKey and whose property types are identical; the first match in the
	 * second list wins, and properties without a partner are left out.
	 */
	private Map<String, IDataEntityProperty> getCollectionMatchProperties(
			List<IDataEntityProperty> collectionPropertie1,
			String collectionPropertie1Suffix1, 
			List<IDataEntityProperty> collectionPropertie2,
			String collectionPropertie2Suffix2) {
		//剔除基础资料属性引用的_id属性
		collectionPropertie1 = remove_idProperties(collectionPropertie1);
		collectionPropertie2 = remove_idProperties(collectionPropertie2);
		Map<String, IDataEntityProperty> map = new HashMap<>(collectionPropertie1.size());
		for (IDataEntityProperty collectionProperty1 : collectionPropertie1) {
			String name = collectionProperty1.getName();
			Optional<IDataEntityProperty> first = collectionPropertie2.stream().filter(p -> (p.getPropertyType() == collectionProperty1.getPropertyType()
							&& GenerateDynamicEntryDTO.restoreFieldKey(p.getName(), null, collectionPropertie2Suffix2).equals(GenerateDynamicEntryDTO.restoreFieldKey(name, null, collectionPropertie1Suffix1)))).findFirst();
			first.ifPresent(p -> {
				IDataEntityProperty property = map.put(name, first.get());
			});
		}
		return map;
	}
	
	/**
	 * Maps each before-entry field to the first source property of the same type whose name
	 * converted with the _b suffix equals that field; before fields without such a source are not
	 * in the map and stay unset.
	 */
	private Map<String, IDataEntityProperty> getF7MatchCollectionProperties(
			List<IDataEntityProperty> collectionProperties,
			List<IDataEntityProperty> f7Properties) {
		Map<String, IDataEntityProperty> map = new HashMap<>(collectionProperties.size());
		for (IDataEntityProperty collectionProperty : collectionProperties) {
			String name = collectionProperty.getName();
			Optional<IDataEntityProperty> first = f7Properties.stream().filter(p -> (p.getPropertyType() == collectionProperty.getPropertyType()
							&& GenerateDynamicEntryDTO.convertToFieldKey(p.getName(), null, "_b").equals(name))).findFirst();
			first.ifPresent(p -> {
				IDataEntityProperty property = map.put(name, first.get());
			});
		}
		return map;
	}

	// 添加/修改调整标题回调
	private void summaryEntryCallback(Object returnData) {
		// For an existing card every returned key except summaryIndex and adjsummary_tag is
		// written as a field of that card; for index -1 a card is first created, focused and
		// selected, filled the same way, and its sums computed for the current measure. The
		// returned map must hold adjtype, which then decides before-entry visibility.
		if (returnData instanceof Map<?, ?>) {
			IDataModel model = this.getModel();
			@SuppressWarnings("unchecked")
			Map<String, Object> params = (Map<String, Object>) returnData;
			List<String> excludeFields = Arrays.asList("summaryIndex", "adjsummary_tag");// 不需要处理的字段
			EntryGrid entryGrid = (EntryGrid)this.getControl("summaryentry");
			int index =(int)params.get("summaryIndex");
			if(index != -1) {
				params.entrySet().stream().filter(entry -> !excludeFields.contains(entry.getKey()))
				.forEach(entry -> model.setValue(entry.getKey(), entry.getValue(), index));
			}else {
				int newEntryRow = model.createNewEntryRow("summaryentry");
				entryGrid.getEntryState().setFocusRow(newEntryRow);
				entryGrid.selectRows(newEntryRow);
				params.entrySet().stream().filter(entry -> !excludeFields.contains(entry.getKey()))
				.forEach(entry -> model.setValue(entry.getKey(), entry.getValue(), newEntryRow));
				this.getView().updateView("beforeadjustentry");
				this.getView().updateView("afteradjustentry");
				String accuitem = (String) model.getValue("accuitems");
				this.refreshAccuItemsSumValueInCard(newEntryRow,accuitem);
			}
			this.beforeAdjEntryVisibleSetting((String) params.get("adjtype"));
		}
	}

	private void beforeAdjEntryVisibleSetting(String adjtpye) {
		// Adjust type 1 hides the before-adjustment panel and any other value shows it; the type
		// must not be null.
		this.getView().setVisible(!adjtpye.equals("1"), "advconap2");
	}

	/**
	 * Sums the measure over the card's before and after rows and writes the before, after and gap
	 * amounts into the card; index -1 means no card, and nothing is done.
	 */
	private void refreshAccuItemsSumValueInCard(int index,String accuitems) {
		if(index == -1) {
			return;
		}
		DynamicObject summaryEntryRow = this.getModel().getEntryRowEntity("summaryentry", index);
		if (summaryEntryRow != null) {
			BigDecimal bfAdjSum = PADataAdjustDataUtil.calculateSumOfAccuItem(summaryEntryRow, "beforeadjustentry", accuitems);
			this.setBeforeAdjSumValueInCard(bfAdjSum, index);
			BigDecimal afAdjSum = PADataAdjustDataUtil.calculateSumOfAccuItem(summaryEntryRow, "afteradjustentry", accuitems);
			this.setAfterAdjSumValueInCard(afAdjSum, index);
			this.setGapAdjSumValueInCard(bfAdjSum, afAdjSum, index);
		} 
	}

	private void refreshAccuitemsSumLable(String accuitem) {
			// Header labels total the measure across all cards; with no cards the before and after
			// labels show zero.
			DynamicObjectCollection summaryEntryColl =  this.getModel().getEntryEntity("summaryentry");
		if (summaryEntryColl != null && !summaryEntryColl.isEmpty()) {
			BigDecimal bfAdjSumTotal = PADataAdjustDataUtil.calculateSumOfAccuItem(summaryEntryColl, "beforeadjustentry", accuitem);
			this.setBeforeAccuItemsLables(bfAdjSumTotal);
			BigDecimal afAdjSumTotal = PADataAdjustDataUtil.calculateSumOfAccuItem(summaryEntryColl, "afteradjustentry", accuitem);
			this.setAfterAccuItemsLables(afAdjSumTotal);
			this.setGapAccuItemsLables(bfAdjSumTotal, afAdjSumTotal);
		} else {
			this.setBeforeAccuItemsLables(BigDecimal.ZERO);
			this.setAfterAccuItemsLables(BigDecimal.ZERO);
		}
	}

	@Override
	public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
		EntryProp entryProp = e.getEntryProp();
		String entryPropName = entryProp.getName();
		String accuitem = (String) this.getModel().getValue("accuitems");
		switch (entryPropName) {
		case "beforeadjustentry":
			this.refreshAccuItemsSumValueInCard(this.getModel().getEntryCurrentRowIndex("summaryentry"),accuitem);
			//没有break，再更新标题的已调整金额
		case "afteradjustentry":
		case "summaryentry":
			this.refreshAccuitemsSumLable(accuitem);
			break;
		default:
			break;
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String entryName = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		String accuitem = (String) model.getValue("accuitems");
		switch (entryName) {
		case "beforeadjustentry":
		case "afteradjustentry":
			int[] selectRows = this.getSelectRows("summaryentry");
			if(selectRows.length != 0) {
				this.refreshAccuItemsSumValueInCard(selectRows[0],accuitem);
			}
			this.refreshEntryRowCoutLable();
		case "summaryentry":
			this.refreshAccuitemsSumLable(accuitem);
			break;
		default:
			break;
		}
		if (entryName.equals("summaryentry")) {
			this.refreshSummarySeq();
			int[] rowIndexs = e.getRowIndexs();
			if(rowIndexs != null && rowIndexs.length != 0) {
				DynamicObject row = this.getModel().getEntryRowEntity("summaryentry", rowIndexs[0]);
				if(row != null) {
					String adjtpye = row.getString("adjtype");
					this.beforeAdjEntryVisibleSetting(adjtpye);
				}
			}
			DynamicObjectCollection summaryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("summaryentry");
			if(summaryColl == null || summaryColl.isEmpty()) {
				getView().setVisible(false, "advconap2","advconap3");
			}
		} 
		
	}
	
	/**
	 * 过滤自定义核算维度的F7
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		ListShowParameter param = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
		// Dimension pickers let the user choose a single record.
		param.setMultiSelect(false);

		BasedataProp prop = (BasedataProp)beforeF7SelectEvent.getProperty();
		String baseEntityId = prop.getBaseEntityId();
		ListFilterParameter listFilter = param.getListFilterParameter();
		//获取模型快照中的维度字段typefield值及value值
		DynamicObject analysisModel = (DynamicObject)getModel().getValue("analysismodel");
		DynamicObject modelDy = BusinessDataServiceHelper.loadSingleFromCache(analysisModel.getPkValue(), "pa_analysismodel");
		DynamicObjectCollection dimensionCol = modelDy.getDynamicObjectCollection("dimension_entry");
		BasedataEdit source = (BasedataEdit)beforeF7SelectEvent.getSource();
		String key = source.getKey();
		
		// 0 means no group was found, and then no filter is added.
		Long groupId = 0L;
		// Assistant data is filtered by the dimension's assistantsource_id group; the loop stops
		// at the first dimension whose _p key equals the edited field.
		if("bos_assistantdata_detail".equals(baseEntityId)) {
			for (DynamicObject obj : dimensionCol) {
				DynamicObject dimensionObj = obj.getDynamicObject("dimension");
				String number = dimensionObj.getString("number");
				if(GenerateDynamicEntryDTO.convertToFieldKey(number, null, "_p").equals(key)) {
					groupId = (Long)dimensionObj.get("assistantsource_id");
					break;
				}
			}
			if(groupId != 0) {
				listFilter.setFilter(new QFilter("group", "=", groupId));
			}	
			return;
		}
		String typeField = "";
		// For other basedata the dimension's typefield names the filter column and group_id gives
		// its value; this loop does not stop early, so the last matching dimension wins.
		for (DynamicObject obj : dimensionCol) {
			DynamicObject dimensionObj = obj.getDynamicObject("dimension");
			String number = dimensionObj.getString("number");
			if(GenerateDynamicEntryDTO.convertToFieldKey(number, null, "_p").equals(key)) {
				typeField = dimensionObj.getString("typefield");
				groupId = (Long)dimensionObj.get("group_id");
			}
		}
		// A filter is set only when both a column name and a non-zero group are present.
		if(kd.bos.util.StringUtils.isNotEmpty(typeField) && groupId != 0) {
			listFilter.setFilter(new QFilter(typeField, "=", groupId));
		}
		
	}

}
